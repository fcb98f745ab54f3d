package uk.brinerix.template.widgets.widgets.interfaces;

import uk.brinerix.template.models.dto.Widgets;

/**
 * Told when the title of a widget is clicked, with its playlist's id and name and the widget; does
 * nothing unless implemented.
 */
public interface OnTitleClickedListener {
    default void onTitleClicked(String playListId, String playlistName, Widgets widget) {
    }
}
