/*
 * Shows recorded alarm footage for the hub whose id is stored under "HubId": a list of date-time
 * folders, a list of the cameras in the selected folder, and a video player with a seek bar and
 * elapsed and remaining times. Once storage write permission is held, initUI asks the downloader
 * for the folder structure, sorts it, fills the date list, and selects the first folder and its
 * first camera. loadAlarmFootage plays a camera's files if any local copy has data, and otherwise
 * downloads them and then calls itself again. playVideo chains the files in a loop, while a
 * self-reposting Runnable on mHandler keeps the seek bar and time labels in step until it is
 * removed.
 */
package com.garmeto.garmeto.ui.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.AlarmRowAdapter;
import com.garmeto.garmeto.download.DownloadCallback;
import com.garmeto.garmeto.download.S3Downloader;
import com.garmeto.garmeto.download.model.CameraFolder;
import com.garmeto.garmeto.download.model.DateTimeFolder;
import com.garmeto.garmeto.download.model.FileEntry;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements the seek bar listener itself, so the three SeekBar callbacks near the end of the
 * class receive the user's drags on the player's seek bar.
 */
public class AlarmsFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    FrameLayout mAlarmPlayerView;
    /**
     * Built in onCreate rather than inflated, so it outlives each inflated layout and has to be
     * moved between parents in loadAlarmFootage.
     */
    VideoView mVideoView;
    private static final String TAG = "AlarmsFragment";
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
    View mView = null;
    Context mContext;

    private OnFragmentInteractionListener mListener;

    private ListView mAlarmCamList;
    private ListView mAlarmDateList;
    private TextView mTVNoFootageText;
    private Button mBtnRetry;

    private AlarmRowAdapter mCameraAdapter;
    private AlarmRowAdapter mAlarmDateAdapter;
    ProgressDialog mProgressDialog;

    S3Downloader mS3Downloader;
    /**
     * The date-time folder whose cameras fill the camera list; a camera row's position indexes
     * this folder's getCameraFolders().
     */
    DateTimeFolder mSelectedAlarmFootageDateTime;
    /**
     * Replaced by the sorted list when the structure arrives; date rows are built in this order,
     * so a clicked row position indexes this list.
     */
    ArrayList<DateTimeFolder> mAlarmFootageDateTimeList = new ArrayList<>();

    private TextView mTVScreenTitle;

    /**
     * Read in onCreateView and handed to the downloader that initUI creates.
     */
    String mHubId = "";

    private SeekBar seekBar;
    private TextView txtPlayTime, txtRemainingTime;
    private Handler mHandler = new Handler();
    /**
     * Absolute paths of the selected camera's files that have data on disk; rebuilt on each load,
     * and playVideo's index points into it.
     */
    private ArrayList<String> videoList = new ArrayList<>();

    /**
     * One row in either list: the title comes from the date-time folder if one is given, otherwise
     * from the camera folder name, and mId is the row's position.
     */
    public class AlarmViewRowData {
        public String mTitle;
        protected  int mId;

        AlarmViewRowData(int id, DateTimeFolder dateTime, CameraFolder camera) {
            mId = id;
            if ( dateTime != null ) {
                mTitle = dateTime.getDisplayName();
            } else if ( camera != null ) {
                mTitle = camera.getFolderName();
            }
        }
    };

    public static AlarmsFragment newInstance() {
        AlarmsFragment fragment = new AlarmsFragment();
        return fragment;
    }

    public AlarmsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mVideoView = new VideoView(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_alarms, container, false);

        // UI stuff
        mTVNoFootageText = (TextView) mView.findViewById(R.id.no_footage_text);
        mAlarmCamList = (ListView)mView.findViewById(R.id.list_camera);
        mAlarmDateList = (ListView)mView.findViewById(R.id.list_alarms);
        mTVScreenTitle = (TextView) mView.findViewById(R.id.screen_title);
        mBtnRetry = (Button) mView.findViewById(R.id.btn_retry);
        mAlarmPlayerView = (FrameLayout) mView.findViewById(R.id.alarm_player_view);

        seekBar = (SeekBar) mView.findViewById(R.id.seekBar);
        txtPlayTime = (TextView) mView.findViewById(R.id.playTime);
        txtRemainingTime = (TextView) mView.findViewById(R.id.remainingTime);

        seekBar.setOnSeekBarChangeListener(this);

        mTVScreenTitle.setText(R.string.alarms_screen);

        mHubId = GeneralUtils.getString("HubId", "");

        // check for permissions before proceeding
        checkPermissions();

        return mView;
    }

    private void checkPermissions() {
        // check if we have permission to write to external storage.  If so, display files for download in S3.
        // Otherwise, ask the user for permission to write to external storage; initUI runs once it is granted.
        int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Storage permission currently set to no.");
            // Both branches send the same request; the rationale check only changes what is
            // logged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d(TAG, "EXPLAIN");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                Log.d(TAG, "No EXPLAIN");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                // The callback method gets the result of the request.
            }
        }else {
            initUI();
        }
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted!
                    Log.d("Perm", "GRANTED");
                    initUI();
                }else {
                    Log.d("Perm", "NOT GRANTED");
                }
            }
        }
    }

    /**
     * Each call, including one from the retry button, shows a new non-cancelable spinner and
     * creates a new downloader that replaces mS3Downloader.
     */
    private void initUI() {
        // show spinning progress wheel and retrieve file structure of alarm footage from Amazon S3
        mProgressDialog = ProgressDialog.show(mContext, "Retrieving Alarm Footage Information", "Please be patient. This may take several minutes depending on your Internet speed", true,false);
        // Of the three callbacks, only onFileStructureRetrieved fills the screen; the other two
        // only close the spinner.
        mS3Downloader = new S3Downloader(mContext, mHubId, new DownloadCallback() {
            @Override
            public void onDownloadSuccess(ArrayList<FileEntry> downloadedFiles) {
                mProgressDialog.dismiss();
            }

            @Override
            public void onDownloadFailure(Exception ex) {
                mProgressDialog.dismiss();
            }

            @Override
            public void onFileStructureRetrieved(ArrayList<DateTimeFolder> alarmFootageDateTimeList) {
                mProgressDialog.dismiss();

                // Sorts by DateTimeFolder's own ordering, so "first" below means first in that
                // order.
                Collections.sort(alarmFootageDateTimeList);

                for ( DateTimeFolder dateTime : alarmFootageDateTimeList ) {
                    Log.d(TAG, "dateTime: " + dateTime.getDisplayName());
                }

                if ( alarmFootageDateTimeList.size() > 0 ) {
                    mTVNoFootageText.setVisibility(View.GONE);
                    mBtnRetry.setVisibility(View.GONE);

                    mAlarmFootageDateTimeList = alarmFootageDateTimeList;

                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    Vector<AlarmViewRowData> alarmDateArray = new Vector<AlarmViewRowData>();
                    AlarmViewRowData newAlarm = null;

                    // Row ids are list positions, so row i shows folder i of the sorted list.
                    for (int i = 0; i < mAlarmFootageDateTimeList.size(); i++) {
                        try {
                            newAlarm = new AlarmViewRowData(i, mAlarmFootageDateTimeList.get(i), null);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if ( newAlarm != null ) {
                            alarmDateArray.add(newAlarm);
                        }
                    }

                    mAlarmDateAdapter = new AlarmRowAdapter(mContext,
                            R.layout.alarmview_row,
                            R.id.alarm_text,
                            alarmDateArray,
                            inflater);
                    mAlarmDateList.setAdapter(mAlarmDateAdapter);

                    // set first date time as selected by default
                    mSelectedAlarmFootageDateTime = mAlarmFootageDateTimeList.get(0);
                    updateCameraList(mSelectedAlarmFootageDateTime.getCameraFolders());

                    // load alarm footage for first camera for first date time
                    CameraFolder firstCamFolder = mSelectedAlarmFootageDateTime.getCameraFolders().get(0);
                    loadAlarmFootage(firstCamFolder);


                } else {
                    Log.d(TAG, "No alarm footage found.");
                    mTVNoFootageText.setVisibility(View.VISIBLE);
                    mBtnRetry.setVisibility(View.VISIBLE);
                    // Retry runs initUI again, which fetches the structure anew with a fresh
                    // downloader.
                    mBtnRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initUI();
                        }
                    });
                }
            }
        });

        mAlarmDateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // reload cameras for the selected date time
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCameraAdapter.setSelectedPosition(0);
                            // position indexes the sorted list, because the date rows were built
                            // in that order.
                            mSelectedAlarmFootageDateTime = mAlarmFootageDateTimeList.get(position);
                            updateCameraList(mSelectedAlarmFootageDateTime.getCameraFolders()); // after update, first cam is now selected by default

                            CameraFolder camFolder = mSelectedAlarmFootageDateTime.getCameraFolders().get(0);
                            loadAlarmFootage(camFolder);
                        }
                    });

                mAlarmDateAdapter.setSelectedPosition(position);
            }
        });

        mAlarmCamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCameraAdapter.setSelectedPosition(position);
                // Works because updateCameraList built the camera rows in the same order as
                // getCameraFolders().
                CameraFolder camFolder = mSelectedAlarmFootageDateTime.getCameraFolders().get(position);

                loadAlarmFootage(camFolder);
            }
        });
    }

    // if alarm footage has been downloaded, play.  otherwise, download
    private void loadAlarmFootage(CameraFolder selectedCamFolder) {
        List<FileEntry> downloadedAlarmFootage = selectedCamFolder.getFiles();
        // True as soon as one file has data on disk, so footage with some files downloaded plays
        // those files instead of downloading again.
        boolean alarmFootageExists = downloadedFileExists(downloadedAlarmFootage);

        if ( alarmFootageExists ) {
            // addView throws if the view already has a parent, so it is removed first from
            // whichever parent it has, which is an older view's player after the view is recreated.
            if ( mVideoView.getParent() != null ) {
                ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
            }

            // The video fills the player frame and is centered in it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            params.gravity = Gravity.CENTER;
            mVideoView.setLayoutParams(params);

            mAlarmPlayerView.addView(mVideoView);

            // build list of files that are succesfully download.  once done, play the first file in the list.  if more than one
            // file exists, play the second file once the first file completes, and so on.
            videoList.clear();

            // Uses the same test as downloadedFileExists, so when alarmFootageExists is true at
            // least one path is added and the size check below passes.
            for ( FileEntry fileEntry : downloadedAlarmFootage ) {
                if ( fileEntry.getLocalFile() != null && fileEntry.getLocalFile().length() > 0 ) {
                    videoList.add(fileEntry.getLocalFile().getAbsolutePath());
                }
            }

            if ( videoList.size() > 0 ) {
                playVideo(0);
            }
        } else {
            // No local file has data yet, so the camera's files are fetched first.
            downloadAlarmFootage(selectedCamFolder);
        }
    }

    /**
     * Uses the downloader created by initUI, so it runs only after the file structure has been
     * retrieved.
     */
    private void downloadAlarmFootage(final CameraFolder selectedCamFolder ) {
        // show spinning progress wheel and download the camera's alarm footage from Amazon S3
        mProgressDialog = ProgressDialog.show(mContext, "Downloading Alarm Footage", "Please be patient. This may take several minutes depending on your Internet speed", true,false);

        mS3Downloader.downloadFiles(selectedCamFolder, new DownloadCallback() {
            @Override
            public void onDownloadSuccess(ArrayList<FileEntry> downloadedFiles) {
                Log.d(TAG, "Alarm footage for " + selectedCamFolder.getFolderName() + " downloaded successfully");

                for (FileEntry file : downloadedFiles) {
                    Log.d(TAG, "Downloaded file no: " + file.getFileNumber());
                    Log.d(TAG, "Downloaded file name: " + file.getRelativePath());
                    Log.d(TAG, "Downloaded file path: " + file.getLocalFile().getAbsolutePath());
                    Log.d(TAG, "Downloaded file size: " + file.getLocalFile().length());
                }

                // Runs loadAlarmFootage again, which now finds the files on disk and plays them.
                loadAlarmFootage(selectedCamFolder);

                mProgressDialog.dismiss();
            }

            @Override
            public void onDownloadFailure(Exception ex) {
                Log.d(TAG, "All alarm footage downloads failed for this camera!!!");

                // On failure nothing is played; the user can tap the camera again to retry the
                // download.
                Toast.makeText(mContext, "Unable to download alarm footage.  Please check your internet connection and try again.", Toast.LENGTH_LONG).show();

                mProgressDialog.dismiss();
            }

            @Override
            public void onFileStructureRetrieved(ArrayList<DateTimeFolder> alarmFootageDateTimeList) {
                // nothing to do here as we already have the file structure down
            }
        });
    }

    /**
     * Builds a new adapter on each call and replaces the old one; row i shows camera i's folder
     * name.
     */
    private void updateCameraList(List<CameraFolder> cameras) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Vector<AlarmViewRowData> alarmCamArray = new Vector<AlarmViewRowData>();
        AlarmViewRowData newAlarm  = null;

        for (int i = 0; i < cameras.size(); i++) {
            try {
                newAlarm = new AlarmViewRowData(i, null, cameras.get(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if ( newAlarm != null ) {
                alarmCamArray.add(newAlarm);
            }
        }

        mCameraAdapter = new AlarmRowAdapter(mContext,
                R.layout.alarmview_row,
                R.id.alarm_text,
                alarmCamArray,
                inflater);
        mAlarmCamList.setAdapter(mCameraAdapter);

    }

    /**
     * Returns true at the first file that has a local copy of nonzero length, and false for an
     * empty list or when no file has data.
     */
    private boolean downloadedFileExists(List<FileEntry> files) {
        for (FileEntry file : files) {
            if ( file.getLocalFile() != null && file.getLocalFile().length() > 0) {
                Log.d(TAG, "File exists: " +  file.getLocalFile().getAbsolutePath());
                return true;
            }
        }

        return false;
    }

    /**
     * index is a position in videoList. Each call replaces the completion listener, so the
     * captured index always belongs to the file now playing.
     */
    private void playVideo(final int index) {
        // index must lie within videoList; loadAlarmFootage starts at 0 and the completion
        // listener only passes in-range values.
        mVideoView.setVideoPath(videoList.get(index));
        mVideoView.requestFocus();

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // remove the update time task from the handler
                mHandler.removeCallbacks(updateTimeTask);
                // With three files, the end of index 0 plays 1, the end of 1 plays 2, and the end
                // of 2 returns to 0, so the footage loops.
                if ((index + 1) < videoList.size()) {
                    playVideo(index + 1);
                } else if ((index + 1) == videoList.size()) {
                    playVideo(0);
                }
            }
        });

        mVideoView.start();

        // Starts the 100 ms refresh of the seek bar and the time labels for the new file.
        updateProgressBar();
    }

    /* Updates seek bar and timers */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh so that it does not move the thumb while the user drags it.
        mHandler.removeCallbacks(updateTimeTask);  // remove message Handler from updating progress bar
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(updateTimeTask);
        // The seek bar's maximum is the duration in milliseconds, so its progress is a millisecond
        // position that seekTo accepts.
        mVideoView.seekTo(seekBar.getProgress());

        updateProgressBar();
    }

    private void updateProgressBar() {
        // The first refresh runs after 100 ms; from then on the Runnable posts itself again.
        mHandler.postDelayed(updateTimeTask, 100);
    }

    private Runnable updateTimeTask = new Runnable() {
        public void run() {

            seekBar.setProgress(mVideoView.getCurrentPosition());
            // Progress and maximum are both in milliseconds, taken from the video's position and
            // duration.
            seekBar.setMax(mVideoView.getDuration());

            // Example: at 75000 ms of 200000 ms, playTime shows "01:15" and remainingTime shows
            // 125000 ms as "02:05".
            DateFormat dateFormat = new SimpleDateFormat("mm:ss");
            // positions are durations, not local times
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String d = dateFormat.format(mVideoView.getCurrentPosition());
            txtPlayTime.setText(d);


            d = dateFormat.format(mVideoView.getDuration() - mVideoView.getCurrentPosition());
            txtRemainingTime.setText(d);

            // Posts itself again every 100 ms until removeCallbacks runs on completion, on
            // touch, or when the fragment is destroyed or detached.
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onHUBParamsUpdate(HubParams hubParams, boolean bForce) {
        // Hub parameter updates do not change this screen; they are only logged.
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops the refresh, closes any spinner and asks the downloader to cancel, so nothing
        // keeps working for a detached fragment.
        mHandler.removeCallbacks(updateTimeTask);
        if ( mProgressDialog != null ) {
            mProgressDialog.dismiss();
        }

        if ( mS3Downloader != null ) {
            mS3Downloader.cancelDownloads();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        // Same teardown as onDetach, so it happens whichever of the two runs first.
        mHandler.removeCallbacks(updateTimeTask);
        if ( mProgressDialog != null ) {
            mProgressDialog.dismiss();
        }

        if ( mS3Downloader != null ) {
            mS3Downloader.cancelDownloads();
        }
    }

}
