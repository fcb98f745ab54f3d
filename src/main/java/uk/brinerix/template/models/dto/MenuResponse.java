/*
 * Holds one menu that Gson reads from the JSON "data" object. MenusResponse holds a list of the
 * same Menu type.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class MenuResponse {
    @SerializedName("data")
    protected Menu data;

    public Menu getData() {
        return data;
    }

    public void setData(Menu data) {
        this.data = data;
    }

    @Parcel
    public static class Menu {
        /**
         * If the key is missing, the id stays 0.
         */
        @SerializedName("id")
        protected int id;
        @SerializedName("name")
        protected String name;
        /**
         * The options keep the order the JSON gives them. Options.orderByPosition returns a sorted
         * copy. If the key is missing, this field stays null rather than becoming an empty list.
         */
        @SerializedName("options")
        protected List<Options> options;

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

        public List<Options> getOptions() {
            return options;
        }

        public void setOptions(List<Options> options) {
            this.options = options;
        }
    }
}
