package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/** Resumen del cálculo previo de una importación. */
@Serializable
data class OweImportPreviewDto(
    val movements: Int = 0,
    val payments: Int = 0,
    val derived: Int = 0,
    val skipped: Int = 0,
    val errors: List<OweImportErrorDto> = emptyList(),
    val currencies: List<String> = emptyList(),
    val unresolved: List<String> = emptyList(),
    val duplicates: Int = 0,
    val sample: List<OweImportSampleDto> = emptyList(),
)
