/*
 * Shows the app's main menu as a list of eight fixed entries. Tapping a row either asks the host
 * activity, through the listener set in onAttach, to show another screen fragment, or shows a
 * Toast when the feature is unavailable. displayOptions rebuilds the rows from the hub parameters,
 * both when the view is created and whenever onHUBParamsUpdate fires. The holiday entry opens a
 * dialog with a switch; flipping it publishes a request over MQTT, shows a blocking progress
 * dialog and starts a 20-second timeout. Either the "holiday-schedule" broadcast or the timeout
 * then closes the progress dialog and saves or reloads the hub parameters, which resets the
 * switch.
 */
package com.garmeto.garmeto.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.OptionsAdapter;
import com.garmeto.garmeto.core.SubscriptionConstants;
import com.garmeto.garmeto.hub.messages.HolidayModeRequest;
import com.garmeto.garmeto.hub.model.HolidaySchedule;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.mqtt.MqttHandler;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Options menu fragment.
 */
public class OptionsFragment extends BaseFragment {

    private final static String TAG = "OptionsFragment";

    /**
     * Captured in onCreate and used for Toasts, dialogs and the files directory; the timeout
     * checks it for null before acting.
     */
    private Context mContext;

    // Options menu variables
    private HubParams mHubParams;
    private LayoutInflater mLayoutInflater;
    private ListView mOptionListView;
    /**
     * Menu titles in display order; a title's index is the click position that the switch in
     * onCreateView branches on.
     */
    private ArrayList<String> mOptionList;
    private TextView mTVScreenTitle;

    /**
     * Scratch field reused on each iteration of the loop in displayOptions.
     */
    private OptionsRowData mOptionRowData;
    private OptionsAdapter mOptionAdapter;
    /**
     * Rows handed to the adapter; each call to displayOptions builds a new Vector.
     */
    private Vector<OptionsRowData> mOptionRowDataVector;

    // Holiday schedule + variables
    private BroadcastReceiver mScheduleReceiver;
    /**
     * Switch inside the most recently opened holiday dialog; updateHubParams sets it, so
     * openScheduleDialog must have assigned it before any reply or timeout arrives.
     */
    private Switch mHolidaySwitch;
    private Handler mHandler;
    /**
     * Holds the pending timeout so that a new toggle or onDestroy can cancel it.
     */
    private Runnable mRunnable;
    private ProgressDialog progressDialog;
    private boolean mHolidayActivated = false;
    /**
     * Set to false when a request is sent and to true when the broadcast arrives; the timeout
     * reports failure only while it is still false.
     */
    private boolean mUpdated = false;

    /**
     * Host activity, cast in onAttach and cleared in onDestroy and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Method to display menu options from an arraylist
     */
    private void displayOptions() {

        // Reloaded on each call so the adapter sees the current system-active state.
        mHubParams = GeneralUtils.getHubParams();

        // Set layout inflater service
        mLayoutInflater = (LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Instantiate the options rows and add to adapter
        mOptionRowDataVector = new Vector<OptionsRowData>();
        // One row per title, with the list index as its id.
        for (int i = 0; i < mOptionList.size(); i++) {

            try {
                mOptionRowData = new OptionsRowData(i, mOptionList.get(i));

            } catch (Exception e) {

                e.printStackTrace();
            }

            mOptionRowDataVector.add(mOptionRowData);
        }

        // Set adapter and row layouts
        mOptionAdapter = new OptionsAdapter(
                getActivity(), R.layout.options_list_row,
                R.id.option_title, mOptionRowDataVector, mLayoutInflater,
                mHubParams.isSystemActive());
        // The adapter receives the system-active flag when it is built, so a change in that flag
        // needs displayOptions to run again, as onHUBParamsUpdate does.
        mOptionListView.setAdapter(mOptionAdapter);
    }

    /**
     * Method to instantiate the fragment
     * @return    OptionsFragment
     */
    public static OptionsFragment newInstance() {

        // The fragment takes no arguments, so a plain instance is enough.
        OptionsFragment fragment = new OptionsFragment();

        return fragment;
    }

    /**
     * Define broadcast receivers
     */
    private void registerBroadcastReceivers() {

        // Define holiday schedule intent filter
        IntentFilter intentFilter = new IntentFilter("holiday-schedule");

        // Receiver to handle holiday schedule response
        mScheduleReceiver = new BroadcastReceiver() {

            // Handles the hub's reply to a holiday mode request. It first closes the progress
            // dialog and marks the request answered so the timeout stays quiet, then reads the
            // JSON in the "message" extra as a HolidayModeRequest. On success, mHubParams, which
            // already holds the new flag, is saved. On failure, the saved parameters are reloaded,
            // which puts the switch back to its stored state.
            @Override
            public void onReceive(Context context, Intent intent) {

                try {

                    showProgressDialog(false);
                    mUpdated = true;

                        String extra = intent.getExtras().getString("message");

                        Gson gson = new Gson();
                        HolidayModeRequest holidayModeRequest = gson
                                .fromJson(extra, HolidayModeRequest.class);

                        if(holidayModeRequest.isSuccess()) {

                            // Response of holiday mode request received
                            // Update the hub parameters
                            updateHubParams(true);


                        } else {

                            // Holiday mode request failed
                            // Notify user and update hub parameters
                            Toast.makeText(mContext, "Holiday mode failed to update",
                                    Toast.LENGTH_LONG).show();
                            updateHubParams(false);
                        }

                } catch (Exception e) {

                    // A missing extra or unparsable JSON ends here after the progress dialog is
                    // already dismissed and mUpdated is set, so the timeout will not report it
                    // either.
                    e.printStackTrace();
                }
            }

        };

        // Register holiday schedule receiver
        getActivity().registerReceiver(mScheduleReceiver, intentFilter);
    }

    /**
     * Creates the dialog once, indeterminate and not cancelable by the user, then reuses it;
     * hiding only dismisses it, so a later show reopens the same instance. Showing it while
     * visible, or hiding it while hidden, does nothing.
     */
    private void showProgressDialog(boolean show) {

        if(show) {

            if(progressDialog == null) {
                progressDialog = ProgressDialog.show(mContext,
                        "Please Wait", "Updating...",
                        true, false);

                Log.d(TAG, "Showing progress dialog");

            } else if(!progressDialog.isShowing()) {
                progressDialog.show();
            }

        } else {

            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

                Log.d(TAG, "Dismissing progress dialog");
            }
        }
    }

    /**
     * Update the locally saved hub parameters file and retrieve again
     * @param    save   boolean if update the hub parameters file
     */
    private void updateHubParams(boolean save) {

        // Save the updated hub parameters
        if(save) {

            Gson gson;
            gson = new Gson();

            // With save, mHubParams, whose flag the switch listener has already changed, is
            // written as JSON to HubParams.txt in the app files directory before being read back.
            String data = gson.toJson(mHubParams);

            GeneralUtils.writeFile("HubParamsFilePath",
                    mContext.getFilesDir(), "HubParams.txt", data);
        }

        // Retrieve latest hub parameters
        mHubParams = GeneralUtils.getHubParams();

        // Needs mHolidaySwitch assigned by openScheduleDialog and a schedule list with at least
        // one entry.
        mHolidaySwitch.setChecked(mHubParams
                .getHolidaySchedules().get(0).getHolidayActivated());
    }

    /**
     * Class to hold rows data
     */
    public class OptionsRowData {

        /**
         * Position of the row in mOptionList, set by displayOptions.
         */
        protected int mId;
        public String mTitle;

        OptionsRowData(int id, String title) {

            mId = id;
            mTitle = title;
        }
    }

    public OptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            // If the host activity does not implement OnFragmentInteractionListener, attaching
            // fails with a ClassCastException naming the context.
            mListener = (OnFragmentInteractionListener) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_options, container, false);

        mOptionListView = (ListView)view.findViewById(R.id.option_list);
        mTVScreenTitle = (TextView)view.findViewById(R.id.screen_title);
        mTVScreenTitle.setText(R.string.menu_screen);

        // Create list of options
        mOptionList = new ArrayList<String>();
        // The order of these titles fixes the click positions 0 to 7 handled below, so adding or
        // reordering entries means updating that switch too.
        mOptionList.add("System Status");
        mOptionList.add("Live View");
        mOptionList.add("Alarms");
        mOptionList.add("Lights/Sockets");
        mOptionList.add("Temperature");
        mOptionList.add("Holiday Schedule");
        mOptionList.add("Access");
        mOptionList.add("Settings");

        // Display the menu options
        displayOptions();

        // Initialise handler used for holiday schedule response timeout
        mHandler = new Handler();

        // Registered here and unregistered in onDestroyView, so each view creation pairs with
        // exactly one registration.
        registerBroadcastReceivers();

        // Define option clicks
        mOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Update the hubparams
                mHubParams = GeneralUtils.getHubParams();

                // Set selected menu option
                mOptionAdapter.setSelectedPosition(position);
                // Redraws the rows so the adapter can show the newly selected one.
                mOptionAdapter.notifyDataSetChanged();

                // Each case either hands a new screen fragment to the host through mListener or
                // shows a Toast; positions outside 0 to 7 do nothing.
                switch (position) {

                    // Loads arm/disarm screen
                    case 0:

                        ArmDisarmFragment armDisarmFragment = new ArmDisarmFragment();
                        armDisarmFragment = armDisarmFragment.newInstance();
                        mListener.onFragmentInteraction(armDisarmFragment);
                        break;

                    // Loads live camera streaming screen
                    case 1:

                        // Checked against the hub parameters reloaded at the top of this click.
                        if(mHubParams.hasActiveCamera()) {

                            LiveStreamingFragment liveStreamingFragment = new LiveStreamingFragment();
                            liveStreamingFragment = liveStreamingFragment.newInstance();
                            mListener.onFragmentInteraction(liveStreamingFragment);

                        } else {

                            Toast.makeText(getActivity(), "No cameras are currently operational",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Loads alarm options screen if the subscription type allows it
                    case 2:

                        // The stored subscription type is compared case-insensitively; when none
                        // is stored, the default empty string fails the match and the upgrade
                        // Toast shows.
                        if(GeneralUtils.getString("SubscriptionType", "")
                                .equalsIgnoreCase(SubscriptionConstants.SubscriptionTypes.ALARM_PACKAGE)) {
                            AlarmsFragment alarmsFragment = new AlarmsFragment();
                            alarmsFragment = alarmsFragment.newInstance();
                            mListener.onFragmentInteraction(alarmsFragment);

                        } else {

                            Toast.makeText(getActivity(), "Please upgrade your package to receive this service",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;

                    // Loads lights and sockets screen
                    case 3:

                        LightsSocketsFragment lightsSocketsFragment = new LightsSocketsFragment();
                        lightsSocketsFragment = lightsSocketsFragment.newInstance();
                        mListener.onFragmentInteraction(lightsSocketsFragment);
                        break;

                    // Loads temperature screen
                    case 4:

                        TemperatureFragment temperatureFragment = new TemperatureFragment();
                        temperatureFragment = temperatureFragment.newInstance();
                        mListener.onFragmentInteraction(temperatureFragment);
                        break;

                    // Holiday schedule
                    case 5:

                        // Check if holiday schedules exist
                        if(mHubParams.getHolidaySchedules().get(0).getSize() != 0) {
                            // Reached only when the first schedule reports a non-zero size; the
                            // schedule list itself must not be empty for that check to run.
                            openScheduleDialog(mHubParams);

                        } else {

                            Toast.makeText(getActivity(), "No holiday schedules found",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;

                    case 6:

                        // Currently unavailable
                        Toast.makeText(getActivity(), "Currently unavailable",
                                Toast.LENGTH_LONG).show();
                        break;

                    // Loads settings screen
                    case 7:

                        SettingsFragment settingsFragment = new SettingsFragment();
                        settingsFragment = settingsFragment.newInstance();
                        mListener.onFragmentInteraction(settingsFragment);
                        break;

                    default:

                        break;
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {

        Log.v(TAG, "On Destroy");
        // Cancels a pending timeout so it cannot act on a destroyed fragment, and dismisses any
        // open progress dialog so it does not outlive the screen.
        mHandler.removeCallbacks(mRunnable);
        showProgressDialog(false);
        mListener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        Log.v(TAG, "On Destroy View");

        // Unregister the broadcast receivers
        getActivity().unregisterReceiver(mScheduleReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;
    }

    @Override
    public void onHUBParamsUpdate(HubParams hubParams, boolean isNew) {

        // The old adapter is cleared and then replaced by a new one built in displayOptions; the
        // hubParams argument goes unused because displayOptions reloads the parameters itself.
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");

        // Clear adapter data
        mOptionAdapter.clear();
        // Display the new options
        displayOptions();
    }

    /**
     * Method to open the holiday schedule dialog
     * @param   hubParams   hub parameters holding the holiday schedule
     */
    public void openScheduleDialog(final HubParams hubParams) {

        // Only the first schedule drives the dialog; its stored flag sets the switch before the
        // listener is attached, so this initial setChecked sends no request.
        HolidaySchedule holidaySchedule = hubParams.getHolidaySchedules().get(0);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // Inflate the custom dialog
        View dialogView = layoutInflater.inflate(R.layout.schedule_dialog, null);

        // Create the dialog to display the holiday schedule state
        final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, R.style.DialogTheme);

        // Set the dialog title
        dialog.setTitle("Holiday Schedule");

        // Set the dialog message
        dialog.setMessage("Activate holiday mode:");

        // Set the view in the dialog
        dialog.setView(dialogView);

        // Kept in a field so updateHubParams can later reset the switch after a reply or a
        // timeout.
        mHolidaySwitch = (Switch) dialogView.findViewById(R.id.schedule_switch);

        if (holidaySchedule.getHolidayActivated()) {

            mHolidaySwitch.setChecked(true);
            mHolidayActivated = true;

        } else {

            mHolidaySwitch.setChecked(false);
            mHolidayActivated = false;
        }

        // Listen for state changes
        mHolidaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // mHubParams already holds the state updateHubParams sets the switch to, so that
                // change sends no request; only a change by the user does.
                if (isChecked == mHubParams.getHolidaySchedules().get(0).getHolidayActivated()) {
                    return;
                }

                if (isChecked) {

                    Log.d(TAG, "Holiday schedule activated!");

                } else {

                    Log.d(TAG, "Holiday schedule deactivated!");
                }

                // Update holiday schedule settings within hubParams
                mHubParams.getHolidaySchedules().get(0).setHolidayActivated(isChecked);

                // Show the progress dialog
                showProgressDialog(true);

                // Prepare the message and send request
                HolidayModeRequest request = new HolidayModeRequest(isChecked);
                // The request is serialized to JSON and published through the shared MqttHandler;
                // the reply comes back as the "holiday-schedule" broadcast.
                Gson gson = new Gson();

                String data = gson.toJson(request);
                MqttHandler.getInstance(getActivity()).publish(data);
                // Cleared after publishing so that only a reply to this request stops the timeout;
                // the line below cancels any earlier timeout, so at most one is ever pending.
                mUpdated = false;
                mHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {

                    @Override
                    public void run() {

                        // No reply arrived within the delay: report failure and reload the saved
                        // parameters, which sets the switch back to its stored state. The progress
                        // dialog is closed in either case.
                        if(!mUpdated) {

                            if(mContext != null) {

                                Log.d(TAG, "Activate holiday request timed out!");
                                Toast.makeText(mContext, "Failed to activate holiday mode",
                                        Toast.LENGTH_LONG).show();
                                updateHubParams(false);
                            }
                        }

                        showProgressDialog(false);
                    }
                };
                // A delay of 20000 milliseconds, that is 20 seconds.
                mHandler.postDelayed(mRunnable,  20000);
            }

        });

        // Close button
        dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {

            // No extra action; the dialog closes on its own after a button click.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }

        });

        // Skipped when the fragment no longer has an activity, as after it is detached.
        if(getActivity() != null) {

            // Show the dialog
            dialog.show();
        }

    }
}
