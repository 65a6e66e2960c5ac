/*
 * Shows a grid of share targets and sends one piece of content, picked by the "action" argument (a
 * vehicle, the app or the merchant's shop), to the chosen target. A tap on a grid item goes to
 * share(Map), which picks the thread: the qq and qzone keys run at once on the calling thread, and
 * every other key runs on an AsyncTask thread whose onPostExecute dismisses the dialog. share(int,
 * Map) builds a ShareContent through one of the extract methods and hands it to a per-target
 * sender. The clipboard branch posts to the handler field so its notice dialog is built outside
 * the worker thread, and onActivityResult passes results back to a Tencent instance.
 */
package com.vallenix.merchant.dialogs;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.adpaters.SocialShareItemsAdapter;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.ImageUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;
import im.yixin.sdk.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SocialShareDialog extends KancheDialogFragment {
    /**
     * Shared suffix text: it goes before the title for qq and yixin_session shares, and it is the
     * whole description of a shop share.
     */
    private static final String SHARE_TO_FRIEND_PREFIX = "这是我的微店，求进店！求转发！";
    public static final int SHARE_VEHICLE = 10;
    public static final int SHARE_APP = 11;
    public static final int SHARE_WEIDIAN = 12;
    /**
     * Handler message code that asks for the "link copied" notice.
     */
    private static final int CLIP_BOARD = 100;

    private OnChoiceMadeListener listener;
    private ClipboardManager clipboard;

    public OnChoiceMadeListener getListener() {
        return listener;
    }

    public void setListener(OnChoiceMadeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root itself is the GridView.
        GridView view = (GridView)inflater.inflate(R.layout.dialog_social_share, container);

        // The three resource arrays are matched by index: key, label and icon of one share target
        // each.
        String[] keys = getResources().getStringArray(R.array.social_share_keys);
        String[] labels = getResources().getStringArray(R.array.social_share_labels);
        TypedArray icons = getResources().obtainTypedArray(R.array.social_share_icons);

        // Each map carries at least a "key" entry, which share(...) uses to pick the target.
        List<Map<String, String>> items = CollectionUtils.toMapList(keys, labels, icons);

        view.setAdapter(new SocialShareItemsAdapter(items, getActivity()));

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> item = (Map<String, String>)parent.getItemAtPosition(position);
                share(item);
            }
        });

        getDialog().setTitle(R.string.title_social_share);

        // The clipboard is fetched here, so the clipboard branch in share(int, Map) works only
        // after the view has been created.
        clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to a fresh Tencent instance so that a QQ or Qzone share started from
        // this fragment can report back to the IUiListener set in shareToTencent.
        Tencent tencent = MerchantService.ThirdParty.createTencent(getContext());
        tencent.onActivityResult(requestCode,resultCode,data);
    }

    private void share(Map<String, String> item) {
        // A missing "action" argument reads as 0, which matches no case below, so content stays
        // null and nothing is shared.
        final int action = getArguments().getInt("action");

        String key = item.get("key");

        // qq and qzone are shared directly and leave the dialog open. Other keys load their
        // content in the background, because Picasso's get() blocks while it loads, and close the
        // dialog when done.
        if ("qq".equals(key) || "qzone".equals(key)) {
            share(action, item);
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPostExecute(Void aVoid) {
                    SocialShareDialog.this.dismiss();
                    super.onPostExecute(aVoid);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    SocialShareDialog.this.share(action, item);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Builds the content for the action, then sends it on by key prefix. The SHARE_* values are
     * the only actions handled. A weibo key does nothing, and an unknown key is ignored.
     */
    private void share(int action, Map<String, String> item) {
        ShareContent content = null;

        switch (action) {
            case SHARE_VEHICLE:
                content = extractVehicleShareContent();
                break;
            case SHARE_APP:
                content = extractAppShareContent();
                break;
            case SHARE_WEIDIAN:
                content = extractWeidianShareContent();
                break;
        }

        String key = item.get("key");

        if (content != null) {
            if (key.startsWith("weixin")) {
                shareToWeixin(content, item);
            } else if (key.startsWith("yixin")){
                shareToYixin(content, item);
            } else if ("qq".equals(key) || "qzone".equals(key)){
                shareToTencent(content, item);
            }else if (key.startsWith("weibo")){
                // Weibo sharing is not handled
            }else if (key.equals("clipboard")){
                // Only the URL is copied. Because this runs on the AsyncTask thread, the notice is
                // posted to the handler instead of being shown here.
                ClipData clip = ClipData.newPlainText("link", content.url);
                clipboard.setPrimaryClip(clip);
                handler.sendEmptyMessage(CLIP_BOARD);
            }else if (key.equals("sms")){
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"));
                // For example, title "A" and url "u" give the SMS body "A - u". The "smsto:" URI
                // has no number, so the user picks the recipient.
                String text = content.title + " - " + content.url;
                sendIntent.putExtra("sms_body", text);
                startActivity(sendIntent);
            }
        }
    }

    /**
     * Wraps the URL in a webpage message. The scene and the title are set only for the
     * weixin_session and weixin_timeline keys, so any other weixin-prefixed key sends with the
     * request's default scene and no title.
     */
    private void shareToWeixin(ShareContent content, Map<String, String> item) {

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = content.url;

        final SendMessageToWX.Req req = new SendMessageToWX.Req();

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = webpageObject;

        if ("weixin_session".equals(item.get("key"))) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
            message.title = content.title;
        }

        if ("weixin_timeline".equals(item.get("key"))) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            message.title = content.title;
        }

        // The thumb may be null if its image failed to load in an extract method.
        message.setThumbImage(content.thumb);
        message.description = content.desc;

        // The current time in milliseconds, as a string, serves as the request's transaction id.
        req.transaction = "" + System.currentTimeMillis();
        req.message = message;

        MerchantService.ThirdParty.createWeixin(getContext()).sendReq(req);
    }

    /**
     * Sends the same fields to Yixin. Scene 0 is the session, which also gets
     * SHARE_TO_FRIEND_PREFIX before the title. Scene 1 is the timeline.
     */
    private void shareToYixin(ShareContent content, Map<String, String> item) {
        YXWebPageMessageData webPageMessageData = new YXWebPageMessageData();
        webPageMessageData.webPageUrl = content.url;
        YXMessage message = new YXMessage();
        message.title = content.title;
        message.messageData = webPageMessageData;
        message.description = content.desc;
        message.thumbData = BitmapUtil.bmpToByteArray(content.thumb, false);  // 设置消息的缩略图

        // 构造一个Req
        final SendMessageToYX.Req req = new SendMessageToYX.Req();

        if ("yixin_session".equals(item.get("key"))) {
            req.scene = 0;
            message.title = SHARE_TO_FRIEND_PREFIX + message.title;
        }

        if ("yixin_timeline".equals(item.get("key"))) {
            req.scene = 1;
        }

        req.transaction = "" + System.currentTimeMillis();
        req.message = message;

        // 调用api接口发送数据到易信
        MerchantService.ThirdParty.createYixin(getContext()).sendRequest(req);
    }

    /**
     * The Tencent API takes an image URL or file path rather than a bitmap. So when content has no
     * thumbUrl (the app share, or a shop with no logo), the bitmap is first saved as a JPEG at
     * quality 90 in the image loader's cache directory.
     */
    private void shareToTencent(ShareContent content, Map<String, String> item) {

        if (!StringUtils.hasText(content.thumbUrl)) {
            File cacheDir = StorageUtils.getCacheDirectory(getContext());
            String dirPath = cacheDir.getAbsolutePath();

            final String thumbPath;

            // Adds a separator only when the directory path lacks one, so "/cache" and "/cache/"
            // both give "/cache/<millis>.jpg".
            if (dirPath.endsWith(File.separator)) {
                thumbPath = dirPath + System.currentTimeMillis() + ".jpg";
            } else {
                thumbPath = dirPath + File.separator + System.currentTimeMillis() + ".jpg";
            }

            ImageUtils.saveImageAsJpeg(content.thumb, thumbPath, 90);

            content.thumbUrl = thumbPath;
        }

        // The same listener gives a toast for success, error or cancel on both the qq and qzone
        // paths.
        IUiListener uiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Guard.showMessage(getContext(), R.string.share_success);
            }

            @Override
            public void onError(UiError uiError) {
                Guard.showMessage(getContext(), R.string.share_failure);
            }

            @Override
            public void onCancel() {
                Guard.showMessage(getContext(), R.string.share_cancel);
            }
        };

        Tencent tencent = MerchantService.ThirdParty.createTencent(getContext());

        // A null instance is treated as QQ not being installed, and nothing is sent.
        if (tencent == null) {
            Guard.showMessage(getContext(), "请确认手机已经安装QQ");
        } else {
            Bundle bundle;

            if ("qq".equals(item.get("key"))){
                bundle = new Bundle();
                bundle.putString("targetUrl", content.url);
                bundle.putString("title", SHARE_TO_FRIEND_PREFIX + content.title);
                bundle.putString("summary", content.desc);

                // An http thumbUrl (such as a vehicle photo or shop logo) goes in as a remote
                // imageUrl. A file path from the cache step goes in as imageLocalUrl.
                if (StringUtils.isHttpPath(content.thumbUrl)) {
                    bundle.putString("imageUrl", content.thumbUrl);
                } else {
                    bundle.putString("imageLocalUrl", content.thumbUrl);
                }

                tencent.shareToQQ(getActivity(), bundle, uiListener);
            }

            if ("qzone".equals(item.get("key"))) {
                bundle = new Bundle();
                // For Qzone the image goes as a one-element list under "imageUrl", and the title
                // has no prefix.
                bundle.putInt("req_type", 1);
                bundle.putString("targetUrl", content.url);
                bundle.putString("title", content.title);
                bundle.putString("summary", content.desc);

                ArrayList<String> imgs = new ArrayList<String>();
                imgs.add(content.thumbUrl);
                bundle.putStringArrayList("imageUrl", imgs);

                tencent.shareToQzone(getActivity(), bundle, uiListener);
            }
        }
    }

    /**
     * Reads the serialized "vehicle" argument. The link is the vehicle page, and the thumb is the
     * first available gallery photo at 120x90. If the load fails, thumb stays null and the error
     * is printed and reported to MobclickAgent, but thumbUrl still holds the photo path.
     */
    private ShareContent extractVehicleShareContent() {
        Vehicle vehicle = (Vehicle)getArguments().getSerializable("vehicle");

        ShareContent content = new ShareContent();

        content.url = MerchantService.CurrentAppConfig.getVehicleUrl(vehicle.getId());

        content.thumbUrl = vehicle.getGallery().getFirstAvailablePhotoPath();

        try {
            content.thumb = Picasso.with(getContext())
                    .load(vehicle.getGallery().getFirstAvailablePhotoPath())
                    .resize(120, 90).get();
        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(getContext(), e);
        }

        // The description joins the price in ten-thousand units, the registration year and the
        // mileage in ten-thousand-km units, each followed by its resource caption.
        content.desc = "售价" + vehicle.getPrice().getQuotedPriceByTenGrand() + getString(R.string.unit_ten_grand) + "，" +
                DateUtils.formatToYear(vehicle.getVehicleDate().getRegistrationDate()) +
                "年上牌，行驶" + vehicle.getSummary().getMileageByTenKm() + getString(R.string.mileage_caption);
        content.title = vehicle.getSpec().getDisplayValue();

        return content;
    }

    /**
     * Fixed link and title, the bundled logo as thumb, and an empty description. No thumbUrl is
     * set, so a QQ share saves the logo to a file first.
     */
    private ShareContent extractAppShareContent() {
        ShareContent content = new ShareContent();

        content.url = "http://app.dealer-share.example";
        content.title = "最近在用看车帮，我用着不错，你也试试吧！";
        BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.drawable.share_wedian_logo);
        content.thumb = drawable.getBitmap();
        content.desc = "";

        return content;
    }

    /**
     * Takes the link from the "url" argument and the name and logo from the user stored in
     * preferences. With a logo, the remote path is the thumbUrl and a 120x90 copy is the thumb.
     * Without one, the bundled logo is used and thumbUrl stays empty.
     */
    private ShareContent extractWeidianShareContent() {
        User user = PreferencesUtils.readUser(getContext());
        String url = getArguments().getString("url");

        ShareContent content = new ShareContent();
        content.url = url;

        String logo = user.getMerchant().getLogo();

        if (StringUtils.hasText(logo)) {
            content.thumbUrl = logo;

            try {
                content.thumb = Picasso.with(getContext()).load(logo).resize(120, 90).get();
            } catch (Exception e) {
                e.printStackTrace();
                MobclickAgent.reportError(getContext(), e);
            }
        } else {
            BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.drawable.share_wedian_logo);
            content.thumb = drawable.getBitmap();
        }

        content.title = user.getMerchant().getName() + " - 看车帮";
        content.desc = SHARE_TO_FRIEND_PREFIX;

        return content;
    }

    /**
     * Created with the fragment, so it handles messages on that thread's looper rather than on the
     * AsyncTask thread that sends CLIP_BOARD. It shows a non-cancelable notice whose OK button
     * only closes it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case CLIP_BOARD:
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("温馨提示")
                            .setCancelable(false)
                            .setMessage("链接已经复制到剪切版哦亲")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    dialog.show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Holds the values the senders read: the target link, an optional remote or local image path,
     * the thumbnail bitmap, the description and the title.
     */
    private class ShareContent {
        String url;
        String thumbUrl;
        Bitmap thumb;
        String desc;
        String title;
    }

    public interface OnChoiceMadeListener {
        void onSelect(Map<String, String> item);
    }
}
