/*
 * Reports whether any network on the device is in the CONNECTED state, using the connectivity
 * service reached through the context passed in.
 */
package com.solbedex.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionChecker {

	private Context context;

	public ConnectionChecker(Context context) {
		this.context = context;
	}

	public final boolean isConnected() {

		ConnectivityManager connect = null;
		connect = (ConnectivityManager) context.getSystemService(

		Context.CONNECTIVITY_SERVICE);

		if (connect != null) {

			NetworkInfo[] info;
			info = connect.getAllNetworkInfo();
			if (info != null) {
				// Returns true at the first connected entry; a null manager, a null array or no
				// match all end in false.
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} else {
			return false;
		}

		return false;
	}
}
