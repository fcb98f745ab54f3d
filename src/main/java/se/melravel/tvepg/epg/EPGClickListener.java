package se.melravel.tvepg.epg;

import se.melravel.tvepg.epg.domain.EPGEvent;

/**
 * What the guide's grid reports: a cell clicked, and the buttons of an expanded row.
 */
public interface EPGClickListener {

    void onEventClicked(int channelPosition, int programPosition, EPGEvent epgEvent, boolean isCollapse);

    void onPlayClicked();

    void onFavoritesClicked(long channelId);

    void onRemindersClicked();
}
