/*
 * Gson request body that sends an FCM token and a device name under snake_case keys.
 */
package com.teldatec.elitebarbershop.data

import com.google.gson.annotations.SerializedName

data class SaveFcmTokenRequest(
    @SerializedName("fcm_token") val fcmToken: String,
    @SerializedName("device_name") val deviceName: String
)
