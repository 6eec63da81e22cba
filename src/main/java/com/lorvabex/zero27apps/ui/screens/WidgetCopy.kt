/*
 * Data class of three strings, where only title is required and label and detail may be null.
 */
package com.lorvabex.zero27apps.ui.screens

internal data class WidgetCopy(val title: String, val label: String?, val detail: String?)
