/*
 * Keeps the JSON object under "data" as a string-to-string map filled by Gson, held in a field
 * named strings; it is null when the key is absent.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

public class AppStringsResponse {
    @SerializedName("data")
    protected java.util.Map<String, String> strings;

    public java.util.Map<String, String> getStrings() {
        return strings;
    }

    public void setStrings(java.util.Map<String, String> strings) {
        this.strings = strings;
    }
}
