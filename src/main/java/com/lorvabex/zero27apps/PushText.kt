package com.lorvabex.zero27apps

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Holds no mutable state, so calls do not depend on each other or on their order.
 */
object PushText {

    /**
     * Notification title per module.
     */
    fun title(module: String?): String = when (module) {
        // The "" branch is needed because the else branch would call "".substring(1), which
        // throws; any other name has its first character uppercased, so "budget" gives "Budget".
        null -> "027Apps"
        "owe-no" -> "OweNo"
        "todo" -> "NotNow"
        "" -> "027Apps"
        else -> module.take(1).uppercase(Locale.ROOT) + module.substring(1)
    }

    // Drops separators left dangling by empty slots.
    private val PAIR_SEP = Regex("\\s*·\\s*(·|$)")
    // Drops guillemets left around an empty title.
    private val EMPTY_GUILLEMETS = Regex("«\\s*»")

    /**
     * Assembles the notification body in the recipient's own language.
     * Amount and currency are optional; when [masked] is true the amount
     * is left out of the body.
     */
    fun body(data: Map<String, String>, masked: Boolean, locale: String, fallback: String): String {

        val code = data["key"]
        if (code == "push.invitation_requested" ) {
            // A missing or out-of-range seat count yields the generic text with no number in it.
            return invitation(locale).requested(seats(data))
        }
        if (code == "push.invitation_request_resolved") {
            val copy = invitation(locale)
            // Any state other than "rejected", including a missing one, is treated as approved.
            return if (data["state"] == "rejected") copy.rejected else copy.approved(seats(data))
        }
        if (code != null && code.startsWith("push.todo_")) return todo(data, locale)
        // Blank values count as absent here, so they add no empty segment between separators.
        val description = data["description"]?.takeIf { it.isNotBlank() }
        val group = data["group"]?.takeIf { it.isNotBlank() }
        val actor = data["actor"]?.takeIf { it.isNotBlank() }
        // A missing or non-numeric amount is simply left out, as is any amount when masked.
        val amountMinor = data["amount"]?.toLongOrNull()?.takeIf { !masked }

        // With description "Dinner" and no group the head is "Dinner"; with neither, joinToString
        // gives "" and the caller's fallback is used instead.
        val head = listOf(description, group).filterNotNull().joinToString(" · ").ifBlank { fallback }
        // Segments keep this order and nulls are dropped, so "Dinner", "Ana" and an amount of
        // "1250" in EUR join into "Dinner · Ana · " plus 12.50 formatted for the locale; a blank
        // currency defaults to EUR, and the whole line is cut at 200 characters, possibly
        // mid-word.
        return listOfNotNull(
                head,
                actor,
                amountMinor?.let { money(it, data["currency"].orEmpty().ifBlank { "EUR" }, locale) },
            ).joinToString(" · ").take(200)
    }

    /**
     * Body for the todo module: picks the template for the push key in the
     * recipient's language and fills in the title, actor and group slots.
     */
    private fun todo(data: Map<String, String>, locale: String): String {
        // "pt-BR" maps to "pt"; a language with no entry, such as "zh", gets the English copy.
        val copy = TODO_COPY[locale.substringBefore('-').lowercase()] ?: TODO_COPY.getValue("en")
        val description = data["description"]?.takeIf { it.isNotBlank() }
        val actor = data["actor"]?.takeIf { it.isNotBlank() }
        val group = data["group"]?.takeIf { it.isNotBlank() }
        // With group empty, "{actor} finished «{title}» · {group}" becomes "Ana finished «Pay» ·
        // ", and PAIR_SEP removes the trailing " · " because it is followed by the end of the
        // text; with the title empty, "«» is overdue · Home" loses the "«»" to EMPTY_GUILLEMETS
        // and trim removes the leading space. A request resolution counts as accepted only for
        // state "accepted"; any other state, or none, gives the denied text.
        val template = when (data["key"]) {
            "push.todo_task_created" -> copy.created
            "push.todo_task_created_assigned", "push.todo_task_assigned" -> copy.assigned
            "push.todo_task_released" -> copy.released
            "push.todo_task_completed" -> copy.completed
            "push.todo_task_overdue", "push.todo_task_overdue_assigned" -> copy.overdue
            "push.todo_task_missed_period", "push.todo_task_missed_period_assigned" -> copy.missed
            "push.todo_request_created" -> copy.request
            "push.todo_request_resolved" -> if (data["state"] == "accepted") copy.accepted else copy.denied
            "push.todo_season_closed" -> copy.season
            else -> copy.created
        }
        // Title, actor and group substitute literally.
        val msg = template
            .replace("{title}", description.orEmpty())
            .replace("{actor}", actor.orEmpty())
            .replace("{group}", group.orEmpty())
        // Strip leftovers of empty slots: dangling separators and empty guillemets.
        return msg.replace(PAIR_SEP, "").replace(EMPTY_GUILLEMETS, "").trim().take(200)
    }

    /**
     * The amount is in the currency's minor units (hundredths for EUR). If formatting throws, for
     * example because Currency.getInstance rejects the code, the fallback uses Double text: 1250
     * with "XYZ" gives "12.5 XYZ".
     */
    private fun money(amountMinor: Long, currency: String, locale: String): String =
        // Falls back to a plain "amount currency" string if the locale or currency can't be formatted.
        runCatching {
            // The scale comes from the currency, so 1250 in EUR (two fraction digits) becomes
            // BigDecimal 12.50, while a currency with zero fraction digits such as JPY keeps 1250
            // whole units; an unknown language tag gives an undetermined locale rather than an
            // exception.
            NumberFormat.getCurrencyInstance(Locale.forLanguageTag(locale))
                .apply { this.currency = Currency.getInstance(currency) }
                .let { it.format(BigDecimal.valueOf(amountMinor, it.currency.defaultFractionDigits)) }
        }.getOrElse { "${amountMinor / 100.0} $currency" }

    private data class TodoCopy(
        val created: String,
        val assigned: String,
        val released: String,
        val completed: String,
        val overdue: String,
        val missed: String,
        val request: String,
        val accepted: String,
        val denied: String,
        val season: String,
    )

    private val TODO_COPY: Map<String, TodoCopy> = mapOf(
        "en" to TodoCopy("{actor} added «{title}» · {group}", "{actor} gave you «{title}»", "{actor} released «{title}»", "{actor} finished «{title}» · {group}", "«{title}» is overdue · {group}", "«{title}» was left undone · {group}", "{actor} asks for «{title}»", "You got «{title}»", "«{title}» stays with its holder", "Season closed · {group}"),
        "es" to TodoCopy("{actor} añadió «{title}» · {group}", "{actor} te dio «{title}»", "{actor} soltó «{title}»", "{actor} terminó «{title}» · {group}", "«{title}» está vencida · {group}", "«{title}» quedó sin hacer · {group}", "{actor} pide «{title}»", "Ya es tuya «{title}»", "«{title}» sigue con quien la tenía", "Temporada cerrada · {group}"),
        "ca" to TodoCopy("{actor} ha afegit «{title}» · {group}", "{actor} t'ha donat «{title}»", "{actor} ha deixat anar «{title}»", "{actor} ha acabat «{title}» · {group}", "«{title}» està vençuda · {group}", "«{title}» s'ha quedat sense fer · {group}", "{actor} demana «{title}»", "Ja és teva «{title}»", "«{title}» segueix amb qui la tenia", "Temporada tancada · {group}"),
        "it" to TodoCopy("{actor} ha aggiunto «{title}» · {group}", "{actor} ti ha dato «{title}»", "{actor} ha lasciato «{title}»", "{actor} ha finito «{title}» · {group}", "«{title}» è scaduta · {group}", "«{title}» è rimasta da fare · {group}", "{actor} chiede «{title}»", "Ora è tua «{title}»", "«{title}» resta a chi la aveva", "Stagione chiusa · {group}"),
        "fr" to TodoCopy("{actor} a ajouté «{title}» · {group}", "{actor} t'a donné «{title}»", "{actor} a lâché «{title}»", "{actor} a terminé «{title}» · {group}", "«{title}» est en retard · {group}", "«{title}» est restée à faire · {group}", "{actor} demande «{title}»", "Elle est à toi «{title}»", "«{title}» reste à son détenteur", "Saison clôturée · {group}"),
        "de" to TodoCopy("{actor} hat «{title}» hinzugefügt · {group}", "{actor} hat dir «{title}» gegeben", "{actor} hat «{title}» freigegeben", "{actor} hat «{title}» erledigt · {group}", "«{title}» ist überfällig · {group}", "«{title}» blieb unerledigt · {group}", "{actor} fragt nach «{title}»", "«{title}» gehört jetzt dir", "«{title}» bleibt bei der bisherigen Person", "Saison geschlossen · {group}"),
        "pt" to TodoCopy("{actor} adicionou «{title}» · {group}", "{actor} deu-te «{title}»", "{actor} libertou «{title}»", "{actor} terminou «{title}» · {group}", "«{title}» está vencida · {group}", "«{title}» ficou por fazer · {group}", "{actor} pede «{title}»", "Já é tua «{title}»", "«{title}» fica com quem a tinha", "Temporada fechada · {group}"),
        "gl" to TodoCopy("{actor} engadiu «{title}» · {group}", "{actor} deuche «{title}»", "{actor} soltou «{title}»", "{actor} rematou «{title}» · {group}", "«{title}» está vencida · {group}", "«{title}» quedou sen facer · {group}", "{actor} pide «{title}»", "Xa é túa «{title}»", "«{title}» segue con quen a tiña", "Tempada pechada · {group}"),
        "eu" to TodoCopy("{actor}(e)k «{title}» gehitu du · {group}", "{actor}(e)k «{title}» eman dizu", "{actor}(e)k «{title}» askatu du", "{actor}(e)k «{title}» amaitu du · {group}", "«{title}» iraungita dago · {group}", "«{title}» egiteke geratu da · {group}", "{actor}(e)k «{title}» eskatzen du", "«{title}» zurea da orain", "«{title}» duenarekin jarraitzen du", "Denboraldia itxita · {group}"),
    )

    /**
     * Invitation request copy: a plural, a singular and a generic variant
     * for the seat count, plus the rejection text.
     */
    private data class InvitationCopy(
        val requestedMany: String,
        val requestedOne: String,
        val requestedGeneric: String,
        val approvedMany: String,
        val approvedOne: String,
        val approvedGeneric: String,
        val rejected: String,
    ) {
        // seats only ever returns null or 1..100, so the plural branch covers 2 to 100: "3" gives
        // "Request for 3 invitations", "1" gives "Request for 1 invitation" and null gives "New
        // invitation request".
        fun requested(seats: Int?): String = when (seats) {
            null -> requestedGeneric
            1 -> requestedOne.replace("{count}", "1")
            else -> requestedMany.replace("{count}", "$seats")
        }

        // Same three-way choice as requested; in "eu" the singular and plural texts are identical,
        // so only the number differs.
        fun approved(seats: Int?): String = when (seats) {
            null -> approvedGeneric
            1 -> approvedOne.replace("{count}", "1")
            else -> approvedMany.replace("{count}", "$seats")
        }
    }

    /**
     * A missing value, non-numeric text such as "abc", or a count outside 1..100 such as "0" or
     * "101" becomes null, which selects the generic wording.
     */
    private fun seats(data: Map<String, String>): Int? =
        data["seats"]?.toIntOrNull()?.takeIf { it in 1..100 }

    private fun invitation(locale: String): InvitationCopy =
        INVITATION[locale.substringBefore('-').lowercase()] ?: INVITATION.getValue("en")

    private val INVITATION: Map<String, InvitationCopy> = mapOf(
        "en" to InvitationCopy("Request for {count} invitations", "Request for {count} invitation", "New invitation request", "Request approved · {count} seats", "Request approved · {count} seat", "Request approved", "Request rejected"),
        "es" to InvitationCopy("Solicitud de {count} invitaciones", "Solicitud de {count} invitación", "Nueva solicitud de invitación", "Solicitud aprobada · {count} plazas", "Solicitud aprobada · {count} plaza", "Solicitud aprobada", "Solicitud rechazada"),
        "ca" to InvitationCopy("Sol·licitud de {count} invitacions", "Sol·licitud de {count} invitació", "Nova sol·licitud d'invitació", "Sol·licitud aprovada · {count} places", "Sol·licitud aprovada · {count} plaça", "Sol·licitud aprovada", "Sol·licitud rebutjada"),
        "gl" to InvitationCopy("Solicitude de {count} invitacións", "Solicitude de {count} invitación", "Nova solicitude de invitación", "Solicitude aprobada · {count} prazas", "Solicitude aprobada · {count} praza", "Solicitude aprobada", "Solicitude rexeitada"),
        "eu" to InvitationCopy("{count} gonbidapen eskaera", "{count} gonbidapen eskaera", "Gonbidapen eskaera berria", "Eskaera onartua · {count} leku", "Eskaera onartua · {count} leku", "Eskaera onartua", "Eskaera baztertua"),
        "pt" to InvitationCopy("Pedido de {count} convites", "Pedido de {count} convite", "Novo pedido de convite", "Pedido aprovado · {count} lugares", "Pedido aprovado · {count} lugar", "Pedido aprovado", "Pedido recusado"),
        "fr" to InvitationCopy("Demande de {count} invitations", "Demande de {count} invitation", "Nouvelle demande d'invitation", "Demande approuvée · {count} places", "Demande approuvée · {count} place", "Demande approuvée", "Demande refusée"),
        "it" to InvitationCopy("Richiesta di {count} inviti", "Richiesta di {count} invito", "Nuova richiesta di invito", "Richiesta approvata · {count} posti", "Richiesta approvata · {count} posto", "Richiesta approvata", "Richiesta rifiutata"),
        "de" to InvitationCopy("Anfrage für {count} Einladungen", "Anfrage für {count} Einladung", "Neue Einladungsanfrage", "Anfrage genehmigt · {count} Plätze", "Anfrage genehmigt · {count} Platz", "Anfrage genehmigt", "Anfrage abgelehnt"),
    )
}
