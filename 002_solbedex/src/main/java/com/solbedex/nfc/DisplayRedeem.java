/*
 * Shows a one-button dialog with the redeem check result from the "status" extra. Pressing OK
 * closes the dialog and this activity through RedeemClickListener.
 */
package com.solbedex.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class DisplayRedeem extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent calIntent= getIntent();
		AlertDialog.Builder dialog =  new AlertDialog.Builder(DisplayRedeem.this);
		// Only the exact strings "true" and "false" select the two result messages. Any other
		// value shows the error message.
		String mResult = calIntent.getStringExtra("status");
		
		dialog.setTitle("Your Redeem Check Result");
		
		if (mResult.equals("true")){
			dialog.setMessage("Thank You - This is a valid Redeem.");
		}
		else if (mResult.equals("false")){
			dialog.setMessage("NOT VALID!");
		}
		else{
			dialog.setMessage("Error - Try Again");
		}
		// The listener holds this activity so the OK press can finish it as well as dismiss the
		// dialog.
		dialog.setPositiveButton("OK", new RedeemClickListener(this));
		dialog.show();
	}
}
