package com.brightcove.player.event;

/**
 * Stand-in for the video player SDK's event listener (packages com.brightcove.player.*, which no
 * registry here serves): it receives each event that an {@link EventEmitter} dispatches for a type
 * it was registered for.
 */
public interface EventListener {

    void processEvent(Event event);
}
