/*
 * Maps a paged list of languages: the "data" array becomes the languages list, kept next to its
 * pagination. Each Language pairs a code with a name and carries a selected flag that code can
 * set.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class LanguagesResponse {
    @SerializedName("pagination")
    protected Pagination pagination;
    /**
     * Named languages in Java but read from the key "data".
     */
    @SerializedName("data")
    protected List<Language> languages;

    public LanguagesResponse() {
    }

    public LanguagesResponse(Pagination pagination, List<Language> languages) {
        this.pagination = pagination;
        this.languages = languages;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    @Parcel
    public static class Language {
        @SerializedName("code")
        protected String code;
        @SerializedName("name")
        protected String name;
        protected boolean selected;

        public Language() {
        }

        /**
         * Builds a language in code, with selected left false.
         */
        public Language(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
