package ad.pky.app.shadowauth.github

import com.google.gson.annotations.SerializedName

/** GitHub's reply to a device code request; expiresIn and interval are in seconds. */
data class DeviceCode(
    @SerializedName("device_code") val deviceCode: String,
    @SerializedName("user_code") val userCode: String,
    @SerializedName("verification_uri") val verificationUri: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("interval") val interval: Long,
)
