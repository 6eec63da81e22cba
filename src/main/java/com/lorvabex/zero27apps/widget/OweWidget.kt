/*
 * Draws a read-only home-screen summary of what the user owes and is owed, from a snapshot stored
 * on the device. provideGlance loads that snapshot and a privacy flag once, then hands both to
 * Content, which picks a layout from the widget's current size. Content formats every amount
 * through money, which either hides the digits behind bullets or formats minor units using the
 * currency's own number of decimals. Tapping anywhere opens the main activity, while the "+" opens
 * it with an extra that starts the expense flow.
 */
package com.lorvabex.zero27apps.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lorvabex.zero27apps.MainActivity
import com.lorvabex.zero27apps.R
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import com.lorvabex.zero27apps.ui.privacy.currencySymbol
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.abs

/**
 * OweNo home-screen widget (Jetpack Glance).
 *
 * Read-only: renders the [WidgetSnapshot] stored on the device.
 */
class OweWidget : GlanceAppWidget() {

    // Responsive: a single compact layout adapting to available size. Breakpoints:
    // 140x110 (compact: summary only), 250x110 (medium: summary + per-currency),
    // 250x220 (large: + last activity + groups).
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            DpSize(140.dp, 110.dp),   // compact
            DpSize(250.dp, 110.dp),   // medium  — same 110dp, wider (medium layout kicks in at 200dp+)
            DpSize(250.dp, 220.dp),   // large   — tall + wide (kicks in above 160dp height)
        )
    )

    /**
     * Both inputs are read once per call and passed to Content as plain values. Masking is on only
     * when the stored string is exactly "true"; a missing key or any other value leaves amounts
     * visible.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snapshot = WidgetSnapshotStore(context).read()
        val masked = PrefsStringStore(context).get("privacy.masked") == "true"
        provideContent { Content(snapshot, masked) }
    }

    /**
     * Lays out a header row, a headline, an optional breakdown, and, only in the large size, the
     * last activity and up to three groups.
     */
    @Composable
    private fun Content(snapshot: WidgetSnapshot, masked: Boolean) {
        // Labels follow the snapshot's locale, but money uses the device's default locale, so
        // labels and number formats can differ.
        val s = AppStrings.forLanguage(snapshot.locale)
        val ctx = LocalContext.current
        val size = LocalSize.current
        // Checked against the breakpoints: width 140 is below 200 and gives the compact layout,
        // while 250 does not.
        val compact = size.width < 200.dp
        // A height of 110 is not large; 220 exceeds 160, so only the third breakpoint shows the
        // activity and group rows.
        val large = size.height > 160.dp
        // Resource colours resolve per day/night in Glance.
        val surface = ColorProvider(R.color.owe_widget_surface)
        val ink = ColorProvider(R.color.owe_widget_ink)
        val muted = ColorProvider(R.color.owe_widget_muted)
        val accent = ColorProvider(R.color.owe_widget_accent)
        val danger = ColorProvider(R.color.owe_widget_danger)
        // The whole column is clickable and opens MainActivity with no extras, so tapping anywhere
        // but the "+" lands on the app's default screen.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(surface)
                .padding(14.dp)
                .clickable(
                    actionStartActivity(
                        Intent(ctx, MainActivity::class.java)
                    )
                )
        ) {
            // Header row: app name on the left, then the quick-add "+" directly after it.
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
            ) {
                Text(
                    "OweNo",
                    style = TextStyle(
                        color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    ),
                )
                // + button — opens the app straight into the expense flow.
                val quickAdd = Intent(ctx, MainActivity::class.java)
                    .putExtra("start", "owe_expense")
                // The "+" has its own clickable, so a tap on it starts MainActivity with the
                // "start" extra instead of the plain intent.
                Text(
                    "+",
                    modifier = GlanceModifier.clickable(
                        actionStartActivity(quickAdd)
                    ).padding(start = 10.dp, end = 4.dp),
                    style = TextStyle(
                        color = accent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    ),
                )
            }

            // With more than one currency the headline carries the primary currency's net (the
            // largest), and the per-currency lines carry every figure.
            val multiCurrency = snapshot.totals.size > 1
            // The headline uses the primary net from the snapshot. For example, netMinor -1250 in
            // USD takes the youOwe branch and is negated to 1250, so the text shows a positive
            // amount and the sign comes from the wording. Zero gives the settled text.
            val headline = when {
                !snapshot.signedIn -> s.signIn
                snapshot.netMinor > 0 -> s.owedToYou.replace(
                    "{amount}", money(snapshot.netMinor, snapshot.currency, masked),
                )
                snapshot.netMinor < 0 -> s.youOwe.replace(
                    "{amount}", money(-snapshot.netMinor, snapshot.currency, masked),
                )
                else -> s.youSettled
            }
            // Danger colour only when signed in and net negative; a signed-out prompt stays in the
            // accent colour.
            Text(
                headline,
                modifier = GlanceModifier.padding(top = 6.dp),
                style = TextStyle(
                    color = if (snapshot.netMinor < 0 && snapshot.signedIn) danger else accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // Not compact: show breakdown. Large: also show last activity and groups.
            if (!compact && snapshot.signedIn && multiCurrency) {
                // One line per currency total, with no label text, only a sign and the amount.
                Column(modifier = GlanceModifier.fillMaxWidth().padding(top = 4.dp)) {
                    // A zero total gets "+ " because the test is >= 0, and negatives get a
                    // typographic minus sign in front of the absolute amount.
                    snapshot.totals.forEach { total ->
                        val sign = if (total.netMinor >= 0) "+ " else "\u2212 "
                        val amt = money(abs(total.netMinor), total.currency, masked)
                        Text(
                            "$sign$amt",
                            style = TextStyle(
                                color = if (total.netMinor < 0) danger else accent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            } else if (!compact && snapshot.signedIn &&
                (snapshot.owedToYouMinor > 0 || snapshot.youOweMinor > 0)
            ) {
                // Single-currency case: shows the owed and owing sides separately, and each side
                // appears only when it is above zero.
                Row(
                    modifier = GlanceModifier.fillMaxWidth().padding(top = 6.dp),
                ) {
                    if (snapshot.owedToYouMinor > 0) {
                        Text(
                            s.owedToYou.replace(
                                "{amount}",
                                money(snapshot.owedToYouMinor, snapshot.currency, masked),
                            ),
                            style = TextStyle(
                                color = accent, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                    // The middle-dot separator is added only when both sides are shown, so one
                    // side alone has no stray separator.
                    if (snapshot.owedToYouMinor > 0 && snapshot.youOweMinor > 0) {
                        Text("  \u00b7  ", style = TextStyle(color = muted, fontSize = 12.sp))
                    }
                    if (snapshot.youOweMinor > 0) {
                        Text(
                            s.youOwe.replace(
                                "{amount}",
                                money(snapshot.youOweMinor, snapshot.currency, masked),
                            ),
                            style = TextStyle(
                                color = danger, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
            // Last activity appears only when large and a description exists; a null description
            // leaves no row.
            if (large && snapshot.lastDescription != null) {
                Text(
                    "${s.lastActivity}: ${snapshot.lastDescription}",
                    modifier = GlanceModifier.padding(top = 6.dp),
                    style = TextStyle(color = muted, fontSize = 11.sp),
                )
            }
            // With no groups in the large layout, signed-in users see the empty-activity text.
            // Signed-out users get an empty Text that still adds its top padding.
            if (large && snapshot.groups.isEmpty()) {
                Text(
                    if (snapshot.signedIn) s.activityEmpty else "",
                    modifier = GlanceModifier.padding(top = 4.dp),
                    style = TextStyle(
                        color = muted, fontSize = 11.sp,
                    ),
                )
            }
            (if (large) snapshot.groups.take(3) else emptyList()).forEach { g ->
                Row(
                    modifier = GlanceModifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // defaultWeight makes the name take the remaining width, pushing the amount to
                    // the right edge of the row.
                    Text(
                        g.name,
                        modifier = GlanceModifier.defaultWeight(),
                        style = TextStyle(color = ink, fontSize = 12.sp),
                    )
                    // Group amounts use the group's own currency. Negative values rely on the
                    // formatter's own minus sign.
                    Text(
                        money(g.amountMinor, g.currency, masked),
                        style = TextStyle(
                            color = if (g.amountMinor < 0) danger else accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Amounts are stored in the currency's minor units, so 1250 USD becomes 12.50 and formats as
     * "$12.50" in a US default locale. If Currency.getInstance rejects the code, the
     * raw form "12.5 XYZ" is shown instead. When masked, no digits are ever shown, only bullets
     * and the currency symbol.
     */
    private fun money(amountMinor: Long, currency: String, masked: Boolean = false): String {
        // Masking returns before any formatting, so the amount value never reaches the string.
        if (masked) return "\u2022\u2022\u2022 " + currencySymbol(currency)
        // runCatching turns a rejected currency code into the fallback text instead of failing the
        // widget render.
        return runCatching {
            // Uses the device's default locale for symbol placement and separators.
            val f = NumberFormat.getCurrencyInstance()
            f.currency = Currency.getInstance(currency)
            // The currency's fraction digits become the scale. For example, 1250 with a two-digit
            // currency becomes 12.50, while a zero-digit currency such as JPY keeps 1250.
            f.format(BigDecimal.valueOf(amountMinor, f.currency.defaultFractionDigits))
        }.getOrElse { "${amountMinor / 100.0} $currency" }
    }
}
