package com.garsaren.opensdk_android.voice_call.bean

/**
 * One item of a voice call's stream: a message (`object` == "message") from a role, with its
 * content items.
 */
data class StreamDataBean(
    val `object`: String? = null,
    val role: String? = null,
    val content: List<ContentBean>? = null,
) {
    data class ContentBean(val type: String? = null, val text: TextBean? = null)

    data class TextBean(val value: String? = null)
}

enum class RoleType(val value: String) {
    USER("user"),
    AI("assistant"),
}
