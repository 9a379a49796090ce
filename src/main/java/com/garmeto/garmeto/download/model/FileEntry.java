/*
 * Describes one listed file: its full S3 key, its path below the camera folder, its 1-based
 * position in the listing, and a transfer id and local File that callers fill in later.
 */
package com.garmeto.garmeto.download.model;

import java.io.File;

public class FileEntry {

    private String s3Key;
    private int transferId;
    /**
     * Numbered from 1 in S3 key order within one camera folder.
     */
    private int fileNumber;
    private File localFile;

    private String relativePath;

    public String getRelativePath() {
        return relativePath;
    }

    public void setFileNumber(int fileNumber) {
        this.fileNumber = fileNumber;
    }

    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getS3Key() {
        return s3Key;
    }

    public void setS3Key(String s3Key) {
        this.s3Key = s3Key;
    }

    public void setTransferId(int transferId) {
        this.transferId = transferId;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public File getLocalFile() {
        return localFile;
    }
}
