/*
 * Shows the hub's smart devices in a list and, when the hub reports an active camera, plays a live
 * RTSP stream with paging across the operational cameras. For devices, ValidateDimmerValue and
 * ValidateSwitchValue are public entry points (the fragment is handed to the DeviceListAdapter).
 * Each publishes a JSON DeviceControlRequest over MQTT, shows a progress dialog and arms a 20 s
 * timeout; onHUBParamsUpdate marks success, cancels that timeout and refreshes the adapter. For
 * cameras, onCreateView lists the operational camera indices, registers a "CameraReady" receiver,
 * publishes a stream request and starts a once-per-second ACK loop; the receiver then plays
 * mRtspUrl after a 2 s wait. onDestroy reverses this, and mDestroyed silences dialogs and toasts
 * once teardown has begun.
 */
package com.garmeto.garmeto.ui.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.DeviceListAdapter;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.messages.CameraChangeRequest;
import com.garmeto.garmeto.hub.messages.CameraIdBody;
import com.garmeto.garmeto.hub.messages.DeviceControlRequest;
import com.garmeto.garmeto.hub.messages.LiveViewRequest;
import com.garmeto.garmeto.hub.messages.TaskRequest;
import com.garmeto.garmeto.hub.model.DeviceDetails;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class SmartDevicesFragment extends BaseFragment {

    private static final String TAG = "SmartDevicesFragment";

    /**
     * Snapshot taken in onCreateView; onDestroy and changeCameraStream read it, while
     * requestFirstOperationalCameraStream fetches its own copy from GeneralUtils.
     */
    private HubParams mHubParams;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Together with mHandler this holds the single pending device-request timeout; each new
     * request removes the old runnable before posting its replacement, so at most one is armed.
     */
    private Runnable mRunnable;
    private Handler mHandler;
    private int mWidth = 0;
    private int mHeight = 0;
    private Context mContext;
    private DeviceListAdapter mDeviceListAdapter;
    private RecyclerView mRecyclerView;
    private BaseFragment.OnFragmentInteractionListener mListener;
    private ProgressDialog mProgressDialog;
    private RelativeLayout mRLDeviceLayout;
    /**
     * Set false when a device request is sent and true by onHUBParamsUpdate; the timeout runnables
     * act only while it is still false.
     */
    private boolean mUpdated = false;
    private boolean mStopped = false;
    /**
     * Stays null unless registerBroadcastReceiver runs, which happens only when a camera is
     * active.
     */
    private BroadcastReceiver mLiveStreamReceiver = null;
    private TextView mTVScreenTitle;
    /**
     * JSON of the last camera request published, either a LiveViewRequest or a
     * CameraChangeRequest.
     */
    private String mCameraFootageRequestString;
    public App mApplication;
    private VideoView mVideoView;
    /**
     * Set by onDetach and at the end of onDestroy; once it is true, showProgressDialog, showToast
     * and showLongToast do nothing, so late timeout callbacks touch no UI.
     */
    private boolean mDestroyed = false;
    /**
     * Read from the "StreamPath" setting with an empty default; playVideo parses it into the
     * VideoView URI.
     */
    private String mRtspUrl;
    private Bitmap mBitmap;

    /**
     * Created only in the active-camera branch; it drives the ACK loop in mAckRunnable.
     */
    private Handler mACKHandler;
    /**
     * Holds the 20 s camera-request timeout. mRequestTimedOut stays true until the CameraReady
     * receiver clears it.
     */
    private Handler mTimeoutHandler;
    private boolean mRequestTimedOut;
    private Runnable mTimeoutRunnable;
    private List<ImageView> mPageIndicatorList;
    /**
     * Indices into getCameraDetails of the operational cameras, in their original order. For
     * example, flags [true, false, true] give [0, 2]. Paging works on positions in this list.
     */
    private ArrayList<Integer> mOperationalCameraIdList;
    /**
     * JSON of TaskRequest("ACK"), built once in onCreateView and republished by mAckRunnable.
     */
    private String mACK;
    /**
     * A position in mOperationalCameraIdList, not a camera id. The Next and Previous checks keep
     * it within 0 to size-1.
     */
    private Integer mCameraPosition = 0;

    public SmartDevicesFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment SmartDevicesFragment.
     */
    public static SmartDevicesFragment newInstance() {
        final SmartDevicesFragment fragment = new SmartDevicesFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. A failed cast is rethrown with a message
        // naming the context. mDestroyed is reset so a reattached fragment can show dialogs and
        // toasts again.
        try {
            mListener = (BaseFragment.OnFragmentInteractionListener) context;
            mDestroyed = false;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on the UI helpers become no-ops.
        mDestroyed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissal must happen while mDestroyed is still false; if the flag were set first,
        // showProgressDialog would skip the dismiss and the dialog would stay up.
        showProgressDialog(false);

        // Both handlers exist only when a camera was active, hence the null checks.
        if (null != mACKHandler) {
            mACKHandler.removeCallbacks(mAckRunnable);
        }
        if (null != mTimeoutHandler) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
        if(mHubParams.hasActiveCamera()){
            // Publishes a CameraChangeRequest for the first operational camera and posts a fresh
            // 20 s timeout. By the time it fires, mDestroyed is true, so its dialog and toast
            // calls do nothing.
            requestFirstOperationalCameraStream(true);
            mVideoView.stopPlayback();
            stopSendingACKs();
        }
        // Sent with true whether or not a camera was active; onCreateView sends false only in the
        // camera branch.
        mListener.onFragmentInteraction(true);
        mListener = null;
        mDestroyed = true;

        // Android's unregisterReceiver throws for a receiver that was never registered, as happens
        // when no camera was active; the catch only logs it.
        try {
            getActivity().unregisterReceiver(mLiveStreamReceiver);
            Log.d(this.getClass().getSimpleName(), "mLiveStreamReceiver unregistered!!!");

        }catch (RuntimeException e){
            Log.d(this.getClass().getSimpleName(), "Exception" + e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        view.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void startSendingACKs() {
        // The first run happens synchronously on the caller's thread, and each run then reposts
        // itself.
        mAckRunnable.run();
    }

    private void stopSendingACKs() {
        mACKHandler.removeCallbacks(mAckRunnable);
    }

    Runnable mAckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "Sending ACK");                
                // Because the repost sits in finally, the loop keeps going even if publish throws.
                // It stops only when removeCallbacks runs in onDestroy or stopSendingACKs.
                MqttHandler.getInstance(getActivity()).publish(mACK);
            } finally {
                mACKHandler.postDelayed(mAckRunnable, 1000);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless the application class is App. mContext is
        // captured here, and the device timeout runnables check it for null.
        mApplication = (App) getActivity().getApplicationContext();
        mContext = getContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_smartdevices, container, false);

        // mHubParams must be set before the camera check and before createDeviceView, which both
        // read it.
        mHubParams = GeneralUtils.getHubParams();

        mVideoView  = (VideoView) view.findViewById(R.id.video_view);
        final Button nextButton = (Button)view.findViewById(R.id.next_button);
        final Button previousButton = (Button)view.findViewById(R.id.previous_button);
        mRLDeviceLayout = (RelativeLayout) view.findViewById(R.id.layout_no_devices);
        mTVScreenTitle = (TextView) view.findViewById(R.id.screen_title);
        mTVScreenTitle.setText(R.string.smartdevices_screen);

        mHandler = new Handler();

        mStopped = false;

        // Get the dimensions of the screen
        getDeviceDimensions();

        if(mHubParams.hasActiveCamera())   	{
            Log.d(TAG, "Cameras operational so stop PRACKs!!!");
            // While the stream is shown, sendPracks is cleared and the listener gets false;
            // onDestroy later sends true.
            mApplication.sendPracks = false;
            mListener.onFragmentInteraction(false);
            
            mRtspUrl = GeneralUtils.getString("StreamPath", "");
            Log.v(TAG, "RTSP URL: " + mRtspUrl);
            
            mACKHandler = new Handler();
            mTimeoutHandler = new Handler();

            // Creating an ArrayList with Integer type in Java
            mOperationalCameraIdList = new ArrayList<Integer>();

            // Populate the operational cameras ArrayList with the operational cameras
            for (int i = 0; i < mHubParams.getCameraDetails().size(); i++)
            {
                // Only display operational cameras
                if (mHubParams.getCameraDetails().get(i).operational.equalsIgnoreCase("true"))
                {
                    // Add this index to the operational camera list
                    mOperationalCameraIdList.add(i);
                }
            }

            mPageIndicatorList = new ArrayList<ImageView>();
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.page_indicators);

            // Create page indicators
            for (int i = 0; i < mOperationalCameraIdList.size(); i++){
                ImageView img = new ImageView(mContext);
                img.setImageDrawable(getResources().getDrawable(R.drawable.circle_unselected));
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels.
                params.setMargins(30, 30, 30, 30);
                layout.addView(img, params);
                mPageIndicatorList.add(img);
            }

            TaskRequest taskRequest = new TaskRequest("ACK");
            Gson gsonObj = new Gson();
            mACK = gsonObj.toJson(taskRequest);
            
            // Order matters here. The receiver is registered before the request is published, so a
            // CameraReady reply cannot arrive unheard. mTimeoutHandler and mPageIndicatorList must
            // also exist first, because requestFirstOperationalCameraStream uses both.
            registerBroadcastReceiver();

            requestFirstOperationalCameraStream(false);

            startSendingACKs();

            // The dialog stays up until playVideo's prepared or error listener dismisses it, or
            // until the timeout runs.
            showProgressDialog(true);

            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Next button onClick");
                    // With 3 operational cameras the positions are 0, 1 and 2; at 2, Next only
                    // logs.
                    if (mCameraPosition < (mOperationalCameraIdList.size()-1))
                    {
                        mCameraPosition++;
                        changeCameraStream(mCameraPosition);

                    }else {
                        Log.d(TAG, "Current streaming last available camera");
                    }
                }
            });
            previousButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Previous button onClick");

                    if (mCameraPosition > 0)
                    {
                        mCameraPosition--;

                        changeCameraStream(mCameraPosition);

                    }else {
                        Log.d(TAG, "Current streaming first available camera");
                    }
                }
            });
        }

        // Runs in both branches, so the device list appears with or without a camera.
        createDeviceView(mHubParams, view);

        return view;
    }

    /**
     * Picks the lowest index in getCameraDetails whose operational flag equals "true", ignoring
     * case. For example, flags [false, true, true] give id "1". It publishes a LiveViewRequest
     * when starting, or a CameraChangeRequest when stopStream is true. Paging is reset to
     * indicator 0. If no camera is operational, mCameraFootageRequestString keeps its earlier
     * value.
     */
    private void requestFirstOperationalCameraStream(boolean stopStream) {
        HubParams hubParams = GeneralUtils.getHubParams();
        Gson gsonObj = new Gson();
        boolean gotCameraId = false;
        // The !gotCameraId condition stops the loop at the first match.
        for (int i = 0; i < hubParams.getCameraDetails().size() && !gotCameraId; i++) {
            if (hubParams.getCameraDetails().get(i).operational.equalsIgnoreCase("true")) {
                if (!stopStream) {
                    CameraIdBody id = new CameraIdBody(String.valueOf(i));
                    LiveViewRequest liveViewRequest = new LiveViewRequest(id);
                    mCameraFootageRequestString = gsonObj.toJson(liveViewRequest);
                    Log.d(TAG, "mCameraFootageRequestString: " + mCameraFootageRequestString);
                } else {
                    mCameraFootageRequestString = gsonObj.toJson(new CameraChangeRequest(String.valueOf(i)));
                }
                mCameraPosition = 0;
                setSelectPageIndicator(0);
                gotCameraId = true;
            }
        }

        // The flag starts true, and the CameraReady receiver sets it false. The runnable is not
        // removed, so it still runs after 20 s but shows nothing if a reply has arrived.
        mRequestTimedOut = true;
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (mRequestTimedOut) {
                    showProgressDialog(false);
                    Log.d(TAG, "[requestFirstOperationalCameraStream] Failed to retrieve camera stream");
                    showToast("Failed to retrieve camera stream.");
                }
            }
        };
        // wait 20 seconds for a response
        mTimeoutHandler.postDelayed(mTimeoutRunnable, 20000);

        MqttHandler.getInstance(getActivity()).publish(mCameraFootageRequestString);
    }

    private void registerBroadcastReceiver() {
        // The receiver is registered on the activity and listens for "CameraReady" intents.
        IntentFilter filter = new IntentFilter("CameraReady");

        mLiveStreamReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Log.d(TAG, "Camera ready so can start playing stream.");
                    // Clearing the flag turns any pending camera timeout into a no-op.
                    mRequestTimedOut = false;

                    // A missing extra defaults to 0 and is treated as the first start; any other
                    // value is treated as a camera change.
                    int cameraChanged = intent.getIntExtra("CameraChanged", 0);
                    if (cameraChanged == 0) {
                        // This is the first time the Camera Stream View has been played so need to wait for the 
                        // video stream to be initialised
                        CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                Log.v(TAG, "Timer: " + millisUntilFinished);
                            }

                            public void onFinish() {
                                playVideo();
                            }
                        }.start();
                    } else {
                        Log.v(TAG, "Change Res");
                        // Stops the current playback before the 2 s wait, so the old stream does
                        // not keep running while the new one is prepared.
                        mVideoView.stopPlayback();

                        CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                Log.v(TAG, "Timer: " + millisUntilFinished);
                            }

                            public void onFinish() {
                                playVideo();
                            }
                        }.start();
                    }


                } catch (Exception e) {
                    // Any exception is only printed, so a bad broadcast never propagates out of
                    // onReceive.
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(mLiveStreamReceiver, filter);
    }

    private void playVideo(){
        Uri uri = Uri.parse(mRtspUrl);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {

                // Returning true reports the error as handled, so VideoView does not show its own
                // error dialog; the dialog here is dismissed and a long toast shown instead.
                showLongToast("Unable to play camera stream. Please check the camera is connected to the internet.");
                showProgressDialog(false);

                return true;
            }
        });
        mVideoView.setVideoURI(uri);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // Playback starts only after preparation, and the progress dialog is dismissed at
                // that point.
                mVideoView.start();
                showProgressDialog(false);
            }
        });
    }

    /**
     * cameraChangeIndex is a position in mOperationalCameraIdList; the check and the request use
     * the index into getCameraDetails stored there. Each change replaces the pending 20 s timeout
     * with its own. A camera that is not operational only produces a toast with its title; position
     * and indicator stay as they were.
     */
    private void changeCameraStream(int cameraChangeIndex) {
        // For example, a list of [0, 2] with cameraChangeIndex 1 gives cameraId 2, and "2" is sent
        // in the CameraChangeRequest.
        int cameraId = mOperationalCameraIdList.get(cameraChangeIndex);
        if (mHubParams.getCameraDetails().get(cameraId).operational.equalsIgnoreCase("true"))
        {
            showProgressDialog(true);

            Gson gsonObj = new Gson();
            mCameraFootageRequestString = gsonObj.toJson(new CameraChangeRequest(String.valueOf(cameraId)));
            mRequestTimedOut = true;
            // The earlier timeout is removed, so only this request's runnable can fire.
            // mRequestTimedOut is shared with the receiver, as for the first request.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mRequestTimedOut) {
                        showProgressDialog(false);
                        Log.d(TAG, "Change camera request timed out as no response from hub!");
                        showToast("Failed to retrieve camera stream.");
                    }
                }
            };
            // wait 20 seconds for a response
            mTimeoutHandler.postDelayed(mTimeoutRunnable, 20000);
            MqttHandler.getInstance(getActivity()).publish(mCameraFootageRequestString);
            // Position and indicator are updated right after publishing, not when the hub replies.
            mCameraPosition = cameraChangeIndex;
            setSelectPageIndicator(cameraChangeIndex);
        } else
        {
            showToast(mHubParams.getCameraDetails().get(cameraId).title + " is not operational");
        }

    }

    /**
     * Marks the indicator at index as selected and every other one as unselected; an index outside
     * the list leaves them all unselected. For example, index 1 of 3 selects the middle circle. It
     * needs mOperationalCameraIdList and mPageIndicatorList, which only the camera branch of
     * onCreateView creates.
     */
    public void setSelectPageIndicator(int index) {
        Resources res = getResources();

        for (int i = 0; i < mOperationalCameraIdList.size(); i++){
            Drawable drawable = res.getDrawable(i == (index) ? R.drawable.circle_selected : R.drawable.circle_unselected);
            mPageIndicatorList.get(i).setImageDrawable(drawable);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createDeviceView(HubParams params, View mainView) {

        int deviceCount = params.getDeviceDetails().isEmpty() ? 0 : params.getDeviceDetails().size();
        // With no devices, a centered "No Devices Available" label is added to mRLDeviceLayout,
        // and no RecyclerView or adapter is set up.
        if (deviceCount == 0) {
            final TextView currentView = new TextView(getContext());
            final RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.setMargins(5, 40, 5, 0);

            currentView.setGravity(Gravity.CENTER_VERTICAL);
            currentView.setText("No Devices Available");
            currentView.setTextSize(22);
            currentView.setTextColor(getResources().getColor(R.color.title_color_blue));
            currentView.setLayoutParams(layoutParams);

            mRLDeviceLayout.addView(currentView);

        } else {
            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(mContext);

            mRecyclerView = (RecyclerView) mainView.findViewById(R.id.device_recycler_view);

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(false);
            // Limits the recycled pool for view type 0 to zero, so rows of that type that scroll
            // off are dropped rather than reused, and new ones are created.
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);


            // specify an adapter
            mDeviceListAdapter = new DeviceListAdapter(params.getDeviceDetails(), this);
            mRecyclerView.setAdapter(mDeviceListAdapter);
        }

    }

    /**
     * When forceUpdate is true, the method only logs. Otherwise the id and status are parsed with
     * Integer.parseInt, which throws NumberFormatException for non-numeric text. The dialog is
     * shown before the request is published.
     */
    public void ValidateDimmerValue(DeviceDetails deviceDetails, boolean forceUpdate) {
        Log.d(TAG, "Entered ValidateDimmerValue");

        if (!forceUpdate) {
            // Show progress dialog
            showProgressDialog(true);

            DeviceControlRequest deviceControlRequest = new DeviceControlRequest(Integer.parseInt(deviceDetails.getId()),
                    Integer.parseInt(deviceDetails.getStatus()));

            Gson gsonObj = new Gson();
            MqttHandler.getInstance(getActivity()).publish(gsonObj.toJson(deviceControlRequest));

            // mUpdated and mRunnable are shared with ValidateSwitchValue. A newer request removes
            // and replaces mRunnable, so only the latest timeout is pending.
            mUpdated = false;
            mHandler.removeCallbacks(mRunnable);
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // This acts only if no onHUBParamsUpdate arrived within 20 s and the context
                    // was captured.
                    if (!mUpdated && mContext != null) {
                        Log.d(TAG, "Dimmer request timed out!");
                        showLongToast("Setting dimmer level timed out");

                        HubParams params = GeneralUtils.getHubParams();
                        // Calling onHUBParamsUpdate here marks the request as done, dismisses the
                        // dialog and reloads the adapter with the device list GeneralUtils
                        // currently holds.
                        onHUBParamsUpdate(params, true);
                    }
                }
            };

            mHandler.postDelayed(mRunnable, 20000);
        } else {
            Log.d(TAG, "Entered ValidateDimmerValue Just Resetting UI");
        }
    }

    public void ValidateSwitchValue(DeviceDetails deviceDetails, boolean forceUpdate) {
        Log.d(TAG, "Entered ValidateSwitchValue");

        if (!forceUpdate) {

            // These checks only choose the log line. Any other status logs nothing but is still
            // parsed and sent.
            if (deviceDetails.getStatus().equalsIgnoreCase("0")) {
                Log.d(TAG,"Setting message: Switching Device OFF... as device status is: " + deviceDetails.getStatus());
            } else if (deviceDetails.getStatus().equalsIgnoreCase("1")) {
                Log.d(TAG,"Setting message: Switching Device ON... as device status is: " + deviceDetails.getStatus());
            }

            // Integer.parseInt throws NumberFormatException if the id or status is not numeric.
            DeviceControlRequest switchRequest = new DeviceControlRequest(Integer.parseInt(deviceDetails.getId()), Integer.parseInt(deviceDetails.getStatus()));
            Gson gsonObj = new Gson();
            MqttHandler.getInstance(getActivity()).publish(gsonObj.toJson(switchRequest));

            // Show progress dialog
            showProgressDialog(true);

            mUpdated = false;
            mHandler.removeCallbacks(mRunnable);
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!mUpdated && mContext != null) {
                        Log.d(TAG, "Switch request timed out!");
                        showLongToast("Switching device on/off timed out");

                        HubParams params = GeneralUtils.getHubParams();
                        onHUBParamsUpdate(params, true);
                    }

                    // Dismiss progress dialog
                    showProgressDialog(false);
                }
            };

            mHandler.postDelayed(mRunnable, 20000);

        } else {
            Log.d(TAG, "Entered ValidateSwitchValue Just Resetting UI");
        }
    }

    @Override
    public void onHUBParamsUpdate(HubParams params, boolean fromOnFinish) {
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");

        // Marks the pending device request as answered and cancels its timeout, so a reply within
        // 20 s suppresses the timeout toast.
        mUpdated = true;

        mHandler.removeCallbacks(mRunnable);
        // Dismiss progress dialog
        showProgressDialog(false);

        // Replaces the adapter's list with the device details in params.
        mDeviceListAdapter.updateDeviceList(params.getDeviceDetails());
    }

    private void getDeviceDimensions() {
        // Get the dimensions of the screen
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point point = new Point();

        try {
            // Display.getSize is newer than getWidth and getHeight. On platforms without it,
            // NoSuchMethodError leads to the older calls.
            display.getSize(point);
            mWidth = point.x;
            mHeight = point.y;
        } catch (final java.lang.NoSuchMethodError ignore) {
            mWidth = display.getWidth();
            mHeight = display.getHeight();
        }
    }
    
    private void showProgressDialog(final boolean show) {
        if (!mDestroyed) {
            if (show) {
                if (null == mProgressDialog) {
                    // The dialog is created lazily once and reused afterwards. It is indeterminate
                    // and not cancelable, so only code can dismiss it.
                    mProgressDialog = ProgressDialog.show(mContext, "Please Wait", "Updating...", true, false);
                    Log.d(TAG, "Showing progress dialog");
                } else {
                    // Showing or dismissing twice has no extra effect, because each path checks
                    // isShowing first.
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                }
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    Log.d(TAG, "Dismissing progress dialog");
                }
            }
        }
    }

    private void showToast(final String message) {
        if (!mDestroyed) {
            // runOnUiThread lets callbacks on any thread show the toast. mDestroyed is checked
            // first because getActivity() is used here.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showLongToast(final String message) {
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
