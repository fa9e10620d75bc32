/*
 * Stand-in for Google Play Services' GoogleApiClient, which no registry serves. Connecting
 * succeeds when Play Services are installed (GooglePlayServicesUtil) and calls onConnected;
 * otherwise it calls onConnectionFailed. An explicit disconnect calls no callback.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected;

	GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * This stub connects and calls every onConnected before connect() returns, always with a null
	 * hint. The real GoogleApiClient connects asynchronously and delivers its callbacks later.
	 */
	public void connect() {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (code != ConnectionResult.SUCCESS) {
			connected = false;
			for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
				listener.onConnectionFailed(new ConnectionResult(code, null));
			}
			return;
		}
		connected = true;
		for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
			callback.onConnected(null);
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Connecting completes within connect(), so a client is never left half-way. */
	public boolean isConnecting() {
		return false;
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The given Api is ignored in this stub, while the real builder records it for the client.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
