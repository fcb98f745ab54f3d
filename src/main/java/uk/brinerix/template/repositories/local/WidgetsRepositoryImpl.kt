/*
 * Passes widgets between screens through a preferences file of their own, keyed by the widget id.
 * Results go to the response callbacks instead of return values. A widget can be read only once,
 * because reading it removes it.
 */
package uk.brinerix.template.repositories.local

import android.content.SharedPreferences
import com.google.gson.Gson
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.repositories.repositoryResponses.WidgetsRepositoryResponse

/**
 * Each widget is kept as JSON in preferences of their own, under its id, so that a screen
 * rebuilt from its saved id still finds it.
 */
class WidgetsRepositoryImpl(
    private val preferences: SharedPreferences = localPreferences(WIDGETS)
) : WidgetsRepository {

    private val gson = Gson()

    override fun addWidget(widget: Widgets, response: WidgetsRepositoryResponse?) {
        try {
            // Commit writes synchronously, so the widget is present when the next screen reads it;
            // a widget with the same id overwrites the stored one.
            preferences.edit().putString(widget.id.toString(), gson.toJson(widget)).commit()
        } catch (e: Exception) {
            response?.onError(e)
            // On failure the success callback is skipped.
            return
        }
        response?.onAddWidget(widget.id)
    }

    override fun getAndRemove(widgetId: Long, response: WidgetsRepositoryResponse?) {
        val key = widgetId.toString()
        val widget = try {
            // If parsing throws, the removal in also never runs and the key stays; removing a key
            // that is not there does nothing.
            preferences.getString(key, null)?.let { gson.fromJson(it, Widgets::class.java) }
                .also { preferences.edit().remove(key).commit() }
        } catch (e: Exception) {
            response?.onError(e)
            return
        }
        // The count is 1 when a widget was found and removed, and 0 otherwise.
        response?.onGetAndRemove(widget, if (widget != null) 1 else 0)
    }

    private companion object {
        const val WIDGETS = "-widgets"
    }
}
