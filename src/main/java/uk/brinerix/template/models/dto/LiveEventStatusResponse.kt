/*
 * Models a live event status reply for Gson, where the event's id, name, slug, type, start and
 * status sit under a top-level "data" key.
 */
package uk.brinerix.template.models.dto

import com.google.gson.annotations.SerializedName

data class LiveEventStatusResponse(
    @SerializedName("data")
    var data: Data
) {
    class Data(
        var id: Int,
        var name: String,
        var slug: String,
        var type: String,
        @SerializedName("event_start")
        var eventStart: Int,
        @SerializedName("event_status")
        var eventStatus: String
    )
}
