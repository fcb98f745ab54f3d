package uk.brinerix.template.widgets.widgets.interfaces;

import java.util.List;

import uk.brinerix.template.models.dto.Contents;
import uk.brinerix.template.widgets.widgets.views.blocks.TabWidget;

/**
 * Told when a tab of a tab block is chosen, with its index, the contents of its playlist and the
 * block; does nothing unless implemented.
 */
public interface OnTabClickListener {
    default void onTabClicked(int tabIndex, List<Contents> contents, TabWidget tabWidget) {
    }
}
