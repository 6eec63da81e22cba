/*
 * Request body for creating a task, serialized with kotlinx.serialization; only title is required,
 * and SerialName maps several properties to snake_case keys.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted fields fall back to null, with recurrence defaulting to "none" and keepAssignee to
 * false.
 */
@Serializable
data class TodoCreateTaskBody(
    val title: String,
    val notes: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    val power: Int? = null,
    @SerialName("assignee_id") val assigneeId: String? = null,
    @SerialName("due_on") val dueOn: String? = null,
    val recurrence: String = "none",
    @SerialName("keep_assignee") val keepAssignee: Boolean = false
)
