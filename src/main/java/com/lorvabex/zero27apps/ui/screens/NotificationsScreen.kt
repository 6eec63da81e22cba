package com.lorvabex.zero27apps.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.lorvabex.zero27apps.FcmRegistrar
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.NotificationGroupDto
import com.lorvabex.zero27apps.data.NotificationPreferencesBody
import com.lorvabex.zero27apps.data.NotificationPreferencesDto
import com.lorvabex.zero27apps.data.NotificationTypeDto
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.i18n.Strings
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import com.lorvabex.zero27apps.ui.theme.Palette
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(
    api: ApiClient,
    token: String?,
    pushStatus: String?,
    onRetryPush: () -> Unit,
    onBack: () -> Unit,
    // Resuelve la clave del módulo a la URL de su logo, o null si no hay. Por defecto null (sin logo).
    iconUrl: (String) -> String? = { null },
) {
    val palette = LocalPalette.current
    val s = LocalStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Identificador del dispositivo (null si no lo hay). Es la clave bajo la que el backend guarda
    // las preferencias.
    val deviceId = remember(pushStatus) { FcmRegistrar(context).deviceId() }

    // Starts true only when there is a device id. This keeps the first frame showing the spinner
    // instead of the "load failed" card, because prefs is still null until the LaunchedEffect
    // below runs load().
    var loading by remember { mutableStateOf(deviceId != null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var prefs by remember { mutableStateOf<NotificationPreferencesDto?>(null) }
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // ¿El SO permite al usuario ver notificaciones? El interruptor maestro refleja esto y guía
    // a los ajustes del sistema si la usuaria niega el permiso.
    var permitted by remember { mutableStateOf(notificationsAllowed(context)) }
    // Pide el permiso del sistema al tocar el interruptor maestro sin permiso concedido.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> permitted = granted }
    // Tras volver de los ajustes del sistema, relee el estado del permiso al reanudar.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Coming back from the system settings does not call the permission launcher's callback, so
    // ON_RESUME is the only point where a change made there is picked up. The observer is removed
    // when the owner changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permitted = notificationsAllowed(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    suspend fun load() {
        val id = deviceId ?: return
        loading = true
        errorText = null
        // Trae todas las preferencias en una llamada (incluye pushEnabled, usado por el interruptor
        // maestro).
        try {
            // On any failure prefs keeps its previous value (null on the first load) and only
            // errorText is set.
            prefs = api.notificationPreferences(id)
        } catch (e: Throwable) {
            errorText = s.notificationsLoadFailed
        }
        // Reached on both the success and failure paths, so the spinner always clears.
        loading = false
    }

    // Persistencia: guarda el estado COMPLETO [next] en una sola llamada de actualización (push
    // activado + módulos silenciados derivados del propio estado) y aplica de inmediato el nuevo
    // estado.
    fun savePrefs(next: NotificationPreferencesDto) {
        // Without a device id there is no key to save under, so the tap changes nothing.
        val id = deviceId ?: return
        // Captured before the optimistic assignment below, so a failed save can restore exactly
        // what was on screen before the tap.
        val prev = prefs
        // Optimista: aplica ya el nuevo estado para que el conmutador responda al instante.
        prefs = next
        saving = true
        errorText = null
        scope.launch {
            try {
                val body = NotificationPreferencesBody(
                    next.device.pushEnabled,
                    mutedNotificationKeys(next.groups),
                )
                // The server's reply replaces the optimistic state, so the screen ends up showing
                // what was actually stored.
                prefs = api.updateNotificationPreferences(id, body)
            } catch (e: Throwable) {
                prefs = prev   // revierte si el guardado falla
                errorText = s.notificationsSaveFailed
            }
            saving = false
        }
    }

    // Alterna un evento (un toque → guarda ya).
    fun toggleType(type: NotificationTypeDto, enabled: Boolean) {
        val next = prefs ?: return
        // A single-key set, so only this event changes and all others keep their state.
        savePrefs(next.copy(groups = applyNotificationToggle(next.groups, setOf(type.key), enabled)))
    }

    // Alterna todos los eventos de un módulo a la vez (interruptor del módulo): si ninguno está
    // activo los enciende todos; si no, los apaga todos.
    fun toggleModule(group: NotificationGroupDto) {
        val next = prefs ?: return
        // The module switch reads as on when any event is on. So with 0 of 3 events active a tap
        // turns all 3 on, while with 1 of 3 active it turns all 3 off, never filling in the rest.
        val enable = group.types.none { it.enabled }
        savePrefs(next.copy(groups = applyNotificationToggle(next.groups, group.types.map { it.key }.toSet(), enable)))
    }

    // Interruptor maestro: por dispositivo, conmuta todas las notificaciones push y conserva el
    // detalle por evento. Tocarlo sin permiso del sistema concedido lo pide primero.
    fun toggleMaster(on: Boolean) {
        // The permission check comes before the prefs check. The launcher callback only updates
        // `permitted` and saves nothing, so after granting the user must tap the switch again to
        // change pushEnabled.
        if (!permitted) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        val next = prefs ?: return
        // Only pushEnabled changes. The groups are copied as they are, so each event's setting
        // survives turning the master switch off and back on.
        savePrefs(next.copy(device = next.device.copy(pushEnabled = on)))
    }

    // Keyed on deviceId, which is recomputed whenever pushStatus changes. A retry that produces an
    // id therefore triggers the first load here.
    LaunchedEffect(deviceId) { if (deviceId != null) load() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back, tint = palette.foreground)
            }
            Text(text = s.notifications, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        Text(text = s.notificationsHint, fontSize = 12.sp, color = palette.mutedForeground)

        // El registro en el backend requiere una identidad de dispositivo; sin ella no hay
        // clave donde guardar las preferencias.
        if (deviceId == null) {
            WarnCard(
                text = s.notificationsNoDevice,
                note = pushStatusNote(pushStatus, s, s.pushReady),
                palette = palette,
                actionLabel = s.recheck,
                onAction = onRetryPush,
            )
            // Atajo a los ajustes del sistema por si la usuaria quiere activar el permiso a mano.
            if (!permitted) {
                NotificationPermissionCard(s, palette) { openNotificationSettings(context) }
            }
            // Without a device id the preferences cannot be loaded or saved, so the rest of the
            // screen is skipped.
            return@Column
        }

        if (loading) {
            Box(Modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = palette.accent)
            }
            return@Column
        }

        val current = prefs
        // Once loading is done, a null prefs here means the load failed: load() leaves prefs
        // untouched when the call throws.
        if (current == null) {
            WarnCard(
                text = errorText ?: s.notificationsLoadFailed,
                note = s.notificationsLoadFailedNote,
                palette = palette,
                actionLabel = s.recheck,
                onAction = { scope.launch { load() } },
            )
            return@Column
        }

        // Interruptor maestro de recepción por dispositivo.
        MasterNotificationsCard(
            title = s.notificationsMaster,
            note = when {
                !permitted -> s.notificationsPermissionBlocked
                !current.device.pushEnabled -> s.notificationsMasterOffNote
                else -> s.notificationsMasterNote
            },
            enabled = permitted && current.device.pushEnabled,
            locked = saving,
            onToggle = { toggleMaster(it) },
            palette = palette,
        )

        // Con el permiso del sistema denegado, guía a los ajustes para reactivarlo.
        if (!permitted) {
            NotificationPermissionCard(s, palette) { openNotificationSettings(context) }
        }
        // Si el registro push no terminó bien, avisa y permite reintentarlo.
        if (pushStatus != "ok") {
            WarnCard(
                text = s.notificationsRegisterFailed,
                note = pushStatusNote(pushStatus, s, s.pushReady),
                palette = palette,
                actionLabel = s.recheck,
                onAction = onRetryPush,
            )
        }
        // Error de carga o de guardado.
        errorText?.let { Text(it, fontSize = 12.sp, color = palette.destructive) }

        // Con las notificaciones maestras apagadas (o mientras se guarda), toda la configuración
        // queda en solo lectura.
        val editable = !saving && permitted && current.device.pushEnabled
        // At 0.45 the read-only cards are dimmed but still readable.
        val contentAlpha = if (editable) 1f else 0.45f

        // ── Tarjeta: notificaciones generales (eventos sin módulo) ──
        val general = current.groups.filter { it.module == null }
        if (general.isNotEmpty()) {
            Text(
                text = s.notificationsGeneral.uppercase(),
                fontSize = 11.sp, letterSpacing = 1.sp, color = palette.mutedForeground,
                modifier = Modifier.alpha(contentAlpha),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(contentAlpha)
                    .background(palette.surface, RoundedCornerShape(16.dp))
                    .border(1.dp, palette.border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp),
            ) {
                // Every general group is flattened into a single card, with no per-group header.
                for (type in general.flatMap { it.types }) {
                    TypeNotificationRow(type, editable, palette, s, onToggle = { t, v -> toggleType(t, v) })
                }
            }
        }

        // ── Tarjetas: una por módulo, cada una con su interruptor general y, al expandir, el
        // desglose por evento. ──
        val moduleGroups = current.groups.filter { it.module != null }
        if (moduleGroups.isNotEmpty()) {
            Text(
                text = s.notificationsModules.uppercase(),
                fontSize = 11.sp, letterSpacing = 1.sp, color = palette.mutedForeground,
                modifier = Modifier.alpha(contentAlpha),
            )
            moduleGroups.forEach { group ->
                val module = group.module ?: return@forEach
                val moduleId = module.key
                val isOpen = moduleId in expanded
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(contentAlpha)
                        .background(palette.surface, RoundedCornerShape(16.dp))
                        .border(1.dp, palette.border, RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp),
                ) {
                    // Cabecera: logo + nombre + desplegable + interruptor general del módulo.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // expanded holds module keys, so several cards can stay open at once.
                            // Reassigning a new set, rather than mutating it, is what triggers
                            // recomposition.
                            expanded = if (isOpen) expanded - moduleId else expanded + moduleId
                        }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The fallback is the first letter of the name in upper case. An empty
                        // name yields an empty fallback.
                        ModuleLogoIcon(iconUrl(moduleId), token, module.name.take(1).uppercase(), palette)
                        Text(text = module.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // "X/Y activos": cuántos eventos del módulo están encendidos sobre el total.
                        val active = group.types.count { it.enabled }
                        // The count only appears for a partial selection, for example "2/5". With
                        // none or all events on, the switch state already says it.
                        if (active > 0 && active < group.types.size) {
                            Text(
                                text = s.notificationsActiveCount
                                    .replace("{active}", active.toString())
                                    .replace("{total}", group.types.size.toString()),
                                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = palette.accent,
                            )
                        }
                        Switch(
                            checked = active > 0,
                            onCheckedChange = { toggleModule(group) },
                            enabled = editable,
                        )
                        Icon(
                            Icons.Filled.KeyboardArrowDown, contentDescription = null,
                            tint = palette.mutedForeground,
                            modifier = Modifier.rotate(if (isOpen) 180f else 0f),
                        )
                    }
                    if (isOpen) {
                        group.types.forEach { type ->
                            Row(modifier = Modifier.padding(start = 44.dp), verticalAlignment = Alignment.Top) {
                                TypeNotificationRow(
                                    type, editable, palette, s,
                                    onToggle = { t, v -> toggleType(t, v) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Interruptor maestro de todas las notificaciones del dispositivo ──
@Composable
private fun MasterNotificationsCard(
    title: String,
    note: String,
    enabled: Boolean,
    locked: Boolean,
    onToggle: (Boolean) -> Unit,
    palette: Palette,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(16.dp))
            .border(1.dp, palette.border, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(text = title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(text = note, fontSize = 11.sp, color = palette.mutedForeground)
        }
        // Locked only while saving, so the master switch stays tappable when the permission is
        // denied. That tap is how the permission request is started.
        Switch(checked = enabled, onCheckedChange = onToggle, enabled = !locked)
    }
}

// ── Fila de un evento con su conmutador ──
@Composable
private fun TypeNotificationRow(
    type: NotificationTypeDto,
    editable: Boolean,
    palette: Palette,
    s: Strings,
    onToggle: (NotificationTypeDto, Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = notificationTypeLabel(type.key, s),
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // editable is the screen's own flag, so these rows also lock while saving or
        // while the master switch is off.
        Switch(checked = type.enabled, onCheckedChange = { onToggle(type, it) }, enabled = editable)
    }
}

// ── Logo del módulo o inicial como respaldo ──
@Composable
private fun ModuleLogoIcon(url: String?, token: String?, fallback: String, palette: Palette) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(palette.accent.copy(alpha = 0.14f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // The initial is shown both while the logo loads and if it fails, so the box is never
            // left empty.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(context).apply {
                    data(url)
                    // The Authorization header is added only when a token exists. Without one the
                    // logo is requested anonymously.
                    if (token != null) addHeader("Authorization", "Bearer $token")
                }.build(),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                loading = {
                    Text(
                        text = fallback,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = palette.accent,
                    )
                },
                error = {
                    Text(
                        text = fallback,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = palette.accent,
                    )
                },
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(palette.accent),
            )
        } else {
            Text(
                text = fallback,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = palette.accent,
            )
        }
    }
}

// ── Aviso de permiso del sistema denegado + atajo a los ajustes de la app ──
@Composable
private fun NotificationPermissionCard(s: Strings, palette: Palette, onOpenSettings: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(palette.warning.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(s.notificationsPermissionTitle, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = palette.warning)
        Text(s.notificationsPermissionNote, fontSize = 11.sp, color = palette.mutedForeground)
        TextButton(onClick = onOpenSettings, contentPadding = PaddingValues(0.dp)) {
            Text(
                s.notificationsOpenSettings,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = palette.accent,
            )
        }
    }
}

// ── Tarjeta de aviso con una acción ──
@Composable
private fun WarnCard(text: String, note: String, palette: Palette, actionLabel: String, onAction: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(palette.warning.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = palette.warning)
        Text(note, fontSize = 11.sp, color = palette.mutedForeground)
        TextButton(onClick = onAction, contentPadding = PaddingValues(0.dp)) {
            Text(actionLabel, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = palette.accent)
        }
    }
}

// Atajo a la pantalla de ajustes de notificaciones de esta app.
private fun openNotificationSettings(context: Context) {
    // EXTRA_APP_PACKAGE opens the notification settings page for this app rather than the general
    // settings list.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    // If no activity can handle the intent, the exception is swallowed and the tap does nothing.
    runCatching { context.startActivity(intent) }
}
