/*
 * Mutable settings object. The base address is read from the system property each time an instance
 * is constructed, so CLIENT_POLICY holds whatever was set when the class initialized, and changing
 * the property later does not reach it.
 */
package com.cyrenex.android.net;

/**
 * Settings of a POPClient: protocol, the app's credentials and the POP server's base address.
 * <p>
 * The base address comes from the system property {@code wz.pop.url} (for example
 * "http://127.0.0.1:8080"). The code names no POP host, so without the property every call fails
 * with a WzException.
 */
public class POPClientPolicy implements Cloneable {
    public static final String BASE_URL_PROPERTY = "wz.pop.url";

    /**
     * A shared instance whose public fields every user sees; clone() gives a copy whose fields can
     * change without touching it.
     */
    public static final POPClientPolicy CLIENT_POLICY = new POPClientPolicy();

    public String protocol;
    public String appKey;
    public String appSecret;
    public String baseUrl;

    public POPClientPolicy() {
        baseUrl = System.getProperty(BASE_URL_PROPERTY);
    }

    @Override
    public POPClientPolicy clone() {
        try {
            // Cannot throw, since the class implements Cloneable. The copy is shallow, and every
            // field is a String.
            return (POPClientPolicy) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
