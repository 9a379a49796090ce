/*
 * Shows the hub's scenes in a two-column grid and lets the user activate one, talking to the hub
 * over MQTT with tokens read from GeneralUtils. onCreate registers three broadcast receivers,
 * connects through the shared MqttHandler, shows a progress dialog and arms a 30-second timeout.
 * When the subscription-successful broadcast arrives while this activity is current, it publishes
 * a scene list request. Replies come back as broadcasts whose "message" extra holds JSON, which
 * Gson parses. The mResponseReceived flag and the single mHandler/mRunnable pair tie each request
 * to its timeout. onDestroy cancels the timeout, unregisters the receivers and disconnects.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.ScenesAdapter;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.response.MobileTokenRequest;
import com.garmeto.garmeto.response.ResponseBody;
import com.garmeto.garmeto.response.Scene;
import com.garmeto.garmeto.response.SceneList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenesActivity extends AppCompatActivity
{
    private static final String TAG = "ScenesActivity";
    /**
     * The receivers stay null until registerBroadcastReceivers runs from onCreate, and onDestroy
     * unregisters all three.
     */
    private BroadcastReceiver mSubscriptionSuccessfulReceiver = null;
    private BroadcastReceiver mScenesListReceiver = null;
    private BroadcastReceiver mScenesActivationReceiver = null;
    private Handler mHandler;
    /**
     * Holds the timeout currently posted on mHandler. removeCallbacks needs this same reference,
     * so a runnable must be removed before the field is replaced, or it could still fire.
     */
    private Runnable mRunnable;
    // Set once a hub response arrives; the pending timeout runnable checks it
    private boolean mResponseReceived = false;
    private ProgressDialog mProgressDialog;
    private RecyclerView mRecyclerView;
    private ScenesAdapter mScenesListAdapter;
    private TextView mTVNoScenesText;

    public App mApplication;

    private void registerBroadcastReceivers()
    {
        IntentFilter subscriptionFilter = new IntentFilter("mqtt-subscription-successful");
        mSubscriptionSuccessfulReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // Only the activity that onResume recorded sends the request, so a subscription
                // broadcast that arrives while another screen is current is ignored here.
                if (App.getCurrentActivity() == ScenesActivity.this)
                {
                    ScenesActivity.this.sendScenesListRequest();
                }
            }
        };
        registerReceiver(this.mSubscriptionSuccessfulReceiver, subscriptionFilter);
        IntentFilter scenesListFilter = new IntentFilter("scenes-list-response");

        mScenesListReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent data)
            {
                // The flag is set before parsing, so even a reply that fails to parse keeps the
                // timeout from closing the screen.
                mResponseReceived = true;
                try
                {
                    showProgressDialog(false);
                    Bundle extra = data.getExtras();
                    String message = extra.getString("message");
                    // A missing extra, bad JSON or a null list throws into the catch below. The
                    // dialog is already dismissed by then and the grid is left unchanged.
                    SceneList sceneList = new Gson().fromJson(message, SceneList.class);
                    List<Scene> namedScenes = new ArrayList<Scene>();
                    List<Scene> scenes = sceneList.getSceneNames();

                    // Scenes with an empty name are dropped. For example, names "Movie", "" and
                    // "Night" produce two tiles.
                    for(Scene scene: scenes)
                    {
                        if(!scene.getSceneName().equalsIgnoreCase(""))
                        {
                            namedScenes.add(scene);
                        }
                    }
                    mScenesListAdapter.updateScenes(namedScenes);
                    // The text only becomes visible here, when the filtered list is empty.
                    if(namedScenes.size() == 0)
                    {
                        mTVNoScenesText.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        registerReceiver(mScenesListReceiver, scenesListFilter);

        IntentFilter activationFilter = new IntentFilter("scenes-activation-response");

        mScenesActivationReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent data)
            {
                mResponseReceived = true;
                try
                {
                    showProgressDialog(false);
                    Bundle extra = data.getExtras();
                    String message = extra.getString("message");
                    ResponseBody response = new Gson().fromJson(message, ResponseBody.class);
                    // The comparison ignores case, so "SUCCESS" also counts. Any other value is
                    // shown to the user as the toast text.
                    if(response.getResponse().equalsIgnoreCase("success"))
                    {
                        Toast.makeText(ScenesActivity.this, "Scene activated successfully", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(ScenesActivity.this, response.getResponse(), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        registerReceiver(mScenesActivationReceiver, activationFilter);
    }

    private void sendScenesListRequest()
    {
        // The empty-string default is used when no token is stored, and it is sent as is.
        String mobile_token = GeneralUtils.getString("MobileToken", "");

        MobileTokenRequest mobileTokenRequest = new MobileTokenRequest();
        mobileTokenRequest.setTask("scenes-list-request");
        mobileTokenRequest.setMobileToken(mobile_token);

        String listScenes = new Gson().toJson(mobileTokenRequest);

        // Publishing goes through the shared MqttHandler instance, which chooses the destination.
        MqttHandler.getInstance(mApplication).publish(listScenes);
    }

    private void showProgressDialog(boolean show)
    {
        // The first call creates an indeterminate, non-cancelable dialog. Later calls reuse that
        // instance, because dismissing does not clear the field.
        if (show) {
            if (this.mProgressDialog == null)
            {
                this.mProgressDialog = ProgressDialog.show(this, "Please Wait", "Updating...", true, false);
                Log.d(TAG, "Showing progress dialog");
            }
            else if(!this.mProgressDialog.isShowing())
            {
                this.mProgressDialog.show();
            }
        }
        else if (this.mProgressDialog != null && this.mProgressDialog.isShowing())
        {
            this.mProgressDialog.dismiss();
            Log.d(TAG, "Dismissing progress dialog");
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenes);
        mApplication = (App)getApplicationContext();
        mTVNoScenesText = (TextView) findViewById(R.id.no_scenes_text);
        ((TextView)findViewById(R.id.screen_title)).setText(R.string.scenes_screen);
        ArrayList<Scene> dummyScenesList = new ArrayList<Scene>();
        this.mRecyclerView = (RecyclerView)findViewById(R.id.scenes_recycler_view);
        this.mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        this.mRecyclerView.setHasFixedSize(false);
        // A limit of zero for view type 0 means the pool keeps no scrapped views of that type, so
        // they are created fresh rather than reused.
        this.mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // The adapter starts with an empty list, which updateScenes replaces when the list reply
        // arrives.
        this.mScenesListAdapter = new ScenesAdapter(dummyScenesList, this);
        this.mRecyclerView.setAdapter(this.mScenesListAdapter);
        // The receivers are registered before connect, so a subscription or reply broadcast sent
        // once connecting begins reaches this activity.
        registerBroadcastReceivers();

        String mobile_token = GeneralUtils.getString("MobileToken", "");
        String hub_token = GeneralUtils.getString("HubToken","");
        MqttHandler.getInstance(mApplication).connect(mobile_token, hub_token);

        // The dialog stays up until a receiver dismisses it or the timeout fires.
        showProgressDialog(true);
        this.mHandler = new Handler();
        mResponseReceived = false;
        this.mRunnable = new Runnable()
        {
            public void run()
            {
                // If no reply came within the delay, the timeout disconnects, tells the user and
                // closes the screen.
                if (!ScenesActivity.this.mResponseReceived)
                {
                    MqttHandler.getInstance(mApplication).disconnect();
                    showProgressDialog(false);
                    Log.d(TAG, "ScenesListRequest timed out!");
                    Toast.makeText(ScenesActivity.this, "No response from hub. Please check your hub and try again.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        // 30000 ms is 30 seconds. The initial subscription and list request must both complete
        // within that time.
        this.mHandler.postDelayed(mRunnable, 30000L);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy!!!");
        // Cancelling the pending timeout keeps it from running against a destroyed activity and
        // calling finish or showing a toast.
        this.mHandler.removeCallbacks(mRunnable);
        showProgressDialog(false);
        unregisterReceiver(mSubscriptionSuccessfulReceiver);
        unregisterReceiver(mScenesListReceiver);
        unregisterReceiver(mScenesActivationReceiver);
        MqttHandler.getInstance(mApplication).disconnect();
    }

    protected void onResume()
    {
        super.onResume();
        // Records this activity as current, which the subscription receiver checks before
        // requesting the list.
        App.setCurrentActivity(this);
    }

    public void sendSceneActivationRequest(Scene scene)
    {
        showProgressDialog(true);
        // Cancels any earlier timeout, including the initial list timeout, so only this request's
        // timeout remains. Unlike the list timeout, this one does not finish the activity.
        this.mHandler.removeCallbacks(mRunnable);
        // The flag is cleared before publishing, so a fast reply that sets it to true is not
        // overwritten afterwards.
        mResponseReceived = false;
        this.mRunnable = new Runnable()
        {
            public void run()
            {
                if (!ScenesActivity.this.mResponseReceived)
                {
                    MqttHandler.getInstance(mApplication).disconnect();
                    showProgressDialog(false);
                    Log.d(TAG, "sendSceneActivationRequest timed out!");
                    Toast.makeText(ScenesActivity.this, "Failed to send scene activation request.", Toast.LENGTH_LONG).show();
                }
            }
        };
        // The timeout is armed before the publish, so it covers the whole round trip of this
        // request.
        mHandler.postDelayed(mRunnable, 30000L);
        String mobile_token = GeneralUtils.getString("MobileToken", "");
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("task", "scenes-activation-request");
            jsonObject.put("scene-name", scene.getSceneName());
            jsonObject.put("mobileToken", mobile_token);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        MqttHandler.getInstance(mApplication).publish(json);
    }
}
