/*
 * Plays a camera's RTSP stream from the hub and lets the user switch cameras from a list.
 * onCreateView asks the hub over MQTT for the first operational camera, starts a one-second ACK
 * loop and shows a progress dialog. The hub's readiness arrives as a "CameraReady" broadcast,
 * which starts or restarts playback. A 20 s timeout runnable reports failure if no broadcast has
 * cleared mRequestTimedOut, and tapping another operational camera sends a change request under
 * the same timeout. onDestroy stops the ACKs and the timeout, sends a change request for the first
 * operational camera, stops playback, calls the host with isHome true and unregisters the
 * receiver.
 */
package com.garmeto.garmeto.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.LiveStreamAdapter;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.messages.CameraChangeRequest;
import com.garmeto.garmeto.hub.messages.CameraIdBody;
import com.garmeto.garmeto.hub.messages.LiveViewRequest;
import com.garmeto.garmeto.hub.messages.TaskRequest;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.util.Vector;

public class LiveStreamingFragment extends BaseFragment {
    /** Entry tag for logging purposes */
    private static final String TAG = "LiveStreamingFragment";

    private OnFragmentInteractionListener mListener;

    /**
     * JSON of an ACK TaskRequest. Built once in onCreateView and published every second by
     * mAckRunnable.
     */
    private String mACK;
    /**
     * JSON of the latest live-view or camera-change request. Each new request overwrites it before
     * it is published.
     */
    private String mCameraFootageRequestString;
    /**
     * Read from the "StreamPath" value in onCreateView, empty if absent. playVideo parses it into
     * the VideoView's URI.
     */
    private String mRtspUrl;
    private LayoutInflater mInflater;
    private LiveStreamAdapter mAdapter;
    private ListView mCameraList;
    /**
     * Scratch row reused while the adapter list is built.
     */
    private LiveStreamRowData mLiveStreamRowData;
    private Vector<LiveStreamRowData> mLiveStreamVector;
    private Button mSaveImageButton;
    /**
     * Set true when a request is sent and false when the CameraReady broadcast arrives. The
     * timeout runnable reports failure only while it is still true.
     */
    private boolean mRequestTimedOut;
    private BroadcastReceiver mLiveStreamReceiver = null;
    private ProgressDialog mProgressDialog;
    private TextView mTVScreenTitle;
    private VideoView mVideoView;
    private int mOriginalSurfaceViewWidth;
    /**
     * Separate handlers let onDestroy cancel the ACK loop and the timeout independently.
     */
    private Handler mACKHandler;
    private Handler mTimeoutHandler;
    private Runnable mTimeoutRunnable;
    private Context mContext;
    /**
     * Set in onDestroy and onDetach and reset in onAttach. The toast and dialog helpers check it
     * before calling getActivity(), which may return null once the fragment is detached.
     */
    private boolean mDestroyed = false;

    public App mApplication;

    public LiveStreamingFragment() {
        // Required empty public constructor
    }

    public static LiveStreamingFragment newInstance() {
        LiveStreamingFragment fragment = new LiveStreamingFragment();
        return fragment;
    }

    /**
     * Registers the error listener before setting the URI, so a failure while opening the stream
     * reaches it. Playback starts only in onPrepared, which also closes the progress dialog.
     */
    private void playVideo() {
        Uri uri = Uri.parse(mRtspUrl);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                showLongToast("Unable to play camera stream. Please check the camera is connected to the internet.");
                showProgressDialog(false);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
        mVideoView.setVideoURI(uri);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
                showProgressDialog(false);
            }
        });
    }

    private void registerBroadcastReceiver() {
        // Ties playback to the "CameraReady" broadcast. The receiver is registered in onCreateView
        // and unregistered in onDestroy.
        final IntentFilter filter = new IntentFilter("CameraReady");
        mLiveStreamReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Log.d(TAG, "[registerBroadcastReceiver] Camera ready so can start playing stream.");
                    // Any broadcast counts as the answer to the pending request, so the timeout
                    // runnable will stay silent.
                    mRequestTimedOut = false;

                    // A missing extra reads as 0, meaning a first stream, so playback starts at
                    // once. Any other value means the hub switched camera, so the current playback
                    // is stopped first.
                    int cameraChanged = intent.getIntExtra("CameraChanged", 0);
                    if (cameraChanged == 0) {
                        playVideo();
                    } else {
                        Log.d(TAG, "[registerBroadcastReceiver] Change Res");
                        mVideoView.stopPlayback();

                        Log.d(TAG, "[registerBroadcastReceiver] VideoView: " + mVideoView.isPlaying());

                        // Give the stream time to switch before playing again
                        new CountDownTimer(2000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                Log.d(TAG, "[registerBroadcastReceiver] Timer: " + millisUntilFinished);
                            }

                            public void onFinish() {
                                playVideo();
                            }
                        }.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(mLiveStreamReceiver, filter);
    }

    /**
     * Picks the first camera whose operational field equals "true", ignoring case, and uses its
     * list index as the camera id. For example, with cameras [false, true, true] the request names
     * "1" and row 1 is highlighted. With cameraChange false it builds a LiveViewRequest, otherwise
     * a CameraChangeRequest. If no camera is operational, the request string keeps its previous
     * value. The timeout is then armed and the request published.
     */
    private void requestFirstOperationalCameraStream(boolean cameraChange) {
        Log.d(TAG, "[requestFirstOperationalCameraStream] entered!!!");
        Log.d(TAG, "[requestFirstOperationalCameraStream] cameraChange: " + cameraChange);
        HubParams hubParams = GeneralUtils.getHubParams();
        Gson gson = new Gson();

        for (int i = 0; i < hubParams.getCameraDetails().size(); i++) {
            if (!hubParams.getCameraDetails().get(i).operational.equalsIgnoreCase("true")) {
                continue;
            }
            if (!cameraChange) {
                CameraIdBody cameraIdBody = new CameraIdBody(String.valueOf(i));
                LiveViewRequest liveViewRequest = new LiveViewRequest(cameraIdBody);
                mCameraFootageRequestString = gson.toJson(liveViewRequest);
                Log.d(TAG, "[requestFirstOperationalCameraStream] mCameraFootageRequestString: " + mCameraFootageRequestString);
            } else {
                CameraChangeRequest cameraChangeRequest = new CameraChangeRequest(String.valueOf(i));
                mCameraFootageRequestString = gson.toJson(cameraChangeRequest);
            }
            mAdapter.setSelectedPosition(i);
            mAdapter.notifyDataSetChanged();
            break;
        }

        Log.d(TAG, "[requestFirstOperationalCameraStream] first line after for loop");
        // Set before publishing, so a reply that arrives right after the publish clears the flag
        // instead of being overwritten by it.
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
        // Fires once after 20 s. It closes the dialog and shows a toast only if no CameraReady
        // broadcast came in between.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, 20000);


        MqttHandler mqttHandler = MqttHandler.getInstance(getActivity());
        mqttHandler.publish(mCameraFootageRequestString);

        Log.d(TAG, "[requestFirstOperationalCameraStream] camera footage request sent: " + mCameraFootageRequestString);
    }

    /**
     * Builds one row per camera, holding its index and title, in getCameraDetails order. A list
     * position therefore equals the camera index sent to the hub.
     */
    private void setCameraAdapter(HubParams hubParams) {
        mInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mLiveStreamVector = new Vector<LiveStreamingFragment.LiveStreamRowData>();

        for (int i=0; i< hubParams.getCameraDetails().size(); i++) {
            try {
                mLiveStreamRowData = new LiveStreamRowData(i, hubParams.getCameraDetails().get(i).title);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mLiveStreamVector.add(mLiveStreamRowData);
        }
        mAdapter = new LiveStreamAdapter(getActivity(), R.layout.liveview_row, R.id.multisite_title, mLiveStreamVector, mInflater);
        mCameraList.setAdapter(mAdapter);

    }

    /**
     * Posted through runOnUiThread and skipped once mDestroyed is set.
     */
    private void showLongToast(final String message) {
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows or hides one non-cancelable dialog, created on first use. It is shown only if not
     * already showing and dismissed only if showing; the work runs on the UI thread and is skipped
     * after destroy.
     */
    private void showProgressDialog(final boolean show) {
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (show) {
                        if (mProgressDialog == null) {
                            mProgressDialog = ProgressDialog.show(mContext, "Please Wait",
                                    "Retrieving camera stream...", true, false);
                            Log.d(TAG, "[showProgressDialog] Showing progress dialog");
                        } else if (!mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                    } else {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            Log.d(TAG, "[showProgressDialog] Dismissing progress dialog");
                        }
                    }
                }
            });
        }
    }

    /**
     * Short-toast version of showLongToast, with the same destroy guard.
     */
    private void showToast(final String message) {
        if (!mDestroyed) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Publishes the ACK, then reschedules itself one second later inside finally, so the loop goes
     * on even if publish throws. It runs until stopSendingACKs removes the pending post.
     */
    Runnable mAckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "[mAckRunnable] Sending ACK");
                MqttHandler mqttHandler = MqttHandler.getInstance(getActivity());
                mqttHandler.publish(mACK);
            } finally {
                mACKHandler.postDelayed(mAckRunnable, 1000);
            }
        }
    };

    private void startSendingACKs() {
        Log.d(TAG, "[startSendingACKs] about to start ack runnable");
        // The first ACK goes out at once on the calling thread; the rest come from mACKHandler.
        mAckRunnable.run();
    }

    private void stopSendingACKs() {
        // Removing the pending post ends the loop, because each run schedules the next one.
        mACKHandler.removeCallbacks(mAckRunnable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
            // Reset so that a fragment attached again can use its UI helpers.
            mDestroyed = false;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an App.
        mApplication = (App)getActivity().getApplicationContext();
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_liveview, container,
                false);

        mVideoView = (VideoView) v.findViewById(R.id.video_view);
        mCameraList = (ListView) v.findViewById(R.id.list_camera);
        mSaveImageButton = (Button) v.findViewById(R.id.btn_save_image);
        mTVScreenTitle = (TextView) v.findViewById(R.id.screen_title);
        mRtspUrl = GeneralUtils.getString("StreamPath", "");
        Log.d(TAG, "[onCreateView] RTSP URL: " + mRtspUrl);

        mTVScreenTitle.setText(R.string.live_screen);

        final HubParams hubParams = GeneralUtils.getHubParams();
        mApplication.cameraStreamReady = false;
        mACKHandler = new Handler();
        mTimeoutHandler = new Handler();
        final TaskRequest ackRequest = new TaskRequest("ACK");
        final Gson gson = new Gson();
        mACK = gson.toJson(ackRequest);
        // The receiver and adapter must exist before the first request: the request highlights a
        // row in mAdapter, and the reply arrives as a broadcast.
        registerBroadcastReceiver();
        setCameraAdapter(hubParams);

        requestFirstOperationalCameraStream(false);
        // The ACKs keep the session while this screen is open, so PRACKs are switched off.
        mListener.onFragmentInteraction(false);
        startSendingACKs();
        showProgressDialog(true);

        final MqttHandler mqttHandler = MqttHandler.getInstance(getActivity());

        mCameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Tapping the row that is already selected only logs. A different row goes on only
                // if its camera is operational, and it is checked against the hubParams snapshot
                // taken when this view was created, not against fresh params.
                if (mAdapter.getSelectedPosition() != position) {
                    if (hubParams.getCameraDetails().get(position).operational.equalsIgnoreCase("true")) {
                        showProgressDialog(true);
                        mAdapter.setSelectedPosition(position);

                        // The position is the camera index, because rows are built in camera
                        // order; for example, tapping the third row sends "2".
                        CameraChangeRequest cameraChangeRequest = new CameraChangeRequest(String.valueOf(position));
                        mCameraFootageRequestString = gson.toJson(cameraChangeRequest);
                        // Same 20 s timeout as the first request. Each tap removes the pending
                        // mTimeoutRunnable before replacing it, so only the latest one runs and
                        // onDestroy can remove it.
                        mRequestTimedOut = true;

                        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                        mTimeoutRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mRequestTimedOut) {
                                    showProgressDialog(false);
                                    Log.d(TAG, "[onCreateView] Change camera request timed out as no response from hub!");
                                    showToast("Failed to retrieve camera stream.");
                                }
                            }
                        };
                        mTimeoutHandler.postDelayed(mTimeoutRunnable, 20000);

                        // Reuses the MQTT handler fetched once in onCreateView.
                        mqttHandler.publish(mCameraFootageRequestString);
                    } else {
                        showToast(hubParams.getCameraDetails().get(position).title + " is not operational");
                    }
                } else {
                    Log.d(TAG, "[onCreateView] Camera already selected");
                }
            }
        });

        // Return v which is the inflated xml
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[onDestroy] entered!!!");
        // Runs before mDestroyed is set; afterwards the helper would skip the dismissal.
        showProgressDialog(false);
        mACKHandler.removeCallbacks(mAckRunnable);
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

        // As the screen closes, sends a camera change request for the first operational camera.
        requestFirstOperationalCameraStream(true);
        mVideoView.stopPlayback();
        stopSendingACKs();

        Log.d(TAG, "[onDestroy] VideoView: " + mVideoView.isPlaying());
        // isHome true is the counterpart of the false sent in onCreateView.
        mListener.onFragmentInteraction(true);
        mListener = null;
        mDestroyed = true;

        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException, a
            // RuntimeException, when the receiver is not registered; the error is only logged.
            getActivity().unregisterReceiver(mLiveStreamReceiver);
            Log.d(TAG, "[onDestroy] mLiveStreamReceiver unregistered!!!");
        } catch (RuntimeException e) {
            Log.d(TAG, "[onDestroy] Exception" + e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Also set here, so the helpers stay inert after detach, even if onDestroy did not run
        // first.
        mDestroyed = true;
    }

    @Override
    /**
     * Update fragment params
     */
    public void onHUBParamsUpdate(HubParams hubParams, boolean updated) {
        // Only logs. The first request reads HubParams from GeneralUtils when it is sent, and list
        // taps use the snapshot from onCreateView.
        Log.d(TAG, "[onHUBParamsUpdate] entered!!!");
    }

    /**
     * Row model for the camera list: the camera's index in getCameraDetails and its title. The
     * class is non-static, so each row holds a reference to the fragment.
     */
    public class LiveStreamRowData {
        protected int mId;
        public String mTitle;

        LiveStreamRowData(int id, String title) {
            mId = id;
            mTitle = title;
        }
    }
}
