package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * The details of an asset: the asset and the screen that shows it.
 */
@Parcel
public class AssetResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Contents getDataAsset() {
        return data != null ? data.getAsset() : null;
    }

    public AssetLayout getLayout() {
        return data != null && data.getScreen() != null ? data.getScreen().getLayout() : null;
    }

    /**
     * The widget of the episodes block, which holds the episodes of the chosen season.
     */
    public Widgets getEpisodePlaylistWidget() {
        AssetScreen screen = data != null ? data.getScreen() : null;
        return screen != null ? AssetScreen.getBlockFirstWidget(screen.getEpisodesBlock()) : null;
    }

    /**
     * The widget of the seasons block, which lists the seasons of the series.
     */
    public Widgets getSeasonPlaylistWidget() {
        AssetScreen screen = data != null ? data.getScreen() : null;
        return screen != null ? AssetScreen.getBlockFirstWidget(screen.getSeasonsBlock()) : null;
    }

    /**
     * The seasons of the series, as its seasons block lists them.
     */
    public List<Contents> getSeasonPlaylist() {
        Widgets widget = getSeasonPlaylistWidget();
        return widget != null && widget.getPlaylist() != null ? widget.getPlaylist().getContents() : null;
    }

    public List<Contents> getEpisodePlaylist() {
        Widgets widget = getEpisodePlaylistWidget();
        return widget != null && widget.getPlaylist() != null ? widget.getPlaylist().getContents() : null;
    }

    /**
     * The episode with the id, else the first one, else null.
     */
    public Contents getEpisodeByIdOrFirst(int episodeId) {
        List<Contents> episodes = getEpisodePlaylist();
        if (episodes == null || episodes.isEmpty()) {
            return null;
        }
        for (Contents episode : episodes) {
            if (episode != null && episode.getId() == episodeId) {
                return episode;
            }
        }
        return episodes.get(0);
    }

    /**
     * Filters the layout's buttons against this asset, the entitlement and the current episode.
     */
    public void setupFilteredConditionalButtons(AssetEntitlementResponse assetEntitlementResponse, Contents currentEpisode) {
        AssetLayout layout = getLayout();
        if (layout != null && layout.getButtonsPositioning() != null) {
            layout.getButtonsPositioning().setupFilteredConditionalButtons(this, assetEntitlementResponse, currentEpisode);
        }
    }

    public void setupFilteredConditionalButtons(AssetEntitlementResponse assetEntitlementResponse) {
        setupFilteredConditionalButtons(assetEntitlementResponse, null);
    }

    @Parcel
    public static class Data {
        @SerializedName("asset")
        protected Contents asset;
        @SerializedName("screen")
        protected AssetScreen screen;

        public Contents getAsset() {
            return asset;
        }

        public void setAsset(Contents asset) {
            this.asset = asset;
        }

        public AssetScreen getScreen() {
            return screen;
        }

        public void setScreen(AssetScreen screen) {
            this.screen = screen;
        }
    }
}
