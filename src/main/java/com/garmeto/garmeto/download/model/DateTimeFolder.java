/*
 * Represents one date-time folder with its display text, the bare folder key and its camera
 * folders, and orders folders by the time parsed from that key. Sorting a list of them puts the
 * latest time first, because the comparison runs from the other folder to this one.
 */
package com.garmeto.garmeto.download.model;

import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class DateTimeFolder implements Comparable {

    public String getDisplayName() {
        return displayName;
    }

    private String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCameraFolders(List<CameraFolder> cameraFolders) {
        this.cameraFolders = cameraFolders;
    }

    private List<CameraFolder> cameraFolders = new ArrayList<>();

    private String folderKey;

    public void setFolderKey(String folderKey) {
        this.folderKey = folderKey;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public List<CameraFolder> getCameraFolders() {
        return cameraFolders;
    }

    /**
     * Both keys must match dd-MM-yyyy-HH-mm-ss exactly or Joda's parse throws
     * IllegalArgumentException; when this key holds a later time than rhs the result is negative,
     * so this folder sorts earlier.
     */
    public int compareDateTime(DateTimeFolder rhs) {
        DateTimeFormatter alarmDateTimeFormat = DateTimeFormat.forPattern("dd-MM-yyyy-HH-mm-ss");
        DateTime currentS3TitleDateTime = DateTime.parse(this.getFolderKey(), alarmDateTimeFormat);
        DateTime receivedS3TitleDateTime = DateTime.parse(rhs.getFolderKey(), alarmDateTimeFormat);
        Log.d("AlarmFootageDateTime", "dateTime currentS3Title: " + currentS3TitleDateTime);
        Log.d("AlarmFootageDateTime", "dateTime receivedS3Title: " + receivedS3TitleDateTime);
        return receivedS3TitleDateTime.compareTo(currentS3TitleDateTime);
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not a DateTimeFolder throws ClassCastException.
        DateTimeFolder anotherdateTimeFolder = (DateTimeFolder) another;
        return compareDateTime(anotherdateTimeFolder);
    }
}
