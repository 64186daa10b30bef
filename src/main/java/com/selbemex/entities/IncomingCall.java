/*
 * Carries one pushed call invitation as eleven strings fixed at construction. Only conferenceAlias
 * and token are readable; the other fields are kept for serialization and toString.
 */
package com.selbemex.entities;

import java.io.Serializable;

/**
 * A call pushed by the registration server, handed on as an Intent extra.
 */
public class IncomingCall implements Serializable {
    private String callID;
    private String conferenceName;
    private String callerName;
    private String conferenceAlias;
    private String serviceType;
    private String owner;
    private String token;
    private String time;
    private String bsskey;
    private String platform;
    /** The push message as received. */
    private String data;

    /**
     * All eleven parameters are Strings, so swapping two of them still compiles and silently
     * stores values in the wrong fields.
     */
    public IncomingCall(String callID, String conferenceName, String callerName, String conferenceAlias, String serviceType,
                        String owner, String token, String time, String bsskey, String platform, String data) {
        this.callID = callID;
        this.conferenceName = conferenceName;
        this.callerName = callerName;
        this.conferenceAlias = conferenceAlias;
        this.serviceType = serviceType;
        this.owner = owner;
        this.token = token;
        this.time = time;
        this.bsskey = bsskey;
        this.platform = platform;
        this.data = data;
    }

    public String getConferenceAlias() {
        return conferenceAlias;
    }

    public String getToken() {
        return token;
    }

    /**
     * token, time, bsskey and data are left out of this text.
     */
    @Override
    public String toString() {
        return "IncomingCall{" +
                "callID='" + callID + '\'' +
                ", conferenceName='" + conferenceName + '\'' +
                ", callerName='" + callerName + '\'' +
                ", conferenceAlias='" + conferenceAlias + '\'' +
                ", serviceType='" + serviceType + '\'' +
                ", owner='" + owner + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }
}
