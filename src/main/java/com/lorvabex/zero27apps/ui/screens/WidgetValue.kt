package com.lorvabex.zero27apps.ui.screens

/**
 * Datos ya formateados de un widget de valor.
 */
internal data class WidgetValue(val value: String, val label: String?, val detail: String?)
