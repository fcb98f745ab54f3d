package se.melravel.tvepg.epg.domain;

import se.melravel.tvepg.model.ScheduleData;

/**
 * A cell of the guide's row: a programme, or the time between programmes that has none. Times are
 * in milliseconds. The cell's width is measured from the part of it inside the shown day.
 */
public class EPGEvent {
    private static final long ONE_MINUTE = 60 * 1000L;

    private final EPGChannel epgChannel;
    private final ScheduleData scheduleData;
    private final long start;
    private final long end;
    private final long measuredStart;
    private final long measuredEnd;
    private final EPGTimeSlot currentTimeSlot;
    private boolean selected;

    /**
     * @param scheduleData the programme, or null for a time without one
     * @param measuredStart the start inside the shown day
     * @param measuredEnd the end inside the shown day
     */
    public EPGEvent(EPGChannel epgChannel, ScheduleData scheduleData, long start, long end,
                    long measuredStart, long measuredEnd, EPGTimeSlot currentTimeSlot) {
        this.epgChannel = epgChannel;
        this.scheduleData = scheduleData;
        this.start = start;
        this.end = end;
        this.measuredStart = measuredStart;
        this.measuredEnd = measuredEnd;
        this.currentTimeSlot = currentTimeSlot;
    }

    public EPGChannel getEpgChannel() {
        return epgChannel;
    }

    /**
     * Null when no programme is scheduled in this cell's time.
     */
    public ScheduleData getScheduleData() {
        return scheduleData;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getStartTime() {
        return start;
    }

    public String getTitle() {
        return scheduleData == null ? "" : scheduleData.getName();
    }

    public String getDescription() {
        return scheduleData == null ? "" : scheduleData.getDescription();
    }

    public EPGTimeSlot getCurrentTimeSlot() {
        return currentTimeSlot;
    }

    /**
     * The programme on now: it has started and not yet ended.
     */
    public boolean isCurrent() {
        long now = System.currentTimeMillis();
        return scheduleData != null && start <= now && now < end;
    }

    public int getDurationInInt() {
        return (int) ((end - start) / ONE_MINUTE);
    }

    public long getDurationInCurrentDay() {
        return measuredEnd - measuredStart;
    }

    public boolean isEndTimeForMeasurementModified() {
        return measuredEnd != end;
    }

    public boolean isEventOfOneMinute() {
        return end - start <= ONE_MINUTE;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
