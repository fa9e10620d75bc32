package com.solbedex.nfc;

import android.content.DialogInterface;

class DisplayRedeem$1 implements android.content.DialogInterface.OnClickListener {
    final DisplayRedeem this$0;
    
    DisplayRedeem$1(DisplayRedeem displayRedeem) {
        this.this$0 = displayRedeem;
    }
    
    public void onClick(DialogInterface dialog, int id) {
        // Closes the screen before dismissing the dialog, so any button press with this listener
        // ends the activity.
        this$0.finish();
        dialog.cancel();
    }
}
