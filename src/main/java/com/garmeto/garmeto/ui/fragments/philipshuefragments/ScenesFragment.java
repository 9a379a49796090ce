/*
 * Shows the Philips Hue mood scenes for a hub and lets the user activate one, talking to the hub
 * only through MQTT publishes and broadcast replies. onCreateView sets up an empty list, registers
 * two broadcast receivers, shows a progress dialog and publishes a check request, whose reply
 * fills the list. sendSceneRequest publishes a request to activate a chosen HueMood, and its reply
 * shows a toast. Each request clears mResponseReceived and arms a 30-second timeout through
 * mRunnable on mHandler, and the timeout only acts if no broadcast has set that flag by then.
 * onDestroy cancels the timer, dismisses the dialog and unregisters both receivers.
 */
package com.garmeto.garmeto.ui.fragments.philipshuefragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.pager.ScenesListAdapter;
import com.garmeto.garmeto.api.hue.CheckHueRequest;
import com.garmeto.garmeto.api.hue.HueMood;
import com.garmeto.garmeto.api.hue.HueMoodListResponse;
import com.garmeto.garmeto.api.hue.HueSceneRequest;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ScenesFragment extends BaseFragment {
    private static final String TAG = "ScenesFragment";

    private OnFragmentInteractionListener mListener;
    private HubParams mHubParams;
    private Context mContext;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ScenesListAdapter mScenesListAdapter;

    private boolean mUpdated = false;
    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mPhilipsHueReceiver = null;
    private BroadcastReceiver mCheckPhilipsHueReceiver = null;

    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Cleared when a request is published and set by either receiver, so a reply of either kind
     * stops whichever timeout is pending from acting.
     */
    private boolean mResponseReceived = false;


/*
 * -------------------------------------------------------
 *          LIFECYCLE METHODS
 * ------------------------------------------------------- 
 */

    /**
     * Factory Constructor
     */
    public static ScenesFragment newInstance(HubParams params) {
        ScenesFragment fragment = new ScenesFragment();
        // The hub parameters are stored straight in the field rather than in an argument bundle.
        fragment.mHubParams = params;

        return fragment;
    }

    /**
     * Constructor
     */
    public ScenesFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement OnFragmentInteractionListener; any other host fails
            // here at attach time.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the host's description so the message names the
            // offending activity.
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.philipshue_scenes_fragment, container, false);
        // showProgressDialog builds its dialog from mContext, so this must be set before the
        // dialog is first shown below.
        mContext = getContext();

        // RecyclerView
        List<HueMood> moodScenes = new ArrayList<HueMood>();
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.philipshue_scenes_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);   //Enable dynamic changes in RecyclerView
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0); //Disable caching of RecyclerView items
        mScenesListAdapter = new ScenesListAdapter(moodScenes, this, null);
        mRecyclerView.setAdapter(mScenesListAdapter);
        for(HueMood hueMood : moodScenes) {
            Log.d(TAG, "Mood added to recycler view: "+hueMood.getMoodName());
        }

        // Receivers are registered before the check request is published, so a reply that arrives
        // quickly is not missed.
        registerBroadcastReceivers();

        // request list of mood scenes
        showProgressDialog(true);
        // The Handler binds to the thread running onCreateView, so timeout runnables run on that
        // thread; it must exist before checkPhilipsHueRequest posts to it.
        mHandler = new Handler();
        checkPhilipsHueRequest();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy!!!");
        // Cancels the pending timeout so it cannot call getActivity() after the fragment is
        // destroyed. Each request removes the timer before it, so mRunnable is the only one.
        mHandler.removeCallbacks(mRunnable);
        showProgressDialog(false);
        // Unregisters the receivers registered in registerBroadcastReceivers; both are non-null
        // once onCreateView has run.
        getActivity().unregisterReceiver(mPhilipsHueReceiver);
        getActivity().unregisterReceiver(mCheckPhilipsHueReceiver);
        mListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /*
     * -------------------------------------------------------
     *          PRIVATE METHODS
     * -------------------------------------------------------
     */

    private void checkPhilipsHueRequest() {
        // The user reference comes from the stored "MobileToken" value, falling back to an empty
        // string when none is saved.
        String userReferenceId = GeneralUtils.getString("MobileToken", "");
        CheckHueRequest request = new CheckHueRequest(userReferenceId);

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);

        // get the MQTT handler and publish check Philips Hue request
        MqttHandler mqttHandler = MqttHandler.getInstance(getActivity());
        mqttHandler.publish(jsonRequest);

        //Start checking for a response
        mResponseReceived = false;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // On timeout the dialog is dismissed, a toast is shown and a back press is sent,
                // so the scenes screen closes when the hub never answers the check.
                if(!mResponseReceived) {
                    // dismiss progress dialog
                    showProgressDialog(false);

                    Log.d(TAG, "checkPhilipsHueRequest timed out!");
                    Toast.makeText(getActivity(), "No response from Philips Hue. Please check that the Philips Hue is turned on" +
                            "and connected to the internet.", Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            }
        };

        // The delay is in milliseconds: 30000 ms gives the hub 30 seconds to reply.
        mHandler.postDelayed(mRunnable, 30000); //30 seconds
    }

    private void registerBroadcastReceivers() {

        // Philips Hue check response
        IntentFilter checkHueIntentFilter = new IntentFilter("check-philips-hue-response");
        mCheckPhilipsHueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The flag is set before the try block, so even an unreadable reply stops the
                // timeout from closing the screen.
                mResponseReceived = true;

                try {
                    // dismiss progress dialog
                    showProgressDialog(false);

                    // get json message from broadcast message
                    Bundle bundle = intent.getExtras();
                    // The reply arrives as a JSON string in the intent's "message" extra and is
                    // parsed into a HueMoodListResponse.
                    String message = bundle.getString("message");

                    // deserialize message
                    Gson gson = new Gson();
                    HueMoodListResponse response = gson.fromJson(message, HueMoodListResponse.class);
                    // A true check flag means the hub answered with moods, and the returned list
                    // replaces whatever the adapter held; otherwise only a toast is shown.
                    if(response.getCheckHueResponse()) {
                        // load mood scenes into recycler view adapter
                        mScenesListAdapter.replaceScenes(response.getMoodList());
                    } else {
                        Toast.makeText(getActivity(), "No mood scenes available", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // Missing extras, malformed JSON or a null response all end here; they are
                    // printed and otherwise ignored, and the dialog has already been dismissed.
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(mCheckPhilipsHueReceiver, checkHueIntentFilter);

        // Philips Hue set mood scene
        IntentFilter sendMoodScenesIntentFilter = new IntentFilter("philips-hue-scene-response");
        // Activation replies reuse HueMoodListResponse, and its check flag is read as the success
        // result.
        mPhilipsHueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // As with the check reply, setting the flag first keeps the pending scene timeout
                // from showing its failure toast.
                mResponseReceived = true;

                try {
                    // dismiss progress dialog
                    showProgressDialog(false);

                    // get json message from broadcast message
                    Bundle b = intent.getExtras();
                    String message = b.getString("message");

                    // deserialize message
                    Gson gson = new Gson();
                    HueMoodListResponse response = gson.fromJson(message, HueMoodListResponse.class);
                    boolean success = response.getCheckHueResponse();
                    if(success) {
                        //Display a message that the hue scene was set successfully
                        Toast.makeText(getActivity(), "Mood scene activated successfully", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Failed to activate mood scene", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(mPhilipsHueReceiver, sendMoodScenesIntentFilter);
    }

    /**
     * The dialog is created once, indeterminate and not cancelable, then reused; showing it while
     * visible and hiding it while hidden are both no-ops.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(mContext, "Please Wait",
                        "Updating...", true, false);
                Log.d(TAG, "Showing progress dialog");
            } else if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                Log.d(TAG, "Dismissing progress dialog");
            }
        }
    }

    /*
     * -------------------------------------------------------
     *          PUBLIC METHODS
     * -------------------------------------------------------
     */
    public void sendSceneRequest(HueMood hueMood) {
        // display progress dialog
        showProgressDialog(true);

        // build a Philips Hue scene request
        String userReferenceId = GeneralUtils.getString("MobileToken", "");
        // The request carries the user reference plus the mood's id and name taken from the
        // HueMood the user chose.
        HueSceneRequest request = new HueSceneRequest(userReferenceId, hueMood.getMoodId(), hueMood.getMoodName());

        // Get the json representation of the request
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);

        // get the MQTT handler and publish the scene request
        MqttHandler mqttHandler = MqttHandler.getInstance(getActivity());
        mqttHandler.publish(jsonRequest);

        //Start checking for a response
        mResponseReceived = false;
        // Unlike the check timeout, a failed activation only shows a toast and leaves the screen
        // open. The timer still pending is removed first, so only this one can act.
        mHandler.removeCallbacks(mRunnable);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // If no reply has come within 30 seconds, the dialog is dismissed and the same
                // failure toast as a negative reply is shown.
                if(!mResponseReceived) {
                    // dismiss progress dialog
                    showProgressDialog(false);

                    Log.d(TAG, "sendSceneRequest timed out!");
                    Toast.makeText(getActivity(), "Failed to activate mood scene", Toast.LENGTH_LONG).show();
                }
            }
        };

        mHandler.postDelayed(mRunnable, 30000); //30 seconds
    }



}
