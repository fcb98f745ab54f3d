package uk.brinerix.template.widgets.widgets.interfaces;

import uk.brinerix.template.models.dto.Widgets;

/**
 * Told when the "view all" entry of a widget is clicked, with its playlist's id and title and the
 * widget; does nothing unless implemented.
 */
public interface OnViewAllClickedListener {
    default void onViewAllClickedClicked(String playListId, String playlistTitle, Widgets widget) {
    }
}
