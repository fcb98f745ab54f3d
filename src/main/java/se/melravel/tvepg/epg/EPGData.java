package se.melravel.tvepg.epg;

import java.util.List;
import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;
import se.melravel.tvepg.epg.domain.EPGTimeSlot;
import se.melravel.tvepg.model.Layout;

/**
 * What the guide shows: its channels, each channel's cells for the shown day, and the day's time
 * slots.
 */
public interface EPGData {

    EPGChannel getChannel(int position);

    List<EPGChannel> getChannelList();

    int getChannelCount();

    List<EPGEvent> getEvents(int channelPosition);

    List<List<EPGEvent>> getEvents();

    EPGEvent getEvent(int channelPosition, int programPosition);

    Layout getLayout();

    /**
     * The day's slots, measured in milliseconds from the start of the day.
     */
    List<EPGTimeSlot> getTimeSlotList();

    /**
     * The slot that holds the given time of day; times before or after the day give its first or
     * last slot.
     */
    int getTimeSlotIndex(long timeOfDay);
}
