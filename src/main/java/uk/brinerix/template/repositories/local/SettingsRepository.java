package uk.brinerix.template.repositories.local;

import io.reactivex.Completable;
import java.util.Map;
import uk.brinerix.template.models.dto.AppSettingsResponse;

/**
 * The app settings of the last launch and the app's strings in the chosen language.
 */
public interface SettingsRepository {

    AppSettingsResponse.Data getSettings();

    void setSettings(AppSettingsResponse.Data settings);

    boolean hasSettings();

    /**
     * The string of the key, or null when there is none.
     */
    String getResourceString(String key);

    Completable removeAllStrings();

    /**
     * Stores the strings by their keys; null stores none.
     */
    Completable addStrings(Map<String, String> strings);
}
