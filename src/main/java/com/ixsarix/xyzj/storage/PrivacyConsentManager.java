/*
 * Records whether the user accepted the privacy terms as one boolean in a private preferences
 * file, read and written through two static methods that each open the same file from the
 * application context.
 */
package com.ixsarix.xyzj.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyConsentManager {

    private static final String PREF_NAME = "privacy_consent";
    private static final String KEY_CONSENT_ACCEPTED = "consent_accepted";

    private PrivacyConsentManager() {
        // utility class
    }

    public static boolean isConsentAccepted(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Before any write, consent reads as not accepted.
        return preferences.getBoolean(KEY_CONSENT_ACCEPTED, false);
    }

    public static void setConsentAccepted(Context context, boolean accepted) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_CONSENT_ACCEPTED, accepted).apply();
    }
}
