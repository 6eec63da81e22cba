package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lorvabex.zero27apps.data.TodoTaskDto

// Lazy list item content: renders one task of the group as a TodoTaskCard.
internal class TodoGroupItemContent(
    val items: List<TodoTaskDto>,
    val userId: String,
    val today: String,
    val onOpenTask: (String) -> Unit,
    val onClaim: (TodoTaskDto) -> Unit,
    val onRelease: (TodoTaskDto) -> Unit,
    val onComplete: (TodoTaskDto) -> Unit,
    val onRequest: (TodoTaskDto) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Draws the task at position it, skipping the body when neither scope nor index changed.
     */
    override fun invoke(
        `$this$items`: LazyItemScope,
        it: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Bits 1-2 carry the scope's state; if unknown, ask the composer: 4 means changed, 2 means
        // same.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        // Bits 4-5 do the same for the index: 32 changed, 16 same.
        if (`$changed` and 48 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(it)) 32 else 16
        }
        // The body runs unless the masked bits equal 146, meaning both arguments reported the
        // same.
        if (`$composer`.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if it is outside items.
            val task = items[it]
            `$composer`.startReplaceGroup(726705365)
            sourceInformation(
                `$composer`,
                "CN(task)*98@3912L23,99@3967L17,100@4018L19,101@4072L20,102@4126L19,94@3713L451:TodoGroupScreen.kt#h0vmdm"
            )
            // The overdue check below compares dueOn and today as strings, so both need a format
            // that sorts in date order.
            val currentUserId = userId
            // A task is overdue when it is not done and its due date lies before today.
            val overdue = !task.done && task.dueOn != null && task.dueOn < today

            sourceInformationMarkerStart(`$composer`, 1686016034, "CC(remember):TodoGroupScreen.kt#9igjgp")
            // Rebuilt only when the callback or task instance changes, so the card otherwise gets
            // the same lambda reference back.
            val openChanged = `$composer`.changed(onOpenTask) or `$composer`.changedInstance(task)
            var openRemembered = `$composer`.rememberedValue()
            // Composer.Empty means no value has been stored in this slot yet.
            if (openChanged || openRemembered == Composer.Empty) {
                openRemembered = { onOpenTask(task.id) }
                `$composer`.updateRememberedValue(openRemembered)
            }
            val openAction = openRemembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1686017788, "CC(remember):TodoGroupScreen.kt#9igjgp")
            // The five remember blocks read their slots by position, so they must keep this order.
            val claimChanged = `$composer`.changed(onClaim) or `$composer`.changedInstance(task)
            var claimRemembered = `$composer`.rememberedValue()
            if (claimChanged || claimRemembered == Composer.Empty) {
                claimRemembered = { onClaim(task) }
                `$composer`.updateRememberedValue(claimRemembered)
            }
            val claimAction = claimRemembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1686019422, "CC(remember):TodoGroupScreen.kt#9igjgp")
            val releaseChanged = `$composer`.changed(onRelease) or `$composer`.changedInstance(task)
            var releaseRemembered = `$composer`.rememberedValue()
            if (releaseChanged || releaseRemembered == Composer.Empty) {
                releaseRemembered = { onRelease(task) }
                `$composer`.updateRememberedValue(releaseRemembered)
            }
            val releaseAction = releaseRemembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1686021151, "CC(remember):TodoGroupScreen.kt#9igjgp")
            val completeChanged = `$composer`.changed(onComplete) or `$composer`.changedInstance(task)
            var completeRemembered = `$composer`.rememberedValue()
            if (completeChanged || completeRemembered == Composer.Empty) {
                completeRemembered = { onComplete(task) }
                `$composer`.updateRememberedValue(completeRemembered)
            }
            val completeAction = completeRemembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1686022878, "CC(remember):TodoGroupScreen.kt#9igjgp")
            val requestChanged = `$composer`.changed(onRequest) or `$composer`.changedInstance(task)
            var requestRemembered = `$composer`.rememberedValue()
            if (requestChanged || requestRemembered == Composer.Empty) {
                requestRemembered = { onRequest(task) }
                `$composer`.updateRememberedValue(requestRemembered)
            }
            val requestAction = requestRemembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            TodoTaskCard(
                task,
                currentUserId,
                overdue,
                openAction,
                claimAction,
                releaseAction,
                completeAction,
                requestAction,
                `$composer`,
                TodoTaskDto.`$stable`
            )
            // Must pair with startReplaceGroup above, or the group structure breaks.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing changed, so the item's earlier output is kept.
        `$composer`.skipToGroupEnd()
    }
}
