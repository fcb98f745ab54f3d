package se.melravel.tvepg.model;

import com.google.gson.annotations.SerializedName;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;
import se.melravel.tvepg.epg.domain.EPGTimeSlot;

/**
 * The guide of one day, built from the EPG api's answer: the channels of its first playlist (those
 * of the chosen genre), each with its cells for that day in time order, and the day's time slots.
 * A programme that runs over the day's start or end is cut to the day; a time without a programme
 * is a cell of its own, so that each row covers the whole day and its cells line up with the slots.
 */
public class EPGProvider implements EPGData {
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final Result result;
    private final Layout layout;
    private final List<EPGChannel> channels = new ArrayList<>();
    private final List<List<EPGEvent>> events = new ArrayList<>();
    private final List<EPGTimeSlot> timeSlots = new ArrayList<>();
    private final Set<Genre> genres = new LinkedHashSet<>();
    private long timeSlotDuration = DAY_MILLIS;
    private boolean hasProgrammes;

    /**
     * An empty guide.
     */
    public EPGProvider() {
        this.result = null;
        this.layout = new Layout();
    }

    /**
     * @param dayStart the start of the day shown, in milliseconds
     * @param timeSlotDuration the length of a time slot, in milliseconds
     * @param timeFormat how times are written
     * @param genre the genre whose channels are shown, or null for all
     * @param favouriteIds the ids of the favourite channels
     */
    public EPGProvider(Result result, long dayStart, long timeSlotDuration, DateFormat timeFormat,
                       Genre genre, Collection<Long> favouriteIds) {
        this.result = result;
        Widget widget = result == null ? null : result.getFirstWidget();
        this.layout = widget == null || widget.layout == null ? new Layout() : widget.layout;
        this.timeSlotDuration = timeSlotDuration;
        long dayEnd = dayStart + DAY_MILLIS;

        for (long slotStart = 0; slotStart < DAY_MILLIS; slotStart += timeSlotDuration) {
            timeSlots.add(new EPGTimeSlot(slotStart, slotStart + timeSlotDuration,
                    timeFormat.format(new Date(dayStart + slotStart)),
                    timeFormat.format(new Date(dayStart + slotStart + timeSlotDuration))));
        }

        List<Content> contents = widget == null || widget.playlist == null ? null : widget.playlist.contents;
        if (contents == null) {
            return;
        }
        for (Content content : contents) {
            genres.addAll(content.getGenres());
            if (genre != null && !content.getGenres().contains(genre)) {
                continue;
            }
            EPGChannel channel = new EPGChannel(content, favouriteIds.contains(content.getId()));
            channels.add(channel);
            events.add(buildDay(channel, content.getScheduling(), dayStart, dayEnd, timeFormat));
        }
    }

    private List<EPGEvent> buildDay(EPGChannel channel, List<ScheduleData> scheduling, long dayStart,
                                    long dayEnd, DateFormat timeFormat) {
        List<ScheduleData> programmes = new ArrayList<>(scheduling);
        Collections.sort(programmes, (a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
        List<EPGEvent> day = new ArrayList<>();
        long cursor = dayStart;
        for (ScheduleData programme : programmes) {
            long start = programme.getStartTime() * 1000L;
            long end = programme.getEndTime() * 1000L;
            long measuredStart = Math.max(start, cursor);
            long measuredEnd = Math.min(end, dayEnd);
            if (measuredEnd <= measuredStart) {
                continue;
            }
            if (measuredStart > cursor) {
                day.add(emptyTime(channel, cursor, measuredStart, timeFormat));
            }
            EPGEvent event = new EPGEvent(channel, programme, start, end, measuredStart, measuredEnd,
                    new EPGTimeSlot(start, end, timeFormat.format(new Date(start)), timeFormat.format(new Date(end))));
            day.add(event);
            hasProgrammes = true;
            cursor = measuredEnd;
        }
        if (cursor < dayEnd) {
            day.add(emptyTime(channel, cursor, dayEnd, timeFormat));
        }
        return day;
    }

    private EPGEvent emptyTime(EPGChannel channel, long start, long end, DateFormat timeFormat) {
        return new EPGEvent(channel, null, start, end, start, end,
                new EPGTimeSlot(start, end, timeFormat.format(new Date(start)), timeFormat.format(new Date(end))));
    }

    public Result getResult() {
        return result;
    }

    /**
     * True when no channel has a programme on the day shown.
     */
    public boolean isEmpty() {
        return !hasProgrammes;
    }

    /**
     * The genres of all the channels, whichever genre is shown.
     */
    public List<Genre> getGenres() {
        return new ArrayList<>(genres);
    }

    @Override
    public EPGChannel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public List<EPGChannel> getChannelList() {
        return channels;
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public List<EPGEvent> getEvents(int channelPosition) {
        return events.get(channelPosition);
    }

    @Override
    public List<List<EPGEvent>> getEvents() {
        return events;
    }

    @Override
    public EPGEvent getEvent(int channelPosition, int programPosition) {
        return events.get(channelPosition).get(programPosition);
    }

    @Override
    public Layout getLayout() {
        return layout;
    }

    @Override
    public List<EPGTimeSlot> getTimeSlotList() {
        return timeSlots;
    }

    @Override
    public int getTimeSlotIndex(long timeOfDay) {
        int index = (int) (Math.max(0, timeOfDay) / timeSlotDuration);
        return Math.max(0, Math.min(timeSlots.size() - 1, index));
    }

    /**
     * The EPG api's answer.
     */
    public static class Result {
        @SerializedName("data")
        protected Data data;

        public Data getData() {
            return data;
        }

        Widget getFirstWidget() {
            if (data == null || data.blocks == null || data.blocks.isEmpty()) {
                return null;
            }
            Block block = data.blocks.get(0);
            return block.widgets == null || block.widgets.isEmpty() ? null : block.widgets.get(0);
        }
    }

    public static class Data {
        @SerializedName("blocks")
        protected List<Block> blocks;

        public List<Block> getBlocks() {
            return blocks;
        }
    }

    public static class Block {
        @SerializedName("content")
        protected List<Widget> widgets;

        public List<Widget> getWidgets() {
            return widgets;
        }
    }

    /**
     * A playlist of channels, with the layout the guide shows it in.
     */
    public static class Widget {
        @SerializedName("layout")
        protected Layout layout;
        @SerializedName("playlist")
        protected Playlist playlist;

        public Layout getLayout() {
            return layout;
        }

        public Playlist getPlaylist() {
            return playlist;
        }
    }

    public static class Playlist {
        @SerializedName("contents")
        protected List<Content> contents;

        public List<Content> getContents() {
            return contents;
        }
    }
}
