package com.lorvabex.zero27apps.ui.privacy

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import com.lorvabex.zero27apps.ui.i18n.LocalStrings

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Privacy Mode amount rendering.
 *
 * When [LocalPrivacyMasked] is true, [Amount]/[SignedAmount] render the 3-dot
 * glyph followed by the currency symbol (e.g. `••• €`), keeping the currency
 * context visible. When false, they render the formatted decimal value.
 *
 * [maskedMoney] and [currencySymbol] are pure functions, independent of Compose.
 */
private const val MASK = "•••"

/**
 * Defaults to unmasked when no value is provided.
 */
val LocalPrivacyMasked = staticCompositionLocalOf { false }

/** The amount string to show for an [amountMinor] in [currency], masked when [masked]. */
fun maskedMoney(masked: Boolean, amountMinor: Long, currency: String, locale: String): String =
    if (masked) "$MASK ${currencySymbol(currency)}" else formatMoney(amountMinor, currency, locale)

fun currencySymbol(currency: String): String = when (currency.uppercase()) {
    "EUR" -> "€"
    "USD" -> "$"
    "GBP" -> "£"
    else -> currency.uppercase()
}

fun formatMoney(amountMinor: Long, currency: String, locale: String): String =
    runCatching {
        val fmt = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(locale))
        fmt.currency = Currency.getInstance(currency)
        // The value is in the currency's minor unit: 1234 becomes 12.34 for EUR, which the locale
        // then renders, e.g. "€12.34" for en-US, and 1234 JPY stays ¥1,234.
        fmt.format(BigDecimal.valueOf(amountMinor, fmt.currency.defaultFractionDigits))
    }.getOrDefault("${amountMinor / 100.0} $currency")

/** Unsigned amount (never prefixed with +/−). */
@Composable
fun Amount(
    amountMinor: Long,
    currency: String,
    locale: String,
    style: TextStyle = TextStyle(fontSize = 13.sp),
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    val masked = LocalPrivacyMasked.current
    val s = LocalStrings.current
    val text = maskedMoney(masked, amountMinor, currency, locale)
    val textStyle = if (color == Color.Unspecified) style else style.copy(color = color)
    // Screen readers would otherwise read the dots, so the localized hidden-amount description
    // replaces them.
    val mod = if (masked) modifier.semantics(mergeDescendants = false) { contentDescription = s.amountHidden } else modifier
    Text(text = text, modifier = mod, style = textStyle)
}

/** Signed amount: "+X" / "−X". Masks as "••• SYM" when hidden. */
@Composable
fun SignedAmount(
    amountMinor: Long,
    currency: String,
    locale: String,
    style: TextStyle = TextStyle(fontSize = 13.sp),
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    val masked = LocalPrivacyMasked.current
    val s = LocalStrings.current
    // Zero shows as "+", and negatives use the Unicode minus sign rather than a hyphen.
    val sign = if (amountMinor >= 0) "+" else "−"
    // The sign is rendered separately, so only the magnitude is formatted; e.g. -1250 formats 1250
    // and shows "−" plus "€12.50".
    val abs = if (amountMinor < 0) -amountMinor else amountMinor
    val text = if (masked) "$MASK ${currencySymbol(currency)}"
               else sign + formatMoney(abs, currency, locale)
    val textStyle = if (color == Color.Unspecified) style else style.copy(color = color)
    val mod = if (masked) modifier.semantics(mergeDescendants = false) { contentDescription = s.amountHidden } else modifier
    Text(text = text, modifier = mod, style = textStyle)
}
