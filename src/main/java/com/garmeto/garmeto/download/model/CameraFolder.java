/*
 * Carries one camera folder found under a date-time folder: its full S3 key, a display name, a
 * bare title used to strip key prefixes, and its file entries.
 */
package com.garmeto.garmeto.download.model;

import java.util.ArrayList;
import java.util.List;

public class CameraFolder {

    private List<FileEntry> files = new ArrayList<>();

    private String folderName;

    private int fileCount;

    public String getFolderName() {
        return folderName;
    }

    private String folderTitle;

    private String s3Key;

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * The list is kept by reference and fileCount is taken from its size only here, so a null list
     * throws from size().
     */
    public void setFiles(List<FileEntry> files) {
        this.files = files;
        setFileCount(files.size());
    }

    public String getFolderTitle() {
        return folderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
    }

    public String getS3Key() {
        return s3Key;
    }

    public void setS3Key(String s3Key) {
        this.s3Key = s3Key;
    }

    public List<FileEntry> getFiles() {
        return files;
    }

}
