/*
 * Reports connectivity for a Context: isOnline() is true only when an active network exists and
 * reports itself connected, and false when there is no active network.
 */
package com.cn.jalrerex.freeringtone.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ANetwork {
    private Context context;

    public ANetwork(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
