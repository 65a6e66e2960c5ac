// Stand-in for the Easemob chat SDK's EMContactManager (the SDK is not served): the logged-in
// account's contacts, kept by EMChatManager (everyone it has chatted with one to one).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.List;

public class EMContactManager {

    private static final EMContactManager INSTANCE = new EMContactManager();

    public static EMContactManager getInstance() {
        return INSTANCE;
    }

    public List<String> getContactUserNames() throws EaseMobException {
        return EMChatManager.getInstance().getContacts();
    }
}
