/*
 * Shows the user's Sengled bulbs in a list and lets them switch every bulb on or off at once, or
 * open a dialog for one bulb to change its switch, colour temperature and brightness. Devices are
 * fetched and changed through SengledClient, and the replies come back as DevicesEvent and
 * ControlResultEvent, which EventBus delivers on the main thread while the fragment is between
 * onStart and onStop. Each change is applied in place to the Property objects held in mDevices
 * after a Gson copy is saved in mCachedDevices, and only the changed properties are sent. A false
 * reply swaps mDevices back to that copy and rebuilds the list.
 */
package com.garmeto.garmeto.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.SengledAdapter;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.model.api.Device;
import com.garmeto.garmeto.model.api.DeviceList;
import com.garmeto.garmeto.model.api.Property;
import com.garmeto.garmeto.sengled.SengledClient;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SengledFragment extends BaseFragment {

    private static final String TAG = "SengledFragment";

    private OnFragmentInteractionListener mListener;
    private SengledClient mSengledClient;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SengledAdapter mSengledListAdapter;
    /**
     * Created on the first request and then reused, so repeated requests never stack several
     * progress dialogs.
     */
    private ProgressDialog mProgressDialog;
    public App mApplication;
    /**
     * The most recently opened bulb dialog. It is kept so that a reverted update can close it,
     * because its controls are bound to Property objects of the list that was just discarded.
     */
    private Dialog mSengledDialog;
    /**
     * The list from the last successful query, or the backup restored after a failed update. Its
     * Device objects are the ones the adapter shows, so edits made through the buttons or the
     * dialog change this list directly.
     */
    private DeviceList mDevices;
    private DeviceList mCachedDevices; // This will only be populated in order to keep a copy of mDevices in case the API call fails and we need to revert mDevices to the previous state
    private TextView mTVScreenTitle;

    public SengledFragment() {
        // Required empty public constructor
    }

    public static SengledFragment newInstance() {
        SengledFragment fragment = new SengledFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener, otherwise attaching fails with a
            // ClassCastException naming the context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (App)getActivity().getApplicationContext();
        mContext = getContext();
        // The client is built once per fragment instance and shared by the query and all control
        // requests.
        mSengledClient = new SengledClient(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_sengled, container, false);
        mTVScreenTitle = (TextView)fragmentView.findViewById(R.id.screen_title);
        mTVScreenTitle.setText(R.string.sengled_screen);
        Button allOnBtn = (Button)fragmentView.findViewById(R.id.btn_all_on);
        Button allOffBtn = (Button)fragmentView.findViewById(R.id.btn_all_off);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView =  (RecyclerView) fragmentView.findViewById(R.id.device_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);
        // A pool size of zero for view type 0 means rows scrolled off screen are dropped instead
        // of being recycled, so each row that is bound again gets a new view holder.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        ArrayList<Device> deviceList = new ArrayList<Device>();
        // The list starts with an empty adapter so the RecyclerView has something to draw before
        // the query reply arrives. The buttons then see zero devices and only show a toast.
        mSengledListAdapter = new SengledAdapter(deviceList, this);
        mRecyclerView.setAdapter(mSengledListAdapter);
        allOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Turn on all button pressed");
                int numChanged = 0;
                // This also catches the period before the first query reply, when the adapter
                // still holds the empty list.
                if (mSengledListAdapter.getDevices().size() == 0) {
                    showToast("No bulbs available to turn on.");
                    return;
                }
                // One request is sent per bulb. For example, with three bulbs of which two are
                // off, two requests go out and no toast appears. If all three are already on, no
                // request is sent and the "already turned on" toast is shown.
                for (Device device: mSengledListAdapter.getDevices()) {
                    final List<Property> updatePropertyList = new ArrayList<Property>();
                    for (Property property : device.getPropertyList()) {
                        if (property.getProperty().equalsIgnoreCase("switch")) {
                            if (property.getValue().equalsIgnoreCase("off")) {
                                // The backup has to be taken before setValue below, because after
                                // a query the adapter's Device objects are the same ones held in
                                // mDevices, and the edit would otherwise be in the copy too.
                                mCachedDevices = copyOfDevices();
                                property.setValue("on");
                                Log.d(TAG, "Set switch to on");
                                Property updateProperty = new Property();
                                updateProperty.setProperty(property.getProperty());
                                updateProperty.setValue(property.getValue());
                                // A separate Property carrying only the name and the new value is
                                // sent, so the request holds just the changed switch and not the
                                // bulb's other properties.
                                updatePropertyList.add(updateProperty);
                            }
                        }
                    }
                    if (updatePropertyList.isEmpty()) {
                        Log.d(TAG, "Device '" + device.getDeviceId() + "' already turned on so will ignore.");
                    } else {
                        sendControlRequest(device, updatePropertyList);
                        numChanged++;
                    }
                }
                // numChanged counts bulbs that got a request, not properties, so a toast appears
                // only when every listed bulb was already on.
                if (numChanged == 0) {
                    showToast("All bulbs already turned on.");
                }

            }
        });

        allOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Turn off all button pressed");
                int numChanged = 0;
                if (mSengledListAdapter.getDevices().size() == 0) {
                    showToast("No bulbs available to turn off.");
                    return;
                }
                // This mirrors the turn-on handler with the values swapped: only switches reading
                // "on" are flipped to "off" and sent, one request per bulb.
                for (Device device: mSengledListAdapter.getDevices()) {
                    final List<Property> updatePropertyList = new ArrayList<Property>();
                    for (Property property : device.getPropertyList()) {
                        if (property.getProperty().equalsIgnoreCase("switch")) {
                            if (property.getValue().equalsIgnoreCase("on")) {
                                mCachedDevices = copyOfDevices();
                                property.setValue("off");
                                Log.d(TAG, "Set switch to off");

                                Property updateProperty = new Property();
                                updateProperty.setProperty(property.getProperty());
                                updateProperty.setValue(property.getValue());
                                updatePropertyList.add(updateProperty);
                            }
                        }
                    }
                    if (updatePropertyList.isEmpty()) {
                        Log.d(TAG, "Device '" + device.getDeviceId() + "' already turned off so will ignore.");
                    } else {
                        sendControlRequest(device, updatePropertyList);
                        numChanged++;
                    }
                }

                if (numChanged == 0) {
                    showToast("All bulbs already turned off.");
                }
            }
        });

        // The query runs each time the view is created, so coming back to this screen reloads the
        // devices from the account.
        queryAll();

        return fragmentView;
    }

    /**
     * The progress dialog stays up until onQueryAllReturnedEvent receives the matching
     * DevicesEvent.
     */
    private void queryAll() {
        showProgressDialog(true);
        mSengledClient.queryDevices();
    }

    /**
     * A deep copy of mDevices, so the in-place changes made before a request leave the backup as it was.
     */
    private DeviceList copyOfDevices() {
        // The round trip through JSON builds new Device and Property objects. While mDevices is
        // still null, for example before any query has succeeded, Gson writes "null" and reads it
        // back as null, so the backup is null and a failed update has nothing to revert to.
        return new Gson().fromJson(new Gson().toJson(mDevices), DeviceList.class);
    }

    /**
     * Each call shows the shared progress dialog, and the first ControlResultEvent to come back
     * hides it. With several requests in flight, as after the turn-on button, the dialog can
     * therefore close before the last reply arrives.
     */
    private void sendControlRequest(final Device device, List<Property> changedPropertyList) {
        Log.d(TAG, "sendControlRequest propertyList: " + changedPropertyList.toString());
        showProgressDialog(true);
        mSengledClient.sendControlRequest(device, changedPropertyList);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop means replies that arrive while the
        // fragment is stopped are not handled here, and the progress dialog is not dismissed by
        // them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryAllReturnedEvent(SengledClient.DevicesEvent devicesEvent) {
        // The progress dialog is dismissed before the null check so that a failed query does not
        // leave the screen blocked.
        showProgressDialog(false);
        DeviceList devices = devicesEvent.getDeviceList();

        // A null list means the query failed. The current adapter and mDevices are kept, so the
        // screen keeps showing whatever was loaded before.
        if (devices == null) {
            Log.d(TAG, "Query all failed, unable to retrieve Sengled devices.");
            showToast("Failed to connect to Sengled account.");
            return;
        }
        mDevices = devices;
        // A new adapter is built over the returned Device objects rather than refreshing the old
        // one. The rows and mDevices share these objects from here on.
        mSengledListAdapter = new SengledAdapter(devices.getDevices(), this);
        mRecyclerView.setAdapter(mSengledListAdapter);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateControlReturnedEvent(SengledClient.ControlResultEvent controlResultEvent) {
        showProgressDialog(false);
        // A Boolean is used so that three outcomes can be told apart: null means no result came
        // back, false means the bulb refused the change, and true means it was applied.
        Boolean success = controlResultEvent.getSucceeded();

        Log.d(TAG, "onUpdateControlReturnedEvent: " + success);

        // In the null case the local edits are left in place and the backup is kept. Only an
        // explicit false reverts them.
        if (success == null) {
            Log.d(TAG, "Control request failed, unable to update.");
            showToast("Failed to update Sengled.");
        } else if (!success) {
            showToast("Sengled failed to update. Please check that it is online and try again.");
            // revert mDevices values
            if (mCachedDevices != null) {
                // Restoring swaps in the backup, whose objects are separate from those the old
                // rows and the open dialog were editing. The adapter is therefore rebuilt over it,
                // and the dialog is closed further down.
                mDevices = mCachedDevices;
                mSengledListAdapter = new SengledAdapter(mDevices.getDevices(), this);
                mRecyclerView.setAdapter(mSengledListAdapter);
                Log.d(TAG, "onUpdateControlReturnedEvent mDevices reset!!!");
                // Clearing the backup means a second false reply does not restore the same
                // snapshot again.
                mCachedDevices = null;
                if (mSengledDialog != null && mSengledDialog.isShowing()) {
                    mSengledDialog.dismiss();
                }
            }

        } else {
            showToast("Sengled updated successfully.");
        }
    }

    /**
     * A new Dialog replaces mSengledDialog on each call. Its widgets are filled from the given
     * device's properties, and each control's listener edits that Property in place and sends it
     * alone.
     */
    public void showSengledDialog(final Device device) {

        // Setup and initialise all GUI elements
        mSengledDialog = new Dialog(mContext);
        mSengledDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSengledDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSengledDialog.setContentView(R.layout.sengled_dialog);
        final Switch onOffSwitch = (Switch) mSengledDialog.findViewById(R.id.on_off_switch);
        final TextView title = (TextView) mSengledDialog.findViewById(R.id.dialog_title);
        final TextView colorTempValue = (TextView) mSengledDialog.findViewById(R.id.txt_color_temp_value);
        final SeekBar colorTempSeekBar = (SeekBar) mSengledDialog.findViewById(R.id.seek_color_temp);
        colorTempSeekBar.setMax(100);
        final TextView brightnessValue = (TextView) mSengledDialog.findViewById(R.id.txt_brightness_value);

        final SeekBar brightnessSeekBar = (SeekBar) mSengledDialog.findViewById(R.id.seek_brightness);
        colorTempSeekBar.setMax(100);

        if(device != null) {

            // This list is shared by every listener of this dialog. Each one clears it and adds a
            // single entry before sending, so a request carries only the most recent change.
            final List<Property> updatePropertyList = new ArrayList<Property>();

            for (final Property property : device.getPropertyList()) {
                // The "name" check is separate from the chain below, so a name property only sets
                // the title and never reaches the other branches.
                if (property.getProperty().equalsIgnoreCase("name")) {
                    title.setText(property.getValue());
                }
                if (property.getProperty().equalsIgnoreCase("switch")) {
                    // The switch is set before its listener is attached, so showing the current
                    // state does not send a request. A value other than "on" or "off" leaves the
                    // switch in its layout default.
                    if (property.getValue().equalsIgnoreCase("on")) {
                        onOffSwitch.setChecked(true);
                    } else if (property.getValue().equalsIgnoreCase("off")) {
                        onOffSwitch.setChecked(false);
                    }
                    onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The backup is taken from mDevices before the in-place edit. This
                            // Property belongs to the Device that was passed in, which after a
                            // query is the same object held in mDevices.
                            mCachedDevices = copyOfDevices(); // Maintain a backup of the status before the update
                            if(isChecked) {
                                property.setValue("on");
                            } else {
                                property.setValue("off");
                            }
                            Property updateProperty = new Property();
                            updateProperty.setProperty(property.getProperty());
                            updateProperty.setValue(property.getValue());
                            updatePropertyList.clear();
                            updatePropertyList.add(updateProperty);
                            sendControlRequest(device, updatePropertyList);
                        }
                    });

                    onOffSwitch.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            final int action = event.getAction();
                            try {
                                // Key down is ignored so that only the key-up of Enter or D-pad
                                // centre sends the switch's current state. Returning false lets
                                // the switch handle the key normally as well.
                                if (action == KeyEvent.ACTION_DOWN) {
                                    // Ignore key down events; act on the following key event only.
                                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                    mCachedDevices = copyOfDevices();  // A backup in case the update fails
                                    if (onOffSwitch.isChecked()) {
                                        property.setValue("on");
                                    } else {
                                        property.setValue("off");
                                    }
                                    Property updateProperty = new Property();
                                    updateProperty.setProperty(property.getProperty());
                                    updateProperty.setValue(property.getValue());
                                    updatePropertyList.clear();
                                    updatePropertyList.add(updateProperty);
                                    sendControlRequest(device, updatePropertyList);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return false;
                        }
                    });

                }
                 else if (property.getProperty().equalsIgnoreCase("colorTemperature")) {
                    // Integer.parseInt throws NumberFormatException if the value is not a whole
                    // number, which stops the dialog from being built. SeekBar clamps the progress
                    // itself: a value of 150 puts the bar at its maximum of 100.
                    colorTempSeekBar.setProgress(Integer.parseInt(property.getValue()));

                    int percentage = Integer.valueOf(property.getValue());

                    // Only the label is clamped here, mirroring the bar. For example, "150" shows
                    // "100%", "-5" shows "0%", and "40" shows "40%".
                    if (percentage < 0) {
                        colorTempValue.setText("0%");
                    } else if(percentage > 100) {
                        colorTempValue.setText("100%");
                    } else {
                        colorTempValue.setText(property.getValue()+"%");
                    }


                    colorTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The label follows the thumb while dragging, but no request is sent
                            // until the drag ends, so a drag produces one request rather than one
                            // per step.
                            colorTempValue.setText(String.valueOf(seekBar.getProgress()) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            seekBar.incrementProgressBy(1);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            Log.v(TAG, "On Stop Tracking: " + seekBar.getProgress());
                            // The backup is taken on release, just before the in-place edit. The
                            // progress value at release becomes the new colour temperature string
                            // that is sent.
                            mCachedDevices = copyOfDevices();
                            colorTempValue.setText(String.valueOf(seekBar.getProgress()) + "%");
                            property.setValue(String.valueOf(seekBar.getProgress()) );
                            Property updateProperty = new Property();
                            updateProperty.setProperty(property.getProperty());
                            updateProperty.setValue(property.getValue());
                            updatePropertyList.clear();
                            updatePropertyList.add(updateProperty);
                            sendControlRequest(device, updatePropertyList);

                        }
                    });

                    colorTempSeekBar.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            final int action = event.getAction();
                            try {
                                // This follows the same key rule as the switch: key down is
                                // skipped, and the key-up of Enter or D-pad centre sends the bar's
                                // current progress as the colour temperature.
                                if (action == KeyEvent.ACTION_DOWN) {
                                    // Ignore key down events; act on the following key event only.
                                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                    mCachedDevices = copyOfDevices();
                                    colorTempValue.setText(String.valueOf(colorTempSeekBar.getProgress()) + "%");
                                    property.setValue(String.valueOf(colorTempSeekBar.getProgress()));
                                    Property updateProperty = new Property();
                                    updateProperty.setProperty(property.getProperty());
                                    updateProperty.setValue(property.getValue());
                                    updatePropertyList.clear();
                                    updatePropertyList.add(updateProperty);
                                    sendControlRequest(device, updatePropertyList);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return false;
                        }
                    });
                }

                else if (property.getProperty().equalsIgnoreCase("brightness")) {
                    // This branch works like the colour temperature branch: a non-numeric value
                    // throws here, the bar clamps the value itself, and the label below is clamped
                    // to the range 0 to 100.
                    brightnessSeekBar.setProgress(Integer.parseInt(property.getValue()));

                    int percentage = Integer.valueOf(property.getValue());

                    if (percentage < 0) {
                        brightnessValue.setText("0%");
                    } else if(percentage > 100) {
                        brightnessValue.setText("100%");
                    } else {
                        brightnessValue.setText(property.getValue()+"%");
                    }
                    brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The label follows the drag, and only the release in
                            // onStopTrackingTouch sends a brightness request.
                            brightnessValue.setText(String.valueOf(seekBar.getProgress()) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            seekBar.incrementProgressBy(1);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            Log.v(TAG, "On Stop Tracking: " + seekBar.getProgress());
                            // The backup is taken before the brightness Property is overwritten
                            // with the bar's value at release.
                            mCachedDevices = copyOfDevices();
                            brightnessValue.setText(String.valueOf(seekBar.getProgress()) + "%");
                            property.setValue(String.valueOf(seekBar.getProgress()) );
                            Property updateProperty = new Property();
                            updateProperty.setProperty(property.getProperty());
                            updateProperty.setValue(property.getValue());
                            updatePropertyList.clear();
                            updatePropertyList.add(updateProperty);
                            sendControlRequest(device, updatePropertyList);

                        }
                    });

                    brightnessSeekBar.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            final int action = event.getAction();
                            try {
                                // Key down is skipped, and the key-up of Enter or D-pad centre
                                // sends the brightness bar's current progress.
                                if (action == KeyEvent.ACTION_DOWN) {
                                    // Ignore key down events; act on the following key event only.
                                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                    mCachedDevices = copyOfDevices();
                                    brightnessValue.setText(String.valueOf(brightnessSeekBar.getProgress()) + "%");
                                    property.setValue(String.valueOf(brightnessSeekBar.getProgress()));
                                    Property updateProperty = new Property();
                                    updateProperty.setProperty(property.getProperty());
                                    updateProperty.setValue(property.getValue());
                                    updatePropertyList.clear();
                                    updatePropertyList.add(updateProperty);
                                    sendControlRequest(device, updatePropertyList);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return false;
                        }
                    });
                }

            }

        } else {
            // A null device still gets an empty dialog shown below, with no listeners attached.
            Log.d(TAG, "No properties found for bulb");
        }

        mSengledDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        mSengledDialog.show();

    }

    private void showProgressDialog(boolean show) {
        if(show) {
            if (mProgressDialog == null) {
                // The dialog is indeterminate and not cancelable, so the user cannot dismiss it.
                // It stays until a reply calls this method with false.
                mProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Updating...", true, false);
                Log.d(TAG, "Showing progress dialog");
            } else if(!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            // The isShowing check makes extra dismiss calls harmless, for example when several
            // replies arrive after one request already hid the dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                Log.d(TAG, "Dismissing progress dialog");
            }
        }
    }

    private void showLongToast(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showToast(final String message) {
        // The toast is posted through the activity's UI thread, so this can be called from any
        // thread. It dereferences getActivity(), so the fragment must still be attached when it is
        // called.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
