/*
 * Hosts the signed-in main screen: it shows an armed or disarmed footer from stored hub
 * parameters, swaps fragments in one container, keeps a repeating PRACK message going over MQTT,
 * and logs the user out on connection loss, inactivity, confirmed exit or the screen going off.
 * onCreate wires everything in order: receivers first, then the inactivity timer, then PRACK
 * enabled and the first one sent. App.prackEnabled is shared state switched by lifecycle callbacks
 * and fragments, and the inactivity timer and task live in static App fields. logoutUser wipes
 * stored session values and files, tells the hub unless the link is gone, disconnects MQTT and
 * returns to LoginActivity.
 */
package com.garmeto.garmeto.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.download.S3Util;
import com.garmeto.garmeto.hub.messages.TaskRequest;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.timer.InactiveTimeoutTask;
import com.garmeto.garmeto.ui.fragments.BaseFragment;
import com.garmeto.garmeto.ui.fragments.OptionsFragment;
import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.NestException;
import com.caltanix.sdk.NestListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener
{
  private BroadcastReceiver mConnectionReceiver;
  private FirebaseAnalytics mFirebaseAnalytics;
  private BroadcastReceiver mHubParamsUpdateReceiver;
  private BroadcastReceiver mInactiveReceiver;
  private LinearLayout mLLSystemStatus;
  /**
   * Formatted once in onCreate and sent with the inactivity analytics event as the session start
   * time.
   */
  private String mLoginDateTime;
  /**
   * Set by the InactiveTimeout receiver so logoutUser shows the inactivity toast, then cleared
   * there.
   */
  private boolean mAppInactive = false;
  /**
   * Guards logoutUser so it runs its cleanup at most once per activity instance, even if several
   * triggers fire.
   */
  private boolean mLoggedOut = false;
  private BroadcastReceiver mPrackReceiver;
  /**
   * The pending next-PRACK task, kept so it can be removed before rescheduling and again in
   * onDestroy.
   */
  private Runnable mRunnable;
  private BroadcastReceiver mSubscriptionSuccessfulReceiver;
  private TextView mTVSystemStatusText;
  private Handler mHandler;
  private static final String TAG = "MainActivity";
  /**
   * Set by the ConnectionLost receiver; logoutUser then skips publishing the logout request and
   * shows the connection toast instead.
   */
  private boolean mServerConnectionLost = false;
  /**
   * Application object cast from the application context; its prackEnabled flag gates every PRACK
   * send.
   */
  public App mApplication;

  /**
   * Cancels only the task, not App.inactiveTimer; nulling the field also makes
   * resetInactiveTimeoutTimer do nothing afterwards, because it restarts only when a task exists.
   */
  private void cancelInactiveTimeoutTimer()
  {
    if (App.inactiveTimeoutTask != null)
    {
      App.inactiveTimeoutTask.cancel();
      App.inactiveTimeoutTask = null;
      Log.d(TAG, "[cancelInactiveTimeoutTimer] Canceling inactive timer");
    }
  }

  /**
   * Blanks the stored session values so a later start sees no token, hub or PIN; the local
   * mApplication hides the field of the same name.
   */
  private void clearAppParams()
  {
    GeneralUtils.saveString("AccessToken", "");
    GeneralUtils.saveString("HubId", "");
    GeneralUtils.saveString("SubscriptionType", "");
    GeneralUtils.saveString("PropertyReference", "");
    GeneralUtils.saveBoolean("NestInitialised", false);
    GeneralUtils.saveString("Pin", "");
    App mApplication = (App) getApplicationContext();
    if (mApplication.nestApi != null)
    {
      // Clearing config and listeners stops earlier Nest auth callbacks from writing
      // NestInitialised after logout.
      mApplication.nestApi.clearConfig();
      mApplication.nestApi.removeAllListeners();
    }
  }

  /**
   * Removes the GarmeTo folder under external storage with all its contents and drops cached S3
   * clients; also run in onCreate so each session starts with no leftover folder.
   */
  private void deleteAlarmFolders()
  {
    File eventsFolder = new File(Environment.getExternalStorageDirectory() + "/GarmeTo/");
    if (eventsFolder.exists())
    {
      GeneralUtils.deleteRecursively(eventsFolder);
    }
    S3Util.clearClients();
  }

  /**
   * authWithToken returns before authentication finishes; the outcome arrives later through the
   * listener, which records it in the stored NestInitialised flag, true only after onAuthSuccess.
   */
  private void initialiseNestClient(HubParams hubParams)
  {
    Log.v(TAG, "[initialiseNestClient] entered!!!");
    NestAPI.setAndroidContext(this);
    App mApplication = (App) getApplicationContext();
    mApplication.nestApi = NestAPI.getInstance();
    String nestToken = hubParams.getNestToken();
    mApplication.nestApi.authWithToken(nestToken, new NestListener.AuthListener()
    {
      public void onAuthFailure(NestException error)
      {
        Log.v("MainActivity", "[initialiseNestClient] Token Authentication Error");
        GeneralUtils.saveBoolean("NestInitialised", false);
      }

      public void onAuthRevoked()
      {
        Log.v("MainActivity", "[initialiseNestClient] Token Authentication Revoked");
        GeneralUtils.saveBoolean("NestInitialised", false);
      }

      public void onAuthSuccess()
      {
        Log.v("MainActivity", "[initialiseNestClient] Token Authentication Successful");
        Toast.makeText(MainActivity.this.getApplicationContext(), "Connection Established with Nest", Toast.LENGTH_LONG).show();
        GeneralUtils.saveBoolean("NestInitialised", true);
      }
    });
    Log.v(TAG, "[initialiseNestClient] After nest listener");
  }

  private void registerBroadcastReceivers()
  {
    // Both flags start false so a leftover reason from an earlier state cannot pick the wrong
    // logout path.
    this.mServerConnectionLost = false;
    this.mAppInactive = false;

    // Each acknowledged PRACK schedules the next one a second later while PRACKs are enabled. A
    // next PRACK still pending is dropped first, so only one chain runs.
    IntentFilter prackFilter = new IntentFilter("PRACKSuccess");
    this.mPrackReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        MainActivity.this.mHandler.removeCallbacks(MainActivity.this.mRunnable);
        MainActivity.this.mRunnable = new Runnable()
        {
          public void run()
          {
            // Checked when the task runs, so disabling PRACKs in onPause or from a fragment stops
            // the chain at its next tick.
            if (MainActivity.this.mApplication.prackEnabled)
            {
              MainActivity.this.sendPRACK();
            }
          }
        };
        MainActivity.this.mHandler.postDelayed(MainActivity.this.mRunnable, 1000);
      }
    };
    registerReceiver(this.mPrackReceiver, prackFilter);


      final IntentFilter connectionFilter = new IntentFilter("ConnectionLost");
      this.mConnectionReceiver = new BroadcastReceiver()
      {
          public void onReceive(Context context, Intent intent)
          {
              // Set before logoutUser so that call skips the logout publish and shows the
              // connection toast.
              MainActivity.this.mServerConnectionLost = true;
              MainActivity.this.logoutUser();
          }
      };
      registerReceiver(this.mConnectionReceiver, connectionFilter);


    this.mInactiveReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        // Set before the bundle is built so the event records inactive_timeout as true and
        // logoutUser picks the inactivity message.
        MainActivity.this.mAppInactive = true;
        Log.d(MainActivity.TAG, "[registerBroadcastReceivers] isAppInactive set to true so will logout user");

          // Day, month name and year with a 12-hour clock and AM/PM marker, the same pattern as
          // mLoginDateTime.
          String logoutDateTime = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa").format(new Date());
        Bundle bundle = new Bundle();
        bundle.putBoolean("inactive_timeout", MainActivity.this.mAppInactive);
        bundle.putString("login_date_time", MainActivity.this.mLoginDateTime);
        bundle.putString("logout_date_time", logoutDateTime);
        MainActivity.this.mFirebaseAnalytics.logEvent("inactive_timeout", bundle);
        MainActivity.this.logoutUser();
      }
    };
    registerReceiver(this.mInactiveReceiver, new IntentFilter("InactiveTimeout"));

    this.mHubParamsUpdateReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        // Reads the saved hub parameters rather than the intent extras; a null result is ignored,
        // leaving footer and fragment unchanged.
        HubParams hubParams = GeneralUtils.getHubParams();
        if (hubParams != null)
        {
          MainActivity.this.onHUBParamsUpdate(hubParams, false);
        }
      }
    };
    registerReceiver(this.mHubParamsUpdateReceiver, new IntentFilter("HUBParamsUpdate"));

    this.mSubscriptionSuccessfulReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        // Once MQTT reports a subscription, a first PRACK is sent, starting the chain if PRACKs
        // are enabled.
        MainActivity.this.sendPRACK();
        Log.d(MainActivity.TAG, "[registerBroadcastReceivers] mSubscriptionSuccessfulReceiver sendPRACK()");
      }
    };
    registerReceiver(this.mSubscriptionSuccessfulReceiver, new IntentFilter("mqtt-subscription-successful"));
  }

  /**
   * A cancelled TimerTask cannot be scheduled again, so a new task is built and put on the
   * existing App.inactiveTimer with the full delay.
   */
  private void resetInactiveTimeoutTimer()
  {
    this.mAppInactive = false;
    if (App.inactiveTimeoutTask != null)
    {
      App.inactiveTimeoutTask.cancel();
     App.inactiveTimeoutTask = new InactiveTimeoutTask(this);
      App.inactiveTimer.schedule(App.inactiveTimeoutTask, App.inactiveTimeoutDelay);
      Log.d(TAG, "[resetInactiveTimeoutTimer] Restarting inactive timer");
    }
  }

  /**
   * Publishes a TaskRequest of type PRACK as JSON through the shared MqttHandler; when disabled
   * only a log line is written and nothing is scheduled.
   */
  private void sendPRACK()
  {
    if (this.mApplication.prackEnabled)
    {
      final TaskRequest taskRequest = new TaskRequest("PRACK");
      final String jsonRequest = new Gson().toJson(taskRequest);
      MqttHandler.getInstance(this.mApplication).publish(jsonRequest);
      return;
    }
    Log.d(TAG, "[sendPRACK] NOT sending PRACK");
  }

  /**
   * Each branch sets background, text colour and text, so the footer never keeps part of the
   * previous state.
   */
  private void setFooter(HubParams hubParams)
  {
    if (hubParams.isSystemActive())
    {
      this.mLLSystemStatus.setBackgroundColor(getResources().getColor(R.color.theme_color_secondary));
      this.mTVSystemStatusText.setTextColor(getResources().getColor(R.color.white));
      this.mTVSystemStatusText.setText("ARMED");
      return;
    }
    this.mLLSystemStatus.setBackgroundColor(getResources().getColor(R.color.yellow_color));
    this.mTVSystemStatusText.setTextColor(getResources().getColor(R.color.black));
    this.mTVSystemStatusText.setText("DISARMED");
  }

  /**
   * Cancelling the old Timer drops every task on it, and a new daemon Timer is made, so only one
   * inactivity countdown runs.
   */
  private void startInactiveTimeoutTimer()
  {
    if (App.inactiveTimer != null)
    {
      App.inactiveTimer.cancel();
    }
   App.inactiveTimeoutTask = new InactiveTimeoutTask(this);
    App.inactiveTimer = new Timer(true);
    App.inactiveTimer.schedule(App.inactiveTimeoutTask, App.inactiveTimeoutDelay);
    Log.d(TAG, "[startInactiveTimeoutTimer] Starting inactive timer");
  }

  /**
   * Order matters: the timer stops first so it cannot fire during cleanup, and the logout request
   * is published before disconnect while MQTT is still usable.
   */
  public void logoutUser()
  {
    if (!this.mLoggedOut)
    {
      cancelInactiveTimeoutTimer();
      deleteAlarmFolders();
      clearAppParams();
      if (!this.mServerConnectionLost)
      {
        final TaskRequest taskRequest = new TaskRequest("logout-request");
        final String jsonRequest = new Gson().toJson(taskRequest);
        MqttHandler.getInstance(this.mApplication).publish(jsonRequest);
      }
      if (this.mServerConnectionLost)
      {
        // Toasts are posted to the UI thread because this method can run on a background thread,
        // as onBackPressed starts one.
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            Toast.makeText(MainActivity.this, "Connection to hub was lost. Please wait a moment before logging back in again.", Toast.LENGTH_LONG).show();
          }
        });
        Log.d(TAG, "[logoutUser] App logged out as connection lost");
        this.mServerConnectionLost = false;
      }
      if (this.mAppInactive)
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            Toast.makeText(MainActivity.this, "You have been logged out as the app has been inactive for more than 2 minutes.", Toast.LENGTH_LONG).show();
          }
        });
        Log.d(TAG, "[logoutUser] App logged out as inactive");
        this.mAppInactive = false;
      }
      // Set before disconnect and navigation so a second trigger arriving meanwhile returns
      // immediately.
      this.mLoggedOut = true;
      MqttHandler.getInstance(this.mApplication).disconnect();
      Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
      intent.putExtra("LoggedOut", true);
      Log.d(TAG, "[logoutUser] loggedOut set to true and added to intent");
      // CLEAR_TOP removes activities above an existing LoginActivity; the LoggedOut extra tells it
      // this start follows a logout.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
  }

  public void onBackPressed()
  {
    // setFragment pushes every fragment, the first included, onto the back stack, so a count of 1
    // means only the root fragment remains and back would leave it empty.
    if (getSupportFragmentManager().getBackStackEntryCount() > 1)
    {
      super.onBackPressed();
      return;
    }
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit").setMessage("Are you sure you want to exit?").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        new Thread(new Runnable()
        {
          public void run()
          {
            // Logout runs on a new thread rather than in the dialog callback.
            MainActivity.this.logoutUser();
          }
        }).start();
      }
    }).show();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    this.mLLSystemStatus = (LinearLayout) findViewById(R.id.system_status_layout);
    this.mTVSystemStatusText = (TextView) findViewById(R.id.status_text);
    this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    this.mLoginDateTime = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa").format(new Date());
    this.mApplication = (App) getApplicationContext();
    this.mHandler = new Handler();
    HubParams hubParams = GeneralUtils.getHubParams();
    // The footer is set from stored parameters before any HUBParamsUpdate broadcast arrives.
    setFooter(hubParams);
    deleteAlarmFolders();
    if (!hubParams.hasActiveCamera())
    {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          Toast.makeText(MainActivity.this, "No operational cameras available", Toast.LENGTH_LONG).show();
        }
      });
    }
    // A token stored as the text NULL, in any letter case, skips Nest setup.
    if (!hubParams.getNestToken().equalsIgnoreCase("NULL"))
    {
      initialiseNestClient(hubParams);
    }
    Log.d(TAG, "[onCreate] Calling naRegister()");
    // Receivers are registered before the first PRACK so the PRACKSuccess broadcast that continues
    // the chain is caught.
    registerBroadcastReceivers();
    startInactiveTimeoutTimer();
    this.mApplication.prackEnabled = true;
    sendPRACK();
    Log.d(TAG, "[onCreate] Sending first sendPRACK()");
    // On recreation the fragment manager restores the previous fragment, so one is added only on a
    // fresh start.
    if (savedInstanceState == null)
    {
      setFragment(OptionsFragment.newInstance());
    }
  }

  protected void onDestroy()
  {
    super.onDestroy();
    Log.d(TAG, "[onDestroy] entered!!!");
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // catching it lets the handler, PRACK and MQTT cleanup below still run.
    try
    {
      unregisterReceiver(this.mPrackReceiver);
      unregisterReceiver(this.mConnectionReceiver);
      unregisterReceiver(this.mInactiveReceiver);
      unregisterReceiver(this.mHubParamsUpdateReceiver);
      unregisterReceiver(this.mSubscriptionSuccessfulReceiver);
    }
    catch (RuntimeException e)
    {
    }
    // Removing the pending task and clearing prackEnabled stop the PRACK chain from touching this
    // finished activity.
    this.mHandler.removeCallbacks(this.mRunnable);
    this.mApplication.prackEnabled = false;
    MqttHandler.getInstance(this.mApplication).disconnect();
  }

  public void onFragmentInteraction()
  {
  }

  public void onFragmentInteraction(Fragment fragment)
  {
    setFragment(fragment);
  }

  /**
   * Enabling sends a PRACK at once because a stopped chain has nothing scheduled to restart it;
   * disabling only clears the flag, and the next scheduled run then does nothing.
   */
  public void onFragmentInteraction(boolean isEnabled)
  {
    if (isEnabled)
    {
      this.mApplication.prackEnabled = true;
      sendPRACK();
      Log.d(TAG, "[onFragmentInteraction] Restarting sendPRACK requested onFragmentInteraction!!!");
      return;
    }
    this.mApplication.prackEnabled = false;
    Log.d(TAG, "[onFragmentInteraction] Disabling PRACKs onFragmentInteraction!!!");
  }

  /**
   * Updates the footer and forwards to whichever fragment now fills the container, always passing
   * false.
   */
  public void onHUBParamsUpdate(HubParams hubParams, boolean parse)
  {
    Log.d(TAG, "onHUBParamsUpdate called within child!!!");
    setFooter(hubParams);
    ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onHUBParamsUpdate(hubParams, false);
  }

  protected void onPause()
  {
    super.onPause();
    // In this class PRACKs are switched on again only in onCreate and onFragmentInteraction(true).
    this.mApplication.prackEnabled = false;
  }

  protected void onResume()
  {
    super.onResume();
    // Registers this activity as the application's current activity each time it comes to the
    // front.
    App.setCurrentActivity(this);
  }

  protected void onStop()
  {
    super.onStop();
    Log.d(TAG, "[onStop] entered!!!");
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Stopping with the screen off logs the user out; stopping with the screen on, such as
    // switching apps, keeps the session.
    boolean isScreenOn = powerManager.isScreenOn();
    if (!isScreenOn)
    {
      logoutUser();
    }
  }

  public void onUserInteraction()
  {
    super.onUserInteraction();
    Log.d(TAG, "[onUserInteraction] entered!!!");
    // Any touch or key press restarts the inactivity countdown from the full
    // App.inactiveTimeoutDelay.
    resetInactiveTimeoutTimer();
  }

  public void setFragment(Fragment fragment)
  {
    // Each call replaces the container's fragment and adds a back-stack entry named by the
    // fragment's tag, so back returns to the previous fragment.
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getTag()).commit();
  }
}
