/*
 * Maps the landing screen settings from JSON, with a nested Button type for each entry of
 * "buttons". The type string decides whether the screen counts as dynamic. Buttons can come from
 * the API or be built in code with the four-argument constructor.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * The landing screen: its type, image and buttons.
 */
@Parcel
public class LandingPage {
    @SerializedName("type")
    protected String type;
    @SerializedName("image")
    protected String image;
    @SerializedName("buttons")
    protected List<Button> buttons;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    /**
     * The check ignores case, so "Dynamic" matches. A null type gives false because the literal is
     * the receiver of the call.
     */
    public boolean isDynamicLandingScreen() {
        return "dynamic".equalsIgnoreCase(type);
    }

    @Parcel
    public static class Button {
        @SerializedName("name")
        protected String name;
        @SerializedName("action")
        protected String action;
        @SerializedName("image")
        protected String image;
        /**
         * An integer stored as sent. Nothing in this class interprets it, and a missing key leaves
         * it at 0.
         */
        @SerializedName("remove_on_condition")
        protected int removeOnCondition;
        @SerializedName("icon")
        protected String icon;
        @SerializedName("title")
        protected String title;
        @SerializedName("appium_id")
        protected String appiumId;

        public Button() {
        }

        /**
         * Fills only action, icon, title and appiumId. Name and image stay null, and
         * removeOnCondition stays 0.
         */
        public Button(String action, String icon, String title, String appiumId) {
            this.action = action;
            this.icon = icon;
            this.title = title;
            this.appiumId = appiumId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public int getRemoveOnCondition() {
            return removeOnCondition;
        }

        public void setRemoveOnCondition(int removeOnCondition) {
            this.removeOnCondition = removeOnCondition;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAppiumId() {
            return appiumId;
        }

        public void setAppiumId(String appiumId) {
            this.appiumId = appiumId;
        }
    }
}
