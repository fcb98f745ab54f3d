package com.brightcove.player.edge;

/**
 * Stand-in for the video player SDK's offline callback (packages com.brightcove.player.*, which no
 * registry here serves): the result of an offline catalog request, or why it failed.
 */
public interface OfflineCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
