/*
 * Extension helpers classify a StreamDataBean as a user or AI message and return the value of its
 * first text-type content item.
 */
package com.garsaren.opensdk_android.voice_call.bean

/**
 * 判断是否是用户消息
 */
fun StreamDataBean.isUserMessage(): Boolean {
    return `object` == "message" && role == RoleType.USER.value
}

/**
 * 判断是否是AI消息
 */
fun StreamDataBean.isAiMessage(): Boolean {
    return `object` == "message" && role == RoleType.AI.value
}

/**
 * 获取消息文本内容
 */
fun StreamDataBean.getMessageText(): String? {
    // Missing content, or no text item, yields null.
    val content = this.content ?: return null
    return content.find { it.type == "text" }?.text?.value
}
