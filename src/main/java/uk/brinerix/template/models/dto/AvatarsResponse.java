/*
 * Holds the avatar list served under "data": each avatar has an int id, a name and an image url
 * from the answer, plus a selected flag with no @SerializedName that starts false and changes
 * through setSelected.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class AvatarsResponse {
    @SerializedName("data")
    protected List<Avatar> data;

    public List<Avatar> getData() {
        return data;
    }

    public void setData(List<Avatar> data) {
        this.data = data;
    }

    @Parcel
    public static class Avatar {
        /**
         * 0 when the answer has no "id" key.
         */
        @SerializedName("id")
        protected int id;
        @SerializedName("name")
        protected String name;
        @SerializedName("url")
        protected String url;
        protected boolean selected;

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

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
