/*
 * Dialog button listener that finishes the owning DisplayRedeem activity and then cancels the
 * dialog.
 */
package com.solbedex.nfc;

import android.content.DialogInterface;

class DisplayRedeem$1 implements DialogInterface.OnClickListener {
    final DisplayRedeem activity;
    
    DisplayRedeem$1(DisplayRedeem displayRedeem) {
        this.activity = displayRedeem;
    }
    
    public void onClick(DialogInterface dialog, int id) {
        activity.finish();
        dialog.cancel();
    }
}
