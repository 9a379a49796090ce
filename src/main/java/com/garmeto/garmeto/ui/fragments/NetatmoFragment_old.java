/*
 * Shows and controls a Netatmo thermostat inside a fragment. onCreateView writes the hub's first
 * Netatmo token to a file, then fetches thermostat data through NetatmoClient, and each usable
 * reply flows into updateUI. updateUI fills the station spinner and picks a mode layout for the
 * selected station's first module. Button and switch clicks in onClick send set-point requests
 * with a freshly loaded token, and each successful reply triggers another fetch, so the screen
 * redraws from server state. mCurrentDevice, mCurrentModule and mSetpointTemp are shared between
 * the refresh path and the click handlers, so clicks rely on a refresh having set them first.
 */
package com.garmeto.garmeto.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.netatmo_old.NetatmoCallback;
import com.garmeto.garmeto.netatmo_old.NetatmoClient;
import com.garmeto.garmeto.netatmo_old.NetatmoTimePickerFragment;
import com.garmeto.garmeto.netatmo_old.models.ApiResponse;
import com.garmeto.garmeto.netatmo_old.models.Module;
import com.garmeto.garmeto.netatmo_old.models.StatusResponse;
import com.garmeto.garmeto.netatmo_old.models.Station;
import com.garmeto.garmeto.netatmo_old.models.auth.AccessToken;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NetatmoFragment_old extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "NetatmoFragment_old";

    /**
     * Host activity, cast in onAttach and cleared again in onDetach and onDestroy.
     */
    private OnFragmentInteractionListener mListener;
    private NetatmoFragment_old mFragment;
    private Context mContext;

    //UI Components
    private TextView mTVScreenTitle;
    private View mControlsView;
    private View mStatesView;

    private Spinner mSelectDeviceSpinner;

    private TextView mSetpointTempText;
    private TextView mCurrentTempText;
    private TextView mSetpointModeText;
    private TextView mLastCommunicationText;
    private TextView mSyncingText;
    private TextView mThermostatsDisconnectedText;

    private Switch mAwaySwitch;
    private Switch mFrostGuardSwitch;

    private NetatmoClient mNetatmoClient;
    private ArrayAdapter<String> mDeviceAdapter;

    /**
     * Last account reply received; the spinner listener re-renders from it when the selection
     * changes, without sending a new request.
     */
    private ApiResponse mCurrentNetatmoAccount;
    /**
     * Station at mSelectedPosition, set by updateUI and read by every click path and by
     * onReturnTimeSet for the station id.
     */
    private Station mCurrentDevice;
    /**
     * First module of mCurrentDevice; its set-point mode decides which clicks the temperature
     * buttons accept.
     */
    private Module mCurrentModule;
    private ProgressDialog mProgressDialog;

    /**
     * Backing list of mDeviceAdapter; updateUI clears and refills it in place, and the adapter
     * shows the change after notifyDataSetChanged.
     */
    private ArrayList<String> mStationNameList = new ArrayList<>();

    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Spinner index reused on every refresh; updateUI lowers it when fewer stations come back.
     */
    private int mSelectedPosition = 0;

    /**
     * Each temperature press assigns a new Handler here; messages already queued on earlier
     * handlers still fire.
     */
    private Handler mMultiClickHandler;
    private Message mMultiClickMessage;

    /**
     * Written only by syncingText: false while the syncing indicator is shown, true once it is
     * hidden.
     */
    private boolean mUpdated = false;
    /**
     * Target shown in the set-point text and moved in 0.5 steps by the buttons. updateUI seeds it
     * per mode, and the off value 6.5 and max value 30.5 equal the limits that stop temp_down and
     * temp_up.
     */
    private double mSetpointTemp;

    public NetatmoFragment_old() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment NetatmoFragment_old.
     */
    public static NetatmoFragment_old newInstance() {
        NetatmoFragment_old fragment = new NetatmoFragment_old();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; if it does not, the cast failure
        // is rethrown with the host's string form in the message.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops queued work on mHandler and asks the client to cancel its in-flight calls before
        // the fragment goes away.
        mHandler.removeCallbacks(mRunnable);
        mListener = null;
        mNetatmoClient.cancelPendingCalls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_netatmo_old, container, false);

        // Kept for toasts and for the files directory used when writing the token.
        mContext = getContext();
        mFragment = NetatmoFragment_old.this;

        //Initialise UI components
        mControlsView = rootView.findViewById(R.id.controls_view);
        mStatesView = rootView.findViewById(R.id.states_view);

        mSelectDeviceSpinner = (Spinner) rootView.findViewById(R.id.select_thermostat_spinner);

        mThermostatsDisconnectedText = (TextView) rootView.findViewById(R.id.thermostat_disconnected_text);

        mSetpointTempText = (TextView) rootView.findViewById(R.id.consigne_temp);
        mCurrentTempText = (TextView) rootView.findViewById(R.id.mesure_temp);
        mSetpointModeText = (TextView) rootView.findViewById(R.id.setpoint_mode);
        mLastCommunicationText = (TextView) rootView.findViewById(R.id.last_communication);
        mSyncingText = (TextView) rootView.findViewById(R.id.syncing_text);

        mAwaySwitch = (Switch) rootView.findViewById(R.id.away_switch);
        mFrostGuardSwitch = (Switch) rootView.findViewById(R.id.frostguard_switch);

        mTVScreenTitle = (TextView) rootView.findViewById(R.id.screen_title);
        mTVScreenTitle.setText(R.string.netatmo_screen);

        //Assign Event Listeners
        rootView.findViewById(R.id.temp_up).setOnClickListener(this);
        rootView.findViewById(R.id.temp_down).setOnClickListener(this);
        rootView.findViewById(R.id.away_switch).setOnClickListener(this);
        rootView.findViewById(R.id.frostguard_switch).setOnClickListener(this);

        // The client gets the activity, and its loadAccessToken is the token source for every
        // request made in this fragment.
        mNetatmoClient = new NetatmoClient(getActivity());

        HubParams hubParams = GeneralUtils.getHubParams();
        mHandler = new Handler();

        // Only hubs reporting at least one Netatmo entry get a spinner adapter and a data fetch;
        // with none, the disconnected text is shown and nothing is requested.
        if (hubParams.getNetatmoDetails().size() > 0) {
            mDeviceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mStationNameList);
            mDeviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSelectDeviceSpinner.setAdapter(mDeviceAdapter);

            mSelectDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    Log.d(TAG, "position: " + position);
                    // Selecting a station re-renders from the cached account reply; no request
                    // goes out.
                    mSelectedPosition = position;
                    updateUI(mCurrentNetatmoAccount, mSelectedPosition);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            // Only the first Netatmo entry is used; its access token, expiry and refresh token are
            // copied into a new AccessToken.
            AccessToken newToken = new AccessToken();
            newToken.setAccessToken(hubParams.getNetatmoDetails().get(0).getAccessToken());
            newToken.setExpiresIn(hubParams.getNetatmoDetails().get(0).getExpiresIn());
            newToken.setRefreshToken(hubParams.getNetatmoDetails().get(0).getRefreshToken());

            Gson gson = new Gson();
            // Serialized to JSON with Gson and written to NetatmoToken.txt in the app files
            // directory, before startTemperatureChangeChecker loads a token through the client.
            String tokenJson = gson.toJson(newToken, AccessToken.class);
            Log.d(TAG, "Access token to save");

            GeneralUtils.writeFile("NetatmoTokenFilePath", mContext.getFilesDir(), "NetatmoToken.txt", tokenJson);
            startTemperatureChangeChecker();
        } else {
            thermostatDisconnected();
        }

        return rootView;
    }

    /**
     * Renders an account reply. It hides the syncing indicator, re-enables both switches, refills
     * the spinner names, picks the station at position and its first module, then chooses the
     * connected or disconnected view and a mode layout. An account with no stations ends in the
     * disconnected view.
     */
    private void updateUI(ApiResponse netatmoAccount, int position) {
        Log.d(TAG, "setupNetatmo");
        mCurrentNetatmoAccount = netatmoAccount;

        syncingText(false);
        mAwaySwitch.setEnabled(true);
        mFrostGuardSwitch.setEnabled(true);

        if (netatmoAccount.getBody().getStations().size() > 0) {
            List<Station> stationList = netatmoAccount.getBody().getStations();
            mStationNameList.clear();
            for (Station station : stationList) {
                mStationNameList.add(station.getStationName());
            }

            mDeviceAdapter.notifyDataSetChanged();

            // The spinner selection is reused across refreshes. A refresh with fewer stations
            // moves it to the last one, as the spinner does. The first module of the station is
            // the one shown and controlled; a station without modules shows as disconnected.
            if (position >= stationList.size()) {
                position = stationList.size() - 1;
                mSelectedPosition = position;
            }
            mCurrentDevice = netatmoAccount.getBody().getStations().get(position);
            if (mCurrentDevice.getModules().isEmpty()) {
                thermostatDisconnected();
                return;
            }
            mCurrentModule = mCurrentDevice.getModules().get(0);

            // Cutoff in epoch seconds 20 hours back: 3600 × 1000 × 20 = 72,000,000 ms, which fits
            // in an int. At a clock of 1,000,000,000,000 ms the cutoff is 999,928,000 s.
            long currentTimeInSeconds = (System.currentTimeMillis() - (3600 * 1000 * 20)) / 1000;
            // lastPlugSeen is treated as seconds and scaled to milliseconds with a long factor
            // before building the Date.
            Date stationLastUpdateTime = new Date(mCurrentDevice.getLastPlugSeen() * 1000L);
            String lastCommText = "Last Communication with Server: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(stationLastUpdateTime);
            mLastCommunicationText.setText(lastCommText);

            //Update Netatmo thermostat values
            //Access update time is within the last 20 hours
            if (mCurrentModule.getLastThermSeen() > currentTimeInSeconds) {
                thermostatConnected();

                // Shown with one decimal in the default locale, so 19.46 reads "19.5".
                double currentTemp = mCurrentModule.getMeasured().getCurrentTemp();
                mCurrentTempText.setText(String.format("%.1f", currentTemp));

                if (mCurrentModule.getSetpoint() != null) {
                    // Modes are matched with contains in this order, so the first listed word
                    // found in the mode string decides the layout; away and hg both seed
                    // mSetpointTemp with 21.0.
                    String currentMode = mCurrentModule.getSetpoint().getMode();
                    if (currentMode.contains("program")) {
                        setProgramUI();
                    } else if (currentMode.contains("away")) {
                        mSetpointTemp = 21.0;
                        setAwayUI();
                    } else if (currentMode.contains("hg")) {
                        mSetpointTemp = 21.0;
                        setFrostGuardUI();
                    } else if (currentMode.contains("manual")) {
                        setManualUI();
                    } else if (currentMode.contains("off")) {
                        mAwaySwitch.setChecked(false);
                        mFrostGuardSwitch.setChecked(false);
                        mSetpointModeText.setText("Currently in off mode");

                        // From off, temp_up steps 6.5 to 7.0 and shows "7.0" with mode manual;
                        // temp_down does not accept off at all.
                        mSetpointTemp = 6.5;
                        mSetpointTempText.setText("OFF");
                    } else if (currentMode.contains("max")) {
                        mAwaySwitch.setChecked(false);
                        mFrostGuardSwitch.setChecked(false);
                        mSetpointModeText.setText("Currently in max mode");

                        // temp_up does not accept max; temp_down from max steps 30.5 to 30.0 and
                        // shows "30.0".
                        mSetpointTemp = 30.5;
                        mSetpointTempText.setText("MAX");

                    }
                } else {
                    // With no set point in the reply, the layout follows the switches' current
                    // checked state, falling back to program.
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
        } else {
            thermostatDisconnected();
        }
    }

    /**
     * Shows the syncing indicator and asks the client for account data; with a null token no
     * request is sent.
     */
    private void getThermostatsData(AccessToken newToken) {
        syncingText(true);

        if (newToken != null) {
            mNetatmoClient.getThermostatsData(newToken, new NetatmoCallback() {

                @Override
                public void onThermostatsData(ApiResponse netatmoAccount) {
                    // The reply is applied only while the fragment is attached; otherwise, or with
                    // a null reply, the disconnected view and a failure toast are shown.
                    if (netatmoAccount != null && isAdded()) {
                        Log.d(TAG, "NetatmoAccount: " + netatmoAccount.getStatus());
                        mCurrentNetatmoAccount = netatmoAccount;
                        updateUI(mCurrentNetatmoAccount, mSelectedPosition);
                    } else {
                        thermostatDisconnected();

                        Toast.makeText(mContext, "Failed to access Netatmo account.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSetThermPoint(StatusResponse status) {

                }

                @Override
                public void onAccessToken(AccessToken accessToken) {

                }

            });
        }
    }

    @Override
    public void onClick(View v) {
        // A token is loaded on each click; when none is available, every control falls back to the
        // disconnected view.
        final AccessToken newToken = mNetatmoClient.loadAccessToken();

        if (newToken != null) {
            switch (v.getId()) {
                case R.id.temp_up:
                    // Raises the target only in manual, off or program mode; away gets a toast,
                    // and other modes such as hg or max do nothing.
                    if (mCurrentModule.getSetpoint() != null) {
                        if (mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("manual")
                                || mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("off")
                                || mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("program")) {

                            if (mSetpointTemp < 30.5) {
                                syncingText(true);

                                // Worked steps: 29.5 becomes 30.0 and shows "30.0" with mode
                                // manual. 30.0 becomes 30.5, which passes 30.0, so the text reads
                                // MAX, the value is clamped back to 30.0 and the local mode
                                // becomes max.
                                mSetpointTemp = mSetpointTemp + 0.5;
                                if (mSetpointTemp > 30.0) {
                                    mSetpointTempText.setText("MAX");
                                    mSetpointTemp = 30.0;
                                    mCurrentModule.getSetpoint().setMode("max");
                                } else {
                                    mSetpointTempText.setText(String.format("%.1f", mSetpointTemp));
                                    mCurrentModule.getSetpoint().setMode("manual");
                                }


                                long pressTime = System.currentTimeMillis();
                                // This is a local set to 0 on each press, so pressTime minus it is
                                // the current epoch millisecond count. That is far above 20000, so
                                // the else branch runs on every press.
                                long mLastClickTime = 0;
                                if (pressTime - mLastClickTime <= 20000) {
                                    Log.d(TAG, "Increasing mSetpointTemp to: " + mSetpointTemp);
                                } else {
                                    Log.d(TAG, "pressTime: " + pressTime + ", mLastClickTime: " + mLastClickTime);
                                    // Created without a looper argument, so it binds to the looper
                                    // of the thread running onClick, which is the main thread.
                                    mMultiClickHandler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {// handle message
                                            if (!false) {
                                                Log.d(TAG, "temp_up pressed: " + mSetpointTemp);
                                                // The request reads mSetpointTemp when the message
                                                // fires, not when the button was pressed, and sends
                                                // mode manual with no end time. A success reloads
                                                // the token and fetches data again.
                                                mNetatmoClient.setThermPoint(newToken, mCurrentDevice.getStationId(), mCurrentModule.getModuleId(), "manual", null, mSetpointTemp, new NetatmoCallback() {
                                                    @Override
                                                    public void onSetThermPoint(StatusResponse status) {
                                                        syncingText(false);

                                                        if (status != null) {
                                                            Log.d(TAG, "temp_up onSetThermPoint: " + status.getStatus());
                                                            final AccessToken newToken = mNetatmoClient.loadAccessToken();
                                                            getThermostatsData(newToken);
                                                        } else {
                                                            Toast.makeText(mContext, "Failed to update Netatmo device", Toast.LENGTH_SHORT).show();
                                                            // On failure the text reverts to the module's stored
                                                            // set point, while mSetpointTemp keeps the stepped
                                                            // value.
                                                            mSetpointTempText.setText(String.format("%.1f", mCurrentModule.getSetpoint().getTemperature()));
                                                        }
                                                    }

                                                    @Override
                                                    public void onThermostatsData(ApiResponse netatmoAccount) {

                                                    }

                                                    @Override
                                                    public void onAccessToken(AccessToken accessToken) {

                                                    }

                                                });
                                            }
                                        }
                                    };

                                    Message message = new Message();
                                    // Each press queues its own message 20000 ms later. Three
                                    // quick presses from 20.0 therefore send three requests, each
                                    // carrying the value current when it fires, such as 21.5 if no
                                    // refresh changed it meanwhile.
                                    mMultiClickHandler.sendMessageDelayed(message, 20000); // send message with 20s latency
                                }

                            }
                        } else if (mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("away")) {
                            Toast.makeText(mContext, "Thermostat is currently set to Away Mode", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "Failed to retrieve thermostat Set Point. Please wait a moment then try again.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.temp_down:
                    // Lowers the target only in manual, max or program mode; away gets a toast,
                    // while off and hg do nothing.
                    if (mCurrentModule.getSetpoint() != null) {
                        if (mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("manual")
                                || mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("max")
                                || mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("program")) {

                            if (mSetpointTemp > 6.5) {
                                syncingText(true);

                                // Worked steps: 7.5 becomes 7.0 and shows "7.0". 7.0 becomes 6.5,
                                // which is below 7.0, so the text reads OFF and the 6.5 guard
                                // above blocks further presses.
                                mSetpointTemp = mSetpointTemp - 0.5;

                                if (mSetpointTemp < 7.0) {
                                    mSetpointTempText.setText("OFF");
                                    mCurrentModule.getSetpoint().setMode("off");
                                } else {
                                    mSetpointTempText.setText(String.format("%.1f", mSetpointTemp));
                                }
                                mCurrentModule.getSetpoint().setMode("manual");

                                long pressTime = System.currentTimeMillis();
                                long mLastClickTime = 0;
                                if (pressTime - mLastClickTime <= 20000) {
                                    Log.d(TAG, "Decreasing mSetpointTemp to: " + mSetpointTemp);
                                } else {
                                    mMultiClickHandler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {// handle message
                                            if (!false) {
                                                Log.d(TAG, "temp_down pressed: " + mSetpointTemp);
                                                // Same deferred request as temp_up, sending the
                                                // value held when the message fires.
                                                mNetatmoClient.setThermPoint(newToken, mCurrentDevice.getStationId(), mCurrentModule.getModuleId(), "manual", null, mSetpointTemp, new NetatmoCallback() {
                                                    @Override
                                                    public void onSetThermPoint(StatusResponse status) {
                                                        syncingText(false);

                                                        if (status != null) {
                                                            Log.d(TAG, "temp_down onSetThermPoint: " + status.getStatus());
                                                            final AccessToken newToken = mNetatmoClient.loadAccessToken();
                                                            getThermostatsData(newToken);
                                                        } else {
                                                            Toast.makeText(mContext, "Failed to update Netatmo device", Toast.LENGTH_SHORT).show();
                                                            mSetpointTempText.setText(String.format("%.1f", mCurrentModule.getSetpoint().getTemperature()));
                                                        }
                                                    }

                                                    @Override
                                                    public void onThermostatsData(ApiResponse netatmoAccount) {

                                                    }

                                                    @Override
                                                    public void onAccessToken(AccessToken accessToken) {

                                                    }

                                                });
                                            }
                                        }
                                    };

                                    Message message = new Message();
                                    mMultiClickHandler.sendMessageDelayed(message, 20000); // send message with 20s latency
                                }

                            }
                        } else if (mCurrentModule.getSetpoint().getMode().equalsIgnoreCase("away")) {
                            Toast.makeText(mContext, "Thermostat is currently set to Away Mode", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "Failed to retrieve thermostat Set Point. Please wait a moment then try again.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.away_switch:
                    String awaystatus = "away";
                    //Return to manual mode
                    Double temp = null;
                    // The Switch has already toggled when onClick runs, so isChecked is the new
                    // state. Checked sends away with no temperature; unchecked sends manual with
                    // the module's measured program temperature.
                    if (!mAwaySwitch.isChecked()) {
                        awaystatus = "manual";

                        temp = mCurrentModule.getMeasured().getProgramTemp();
                    }

                    syncingText(true);
                    // Both switches stay disabled until the callback re-enables them, so no second
                    // mode change can start from either switch while this one is pending.
                    mAwaySwitch.setEnabled(false);
                    mFrostGuardSwitch.setEnabled(false);

                    Log.d(TAG, "away_switch pressed");
                    mNetatmoClient.setThermPoint(newToken, mCurrentDevice.getStationId(), mCurrentModule.getModuleId(), awaystatus, null, temp, new NetatmoCallback() {
                        @Override
                        public void onSetThermPoint(StatusResponse status) {

                            syncingText(false);
                            mAwaySwitch.setEnabled(true);
                            mFrostGuardSwitch.setEnabled(true);

                            if (status != null) {
                                Log.d(TAG, "away_switch onSetThermPoint: " + status.getStatus());
                                final AccessToken newToken = mNetatmoClient.loadAccessToken();
                                getThermostatsData(newToken);
                            } else {
                                Toast.makeText(mContext, "Failed to update Netatmo device", Toast.LENGTH_SHORT).show();
                                if (mCurrentModule.getSetpoint() != null) {
                                    mSetpointTempText.setText(String.format("%.1f", mCurrentModule.getSetpoint().getTemperature()));
                                }
                                // After a failed request the switch is flipped back to its state
                                // before the click.
                                resetAwaySwitch();
                            }
                        }

                        @Override
                        public void onThermostatsData(ApiResponse netatmoAccount) {

                        }

                        @Override
                        public void onAccessToken(AccessToken accessToken) {

                        }

                    });
                    break;
                case R.id.frostguard_switch:
                    String hgstatus = "hg";
                    //Return to manual mode
                    Double tempHG = null;
                    // Mirrors the away switch with mode hg: checked sends hg without a
                    // temperature, unchecked returns to manual at the program temperature.
                    if (!mFrostGuardSwitch.isChecked()) {
                        hgstatus = "manual";

                        tempHG = mCurrentModule.getMeasured().getProgramTemp();
                    }

                    syncingText(true);
                    mAwaySwitch.setEnabled(false);
                    mFrostGuardSwitch.setEnabled(false);

                    Log.d(TAG, "frostguard_switch pressed");
                    mNetatmoClient.setThermPoint(newToken, mCurrentDevice.getStationId(), mCurrentModule.getModuleId(), hgstatus, null, tempHG, new NetatmoCallback() {
                        @Override
                        public void onSetThermPoint(StatusResponse status) {
                            syncingText(false);
                            mAwaySwitch.setEnabled(true);
                            mFrostGuardSwitch.setEnabled(true);

                            if (status != null) {
                                Log.d(TAG, "frostguard_switch onSetThermPoint: " + status.getStatus());
                                AccessToken newToken = mNetatmoClient.loadAccessToken();
                                getThermostatsData(newToken);
                            } else {
                                Toast.makeText(mContext, "Failed to update Netatmo device", Toast.LENGTH_SHORT).show();
                                if (mCurrentModule.getSetpoint() != null) {
                                    mSetpointTempText.setText(String.format("%.1f", mCurrentModule.getSetpoint().getTemperature()));
                                }
                                // After a failed request the frost-guard switch is flipped back to
                                // its state before the click.
                                resetFrostGuardSwitch();
                            }
                        }

                        @Override
                        public void onThermostatsData(ApiResponse netatmoAccount) {

                        }

                        @Override
                        public void onAccessToken(AccessToken accessToken) {

                        }

                    });
                    break;
            }
        } else {
            thermostatDisconnected();
        }

    }

    /**
     * Inverts the checked state, which undoes a click whose request failed.
     */
    private void resetAwaySwitch() {
        if (mAwaySwitch.isChecked()) {
            mAwaySwitch.setChecked(false);
        } else {
            mAwaySwitch.setChecked(true);
        }
    }

    private void resetFrostGuardSwitch() {
        if (mFrostGuardSwitch.isChecked()) {
            mFrostGuardSwitch.setChecked(false);
        } else {
            mFrostGuardSwitch.setChecked(true);
        }
    }

    /**
     * Hides both control areas and shows the disconnected text. It also hides the syncing
     * indicator, so the screen does not stay in a pending state.
     */
    private void thermostatDisconnected() {
        syncingText(false);
        mControlsView.setVisibility(View.GONE);
        mStatesView.setVisibility(View.GONE);
        mThermostatsDisconnectedText.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of thermostatDisconnected, except that the syncing indicator is left to the caller.
     */
    private void thermostatConnected() {
        mControlsView.setVisibility(View.VISIBLE);
        mStatesView.setVisibility(View.VISIBLE);
        mThermostatsDisconnectedText.setVisibility(View.GONE);
    }

    /**
     * Switches the indicator and mUpdated together, so mUpdated is false exactly while a request
     * is shown as pending.
     */
    private void syncingText(boolean syncing) {
        if (syncing) {
            mSyncingText.setVisibility(View.VISIBLE);
            mUpdated = false;
        } else {
            mSyncingText.setVisibility(View.GONE);
            mUpdated = true;
        }
    }

    /**
     * Program layout: clears both switches and takes the target from the module's measured program
     * temperature.
     */
    private void setProgramUI() {
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(false);
        mSetpointModeText.setText("Program mode");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.grey_color));

        mSetpointTemp = mCurrentModule.getMeasured().getProgramTemp();
        mSetpointTempText.setText(String.format("%.1f", mSetpointTemp));
    }

    /**
     * Away layout: the mode text becomes a tap target that opens NetatmoTimePickerFragment for
     * away. The picker is handed this fragment, which exposes onReturnTimeSet.
     */
    private void setAwayUI() {
        mAwaySwitch.setChecked(true);
        mFrostGuardSwitch.setChecked(false);
        mSetpointModeText.setText("Thermostat is on AWAY mode until changed");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.netatmo_orange));
        mSetpointModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetatmoTimePickerFragment newFragment = NetatmoTimePickerFragment.newInstance("away", NetatmoFragment_old.this);
                newFragment.show(getActivity().getFragmentManager(), "timePicker");
            }
        });
    }

    /**
     * Frost-guard layout: same tap target as the away layout, but it opens the picker for hg.
     */
    private void setFrostGuardUI() {
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(true);
        mSetpointModeText.setText("Thermostat is on FROST-GUARD mode until changed");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.netatmo_orange));
        mSetpointModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetatmoTimePickerFragment newFragment = NetatmoTimePickerFragment.newInstance("hg", NetatmoFragment_old.this);
                newFragment.show(getActivity().getFragmentManager(), "timePicker");
            }
        });
    }

    /**
     * Manual layout: the target comes from the set point, or from the program temperature when
     * there is none. Values under 7.0 display OFF, so 6.5 shows OFF and 7.0 shows "7.0".
     */
    private void setManualUI() {
        mAwaySwitch.setChecked(false);
        mFrostGuardSwitch.setChecked(false);
        mSetpointModeText.setText("Currently in manual mode");
        mSetpointModeText.setTextColor(getResources().getColor(R.color.grey_color));

        if (mCurrentModule.getSetpoint() != null) {
            mSetpointTemp = mCurrentModule.getSetpoint().getTemperature();
            if (mSetpointTemp < 7.0) {
                mSetpointTempText.setText("OFF");
            } else {
                mSetpointTempText.setText(String.format("%.1f", mSetpointTemp));
            }
        } else {
            mSetpointTemp = mCurrentModule.getMeasured().getProgramTemp();
            if (mSetpointTemp < 7.0) {
                mSetpointTempText.setText("OFF");
            } else {
                mSetpointTempText.setText(String.format("%.1f", mSetpointTemp));
            }
        }
    }

    /**
     * Loads a token through the client and runs a single data fetch; later fetches come from
     * successful set-point replies.
     */
    private void startTemperatureChangeChecker() {
        final AccessToken newToken = mNetatmoClient.loadAccessToken();
        getThermostatsData(newToken);
    }

    @Override
    public void onHUBParamsUpdate(HubParams hubParams, boolean hubConnected) {
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");
    }

    /**
     * Sends the picked return time as the end time of the current mode, taken from whichever
     * switch is checked; with neither checked the mode is an empty string.
     */
    public void onReturnTimeSet(long unixReturnTime) {
        final AccessToken newToken = mNetatmoClient.loadAccessToken();

        if (newToken != null) {
            syncingText(true);
            String awaystatus = "";
            if (mAwaySwitch.isChecked()) {
                awaystatus = "away";
            } else if (mFrostGuardSwitch.isChecked()) {
                awaystatus = "hg";
            }

            Log.d(TAG, "setReturnHomeTime");
            // mSetpointTemp goes along as the temperature; a success fetches data again, and a
            // failure restores the stored set-point text.
            mNetatmoClient.setThermPoint(newToken, mCurrentDevice.getStationId(), mCurrentModule.getModuleId(), awaystatus, unixReturnTime, mSetpointTemp, new NetatmoCallback() {
                @Override
                public void onSetThermPoint(StatusResponse status) {

                    syncingText(false);

                    if (status != null) {
                        Log.d(TAG, "setReturnHomeTime onSetThermPoint: " + status.getStatus());
                        final AccessToken newToken = mNetatmoClient.loadAccessToken();
                        getThermostatsData(newToken);
                    } else {
                        Toast.makeText(mContext, "Failed to update Netatmo device", Toast.LENGTH_SHORT).show();
                        if (mCurrentModule.getSetpoint() != null) {
                            mSetpointTempText.setText(String.format("%.1f", mCurrentModule.getSetpoint().getTemperature()));
                        }
                    }
                }

                @Override
                public void onThermostatsData(ApiResponse netatmoAccount) {

                }

                @Override
                public void onAccessToken(AccessToken accessToken) {

                }

            });
        } else {
            Toast.makeText(mContext, "Failed to retrieve account access. Please wait a moment then try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the dialog once as indeterminate and not cancelable, then reuses it, showing it
     * again only when hidden. Hiding dismisses it only while it is showing.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Updating...", true, false);
                Log.d(TAG, "Showing progress dialog");
            } else if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            Log.d(TAG, "Dismissing progress dialog");
        }
    }

}
