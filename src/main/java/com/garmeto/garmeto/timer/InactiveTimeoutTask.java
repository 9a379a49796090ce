package com.garmeto.garmeto.timer;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

/**
 * Runs when the user has been inactive for too long and tells the app with an "InactiveTimeout"
 * broadcast.
 */
public class InactiveTimeoutTask extends TimerTask {

    private Context context;

    public InactiveTimeoutTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setAction("InactiveTimeout");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
