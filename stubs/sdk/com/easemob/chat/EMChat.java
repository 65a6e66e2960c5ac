// Stand-in for the Easemob chat SDK's EMChat (the SDK is not served). The app calls
// setAppInited() once its new-message receiver is registered; until then EMChatManager holds
// back the new-message broadcasts of delivered messages and sends them here.
package com.easemob.chat;

public class EMChat {

    private static final EMChat INSTANCE = new EMChat();

    private boolean appInited;

    public static EMChat getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isAppInited() {
        return appInited;
    }

    public void setAppInited() {
        synchronized (this) {
            appInited = true;
        }
        EMChatManager.getInstance().sendHeldBroadcasts();
    }
}
