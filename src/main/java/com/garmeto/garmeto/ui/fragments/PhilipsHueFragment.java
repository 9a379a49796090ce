/*
 * Shows the Philips Hue screen: a title plus tabs linked to a ViewPager whose pages come from a
 * HuePagerAdapter built on the hub parameters read when the view is created. The adapter uses the
 * child fragment manager, so its pages live inside this fragment. The host activity must implement
 * OnFragmentInteractionListener, which onAttach checks; the reference is cleared in onDestroy and
 * onDetach.
 */
package com.garmeto.garmeto.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.pager.HuePagerAdapter;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;

/**
 * Philips Hue fragment.
 */
public class PhilipsHueFragment extends BaseFragment {

    private final static String TAG = "PhilipsHueFragment";

    private Context mContext;
    private HuePagerAdapter mAdapter;
    private TextView mTVScreenTitle;

    private OnFragmentInteractionListener mListener;

    /**
     * Method to instantiate the fragment
     * @return    PhilipsHueFragment
     */
    public static PhilipsHueFragment newInstance() {

        PhilipsHueFragment fragment = new PhilipsHueFragment();

        return fragment;
    }

    public PhilipsHueFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            // If the host does not implement the listener, attaching fails with a
            // ClassCastException naming the context.
            mListener = (OnFragmentInteractionListener) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_philipshue, container, false);

        // Taken again on each view creation rather than once in onCreate.
        mContext = getContext();

        mTVScreenTitle = (TextView)view.findViewById(R.id.screen_title);

        // Define tabs
        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.philipshue_tabs);

        // Define pager
        ViewPager viewPager = (ViewPager)view.findViewById(R.id.philipshue_pager);

        mTVScreenTitle.setText(R.string.philipshue_screen);

        // The parameters read at view creation are handed to the adapter once.
        HubParams hubParams = GeneralUtils.getHubParams();

        mAdapter = new HuePagerAdapter(getChildFragmentManager(), hubParams);

        viewPager.setAdapter(mAdapter);

        // Builds one tab for each adapter page, titled from the adapter, and keeps tab selection
        // and paging in step.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d(TAG, "onDestroy!!!");
        mListener = null;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;
    }
}
