/*
 * Stand-in for the SipException of the SIP stack the SDK was built on (a JAIN-SIP under the package
 * name xjava.sip). The stack itself is JAIN-SIP RI here, so this hands on to its javax.sip.SipException.
 */
package xjava.sip;

public class SipException extends javax.sip.SipException {
    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
