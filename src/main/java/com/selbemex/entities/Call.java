/*
 * Bundles what a meeting screen needs to join a conference and travels as a Serializable Intent
 * extra. Only nickname, channel and password have setters; the other fields are read-only here, so
 * on a new instance they are null or false.
 */
package com.selbemex.entities;

import java.io.Serializable;

/**
 * What a meeting screen needs to join: who, where, and how. Handed over as an Intent extra.
 */
public class Call implements Serializable {
    /**
     * Without a declared serialVersionUID, adding or changing fields alters the computed one, so
     * an instance serialized before such a change will not read back.
     */
    private String nickname;
    private String channel;
    private String password;
    private String checkDup;
    private boolean hideMe;
    private String clayout;
    private String account;
    private boolean p2P;
    private String msgJson;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCheckDup() {
        return checkDup;
    }

    public boolean isHideMe() {
        return hideMe;
    }

    public String getClayout() {
        return clayout;
    }

    public String getAccount() {
        return account;
    }

    public boolean isP2P() {
        return p2P;
    }

    public String getMsgJson() {
        return msgJson;
    }
}
