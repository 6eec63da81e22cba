/*
 * Holds one person's money totals as an immutable display row.
 */
package com.lorvabex.zero27apps.ui.screens

/**
 * The net value is stored as the caller gives it and is not computed from paid and consumed.
 */
internal data class PersonRow(val name: String, val paid: Long, val consumed: Long, val net: Long)
