package com.peldatec.app.data.model

import com.google.gson.annotations.SerializedName

/** 用户信息 */
data class TideUser(
    val id: Int = 0,
    val phone: String? = null,
    val nickname: String = "",
    @SerializedName("is_vip") val isVip: Boolean? = null,
    @SerializedName("vip_expiry_at") val vipExpiryAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
