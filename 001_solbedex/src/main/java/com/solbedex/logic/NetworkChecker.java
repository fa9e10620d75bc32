/*
 * Returns true as soon as any network that ConnectivityManager lists is CONNECTED. It returns
 * false if the manager or its list is null or no entry is connected. SolbedexStartService runs it
 * as its first startup check.
 */
package com.solbedex.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {

    private Context context;

    public NetworkChecker(Context context){
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();

            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++)
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
            }
        }
        return false;
    }

}
