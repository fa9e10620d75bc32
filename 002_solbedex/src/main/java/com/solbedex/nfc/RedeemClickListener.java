/*
 * Dialog click handler that finishes the owning DisplayRedeem activity and then cancels the
 * dialog.
 */
package com.solbedex.nfc;

import android.content.DialogInterface;

final class RedeemClickListener implements DialogInterface.OnClickListener {
    final DisplayRedeem activity;

    RedeemClickListener(DisplayRedeem activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        
        activity.finish();
        dialogInterface.cancel();
    }
}
