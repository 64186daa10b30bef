package com.alrizo.sip;

import java.text.ParseException;

/**
 * A SIP address with what the user agent needs to use it: user@domain ("domain" is host[:port]),
 * display name, transport ("UDP", "TCP" or "TLS"), outbound proxy (host[:port]), password and the
 * local SIP port the user agent listens on.
 */
public class SipProfile {
    private String scheme;
    private String userName;
    private String sipDomain;
    private String displayName;
    private String protocol = "UDP";
    private String proxyAddress;
    private String password;
    private int port = 5060;

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        /**
         * Takes "user@host[:port]", with or without a "sip:" or "sips:" scheme; URI parameters
         * are dropped.
         */
        public Builder(String uriString) throws ParseException {
            String s = uriString.trim();
            if (s.startsWith("sip:") || s.startsWith("sips:")) {
                profile.scheme = s.substring(0, s.indexOf(':'));
                s = s.substring(profile.scheme.length() + 1);
            }
            int semi = s.indexOf(';');
            if (semi >= 0)
                s = s.substring(0, semi);
            int at = s.lastIndexOf('@');
            if (at >= 0)
                profile.userName = s.substring(0, at);
            profile.sipDomain = s.substring(at + 1);
            if (profile.sipDomain.isEmpty() || profile.sipDomain.contains(" ") || "".equals(profile.userName))
                throw new ParseException("not a SIP address: " + uriString, 0);
        }

        public Builder setDisplayName(String displayName) {
            profile.displayName = displayName;
            return this;
        }

        public Builder setProtocol(String protocol) {
            profile.protocol = protocol.toUpperCase();
            return this;
        }

        public Builder setOutboundProxy(String proxy) {
            profile.proxyAddress = proxy;
            return this;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        /** The local port of the user agent that uses this profile. */
        public Builder setPort(int port) {
            profile.port = port;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }

    /** The address with its scheme: the given one, else "sips:" over TLS and "sip:" otherwise. */
    public String getUriString() {
        String s = scheme != null ? scheme : "TLS".equals(protocol) ? "sips" : "sip";
        return s + ":" + (userName != null ? userName + "@" : "") + sipDomain;
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return (displayName != null ? "\"" + displayName + "\" " : "") + "<" + getUriString() + ">";
    }
}
