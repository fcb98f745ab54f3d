package com.brightcove.player.mediacontroller;

/**
 * Stand-in for the video player SDK's media controller configuration (packages
 * com.brightcove.player.*, which no registry here serves). Its callers only hand it on, and pass
 * none, so it holds nothing.
 */
public class MediaControllerConfig {
}
