/*
 * Stand-in for the Crittercism crash-reporting agent. The served agent refuses the app ID that App
 * gives, and reporting needs the maker's account, so initialize does nothing here.
 */
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {

    /**
     * The real agent starts crash reporting here.
     */
    public static void initialize(Context context, String appId) {
    }

    private Crittercism() {
    }
}
