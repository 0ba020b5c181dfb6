package com.veldetec.baton.native_

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Update manifest. Android artifacts are read from the `android` / `android-arm64` /
 * `android-x86_64` entries of the `platforms` block; a missing `platforms` block
 * decodes to all-null entries.
 */
@Serializable
@SerialName("com.veldetec.baton.native.UpdateManifest")
data class UpdateManifest(
    val version: String = "",
    val notes: String? = null,
    val platforms: Platforms = Platforms(),
) {
    @Serializable
    @SerialName("com.veldetec.baton.native.UpdateManifest.Platforms")
    data class Platforms(
        val android: AndroidArt? = null,
        @SerialName("android-arm64") val androidArm64: AndroidArt? = null,
        @SerialName("android-x86_64") val androidX86_64: AndroidArt? = null,
    )

    /**
     * An artifact with no md5 or notes decodes them as null, while a missing url or version falls
     * back to its string default.
     */
    @Serializable
    @SerialName("com.veldetec.baton.native.UpdateManifest.AndroidArt")
    data class AndroidArt(
        val url: String = "",
        val md5: String? = null,
        val version: String = "",
        val notes: String? = null,
    )
}
