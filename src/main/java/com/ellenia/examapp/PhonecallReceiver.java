/*
 * Re-sends each broadcast it receives as the custom action that MainActivity's callReceiver is
 * registered for; an exception while sending is dropped.
 */
package com.ellenia.examapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhonecallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        try {
            Intent callIntent = new Intent();
            callIntent.setAction("com.gtuexam.action");
            context.sendBroadcast(callIntent);

        } catch (Exception ignored) {
        }

    }
}
