// Stand-in for the Easemob chat SDK's EMMessage (the SDK is not served): one text message of a
// single or group chat, with string attributes (the app reads "vehicleId").
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    public enum ChatType {
        Chat, GroupChat
    }

    private final String msgId = UUID.randomUUID().toString();
    private final long msgTime = System.currentTimeMillis();
    private final ChatType chatType;
    private final String from;
    private final String to;
    private final String text;
    private final Map<String, String> attributes = new HashMap<String, String>();

    /**
     * @param to the receiving user, or the group id of a group chat
     */
    public EMMessage(ChatType chatType, String from, String to, String text) {
        this.chatType = chatType;
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public synchronized String getStringAttribute(String name) throws EaseMobException {
        String value = attributes.get(name);
        if (value == null) {
            throw new EaseMobException("no attribute " + name + " in message " + msgId);
        }
        return value;
    }
}
