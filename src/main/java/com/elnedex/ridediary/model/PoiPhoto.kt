package com.elnedex.ridediary.model

/**
 * 景点照片。
 * - key: 对象键
 * - url: 访问 URL
 * - originalName: 上传时的原始文件名
 * - uploadedAt: 上传时间字符串
 * - note: 用户备注
 */
data class PoiPhoto(
    val key: String = "",
    val url: String = "",
    val originalName: String? = null,
    val uploadedBy: String? = null,
    val uploadedAt: String? = null,
    val note: String? = null,
)
