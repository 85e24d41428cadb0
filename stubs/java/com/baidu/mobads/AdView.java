// Stand-in for the Baidu ad SDK, which no registry serves.
package com.baidu.mobads;

import android.content.Context;

public class AdView {
    /**
     * Empty in this stub, unlike the Baidu SDK, which keeps this app ID for its later ad requests.
     */
    public static void setAppSid(Context context, String appSid) {
    }
}
