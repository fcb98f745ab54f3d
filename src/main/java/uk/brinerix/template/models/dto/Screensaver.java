package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class Screensaver {
    @SerializedName("enabled")
    protected boolean isEnabled;
    @SerializedName("timeout")
    protected int timeout;
    @SerializedName("image")
    protected String image;

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * How long the app waits without input before the screensaver shows, in milliseconds (the
     * timeout is in seconds).
     */
    public long getInactivityTime() {
        return timeout * 1000L;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
