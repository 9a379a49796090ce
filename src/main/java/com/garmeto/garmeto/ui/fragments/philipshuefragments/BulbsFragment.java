/*
 * Lists the hub's bulbs in a RecyclerView and sends colour, brightness and on/off changes to the
 * hub over MQTT. The list adapter is given this fragment, and three public request methods take a
 * bulb and its list position. Each one writes the bulb into mHubParams, publishes a JSON
 * HueLightRequest, shows a progress dialog and arms a 20-second timeout. Replies arrive as two
 * broadcasts: one carries a success flag and the other a full light list. Both set mUpdated, so
 * the pending timeout only closes the dialog, and both save or reload the params before refreshing
 * the adapter. Receivers are registered in onCreateView and removed in onDestroy.
 */
package com.garmeto.garmeto.ui.fragments.philipshuefragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.pager.BulbsListAdapter;
import com.garmeto.garmeto.api.hue.HueLightRequest;
import com.garmeto.garmeto.api.hue.HueLightsResponse;
import com.garmeto.garmeto.api.hue.HueResponse;
import com.garmeto.garmeto.controls.GradientView;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.model.HueLight;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.ui.fragments.BaseFragment;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.util.List;

public class BulbsFragment extends BaseFragment {

    private static final String TAG = "BulbsFragment";

    public App mApplication;

    /**
     * Set by newInstance or loaded in onCreate. The request methods edit it in place, and
     * updateHubParams replaces it after a reply or a timeout.
     */
    private HubParams mHubParams;

    private RecyclerView mRecyclerView;

    FrameLayout mFLColourPalette;

    ImageView mIVBlackCircle;

    private RecyclerView.LayoutManager mLayoutManager;

    private Context mContext;

    private BulbsListAdapter mBulbListAdapter;

    /**
     * One dialog shared by every request and both receivers.
     */
    private ProgressDialog mProgressDialog;

    private BroadcastReceiver mPhilipsHueReceiver;

    private BroadcastReceiver mPhilipsHueUpdateReceiver;

    private OnFragmentInteractionListener mListener;

    /**
     * Only one timeout is pending at a time: each request removes the previous runnable before
     * posting its own, so a new request restarts the 20-second window.
     */
    private Runnable mRunnable;

    private Handler mHandler;

    /**
     * Set false when a request is published and true by either receiver. The timeout reads it to
     * tell whether any reply came, without matching the reply to the request.
     */
    private boolean mUpdated = false;

    /**
     * Holds the on/off text chosen in validateSwitchValue.
     */
    private String mMessage = "";

    public BulbsFragment() {
        // Required empty public constructor
    }

    /**
     * The params are kept only in the field, not in an arguments Bundle.
     */
    public static BulbsFragment newInstance(HubParams hubParams) {
        BulbsFragment fragment = new BulbsFragment();
        fragment.mHubParams = hubParams;
        return fragment;
    }

    private void registerBroadcastReceivers(){

        // A recreated view registers again, so the receivers of the earlier view are dropped.
        if (mPhilipsHueReceiver != null) {
            // Both receivers are always assigned together below, so checking the first is enough
            // to unregister the pair.
            getActivity().unregisterReceiver(mPhilipsHueReceiver);
            getActivity().unregisterReceiver(mPhilipsHueUpdateReceiver);
        }

        IntentFilter philipsHueIntentFilter = new IntentFilter("philips-hue-response");

        mPhilipsHueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    showProgressDialog(false);

                    // This is set before parsing, so a reply that fails to parse still stops the
                    // timeout's failure toast; the exception is only printed.
                    mUpdated = true;

                    String message = intent.getExtras().getString("message");

                    HueResponse hueResponse = new Gson().fromJson(message, HueResponse.class);

                    // On success, the edited params are written to the file and reloaded. On
                    // failure, the stored params are reloaded, which drops the local edit so the
                    // list returns to its last saved state.
                    if (hueResponse.getResponse()) {

                        Toast.makeText(mContext, "Philips Hue updated successfully", Toast.LENGTH_LONG).show();

                        updateHubParams(true);

                    } else {

                        Toast.makeText(mContext, "Philips Hue failed to update", Toast.LENGTH_LONG).show();

                        updateHubParams(false);
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };

        getActivity().registerReceiver(mPhilipsHueReceiver, philipsHueIntentFilter);

        IntentFilter philipsHueUpdateIntentFilter = new IntentFilter("philips-hue-update");

        mPhilipsHueUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    showProgressDialog(false);

                    mUpdated = true;

                    String message = intent.getExtras().getString("message");

                    Log.d(TAG, "philips-hue-update json: " + message);

                    HueLightsResponse hueLightsResponse = new Gson().fromJson(message, HueLightsResponse.class);

                    // The hub's list replaces the whole bulb list, and the result is then saved
                    // and reloaded.
                    mHubParams.setPhilipsHue(hueLightsResponse.getHueLights());

                    updateHubParams(true);

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };

        getActivity().registerReceiver(mPhilipsHueUpdateReceiver, philipsHueUpdateIntentFilter);
    }

    private void showProgressDialog(boolean value) {
        if (value) {

            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Updating...", true, false);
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

    /**
     * When update is true, it serialises mHubParams with Gson and writes it to HubParams.txt in
     * the files directory. In both cases it then reloads the params through GeneralUtils and hands
     * the bulb list to the adapter. With false, only the reload happens, so unsaved edits are
     * lost. It needs mBulbListAdapter, which exists only after onCreateView.
     */
    private void updateHubParams(boolean update) {

        if (update) {

            String json = new Gson().toJson(mHubParams);

            GeneralUtils.writeFile("HubParamsFilePath", mContext.getFilesDir(), "HubParams.txt", json);
        }

        mHubParams = GeneralUtils.getHubParams();

        mBulbListAdapter.replaceBulbs(mHubParams.getPhilipsHue());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (App) getActivity().getApplicationContext();
        mContext = getContext();

        // A fragment the system recreates through the empty constructor reads the stored params,
        // the same ones the pager hands to newInstance.
        if (mHubParams == null) {
            mHubParams = GeneralUtils.getHubParams();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.philipshue_bulbs_fragment, container, false);

        mHandler = new Handler();

        // Called on every view creation; each call replaces the receivers registered before it.
        registerBroadcastReceivers();

        List<HueLight> hueLights = mHubParams.getPhilipsHue();

        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.philipshue_bulbs_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);
        // A pool size of 0 for view type 0 means rows of that type are not kept for reuse after
        // they scroll off.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        // The adapter receives this fragment along with the list it displays.
        mBulbListAdapter = new BulbsListAdapter(hueLights, this);
        mRecyclerView.setAdapter(mBulbListAdapter);

        for (HueLight bulb : hueLights) {

            Log.d(TAG, "Bulb added to recycler view: " + bulb.getName());
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy!!!");

        mHandler.removeCallbacks(mRunnable);

        showProgressDialog(false);

        // Both receivers are unregistered here, matching registerBroadcastReceivers.
        getActivity().unregisterReceiver(mPhilipsHueReceiver);

        getActivity().unregisterReceiver(mPhilipsHueUpdateReceiver);

        mListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The bulb's colour is stored as the decimal text of an int colour. The dialog changes the
     * bulb only when Ok is pressed.
     */
    public void openColourPicker(final HueLight currentBulb, final int position) {

        final View colourPickerView = getActivity().getLayoutInflater().inflate(R.layout.philipshue_color_picker_dialog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle("Select a colour:");

        builder.setView(colourPickerView);

        final GradientView colourPalette = (GradientView) colourPickerView.findViewById(R.id.colour_palette);

        // The bulb takes the picked colour only on Ok.
        final String[] pickedColour = {currentBulb.getColor()};

        colourPalette.setOnColorChangedListener(new GradientView.OnColorChangedListener() {
            @Override
            public void onColorChanged(GradientView gradientView, int color) {

                // The int becomes its signed decimal text; for example, opaque red 0xFFFF0000
                // gives "-65536".
                pickedColour[0] = String.valueOf(color);

                Log.d(TAG, "pickedColour: " + pickedColour[0]);
            }
        });

        // The bulb's stored colour must parse as an int, or Integer.valueOf throws a
        // NumberFormatException before the dialog opens.
        colourPalette.setColor(Integer.valueOf(currentBulb.getColor()));

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                currentBulb.setColor(pickedColour[0]);

                showProgressDialog(true);

                // Replaces the entry at position, which must be a valid index in the bulb list.
                mHubParams.getPhilipsHue().set(position, currentBulb);

                // The token is read from the GeneralUtils store on every request and sent with the
                // bulb's colour, brightness and state.
                String mobileToken = GeneralUtils.getString("MobileToken", "");

                HueLightRequest hueLightRequest = new HueLightRequest(mobileToken, currentBulb.getId(),
                        currentBulb.getColor(), currentBulb.getBrightness(),
                        currentBulb.getState());

                String message = new Gson().toJson(hueLightRequest);

                // The reply does not come from this call; it comes back later as one of the two
                // broadcasts registered above.
                MqttHandler.getInstance(getActivity()).publish(message);

                // This runs on the UI thread, where broadcasts are also delivered, so only a reply
                // after this point can set the flag back to true.
                mUpdated = false;

                mHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {
                    public void run() {

                        // With no reply and a context still present, the method shows a failure
                        // toast and reloads the stored params, which undoes the local colour in
                        // the list. The dialog is closed in either case.
                        if ((!mUpdated) && (mContext != null)) {

                            Log.d(TAG, "Colour change request timed out!");

                            Toast.makeText(mContext, "Could not change colour", Toast.LENGTH_LONG).show();

                            updateHubParams(false);
                        }

                        showProgressDialog(false);
                    }
                };

                // 20000 ms gives the hub 20 seconds to reply.
                mHandler.postDelayed(mRunnable, 20000);
            }
        });
        // Cancel drops the picked colour and leaves the bulb unchanged.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * The bulb already carries its new brightness. The whole bulb state is sent, not just the
     * brightness.
     */
    public void validateBrightnessValue(final HueLight currentBulb, final int position) {

        showProgressDialog(true);

        mHubParams.getPhilipsHue().set(position, currentBulb);

        String mobileToken = GeneralUtils.getString("MobileToken", "");

        HueLightRequest hueLightRequest = new HueLightRequest(mobileToken, currentBulb.getId(),
                currentBulb.getColor(), currentBulb.getBrightness(),
                currentBulb.getState());

        String message = new Gson().toJson(hueLightRequest);

        MqttHandler.getInstance(getActivity()).publish(message);

        mUpdated = false;

        mHandler.removeCallbacks(mRunnable);
        mRunnable = new Runnable() {
            public void run() {

                if ((!mUpdated) && (mContext != null)) {

                    Log.d(TAG, "Brightness request timed out!");

                    Toast.makeText(mContext, "Could not set brightness level", Toast.LENGTH_LONG).show();

                    updateHubParams(false);
                }

                showProgressDialog(false);
            }
        };

        mHandler.postDelayed(mRunnable, 20000);
    }

    public void validateSwitchValue(final HueLight currentBulb, final int position) {

        // State is compared as the text true or false, ignoring case; any other text leaves
        // mMessage as it was.
        if (currentBulb.getState().equalsIgnoreCase("false")) {
            mMessage = "Switching Bulb OFF...";
        }
        if (currentBulb.getState().equalsIgnoreCase("true")) {
            mMessage = "Switching Bulb ON...";
        }

        mHubParams.getPhilipsHue().set(position, currentBulb);

        String mobileToken = GeneralUtils.getString("MobileToken", "");

        HueLightRequest hueLightRequest = new HueLightRequest(mobileToken, currentBulb.getId(),
                currentBulb.getColor(), currentBulb.getBrightness(),
                currentBulb.getState());

        String message = new Gson().toJson(hueLightRequest);

        // Unlike the other two requests, this one publishes before the dialog is shown.
        MqttHandler.getInstance(getActivity()).publish(message);

        showProgressDialog(true);

        mUpdated = false;

        mHandler.removeCallbacks(mRunnable);
        mRunnable = new Runnable() {
            public void run() {


                // A timeout reloads the stored params, which puts the bulb back to its last saved
                // on/off state in the list.
                if ((!mUpdated) && (mContext != null)) {

                    Log.d(TAG, "Switch request timed out!");

                    Toast.makeText(mContext, "Could not switch plug on/off", Toast.LENGTH_LONG).show();

                    updateHubParams(false);
                }

                showProgressDialog(false);

            }
        };

        mHandler.postDelayed(mRunnable, 20000);
    }
}
