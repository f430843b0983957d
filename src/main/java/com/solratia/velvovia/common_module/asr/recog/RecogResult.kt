package com.solratia.velvovia.common_module.asr.recog

/**
 * What the recognizer heard: its candidate texts, best first.
 */
class RecogResult(val results: List<String> = emptyList())
