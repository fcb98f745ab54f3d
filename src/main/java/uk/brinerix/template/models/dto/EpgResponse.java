/*
 * Maps an EPG answer whose "data" object carries a list of blocks, and turns that data into an
 * AssetScreen.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class EpgResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Parcel
    public static class Data {
        @SerializedName("blocks")
        protected List<Blocks> blocks;

        public List<Blocks> getBlocks() {
            return blocks;
        }

        public void setBlocks(List<Blocks> blocks) {
            this.blocks = blocks;
        }

            /**
             * Builds a new AssetScreen and sets only its blocks, passing this list reference as
             * held, including null.
             */
            public AssetScreen convertIntoAssetScreen() {
                AssetScreen assetScreen = new AssetScreen();
                assetScreen.setBlocks(blocks);
                return assetScreen;
            }
    }
}
