// Stand-in for the Baidu ad SDK: a splash request has no ad and ends in onAdFailed.
package com.baidu.mobads;

import android.content.Context;
import android.view.ViewGroup;

public class SplashAd {
    public SplashAd(Context context, ViewGroup container, SplashAdListener listener, String placeId, boolean canClick) {
        listener.onAdFailed("no ad");
    }
}
