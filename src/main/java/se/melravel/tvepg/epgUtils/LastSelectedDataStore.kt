/*
 * Holds the last selected channel content, its schedule list and a from-date flag in one map kept
 * in the companion object. Every caller of getInstance therefore sees the same values until
 * clearContents empties the map. Each getter casts the stored value back to its type and returns
 * null when the key is absent.
 */
package se.melravel.tvepg.epgUtils

import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.ScheduleData

class LastSelectedDataStore
/**
 * Method for creating LastSelectedDataStore class instance
 */
private constructor() {

    private val KEY_CONTENTS = "CHANNEL_CONTENTS"
    private val KEY_IS_FROM_DATE = "IS_FROM_DATE"
    private val KEY_SCHEDULE = "SCHEDULE"

    fun storeChannelContents(content: Content, mScheduleData: List<ScheduleData>, fromDate: Boolean) {
        sContent?.put(KEY_CONTENTS, content)
        sContent?.put(KEY_SCHEDULE, mScheduleData)
        sContent?.put(KEY_IS_FROM_DATE, fromDate)
    }


    fun getChannelContents(): Content? {
        return if (sContent?.get(KEY_CONTENTS) != null) {
            sContent?.get(KEY_CONTENTS) as Content
        } else {
            null
        }
    }

    fun isFromDate(): Boolean? {
        return if (sContent?.get(KEY_IS_FROM_DATE) != null) {
            sContent?.get(KEY_IS_FROM_DATE) as Boolean
        } else {
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getSchedule(): List<ScheduleData>? {
        return if (sContent?.get(KEY_SCHEDULE) != null) {
            // The cast checks only that the value is a List; element types are not verified at
            // runtime.
            sContent?.get(KEY_SCHEDULE) as List<ScheduleData>
        } else {
            null
        }
    }

    fun clearContents() {
        sContent?.clear()
    }

    companion object {

        /**
         * Shared by all instances; if this public var is set to null, stores do nothing and every
         * getter returns null.
         */
        var sContent: HashMap<String, Any>? = HashMap()

        var INSTANCE = LastSelectedDataStore()

        @Synchronized
        fun getInstance(): LastSelectedDataStore {
            return INSTANCE
        }
    }
}
