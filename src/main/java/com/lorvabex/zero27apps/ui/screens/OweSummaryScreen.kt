/*
 * Renders a group's spending summary: a headline card with the month total, change against the
 * previous month and settlement state, followed by one of three reports picked with tabs.
 * OweSummaryScreen decides between an empty card, the bare body (embedded) or the body under a
 * back/title/privacy header. SummaryBody derives the per-person rows and parsed months from the
 * DTOs, then hands them to CategoryReport, PeopleReport or MonthsReport. Every money text goes
 * through maskedMoney with the masked flag read from LocalPrivacyMasked.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.compose.cartesian.data.columnSeries
import com.patrykandpatrick.vico.compose.cartesian.layer.ColumnCartesianLayer
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberColumnCartesianLayer
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.common.Fill
import com.patrykandpatrick.vico.compose.common.component.rememberLineComponent
import com.lorvabex.zero27apps.data.OweBalanceDto
import com.lorvabex.zero27apps.data.OweCategoryTotalDto
import com.lorvabex.zero27apps.data.OweGroupSummaryDto
import com.lorvabex.zero27apps.ui.components.PrivacyEye
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.privacy.LocalPrivacyMasked
import com.lorvabex.zero27apps.ui.privacy.maskedMoney
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun OweSummaryScreen(
    summary: OweGroupSummaryDto?,
    balances: List<OweBalanceDto>,
    settlementCount: Int,
    currency: String,
    locale: String,
    onBack: () -> Unit = {},
    embedded: Boolean = false,
) {
    val s = LocalStrings.current
    // A null summary short-circuits before the header is built, so even the non-embedded screen
    // then shows only the empty card, with no back button.
    if (summary == null) { EmptyCard(s.noMovements); return }

    // embedded: solo el cuerpo, sin cabecera propia.
    if (embedded) { SummaryBody(summary, balances, settlementCount, currency, locale); return }

    val p = LocalPalette.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = s.back, tint = p.foreground)
            }
            // The weight makes the title take the leftover width, which pushes PrivacyEye to the
            // far end of the row.
            Text(s.summary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            PrivacyEye()
        }
        SummaryBody(summary, balances, settlementCount, currency, locale)
    }
}

@Composable
private fun SummaryBody(
    summary: OweGroupSummaryDto,
    balances: List<OweBalanceDto>,
    settlementCount: Int,
    currency: String,
    locale: String,
) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    val masked = LocalPrivacyMasked.current
    // Holds the index of the selected report. 0, 1 and 2 must stay in step with the label order at
    // the tab row and with the branches of the when below.
    val mode = remember { mutableStateOf(0) }

    val total = summary.monthTotal
    val prev = summary.previousMonthTotal
    // Percentage change rounded to an integer. For example, total 12000 against prev 10000 gives
    // 0.2 × 100 = 20, shown as "↑ 20 %". When prev is zero or negative the result is null and the
    // "first month" text is shown instead, which also avoids dividing by zero.
    val diffPct = if (prev > 0) (((total - prev).toDouble() / prev) * 100.0).roundToInt() else null
    val people = summary.peopleTotals.map { pp ->
        val bal = balances.firstOrNull { it.memberId == pp.memberId }?.amountMinor ?: 0L
        // Only the fourth argument here comes from balances. Paid and consumed are taken from the
        // summary's per-person totals.
        PersonRow(pp.name, pp.paid, pp.consumed, bal)
    }
    // Month strings that YearMonth.parse rejects (it expects ISO year-month form) are dropped
    // silently instead of failing the whole screen, so the chart can show fewer bars than
    // summary.months has entries.
    val months = summary.months.mapNotNull { sm ->
        runCatching { MonthBar(YearMonth.parse(sm.month), sm.total) }.getOrNull()
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Total del mes, comparación con el anterior y estado de liquidación.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(p.accent.copy(alpha = 0.28f), p.accent.copy(alpha = 0.06f))), RoundedCornerShape(24.dp))
                .border(1.dp, p.accent.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(s.thisMonth.uppercase(), color = p.mutedForeground, fontSize = 11.sp, letterSpacing = 1.2.sp)
            Text(
                maskedMoney(masked, total, currency, locale),
                color = p.foreground, fontSize = 38.sp, fontWeight = FontWeight.Bold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                if (diffPct != null) {
                    // Only a strictly positive change counts as up and uses the destructive
                    // colour. A 0 % change falls into the else branch and shows "↓ 0 %" in the
                    // accent colour.
                    val up = diffPct > 0
                    Text(
                        "${if (up) "↑ " else "↓ "}${abs(diffPct)} %",
                        color = if (up) p.destructive else p.accent,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(s.vsLastMonth, color = p.mutedForeground, fontSize = 12.sp)
                } else {
                    Text(s.firstMonth, color = p.mutedForeground, fontSize = 12.sp)
                }
            }
            // Saldado o número de transferencias pendientes.
            Text(
                when (settlementCount) {
                    // Zero settlements is reported as settled. One uses a singular string, and
                    // larger counts fill the {count} placeholder of the plural string.
                    0 -> s.settledUp
                    1 -> s.pendingTransferOne
                    else -> s.pendingTransfers.replace("{count}", settlementCount.toString())
                },
                color = if (settlementCount == 0) p.accent else p.foreground,
                fontSize = 12.sp, fontWeight = FontWeight.Medium,
            )
        }
        // Selector de informe (3 botones iguales, con borde).
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The index i becomes the mode value, so reordering this list changes which report
            // each tab opens.
            listOf(s.byCategory, s.byPerson, s.evolution).forEachIndexed { i, label ->
                val sel = mode.value == i
                Box(
                    modifier = Modifier.weight(1f)
                        .background(if (sel) p.accent.copy(alpha = 0.14f) else p.surface, RoundedCornerShape(12.dp))
                        .border(1.dp, if (sel) p.accent else p.border, RoundedCornerShape(12.dp))
                        .clickable { mode.value = i }.padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (sel) p.accent else p.mutedForeground, fontSize = 12.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }

        // Informe del modo elegido (Categoría / Persona / Evolución)
        when (mode.value) {
            // The history total passed in is summary.expensesTotal, while the month total is
            // monthTotal. The same amounts drive the percentages inside CategoryReport.
            0 -> CategoryReport(summary.categoryTotals, summary.categoryHistory, summary.monthTotal, summary.expensesTotal, currency, locale, masked)
            1 -> PeopleReport(people, currency, locale, masked)
            else -> MonthsReport(months, currency, locale)
        }
    }
}

@Composable
private fun CategoryReport(
    month: List<OweCategoryTotalDto>,
    history: List<OweCategoryTotalDto>,
    monthTotal: Long,
    historyTotal: Long,
    currency: String,
    locale: String,
    masked: Boolean,
) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    // This toggle lives inside CategoryReport. Switching to another report removes it from
    // composition, so on return it starts again on the current month.
    val allHistory = remember { mutableStateOf(false) }
    val items = if (allHistory.value) history else month
    val total = if (allHistory.value) historyTotal else monthTotal
    // In month view, a zero total shows the empty card even if categories exist. In history view a
    // zero total still lists the items, and each percentage then falls back to 0.
    if (items.isEmpty() || (total == 0L && !allHistory.value)) { EmptyCard(s.noMovements); return }
    // Bars are scaled against the largest category, not the period total. For example, with
    // categories of 3000 and 1500 out of a 6000 total, the bars fill 100 % and 50 % while the
    // labels read 50 % and 25 %. The floor of 1 keeps the division defined when every total is
    // zero.
    val max = items.maxOf { it.total }.coerceAtLeast(1L)

    Column(
        modifier = Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(24.dp)).border(1.dp, p.border, RoundedCornerShape(24.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Alternador mes ↔ todo el histórico.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf(s.thisMonth to false, s.allHistory to true).forEach { (label, v) ->
                val sel = allHistory.value == v
                Box(
                    modifier = Modifier.weight(1f)
                        .background(if (sel) p.accent.copy(alpha = 0.14f) else p.background, RoundedCornerShape(10.dp))
                        .border(1.dp, if (sel) p.accent else p.border, RoundedCornerShape(10.dp))
                        .clickable { allHistory.value = v }.padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (sel) p.accent else p.mutedForeground, fontSize = 11.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
        // Total del periodo elegido.
        Text(maskedMoney(masked, total, currency, locale), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        items.forEach { c ->
            val pct = if (total > 0) ((c.total.toDouble() / total) * 100.0).roundToInt() else 0
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Categories with an empty name are shown under the generic no-category label.
                    Text(c.name.ifEmpty { s.noCategory }, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("${maskedMoney(masked, c.total, currency, locale)} · $pct %", color = p.mutedForeground, fontSize = 11.sp)
                }
                Box(Modifier.fillMaxWidth().height(8.dp).background(p.mutedForeground.copy(alpha = 0.12f), RoundedCornerShape(4.dp))) {
                    // The fill fraction is clamped to 0..1, so a negative total draws an empty
                    // bar, and a zero total is set to 0 explicitly.
                    Box(Modifier.fillMaxWidth((if (c.total == 0L) 0f else (c.total.toFloat() / max).coerceIn(0f, 1f))).height(8.dp).background(p.accent, RoundedCornerShape(4.dp)))
                }
            }
        }
    }
}

@Composable
private fun PeopleReport(people: List<PersonRow>, currency: String, locale: String, masked: Boolean) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    if (people.isEmpty()) { EmptyCard(s.noMovements); return }
    // One shared maximum over both paid and consumed for all people puts every bar on the same
    // scale. The floor of 1 prevents division by zero when everyone's amounts are zero.
    val max = people.maxOf { maxOf(it.paid, it.consumed) }.coerceAtLeast(1L).toFloat()
    val progress = remember { mutableStateOf(0f) }
    // The target jumps from 0 to 1 once each time PeopleReport enters composition. The 700 ms
    // tween then grows all bars together, and it replays whenever the user returns to this tab.
    LaunchedEffect(Unit) { progress.value = 1f }
    val anim = animateFloatAsState(progress.value, tween(700), label = "bars")

    Column(
        modifier = Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(24.dp)).border(1.dp, p.border, RoundedCornerShape(24.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            LegendDot(p.accent, s.paidLabel)
            LegendDot(p.mutedForeground, s.consumedLabel)
        }
        people.forEach { r ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(r.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    val net = signedMoney(r.net, currency, locale, masked)
                    // The net colour depends only on the sign: accent for positive, destructive
                    // for negative, muted for exactly zero.
                    Text(net, color = when { r.net > 0 -> p.accent; r.net < 0 -> p.destructive; else -> p.mutedForeground }, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The bar width is the clamped fraction times the animation value. For example,
                // paid 5000 with max 10000 at animation 0.5 gives 0.5 × 0.5 = 0.25 of the row.
                Bar(p.accent, r.paid.toFloat() / max, anim.value)
                Bar(p.mutedForeground.copy(alpha = 0.45f), r.consumed.toFloat() / max, anim.value)
            }
        }
    }
}

@Composable
private fun Bar(color: Color, fraction: Float, grow: Float) {
    Box(Modifier.fillMaxWidth().height(10.dp).background(color.copy(alpha = 0.12f), RoundedCornerShape(5.dp))) {
        // The clamp is applied before multiplying by grow, so a fraction above 1 never draws past
        // the track.
        Box(Modifier.fillMaxWidth((fraction.coerceIn(0f, 1f)) * grow).height(10.dp).background(color, RoundedCornerShape(5.dp)))
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    val p = LocalPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).background(color, RoundedCornerShape(3.dp)))
        Text(label, color = p.mutedForeground, fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp))
    }
}

@Composable
private fun MonthsReport(months: List<MonthBar>, currency: String, locale: String) {
    val p = LocalPalette.current
    Column(
        modifier = Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(24.dp)).border(1.dp, p.border, RoundedCornerShape(24.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { MonthColumns(months, p.accent, locale) }
}

@Composable
private fun MonthColumns(months: List<MonthBar>, accent: Color, locale: String) {
    // The producer is remembered so the chart host keeps the same model source across
    // recompositions. Data reaches it only through runTransaction.
    val producer = remember { CartesianChartModelProducer() }
    // Labels use only the month's short name in the given locale, upper-cased. Two entries from
    // different years with the same month therefore get identical labels.
    val labels = months.map { b ->
        b.month.month.getDisplayName(TextStyle.SHORT, Locale.forLanguageTag(locale)).uppercase()
    }
    // Keyed on the months list, so a new list reruns the transaction and replaces the single
    // column series. On the first frame the producer may still be empty until this effect has run.
    LaunchedEffect(months) {
        producer.runTransaction {
            columnSeries { series(months.map { it.amount.toDouble() }) }
        }
    }
    val bar = rememberLineComponent(fill = Fill(accent), thickness = 18.dp, shape = RoundedCornerShape(10.dp))
    val layer = rememberColumnCartesianLayer(ColumnCartesianLayer.ColumnProvider.series(bar))
    CartesianChartHost(
        chart = rememberCartesianChart(layer),
        modelProducer = producer,
        modifier = Modifier.fillMaxWidth().height(150.dp),
    )
    // Each label gets an equal weighted share of the row width, one per entry in months.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        labels.forEach { lbl ->
            val p = LocalPalette.current
            Text(lbl, color = p.mutedForeground, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun EmptyCard(text: String) {
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(24.dp)).border(1.dp, p.border, RoundedCornerShape(24.dp)).padding(24.dp),
    ) { Text(text, color = p.mutedForeground, fontSize = 13.sp) }
}

@Composable
private fun signedMoney(amountMinor: Long, currency: String, locale: String, masked: Boolean): String {
    // When masked, the sign is dropped and zero is passed in place of the amount, so neither the
    // direction nor the size of the balance reaches maskedMoney.
    if (masked) return maskedMoney(true, 0L, currency, locale)
    // Zero is shown with "+". Negatives use the typographic minus sign U+2212 rather than a
    // hyphen. For example, -2500 becomes "−" followed by the unmasked formatting of 2500.
    val sign = if (amountMinor >= 0) "+" else "−"
    val abs = if (amountMinor < 0) -amountMinor else amountMinor
    return sign + maskedMoney(false, abs, currency, locale)
}
