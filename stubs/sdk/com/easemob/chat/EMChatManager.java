// Stand-in for the Easemob chat SDK's EMChatManager (the SDK is not served). It keeps the chat
// server and this device's client in process: accounts (the first login of a username registers
// it with its password), each account's contacts, groups and conversations, and the logged-in
// account. deliverIncomingMessage(Context, EMMessage) hands this device a message the way the
// chat server would: it is stored in its conversation and announced by the ordered new-message
// broadcast (action getNewMessageBroadcastAction(), extras "from" and "msgid").
// Callbacks run on the calling thread.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatManager {

    public static final int ERROR_INVALID_CREDENTIALS = 1;
    public static final int ERROR_WRONG_PASSWORD = 2;

    private static final String NEW_MESSAGE_ACTION = "com.easemob.chat.NEW_MESSAGE";

    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final List<Context> heldContexts = new ArrayList<Context>();
    private final List<Intent> heldBroadcasts = new ArrayList<Intent>();
    private Account current;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    public String getNewMessageBroadcastAction() {
        return NEW_MESSAGE_ACTION;
    }

    /**
     * Registers the username with this password on its first login; later logins must give the
     * same password.
     */
    public void login(String username, String password, EMCallBack callBack) {
        int error = 0;
        String message = null;
        synchronized (this) {
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                error = ERROR_INVALID_CREDENTIALS;
                message = "username and password are required";
            } else {
                Account account = accounts.get(username);
                if (account == null) {
                    account = new Account(username, password);
                    accounts.put(username, account);
                }
                if (account.password.equals(password)) {
                    current = account;
                } else {
                    error = ERROR_WRONG_PASSWORD;
                    message = "wrong password for " + username;
                }
            }
        }
        if (callBack == null) {
            return;
        }
        if (error == 0) {
            callBack.onSuccess();
        } else {
            callBack.onError(error, message);
        }
    }

    public synchronized void logout() {
        current = null;
    }

    /**
     * @return the logged-in username, or null
     */
    public synchronized String getCurrentUser() {
        return current == null ? null : current.username;
    }

    /**
     * This client shows no notifications, so there is nothing to clear when a screen resumes.
     */
    public void activityResumed() {
    }

    public synchronized boolean updateCurrentUserNick(String nick) {
        if (current == null || TextUtils.isEmpty(nick)) {
            return false;
        }
        current.nick = nick;
        return true;
    }

    /**
     * @return the logged-in account's conversations (peer user or group id to its messages, oldest
     * first); empty when nobody is logged in
     */
    public synchronized Map<String, List<EMMessage>> loadAllConversations() {
        Map<String, List<EMMessage>> copy = new LinkedHashMap<String, List<EMMessage>>();
        if (current != null) {
            for (Map.Entry<String, List<EMMessage>> entry : current.conversations.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<EMMessage>(entry.getValue()));
            }
        }
        return copy;
    }

    public synchronized List<EMMessage> getConversation(String username) {
        List<EMMessage> messages = current == null ? null : current.conversations.get(username);
        return messages == null ? new ArrayList<EMMessage>() : new ArrayList<EMMessage>(messages);
    }

    /**
     * @return the logged-in account's message with this id, or null
     */
    public synchronized EMMessage getMessage(String msgId) {
        if (current == null) {
            return null;
        }
        for (List<EMMessage> messages : current.conversations.values()) {
            for (EMMessage message : messages) {
                if (message.getMsgId().equals(msgId)) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Sends a message from the logged-in account: it joins the sender's conversation and, for a
     * single chat to a known account, the receiver's.
     */
    public synchronized void sendMessage(EMMessage message) throws EaseMobException {
        if (current == null) {
            throw new EaseMobException("not logged in");
        }
        if (!current.username.equals(message.getFrom())) {
            throw new EaseMobException("a message must be sent from " + current.username);
        }
        current.store(message);
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            Account receiver = accounts.get(message.getTo());
            if (receiver != null && receiver != current) {
                receiver.store(message);
            }
        }
    }

    /**
     * Delivers an incoming message to the logged-in account, as the chat server pushes it: the
     * message is stored in its conversation (the sender's, or the group's), then the ordered
     * new-message broadcast goes out to this app (held back until EMChat.setAppInited()).
     */
    public void deliverIncomingMessage(Context context, EMMessage message) {
        synchronized (this) {
            if (current == null) {
                throw new IllegalStateException("no chat account is logged in");
            }
            if (message.getChatType() == EMMessage.ChatType.Chat
                    && !current.username.equals(message.getTo())) {
                throw new IllegalArgumentException("message is for " + message.getTo()
                        + ", logged in is " + current.username);
            }
            current.store(message);
        }
        Intent intent = new Intent(NEW_MESSAGE_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("from", message.getFrom());
        intent.putExtra("msgid", message.getMsgId());
        Context appContext = context.getApplicationContext();
        synchronized (this) {
            if (!EMChat.getInstance().isAppInited()) {
                heldContexts.add(appContext);
                heldBroadcasts.add(intent);
                return;
            }
        }
        appContext.sendOrderedBroadcast(intent, null);
    }

    void sendHeldBroadcasts() {
        List<Context> contexts;
        List<Intent> intents;
        synchronized (this) {
            contexts = new ArrayList<Context>(heldContexts);
            intents = new ArrayList<Intent>(heldBroadcasts);
            heldContexts.clear();
            heldBroadcasts.clear();
        }
        for (int i = 0; i < intents.size(); i++) {
            contexts.get(i).sendOrderedBroadcast(intents.get(i), null);
        }
    }

    synchronized List<String> getContacts() throws EaseMobException {
        if (current == null) {
            throw new EaseMobException("not logged in");
        }
        return new ArrayList<String>(current.contacts);
    }

    synchronized List<String> getGroups() throws EaseMobException {
        if (current == null) {
            throw new EaseMobException("not logged in");
        }
        return new ArrayList<String>(current.groups);
    }

    /**
     * One chat account on the server. Single-chat peers become contacts; groups that send or
     * receive messages become the account's groups.
     */
    private static class Account {
        final String username;
        final String password;
        String nick;
        final Set<String> contacts = new LinkedHashSet<String>();
        final Set<String> groups = new LinkedHashSet<String>();
        final Map<String, List<EMMessage>> conversations = new LinkedHashMap<String, List<EMMessage>>();

        Account(String username, String password) {
            this.username = username;
            this.password = password;
        }

        void store(EMMessage message) {
            String key;
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                key = message.getTo();
                groups.add(key);
            } else {
                key = username.equals(message.getFrom()) ? message.getTo() : message.getFrom();
                contacts.add(key);
            }
            List<EMMessage> messages = conversations.get(key);
            if (messages == null) {
                messages = new ArrayList<EMMessage>();
                conversations.put(key, messages);
            }
            messages.add(message);
        }
    }
}
