/*
 * Shows a lights-and-sockets screen with three images, each opening a device screen through the
 * host activity, or showing a toast when the hub has no matching devices. The host must implement
 * OnFragmentInteractionListener, which onAttach checks. onCreateView takes a HubParams snapshot
 * from GeneralUtils, and the click handlers read that snapshot; onHUBParamsUpdate replaces it when
 * the host passes newer params. onDestroy dismisses any progress dialog and drops the listener.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link LightsSocketsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LightsSocketsFragment extends BaseFragment {
    /** Entry tag for logging purposes */
    private static final String TAG = "LightsSocketsFragment";

    /** Ref to callback listener of this fragment */
    private OnFragmentInteractionListener mListener;

    /** Context ref */
    private Context mContext;

    /** Ref to the page's title */
    private TextView mTVScreenTitle;

    /**
     * Created in onCreateView. onDestroy removes mRunnable from it, so a runnable posted here is
     * cancelled only if it is stored in mRunnable.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private boolean mUpdated = false;
    /**
     * Params the click handlers test. Set in onCreateView and replaced by onHUBParamsUpdate.
     */
    private HubParams mHubParams;
    /**
     * Created on the first request to show it and reused after that.
     */
    private ProgressDialog mProgressDialog;

    public LightsSocketsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment
     */
    public static LightsSocketsFragment newInstance() {
        // Takes no arguments, so the fragment carries no bundle; all its data comes from
        // GeneralUtils when the view is created.
        LightsSocketsFragment fragment = new LightsSocketsFragment();
        return fragment;
    }

    /**
     * Shows or hides the single "Updating..." dialog. Repeating a call with the same flag does
     * nothing extra: a showing dialog is not shown again, and a hidden or never-created one is not
     * dismissed.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (mProgressDialog == null) {
                // Indeterminate and not cancelable, so the user cannot close it with back; only a
                // call with false closes it.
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener. Otherwise the cast fails and is
            // rethrown with the host's name, so the crash shows which activity lacks it.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for building the progress dialog later.
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_lightssockets, container, false);

        mTVScreenTitle = (TextView) v.findViewById(R.id.screen_title);
        ImageView imgLights = (ImageView) v.findViewById(R.id.img_lights);
        ImageView imgHue = (ImageView) v.findViewById(R.id.img_hue);
        ImageView imgSengled = (ImageView) v.findViewById(R.id.img_sengled);
        mTVScreenTitle.setText(R.string.lightssockets_screen);

        mHandler = new Handler();
        // Snapshot taken once per view. The click handlers below read this copy, and
        // onHUBParamsUpdate in this class replaces it with the updated params.
        mHubParams = GeneralUtils.getHubParams();

        imgLights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty device list shows a toast instead of opening a screen that would have
                // nothing to list.
                if (mHubParams.getDeviceDetails().isEmpty()) {
                    Toast.makeText(getActivity(), "No devices available", Toast.LENGTH_LONG).show();
                } else {
                    SmartDevicesFragment sdf = new SmartDevicesFragment();
                    sdf = sdf.newInstance();
                    // The host performs the navigation; this fragment only builds the target
                    // fragment.
                    mListener.onFragmentInteraction(sdf);
                }
            }
        });

        imgHue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHubParams.getPhilipsHue().size() > 0) {
                    PhilipsHueFragment hueFragment = new PhilipsHueFragment();
                    hueFragment = hueFragment.newInstance();
                    mListener.onFragmentInteraction(hueFragment);
                } else {
                    Toast.makeText(getActivity(), "No Philips Hue devices found", Toast.LENGTH_LONG).show();
                }
            }
        });

        imgSengled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sengledAccessToken = mHubParams.getSengledAccessToken();
                // Only a non-empty Sengled access token opens the Sengled screen.
                if (!sengledAccessToken.equalsIgnoreCase("")) {
                    SengledFragment sengledFragment = new SengledFragment();
                    sengledFragment = sengledFragment.newInstance();
                    mListener.onFragmentInteraction(sengledFragment);
                } else {
                    Toast.makeText(getActivity(), "No Sengled devices found", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Return v which is the inflated xml
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancels anything pending under mRunnable, then closes the dialog so it does not outlive
        // the host window.
        mHandler.removeCallbacks(mRunnable);
        showProgressDialog(false);
        super.onDestroy();
        // Cleared after super so no later callback can reach the host.
        mListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared again on detach, the last lifecycle step, so the fragment keeps no reference to
        // a host it has left.
        mListener = null;
    }

    @Override
    /**
     * Update fragment params
     */
    public void onHUBParamsUpdate(HubParams hubParams, boolean updated) {
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");
        // The updated flag is ignored. The new params take effect on the next tap, without
        // redrawing the view.
        mHubParams = hubParams;
    }
}
