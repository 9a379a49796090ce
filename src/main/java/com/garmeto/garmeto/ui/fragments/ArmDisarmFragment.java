/*
 * Lets the user arm the hub for chosen zones or disarm it, and shows the state stored in
 * GeneralUtils.getHubParams(). The button sends a disarm request when the system state is 1, and
 * otherwise an arm request, but only if the zone adapter reports an armed zone. Each request is
 * turned into JSON with Gson, published through MqttHandler, and backed by a progress dialog and a
 * 20-second timeout. When onHUBParamsUpdate runs it sets mUpdated, cancels the timeout, closes the
 * dialog and redraws; if it has not run by then, the timeout shows a failure toast and redraws
 * from the stored params.
 */
package com.garmeto.garmeto.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.ZoneAdapter;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.messages.ZoneEntry;
import com.garmeto.garmeto.hub.messages.ZonesRequest;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.model.ZoneDetails;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class ArmDisarmFragment extends BaseFragment {

    private static final String TAG = "ArmDisarmFragment";

    private Context mContext;

    private OnFragmentInteractionListener mListener;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private ZoneAdapter mZoneListAdapter;

    private TextView mTVScreenTitle;
    private TextView mTVSystemStatusTitleText;

    private ImageButton mArmDisarmButton;

    /**
     * mHandler and mRunnable hold only the latest timeout; a new request replaces mRunnable, and
     * removeCallbacks cancels that one.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    private App mApplication;
    /**
     * Cleared when a request is sent and set by onHUBParamsUpdate; the timeout acts only while it
     * is still false.
     */
    private boolean mUpdated = false;

    private ProgressDialog mProgressDialog;

    public static ArmDisarmFragment newInstance() {
        ArmDisarmFragment fragment = new ArmDisarmFragment();
        return fragment;
    }

    public ArmDisarmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (App)getActivity().getApplicationContext();
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_armdisarm, container, false);

        // UI stuff
        mTVScreenTitle = (TextView) view.findViewById(R.id.screen_title);
        mTVSystemStatusTitleText = (TextView) view.findViewById(R.id.sys_status_title_text);
        mArmDisarmButton = (ImageButton) view.findViewById(R.id.btn_armdisarm);

        mTVScreenTitle.setText(R.string.armdisarm_screen);

        mHandler = new Handler();

        // set intial status
        HubParams hubParams = GeneralUtils.getHubParams();
        // The label and button image start from the stored params, before any update arrives.
        setArmDisarmUIState(hubParams);

        mArmDisarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // System state 1 makes the button disarm; any other value makes it arm.
                if ( GeneralUtils.getHubParams().getSystemState() == 1 ) {
                    disarmSystemRequest();
                } else {
                    // if no zone selected, display toast.  If a zone is selected, officially send the arm request
                    if (mZoneListAdapter.hasArmedZone() == true) {
                        armSystemRequest();
                    } else {
                        Toast.makeText(mContext, "Please first select a zone to arm", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Display zones for arming/disarming
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.zone_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);
        // With a limit of 0 for view type 0, no row views of that type are kept for reuse.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // The adapter gets the zones and the system state, which it uses to show each zone's arm
        // choice.
        mZoneListAdapter = new ZoneAdapter(hubParams.getZones(), hubParams.getSystemState());
        mRecyclerView.setAdapter(mZoneListAdapter);

        for ( ZoneDetails zoneDetail : hubParams.getZones() ){
            Log.d(TAG, "ZoneRequest added to recycler view: " + zoneDetail.getZoneName());
        }

        return view;
    }

    private void setArmDisarmUIState(HubParams hubParams) {
        if ( hubParams.isSystemActive() ) {
            mTVSystemStatusTitleText.setText("System is Armed");
            mArmDisarmButton.setBackgroundResource(R.drawable.disarmbtn);
        } else {
            mTVSystemStatusTitleText.setText("System is Disarmed");
            mArmDisarmButton.setBackgroundResource(R.drawable.armbtn);
        }
    }

    public void armSystemRequest() {
        // spinning wheel while the arm request is sent
        mProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Arming system...", true,false);

        // create zones json object for arming
        List<ZoneDetails> currZones = mZoneListAdapter.getZones();
        List<ZoneEntry> zoneRequests = new ArrayList<>();

        // Every zone in the adapter is sent with its name and its state as a string, not only the
        // armed ones.
        for ( ZoneDetails ctz : currZones ) {
            ZoneEntry zoneRequest = new ZoneEntry();
            zoneRequest.setZoneName(ctz.getZoneName());
            zoneRequest.setZoneState(String.valueOf(ctz.getZoneState()));
            Log.d(TAG, "zoneRequest: " + zoneRequest.getZoneName());
            zoneRequests.add(zoneRequest);
        }

        // send request to arm
        ZonesRequest request = new ZonesRequest();
        request.setTask("arm");
        request.setZoneRequests(zoneRequests);
        Gson gson = new Gson();
        String reqStr = gson.toJson(request);

        // send request
        MqttHandler.getInstance(getActivity()).publish(reqStr);

        // Cleared before the timeout is posted, so only an update that arrives after this request
        // can stop the failure toast.
        mUpdated = false;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mUpdated && mContext != null) {
                    Log.d(TAG, "Arming request timed out!");
                    Toast.makeText(mContext, "Could not arm system", Toast.LENGTH_SHORT).show();

                    // refresh the UI with the current state so the user can try again
                    HubParams hubParams = GeneralUtils.getHubParams();
                    // Calling onHUBParamsUpdate with the stored params also closes the dialog and
                    // resets the button for another try.
                    onHUBParamsUpdate(hubParams, true);
                }
            }
        };
        // 20000 ms, so the request fails after 20 seconds without an update.
        mHandler.postDelayed(mRunnable, 20000L);
    }

    public void disarmSystemRequest() {
        // spinning wheel while the disarm request is sent
        mProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Disarming system...", true,false);

        // send request
        ZonesRequest request = new ZonesRequest();
        // A disarm request carries only the task and no zone list.
        request.setTask("disarm");
        Gson gson = new Gson();
        String reqStr = gson.toJson(request);
        MqttHandler.getInstance(getActivity()).publish(reqStr);

        mUpdated = false;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mUpdated && mContext != null) {
                    Log.d(TAG, "Disarming request timed out!");
                    Toast.makeText(mContext, "Could not disarm system", Toast.LENGTH_SHORT).show();

                    // refresh the UI with the current state so the user can try again
                    HubParams hubParams = GeneralUtils.getHubParams();
                    onHUBParamsUpdate(hubParams, true);
                }
            }
        };
        mHandler.postDelayed(mRunnable, 20000L);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // message naming the context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onHUBParamsUpdate(HubParams hubParams, boolean bForce) {
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");

        // Any call, for a reply or for a forced redraw, counts as the answer and cancels the
        // pending timeout.
        mUpdated = true;
        mHandler.removeCallbacks(mRunnable);
        if ( mProgressDialog != null ) {
            mProgressDialog.dismiss();
        }

        // update UI
        setArmDisarmUIState(hubParams);

        for ( ZoneDetails zoneDetail : hubParams.getZones() ){
            Log.d(TAG, "onHUBParamsUpdate zone: " + zoneDetail.getZoneName());
        }
        // Passes the new zones and system state on to the adapter, so the rows match the hub.
        mZoneListAdapter.updateZones(hubParams.getZones(), hubParams.getSystemState());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout so that it cannot toast or redraw after the fragment is
        // destroyed, and closes the progress dialog that the reply or the timeout would close.
        mHandler.removeCallbacks(mRunnable);
        if ( mProgressDialog != null ) {
            mProgressDialog.dismiss();
        }
        mListener = null;
    }

    @Override
    public void onDetach() {
        // Only the listener is cleared here; the timeout and dialog are cleaned up in onDestroy.
        super.onDetach();
        mListener = null;
    }

}
