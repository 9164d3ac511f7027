/*
 * getInstance lazily creates one shared holder, synchronized on the class so that two concurrent
 * first calls cannot create two instances.
 */
package app.ads.config;

public class AdManagerHolder {
    public static AdManagerHolder instance = null;

    public static synchronized AdManagerHolder getInstance() {
        if (instance == null) {
            instance = new AdManagerHolder();
        }
        return instance;
    }

    public AdConfig getConfig() {
        return null;
    }

    public AdCallback getCallback() {
        return null;
    }
}
