// Stand-in for the UMS client library's room (MUC) participant model.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class MUCParticipant implements Serializable {
    private String nickname;
    private String jid;
    private String firstName;
    private String lastName;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getJid() {
        return jid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isGuest() {
        return nickname != null && !nickname.contains("@");
    }
}
