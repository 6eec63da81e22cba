package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvabex.zero27apps.data.TodoRequestDto
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * The tab values checked here are only "incoming" and "outgoing". Any other string leaves both
 * pills unselected and draws every card the way the outgoing tab does.
 */
@Composable
fun TodoRequestsPane(
    requests: List<TodoRequestDto>,
    tab: String,
    onTab: (String) -> Unit,
    onAccept: (TodoRequestDto) -> Unit,
    onDeny: (TodoRequestDto) -> Unit,
) {
    // The colors and texts come from composition locals, so a theme or language change above this
    // pane recomposes it without new parameters.
    val p = LocalPalette.current
    val s = LocalStrings.current
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Counts the pending requests while the list holds the incoming ones, and the count is
            // shown only on the incoming pill.
            val pendingIn = if (tab == "incoming") " " + requests.count { it.state == "pending" } else ""
            // The click lambda calls onTab only when this pill is not already active, so tapping
            // the selected tab does nothing.
            TodoPill("${s.todoIncoming}$pendingIn", tab == "incoming") { if (tab != "incoming") onTab("incoming") }
            TodoPill(s.todoOutgoing, tab == "outgoing") { if (tab != "outgoing") onTab("outgoing") }
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With an empty list, items adds no rows, so this hint is the only entry shown.
            if (requests.isEmpty()) item { Text(s.todoEmpty, color = p.mutedForeground, fontSize = 13.sp) }
            items(requests) { rq ->
                Column(Modifier.fillMaxWidth()
                    .background(p.surface, RoundedCornerShape(14.dp))
                    .border(1.dp, p.border, RoundedCornerShape(14.dp))
                    .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("«${rq.taskTitle}»", color = p.foreground, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                    // Incoming cards name the requester and the group. Outgoing cards show the
                    // group, and add the expiry only while the request is still pending.
                    Text(
                        if (tab == "incoming") "${rq.requesterName} · ${rq.groupName}"
                        else if (rq.state == "pending") "${rq.groupName} · ${expiry(rq.expiresAt, s.todoExpires)}"
                        else rq.groupName,
                        color = p.mutedForeground, fontSize = 11.5.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        if (rq.state == "pending") {
                            if (tab == "incoming") {
                                TodoAction(s.todoAccept) { onAccept(rq) }
                                TodoAction(s.todoDeny) { onDeny(rq) }
                            } else {
                                // If the template has no {date} marker it is returned unchanged,
                                // and an ISO string shorter than 16 characters is inserted whole.
                                TodoTag(expiry(rq.expiresAt, s.todoExpires), p.mutedForeground)
                            }
                        } else {
                            // States are compared as exact strings. Anything other than "accepted"
                            // or "denied" that reaches this branch is shown as expired, in the
                            // destructive color.
                            val (msg, tone) = when (rq.state) {
                                "accepted" -> "✓ ${s.todoRequestAccepted}" to p.accent
                                "denied" -> "✕ ${s.todoRequestDenied}" to p.destructive
                                else -> s.todoRequestExpired to p.destructive
                            }
                            TodoTag(msg, tone)
                        }
                    }
                }
            }
        }
    }
}

/** Inserta una fecha-hora ISO como `YYYY-MM-DD HH:MM` en el marcador `{date}` de la plantilla. */
private fun expiry(iso: String, template: String): String =
    template.replace("{date}", iso.take(16).replace('T', ' '))
