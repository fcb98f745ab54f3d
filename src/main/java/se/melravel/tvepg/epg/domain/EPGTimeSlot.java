package se.melravel.tvepg.epg.domain;

/**
 * A span of time with its start and end as the guide shows them. The guide's columns are slots
 * measured from the start of the shown day; a programme's slot is its own start and end.
 */
public class EPGTimeSlot {
    private final long start;
    private final long end;
    private final String startInStringFormat;
    private final String endInStringFormat;

    public EPGTimeSlot(long start, long end, String startInStringFormat, String endInStringFormat) {
        this.start = start;
        this.end = end;
        this.startInStringFormat = startInStringFormat;
        this.endInStringFormat = endInStringFormat;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getStartInStringFormat() {
        return startInStringFormat;
    }

    public String getEndInStringFormat() {
        return endInStringFormat;
    }

    /**
     * The start belongs to the slot, the end to the next one.
     */
    public boolean isInsideTimeInterval(long time) {
        return start <= time && time < end;
    }
}
