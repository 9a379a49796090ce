/*
 * Callback for footage downloads: success with the downloaded entries, failure with an exception,
 * or the retrieved date-time folder structure.
 */
package com.garmeto.garmeto.download;

import com.garmeto.garmeto.download.model.DateTimeFolder;
import com.garmeto.garmeto.download.model.FileEntry;

import java.util.ArrayList;

public interface DownloadCallback {

    void onDownloadSuccess(ArrayList<FileEntry> files);
    void onDownloadFailure(Exception exception);
    void onFileStructureRetrieved(ArrayList<DateTimeFolder> fileStructure);

}
