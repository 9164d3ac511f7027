package com.ixsarix.xyzj;

/**
 * Centralised application wide configuration.
 */
public final class AppConfig {

    /**
     * Base endpoint for the backend API.
     */
    public static final String BASE_URL = "http://backend.example/api/";

    /**
     * Default privacy policy and user agreement addresses.
     */
    public static final String DEFAULT_PRIVACY_URL = BASE_URL + "privacy/index.html";
    /**
     * Both pages are built from BASE_URL, so changing the backend host also moves the privacy and
     * agreement pages.
     */
    public static final String DEFAULT_USER_AGREEMENT_URL = BASE_URL + "privacy/user-agreement.html";

    /**
     * Timeout (seconds) used for network requests.
     */
    public static final long NETWORK_TIMEOUT_SECONDS = 15L;

    /**
     * Interval in milliseconds used to determine a double back press.
     */
    public static final long BACK_PRESS_INTERVAL_MS = 2000L;

    /**
     * This class only holds constants and is never instantiated.
     */
    private AppConfig() {
    }
}
