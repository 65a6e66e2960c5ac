// Stand-in for the chat demo UI's DemoHXSDKHelper (the chat SDK and its demo UI are not served):
// holds the chat credentials of the logged-in account and the contact list, which it loads from
// UserDao when not yet set.
package com.easemob.chatuidemo;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;

import java.util.ArrayList;
import java.util.Map;

public class DemoHXSDKHelper {

    private Context appContext;
    private String hxId;
    private String password;
    private Map<String, User> contactList;

    public void onInit(Context context) {
        appContext = context.getApplicationContext();
    }

    public Map<String, User> getContactList() {
        if (contactList == null && appContext != null) {
            contactList = new UserDao(appContext).getContactList();
        }
        return contactList;
    }

    public void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }

    public String getHXId() {
        return hxId;
    }

    public String getPassword() {
        return password;
    }

    public void setHXId(String hxId) {
        this.hxId = hxId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Logs the chat account out and forgets its credentials and contacts.
     */
    public void logout(EMCallBack callBack) {
        EMChatManager.getInstance().logout();
        hxId = null;
        password = null;
        contactList = null;
        if (appContext != null) {
            new UserDao(appContext).saveContactList(new ArrayList<User>());
        }
        if (callBack != null) {
            callBack.onSuccess();
        }
    }
}
