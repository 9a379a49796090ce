package com.garmeto.garmeto.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.client.ApiCallback;
import com.garmeto.garmeto.client.MomitHttpClient;
import com.garmeto.garmeto.api.model2.DeviceStatus;
import com.garmeto.garmeto.api.model2.DevicesResponse;
import com.garmeto.garmeto.api.model2.ResultResponse;
import com.garmeto.garmeto.api.model2.TemperatureResponse;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that shows the user's Momit devices and lets the user change their set-point temperature.
 */
public class MomitFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Class TAG value.
     */
    private static final String TAG = "MomitFragment";
    /**
     * The length of time to wait inorder to send a setTemperature request.
     * This is to prevent bombarding Momit with requests should the user click more than once on
     * temp_up or temp_down.
     */
    private static final long REQUEST_DELAY_INTERVAL = 2000;

    /**
     * Reference to the context.
     */
    private Context mContext;
    /**
     * GarmeTo App singleton reference.
     */
    private App mApplication;

    /**
     * List of all the user's devices.
     */
    private List<DeviceStatus> mDeviceList;
    /**
     * List containing all device names which is to be used in the device Spinner.
     */
    private ArrayList<String> mDeviceNameList = new ArrayList<>();
    /**
     * Adapter used to update the device Spinner UI.
     */
    private ArrayAdapter<String> mDeviceAdapter;
    /**
     * The current position in the device Spinner selected by the user.
     */
    private int mDeviceListPosition;

    /**
     * MomitHttpClient instance used to handle all http requests.
     */
    private MomitHttpClient mMomitHttpClient;
    /**
     * Interface callback to the main activity.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Main activity screen title.
     */
    private TextView mTVScreenTitle;
    private TextView mSetpointTempText;
    private TextView mCurrentTempText;
    private ProgressDialog mProgressDialog;
    private Handler mHandler = new Handler();
    /**
     * Set to true if the devices by user response was successful, false otherwise.
     */
    private boolean mDevicesReturned = false;
    /**
     * Handler used to implement an api call delay ensuring that Momit is not bombarded with request.
     */
    private Handler mChangeTemperatureHandler = new Handler();
    private boolean mRequestSent = false;
    /**
     * Layout used to display retrieved Momit information.
     */
    private RelativeLayout mMomitLayout;
    /**
     * Connection failed prompt UI
     */
    private RelativeLayout mConnectionFailedLayout;

    /**
     * Used to set periodic timer to update temperature.
     */
    private ScheduledExecutorService scheduleTaskExecutor = null;
    private boolean mBlockExecutor = false;

    private boolean mDestroyed = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MomitFragment.
     */
    public static MomitFragment newInstance() {
        return new MomitFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener; any other host makes
            // attach fail with a named message.
            mListener = (OnFragmentInteractionListener) context;
            // Reset here because onDestroy and onDetach set it to true, and toasts stay suppressed
            // until the fragment is attached again.
            mDestroyed = false;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onHUBParamsUpdate(HubParams hubParams, boolean isHubOnline) {
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (App) getActivity().getApplicationContext();
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_momit, container, false);

        // Shown before login starts. Whichever login, device or temperature callback returns first
        // dismisses it.
        showProgressDialog(true);
        setUI(rootView);
        initialiseMomitHttpClient();

        return rootView;
    }

    /**
     * GONE removes the device layout from the layout pass, so only the connection-failed prompt
     * takes up space.
     */
    private void setConnectionFailedUI() {
        // Show the connection failed prompt.
        mConnectionFailedLayout.setVisibility(View.VISIBLE);
        mMomitLayout.setVisibility(View.GONE);
    }

    /**
     * Queues a set-point request for the selected device after REQUEST_DELAY_INTERVAL. If Momit
     * rejects the request or it fails, the list entry and display go back to previousSetPoint.
     */
    private void changeTemperature(final double previousSetPoint) {

        // Each click cancels the pending send and restarts the 2000 ms wait, so a quick burst of
        // clicks ends in one request.
        mChangeTemperatureHandler.removeCallbacksAndMessages(null);
        // The device clicked, kept in case another is selected before the send.
        final int position = mDeviceListPosition;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!mRequestSent) {

                    // The set-point is read when the delayed runnable runs, not when the click
                    // happened, so the request carries the value left by the last click.
                    String deviceIdString = String.valueOf(mDeviceList.get(position).getDeviceId());
                    String setTempString = String.format(Locale.ENGLISH, "%.1f", mDeviceList.get(position).getSetPoint());

                    mMomitHttpClient.setTemperature(deviceIdString, setTempString, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "changeTemperature() setTemperature response: " + response);
                            showProgressDialog(false);
                            ResultResponse resultResponse = new Gson().fromJson(response, ResultResponse.class);
                            // This checks the result code inside the JSON body, not the HTTP
                            // status. Any other code restores the pre-click set-point in both the
                            // list entry and the text.
                            if (resultResponse.getResult().intValue() == 200) {
                                showToast("Changed temperature successfully.");
                            } else {
                                showToast("Failed to change temperature.");
                                mDeviceList.get(position).setSetPoint(previousSetPoint);
                                // Locale.ENGLISH keeps a dot as the decimal separator whatever the
                                // device locale, e.g. 21.5 rather than 21,5.
                                if (position == mDeviceListPosition) {
                                    mSetpointTempText.setText(String.format(Locale.ENGLISH, "%.1f", previousSetPoint));
                                }
                                Log.d(TAG, "changeTemperature() setTemperature reset to previous set point: " + previousSetPoint);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "changeTemperature() setTemperature error: " + error);
                            showProgressDialog(false);
                            showToast("Failed to change temperature.");
                            mDeviceList.get(position).setSetPoint(previousSetPoint);
                            if (position == mDeviceListPosition) {
                                mSetpointTempText.setText(String.format(Locale.ENGLISH, "%.1f", previousSetPoint));
                            }
                            Log.d(TAG, "changeTemperature() setTemperature reset to previous set point: " + previousSetPoint);
                        }
                    });
                    // Clearing mBlockExecutor lets the 10 s poll run again, and the next poll
                    // overwrites the set-point shown with the value Momit reports.
                    mRequestSent = true;
                    mBlockExecutor = false;
                }
            }
        };

        // Cleared before posting so the newly queued runnable will send its request.
        mRequestSent = false;
        mChangeTemperatureHandler.postDelayed(runnable, REQUEST_DELAY_INTERVAL);

    }

    /**
     * Binds the views, the two temperature buttons and the device Spinner. The Spinner shares
     * mDeviceNameList with its adapter.
     */
    private void setUI(View rootView) {

        mMomitLayout = (RelativeLayout) rootView.findViewById(R.id.momit_layout);
        mConnectionFailedLayout = (RelativeLayout) rootView.findViewById(R.id.connection_failed_layout);

        mSetpointTempText = (TextView) rootView.findViewById(R.id.set_point);
        mCurrentTempText = (TextView) rootView.findViewById(R.id.temperature);
        Spinner deviceSpinner = (Spinner) rootView.findViewById(R.id.spinnerDeviceName);
        mTVScreenTitle = (TextView) rootView.findViewById(R.id.screen_title);
        mTVScreenTitle.setText(R.string.netatmo_screen);

        // Setup button listeners.
        rootView.findViewById(R.id.temp_up).setOnClickListener(this);
        rootView.findViewById(R.id.temp_down).setOnClickListener(this);

        // Link the device adapter to the device Spinner UI.
        mDeviceAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, mDeviceNameList);

        mDeviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(mDeviceAdapter);

        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long l) {
                // A change of selection moves the index used by clicks and polls, and shows that
                // device's stored values.
                updateUI(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
                // TODO: Handle this.
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Set the mBlockExecutor to "true" ensuring that the executor timer does not request temperature updates.
        // This is important so that excessive requests are not made to Momit and to ensure that the set point
        // does not revert back to the actual set point on Momit.
        mBlockExecutor = true;

        // Store the current set-point temperature as "previous" for use should the request fail.
        final double previousSetPoint = mDeviceList.get(mDeviceListPosition).getSetPoint();
        // Working copy that is stepped and written back; previousSetPoint stays unchanged.
        double currentSetPoint = mDeviceList.get(mDeviceListPosition).getSetPoint();

        switch (v.getId()) {
            case R.id.temp_up:
                Log.d(TAG, "onClick() temp_up pressed");
                // Up-presses are only accepted while the set-point is below 30, in steps of 0.1.
                if (currentSetPoint < 30) {
                    currentSetPoint = Math.round((currentSetPoint + 0.1) * 10) / 10.0;
                    mDeviceList.get(mDeviceListPosition).setSetPoint(currentSetPoint);
                    mSetpointTempText.setText(String.format(Locale.ENGLISH, "%.1f", currentSetPoint));

                    changeTemperature(previousSetPoint);
                }
                break;

            case R.id.temp_down:
                Log.d(TAG, "onClick() temp_down pressed");
                // Down-presses are only accepted while the set-point is above 10, in steps of 0.1.
                if (currentSetPoint > 10) {
                    currentSetPoint = Math.round((currentSetPoint - 0.1) * 10) / 10.0;
                    mDeviceList.get(mDeviceListPosition).setSetPoint(currentSetPoint);
                    mSetpointTempText.setText(String.format(Locale.ENGLISH, "%.1f", currentSetPoint));

                    changeTemperature(previousSetPoint);
                }
                break;
        }
    }

    private void initialiseMomitHttpClient() {
        GeneralUtils.getHubParams();
        mMomitHttpClient = new MomitHttpClient(mContext);

        mMomitHttpClient.login("user@mail.example", "PASSWORD_PLACEHOLDER", new ApiCallback() {
            @Override
            public void onError(String error) {
                Log.d(TAG, "momitLogin() login failed with error: " + error);
                // UI work from the login error is posted through mHandler rather than done inside
                // the callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false);
                        showToast("Failed to connect to your Momit account.");
                        setConnectionFailedUI();
                    }
                });
            }

            @Override
            public void onResponse(Object data) {
                // Devices are only requested once login has succeeded.
                getDevices();
            }
        });
    }

    /**
     * Loads the user's devices, fills the Spinner, shows the first device and then starts periodic
     * polling.
     */
    private void getDevices() {

        // Get all the users devices and their information.
        mMomitHttpClient.getDevicesByUser(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getDevices() getDevicesByUser response: " + response);
                showProgressDialog(false);
                // A fragment that has left the screen has no activity to poll from.
                if (mDestroyed) {
                    return;
                }
                DevicesResponse devicesResponse = new Gson().fromJson(response, DevicesResponse.class);
                // The result code comes from the response body. Only 200 fills the device list and
                // starts polling.
                if (devicesResponse.getResult().intValue() == 200) {
                    mDevicesReturned = true;
                    showToast("Connected to Momit account.");
                    mDeviceList = devicesResponse.getDatas();
                    // mDeviceNameList is the adapter's backing list, so it is refilled in place
                    // and the adapter is then notified.
                    mDeviceNameList.clear();
                    for (DeviceStatus deviceStatus : mDeviceList) {
                        mDeviceNameList.add(deviceStatus.getDeviceName());
                    }
                    mDeviceAdapter.notifyDataSetChanged();
                    // Set the default position to be 0 (first device).
                    updateUI(0);

                    // Add the function on the UI Thread.
                    Log.d(TAG, "getDevices() about to run checkTemperatureChange()");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkTemperatureChange();
                        }
                    });
                } else {
                    Log.d(TAG, "getDevices() get devices by user failed with error code: " + devicesResponse.getError());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Failed to retrieve your devices. Please check your internet connection.");
                            setConnectionFailedUI();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDialog(false);
                showToast("Failed to retrieve your devices. Please check your internet connection.");
                setConnectionFailedUI();
            }
        });
    }

    private void getTemperature() {
        // Get the MomitAPI Device request in the background and update the relevant
        // Temperature and setpoint values in the mDeviceList if required.
        final int position = mDeviceListPosition;
        String deviceIdString = String.valueOf(mDeviceList.get(position).getDeviceId());
        mMomitHttpClient.getDevice(deviceIdString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getTemperature() response: " + response);
                showProgressDialog(false);
                TemperatureResponse temperatureResponse = new Gson().fromJson(response, TemperatureResponse.class);
                if (temperatureResponse.getResult().longValue() == 200) {
                    // Both the list entry and the text are updated, so a later click steps from
                    // the set-point Momit reported. The text only while that device is selected.
                    mDeviceList.get(position).setTemperature(temperatureResponse.getData().getTemperature().doubleValue());
                    mDeviceList.get(position).setSetPoint(temperatureResponse.getData().getSetpoint().doubleValue());
                    if (position == mDeviceListPosition) {
                        mCurrentTempText.setText(String.format(Locale.ENGLISH, "%.1f", temperatureResponse.getData().getTemperature()));
                        mSetpointTempText.setText(String.format(Locale.ENGLISH, "%.1f", temperatureResponse.getData().getSetpoint()));
                    }
                } else {
                    Log.d(TAG, "getTemperature() failed with error: " + temperatureResponse.getError());
                    showToast("Failed to get temperature with error: " + temperatureResponse.getError());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "getTemperature() failed with error: " + error);
                showProgressDialog(false);
                showToast("Failed to get temperature with error: " + error);
            }
        });
    }

    /**
     * Functionality responsible for triggering the temperature update.
     */
    private void checkTemperatureChange() {
        Log.d(TAG, "checkTemperatureChange() entered!!!");
        // Created only after the device list has loaded, so getTemperature always has a list to
        // index. The first run is immediate, then one every 10 seconds. A reload replaces the
        // executor of the previous load.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdown();
        }
        scheduleTaskExecutor = Executors.newScheduledThreadPool(2);
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Skipped while a click is waiting to be sent, so the poll does not undo the
                // user's unsent change.
                if (!mBlockExecutor) {
                    Log.d(TAG, "checkTemperatureChange() about to call getTemperature()");
                    getTemperature();
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Shows the stored set-point and temperature of the device at position, formatted to one
     * decimal place.
     */
    private void updateUI(int position) {

        // Stores the selection that onClick, the delayed send and the periodic poll all read.
        mDeviceListPosition = position;

        mSetpointTempText.setText(String.format(Locale.ENGLISH, "%.1f", mDeviceList.get(position).getSetPoint()));
        mCurrentTempText.setText(String.format(Locale.ENGLISH, "%.1f", mDeviceList.get(position).getTemperature()));
    }

    private void showToast(final String text) {
        // Toasts are dropped once the fragment has been destroyed or detached.
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showLongToast(final String text) {
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * true shows the dialog, creating it only once; false dismisses it only if it is showing.
     */
    private void showProgressDialog(boolean value) {
        if (value) {
            if (mProgressDialog == null) {
                // Indeterminate and not cancelable, so the user cannot dismiss it; only
                // showProgressDialog(false) closes it.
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
     * Sets the same flags as onDetach, so toasts stop after whichever of the two runs first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        mDestroyed = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
        mDestroyed = true;

        // Stop the periodic timer when activity goes offscreen.
        if (scheduleTaskExecutor != null) {
            // shutdown stops further scheduled polls. The field is nulled so a later device load
            // creates a fresh executor.
            scheduleTaskExecutor.shutdown();
            scheduleTaskExecutor = null;
        }
        // Drops a pending delayed temperature send and any UI updates still queued on mHandler.
        if (mChangeTemperatureHandler != null) mChangeTemperatureHandler.removeCallbacksAndMessages(null);
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }
}
