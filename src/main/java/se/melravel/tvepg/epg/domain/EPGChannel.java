/*
 * Wraps a channel's Content as a guide row. Name, id and logo url are read from the content on
 * each call; the favourite flag is the only state held and changed here.
 */
package se.melravel.tvepg.epg.domain;

import se.melravel.tvepg.model.Content;

/**
 * A row of the guide: the channel it shows.
 */
public class EPGChannel {
    private final Content content;
    private boolean favorite;

    public EPGChannel(Content content, boolean favorite) {
        this.content = content;
        this.favorite = favorite;
    }

    public Content getContent() {
        return content;
    }

    public String getChannelID() {
        return String.valueOf(content.getId());
    }

    public String getName() {
        return content.getName();
    }

    /**
     * A content without an image gives a null url.
     */
    public String getImageURL() {
        return content.getImage() == null ? null : content.getImage().getUrl();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
