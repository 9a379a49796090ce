/*
 * Shows a screen of thermostat images and opens the matching thermostat fragment when one is
 * tapped, or shows a toast when the hub has nothing to open. The host activity must implement
 * OnFragmentInteractionListener; onAttach checks this, and each click hands the new fragment to
 * that listener. Hub parameters are read once in onCreateView, and the click handlers only check
 * that snapshot. For the first image, if the initialisation flag is not yet set, a background
 * thread waits up to ten seconds for it. It then returns to the UI thread to dismiss the progress
 * dialog and either open the fragment or report failure.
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

public class TemperatureFragment extends BaseFragment {

    private static final String TAG = "TemperatureFragment";

    /**
     * Host activity, set in onAttach and cleared in onDetach and onDestroy; every image click
     * sends its fragment here.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Snapshot taken in onCreateView; the click handlers check its token and details list rather
     * than re-reading the store.
     */
    private HubParams mHubParams;

    private TextView mTVScreenTitle;

    /**
     * Shared by showProgressDialog and the first image's connect wait, which assigns a new dialog
     * here directly.
     */
    private ProgressDialog mProgressDialog;

    private Runnable mRunnable;

    private Handler mHandler;

    private boolean mUpdated = false;

    private Context mContext;


    public TemperatureFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments: the hub parameters are read from GeneralUtils when the view is built.
     */
    public static TemperatureFragment newInstance() {
        TemperatureFragment fragment = new TemperatureFragment();
        return fragment;
    }

    /**
     * Keeps a single dialog: it is created on the first show with mContext, shown again if hidden,
     * and dismissed only while showing, so repeated calls with the same value change nothing.
     * mContext is set in onCreate, so a show needs onCreate to have run.
     */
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the listener fails here, when the fragment is attached, rather than
            // at its first click.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_temperature, container, false);

        mTVScreenTitle = (TextView) rootView.findViewById(R.id.screen_title);
        ImageView ivNest = (ImageView) rootView.findViewById(R.id.img_nest);
        ImageView ivNetatmo = (ImageView) rootView.findViewById(R.id.img_netatmo);
        ImageView ivMomit = (ImageView) rootView.findViewById(R.id.img_momit);

        // The third image is hidden, so its click listener below cannot be tapped while the view
        // stays hidden.
        ivMomit.setVisibility(View.GONE);

        mTVScreenTitle.setText(R.string.temperature_screen);

        mHandler = new Handler();
        mHubParams = GeneralUtils.getHubParams();

        ivNest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A token equal to the text NULL, in any letter case, counts as no thermostat and
                // only a toast is shown.
                if (mHubParams.getNestToken().equalsIgnoreCase("NULL")) {
                    Toast.makeText(getActivity(), "No nest thermostats found",
                            Toast.LENGTH_LONG).show();
                } else {
                    Log.d(TAG, "mHubParams.getNestToken(): " + mHubParams.getNestToken());

                    // The flag defaults to false, so a flag that was never stored counts as not
                    // yet initialised.
                    final boolean nestInitialised = GeneralUtils.getBoolean("NestInitialised", false);

                    if (!nestInitialised) {

                        Log.d(TAG, "Initialization not finished");

                        // The dialog is indeterminate and not cancelable, so the screen stays
                        // blocked until the thread posts back below.
                        mProgressDialog = ProgressDialog.show(getActivity(), "Please Wait",
                                "Connecting with Nest Device..", true, false);

                        final Thread initializeThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The loop re-reads the flag until it is set or ten seconds pass.
                                // For example, a flag set after 3 s ends the wait at about 3 s,
                                // and a flag never set ends it at 10 s.
                                long deadline = System.currentTimeMillis() + 10000;
                                while (!GeneralUtils.getBoolean("NestInitialised", false) && System.currentTimeMillis() < deadline) {

                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Dismissing the dialog and showing a toast touch views, so they
                                // run on the UI thread. The flag is read again because the loop
                                // may have ended on the deadline.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        mProgressDialog.dismiss();

                                        if(GeneralUtils.getBoolean("NestInitialised", false)) {
                                            NestFragment fragment = new NestFragment();
                                            fragment = NestFragment.newInstance();
                                            mListener.onFragmentInteraction(fragment);
                                        }else {
                                            Toast.makeText(getActivity(), "Unable to authenticate nest account.  Please check you are still logged into your nest account on your hub and try again.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                            }
                        });

                        initializeThread.start();

                    } else {

                        NestFragment fragment = new NestFragment();
                        fragment = NestFragment.newInstance();
                        mListener.onFragmentInteraction(fragment);
                    }

                }

            }
        });

        ivNetatmo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty details list means no thermostat; otherwise only the first entry's
                // token is logged before the fragment opens.
                if (mHubParams.getNetatmoDetails().size() == 0) {

                    Toast.makeText(getActivity(), "No Netatmo thermostats found",
                            Toast.LENGTH_LONG).show();

                } else {

                    Log.d(TAG, "Netatmo access token: " + mHubParams.getNetatmoDetails().get(0).getAccessToken());

                    NetatmoFragment fragment = new NetatmoFragment();
                    fragment = NetatmoFragment.newInstance();
                    mListener.onFragmentInteraction(fragment);
                }

            }
        });

        ivMomit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MomitFragment fragment = new MomitFragment();
                fragment = MomitFragment.newInstance();
                mListener.onFragmentInteraction(fragment);
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears any pending callback and closes the dialog before the fragment goes, so neither
        // outlives it.
        mHandler.removeCallbacks(mRunnable);
        showProgressDialog(false);
        super.onDestroy();
        mListener = null;
    }

    @Override
    public void onHUBParamsUpdate(HubParams hubParams, boolean success) {
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");

    }
}
