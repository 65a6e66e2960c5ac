// Stand-in for the chat demo UI's contact User (the chat SDK and its demo UI are not served).
package com.easemob.chatuidemo.domain;

public class User {

    private String username;
    private String nick;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
