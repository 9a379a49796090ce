package com.garmeto.garmeto.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import com.garmeto.garmeto.download.model.CameraFolder;
import com.garmeto.garmeto.download.model.DateTimeFolder;
import com.garmeto.garmeto.download.model.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts listing the folder structure as soon as it is built, then downloads one camera folder's
 * files on request and reports once for the whole batch.
 */
public class S3Downloader {

    private TransferUtility transferUtility;
    /**
     * Replaced by each downloadFiles call, and read again when the folder structure is delivered,
     * so that result goes to whichever callback was stored last. Download results go to the
     * callback passed with their own downloadFiles call.
     */
    public DownloadCallback callback = null;
    private ArrayList<FileEntry> downloadedFiles;
    private ArrayList<FileEntry> failedFiles;
    private String rootDirectory;
    /**
     * Every observer started by downloadFiles, kept so cancelDownloads can delete their transfer
     * records.
     */
    private List<TransferObserver> observers = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param context
     * @param filePath
     * @param callback
     */
    public S3Downloader(Context context, String filePath, DownloadCallback callback) {

        this.callback = callback;

        // Obtained first because downloadFiles and cancelDownloads both use it.
        transferUtility = S3Util.getTransferUtility(context);

        // Must run before any downloadFiles call, which builds local paths from rootDirectory.
        createRootDirectory();

        FileStructureTask fileStructureTask = new FileStructureTask(
                context,
                filePath,
                new DownloadCallback() {
                    @Override
                    public void onFileStructureRetrieved(ArrayList<DateTimeFolder> fileStructure) {
                        // The field is read at delivery time, so if downloadFiles has replaced the
                        // callback by then, the structure goes to the newer one.
                        S3Downloader.this.callback.onFileStructureRetrieved(fileStructure);
                    }

                    @Override
                    public void onDownloadSuccess(ArrayList<FileEntry> files) { }

                    @Override
                    public void onDownloadFailure(Exception exception) { }
                }
        );

        // The listing runs off the main thread, so the constructor returns before the structure is
        // known.
        fileStructureTask.execute();
    }

    /**
     * Creates a root directory in which to store all footage files
     * downloaded during this instance.
     */
    private void createRootDirectory() {

        // The trailing slash lets S3 keys be appended directly to form a subdirectory path.
        rootDirectory = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/GarmeTo/";
        File myDir = new File(rootDirectory);
        if (! myDir.exists()) {
            // The return value of mkdirs is not used; exists() is checked again below instead.
            myDir.mkdirs();
            Log.d(getClass().getSimpleName(), "Directory " + myDir + " created.");
            Log.d(getClass().getSimpleName(), "Root directory = " + rootDirectory);
            if (!myDir.exists()) {
                Log.d("S3Downloader", "Failed to create mydir: " + myDir.getAbsolutePath());
            } else {
                Log.d("S3Downloader", "Created mydir: " + myDir.getAbsolutePath());
            }
        } else {
            Log.d(getClass().getSimpleName(), "Directory " + myDir + " already exists.");
            Log.d(getClass().getSimpleName(), "Root directory = " + rootDirectory);
        }
    }

    /**
     * Cancels unfinished downloads and deletes their transfer records.
     */
    public void cancelDownloads() {

        Log.d("S3Downloader", "Cancelling any downloads that haven't finished yet.");
        // This cancels by transfer type, not by the observers kept here.
        transferUtility.cancelAllWithType(TransferType.DOWNLOAD);

        // Delete the transfer records of all observed downloads.
        for (TransferObserver observer : observers) {
            // This covers every observer started by downloadFiles, finished ones included.
            transferUtility.deleteTransferRecord(observer.getId());
            Log.d("S3Downloader", "Deleted record: " + observer.getAbsoluteFilePath());
        }
    }

    /**
     * This method downloads a list of camera footage files.
     *
     * @param cameraFolder
     * @param callbackFromActivity
     */
    public void downloadFiles(CameraFolder cameraFolder,
                              DownloadCallback callbackFromActivity) {

        // Initialize lists for storing downloaded and failed files.
        downloadedFiles = new ArrayList<>();
        // Both lists are shared by every listener this call creates, and their combined size
        // decides when the batch is finished.
        failedFiles = new ArrayList<>();

        // Store the DownloadCallback from activity.
        callback = callbackFromActivity;

        // Only entries with a relative path start a transfer, so only they count towards the batch.
        int fileCount = 0;
        for (FileEntry fileEntry : cameraFolder.getFiles()) {
            if (!fileEntry.getRelativePath().isEmpty()) {
                fileCount++;
            }
        }

        // Just in case somehow there are no files...
        if (!cameraFolder.getFiles().isEmpty()) {

            // For each file...
            for (FileEntry fileEntry: cameraFolder.getFiles()) {

                // An entry with an empty relative path starts no transfer, and is left out of the
                // fileCount given to listeners. The S3 key and the local path join
                // folder key and relative path with no separator, so "cam/" + "a.mp4" gives
                // "cam/a.mp4".
                if (!fileEntry.getRelativePath().isEmpty()) {

                    // Prepare the key for the file on S3
                    String key = cameraFolder.getS3Key() + fileEntry.getRelativePath();

                    // These create a file name or use an existing file...
                    File file = S3Util.getOrCreateLocalFile(
                            rootDirectory + cameraFolder.getS3Key(),
                            fileEntry.getRelativePath()
                    );

                    // Set the same file object on the fileEntry for later use.
                    fileEntry.setLocalFile(file);

                    // This begins the download
                    TransferObserver observer =
                            transferUtility.download(
                                    "example-footage-bucket",
                                    key,
                                    file
                            );

                    Log.d(
                            "S3Downloader",
                            "observer.getId(): " + observer.getId() +
                                    ", observer.getKey(): " + observer.getKey() +
                                    ", observer.getAbsoluteFilePath(): "
                                    + observer.getAbsoluteFilePath()
                    );

                    // Store the observer's id on the file entry.
                    fileEntry.setTransferId(observer.getId());

                    // Keep the observer so its transfer record can be deleted on cancel.
                    observers.add(observer);

                    // Get a transfer listener that will process the progress of the download.
                    observer.setTransferListener(
                        new TransferProgressListener(
                            fileEntry,
                            fileCount,
                            new DownloadCallback() {

                                @Override
                                public void onDownloadFailure(Exception exception) {
                                    Log.d(
                                        "S3Downloader",
                                        "File list download failed with exception: "
                                            + exception
                                    );
                                    // The callback of this call, so a later call's callback does not
                                    // receive this batch's result.
                                    callbackFromActivity.onDownloadFailure(exception);
                                }

                                @Override
                                public void onDownloadSuccess(
                                    ArrayList<FileEntry> downloadedFiles
                                ) {
                                    Log.d("S3Downloader", "File list download successfully");
                                    // Passes the shared downloadedFiles list itself, not a copy.
                                    callbackFromActivity.onDownloadSuccess(downloadedFiles);
                                }

                                // The folder structure is not used on the download path.
                                @Override
                                public void onFileStructureRetrieved(
                                    ArrayList<DateTimeFolder> fileStructure
                                ) { }
                            }
                        )
                    );
                }
            }
        }

        // No transfer was started, so no listener will report the batch.
        if (fileCount == 0) {
            callbackFromActivity.onDownloadFailure(new Exception("No files to download"));
        }
    }

    /**
     * This class defines an AsyncTask that retrieves the folder structure from S3.
     */
    private class FileStructureTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts empty, so a failed listing still delivers an empty list.
         */
        private ArrayList<DateTimeFolder> fileStructure = new ArrayList<>();
        private Context context;
        private String key;

        // Receives the retrieved folder structure.
        public DownloadCallback callback = null;

        /**
         * Constructor.
         * 
         * @param context
         * @param key
         * @param callback
         */
        public FileStructureTask(Context context,
                                 String key,
                                 DownloadCallback callback) {
            this.context = context;
            this.key = key;
            this.callback = callback;

        }

        // Lists the date-time folders under the key.
        protected Void fetchFileStructure(Void... voids) {
            try {

                fileStructure = S3Util.listDateTimeFolders(context, key);

            } catch (Exception e) {
                // A failure is only logged here, and onPostExecute still delivers the current
                // structure.
                Log.d("S3Downloader", "Download failed: " + e);
            }
            return null;
        }

        // Passes the folder structure back to the callback.
        protected void notifyFileStructure(Void result) {
            // Called from onPostExecute, so it runs on the main thread.
            callback.onFileStructureRetrieved(fileStructure);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // AsyncTask runs this on a background thread.
            return fetchFileStructure(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyFileStructure(result);
        }
    }

    /**
     * This class defines an S3 transfer listener that returns information about
     * progress of a transfer.
     */
    private class TransferProgressListener implements TransferListener {

        /**
         * Holds the last error seen by this listener, passed on if every file failed.
         */
        private Exception exception;
        /**
         * The lists of the downloadFiles call that built this listener, taken when it is built, so
         * a later call's lists are not mixed into this batch.
         */
        private ArrayList<FileEntry> downloadedFiles = S3Downloader.this.downloadedFiles;
        private ArrayList<FileEntry> failedFiles = S3Downloader.this.failedFiles;
        private FileEntry file;
        private DownloadCallback callback = null;
        /**
         * The number of transfers started for the batch, shared by all listeners of one
         * downloadFiles call.
         */
        private int fileCount = 0;

        private TransferProgressListener(FileEntry file,
                                         int fileCount,
                                         DownloadCallback callback) {
            this.file = file;
            this.fileCount = fileCount;
            this.callback = callback;
            Log.d("S3Downloader", "alarmFootageFile: " + file.getRelativePath());
            Log.d("S3Downloader", "fileListCount: " + fileCount);
        }

        @Override
        public void onStateChanged(int id, TransferState state) {

            Log.d("S3Downloader", "onStateChanged: " + id + ", file: "
                    + file.getRelativePath() + ", " + state);

            // Only COMPLETED is counted here. Failures are counted in onError, and other states
            // are only logged.
            if (state.equals(TransferState.COMPLETED)) {

                // Add this file entry to the downloadedFiles arraylist.
                downloadedFiles.add(file);

                // Get a count of how many files have downloaded.
                int successCount = downloadedFiles.size();
                int failedCount = failedFiles.size();
                // Whichever event comes last reports. With 3 files that complete, fail and
                // complete, the third event sees 2 + 1 == 3 with 1 failure, so success is reported
                // with 2 entries.
                if ((successCount + failedCount) == fileCount && failedCount != fileCount) {
                    Log.d("S3Downloader", "successCount: " + successCount);
                    Log.d("S3Downloader", "failedCount: " + failedCount);
                    Log.d("S3Downloader", "mFileListCount: " + fileCount);

                    // Notify that all files are accounted for.
                    callback.onDownloadSuccess(downloadedFiles);
                } else if (failedCount == fileCount) {
                    Log.d("S3Downloader", "Download failed with failedCount: "
                            + failedCount + " of " + fileCount);
                    callback.onDownloadFailure(exception);
                }
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // The total is printed before the current bytes, the reverse of the parameter order.
            Log.d("S3Downloader", String.format(
                    "onProgressChanged: %d, total bytes: %d, current bytes: %d",
                    id,
                    bytesTotal,
                    bytesCurrent)
            );
        }

        @Override
        public void onError(int id, Exception exception) {
            this.exception = exception;
            Log.e("S3Downloader", "onError: " + id, exception);
            failedFiles.add(file);
            Log.d("S3Downloader", "Failed count = " + failedFiles.size());
            int failedCount = failedFiles.size();
            // Failure is reported only when every file failed. With 3 files and 3 errors, the
            // third error reports its own exception.
            if (failedCount == fileCount) {
                Log.d("S3Downloader", "Download failed with failedCount: "
                        + failedCount + " of " + fileCount);
                callback.onDownloadFailure(this.exception);
            } else if (downloadedFiles.size() + failedCount == fileCount) {
                // The last outstanding transfer failed, but others completed.
                callback.onDownloadSuccess(downloadedFiles);
            }
        }
    }

}
