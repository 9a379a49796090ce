package com.garmeto.garmeto.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.caltanix.sdk.NestAPI;
import com.garmeto.garmeto.timer.InactiveTimeoutTask;

import java.util.Timer;

/**
 * The application: holds the state that the activities and fragments share.
 */
public class App extends Application {

    private static Context context;
    private static Activity currentActivity;

    // Inactivity logout: MainActivity schedules the task on the timer and reschedules it on each
    // user interaction.
    public static Timer inactiveTimer;
    public static InactiveTimeoutTask inactiveTimeoutTask;
    public static long inactiveTimeoutDelay = 120000;

    public NestAPI nestApi;
    public boolean prackEnabled = false;
    public boolean loggedIn = false;
    public boolean cameraStreamReady = false;
    public boolean sendPracks = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context, for the static helpers that have none of their own.
     */
    public static Context getContext() {
        return context;
    }

    public static String getFlavor() {
        return AppConfig.FLAVOR;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
