package com.solbedex.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solbedex.nfc.DisplayRedeem;
import com.solbedex.rest.RestClient;

import org.json.JSONException;

/**
 * Asynchronous redeeming task. Redeems
 * the contents of an NFC tag for asynchronous
 * NFC content display
 */
public final class RedeemTask extends AsyncTask<Object, Void, Void> {

	private final String TAG = "** RedeemAsyncTask **";

	Context context = null;

	public RedeemTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Object... args) {
		return redeem(args);
	}

	/**
	 * Check the redeeming status of a NFC tag and
	 * shows it in the redeem display activity.
	 *
	 * @param redeemArgs - aka [RegistrationID,StoreID]
	 */
	private Void redeem(Object... redeemArgs)
	{
		try
		{
			// Arguments are registration id first, then store id; the method signature takes them
			// in that order.
			String status = RestClient.fetchNotificationInfo((String)redeemArgs[0], (String)redeemArgs[1]);
			Intent nfcdisplay = new Intent(context, DisplayRedeem.class);
			nfcdisplay.putExtra("status", status);
			// Needed because the context may not be an Activity, and starting an activity from
			// outside one requires a new task.
			nfcdisplay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The display opens even on failure, with status set to the string error.
			context.startActivity(nfcdisplay);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
