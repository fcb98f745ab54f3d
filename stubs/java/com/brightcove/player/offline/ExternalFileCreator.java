package com.brightcove.player.offline;

import android.content.Context;
import android.os.Environment;

import com.brightcove.player.exception.InvalidDownloadPathException;

import java.io.File;

/**
 * Stand-in for the video player SDK's file creator (packages com.brightcove.player.*, which no
 * registry here serves): it gives the app's external downloads folder, made if missing.
 */
public class ExternalFileCreator {

    public File getDownloadsFolder(Context context) throws InvalidDownloadPathException {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) {
            throw new InvalidDownloadPathException("No external storage for downloads");
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new InvalidDownloadPathException("Cannot create " + folder);
        }
        return folder;
    }
}
