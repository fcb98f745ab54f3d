/*
 * Holds the feature switches of a profile as Gson reads them. Each switch is an int, and its check
 * returns true only for exactly 1, so 0, 2 and a missing key (which leaves 0) all read as off. Two
 * values are not switches: the bookmark ping interval and the profile limit. They are returned as
 * plain numbers, with no range check.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * The features a profile may use; each is on when its value is 1.
 */
@Parcel
public class ProfileFeatures {
    /**
     * Stored as an int, so a numeric 0 or 1 in the JSON parses directly into the field.
     */
    @SerializedName("downloads")
    protected int downloads;
    @SerializedName("rating")
    protected int rating;
    @SerializedName("social_sharing")
    protected int socialSharing;
    @SerializedName("subscriptions")
    protected int subscriptions;
    @SerializedName("manage_account")
    protected int manageAccount;
    @SerializedName("favorites")
    protected int favorites;
    @SerializedName("device_management")
    protected int deviceManagement;
    @SerializedName("change_password")
    protected int changePassword;
    @SerializedName("show_subscriptions_startup")
    protected int showSubscriptionsStartup;
    /**
     * Kept as a long and returned unchanged. If the key is missing it stays 0, and no code here
     * turns that into a default interval.
     */
    @SerializedName("bookmark_ping_interval")
    protected long bookmarkPingInterval;
    /**
     * If the key is missing this stays 0. Nothing here treats 0 as unlimited or checks the range.
     */
    @SerializedName("max_profiles")
    protected int maxProfiles;

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getSocialSharing() {
        return socialSharing;
    }

    public void setSocialSharing(int socialSharing) {
        this.socialSharing = socialSharing;
    }

    public int getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(int subscriptions) {
        this.subscriptions = subscriptions;
    }

    public int getManageAccount() {
        return manageAccount;
    }

    public void setManageAccount(int manageAccount) {
        this.manageAccount = manageAccount;
    }

    public int getFavorites() {
        return favorites;
    }

    public void setFavorites(int favorites) {
        this.favorites = favorites;
    }

    public int getDeviceManagement() {
        return deviceManagement;
    }

    public void setDeviceManagement(int deviceManagement) {
        this.deviceManagement = deviceManagement;
    }

    public int getChangePassword() {
        return changePassword;
    }

    public void setChangePassword(int changePassword) {
        this.changePassword = changePassword;
    }

    public int getShowSubscriptionsStartup() {
        return showSubscriptionsStartup;
    }

    public void setShowSubscriptionsStartup(int showSubscriptionsStartup) {
        this.showSubscriptionsStartup = showSubscriptionsStartup;
    }

    public long getBookmarkPingInterval() {
        return bookmarkPingInterval;
    }

    public void setBookmarkPingInterval(long bookmarkPingInterval) {
        this.bookmarkPingInterval = bookmarkPingInterval;
    }

    /**
     * Only exactly 1 counts. For example, a value of 2 from the server reads as off, just like 0.
     */
    public boolean isDownloadsActive() {
        return downloads == 1;
    }

    public boolean isRatingActive() {
        return rating == 1;
    }

    public boolean isSocialSharingActive() {
        return socialSharing == 1;
    }

    public boolean isSubscriptionsActive() {
        // Same rule as the other checks: true only when the stored value equals 1.
        return subscriptions == 1;
    }

    public boolean isManageAccountActive() {
        return manageAccount == 1;
    }

    public boolean isFavoritesActive() {
        return favorites == 1;
    }

    public boolean isDeviceManagementActive() {
        return deviceManagement == 1;
    }

    public boolean isChangePasswordActive() {
        return changePassword == 1;
    }

    /**
     * Unlike the other checks, this name has no "Active" suffix, but it works the same way: true
     * only for 1.
     */
    public boolean isShowSubscriptionsStartup() {
        return showSubscriptionsStartup == 1;
    }

    /**
     * How many profiles an account can hold.
     */
    public int getMaxProfiles() {
        return maxProfiles;
    }

    public void setMaxProfiles(int maxProfiles) {
        this.maxProfiles = maxProfiles;
    }
}
