package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the video player SDK's event emitter (packages com.brightcove.player.*, which no
 * registry here serves). Events are dispatched on the calling thread, to a snapshot of the
 * listeners of their type: a listener removed during dispatch (off) is skipped, a one-shot
 * listener is removed before it runs, and a listener that stops propagation ends the dispatch.
 */
public class EventEmitterImpl implements EventEmitter {

    private static final class Registration {
        final int token;
        final EventListener listener;
        final boolean once;

        Registration(int token, EventListener listener, boolean once) {
            this.token = token;
            this.listener = listener;
            this.once = once;
        }
    }

    private final Map<String, List<Registration>> registrations = new HashMap<>();
    private int lastToken;

    @Override
    public int on(String type, EventListener listener) {
        return register(type, listener, false);
    }

    @Override
    public int once(String type, EventListener listener) {
        return register(type, listener, true);
    }

    private int register(String type, EventListener listener, boolean once) {
        Registration registration = new Registration(++lastToken, listener, once);
        registrations.computeIfAbsent(type, key -> new ArrayList<>()).add(registration);
        return registration.token;
    }

    @Override
    public void off() {
        for (List<Registration> list : registrations.values()) {
            list.clear();
        }
        registrations.clear();
    }

    @Override
    public void emit(String type, Map<String, Object> properties) {
        List<Registration> list = registrations.get(type);
        if (list == null || list.isEmpty()) {
            return;
        }
        Event event = new Event(type, properties);
        for (Registration registration : new ArrayList<>(list)) {
            if (!list.contains(registration)) {
                continue;
            }
            if (registration.once) {
                list.remove(registration);
            }
            registration.listener.processEvent(event);
            if (event.isPropagationStopped()) {
                break;
            }
        }
    }
}
