/*
 * Handles an NDEF tag scan and pulls a store ID from the tag's first record. It passes that ID to
 * NFCTagService. onCreate routes its launch intent through onNewIntent, which fills the storeId
 * field. onCreate then starts the service only when an ID was found, and finishes without showing
 * any UI either way.
 */
package com.solbedex.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

public class NFCTagDispatch extends Activity {

	private final String logTag = "** NFCTagDispatch - GeoDeals **";
	private String storeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called directly so that storeId is parsed from the launch intent before the null check
		// just below reads it.
		onNewIntent(getIntent());
		
		Context ctx = this;
		if (storeId != null) {
			Intent ServiceIntent = new Intent(ctx, NFCTagService.class);
			ServiceIntent.putExtra("STOREID", storeId);
			ctx.startService(ServiceIntent);
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(logTag, "OnResume");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		NdefMessage[] msgs = null;
		
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
	                    NfcAdapter.EXTRA_NDEF_MESSAGES);
			
			if (rawMsgs != null) {
	            msgs = new NdefMessage[rawMsgs.length];
	            for (int i = 0; i < rawMsgs.length; i++) {
	               // Entries that are not NdefMessage stay null, so a null first entry ends
	               // parsing with storeId unchanged.
	               if (rawMsgs[i] instanceof NdefMessage) {
	                  msgs[i] = (NdefMessage) rawMsgs[i];
	               }
	            }
	        }

		 // Getting the first message
		//TODO Way to handle more than one ID??
		 
		 NdefMessage firstMessage = (msgs != null && msgs.length > 0) ? msgs[0] : null;
		 if (firstMessage != null) {
			 
			 String tagContent = "";
			 
			 NdefRecord[] records = firstMessage.getRecords();
			 if (records == null || records.length == 0 || records[0] == null) {
				 return;
			 }
			 byte[] byteContent = records[0].getPayload();
			 if (byteContent == null) {
				 return;
			 }
			
				// Starts at index 1, so the payload's first byte is dropped. Each remaining byte
				// becomes one char, which means multi-byte characters are not decoded.
				for(int i = 1; i < byteContent.length; i++)
					   tagContent += (char)byteContent[i];
				
				// If the text after the first byte is "id=17", split gives ["id", "17"] and
				// storeId becomes "17". For "a=b=c" only "b" is taken.
				String[] result = tagContent.split("=");
				// Text with no '=' or with nothing after it leaves storeId as it was.
				if (result.length > 1 && result[1].length() > 0) {
					storeId = result[1];
					Log.d(logTag, "mStoreId: "+storeId);
				}

		 }
		}
	}
}
