/*
 * Registers the device with Google Cloud Messaging off the main thread. It writes the id back into
 * the receiver's fields and persists it through storeRegistrationId.
 */
package com.solbedex.service;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

final class RegistrationTask extends AsyncTask<Object, Object, Object> 
{	
	final SolbedexNotifyServiceReceiver receiver;
	
	RegistrationTask(SolbedexNotifyServiceReceiver receiver){
		this.receiver = receiver;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		try {
        	// The GCM instance is created here if the receiver has not set one.
        	if (receiver.gcm == null) {                        		
        		receiver.gcm = GoogleCloudMessaging.getInstance(receiver.context);
        	}
        	receiver.registrationId = receiver.gcm.register("YOUR_GCM_SENDER_ID");	                        		
        	if(receiver.devMode) {Log.i("** SolbedexNotifyServiceReceiver **", "Device registered, registration id=" + receiver.registrationId);}
        	// Persist the regID - no need to register again.
        	SolbedexNotifyServiceReceiver.storeRegistrationId(receiver.context, receiver.registrationId);
        } catch (IOException ex) {
            // On failure nothing is stored, so the receiver's next broadcast finds no id,
            // schedules registration again and does not start the service.
            Log.e("** SolbedexNotifyServiceReceiver **","Error :" + ex.getMessage() ); 
       }
	return null;
	}
}
