// Stand-in for the Easemob chat SDK's EMGroupManager (the SDK is not served): the logged-in
// account's group ids, kept by EMChatManager (groups it has group-chat messages with).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.List;

public class EMGroupManager {

    private static final EMGroupManager INSTANCE = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    public List<String> loadAllGroups() throws EaseMobException {
        return EMChatManager.getInstance().getGroups();
    }

    public List<String> getGroupsFromServer() throws EaseMobException {
        return EMChatManager.getInstance().getGroups();
    }
}
