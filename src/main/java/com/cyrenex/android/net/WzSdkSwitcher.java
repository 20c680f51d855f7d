/*
 * Resolves the caster address from three sources in order: a host set through setDefault_host,
 * then the system property, then the built-in defaults. The property is read again on every call
 * rather than cached. The port comes only from the property or the default, and the mount point
 * and format are always the defaults.
 */
package com.cyrenex.android.net;

/**
 * The default NTRIP caster of the cloud SDK: host, port, mount point and format used by the
 * WzNtripSetting constructors that take no host.
 * <p>
 * The system property {@code wz.ntrip.caster} ("host:port") names another caster, for example one
 * on this machine; without it the defaults below apply and getConfigType() is 1, which tells
 * NtripRtcmClient to use its own caster host.
 */
public class WzSdkSwitcher {
    public static final String CASTER_PROPERTY = "wz.ntrip.caster";
    private static final String DEFAULT_HOST = "rtk.ntrip.qxwz.com";
    private static final int DEFAULT_PORT = 8001;
    private static final String DEFAULT_MOUNTPOINT = "RTCM32_GGB_1019";
    private static final String DEFAULT_FORMAT = "RTCM3";

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still share one
     * instance.
     */
    private static WzSdkSwitcher sInstance;

    /**
     * Overrides only the host: while non-null it wins over the property and the default, and
     * setting null restores the lookup.
     */
    private String default_host;

    private WzSdkSwitcher() {
    }

    public static synchronized WzSdkSwitcher getInstance() {
        if (sInstance == null) {
            sInstance = new WzSdkSwitcher();
        }
        return sInstance;
    }

    // Read on every call, so the setting applies whenever it is given.
    private static String caster() {
        String caster = System.getProperty(CASTER_PROPERTY);
        // A blank or whitespace-only value counts as unset, and a set value is trimmed.
        return caster == null || caster.trim().isEmpty() ? null : caster.trim();
    }

    public int getConfigType() {
        // 1 when no caster property is set, 0 when one is.
        return caster() == null ? 1 : 0;
    }

    public String getDefault_host() {
        if (default_host != null) {
            return default_host;
        }
        String caster = caster();
        if (caster == null) {
            return DEFAULT_HOST;
        }
        // Splits at the last colon: localhost:2101 gives host localhost. A value with no colon is
        // all host, and the port stays at the default.
        int colon = caster.lastIndexOf(':');
        return colon < 0 ? caster : caster.substring(0, colon);
    }

    public void setDefault_host(String default_host) {
        this.default_host = default_host;
    }

    public int getDefault_port() {
        String caster = caster();
        int colon = caster == null ? -1 : caster.lastIndexOf(':');
        // A value with an empty or non-numeric port, such as host: or host:abc, makes
        // Integer.parseInt throw NumberFormatException.
        return colon < 0 ? DEFAULT_PORT : Integer.parseInt(caster.substring(colon + 1));
    }

    public String getDefault_mountpoint() {
        return DEFAULT_MOUNTPOINT;
    }

    public String getDefault_format() {
        return DEFAULT_FORMAT;
    }
}
