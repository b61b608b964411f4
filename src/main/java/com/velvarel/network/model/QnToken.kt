package com.velvarel.network.model

/**
 * 七牛上传凭证
 */
data class QnToken(val qnToken: String)
