/*
 * Builds the request body that updates an end user. Its keys and field types match
 * RegisterUserRequest, so both requests send the same JSON shape.
 */
package com.syvinor.shake.internal.data.api.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.syvinor.shake.internal.DynamicMap

internal data class UpdateUserRequest(
    @SerializedName("end_user_id")
    @Expose
    var endUserId: String? = null,

    @SerializedName("metadata_")
    @Expose
    @DynamicMap
    var metadata: Map<String, String>? = null,

    @SerializedName(value = "device_token")
    @Expose
    var token: String? = null,

    @SerializedName("bundle_id")
    @Expose
    var bundleId: String? = null,

    @SerializedName("os")
    @Expose
    var os: String? = null,

    @SerializedName("platform")
    @Expose
    var platform: String? = null
)
