package com.garmeto.garmeto.download;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.garmeto.garmeto.core.AppConfig;
import com.garmeto.garmeto.download.model.CameraFolder;
import com.garmeto.garmeto.download.model.DateTimeFolder;
import com.garmeto.garmeto.download.model.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers around one shared S3 client, Cognito credentials provider and TransferUtility,
 * all built on first use. The listing methods expect keys laid out as
 * baseFolder/dateTimeFolder/cameraFolder/file and turn them into DateTimeFolder, CameraFolder and
 * FileEntry objects.
 */
public class S3Util {

    private static String TAG = "S3Util";
    /**
     * S3 settings
     */
    private static int connectionTimeout = 30000;
    /**
     * Both timeouts are in milliseconds: 30 s to connect and 15 s for a socket read. A failed
     * request is retried up to 5 times.
     */
    private static int socketTimeout = 15000;
    private static int maxErrorRetry = 5;

    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    /**
     * The client is built once and reused until clearClients runs. Only the application context
     * reaches the cached objects, so they hold no Activity.
     */
    public static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setConnectionTimeout(connectionTimeout);
            configuration.setSocketTimeout(socketTimeout);
            configuration.setMaxErrorRetry(maxErrorRetry);

            s3Client = new AmazonS3Client(getCredentialsProvider(context.getApplicationContext()),
                    configuration);
            if (AppConfig.S3.ENDPOINT != null) {
                s3Client.setEndpoint(AppConfig.S3.ENDPOINT);
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
        }
        return s3Client;
    }

    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(), // Application context
                    "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.EU_WEST_1 // Region
            );
        }
        return credentialsProvider;
    }

    /**
     * All three objects are cleared together because the client holds the old provider and the
     * TransferUtility holds the old client. Clearing only one would keep the old credentials in
     * use.
     */
    public static void clearClients() {
        s3Client = null;
        credentialsProvider = null;
        transferUtility = null;
    }

    /**
     * This wraps the shared client, so transfers use the same timeouts and credentials as the
     * listings.
     */
    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            transferUtility = new TransferUtility(
                    getS3Client(context.getApplicationContext()),
                    context.getApplicationContext()
            );
        }
        return transferUtility;
    }

    /**
     * Lists one camera folder, asking for the next page while the listing is truncated. Files are
     * numbered from 1 in the order S3 returns the keys, which is key order. The marker equals the
     * prefix, so a key equal to the folder key itself is not listed.
     */
    public static CameraFolder listFiles(Context context, String baseFolder, String mainDateTimeFolderKey, CameraFolder cameraFolder) {

        ArrayList<FileEntry> files = new ArrayList<>();
        int sortOrder = 1;

        ListObjectsRequest listObjectsRequest =
                new ListObjectsRequest()
                        .withBucketName("example-footage-bucket")
                        .withPrefix(cameraFolder.getS3Key())
                        .withMarker(cameraFolder.getS3Key());

        ObjectListing fileListing;

        fileListing = getS3Client(context).listObjects(listObjectsRequest);
        List<S3ObjectSummary> objectSummaries = new ArrayList<>(fileListing.getObjectSummaries());
        while (fileListing.isTruncated()) {
            fileListing = getS3Client(context).listNextBatchOfObjects(fileListing);
            objectSummaries.addAll(fileListing.getObjectSummaries());
        }

        for (S3ObjectSummary objectSummary : objectSummaries) {

            FileEntry file = new FileEntry();

            // Example: "base/01-02-2020-10-20-30/Front-Door/clip.mp4" gives "clip.mp4".
            file.setRelativePath(stripFolderPrefixes(objectSummary.getKey(), baseFolder, mainDateTimeFolderKey, cameraFolder.getFolderTitle()));
            file.setS3Key(objectSummary.getKey());
            file.setFileNumber(sortOrder);
            Log.d(TAG, "File No: " + file.getFileNumber() + ", file path: " + file.getS3Key());
            sortOrder++;
            if (file != null) {
                files.add(file);
            }
        }
        cameraFolder.setFiles(files);
        return cameraFolder;
    }

    /**
     * Each "x/" is removed only at the start of what is left, so a later part of the path that
     * holds the same text is kept.
     */
    private static String stripFolderPrefixes(String path, String baseFolder, String mainDateTimeFolderKey, String folderTitle) {
        String result = path;
        result = result.replaceFirst("^" + Pattern.quote(baseFolder + "/"), "");
        result = result.replaceFirst("^" + Pattern.quote(mainDateTimeFolderKey + "/"), "");
        result = result.replaceFirst("^" + Pattern.quote(folderTitle + "/"), "");
        return result;
    }

    /**
     * The "/" delimiter makes S3 return only the immediate child folders, as common prefixes. This
     * costs one request per page of the base folder, one per date-time folder and one per page of
     * each camera folder.
     */
    public static ArrayList<DateTimeFolder> listDateTimeFolders(Context context, String baseFolder) {
        ArrayList<DateTimeFolder> dateTimeFolders = new ArrayList<>();

        ListObjectsRequest dateTimeFoldersListRequest =
                new ListObjectsRequest()
                        .withBucketName("example-footage-bucket")
                        .withPrefix(baseFolder + "/")
                        .withDelimiter("/");

        ObjectListing dateTimeObjectListing = getS3Client(context).listObjects(dateTimeFoldersListRequest);
        Log.d(TAG, "dateTimeObjectListing " + dateTimeObjectListing.getPrefix());
        List<String> dateTimeFolderPaths = new ArrayList<>(dateTimeObjectListing.getCommonPrefixes());
        while (dateTimeObjectListing.isTruncated()) {
            dateTimeObjectListing = getS3Client(context).listNextBatchOfObjects(dateTimeObjectListing);
            dateTimeFolderPaths.addAll(dateTimeObjectListing.getCommonPrefixes());
        }

        // list all the child folders and corresponding files for each date time folder
        for (String dateTimeFolderPath : dateTimeFolderPaths) {
            Log.d(TAG, "dateTimeFolderPath: " + dateTimeFolderPath);

            // A common prefix is base + "/" + name + "/", so the name must be 19 characters, the
            // length of "dd-MM-yyyy-HH-mm-ss". Example: "cam/01-02-2020-10-20-30/" is 24 long, and
            // 24 - (3 + 2) = 19. Other prefixes are skipped.
            if (dateTimeFolderPath.length() - (baseFolder.length() + 2) == 19) {

                DateTimeFolder mainDateTimeFolder = new DateTimeFolder();
                mainDateTimeFolder.setDisplayName(formatDateTimeFolderName(dateTimeFolderPath, baseFolder));
                mainDateTimeFolder.setFolderKey(trimFolderKey(dateTimeFolderPath, baseFolder));

                ArrayList<CameraFolder> cameraFolders = new ArrayList<>();

                ListObjectsRequest cameraFoldersListRequest =
                        new ListObjectsRequest()
                                .withBucketName("example-footage-bucket")
                                .withPrefix(baseFolder + "/" + trimFolderKey(dateTimeFolderPath, baseFolder) + "/")
                                .withDelimiter("/");

                ObjectListing relayFolderListing = getS3Client(context).listObjects(cameraFoldersListRequest);

                for (String relayFolderKey : relayFolderListing.getCommonPrefixes()) {
                    CameraFolder cameraFolder = new CameraFolder();
                    cameraFolder.setS3Key(relayFolderKey);
                    cameraFolder.setFolderName(formatCameraFolderName(relayFolderKey, baseFolder, mainDateTimeFolder.getFolderKey()));
                    cameraFolder.setFolderTitle(extractFolderName(relayFolderKey, baseFolder, mainDateTimeFolder.getFolderKey()));
                    // listFiles fills and returns the same CameraFolder it was given.
                    cameraFolder = listFiles(context, baseFolder, mainDateTimeFolder.getFolderKey(), cameraFolder);
                    cameraFolders.add(cameraFolder);

                    for (FileEntry fileEntry : cameraFolder.getFiles()) {
                        Log.d(TAG, fileEntry.getS3Key());
                    }
                }
                mainDateTimeFolder.setCameraFolders(cameraFolders);
                dateTimeFolders.add(mainDateTimeFolder);
            }
        }
        return dateTimeFolders;
    }


    /**
     * Parse the date and time from the dateTimeFolder String and format for the UI
     */
    public static String formatDateTimeFolderName(String dateTimeFolderPath, String baseFolder) {

        String trimmedDateTimeFolderPath = trimFolderKey(dateTimeFolderPath, baseFolder);

        // Example: "01-02-2020-10-20-30" becomes "10:20:30 01/02/2020". A key shorter than 19
        // characters throws StringIndexOutOfBoundsException.
        String dateFormatted = trimmedDateTimeFolderPath.substring(0, 10).replace("-", "/");
        String timeFormatted = trimmedDateTimeFolderPath.substring(11, 19).replace("-", ":");
        Log.d(TAG, "formatAlarmDateTimeFolderName: " + timeFormatted + " " + dateFormatted);
        return timeFormatted + " " + dateFormatted;
    }

    /**
     * Parse the relay folder name from the full folder prefix String and format for the UI
     */
    public static String formatCameraFolderName(String relayFolderKey, String baseFolder, String dateFolder) {
        // Example: "base/01-02-2020-10-20-30/Front-Door/" becomes "Front Door".
        String result = extractFolderName(relayFolderKey, baseFolder, dateFolder);
        result = result.replace("-", " ");
        Log.d(TAG, "formatAlarmCameraFolderName: " + result);
        return result;
    }


    /**
     * Strip the preceding String from the dateTimeFolder String
     */
    private static String trimFolderKey(String dateTimeFolder, String baseFolder) {
        String result = dateTimeFolder;
        result = result.replaceFirst("^" + Pattern.quote(baseFolder), "");
        // Drops the leading and trailing "/" left after removing baseFolder. Example:
        // "cam/01-02-2020-10-20-30/" gives "01-02-2020-10-20-30".
        result = result.substring(1, result.length() - 1);
        return result;
    }


    /**
     * Parse the relay folder name from the full folder prefix String
     */
    private static String extractFolderName(String folderString, String baseFolder, String dateFolder) {
        String result = folderString;
        result = result.replaceFirst("^" + Pattern.quote(baseFolder + "/"), "");
        result = result.replaceFirst("^" + Pattern.quote(dateFolder + "/"), "");
        // Drops the trailing "/" of the common prefix, so "Front-Door/" becomes "Front-Door".
        result = result.substring(0, result.length() - 1);
        return result;
    }


    /**
     * Get a reference to a local file.
     * If the parent folders do not exist they are created.
     *
     * @param path     the path where the new file will be created.
     * @param fileName the new file's name
     * @return the new file
     */
    public static File getOrCreateLocalFile(String path, String fileName) {

        File newFolderPath = new File(path);
        // Only the parent folders are created here. The returned File is not created on disk.
        if (!newFolderPath.exists()) {
            newFolderPath.mkdirs();
            Log.d(TAG, "New folders created at " + newFolderPath.getAbsolutePath());
            // The result of mkdirs is not used, so success is checked with exists() instead.
            if (!newFolderPath.exists()) {
                Log.d(TAG, "Failed to create newFolderPath: " + newFolderPath.getAbsolutePath());
            } else {
                Log.d(TAG, "Created newFolderPath: " + newFolderPath.getAbsolutePath());
            }
        } else {
            Log.d(TAG, "New folders already exists at " + newFolderPath.getAbsolutePath());
        }
        File newFile = new File(newFolderPath + "/" + fileName);
        Log.d(TAG, "New file: " + newFile.getAbsolutePath());
        return newFile;
    }


}
