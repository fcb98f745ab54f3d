package uk.brinerix.template.widgets.widgets.widgetObserver;

import java.util.List;

import uk.brinerix.template.models.dto.Contents;

/**
 * An adapter over several widgets, one of them selected, whose selected widget's playlist can be
 * given new contents.
 */
public interface WidgetObserverAdapter {
    void updateSelectedPlaylist(List<Contents> contents);
}
