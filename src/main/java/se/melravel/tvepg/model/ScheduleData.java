package se.melravel.tvepg.model;

import com.google.gson.annotations.SerializedName;

/**
 * A programme of a channel, as the EPG api gives it; its times are in seconds.
 */
public class ScheduleData {
    @SerializedName("id")
    protected long id;
    @SerializedName("name")
    protected String name = "";
    @SerializedName("description")
    protected String description = "";
    @SerializedName("image")
    protected Content.Image image;
    @SerializedName("channel_id")
    protected int channelId;
    @SerializedName("start_time")
    protected long startTime;
    @SerializedName("end_time")
    protected long endTime;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Content.Image getImage() {
        return image;
    }

    public int getChannelId() {
        return channelId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * A reminder is kept for one programme, under the programme's id.
     */
    public long getReminderId() {
        return id;
    }

    /**
     * Only a programme that has not started yet can be reminded of.
     */
    public boolean isReminderOptionAvailable() {
        return startTime * 1000L > System.currentTimeMillis();
    }
}
