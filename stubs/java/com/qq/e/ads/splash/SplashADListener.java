// Stand-in for the GDT (Tencent) ad SDK.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADClicked();

    void onADDismissed();

    void onADExposure();

    void onADPresent();

    void onADLoaded(long expireTimestamp);

    void onADTick(long millisUntilFinished);

    void onNoAD(AdError error);
}
