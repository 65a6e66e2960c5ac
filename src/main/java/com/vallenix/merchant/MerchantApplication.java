/*
 * Application object holding process-wide state: an event bus, the auth response, upload queues,
 * the home screen, a new-message flag, and chat credentials and contacts kept in a static
 * DemoHXSDKHelper. onCreate measures device memory, which later picks the image sizes. It then
 * sets up the image loader and third-party services, initialises the chat helper and registers an
 * ordered receiver for chat messages. The receiver marks that a message arrived and saves a copy
 * of the vehicle named in the message into the local database. It then stops the broadcast unless
 * the chat screen shows that conversation. getInstance returns the object set in onCreate.
 */
package com.vallenix.merchant;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.domain.User;
import com.easemob.exceptions.EaseMobException;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.tasks.VehicleUploadTaskQueue;
import com.vallenix.merchant.upload.ImageUploadTaskQueue;
import com.vallenix.merchant.utils.ImageUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.otto.Bus;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MerchantApplication extends Application {

    /**
     * Written by LoginActivity from the chat credentials response and then sent to the chat SDK as
     * the current user's nickname.
     */
    public static String currentUserNick = "";
    /**
     * Bytes of device RAM, measured once in onCreate; -1 when the pre-Jelly Bean read fails.
     */
    public long totalMemory;
    private AuthResponse authResponse;
    private Bus bus;
    private User user;
    private ImageUploadTaskQueue queue;
    private VehicleUploadTaskQueue vehicleUploadTaskQueue;
    /**
     * Registered through setHomeActivity; logout() finishes it when set.
     */
    private HomeActivity homeActivity;
    /**
     * Set to true by the new-message receiver. Only setHasMessge changes it otherwise.
     */
    private boolean hasMessge;
    // login user name
    public final String PREF_USERNAME = "username";
    private static MerchantApplication instance;
    /**
     * Created at class load; onCreate initialises it. The contact list and chat username and
     * password accessors delegate to it.
     */
    public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();

    public boolean isHasMessge() {
        return hasMessge;
    }

    public void setHasMessge(boolean hasMessge) {
        this.hasMessge = hasMessge;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bus = new Bus();

        // Measured before anything can call imageWidth or imageHeight, which read this value.
        totalMemory = getTotalMemory();

        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Images are cached once per URI in memory, in an LRU cache of 2 * 1024 * 1024 = 2,097,152
        // bytes, and on disk with no size limit.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(MerchantService.CurrentAppConfig.defaultImageLoadOptions)
                .build();

        ImageLoader.getInstance().init(configuration);
        MerchantService.ThirdParty.registerAll(this);

        //环信
        applicationContext = this;
        // Both statics are set before the chat helper is initialised and the receiver registered,
        // so they are non-null from then on.
        instance = this;
        //init demo helper
        hxSDKHelper.onInit(applicationContext);

        // 注册一个接收消息的BroadcastReceiver
        msgReceiver = new NewMessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
                .getNewMessageBroadcastAction());
        // The new-message broadcast is ordered, so with priority 3 this receiver runs before
        // lower-priority ones; abortBroadcast then keeps it from them.
        intentFilter.setPriority(3);
        registerReceiver(msgReceiver, intentFilter);
        // Marked as initialised only after the helper and receiver are in place.
        EMChat.getInstance().setAppInited();
    }

    /**
     * Finishes only the registered home screen; the chat session is left alone, unlike the logout
     * overload that takes an EMCallBack.
     */
    public void logout() {
        if (homeActivity != null) {
            homeActivity.finish();
        }
    }

    /**
     * When ImageUtils.beyondThreshold accepts totalMemory, images are 800x600; otherwise 640x480.
     * Both keep a 4:3 shape.
     */
    public int imageWidth() {
        return ImageUtils.beyondThreshold(totalMemory) ? 800 : 640;
    }

    public int imageHeight() {
        return ImageUtils.beyondThreshold(totalMemory) ? 600 : 480;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public long getTotalMemory() {
        long totalMem;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            totalMem = memInfo.totalMem;
        } else {
            totalMem = getTotalMemoryPre16();
        }

        return totalMem;
    }

    /**
     * Parses the first line of /proc/meminfo. For "MemTotal: 2048000 kB" the whitespace split
     * gives items[1] = "2048000", and the result is 2048000 * 1024 = 2,097,152,000 bytes.
     */
    public long getTotalMemoryPre16() {
        long memory = -1;
        String path = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(path);
            BufferedReader br = new BufferedReader(fr, 8192);
            String line = br.readLine();
            String[] items = line.split("\\s+");
            for (String string : items) {
                Log.i(line, string + "\t");
            }
            // /proc/meminfo reports kB
            memory = Integer.valueOf(items[1]).intValue() * 1024L;
            br.close();
        } catch (IOException e) {
            // A read error gives -1, the same value the method starts with.
            memory = -1;
        }
        return memory;
    }

    public ImageUploadTaskQueue getQueue() {
        return queue;
    }

    public void setQueue(ImageUploadTaskQueue queue) {
        this.queue = queue;
    }

    public Bus getBus() {
        return bus;
    }

    /**
     * Returns the User stored by setUser.
     */
    public User getChatUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public AuthResponse getAuthResponse() {
        return authResponse;
    }

    public void setAuthResponse(AuthResponse authResponse) {
        this.authResponse = authResponse;
    }

    public VehicleUploadTaskQueue getVehicleUploadTaskQueue() {
        return vehicleUploadTaskQueue;
    }

    public void setVehicleUploadTaskQueue(VehicleUploadTaskQueue vehicleUploadTaskQueue) {
        this.vehicleUploadTaskQueue = vehicleUploadTaskQueue;
    }

    /**
     * Sends a device and memory report to analytics. Any exception while building the report is
     * ignored.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();


        try {
            int maxMem = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024;
            long totalMem = (int) Runtime.getRuntime().totalMemory() / 1024 / 1024;
            long freeMem = (int) Runtime.getRuntime().freeMemory() / 1024 / 1024;

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            StringBuilder sb = new StringBuilder();
            sb.append("model = " + Build.MODEL);
            sb.append("brand = " + Build.BRAND);
            sb.append("version = " + Build.VERSION.RELEASE);
            sb.append("\n" + "DeviceId(IMEI) = " + tm.getDeviceId());
            sb.append("\n" + "DeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
            sb.append("\n" + "Line1Number = " + tm.getLine1Number());
            sb.append("\n" + "NetworkCountryIso = " + tm.getNetworkCountryIso());
            sb.append("\n" + "NetworkOperator = " + tm.getNetworkOperator());
            sb.append("\n" + "NetworkOperatorName = " + tm.getNetworkOperatorName());
            sb.append("\n" + "NetworkType = " + tm.getNetworkType());
            sb.append("\n" + "PhoneType = " + tm.getPhoneType());
            sb.append("\n" + "SimCountryIso = " + tm.getSimCountryIso());
            sb.append("\n" + "SimOperator = " + tm.getSimOperator());
            sb.append("\n" + "SimOperatorName = " + tm.getSimOperatorName());
            sb.append("\n" + "SimSerialNumber = " + tm.getSimSerialNumber());
            sb.append("\n" + "SimState = " + tm.getSimState());
            sb.append("\n" + "SubscriberId(IMSI) = " + tm.getSubscriberId());
            sb.append("\n" + "VoiceMailNumber = " + tm.getVoiceMailNumber());

            sb.append("\n" + "maxMem:" + maxMem + "totalMem:" + totalMem + "freeMem" + freeMem);

            MobclickAgent.reportError(this, sb.toString());
        } catch (Exception e) {

        }
    }

    /**
     * The new-message receiver stays registered while the app runs, through low memory too.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        //注销广播接收者
        unregisterReceiver(msgReceiver);
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public static Context applicationContext;
    private NewMessageBroadcastReceiver msgReceiver;

    public static MerchantApplication getInstance() {
        return instance;
    }

    /**
     * Contacts live in the chat helper, so the map LoginActivity passes to setContactList replaces
     * the helper's list.
     */
    public Map<String, User> getContactList() {
        return hxSDKHelper.getContactList();
    }

    public void setContactList(Map<String, User> contactList) {
        hxSDKHelper.setContactList(contactList);
    }

    public String getUserName() {
        return hxSDKHelper.getHXId();
    }

    public String getPassword() {
        return hxSDKHelper.getPassword();
    }

    public void setUserName(String username) {
        hxSDKHelper.setHXId(username);
    }

    public void setPassword(String pwd) {
        hxSDKHelper.setPassword(pwd);
    }

    /**
     * Ends the chat session through the helper and reports the result to the callback; no activity
     * is finished.
     */
    public void logout(EMCallBack emCallBack) {
        hxSDKHelper.logout(emCallBack);
    }

    /**
     * 新消息广播接收者
     *
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        public NewMessageBroadcastReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {

            //设置有消息了
            MerchantApplication.this.setHasMessge(true);

            // The sender id is read here because single-chat messages are matched by sender below.
            String from = intent.getStringExtra("from");
            // 消息id
            String msgId = intent.getStringExtra("msgid");
            // The full message, with its attributes, is looked up in the chat SDK by the "msgid"
            // extra.
            EMMessage message = EMChatManager.getInstance().getMessage(msgId);

            //  开始拉取返回data
            try {
                // An EaseMobException from here skips the vehicle fetch; the broadcast handling
                // after the catch still runs.
                String vehicleId = message.getStringAttribute("vehicleId");
                MerchantService service = MerchantService.Creator.create(context);

                Map<String, String> parms = new HashMap<String, String>();
                parms.put("id", vehicleId);

                // Asynchronous: the vehicle arrives after onReceive has returned, and the
                // broadcast decision below does not wait for it.
                service.getVehicle(parms, new Callback<Vehicle>() {
                    @Override
                    public void success(Vehicle vehicle, Response response) {
                        // The server id moves into modifyFrom, and the vehicle, gallery link and
                        // gallery ids are cleared. The saved row then carries only the source id.
                        vehicle.setModifyFrom(vehicle.getId());
                        vehicle.setId(null);
                        vehicle.setGalleryId(null);
                        vehicle.getGallery().setId(null);

                        ValleNixDBHelper dbHelper = new ValleNixDBHelper(context);
                        dbHelper.insertVehicle(vehicle);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.getMessage();
                    }
                });

            } catch (EaseMobException e) {
                e.printStackTrace();
            }

            // 聊天页面未打开或不是当前会话时，终止广播
            if (ChatActivity.activityInstance == null) {
                abortBroadcast();
            } else {
                if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                    if (!message.getTo().equals(ChatActivity.activityInstance.getToChatUsername())) {
                        abortBroadcast();
                    }
                } else {
                    if (!from.equals(ChatActivity.activityInstance.getToChatUsername())) {
                        abortBroadcast();
                    }
                }
            }
        }
    }
}
