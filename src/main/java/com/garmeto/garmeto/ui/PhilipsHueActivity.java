/*
 * Lets the user list and activate mood scenes through the hub over MQTT. onCreate registers three
 * broadcast receivers, connects with the stored mobile and hub tokens and shows a progress dialog.
 * When the subscription-success broadcast arrives, a check request is published, and its response
 * fills ScenesListAdapter. sendSceneRequest publishes a chosen scene and waits for the scene
 * response. Both waits share mResponseReceived and one timeout runnable on mHandler, which after
 * 30 seconds without a response disconnects and hides the dialog; onDestroy cancels it and
 * unregisters the receivers.
 */
package com.garmeto.garmeto.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.pager.ScenesListAdapter;
import com.garmeto.garmeto.api.hue.CheckHueRequest;
import com.garmeto.garmeto.api.hue.HueMood;
import com.garmeto.garmeto.api.hue.HueMoodListResponse;
import com.garmeto.garmeto.api.hue.HueSceneRequest;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.mqtt.MqttHandler;

import java.util.ArrayList;
import java.util.List;

public class PhilipsHueActivity extends AppCompatActivity {
    private static final String TAG = "PhilipsHueActivity";
    public App mApplication;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ScenesListAdapter mScenesListAdapter;
    private BroadcastReceiver mPhilipsHueReceiver = null, mCheckPhilipsHueReceiver = null, mSubscriptionSuccessfulReceiver = null;
    private Handler mHandler;
    private Runnable mRunnable;
    private ProgressDialog mProgressDialog;

    /**
     * Set by either response receiver and cleared whenever a new timeout is armed; the timeout
     * runnable acts only while it is still false.
     */
    private boolean mResponseReceived = false;

    /**
     * Publishes a check request carrying the stored mobile token; the answer arrives as the
     * check-philips-hue-response broadcast.
     */
    private void checkPhilipsHueRequest() {
        String mobileToken = GeneralUtils.getString("MobileToken", "");
        CheckHueRequest philipsHueRequest = new CheckHueRequest(mobileToken);
        Gson gson = new Gson();
        String philipsHueRequestJsonMessage = gson.toJson(philipsHueRequest);
        MqttHandler.getInstance(mApplication).publish(philipsHueRequestJsonMessage);
    }

    private void registerBroadcastReceivers() {
        IntentFilter filter;

        filter = new IntentFilter("mqtt-subscription-successful");
        mSubscriptionSuccessfulReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other screens may receive the same broadcast; the request is sent only while
                // this activity is the one set in onResume.
                if (App.getCurrentActivity() == PhilipsHueActivity.this) {
                    checkPhilipsHueRequest();
                }
            }
        };
        registerReceiver(mSubscriptionSuccessfulReceiver, filter);

        filter = new IntentFilter( "check-philips-hue-response" );
        mCheckPhilipsHueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Marked before parsing, so the timeout is skipped even if the message then fails
                // to parse.
                mResponseReceived = true;

                try {
                    showProgressDialog(false);

                    String hueMoodListJsonMessage = intent.getExtras().getString("message");
                    Gson gson = new Gson();
                    HueMoodListResponse hueMoodListResponse = gson.fromJson(hueMoodListJsonMessage, HueMoodListResponse.class);
                    // True replaces the shown scenes with the list in the message; false shows a
                    // toast and keeps the current list.
                    if(hueMoodListResponse.getCheckHueResponse() == true) {
                        mScenesListAdapter.replaceScenes(hueMoodListResponse.getMoodList());
                    }
                    else {
                        Toast.makeText(PhilipsHueActivity.this, "No mood scenes available", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Missing extras or bad JSON are only printed; the dialog has already been
                    // dismissed.
                    e.printStackTrace();
                }
            }
        };
        registerReceiver(mCheckPhilipsHueReceiver, filter);

        filter = new IntentFilter( "philips-hue-scene-response" );
        mPhilipsHueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mResponseReceived = true;

                try {
                    showProgressDialog(false);

                    String hueMoodListJsonMessage = intent.getExtras().getString("message");
                    Gson gson = new Gson();
                    // The scene reply is read with the same response class, but only its flag is
                    // used.
                    HueMoodListResponse hueMoodListResponse = gson.fromJson(hueMoodListJsonMessage, HueMoodListResponse.class);
                    if(hueMoodListResponse.getCheckHueResponse() == true) {
                        Toast.makeText(PhilipsHueActivity.this, "Mood scene activated successfully", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(PhilipsHueActivity.this, "Failed to activate mood scene", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        registerReceiver(mPhilipsHueReceiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_philipshue);

        mApplication = (App) getApplicationContext();

        TextView screenTitle = (TextView) findViewById(R.id.screen_title);
        screenTitle.setText(R.string.philipshue_screen);

        // Starts empty; scenes arrive later through replaceScenes.
        List<HueMood> hueMoodList = new ArrayList<HueMood>();

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.philipshue_scenes_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);
        // A pool size of 0 for view type 0 keeps no views of that type for reuse.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);

        // Passing this activity gives the adapter a reference back to it.
        mScenesListAdapter = new ScenesListAdapter(hueMoodList, null, this);
        mRecyclerView.setAdapter(mScenesListAdapter);

        for(HueMood item : hueMoodList){
            Log.d(TAG, "Mood added to recycler view: " + item.getMoodName());
        }

        // The receivers are in place before connect, so a subscription broadcast sent once the
        // connection is made finds a receiver.
        registerBroadcastReceivers();

        String mobileToken = GeneralUtils.getString("MobileToken", "");
        String hubToken = GeneralUtils.getString("HubToken", "");
        MqttHandler.getInstance(mApplication).connect(mobileToken, hubToken);

        showProgressDialog(true);

        // Timeout if no response from Hub in 30 seconds
        mHandler = new Handler();
        mResponseReceived = false;
        mRunnable = new Runnable() {
            @Override
            public void run() {

                // Initial timeout: with no check response in 30 seconds the connection is dropped
                // and the screen closes.
                if(mResponseReceived == false)
                {
                    MqttHandler.getInstance(mApplication).disconnect();

                    showProgressDialog(false);

                    Log.d(TAG, "CheckHueRequest timed out!");
                    Toast.makeText(PhilipsHueActivity.this, "No response from hub. Please try again.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        mHandler.postDelayed(mRunnable, 30000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy!!!");

        // Cancels any pending timeout so it cannot run after the activity is gone.
        mHandler.removeCallbacks(mRunnable);

        showProgressDialog(false);

        // All three receivers were registered in onCreate, so each unregister has a matching
        // registration.
        unregisterReceiver(mPhilipsHueReceiver);
        unregisterReceiver(mCheckPhilipsHueReceiver);
        unregisterReceiver(mSubscriptionSuccessfulReceiver);

        MqttHandler.getInstance(mApplication).disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivity(this);
    }

    /**
     * Keeps at most one dialog: it is created on first show as indeterminate and not cancelable,
     * then shown again or dismissed; hiding a missing or hidden dialog does nothing.
     */
    private void showProgressDialog(boolean show) {
        if (show == true) {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(this, "Please Wait", "Updating...", true, false);
                Log.d(TAG, "Showing progress dialog");
            } else if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                Log.d(TAG, "Dismissing progress dialog");
            }
        }
    }

    /**
     * Shows the dialog and publishes the selected scene's id and name with the mobile token, then
     * re-arms the 30-second timeout.
     */
    public void sendSceneRequest(HueMood hueMood) {

        showProgressDialog(true);

        String mobileToken = GeneralUtils.getString("MobileToken", "");
        HueSceneRequest sceneRequest = new HueSceneRequest(mobileToken, hueMood.getMoodId(), hueMood.getMoodName());
        Gson gson = new Gson();
        String sceneRequestJsonMessage = gson.toJson(sceneRequest);
        MqttHandler.getInstance(mApplication).publish(sceneRequestJsonMessage);

        // start timer for 30 seconds for sendSceneRequest sending to Hub, dropping any earlier one
        mHandler.removeCallbacks(mRunnable);
        mResponseReceived = false;
        mRunnable = new Runnable() {
            @Override
            public void run() {

                // Unlike the initial timeout, this one leaves the screen open after disconnecting,
                // with a toast reporting the failure.
                if(mResponseReceived == false)
                {
                    MqttHandler.getInstance(mApplication).disconnect();

                    showProgressDialog(false);

                    Log.d(TAG, "sendSceneRequest timed out!");
                    Toast.makeText(PhilipsHueActivity.this, "Failed to activate mood scene", Toast.LENGTH_LONG).show();
                }
            }
        };
        mHandler.postDelayed(mRunnable, 30000L);
    }
}
