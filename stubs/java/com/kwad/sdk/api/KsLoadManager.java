// Stand-in for the KS (Kuaishou) ad SDK: every splash request ends in onError (no ad).
package com.kwad.sdk.api;

public class KsLoadManager {
    public static final int ERROR_NO_AD = 40003;

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd splashScreenAd);
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        listener.onRequestResult(0);
        listener.onError(ERROR_NO_AD, "no ad");
    }
}
