/*
 * Holds a single menu option and the screen it opens, which Gson reads from the JSON "data"
 * object; the class is marked for Parceler. The layout check walks data, then the screen, its
 * blocks and its layout. It returns false at the first one that is missing instead of throwing.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class MenuOptionResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * A vertical screen of one block.
     */
    public boolean isVerticalSingleBlockConfigLayout() {
        Screen screen = data != null ? data.getScreen() : null;
        // Case is ignored, so "VERTICAL" passes. An empty block list fails, and so does a list of
        // two blocks.
        return screen != null && screen.getBlocks() != null && screen.getBlocks().size() == 1
                && screen.getLayout() != null && "vertical".equalsIgnoreCase(screen.getLayout().getOrientation());
    }

    @Parcel
    public static class Data {
        @SerializedName("menu_option")
        protected Options menuOption;
        @SerializedName("screen")
        protected Screen screen;

        public Options getMenuOption() {
            return menuOption;
        }

        public void setMenuOption(Options menuOption) {
            this.menuOption = menuOption;
        }

        public Screen getScreen() {
            return screen;
        }

        public void setScreen(Screen screen) {
            this.screen = screen;
        }
    }
}
