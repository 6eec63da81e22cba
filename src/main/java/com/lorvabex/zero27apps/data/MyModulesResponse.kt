/*
 * One decoded page of modules; absent fields take defaults, such as limit 20.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class MyModulesResponse(
    val modules: List<ModuleDto> = emptyList(),
    val total: Int = 0,
    val limit: Int = 20,
    val offset: Int = 0
)
