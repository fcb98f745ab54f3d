package uk.brinerix.template.widgets.widgets.interfaces;

import uk.brinerix.template.models.dto.Contents;
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget;

/**
 * Told when an item of a widget is clicked: the widget, its playlist id, the item's position in
 * the playlist and the item.
 */
public interface OnItemClickedListener {
    void onItemClicked(BasicWidget widget, String playListId, int position, Contents clickedObject);
}
