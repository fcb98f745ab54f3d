package se.melravel.tvepg.interfaces;

/**
 * The sizes the guide's grid measures its cells with, in pixels, and its times, in milliseconds.
 */
public interface ComputedProperties {

    int getTimeSlotItemWidth();

    int getTimeSlotListWidth();

    long getTimeSlotItemDuration();

    int getTimeSlotOffsetByIndex(int index);

    int getTimeSlotCurrentTimeOffset();

    int getTimeSlotCurrentTimeOffsetCentered();

    int getTimeSlotFirstElementStartPadding();

    int getChannelRowHeight();

    int getChannelRowWidth();

    int getChannelEventMargins();

    int getAvailableChannelListHeight();

    /**
     * Now, in milliseconds from the start of the shown day.
     */
    long getCurrentTimeOfDay();
}
