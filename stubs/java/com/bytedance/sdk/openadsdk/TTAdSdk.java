// Stand-in for the CSJ (Pangle) ad SDK, which no registry serves: it starts, but has no ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager adManager = new TTAdManager();

    public interface Callback {
        void fail(int code, String msg);

        void success();
    }

    /**
     * The context and config are ignored here, whereas the Pangle SDK sets itself up from them.
     */
    public static void init(Context context, TTAdConfig config) {
    }

    public static void start(Callback callback) {
        callback.success();
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
