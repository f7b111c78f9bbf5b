package com.zaltetro.lib.ui.entity;

/**
 * A message of the queue chat room (KFQChatActivity, MessageDatabase): a KFChatEntity with the
 * room's jid and the sender's nickname.
 */
public class KFQChatEntity extends KFChatEntity {

    private String mucjid;
    private String nickname;

    public void setName(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setMucjid(String mucjid) {
        this.mucjid = mucjid;
    }

    public String getMucjid() {
        return mucjid;
    }
}
