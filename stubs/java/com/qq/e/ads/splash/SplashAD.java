// Stand-in for the GDT (Tencent) ad SDK, which no registry serves: every fetch ends in onNoAD.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    public static final int ERROR_NO_AD = 5004;

    private final SplashADListener listener;

    /**
     * Only the listener is kept; GDT also uses fetchDelay as the longest wait for an ad.
     */
    public SplashAD(Activity activity, View skipContainer, String appId, String posId,
                    SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        listener.onNoAD(new AdError(ERROR_NO_AD, "no ad"));
    }
}
