package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fields of a task edit; null fields are left out of the body. */
@Serializable
data class TodoUpdateTaskBody(
    val title: String? = null,
    val notes: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    val power: Int? = null,
    @SerialName("due_on") val dueOn: String? = null,
)
