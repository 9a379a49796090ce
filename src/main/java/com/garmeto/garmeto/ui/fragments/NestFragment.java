/*
 * Shows and controls the thermostats of a Nest account. fetchData registers a global-update
 * listener with the NestAPI; on each update it stores the structures, picks the structure and the
 * thermostat chosen by the two spinners, and redraws the screen through updateViews. Taps on the
 * controls send a new target temperature, HVAC mode or away state back through the API and change
 * the labels at once, without waiting for the next update. The callbacks share the selected
 * positions, mStructure, mThermostat and mTemperature. onCreate must obtain mNest before
 * onCreateView binds the views and adapters and starts listening, and onDestroy removes the
 * listener.
 */
package com.garmeto.garmeto.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.TemperatureUnit;
import com.garmeto.garmeto.hub.model.HubParams;
import com.caltanix.sdk.GlobalUpdate;
import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;
import com.caltanix.sdk.NestListener;

import java.util.ArrayList;

/**
 * onAttach throws unless the host context implements OnFragmentInteractionListener, so only such
 * activities can host this fragment.
 */
public class NestFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "NestFragment";

    /**
     * Holds only the thermostats of the selected structure and is rebuilt on every update;
     * mThermostatListPosition indexes into this filtered list, not into the update's full list.
     */
    private ArrayList<Thermostat> mThermostatList = new ArrayList();
    private ArrayList<Structure> mStructureList = new ArrayList<>();
    /**
     * These two name lists back the spinner adapters, which are built over these exact objects, so
     * they are cleared and refilled in place and never reassigned.
     */
    private ArrayList<String> mSiteNameList = new ArrayList();
    private ArrayList<String> mThermostatNameList = new ArrayList();

    // The temperature mode, either Celsius or Fahrenheit.
    private TemperatureUnit mTemperature = TemperatureUnit.CELSIUS;

    /**
     * Set in onDestroy and onDetach and cleared in onAttach; the toast helpers check it, because
     * getActivity() returns null once the fragment is detached.
     */
    private boolean mDestroyed = false;

    private OnFragmentInteractionListener mListener;
    private Spinner mSelectSiteSpinner;
    private ArrayAdapter<String> mSiteAdapter;
    private Spinner mSelectThermostatSpinner;
    private ArrayAdapter<String> mThermostatAdapter;
    private Context mContext;


    // The views.
    private View mControlsView;
    private View mStatesView;
    private View mThermostatView;
    private View mSingleControlContainer;
    private View mRangeControlContainer;
    private View mOffControlContainer;
    private View mOfflineControlContainer;
    private TextView mNoThermostatsText;
    private TextView mCurrentTempText;
    private TextView mAmbientTempText;
    private TextView mAmbientTitleText;
    private Button mStructureAway;
    private TextView mCurrentCoolTempText;
    private TextView mCurrentHeatTempText;
    private TextView mHeatButton;
    private TextView mCoolButton;
    private TextView mRangeButton;
    private TextView mOffButton;
    private TextView mTVScreenTitle;

    /**
     * The current selection, set by the update listener or restored from saved state; updateViews
     * and onClick do nothing until both are non-null.
     */
    private Structure mStructure;
    private Thermostat mThermostat;
    private NestAPI mNest;
    /**
     * The listener fetchData last registered; the next call and onDestroy remove it.
     */
    private NestListener.GlobalListener mGlobalListener;
    /**
     * Both positions are written by the spinner callbacks and read by the update listener each
     * time an update arrives, so a change takes effect on the next update.
     */
    private int mStructureListPosition;
    private int mThermostatListPosition;


    /**
     * Registers a listener with the Nest API in place of the previous one. This runs from
     * onCreateView and again on every site or thermostat spinner selection.
     */
    private void fetchData() {
        // Add a listener for global updates.
        NestListener.GlobalListener previousListener = mGlobalListener;
        // The listener reads the position fields when each update arrives, not when it is
        // registered.
        mGlobalListener = new NestListener.GlobalListener() {
            @Override
            public void onUpdate(GlobalUpdate update) {
                // With no structures only a toast is shown, and the spinners and controls keep
                // whatever they showed before.
                if (update.getStructures() == null) {
                    noStructuresAvailable();
                } else {
                    // Store the structures, pick the selected one and then populate the list views.
                    mStructureList.clear();
                    mStructureList = update.getStructures();
                    // The selected structure is looked up by spinner position, so the site
                    // spinner's order must match the order of the update's structure list, which
                    // updateSpinnerViews keeps.
                    mStructure = update.getStructures().get(mStructureListPosition);

                    if (mStructure.getThermostats() == null) {
                        noThermostatsAvailableForStructure();
                    } else {
                        mControlsView.setVisibility(View.VISIBLE);
                        mStatesView.setVisibility(View.VISIBLE);
                        mNoThermostatsText.setVisibility(View.GONE);

                        mThermostatList.clear();
                        // Keeps each thermostat whose device id appears in the structure's id
                        // list, in the order of the update's list. Example: the update holds A, B,
                        // C and the structure lists [C, A], giving [A, C], so spinner position 1
                        // selects C.
                        for (Thermostat thermostat : update.getThermostats()) {
                            for (String id : mStructure.getThermostats()) {
                                if (thermostat.getDeviceId().equals(id)) {
                                    mThermostatList.add(thermostat);
                                }
                            }
                        }

                        // mThermostatListPosition must index into the filtered list. It is reset
                        // to 0 whenever a different site is selected. A site whose ids match no
                        // thermostat is shown like one without thermostat ids.
                        if (mThermostatList.size() > 0) {
                            mThermostat = mThermostatList.get(mThermostatListPosition);
                        } else {
                            noThermostatsAvailableForStructure();
                            return;
                        }
                        updateViews();
                    }
                }
            }
        };
        // The new listener is added before the previous one is removed; on the first call
        // previousListener is still null.
        mNest.addGlobalListener(mGlobalListener);
        mNest.removeGlobalListener(previousListener);
    }

    public static NestFragment newInstance() {
        NestFragment fragment = new NestFragment();
        return fragment;
    }

    /**
     * Only a long toast; nothing on screen is hidden or cleared.
     */
    private void noStructuresAvailable() {
        showLongToast("No sites found for your nest account.");
    }

    /**
     * Still refills the site names so another site can be picked, puts a single placeholder entry
     * in the thermostat spinner, and hides the controls and states in favour of the no-thermostats
     * text.
     */
    private void noThermostatsAvailableForStructure() {
        mSiteNameList.clear();

        for (Structure st : mStructureList) {
            mSiteNameList.add(st.getName());
        }

        mSiteAdapter.notifyDataSetChanged();

        mThermostatNameList.clear();
        mThermostatNameList.add("No thermostats found");
        mThermostatAdapter.notifyDataSetChanged();
        mControlsView.setVisibility(View.GONE);
        mStatesView.setVisibility(View.GONE);
        mNoThermostatsText.setVisibility(View.VISIBLE);
    }

    /**
     * Each of the four mode helpers disables exactly the button of the mode now active and enables
     * the other three, so the current mode cannot be chosen again.
     */
    private void setCoolModeButtonStates() {
        mHeatButton.setEnabled(true);
        mCoolButton.setEnabled(false);
        mRangeButton.setEnabled(true);
        mOffButton.setEnabled(true);
    }

    private void setHeatModeButtonStates() {
        mHeatButton.setEnabled(false);
        mCoolButton.setEnabled(true);
        mRangeButton.setEnabled(true);
        mOffButton.setEnabled(true);
    }

    private void setOffModeButtonStates() {
        mHeatButton.setEnabled(true);
        mCoolButton.setEnabled(true);
        mRangeButton.setEnabled(true);
        mOffButton.setEnabled(false);
    }

    private void setRangeModeButtonStates() {
        mHeatButton.setEnabled(true);
        mCoolButton.setEnabled(true);
        mRangeButton.setEnabled(false);
        mOffButton.setEnabled(true);
    }

    /**
     * Goes through runOnUiThread so it can be called from the API's completion callbacks as well
     * as from click handlers; the toast uses the context captured in onCreate.
     */
    private void showLongToast(final String label) {
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, label, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Same as showLongToast, but with a short display duration.
     */
    private void showToast(final String label) {
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, label, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Celsius is shown with one decimal, e.g. 21.46 becomes "21.5°C"; the Fahrenheit value is
     * integral, so %d prints it whole, e.g. "71°F".
     */
    private void updateAmbientTempTextView() {
        String temp;

        if (mTemperature == TemperatureUnit.CELSIUS) {
            temp = String.format("%.1f\u00B0C", mThermostat.getAmbientTemperatureC());
            mAmbientTempText.setText(temp);
        } else {
            temp = String.format("%d\u00B0F", mThermostat.getAmbientTemperatureF());
            mAmbientTempText.setText(temp);
        }
    }

    /**
     * Chooses the background by comparing the ambient temperature with the range: above the high
     * target gives the cool drawable, below the low target gives the heat drawable, and anything
     * inside the range, bounds included, gives the off drawable.
     */
    private void updateRangeControlView() {
        int resId;
        String targetLowTemp;
        String targetHighTemp;

        if (mTemperature == TemperatureUnit.CELSIUS) {
            double c_targetlow = mThermostat.getTargetTemperatureLowC();
            double c_targethigh = mThermostat.getTargetTemperatureHighC();
            double c_ambient = mThermostat.getAmbientTemperatureC();

            // Example: low 19.0, high 24.0. Ambient 25.0 gives 24.0 - 25.0 < 0, so cool; ambient
            // 18.0 gives 19.0 - 18.0 > 0, so heat; ambient 21.0 matches neither test, so off.
            if (c_targethigh - c_ambient < 0) {
                resId = R.drawable.nest_cool_thermostat_drawable;
            } else if (c_targetlow - c_ambient > 0) {
                resId = R.drawable.nest_heat_thermostat_drawable;
            } else {
                resId = R.drawable.nest_off_thermostat_drawable;
            }

            targetLowTemp = String.format("%.1f\u00B0C", c_targethigh);
            targetHighTemp = String.format("%.1f\u00B0C", c_targetlow);

            mCurrentHeatTempText.setText(targetLowTemp);
            mCurrentCoolTempText.setText(targetHighTemp);

            mThermostatView.setBackgroundResource(resId);
        } else {
            long f_targetlow = mThermostat.getTargetTemperatureLowF();
            long f_targethigh = mThermostat.getTargetTemperatureHighF();
            long f_ambient = mThermostat.getAmbientTemperatureF();

            // Same tests as the Celsius branch, done on whole-degree Fahrenheit values.
            if (f_targethigh - f_ambient < 0) {
                resId = R.drawable.nest_cool_thermostat_drawable;
            } else if (f_targetlow - f_ambient > 0) {
                resId = R.drawable.nest_heat_thermostat_drawable;
            } else {
                resId = R.drawable.nest_off_thermostat_drawable;
            }

            targetLowTemp = String.format("%d\u00B0F", f_targethigh);
            targetHighTemp = String.format("%d\u00B0F", f_targetlow);

            mCurrentHeatTempText.setText(targetLowTemp);
            mCurrentCoolTempText.setText(targetHighTemp);

            mThermostatView.setBackgroundResource(resId);
        }
    }

    /**
     * Decides the single-setpoint display. Away or auto-away overrides everything. Otherwise the
     * heat drawable appears only in heat mode with the target above ambient, and the cool drawable
     * only in cool mode with the target below ambient.
     */
    private void updateSingleControlView() {
        int resId;

        if (mTemperature == TemperatureUnit.CELSIUS) {
            double c_targetTemp = mThermostat.getTargetTemperatureC();
            double c_ambient_temp = mThermostat.getAmbientTemperatureC();
            double c_ambientOffset = c_targetTemp - c_ambient_temp;
            String away = mStructure.getAway();
            String hvacMode = mThermostat.getHvacMode();
            // getAway() must not be null here, since equals is called on it; hvacMode, by
            // contrast, is compared from the literal side, so a null mode simply counts as neither
            // heating nor cooling.
            boolean structureIsAway = away.equals("away") || away.equals("auto-away");
            boolean heating = "heat".equals(hvacMode) && c_ambientOffset > 0;
            // Example: mode heat, target 22.0 and ambient 20.5 give an offset of 1.5 > 0, so
            // heating. An equal target and ambient give an offset of 0, which is neither heating
            // nor cooling, so the off drawable is used.
            boolean cooling = "cool".equals(hvacMode) && c_ambientOffset < 0;

            if (structureIsAway) {
                resId = R.drawable.nest_off_thermostat_drawable;
                // While away the label shows the away text instead of a target temperature.
                mCurrentTempText.setText(R.string.thermostat_away);
                mThermostatView.setBackgroundResource(resId);
            } else {
                if (heating) {
                    resId = R.drawable.nest_heat_thermostat_drawable;
                } else if (cooling) {
                    resId = R.drawable.nest_cool_thermostat_drawable;
                } else {
                    resId = R.drawable.nest_off_thermostat_drawable;
                }

                String tempLabel = String.format("%.1f\u00B0C", c_targetTemp);
                mCurrentTempText.setText(tempLabel);
                mThermostatView.setBackgroundResource(resId);
            }
        } else {
            long f_targetTemp = mThermostat.getTargetTemperatureF();
            long f_ambient_temp = mThermostat.getAmbientTemperatureF();
            long f_ambientOffset = f_targetTemp - f_ambient_temp;
            String away = mStructure.getAway();
            String hvacMode = mThermostat.getHvacMode();
            boolean structureIsAway = away.equals("away") || away.equals("auto-away");
            // Same decision in Fahrenheit: mode cool, target 70 and ambient 73 give an offset of
            // -3 < 0, so cooling.
            boolean heating = "heat".equals(hvacMode) && f_ambientOffset > 0;
            boolean cooling = "cool".equals(hvacMode) && f_ambientOffset < 0;

            if (structureIsAway) {
                resId = R.drawable.nest_off_thermostat_drawable;
                mCurrentTempText.setText(R.string.thermostat_away);
                mThermostatView.setBackgroundResource(resId);
            } else {
                if (heating) {
                    resId = R.drawable.nest_heat_thermostat_drawable;
                } else if (cooling) {
                    resId = R.drawable.nest_cool_thermostat_drawable;
                } else {
                    resId = R.drawable.nest_off_thermostat_drawable;
                }

                String tempLabel= String.format("%d\u00B0F", f_targetTemp);
                mCurrentTempText.setText(tempLabel);
                mThermostatView.setBackgroundResource(resId);
            }
        }
    }

    /**
     * Rebuilds both name lists in the same order as mStructureList and mThermostatList, so a
     * spinner position is also the list index the update listener uses.
     */
    private void updateSpinnerViews(){
        mSiteNameList.clear();

        for (Structure st : mStructureList) {
            mSiteNameList.add(st.getName());
        }

        mSiteAdapter.notifyDataSetChanged();

        mThermostatNameList.clear();

        for (Thermostat th_st : mThermostatList){
            mThermostatNameList.add(th_st.getName());
        }

        mThermostatAdapter.notifyDataSetChanged();
    }

    /**
     * Reads all four range targets once, then changes one of them by 0.5 °C or 1 °F according to
     * the tapped arrow. It sends the new value through the API and updates the matching label
     * immediately. Example: a low target of 20.0 °C becomes 20.5 °C on cool-up.
     */
    private void updateTempRange(View view) {
        String nestId = mThermostat.getDeviceId();
        long f_targethigh = mThermostat.getTargetTemperatureHighF();
        long f_targetlow = mThermostat.getTargetTemperatureLowF();
        double c_targethigh = mThermostat.getTargetTemperatureHighC();
        double c_targetlow = mThermostat.getTargetTemperatureLowC();


        // A view id other than these four changes nothing.
        switch (view.getId()) {
            case R.id.temp_cool_up:
                if (mTemperature == TemperatureUnit.CELSIUS) {
                    c_targetlow += 0.5;
                    mNest.thermostats.setTargetTemperatureLowC(nestId, c_targetlow);
                    String label = String.format("%.1f\u00B0C", c_targetlow);
                    mCurrentCoolTempText.setText(label);
                } else {
                    f_targetlow += 1;
                    mNest.thermostats.setTargetTemperatureLowF(nestId, f_targetlow);
                    String label = String.format("%d\u00B0F", f_targetlow);
                    mCurrentCoolTempText.setText(label);
                }
                break;

            case R.id.temp_cool_down:
                if (mTemperature == TemperatureUnit.CELSIUS) {
                    c_targetlow -= 0.5;
                    mNest.thermostats.setTargetTemperatureLowC(nestId, c_targetlow);
                    String label = String.format("%.1f\u00B0C", c_targetlow);
                    mCurrentCoolTempText.setText(label);
                } else {
                    f_targetlow -= 1;
                    mNest.thermostats.setTargetTemperatureLowF(nestId, f_targetlow);
                    String label = String.format("%d\u00B0F", f_targetlow);
                    mCurrentCoolTempText.setText(label);
                }
                break;

            case R.id.temp_heat_up:
                if (mTemperature == TemperatureUnit.CELSIUS) {
                    c_targethigh += 0.5;
                    mNest.thermostats.setTargetTemperatureHighC(nestId, c_targethigh);
                    String label = String.format("%.1f\u00B0C", c_targethigh);
                    mCurrentHeatTempText.setText(label);
                } else {
                    f_targethigh += 1;
                    mNest.thermostats.setTargetTemperatureHighF(nestId, f_targethigh);
                    String label = String.format("%d\u00B0F", f_targethigh);
                    mCurrentHeatTempText.setText(label);
                }
                break;

            case R.id.temp_heat_down:
                if (mTemperature == TemperatureUnit.CELSIUS) {
                    c_targethigh -= 0.5;
                    mNest.thermostats.setTargetTemperatureHighC(nestId, c_targethigh);
                    String label = String.format("%.1f\u00B0C", c_targethigh);
                    mCurrentHeatTempText.setText(label);
                } else {
                    f_targethigh -= 1;
                    mNest.thermostats.setTargetTemperatureHighF(nestId, f_targethigh);
                    String label = String.format("%d\u00B0F", f_targethigh);
                    mCurrentHeatTempText.setText(label);
                }
                break;
        }
    }


    /**
     * Adopts the thermostat's own scale on every updateViews call, so a scale chosen by tapping
     * lasts only until the next global update. A scale other than "C" or "F" (any case) leaves
     * mTemperature unchanged, and a null scale cannot be handled because equalsIgnoreCase is
     * called on it.
     */
    private void updateThermostatScale() {
        String tempScale;

        tempScale = mThermostat.getTemperatureScale();

        if (tempScale.equalsIgnoreCase("C")) {
            mTemperature = TemperatureUnit.CELSIUS;
        } else if (tempScale.equalsIgnoreCase("F")) {
            mTemperature = TemperatureUnit.FAHRENHEIT;
        }
    }

    /**
     * An online thermostat gets its away label, its temperatures and exactly one of the single,
     * range or off containers. An offline one hides all of these and shows only the offline
     * container with the off background.
     */
    private void updateThermostatViews() {
        if (mThermostat.isOnline()) {
            Log.d(TAG, "[updateThermostatViews] nest currently online: " + mThermostat.isOnline());

            mStructureAway.setVisibility(View.VISIBLE);
            mCurrentTempText.setVisibility(View.VISIBLE);
            mAmbientTitleText.setVisibility(View.VISIBLE);
            mAmbientTempText.setVisibility(View.VISIBLE);
            mOfflineControlContainer.setVisibility(View.GONE);

            String mode = mThermostat.getHvacMode();
            String away = mStructure.getAway();

            // The raw away state is shown in upper case, e.g. "auto-away" becomes "AUTO-AWAY".
            mStructureAway.setText(away.toUpperCase());

            int singleControlVisibility;
            int rangeControlVisibility;
            int offControlVisibility;

            // Away or auto-away forces the single control even when the mode is heat-cool or off,
            // and updateSingleControlView then shows the away text.
            boolean structureIsAway = away.equals("away") || away.equals("auto-away");
            if (structureIsAway) {
                updateSingleControlView();
                singleControlVisibility = View.VISIBLE;
                rangeControlVisibility = View.GONE;
                offControlVisibility = View.GONE;
            } else {
                if ("heat-cool".equals(mode)) {
                    updateRangeControlView();
                    singleControlVisibility = View.GONE;
                    rangeControlVisibility = View.VISIBLE;
                    offControlVisibility = View.GONE;
                } else if ("off".equals(mode)) {
                    mCurrentTempText.setText(R.string.thermostat_off);
                    mThermostatView.setBackgroundResource(R.drawable.nest_off_thermostat_drawable);
                    singleControlVisibility = View.GONE;
                    rangeControlVisibility = View.GONE;
                    offControlVisibility = View.VISIBLE;
                } else {
                    updateSingleControlView();
                    singleControlVisibility = View.VISIBLE;
                    rangeControlVisibility = View.GONE;
                    offControlVisibility = View.GONE;
                }
            }

            mSingleControlContainer.setVisibility(singleControlVisibility);
            mRangeControlContainer.setVisibility(rangeControlVisibility);
            mOffControlContainer.setVisibility(offControlVisibility);

            int currentMode;

            // The mode must be non-null, since a switch on a null String throws. An unrecognised
            // mode maps to -1, which leaves the four mode buttons in whatever state they already
            // had.
            switch (mode) {
                case "heat":
                    currentMode = 0;
                    break;
                case "cool":
                    currentMode = 1;
                    break;
                case "heat-cool":
                    currentMode = 2;
                    break;
                case "off":
                    currentMode = 3;
                    break;
                default:
                    currentMode = -1;
                    break;
            }

            switch (currentMode) {
                case 0:
                    setHeatModeButtonStates();
                    break;

                case 1:
                    setCoolModeButtonStates();
                    break;

                case 2:
                    setRangeModeButtonStates();
                    break;

                case 3:
                    setOffModeButtonStates();
                    break;

                default:
                    break;
            }
        } else {
            Log.d(TAG, "[updateThermostatViews] nest currently offline: " + mThermostat.isOnline());

            // Offline leaves the mode buttons' enabled states as they were.
            mStructureAway.setVisibility(View.GONE);
            mCurrentTempText.setVisibility(View.GONE);
            mAmbientTitleText.setVisibility(View.GONE);
            mAmbientTempText.setVisibility(View.GONE);
            mSingleControlContainer.setVisibility(View.GONE);
            mRangeControlContainer.setVisibility(View.GONE);
            mOffControlContainer.setVisibility(View.GONE);
            mOfflineControlContainer.setVisibility(View.VISIBLE);
            mThermostatView.setBackgroundResource(R.drawable.nest_off_thermostat_drawable);
        }
    }

    /**
     * A utility method to update the view with thermostat data.
     */
    private void updateViews() {
        Log.d(TAG, "[updateViews] mStructure = " + mStructure + ", mThermostat = " + mThermostat);

        // Only update when both the structure and the thermostat are known.
        if (mStructure != null && mThermostat != null) {
            // The scale must be settled before the ambient text and the thermostat views format
            // their temperatures, and the spinner lists are refreshed first.
            updateSpinnerViews();
            updateThermostatScale();
            updateAmbientTempTextView();
            updateThermostatViews();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // mDestroyed is cleared here so that toasts work again when the fragment is
            // reattached.
            mListener = (OnFragmentInteractionListener) context;
            mDestroyed = false;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Handles the controls (down arrow, up arrow, temperature scale, HVAC mode buttons, etc.) for
     * changing the thermostat temperature and mode or the structure "Away" state.
     *
     * @param view The current view
     */
    @Override
    public void onClick(View view) {
        if (mThermostat == null || mStructure == null) {
            // there has to be a thermostat and a structure in order to change anything,
            // don't do anything
            return;
        }

        String nestId = mThermostat.getDeviceId();
        String hvacMode = mThermostat.getHvacMode();
        String away = mStructure.getAway();
        long f_target = mThermostat.getTargetTemperatureF();
        double c_target = mThermostat.getTargetTemperatureC();
        String label;

        if (mTemperature == TemperatureUnit.CELSIUS) {
            mThermostat.getTargetTemperatureC();
        } else {
            mThermostat.getTargetTemperatureF();
        }

        switch (view.getId()) {
            // Only away, auto-away and home are toggled; any other state returns without calling
            // the API. The label changes before the request, and a failure is only logged, so the
            // label is not put back.
            case R.id.structure_away_btn:
                // Toggles the structure's "Away" state and updates the button label right away.
                String targetAway;
                if ("auto-away".equals(away) || "away".equals(away)) {
                    targetAway = "home";
                    mStructureAway.setText(R.string.away_state_home);
                } else if ("home".equals(away)) {
                    targetAway = "away";
                    mStructureAway.setText(R.string.away_state_away);
                } else {
                    return;
                }

                mNest.structures.setAway(mStructure.getStructureId(), targetAway, new com.caltanix.sdk.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(getClass().getSimpleName(), "Successfully set away state.");
                    }

                    @Override
                    public void onFailure(com.caltanix.sdk.NestException error) {
                        Log.d(getClass().getSimpleName(), "Failed to set away state: " + error.getMessage());
                    }
                });
                break;

            // Steps the single target by 0.5 °C or 1 °F. The label is set before the request is
            // sent, e.g. 21.0 °C becomes "20.5°C" at once.
            case R.id.temp_down:
                if (mTemperature == TemperatureUnit.CELSIUS) {
                    c_target -= 0.5;
                    label = String.format("%.1f\u00B0C", c_target);
                    mCurrentTempText.setText(label);
                    mNest.thermostats.setTargetTemperatureC(mThermostat.getDeviceId(), c_target);
                } else {
                    f_target -= 1;
                    label = String.format("%d\u00B0F", f_target);
                    mCurrentTempText.setText(label);
                    mNest.thermostats.setTargetTemperatureF(mThermostat.getDeviceId(), f_target);
                }
                break;

            case R.id.temp_up:
                if (mTemperature == TemperatureUnit.CELSIUS) {
                    c_target += 0.5;
                    label = String.format("%.1f\u00B0C", c_target);
                    mCurrentTempText.setText(label);
                    mNest.thermostats.setTargetTemperatureC(mThermostat.getDeviceId(), c_target);
                } else {
                    f_target += 1;
                    label = String.format("%d\u00B0F", f_target);
                    mCurrentTempText.setText(label);
                    mNest.thermostats.setTargetTemperatureF(mThermostat.getDeviceId(), f_target);
                }
                break;

            // Tapping any of the three temperature labels toggles the display scale for the whole
            // screen.
            case R.id.current_temp:
            case R.id.current_cool_temp:
            case R.id.current_heat_temp:
                // toggle temperature scale
                if (mTemperature == TemperatureUnit.CELSIUS) {
                    mTemperature = TemperatureUnit.FAHRENHEIT;
                } else {
                    mTemperature = TemperatureUnit.CELSIUS;
                }

                // Not updateViews(), which sets the thermostat's own scale back.
                updateAmbientTempTextView();
                updateThermostatViews();
                break;

            case R.id.temp_cool_up:
            case R.id.temp_cool_down:
            case R.id.temp_heat_up:
            case R.id.temp_heat_down:
                // Range arrows act only in heat-cool mode; in off mode a toast asks the user to
                // turn the device on, and in any other mode the tap is silently ignored.
                if ("heat-cool".equals(hvacMode)) {
                    updateTempRange(view);
                } else if ("off".equals(hvacMode)) {
                    Log.d(getClass().getSimpleName(), "Cannot set temperature when HVAC mode is off.");
                    showLongToast("Please first turn on the nest");
                }
                break;

            case R.id.heat_button:
                // The button states change only in onSuccess, so a failed request leaves the old
                // mode's buttons and shows a toast instead. The same pattern holds for the other
                // three mode buttons.
                mNest.thermostats.setHVACMode(nestId, "heat", new com.caltanix.sdk.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        showLongToast("Switched to HEAT mode successfully");
                        setHeatModeButtonStates();
                    }

                    @Override
                    public void onFailure(com.caltanix.sdk.NestException error) {
                        showLongToast("Unable to switch to HEAT mode. Please check that this mode is available on your nest device.");
                    }
                });
                break;

            case R.id.cool_button:
                mNest.thermostats.setHVACMode(nestId, "cool", new com.caltanix.sdk.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        showLongToast("Switched to COOL mode successfully");
                        setCoolModeButtonStates();
                    }

                    @Override
                    public void onFailure(com.caltanix.sdk.NestException error) {
                        showLongToast("Unable to switch to COOL mode. Please check that this mode is available on your nest device.");
                    }
                });
                break;

            case R.id.range_button:
                mNest.thermostats.setHVACMode(nestId, "heat-cool", new com.caltanix.sdk.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        showLongToast("Switched to HEAT•COOL mode successfully");
                        setRangeModeButtonStates();
                    }

                    @Override
                    public void onFailure(com.caltanix.sdk.NestException error) {
                        showLongToast("Unable to switch to HEAT•COOL mode. Please check that this mode is available on your nest device.");
                    }
                });
                break;

            case R.id.off_button:
                mNest.thermostats.setHVACMode(nestId, "off", new com.caltanix.sdk.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        showLongToast("Switched to OFF mode successfully");
                        setOffModeButtonStates();
                    }

                    @Override
                    public void onFailure(com.caltanix.sdk.NestException error) {
                        showLongToast("Unable to switch to OFF mode. Please check that this mode is available on your nest device.");
                    }
                });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must be App, and mNest has to be set here because onCreateView
        // calls fetchData, which uses it straight away.
        App app = (App) getActivity().getApplicationContext();
        mContext = getContext();
        mNest = app.nestApi;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nest, container, false);

        mSelectSiteSpinner = view.findViewById(R.id.select_site_spinner);
        mSelectThermostatSpinner = view.findViewById(R.id.select_thermostat_spinner);
        mControlsView = view.findViewById(R.id.controls_view);
        mStatesView = view.findViewById(R.id.states_view);
        mThermostatView = view.findViewById(R.id.thermostat_view);
        mSingleControlContainer = view.findViewById(R.id.single_control);
        mRangeControlContainer = view.findViewById(R.id.range_control);
        mOffControlContainer = view.findViewById(R.id.off_control);
        mOfflineControlContainer = view.findViewById(R.id.offline_control);

        mNoThermostatsText = (TextView) view.findViewById(R.id.no_thermostats_text);
        mCurrentTempText = (TextView) view.findViewById(R.id.current_temp);
        mAmbientTempText = (TextView) view.findViewById(R.id.ambient_temp);
        mAmbientTitleText = (TextView) view.findViewById(R.id.ambient_title);
        mStructureAway = (Button) view.findViewById(R.id.structure_away_btn);
        mCurrentCoolTempText = (TextView) view.findViewById(R.id.current_cool_temp);
        mCurrentHeatTempText = (TextView) view.findViewById(R.id.current_heat_temp);
        mHeatButton = (TextView) view.findViewById(R.id.heat_button);
        mCoolButton = (TextView) view.findViewById(R.id.cool_button);
        mRangeButton = (TextView) view.findViewById(R.id.range_button);
        mOffButton = (TextView) view.findViewById(R.id.off_button);

        mTVScreenTitle = (TextView) view.findViewById(R.id.screen_title);
        mTVScreenTitle.setText(R.string.nest_screen);

        if (savedInstanceState != null) {
            // Restore the thermostat and structure from the saved state.
            mThermostat = savedInstanceState.getParcelable("thermostat_key");
            mStructure = savedInstanceState.getParcelable("structure_key");
            updateViews();
        }

        // The adapter wraps mSiteNameList itself, so the later clear-and-fill plus
        // notifyDataSetChanged is all the spinner needs to refresh.
        mSiteAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mSiteNameList);
        mSiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSelectSiteSpinner.setAdapter(mSiteAdapter);
        mSelectSiteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // A new site resets the thermostat position to 0, because the old index may not
                // exist in the new site's filtered list, and then registers a fresh listener.
                mStructureListPosition = position;
                mThermostatListPosition = 0;
                fetchData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mThermostatAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mThermostatNameList);
        mThermostatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSelectThermostatSpinner.setAdapter(mThermostatAdapter);
        mSelectThermostatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the thermostat index changes; the site position stays, and the next update
                // picks the thermostat at this index from the filtered list.
                mThermostatListPosition = position;
                fetchData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // All fourteen controls share onClick, which tells them apart by view id.
        view.findViewById(R.id.structure_away_btn).setOnClickListener(this);
        view.findViewById(R.id.current_temp).setOnClickListener(this);
        view.findViewById(R.id.current_heat_temp).setOnClickListener(this);
        view.findViewById(R.id.current_cool_temp).setOnClickListener(this);
        view.findViewById(R.id.temp_up).setOnClickListener(this);
        view.findViewById(R.id.temp_down).setOnClickListener(this);
        view.findViewById(R.id.temp_cool_up).setOnClickListener(this);
        view.findViewById(R.id.temp_cool_down).setOnClickListener(this);
        view.findViewById(R.id.temp_heat_up).setOnClickListener(this);
        view.findViewById(R.id.temp_heat_down).setOnClickListener(this);
        view.findViewById(R.id.heat_button).setOnClickListener(this);
        view.findViewById(R.id.cool_button).setOnClickListener(this);
        view.findViewById(R.id.range_button).setOnClickListener(this);
        view.findViewById(R.id.off_button).setOnClickListener(this);

        // Both positions start at 0, so the first update picks the first structure and its first
        // matching thermostat.
        mStructureListPosition = 0;
        mThermostatListPosition = 0;

        // Start listening to nest updates.
        fetchData();

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener fetchData registered last, so no further updates reach views that
        // are gone.
        mNest.removeGlobalListener(mGlobalListener);
        mListener = null;
        mDestroyed = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the same state as onDestroy, so toast requests made after detaching are dropped.
        mListener = null;
        mDestroyed = true;
    }

    public void onHUBParamsUpdate(HubParams hubParams) {
        // Only logs; the hub parameters are not used.
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");
    }
}
