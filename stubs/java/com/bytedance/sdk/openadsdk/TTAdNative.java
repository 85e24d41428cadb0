// Stand-in for the CSJ (Pangle) ad SDK: every splash request ends in onError (no ad).
package com.bytedance.sdk.openadsdk;

public class TTAdNative {
    public static final int ERROR_NO_AD = 20001;

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener) {
        listener.onError(ERROR_NO_AD, "no ad");
    }
}
