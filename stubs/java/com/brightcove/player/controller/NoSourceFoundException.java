package com.brightcove.player.controller;

/**
 * Stand-in for the video player SDK's exception (packages com.brightcove.player.*, which no
 * registry here serves) for a video with no source to play.
 */
public class NoSourceFoundException extends Exception {

    public NoSourceFoundException(String message) {
        super(message);
    }
}
