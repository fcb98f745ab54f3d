package uk.brinerix.template.widgets.widgets.widgetObserver;

import java.util.List;

import uk.brinerix.template.models.dto.Contents;

/**
 * Attached to a widget (BasicWidget.attach), and given the widget's items each time it shows them.
 */
public interface WidgetObserver {
    void update(List<Contents> items);
}
