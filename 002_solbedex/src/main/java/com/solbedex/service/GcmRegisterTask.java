/*
 * Registers the device with Google Cloud Messaging on a background thread, creating the receiver's
 * GCM instance on first use. The returned registration id is kept on the receiver and persisted
 * through storeRegistrationId. A failed registration is only logged, and the receiver keeps
 * whatever id it already held.
 */
package com.solbedex.service;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

	 final class GcmRegisterTask extends AsyncTask<Object, Object, Object> {

		  final SolbedexNotifyServiceReceiver receiver;
		  
		 GcmRegisterTask(SolbedexNotifyServiceReceiver receiver) {
			this.receiver=receiver;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			 try {
				 if (receiver.gcm == null) {
					 receiver.gcm = GoogleCloudMessaging.getInstance(receiver.context);
	                }
	                // register performs blocking network I/O, which is why it runs in
	                // doInBackground rather than on the main thread.
	                receiver.registrationId = receiver.gcm.register("YOUR_GCM_SENDER_ID");
	                Log.d("SolbedexNotifyServiceReceiver", "Device registered, registration id=" + receiver.registrationId);
	                SolbedexNotifyServiceReceiver.storeRegistrationId(receiver.context, receiver.registrationId);
			 }catch (IOException ex) {
		                System.err.println("Failed to register the device");
		                ex.printStackTrace();
		            }
			return null;
		}	  
	  }
