/*
 * Maps template keys to the fully qualified class names of the detail-page view classes, using one
 * table shared through the companion object. initTemplate must run before searchTemplate can
 * resolve any key; until then every lookup returns the TemplateDetailsA name. Callers get back a
 * class name string, not an instance, so creating the view is up to them.
 */
package uk.brinerix.template.mvp.details.template

import uk.brinerix.template.mvp.details.template.views.TemplateDetails
import uk.brinerix.template.mvp.details.template.views.TemplateDetailsA
import uk.brinerix.template.mvp.details.template.views.TemplateDetailsF
import uk.brinerix.template.mvp.details.template.views.TemplateDetailsG
import uk.brinerix.template.mvp.details.template.views.TemplateDetailsH
import uk.brinerix.template.mvp.details.template.views.TemplateDetailsI

class TemplateDirectory  (){
    companion object {

        /**
         * Stays null until initTemplate runs; each later call to initTemplate replaces it with a
         * newly built map.
         */
        private var directoryTable: HashMap<String, String>? = null

        private val templateKeyDef = "details_page"
        private val templateKeyA = "details_page_A"
        private val templateKeyF = "details_page_F"
        private val templateKeyG = "details_page_G"
        private val templateKeyH = "details_page_H"
        private val templateKeyI = "details_page_I"

        fun initTemplate() {
            // The default key maps to TemplateDetails, which is a different class from the
            // TemplateDetailsA name that searchTemplate returns when a lookup fails.
            directoryTable = hashMapOf(
                templateKeyA to TemplateDetailsA::class.java.name,
                templateKeyF to TemplateDetailsF::class.java.name,
                templateKeyG to TemplateDetailsG::class.java.name,
                templateKeyH to TemplateDetailsH::class.java.name,
                templateKeyI to TemplateDetailsI::class.java.name,
                templateKeyDef to TemplateDetails::class.java.name
            )
        }

        // falls back to TemplateDetailsA when the key is unknown or the table isn't initialised
        fun searchTemplate(key: String?): String  {
            // No null key is ever put into the table, so a null key also takes the fallback path.
            // For example, after initTemplate, searchTemplate("details_page_F") returns the
            // TemplateDetailsF name.
            return directoryTable?.get(key) ?:run {
                    println(" **** Error : no class found the given key  **** $key /n so loading default template")
                    TemplateDetailsA::class.java.name
                }
        }

    }
}
