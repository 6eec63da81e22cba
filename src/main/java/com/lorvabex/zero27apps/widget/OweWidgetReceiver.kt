package com.lorvabex.zero27apps.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Manifest entry point that lets the system discover and host the Owe home-screen widget. */
class OweWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The base receiver hands every widget update to this OweWidget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = OweWidget()
}
