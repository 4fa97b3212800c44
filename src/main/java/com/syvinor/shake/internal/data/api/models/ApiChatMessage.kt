/*
 * Holds one chat message read from the API, with each field tied to its JSON key.
 */
package com.syvinor.shake.internal.data.api.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field can be left out; message fields default to null and isRead defaults to false.
 */
internal data class ApiChatMessage(
    @SerializedName("id")
    @Expose
    var id: String? = null,

    @SerializedName("created")
    @Expose
    var created: String? = null,

    @SerializedName("user_id")
    @Expose
    var userId: String? = null,

    @SerializedName("message")
    @Expose
    var message: String? = null,

    @SerializedName("is_read")
    @Expose
    var isRead: Boolean = false
)
