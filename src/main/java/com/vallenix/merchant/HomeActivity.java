/*
 * Builds the merchant home screen. onCreate wires the header buttons and an eight-entry menu grid,
 * then either shows a one-time guide dialog or fetches the user summary from the merchant service
 * straight away. A successful fetch stores the user in preferences and fills the avatar, the
 * substitute status and the vehicle counts. When the returned user is not integral, the profile
 * editor opens, and its result chains to share-account binding through onActivityResult. A null
 * result logs the user out and returns to login. Menu screens started with OPEN_MENU trigger
 * another fetch when they return, and a static flag with a two-second timer makes Back a
 * press-twice-to-exit gesture.
 */
package com.vallenix.merchant;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.GuideDialog;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.ui.KVItem;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.ImageUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Home screen: a menu grid, a summary of the merchant's vehicle counts, and entry points to
 * profile, substitute service, favourites and chat. It registers itself with the application and
 * reloads the user summary whenever a menu screen opened with request code OPEN_MENU returns.
 */
public class HomeActivity extends BaseActivity {
    /**
     * 退出程序标志
     */
    private static Boolean isQuit = false;
    /**
     * Assigned in onCreate by casting getApplication(), so the app's Application class must be
     * MerchantApplication. onResume and the message button read its unread-message flag through
     * this field.
     */
    private MerchantApplication application;

    /**
     * Shared by every Back-press reset task. Its background thread lives until onDestroy cancels
     * it.
     */
    Timer timer = new Timer();
    /**
     * Used only on the null-summary logout path, and closed in onDestroy.
     */
    private ValleNixDBHelper dbHelper;
    private ImageButton msgButton;
    private Button daiyunyingButton;
    private ImageButton favButton;
    private TextView saleCountTxt;
    private TextView soldCountTxt;
    private TextView substitutedCountTxt;
    private GridView gridView;
    private ImageView msgStatus;
    /**
     * Wall-clock milliseconds of the last successful summary fetch.
     */
    private long lastUserInfoUpdated;
    private ImageButton profileButton;

    @Override
    protected void onResume() {
        super.onResume();
        User u = PreferencesUtils.readUser(getContext());
        if (u != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .postProcessor(new ImageUtils.RoundedImageProcessor(getResources().getDimensionPixelSize(R.dimen.profile_avatar_rounded_dp)))
                    .build();
            ImageLoader.getInstance().displayImage(u.getAvatar(), profileButton, options);
        }
        if (application.isHasMessge()) {
            msgStatus.setVisibility(View.VISIBLE);
        } else {
            msgStatus.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else because onResume, which always follows onCreate, reads the
        // unread flag through it.
        application = (MerchantApplication) this.getApplication();
        FeedbackAgent agent = new FeedbackAgent(this.getContext());
        // Starts the feedback agent's sync with its service when the home screen is created.
        agent.sync();
        dbHelper = new ValleNixDBHelper(getContext());
        // Registers this instance with the application before any view is set up.
        getMerchantApplication().setHomeActivity(this);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_home);
        gridView = (GridView) findViewById(R.id.main_grid_view);
        profileButton = (ImageButton) findViewById(R.id.profile_btn);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserInfoActivity.class);
                startActivity(intent);
            }
        });
        daiyunyingButton = (Button) findViewById(R.id.daiyunying_btn);
        daiyunyingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes on the substitute status: "invalid" opens the intro, "expired" opens the
                // pause screen, and any other status opens the info screen. These use plain
                // startActivity, so coming back does not reload the summary.
                User user = PreferencesUtils.readUser(getContext());

                if (user.getSubstituteUser().getStatus().equals("invalid")) {
                    Intent intent = new Intent(getContext(), SubstituteIntroActivity.class);
                    startActivity(intent);
                } else if (user.getSubstituteUser().getStatus().equals("expired")) {
                    Intent intent = new Intent(getContext(), SubstitutePauseActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), SubstituteInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        favButton = (ImageButton) findViewById(R.id.favor_btn);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent favourites = new Intent(getContext(), KancheFavouritesActivity.class);
                startActivity(favourites);
            }
        });
        msgButton = (ImageButton) findViewById(R.id.msg_btn);
        msgStatus = (ImageView) findViewById(R.id.msg_status);
        msgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before chat opens, so onResume hides the dot when the user
                // comes back.
                application.setHasMessge(false);
                Intent msg = new Intent(getContext(), ChatActivity.class);
                startActivity(msg);
            }
        });


        // Each item pairs an icon drawable with a background drawable. jumpNow dispatches on the
        // icon id, and the adapter parses the item's value as the background resource id. List
        // order is grid order.
        List<KVItem> items = new ArrayList<KVItem>();
        items.add(KVItem.create(R.drawable.cheliangcaiji_ico, R.drawable.round_corner_background_caiji));
        items.add(KVItem.create(R.drawable.cheliangtuiguang_ico, R.drawable.round_corner_background_tuiguang));
        items.add(KVItem.create(R.drawable.daiyunying_main_ico, R.drawable.round_corner_background_daiyunying));
        items.add(KVItem.create(R.drawable.kanchewangcheyuan_ico, R.drawable.round_corner_background_kanchewang));

        items.add(KVItem.create(R.drawable.shujutongji_ico, R.drawable.round_corner_background_shuju));
        items.add(KVItem.create(R.drawable.kehuguanli_ico, R.drawable.round_corner_background_kehu));
        items.add(KVItem.create(R.drawable.wodeweidian_ico, R.drawable.round_corner_background_weidian));
        items.add(KVItem.create(R.drawable.gengduo_ico, R.drawable.round_corner_background_gengduo));

        gridView.setAdapter(new MainMenuAdapter(this, items));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                KVItem item = (KVItem) parent.getItemAtPosition(position);
                jumpNow(item);
            }
        });
        saleCountTxt = (TextView) findViewById(R.id.sale_count_txt);
        soldCountTxt = (TextView) findViewById(R.id.sold_count_txt);
        substitutedCountTxt = (TextView) findViewById(R.id.substituted_count_txt);

        // Runs last, so the count views already exist before any summary can be populated.
        openGuideIfNecessary();
    }

    /**
     * Dispatches on the icon resource id rather than the grid position, so reordering the list
     * does not change routing. An icon with no case does nothing.
     */
    private void jumpNow(KVItem item) {

        switch (item.getIconResourceId()) {
            case R.drawable.cheliangcaiji_ico:
                Intent gatherVehicle = new Intent(this, GatherVehiclesActivity.class);
                // Request code OPEN_MENU marks every menu launch, so onActivityResult reloads the
                // user summary when any of them returns.
                startActivityForResult(gatherVehicle, Consts.OPEN_MENU);
                break;
            case R.drawable.cheliangtuiguang_ico:
                // Substituted users get the promote intro. Everyone else gets the vehicle list
                // with "substituted" set to false.
                User user = PreferencesUtils.readUser(getContext());
                if (user.isSubstituted()) {
                    Intent intent = new Intent(getContext(), PromoteIntroActivity.class);
                    startActivityForResult(intent, Consts.OPEN_MENU);
                } else {
                    Intent promoteVehicles = new Intent(this, PromoteVehiclesActivity.class);
                    promoteVehicles.putExtra("substituted", false);
                    startActivityForResult(promoteVehicles, Consts.OPEN_MENU);
                }
                break;
            case R.drawable.shujutongji_ico:
                Intent charts = new Intent(this, DataStatisticsActivity.class);
                startActivityForResult(charts, Consts.OPEN_MENU);
                break;
            case R.drawable.kanchewangcheyuan_ico:
                Intent kanche = new Intent(this, KancheVehiclesActivity.class);
                startActivityForResult(kanche, Consts.OPEN_MENU);
                break;
            case R.drawable.kehuguanli_ico:
                // Same three-way status check as the header button. The "expired" branch uses
                // plain startActivity, so its return does not reload the summary. The other two
                // branches use OPEN_MENU.
                user = PreferencesUtils.readUser(getContext());

                if (user.getSubstituteUser().getStatus().equals("invalid")) {
                    Intent intent = new Intent(getContext(), SubstituteIntroActivity.class);
                    startActivityForResult(intent, Consts.OPEN_MENU);
                } else if (user.getSubstituteUser().getStatus().equals("expired")) {
                    Intent intent = new Intent(getContext(), SubstitutePauseActivity.class);
                    startActivity(intent);
                } else {
                    Intent crm = new Intent(this, CRMActivity.class);
                    startActivityForResult(crm, Consts.OPEN_MENU);
                }
                break;
            case R.drawable.wodeweidian_ico:
                user = PreferencesUtils.readUser(getContext());
                if (StringUtils.isHttpPath(user.getWeidianUrl())) {
                    Intent weidian = new Intent(this, WedianWebViewActivity.class);
                    weidian.putExtra("url", user.getWeidianUrl() + "?from=app");
                    weidian.putExtra("title", getString(R.string.title_weidian));
                    startActivityForResult(weidian, Consts.OPEN_MENU);
                } else {
                    Intent weidianIntro = new Intent(this, WeidianIntroActivity.class);
                    startActivityForResult(weidianIntro, Consts.OPEN_MENU);
                }
                break;
            case R.drawable.daiyunying_main_ico:

                // Status "invalid" opens the intro and "expired" opens the pause screen. Any other
                // status opens the same vehicle list as the promote entry, but with "substituted"
                // set to true.
                user = PreferencesUtils.readUser(getContext());

                if (user.getSubstituteUser().getStatus().equals("invalid") ) {
                    Intent intent = new Intent(getContext(), SubstituteIntroActivity.class);
                    startActivityForResult(intent, Consts.OPEN_MENU);
                }else if(user.getSubstituteUser().getStatus().equals("expired")){
                    Intent intent = new Intent(getContext(), SubstitutePauseActivity.class);
                    startActivity(intent);
                }else{
                    Intent substitutedVehicles = new Intent(this, PromoteVehiclesActivity.class);
                    substitutedVehicles.putExtra("substituted", true);
                    startActivityForResult(substitutedVehicles, Consts.OPEN_MENU);
                }
                break;
            case R.drawable.gengduo_ico:
                Intent more = new Intent(this, MoreMenuActivity.class);
                // CLEAR_TOP means that if MoreMenuActivity is already in the task, the activities
                // above it are cleared instead of a second copy being stacked.
                more.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(more, Consts.OPEN_MENU);
                break;
        }
    }


    /**
     * Backs the grid with the fixed list from onCreate. Item ids are simply the positions.
     */
    private class MainMenuAdapter extends BaseAdapter {
        private Context context;
        private List<KVItem> items;


        public MainMenuAdapter(Context context, List<KVItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.main_menu_item, null);
                holder = new Holder();
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            KVItem item = (KVItem) getItem(position);
            ImageView img = (ImageView) view;
            Picasso.with(context).load(item.getIconResourceId()).resizeDimen(
                    R.dimen.main_menu_icon_width, R.dimen.main_menu_icon_height).into(img);
            img.setBackgroundResource(Integer.parseInt(item.getValue()));

            return view;
        }


        private class Holder {

        }
    }

    /**
     * On first launch, the summary fetch and the guide-opened flag both wait for the guide's
     * finish callback, so no profile prompt can open under the guide. If the activity ends before
     * the guide finishes, the flag stays unset and the guide shows again next time.
     */
    private void openGuideIfNecessary() {
        if (!PreferencesUtils.isGuideOpened(this.getApplication())) {
            final GuideDialog fragment = new GuideDialog();
            fragment.setOnFinishListener(new GuideDialog.OnFinishListener() {
                @Override
                public void onGuideFinish() {
                    loadUserInfo();
                    PreferencesUtils.setGuideOpened(getApplication(), true);
                    fragment.dismiss();
                }
            });
            fragment.show(getSupportFragmentManager(), "guide");
        } else {
            loadUserInfo();
        }
    }

    /**
     * Sends the stored user id as "id" to getUserSummary. The callback runs later, asynchronously.
     * Called after the guide, at startup, and on each OPEN_MENU return.
     */
    private void loadUserInfo() {
        String userId = PreferencesUtils.getUserId(this.getContext());
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", userId);
        this.getMerchantService().getUserSummary(parameters, new Callback<User>() {
            @Override
            public void success(User result, Response response) {

                // A null body is treated as a lost session. The local login record, the stored
                // auth response and the preference login are cleared, login is started with
                // NEW_TASK and CLEAR_TOP, the application logs out, this screen finishes, and a
                // login prompt is shown.
                if (null == result) {
                    dbHelper.logout(PreferencesUtils.getUserId(getContext()));
                    PreferencesUtils.deleteAuthResponse(getApplication());
                    PreferencesUtils.logout(getContext());
                    Intent intent = new Intent(getContext(), LoginOrRegisterSwitcherActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getMerchantApplication().logout();
                    finish();
                    Guard.showMessage(getContext(), R.string.login_please);
                } else {
                    // The user is written first, so the click handlers that call
                    // PreferencesUtils.readUser see the current substitute status.
                    PreferencesUtils.writeUser(getContext(), result);
                    populateSummary(result);
                    lastUserInfoUpdated = System.currentTimeMillis();
                    // Because this runs after every successful fetch, each OPEN_MENU return opens
                    // the profile editor in guide mode again while the profile is still not
                    // integral.
                    if (result != null && !result.isIntegral()) {
                        openUserInfo(result, true);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Errors go to Guard.handleError, and the summary views keep their previous
                // values.
                Guard.handleError(getContext(), error);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate and stops the Back-press timer's thread.
        dbHelper.close();
        timer.cancel();
    }

    /**
     * Three branches on the substitute status. "invalid" shows the inactive icon in gray, with a
     * fixed label in place of counts. "expired" shows the warning icon. Any other status shows the
     * active icon in green. Each icon is shrunk to a daiyunying_icon_size square through
     * extractMiniThumb. The last two branches show occupied over total substitute positions, so 3
     * of 10 reads "3/10".
     */
    private void populateSummary(User user) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.place_holder_small)
                .considerExifParams(true)
                .postProcessor(new ImageUtils.RoundedImageProcessor(getResources().getDimensionPixelSize(R.dimen.profile_avatar_rounded_dp)))
                .build();
        ImageLoader.getInstance().displayImage(user.getAvatar(), profileButton, options);
        // The casts require these three drawables to be bitmaps.
        BitmapDrawable substituteIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.daiyunying_ico);
        BitmapDrawable substituteActiveIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.daiyunying_ico_2);
        BitmapDrawable warn = (BitmapDrawable) getResources().getDrawable(R.drawable.warning_icon);
        int width = getResources().getDimensionPixelSize(R.dimen.daiyunying_icon_size);
        int height = getResources().getDimensionPixelSize(R.dimen.daiyunying_icon_size);
        if (user.getSubstituteUser().getStatus().equals("invalid")) {
            BitmapDrawable smallImage = new BitmapDrawable(getResources(), ImageUtils.extractMiniThumb(substituteIcon.getBitmap(), width, height, false));
            daiyunyingButton.setText("代运营");
            daiyunyingButton.setTextColor(getResources().getColor(R.color.vallenix_light_gray));
            daiyunyingButton.setCompoundDrawablesWithIntrinsicBounds(smallImage, null, null, null);
            substitutedCountTxt.setText("未开通");
        } else if (user.getSubstituteUser().getStatus().equals("expired")) {
            BitmapDrawable smallImage = new BitmapDrawable(getResources(), ImageUtils.extractMiniThumb(warn.getBitmap(), width, height, false));
            daiyunyingButton.setText("已暂停");
            daiyunyingButton.setTextColor(getResources().getColor(R.color.vallenix_daiyunying));
            daiyunyingButton.setCompoundDrawablesWithIntrinsicBounds(smallImage, null, null, null);
            // The trailing "" concatenation turns the numbers into a String. Without it,
            // setText(int) would be called, and that treats the number as a string resource id.
            substitutedCountTxt.setText(user.getVehicleStatistics().getOccupiedPosition() + "" + "/" + user.getVehicleStatistics().getSubstitutePosition());
        } else {
            daiyunyingButton.setText("服务中");
            BitmapDrawable smallImage = new BitmapDrawable(getResources(), ImageUtils.extractMiniThumb(substituteActiveIcon.getBitmap(), width, height, false));
            daiyunyingButton.setTextColor(getResources().getColor(R.color.vallenix_light_green));
            daiyunyingButton.setCompoundDrawablesWithIntrinsicBounds(smallImage, null, null, null);
            substitutedCountTxt.setText(user.getVehicleStatistics().getOccupiedPosition() + "" + "/" + user.getVehicleStatistics().getSubstitutePosition());
        }
        // The "online" count feeds the sale figure and the "sold" count feeds the sold figure.
        // Both use the same string concatenation, so the int overload of setText is never hit.
        saleCountTxt.setText(user.getVehicleStatistics().getOnline() + "");
        soldCountTxt.setText(user.getVehicleStatistics().getSold() + "");
    }

    /**
     * Hands the user over through UserInfoActivity's static setter before starting it. The
     * forGuide extra lets the editor report back, and request code MODIFY_USER_INFO routes that
     * reply to onActivityResult.
     */
    private void openUserInfo(User user, boolean forGuide) {
        UserInfoActivity.setUser(user);
        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra("forGuide", forGuide);
        startActivityForResult(intent, Consts.MODIFY_USER_INFO);
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The guided chain continues only when a result Intent comes back carrying forGuide=true.
        // A result with no Intent ends the chain.
        if (requestCode == Consts.MODIFY_USER_INFO && data != null) {
            if (data.getBooleanExtra("forGuide", false)) {
                openShareAccounts(true);
            }
        }
        // Only launches made with startActivityForResult and code OPEN_MENU reload here. Screens opened
        // with plain startActivity do not come back through this method.
        if (requestCode == Consts.OPEN_MENU) {
            loadUserInfo();
        }
    }

    /**
     * Results with BIND_SHARE_ACCOUNTS are not handled in onActivityResult, so the guided sequence
     * stops here.
     */
    private void openShareAccounts(boolean forGuide) {
        Intent intent = new Intent(this, ShareAccountsExpandableListActivity.class);
        intent.putExtra("forGuide", forGuide);
        startActivityForResult(intent, Consts.BIND_SHARE_ACCOUNTS);
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //condition : if user press button "BACK" (keycode==4) and don't repeat state.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // isQuit is static, so it is shared by every instance. The first Back sets it and
            // schedules a reset after 2000 ms, and a second Back before the reset finishes and
            // exits the process. For example, presses at 0 ms and 1500 ms exit, while presses at 0
            // ms and 2500 ms each just show the toast.
            if (!isQuit) {
                isQuit = true;
                Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
                TimerTask task;

                //setting task
                task = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer's thread once the 2000 ms delay has passed, reopening
                        // the window for the first-press toast.
                        isQuit = false;
                    }
                };
                //start Timer
                timer.schedule(task, 2000);
            } else {
                finish();
                System.exit(0);
            }
            // Back is consumed, so the default Back handling never closes this screen on its own.
            return true;
        }
        // Other keys (volume and the rest) keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
}
