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

/*
 * This activity is started by the system when an NDEF message is discovered.
 * The store id within the NFC message is retrieved within this activity.
 * It then starts the NFCTagService to do its job (async). 
 */

public class NFCTagDispatch extends Activity {

	private String mStoreId;
	private final String dispatchTag = "** NFCTagDispatch - GeoDeals **";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		/* process NFC Intent */
		onNewIntent(getIntent());
		
		Context mCtx = this;
		
		// mStoreId is set by onNewIntent above only when the first record held a "=". Otherwise
		// STOREID is passed as null.
		Intent intent = new Intent(mCtx, NFCTagService.class);
		intent.putExtra("STOREID", mStoreId);
		
		/* Start NFCTagService */
		mCtx.startService(intent); 
		
		/* Kill Activity as soon as it terminates its job */
		finish();
		
	} 
	
	@Override
	public void onResume() {
		
        super.onResume();
        Log.d(dispatchTag, "OnResume"); 
        
    }
	
	@Override
    public void onPause() {
		
        super.onPause();
        
    }
	
	/**
	 * Reads the store id from the first record of the first NDEF message. Intents with any other
	 * action leave mStoreId unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		/* Only handle NDEF discovered intents */
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			
			/* Retrieve NFC Messages from Intent */
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			
			NdefMessage[] msgs = null;
			
			if (rawMsgs != null) {
				
				msgs = new NdefMessage[rawMsgs.length];
				
				for (int i = 0; i < rawMsgs.length; i++) 
					msgs[i] = (NdefMessage) rawMsgs[i];
				
			}
			
			if(msgs != null && msgs.length > 0 && msgs[0] != null
					&& msgs[0].getRecords() != null && msgs[0].getRecords().length > 0) {
				
				/* Retrieve the text data from the payloads of first message  */
				NdefRecord ndefRecord = msgs[0].getRecords()[0];
				String tagContent = "";

				byte[] payload = ndefRecord.getPayload();
				
				// The first payload byte is skipped. Each remaining byte becomes one char, so only
				// single-byte characters come through intact.
				if (payload != null)
					for( int i=1; i < payload.length; i++ )
						tagContent += (char) payload[i];
				
				/* Split String into different parameters and retrieve the second one, i.e "StoreID" value */
				String[] params = tagContent.split("=");
				// "StoreID=42" splits into ["StoreID", "42"], giving "42". Further "=" pieces are
				// dropped, and with no "=" mStoreId keeps its previous value.
				if (params.length > 1) {
					mStoreId = params[1];
					Log.d(dispatchTag, "mStoreId: " + mStoreId);
				}
				
			}
			
		}

	}
	
}
