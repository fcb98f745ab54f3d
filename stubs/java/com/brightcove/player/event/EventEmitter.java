package com.brightcove.player.event;

import java.util.Map;

/**
 * Stand-in for the video player SDK's event emitter (packages com.brightcove.player.*, which no
 * registry here serves): listeners register for an event type, and each emitted event goes to the
 * listeners of its type in the order they registered.
 */
public interface EventEmitter {

    /** Registers the listener for every event of the type; returns its registration token. */
    int on(String type, EventListener listener);

    /** Registers the listener for the next event of the type only; returns its token. */
    int once(String type, EventListener listener);

    /** Removes every listener. */
    void off();

    /** Dispatches an event of the type with the given properties to its listeners, at once. */
    void emit(String type, Map<String, Object> properties);
}
