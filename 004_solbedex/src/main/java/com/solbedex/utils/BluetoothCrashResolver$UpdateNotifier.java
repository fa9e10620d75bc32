/*
 * Callback with one method, used to signal that data changed.
 */
package com.solbedex.utils;

public interface BluetoothCrashResolver$UpdateNotifier {
	public void dataUpdated();
}
