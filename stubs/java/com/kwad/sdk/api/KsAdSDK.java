// Stand-in for the KS (Kuaishou) ad SDK, which no registry serves: it never has an ad to show.
package com.kwad.sdk.api;

import android.content.Context;

public class KsAdSDK {
    private static final KsLoadManager loadManager = new KsLoadManager();

    /**
     * Ignores the context and config, unlike the KS SDK, which initialises from them.
     */
    public static void init(Context context, SdkConfig config) {
    }

    public static KsLoadManager getLoadManager() {
        return loadManager;
    }
}
