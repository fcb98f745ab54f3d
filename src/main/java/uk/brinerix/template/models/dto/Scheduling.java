/*
 * Holds one programme as Gson reads it. It decides whether the programme is on now, still to come
 * or over by comparing its start and end times, in seconds, with the current clock. Each check
 * reads the clock afresh, so two checks made a moment apart can disagree near a boundary.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import uk.brinerix.template.mvp.livetv.LiveTvUtils;
import org.parceler.Parcel;

/**
 * A programme of a channel; its times are in seconds.
 */
@Parcel
public class Scheduling {
    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    protected String name;
    @SerializedName("image")
    protected Image image;
    @SerializedName("short_description")
    protected String shortDescription;
    @SerializedName("channel_id")
    protected String channelId;
    @SerializedName("start_time")
    protected long startTime;
    @SerializedName("end_time")
    protected long endTime;
    /**
     * This field has no annotation. Gson fills it only from a "reminderId" key; otherwise it stays
     * 0 until setReminderId is called.
     */
    protected long reminderId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * The programme's start and end times joined by a hyphen ("20:00 - 21:00"); empty without
     * them.
     */
    public String getStartEndTimeWithHifen() {
        return LiveTvUtils.getTimeInfo(this);
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getReminderId() {
        return reminderId;
    }

    public void setReminderId(long reminderId) {
        this.reminderId = reminderId;
    }

    private long nowSeconds() {
        // Integer division drops the milliseconds; for example, 5,999 ms gives 5 s.
        return System.currentTimeMillis() / 1000;
    }

    public boolean isLive() {
        // The start is inclusive and the end exclusive. For example, with start 100 and end 200, a
        // time of 100 is live and a time of 200 is past, so no moment is both. The clock is read
        // twice here, so a second can pass between the two comparisons.
        return startTime <= nowSeconds() && nowSeconds() < endTime;
    }

    public boolean isFuture() {
        return startTime > nowSeconds();
    }

    public boolean isPast() {
        return endTime <= nowSeconds();
    }
}
