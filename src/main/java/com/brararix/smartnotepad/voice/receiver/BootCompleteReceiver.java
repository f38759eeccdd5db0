package com.brararix.smartnotepad.voice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brararix.smartnotepad.voice.phonerecorder.PhoneCallStateService;

public class BootCompleteReceiver extends BroadcastReceiver {
    SharedPreferences sharedpreferences;
    /**
     * Writers of RecordActive must use this same preferences file.
     */
    public static final String MyPREFERENCES = "RecActive" ;
    @Override
    public void onReceive(Context context, Intent intent) {
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // A missing key counts as off, so the service starts only if RecordActive was stored true.
        if(sharedpreferences.getBoolean("RecordActive", false)) {
            context.startService(new Intent(context, PhoneCallStateService.class));
        }
    }
}
