package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/** The redeem reply; callers read nothing from it. */
@Serializable
class RedeemResponse
