/*
 * Builds a summary of the signed-in user's balances across expense groups and hands it to the
 * home-screen widget, running as a WorkManager coroutine job. doWork reads the stored session and
 * fetches the profile locale and the active groups, then gets each group's detail, balances and
 * movements. It folds these into per-currency totals, group rows and the newest movement. finish
 * stores the resulting snapshot and redraws every OweWidget. A missing session or an unauthorized
 * reply yields an empty snapshot, and other failures ask WorkManager to retry; the companion
 * schedules a 30-minute periodic run plus an immediate one.
 */
package com.lorvabex.zero27apps.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.ServerUrl
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.KeystoreSecretCipher
import com.lorvabex.zero27apps.auth.StoredSession
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.RefreshResult
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class OweWidgetWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        val prefsStore = PrefsStringStore(context)
        val instanceStore = InstanceStore(prefsStore, ServerUrl.RELEASE_DEFAULT)
        val tokenStore = EncryptedStringStore(KeystoreSecretCipher(), prefsStore, "session")
        val snapshotStore = WidgetSnapshotStore(context)
        // Declared outside the try so the finally block can close the client, including after the
        // early return for a missing session.
        var openedApi: ApiClient? = null

        return try {
            val api = ApiClient(
                baseUrl = instanceStore.current(),
                engine = OkHttp.create(),
                token = { StoredSession.accessToken(tokenStore) },
                refresh = { RefreshResult.NoSession },
                protectionBypass = "",
            )
            openedApi = api
            // No stored session is a normal signed-out state, so it succeeds with an empty
            // snapshot instead of retrying.
            val session = StoredSession.read(tokenStore) ?: return finish(
                context,
                snapshotStore,
                WidgetSnapshot(),
            )
            // Locale is cosmetic, so a failed or null profile locale falls back to "en" rather
            // than aborting the refresh.
            val locale = try {
                api.me().locale
            } catch (_: Throwable) {
                null
            } ?: "en"
            // A failure here is not caught locally and reaches the outer catch blocks. Only the
            // first six active groups are processed, and each one costs up to three more requests.
            val groups = api.oweGroups()
                .filter { it.role == "active" }
                .take(6)
            // Per currency: net, owed to you, you owe
            val currencyMap = mutableMapOf<String, LongArray>()
            val groupRows = mutableListOf<WidgetGroup>()
            var latestGroup: String? = null
            var latestDescription: String? = null
            var latestMinor = 0L
            var latestCurrency: String? = null
            var latestDate: String? = null

            for (item in groups) {
                // A group whose detail fails, or where the session user is not a member, is
                // skipped entirely and contributes no row, totals or latest movement. A failed
                // balances request reaches the outer catch blocks, so the run is retried.
                val detail = runCatching { api.oweGroup(item.id) }.getOrNull() ?: continue
                val me = detail.members.firstOrNull { it.userId == session.user?.id } ?: continue
                val balances = api.oweBalances(item.id)
                val movements = runCatching { api.oweMovements(item.id) }.getOrDefault(emptyList())
                // occurredOn values are compared as text, and the strict greater-than keeps the
                // earlier-seen group when dates tie.
                movements.maxByOrNull { it.occurredOn }?.let { movement ->
                    if (latestDate == null || movement.occurredOn > latestDate) {
                        latestGroup = detail.group.name
                        latestDescription = movement.description
                        latestMinor = movement.amountMinor
                        latestCurrency = detail.group.currency
                        latestDate = movement.occurredOn
                    }
                }
                val own = balances.firstOrNull { it.memberId == me.id }?.amountMinor ?: 0L
                val totals = currencyMap.getOrPut(detail.group.currency) { LongArray(3) }
                totals[0] += own
                // A zero balance takes the else branch and adds nothing. For example, balances of
                // +1500 and -400 in two EUR groups give net 1100, owed to you 1500 and you owe
                // 400.
                if (own > 0) totals[1] += own else totals[2] += -own
                groupRows += WidgetGroup(detail.group.name, own, detail.group.currency)
            }

            // Currencies are ordered by absolute net, so EUR -3000 outranks USD +1200 and becomes
            // the primary figure.
            val currencies = currencyMap.map { (currency, totals) ->
                WidgetCurrency(currency, totals[0], totals[1], totals[2])
            }.sortedByDescending { abs(it.netMinor) }
            val primary = currencies.firstOrNull()
            finish(
                context,
                snapshotStore,
                WidgetSnapshot(
                    signedIn = true,
                    currency = primary?.currency ?: "EUR",
                    netMinor = primary?.netMinor ?: 0,
                    owedToYouMinor = primary?.owedToYouMinor ?: 0,
                    youOweMinor = primary?.youOweMinor ?: 0,
                    groups = groupRows.take(4),
                    totals = currencies.take(2),
                    lastGroup = latestGroup,
                    lastDescription = latestDescription,
                    lastAmountMinor = latestMinor,
                    lastCurrency = latestCurrency,
                    lastDate = latestDate,
                    locale = locale,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        } catch (error: ApiException) {
            // Rejected credentials clear the widget to the signed-out snapshot and report success,
            // so WorkManager stops retrying a hopeless request.
            if (error.status == 401 || error.code == "unauthorized") {
                finish(
                    context,
                    snapshotStore,
                    WidgetSnapshot(),
                )
            } else {
                Result.retry()
            }
        } catch (_: Exception) {
            Result.retry()
        } finally {
            openedApi?.close()
        }
    }

    /**
     * The snapshot is written before updateAll, so the redrawn widgets read the new data.
     */
    private suspend fun finish(
        context: Context,
        store: WidgetSnapshotStore,
        snapshot: WidgetSnapshot,
    ): Result {
        store.write(snapshot)
        OweWidget().updateAll(context)
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "owe-widget-periodic"
        private const val ONCE = "owe-widget-once"

        /**
         * KEEP leaves an existing periodic schedule untouched. REPLACE makes repeated calls
         * collapse to a single pending immediate run.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<OweWidgetWorker>(30, TimeUnit.MINUTES).build(),
            )
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONCE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<OweWidgetWorker>().build(),
            )
        }

        /**
         * This uses a plain, non-unique enqueue, so every call adds another one-shot run.
         */
        fun refreshNow(context: Context) {
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<OweWidgetWorker>().build(),
            )
        }
    }
}
