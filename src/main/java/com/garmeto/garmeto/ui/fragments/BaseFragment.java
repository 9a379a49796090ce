package com.garmeto.garmeto.ui.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.garmeto.garmeto.hub.model.HubParams;

/**
 * Common base for the app's screens: the host activity pushes hub params to every fragment through
 * onHUBParamsUpdate.
 */
public class BaseFragment extends Fragment {
    /** Entry tag for logging purposes */
    public static final String TAG = "BaseFragment";

    /**
     * This interface must be implemented by activities that contain fragments to
     * allow an interaction in this fragment to be communicated to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Passes a fragment for the host activity to show.
         */
        void onFragmentInteraction(Fragment fragment);
        void onFragmentInteraction();

        /**
         * Passes true to tell the host activity the home screen applies.
         */
        void onFragmentInteraction(boolean isHome);
    }

    /**
     * Called by the host activity with the current hub params. Fragments that need
     * to react to param updates should override this method; the updated flag
     * indicates whether the params have just been updated.
     */
    public void onHUBParamsUpdate(HubParams hubParams, boolean updated) {
        // By default this only logs.
        Log.d(TAG, "onHUBParamsUpdate triggered by activity!!!");
    }
}
