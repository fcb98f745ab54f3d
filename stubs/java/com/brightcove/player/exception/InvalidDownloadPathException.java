package com.brightcove.player.exception;

/**
 * Stand-in for the video player SDK's exception (packages com.brightcove.player.*, which no
 * registry here serves) for a downloads folder that cannot be had.
 */
public class InvalidDownloadPathException extends Exception {

    public InvalidDownloadPathException(String message) {
        super(message);
    }
}
