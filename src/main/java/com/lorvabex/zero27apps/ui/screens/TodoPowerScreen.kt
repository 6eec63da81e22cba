package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.data.TodoBoardDto
import com.lorvabex.zero27apps.data.TodoGroupDto
import com.lorvabex.zero27apps.data.TodoPowerRow
import com.lorvabex.zero27apps.data.TodoSeasonDto
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/** Power-ranking pane — live standings plus the archive of closed seasons. */
@Composable
fun TodoPowerPane(
    group: TodoGroupDto?,
    board: TodoBoardDto?,
    seasons: List<TodoSeasonDto>,
    isOwner: Boolean,
    onCloseSeason: () -> Unit,
    onOpenSeason: (Int) -> Unit,
) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    // A null board is treated as an empty ranking, so the empty-state text appears instead of any
    // rows.
    val rows = board?.rows ?: emptyList()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // With no board loaded, the header falls back to season 1 and to the group's configured
        // period. If both board and group are null, the period part is empty, giving "Season 1 ·
        // ".
        Text(
            text = "${s.todoSeason} ${board?.seasonNumber ?: 1} · ${board?.period ?: group?.powerPeriod.orEmpty()}",
            color = p.mutedForeground,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        // This empty text and the row list below never show together, since forEach over an empty
        // list draws nothing.
        if (rows.isEmpty()) Text(s.todoEmpty, color = p.mutedForeground, fontSize = 13.sp)
        rows.forEach { PowerRow(it) }

        Spacer(Modifier.height(16.dp))
        // Close Season is owner-only and infinite-only.
        if (isOwner && group?.powerPeriod == "infinite") {
            Button(onClick = onCloseSeason, modifier = Modifier.fillMaxWidth()) {
                Text(s.todoCloseSeason)
            }
            Text(
                text = s.todoCloseSeasonHint,
                color = p.mutedForeground,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Only seasons with a closedOn value count as archived, so an open season in the list is
        // skipped. With no closed seasons, the whole archive section and its label are left out.
        val closed = seasons.filter { it.closedOn != null }
        if (closed.isNotEmpty()) {
            TodoSectionLabel(s.todoArchive)
            closed.forEach { seasonRow ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(p.surface, RoundedCornerShape(12.dp))
                        .border(1.dp, p.border, RoundedCornerShape(12.dp))
                        .clickable { onOpenSeason(seasonRow.number) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "${s.todoSeason} ${seasonRow.number}",
                        color = p.foreground,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // The "{date}" placeholder in the localized template is replaced with the raw
                    // closedOn string, without date formatting. orEmpty only satisfies the type,
                    // because the filter above already dropped null dates.
                    Text(
                        text = s.todoClosedOn.replace("{date}", seasonRow.closedOn.orEmpty()),
                        color = p.mutedForeground,
                        fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** Archived-season detail — the frozen ranking plus its winner. */
@Composable
fun TodoSeasonPane(season: TodoSeasonDto?) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    val rows = season?.rows ?: emptyList()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // return@Column leaves only the Column's content lambda, so the empty-state message is the
        // pane's only content.
        if (season == null) {
            Text(s.todoEmpty, color = p.mutedForeground, fontSize = 13.sp)
            return@Column
        }
        Text(
            text = "${s.todoSeason} ${season.number} · ${season.period}",
            color = p.mutedForeground,
            fontSize = 12.sp,
        )
        season.closedOn?.let {
            Text(
                text = s.todoClosedOn.replace("{date}", it),
                color = p.mutedForeground,
                fontSize = 11.sp,
            )
        }
        // The first row is named the winner, so this assumes rows arrive ordered by position; no
        // sorting happens here. With no rows, no winner line appears.
        rows.firstOrNull()?.let { winner ->
            Text(
                text = s.todoWinner.replace("{name}", winner.displayName),
                color = p.foreground,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 10.dp),
            )
        }
        rows.forEach { PowerRow(it) }
    }
}

/**
 * Draws one ranking line: the position, the name filling the remaining width through weight, then
 * points and completed tasks.
 */
@Composable
private fun PowerRow(row: TodoPowerRow) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "${row.position}.",
            color = p.mutedForeground,
            fontSize = 12.sp,
            modifier = Modifier.padding(end = 10.dp),
        )
        Text(
            text = row.displayName,
            color = p.foreground,
            fontSize = 13.5.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = "${row.points} ⚡ · ${row.tasksDone} " +
                if (row.tasksDone == 1) s.todoTasksDoneOne else s.todoTasksDone,
            color = p.mutedForeground,
            fontSize = 11.5.sp,
        )
    }
}
