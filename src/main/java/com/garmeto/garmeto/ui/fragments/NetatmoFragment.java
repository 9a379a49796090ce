/*
 * Shows and controls Netatmo thermostats inside a hub-parameter fragment. On view creation it
 * stores the hub's first set of Netatmo tokens in a NetatmoPrefsTokenStore and fetches the
 * thermostat list. Each successful fetch replaces mDevices, refills the spinner and redraws the
 * screen for the device at mSelectedPosition. Switch clicks, temperature steps and the time-picker
 * result all go through changeTemperature, which refetches the list 2 s after a parsed reply. The
 * mode and setpoint live in mSetPointMode and mSetpointTemp, which the click handlers and the
 * set*UI methods share. The view-setup and token-setup calls must run before the first fetch.
 */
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
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.netatmo.NetatmoTimePickerFragment;
import com.garmeto.garmeto.netatmo.model.DeviceModule;
import com.garmeto.garmeto.netatmo.model.ThermostatModule;
import com.garmeto.garmeto.netatmo.ModuleAdapter;
import com.garmeto.garmeto.netatmo.NetatmoPrefsTokenStore;
import com.garmeto.garmeto.netatmo.NetatmoJsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetatmoFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = "NetatmoFragment";

    /**
     * Activity cast in onAttach; cleared again in onDestroy and onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private App mApplication;
    private TextView mSyncingText, mSetpointModeText, mSetpointTempText, mCurrentTempText,
            mLastCommunicationServer, mThermostatsDisconnectedText, mTVScreenTitle, mTempUpButton, mTempDownButton,
            mNoThermostatsText;
    private View mControlsView, mStatesView;
    private Switch mAwaySwitch, mFrostGuardSwitch;

    private Context mContext;

    /**
     * Sends the thermostat list and setpoint requests; its tokens are loaded by
     * initialiseSampleHttpClient before any request.
     */
    NetatmoPrefsTokenStore mSampleHttpClient;

    private ProgressDialog mProgressDialog;

    /**
     * Parsed thermostats, null until the first successful list fetch; replaced on each fetch and
     * indexed by mSelectedPosition.
     */
    List<ThermostatModule> mDevices;

    List<DeviceModule> mListItems = new ArrayList<DeviceModule>();
    ModuleAdapter mAdapter;

    private Spinner mSpinnerDeviceName;
    private ArrayAdapter<String> mDeviceAdapter;
    /**
     * Backs mDeviceAdapter, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> mStationNameList = new ArrayList<>();
    /**
     * Index into mDevices of the spinner's current thermostat; reset to 0 on each view creation.
     */
    private int mSelectedPosition;

    private String mTemperature = "";
    /**
     * Setpoint shown on screen, in steps of 0.5; 6.5 and 30.5 are written by setOffUI and setMaxUI
     * to mark the off and max states.
     */
    private double mSetpointTemp;
    private String mSetPointMode = "";

    private Handler mChangeTemperatureHandler;
    /**
     * Milliseconds a temperature step waits before its request is sent.
     */
    long REQUEST_DELAY_INTERVAL = 2000;
    /**
     * Cleared by every step click and set by the first delayed request that runs, so steps within
     * one delay window send a single request.
     */
    private boolean mRequestSent;

    /**
     * Set by onDestroy and onDetach; updateUI and the toast helpers do nothing once it is true.
     */
    private boolean mDestroyed = false;
    private boolean mUpdated = false;

    public NetatmoFragment() {
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment NetatmoFragment.
     */
    public static NetatmoFragment newInstance() {
        return new NetatmoFragment();
    }

    /**
     * Fails fast with a ClassCastException if the host context does not implement the listener
     * interface, and clears mDestroyed for a new attachment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
            mDestroyed = false;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Keeps the application object and context; mContext is later used to build the progress
     * dialog and toasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (App) this.getActivity().getApplicationContext();
        mContext = this.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_netatmo, container, false);
        // The dialog stays up until updateUI or the list-fetch error callback dismisses it.
        showProgressDialog(true);
        // Views must be bound first, because the fetch callbacks and updateUI write to them.
        setUI(view);
        // The token store must exist before getDeviceName uses it.
        initialiseSampleHttpClient();
        mSelectedPosition = 0;
        getDeviceName();
        return view;
    }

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
    }

    /**
     * Hub parameter updates only produce a log line here; the screen is refreshed by its own
     * Netatmo requests instead.
     */
    @Override
    public void onHUBParamsUpdate(HubParams hubParams, boolean b) {
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");
    }


    // Updates the timeout to the selected time
    public void onReturnTimeSet(long minutesInMillis) {
        syncingText(true);

        // check to see which mode is activated.
        mSetPointMode = "manual";
        if (mAwaySwitch.isChecked()) {
            mSetPointMode = "away";
        } else if (mFrostGuardSwitch.isChecked()) {
            mSetPointMode = "hg";
        }

        // Needs a non-empty mDevices, which only exists once the list has loaded.
        final String deviceId = mDevices.get(mSelectedPosition).getDeviceId();
        final String moduleId = mDevices.get(mSelectedPosition).getModuleId();
        mTemperature = String.valueOf(mSetpointTemp);
        final String endTime = String.valueOf(minutesInMillis);

        Log.d(TAG, "[onReturnTimeSet] with end time: " + minutesInMillis);
        changeTemperature(deviceId, moduleId, mTemperature, mSetPointMode, endTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.away_switch: {
                Log.d(TAG, "away_switch clicked");
                // Unchecking away sends manual mode at 15.0. Checking it sends away with no
                // temperature and locks both switches until the next list update or an error.
                String tempNew = "15.0";
                mSetPointMode = "manual";
                if (mAwaySwitch.isChecked()) {
                    mSetPointMode = "away";
                    tempNew = null;
                    mAwaySwitch.setEnabled(false);
                    mFrostGuardSwitch.setEnabled(false);
                }
                syncingText(true);

                changeTemperature(mDevices.get(mSelectedPosition).getDeviceId(), mDevices.get(mSelectedPosition).getModuleId(),
                        tempNew, mSetPointMode, null);
                break;
            }

            // Unchecking sends manual mode at 7.0. Checking sends hg mode with no temperature and
            // disables both switches until updateUI or an error callback enables them again.
            case R.id.frostguard_switch: {
                Log.d(TAG, "frostguard_switch clicked");
                String tempNew = "7.0";
                mSetPointMode = "manual";
                if (mFrostGuardSwitch.isChecked()) {
                    mSetPointMode = "hg";
                    tempNew = null;
                    mAwaySwitch.setEnabled(false);
                    mFrostGuardSwitch.setEnabled(false);
                }
                syncingText(true);

                changeTemperature(mDevices.get(mSelectedPosition).getDeviceId(), mDevices.get(mSelectedPosition).getModuleId(),
                        tempNew, mSetPointMode, null);
                break;
            }

            // Raises the setpoint by 0.5 up to 30.0, e.g. 29.5 becomes 30.0. A press at exactly
            // 30.0 switches to max (30.5), and a press at 30.5 changes nothing.
            case R.id.temp_up:
                syncingText(true);
                if (mSetpointTemp < 30.0) {
                    mSetPointMode = "manual";
                    mSetpointTemp += 0.5;
                    mSetpointTempText.setText(String.valueOf(mSetpointTemp));
                } else if (mSetpointTemp == 30.0) {
                    setMaxUI();
                }
                Log.d(TAG, "[onclick] temp_up pressed: " + mSetpointTemp);
                mTemperature = String.valueOf(mSetpointTemp);

                // Each press queues its own delayed request. With presses at 0 s and 1 s, the
                // first runnable fires at 2 s with the latest mTemperature and sets mRequestSent,
                // so the one due at 3 s does nothing.
                if (mDevices != null && mDevices.size() > 0) {
                    mChangeTemperatureHandler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!mRequestSent) {
                                String deviceId = mDevices.get(mSelectedPosition).getDeviceId();
                                String moduleId = mDevices.get(mSelectedPosition).getModuleId();
                                NetatmoFragment.this.changeTemperature(deviceId, moduleId, mTemperature, mSetPointMode, null);
                                mRequestSent = true;
                            }
                        }
                    };
                    mChangeTemperatureHandler.removeCallbacks(null);
                    mRequestSent = false;
                    mChangeTemperatureHandler.postDelayed(runnable, REQUEST_DELAY_INTERVAL);
                }
                break;

            // Lowers the setpoint by 0.5 down to 7.0. A press at exactly 7.0 switches to off
            // (6.5), and a press at 6.5 changes nothing.
            case R.id.temp_down:
                syncingText(true);
                if (mSetpointTemp > 7.0) {
                    mSetPointMode = "manual";
                    mSetpointTemp -= 0.5;
                    mSetpointTempText.setText(String.valueOf(mSetpointTemp));
                } else if (mSetpointTemp == 7.0) {
                    setOffUI();
                }
                Log.d(TAG, "temp_down pressed: " + mSetpointTemp);
                mTemperature = String.valueOf(mSetpointTemp);

                if (mDevices != null && mDevices.size() > 0) {
                    mChangeTemperatureHandler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!mRequestSent) {
                                String deviceId = mDevices.get(mSelectedPosition).getDeviceId();
                                String moduleId = mDevices.get(mSelectedPosition).getModuleId();
                                NetatmoFragment.this.changeTemperature(deviceId, moduleId, mTemperature, mSetPointMode, null);
                                mRequestSent = true;
                            }
                        }
                    };
                    mChangeTemperatureHandler.removeCallbacks(null);
                    mRequestSent = false;
                    mChangeTemperatureHandler.postDelayed(runnable, REQUEST_DELAY_INTERVAL);
                }
                break;
        }
    }

    /**
     * Posts a setpoint change. A null tempNew is sent for the away and hg modes, and a null
     * endTime means no end time. After a reply that parses as JSON, the store gets the reply
     * through handleResponse and the list is refetched 2 s later so the screen shows the device's
     * new state. A reply that does not parse is only logged, and the syncing text stays visible.
     */
    private void changeTemperature(String deviceId, String moduleId, String tempNew, String mode, String endTime) {
        mSampleHttpClient.changeSetpoint(deviceId, moduleId, tempNew, mode, endTime, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "[changeTemperature] response: " + response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    Log.v(TAG, "[changeTemperature] status: " + jsonObj.getString("status"));
                    mSampleHttpClient.handleResponse(jsonObj);

                    // Created in the response callback, so the refresh is posted to the looper of
                    // the thread that delivers the reply.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getDeviceName();
                        }
                    }, 2000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "[changeTemperature] volley error response: " + error.toString());
                syncingText(false);
                mAwaySwitch.setEnabled(true);
                mFrostGuardSwitch.setEnabled(true);
                showToast("Failed to update device.");
            }
        });
    }

    /**
     * Fetches all thermostats and rebuilds mDevices from the reply, then redraws through updateUI.
     * A reply that does not parse leaves mDevices and the screen unchanged.
     */
    private void getDeviceName() {
        mAdapter = new ModuleAdapter(this.getActivity(), mListItems);
        mSampleHttpClient.getThermostatsData(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "[getDeviceName] response: " + response);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v(TAG, "[getDeviceName] response exception: " + e.toString());
                }
                if (jsonObj != null) {
                    String setPointMode = "";
                    String setPointTemp = "";
                    // When a list already exists, the selected device's current mode and setpoint
                    // are handed to the parser with the new data; on the first fetch both are
                    // empty strings.
                    if (mDevices != null) {
                        setPointMode = mDevices.get(mSelectedPosition).getSetpointMode();
                        setPointTemp = String.valueOf(mDevices.get(mSelectedPosition).getSetpointTemp());
                    }

                    mDevices = NetatmoJsonParser.parseDevicesList(jsonObj, setPointMode, setPointTemp);
                    updateUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                showProgressDialog(false);
                syncingText(false);
                mAwaySwitch.setEnabled(true);
                mFrostGuardSwitch.setEnabled(true);
                showToast("Failed to update device.");
            }
        });
    }

    /**
     * Uses only the first Netatmo entry of the hub parameters. Its refresh token, access token and
     * expiry are saved into the store, so requests use that account's tokens.
     */
    private void initialiseSampleHttpClient() {
        HubParams hubParams = GeneralUtils.getHubParams();
        mSampleHttpClient = new NetatmoPrefsTokenStore(getActivity());
        String refreshToken = hubParams.getNetatmoDetails().get(0).getRefreshToken();
        String accessToken = hubParams.getNetatmoDetails().get(0).getAccessToken();
        long timeout = Long.valueOf(hubParams.getNetatmoDetails().get(0).getExpiresIn());
        mSampleHttpClient.saveTokens(refreshToken, accessToken, timeout);
    }

    /**
     * Binds the views, routes the four controls to onClick and connects the spinner to
     * mStationNameList.
     */
    private void setUI(View view) {
        mSpinnerDeviceName = (Spinner) view.findViewById(R.id.select_thermostat_spinner);
        mThermostatsDisconnectedText = (TextView) view.findViewById(R.id.thermostat_disconnected_text);
        mControlsView = view.findViewById(R.id.controls_view);
        mStatesView = view.findViewById(R.id.states_view);
        mNoThermostatsText = (TextView) view.findViewById(R.id.no_thermostats_text);
        mSetpointTempText = (TextView) view.findViewById(R.id.consigne_temp);
        mCurrentTempText = (TextView) view.findViewById(R.id.mesure_temp);
        mSetpointModeText = (TextView) view.findViewById(R.id.setpoint_mode);
        mSyncingText = (TextView) view.findViewById(R.id.syncing_text);
        mTempUpButton = (TextView) view.findViewById(R.id.temp_up);
        mTempDownButton = (TextView) view.findViewById(R.id.temp_down);
        mLastCommunicationServer = (TextView) view.findViewById(R.id.last_communication);
        mSyncingText = (TextView) view.findViewById(R.id.syncing_text);
        mAwaySwitch = (Switch) view.findViewById(R.id.away_switch);
        mFrostGuardSwitch = (Switch) view.findViewById(R.id.frostguard_switch);
        mTVScreenTitle = (TextView) view.findViewById(R.id.screen_title);
        mTVScreenTitle.setText(R.string.netatmo_screen);

        view.findViewById(R.id.temp_up).setOnClickListener(this);
        view.findViewById(R.id.temp_down).setOnClickListener(this);
        view.findViewById(R.id.away_switch).setOnClickListener(this);
        view.findViewById(R.id.frostguard_switch).setOnClickListener(this);

        mDeviceAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, mStationNameList);
        mDeviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDeviceName.setAdapter(mDeviceAdapter);

        mSpinnerDeviceName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Runs when a spinner item is selected; the spinner only has items once mDevices is
            // filled.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // note that position corresponds to the index of the list item, and not to the value of the setpoint
                Log.v(TAG, "Current Temperature: " + mDevices.get(mSpinnerDeviceName.getSelectedItemPosition()).getSetpointTemp());
                mSelectedPosition = position;
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Shows or hides the syncing indicator and sets mUpdated to the opposite of the shown state.
     */
    private void syncingText(boolean sync) {
        if(sync) {
            mSyncingText.setVisibility(View.VISIBLE);
            mUpdated = false;
        }
        else {
            mSyncingText.setVisibility(View.GONE);
            mUpdated = true;
        }
    }

    /**
     * Redraws everything for the device at mSelectedPosition, but only while the fragment is not
     * destroyed. An empty list shows the disconnected state. Otherwise the switches are enabled,
     * the spinner names are rebuilt and the connection age is checked. Only a connected device has
     * its mode shown.
     */
    private void updateUI() {
        if(!mDestroyed) {
            Log.d(TAG, "[updateUI] mDevices size: " + mDevices.size());
            if (mDevices.size() > 0) {
                syncingText(false);
                mAwaySwitch.setEnabled(true);
                mFrostGuardSwitch.setEnabled(true);
                mStationNameList.clear();
                for (ThermostatModule parent : mDevices) {
                    mStationNameList.add(parent.getStationName());
                    Log.d(TAG, "[updateUI] added station name: " + parent.getStationName());
                }

                mDeviceAdapter.notifyDataSetChanged();

                // cutoff time of 20 hours ago
                long currentTimeUTCSeconds = (System.currentTimeMillis() - (60 * 60 * 1000 * 20)) / 1000; // 1000 milliseconds in a second
                Log.d(TAG, "[updateUI] timedout: " + currentTimeUTCSeconds);

                long lastCommunication = extractLastCommunicationLongFromString(mDevices.get(mSelectedPosition).getLastCommunication());
                Log.d(TAG, "[updateUI] lastCommunication long: " + lastCommunication);
                Log.d(TAG, "[updateUI] lastCommunication text: " + mDevices.get(mSelectedPosition).getLastCommunication());

                mLastCommunicationServer.setText(mDevices.get(mSelectedPosition).getLastCommunication());

                // Last contact is in milliseconds, so it is scaled to seconds before the
                // comparison. A device last seen 21 h ago falls below the cutoff and shows as
                // disconnected. An unparsable time yields 0, which also shows as disconnected.
                if (lastCommunication / 1000 > currentTimeUTCSeconds) {
                    thermostatConnected();

                    if (mDevices.get(mSelectedPosition).getSetpointMode() != null) {
                        mSetPointMode = mDevices.get(mSelectedPosition).getSetpointMode();

                        if (mSetPointMode.equalsIgnoreCase("manual")) {
                            setManualUI();
                        } else if (mSetPointMode.equalsIgnoreCase("max")) {
                            setMaxUI();
                        } else if (mSetPointMode.equalsIgnoreCase("off")) {
                            setOffUI();
                        } else if (mSetPointMode.equalsIgnoreCase("program")) {
                            setProgramUI();
                        } else if (mSetPointMode.equalsIgnoreCase("away") || mSetPointMode.equalsIgnoreCase("hg")) {
                            // Away and frost-guard keep the device's setpoint only when it is
                            // above 7.0; otherwise 15.0 is shown, so a later step starts from
                            // there.
                            if (mDevices.get(mSelectedPosition).getSetpointTemp() > 7.0) {
                                mSetpointTemp = mDevices.get(mSelectedPosition).getSetpointTemp();
                                mSetpointTempText.setText(String.valueOf(mDevices.get(mSelectedPosition).getSetpointTemp()));
                            } else {
                                mSetpointTemp = 7.0 + 8.0; // default setpoint temperature
                                mSetpointTempText.setText(String.valueOf(mSetpointTemp));
                            }

                            if (mSetPointMode.equalsIgnoreCase("away")) {
                                setAwayUI();
                            }
                            if (mSetPointMode.equalsIgnoreCase("hg")) {
                                setFrostGuardUI();
                            }
                        }
                        // The measured temperature is only written when the device reports a mode.
                        mCurrentTempText.setText(String.valueOf(mDevices.get(mSelectedPosition).getMeasuredTemp()));
                    } else {
                        // Without a reported mode, the switches' last state picks the screen,
                        // falling back to program.
                        if (mAwaySwitch.isChecked()) {
                            setAwayUI();
                        } else if (mFrostGuardSwitch.isChecked()) {
                            setFrostGuardUI();
                        } else {
                            setProgramUI();
                        }
                    }
                } else {
                    thermostatDisconnected();
                }

                // The dialog is closed through the activity's UI thread.
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressDialog(false);
                    }
                });
            } else {
                showProgressDialog(false);
                thermostatDisconnected();
            }
        }
    }

    private void thermostatConnected() {
        mControlsView.setVisibility(View.VISIBLE);
        mStatesView.setVisibility(View.VISIBLE);
        mThermostatsDisconnectedText.setVisibility(View.GONE);
    }

    /**
     * Also hides the syncing text, since no controls are shown to sync.
     */
    private void thermostatDisconnected() {
        syncingText(false);
        mControlsView.setVisibility(View.GONE);
        mStatesView.setVisibility(View.GONE);
        mThermostatsDisconnectedText.setVisibility(View.VISIBLE);
    }

    /**
     * Clears both switches and shows the setpoint. The thermostat-level value is used if present,
     * else the first module's setpoint temperature. Below 7.0 shows OFF and above 30 shows MAX,
     * e.g. 5.0 becomes off with 6.5 stored. Otherwise it is shown to one decimal, e.g. 21.0 as
     * "21.0".
     */
    private void setProgramUI() {
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(false);
        mSetpointModeText.setText("Currently in program mode");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.grey_color));
        Double setpointTemp = mDevices.get(mSelectedPosition).getSetpointTemp();
        if (setpointTemp != null) {
            mSetpointTemp = setpointTemp;
            if (mSetpointTemp < 7.0) {
                setOffUI();
            } else if (mSetpointTemp > 30) {
                setMaxUI();
            } else {
                mSetpointTempText.setText(String.format("%.1f",mSetpointTemp));
            }
        } else {
            mSetpointTemp = Double.valueOf(mDevices.get(mSelectedPosition).getModules().get(0).getSetpoint().getTemperature());
            if (mSetpointTemp < 7.0) {
                setOffUI();
            } else if (mSetpointTemp > 30) {
                setMaxUI();
            } else {
                mSetpointTempText.setText(String.format("%.1f",mSetpointTemp));
            }
        }
    }

    /**
     * Checks only the away switch. Tapping the mode text then opens the time picker for "away";
     * its chosen time comes back through onReturnTimeSet.
     */
    private void setAwayUI() {
        mAwaySwitch.setChecked(true);
        mFrostGuardSwitch.setChecked(false);

        mSetpointModeText.setText("Thermostat is in AWAY mode until changed");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.netatmo_orange));
        mSetpointModeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NetatmoTimePickerFragment.newInstance("away", NetatmoFragment.this)
                        .show(getActivity().getFragmentManager(), "timePicker");
            }
        });
    }

    /**
     * Checks only the frost-guard switch; tapping the mode text opens the time picker for "hg".
     */
    private void setFrostGuardUI() {
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(true);
        mSetpointModeText.setText("Thermostat is in FROST-GUARD mode until changed");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.netatmo_orange));
        mSetpointModeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NetatmoTimePickerFragment.newInstance("hg", NetatmoFragment.this)
                        .show(getActivity().getFragmentManager(), "timePicker");
            }
        });
    }

    /**
     * Same setpoint selection and clamping as setProgramUI, but labelled as manual mode.
     */
    private void setManualUI() {
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(false);
        mSetpointModeText.setText("Currently in manual mode");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.grey_color));

        Double setpointTemp = mDevices.get(mSelectedPosition).getSetpointTemp();
        if (setpointTemp != null) {
            mSetpointTemp = setpointTemp;
            if (mSetpointTemp < 7.0) {
                setOffUI();
            } else if (mSetpointTemp > 30) {
                setMaxUI();
            } else {
                mSetpointTempText.setText(String.format("%.1f",mSetpointTemp));
            }
        } else {
            mSetpointTemp = Double.valueOf(mDevices.get(mSelectedPosition).getModules().get(0).getSetpoint().getTemperature());
            if (mSetpointTemp < 7.0) {
                setOffUI();
            } else if (mSetpointTemp > 30) {
                setMaxUI();
            } else {
                mSetpointTempText.setText(String.format("%.1f",mSetpointTemp));
            }
        }
    }

    /**
     * Stores 6.5 as the off marker. From there temp_up gives 7.0 in manual mode, while temp_down
     * changes nothing because 6.5 is neither above nor equal to 7.0.
     */
    private void setOffUI() {
        mSetPointMode = "off";
        mSetpointTempText.setText("OFF");
        mSetpointModeText.setText("Currently in off mode");
        mSetpointTemp = 6.5;
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(false);
    }

    /**
     * Stores 30.5 as the max marker. From there temp_down gives 30.0 in manual mode, while temp_up
     * changes nothing.
     */
    private void setMaxUI() {
        mSetPointMode = "max";
        mSetpointTempText.setText("MAX");
        mSetpointModeText.setText("Currently in max mode");
        mSetpointTemp = 30.5;
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(false);
    }

    /**
     * Inverts the away switch's checked state.
     */
    private void resetAwaySwitch() {
        if (mAwaySwitch.isChecked()) {
            mAwaySwitch.setChecked(false);
        } else {
            mAwaySwitch.setChecked(true);
        }
    }

    /**
     * Inverts the frost-guard switch's checked state.
     */
    private void resetFrostGuardSwitch() {
        if (mFrostGuardSwitch.isChecked()) {
            mFrostGuardSwitch.setChecked(false);
        } else {
            mFrostGuardSwitch.setChecked(true);
        }
    }

    /**
     * Drops the first 32 characters and parses the rest as "dd-MM-yyyy HH:mm" in the default time
     * zone, returning epoch milliseconds. A parse failure returns 0. A string shorter than 32
     * characters makes substring throw.
     */
    private long extractLastCommunicationLongFromString(String lastCommunication) {

        Log.d(TAG, "[extractLastCommunicationLongFromString] lastCommunication: " + lastCommunication);
        String lastCommunicationSubString = lastCommunication.substring(32);
        Log.d(TAG, "[extractLastCommunicationLongFromString] lastCommunicationSubString: " + lastCommunicationSubString);
        long lastCommFromString = 0;

        try {
            lastCommFromString = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(lastCommunicationSubString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return lastCommFromString;
    }

    /**
     * Builds the dialog once: it is indeterminate, cannot be cancelled and is tied to mContext.
     * Later calls only show or dismiss that same dialog, and a dismiss with no dialog does
     * nothing.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(this.mContext, "Please Wait", "Updating...", true, false);
                Log.d(TAG, "Showing progress dialog");
            } else if(!mProgressDialog.isShowing()){
                mProgressDialog.show();
            }
        } else if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            Log.d(TAG, "Dismissing progress dialog");
        }
    }

    /**
     * Shows a short toast on the UI thread unless the fragment is destroyed.
     */
    private void showToast(final String msg) {
        if (!mDestroyed) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Same as showToast but with the long duration.
     */
    private void showLongToast(final String msg) {
        if (!mDestroyed) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


}
