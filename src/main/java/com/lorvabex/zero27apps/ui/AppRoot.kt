package com.lorvabex.zero27apps.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lorvabex.zero27apps.StartAction
import com.lorvabex.zero27apps.StartTarget
import com.lorvabex.zero27apps.auth.MigrationLink
import com.lorvabex.zero27apps.ui.components.AppAlertDialog
import com.lorvabex.zero27apps.ui.components.GridIcon
import com.lorvabex.zero27apps.ui.components.LocalTogglePrivacy
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.i18n.Strings
import com.lorvabex.zero27apps.ui.privacy.LocalPrivacyMasked
import com.lorvabex.zero27apps.ui.screens.ClubCard
import com.lorvabex.zero27apps.ui.screens.ClubRow
import com.lorvabex.zero27apps.ui.screens.ClubScreen
import com.lorvabex.zero27apps.ui.screens.HomeScreen
import com.lorvabex.zero27apps.ui.screens.InviteScreen
import com.lorvabex.zero27apps.ui.screens.LoginScreen
import com.lorvabex.zero27apps.ui.screens.MigrationSheet
import com.lorvabex.zero27apps.ui.screens.ModulesScreen
import com.lorvabex.zero27apps.ui.screens.NotificationsScreen
import com.lorvabex.zero27apps.ui.screens.SettingsScreen
import com.lorvabex.zero27apps.ui.screens.OweScreen
import com.lorvabex.zero27apps.ui.screens.TodoScreen
import com.lorvabex.zero27apps.ui.screens.rememberMigrationScan
import com.lorvabex.zero27apps.ui.theme.ThemePreference
import com.lorvabex.zero27apps.ui.theme.Zero27AppsTheme
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The app's root: the state switch (loading, failure, login, invitation, the signed-in shell),
 * the dialogs that need only text and buttons, deep links and start actions.
 */
@Composable
fun AppRoot(deepLinkToken: String?, startAction: String?, startGroup: String?, onStartConsumed: () -> Unit) {
    val activity = LocalActivity.current as ComponentActivity
    val vm = remember(activity) { ViewModelProvider(activity)[AppViewModel::class.java] }
    val state by vm.state.collectAsState()
    val login by vm.login.collectAsState()
    val update by vm.update.collectAsState()
    val invite by vm.invite.collectAsState()
    val migration by vm.migration.collectAsState()
    val joinLink by vm.joinLink.collectAsState()
    val instances by vm.instances.collectAsState()
    val privacyMasked by vm.privacyMasked.collectAsState()
    val pushStatus by vm.pushStatus.collectAsState()
    val signedIn = state as? AppState.SignedIn
    val strings = AppStrings.forLanguage(signedIn?.user?.locale ?: Locale.getDefault().language)
    val snackbar = remember { SnackbarHostState() }

    // Links are tried as a migration, then a join link, then an invitation.
    LaunchedEffect(deepLinkToken) {
        val link = deepLinkToken ?: return@LaunchedEffect
        if (!vm.onMigrationLink(link) && !vm.onJoinLink(link)) vm.onInviteLink(link)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.revalidateSession()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Zero27AppsTheme(signedIn?.user?.theme?.toThemePreference() ?: ThemePreference.SYSTEM) {
        CompositionLocalProvider(
            LocalStrings provides strings,
            LocalPrivacyMasked provides privacyMasked,
            LocalTogglePrivacy provides vm::togglePrivacy,
        ) {
            Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
                Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
                    when (val s = state) {
                        AppState.Loading -> Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator()
                            Text("${strings.connecting} ${vm.currentInstance()}")
                        }
                        is AppState.Failure -> FailureView(vm, s.reason, instances, strings)
                        is AppState.NeedsLogin -> LoginScreen(
                            instance = s.instance,
                            knownInstances = instances,
                            state = login,
                            update = update,
                            notice = s.notice,
                            onLogin = { email, password -> vm.login(email, password) },
                            onScanMigration = rememberMigrationScan { MigrationLink.parse(it)?.let(vm::onScannedMigration) },
                            onRememberInstance = RememberInstanceAction(vm),
                            onChangeInstance = ChangeInstanceAction(vm),
                            onForgetInstance = ForgetInstanceAction(vm),
                            onInstallUpdate = InstallUpdateAction(vm),
                        )
                        is AppState.NeedsInvite -> InviteScreen(
                            link = s.link,
                            state = invite,
                            onSubmit = AcceptInviteAction(vm),
                            onEmailChanged = vm::editInviteIdentity,
                            onRetry = vm::retryInvitePreview,
                            onCancel = vm::cancelInvite,
                        )
                        is AppState.SignedIn -> Shell(vm, s, update, instances, pushStatus, snackbar, startAction, startGroup, onStartConsumed)
                    }
                }
            }
            Dialogs(vm, state, invite, joinLink, migration, strings)
        }
    }
}

@Composable
private fun FailureView(vm: AppViewModel, reason: FailureReason, instances: List<String>, strings: Strings) {
    var picker by rememberSaveable { mutableStateOf(false) }
    if (picker) {
        InstancePickerDialog(
            known = instances,
            current = vm.currentInstance(),
            onAdd = RememberInstanceAction(vm),
            onPick = { picker = false; vm.changeInstance(it) },
            onRemove = ForgetInstanceAction(vm),
            onDismiss = { picker = false },
        )
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            when (reason) {
                FailureReason.NETWORK -> strings.failureNetwork
                FailureReason.AUTH_UNAVAILABLE -> strings.failureAuthUnavailable
                FailureReason.UNKNOWN -> strings.loginFailed
            },
        )
        Text(vm.currentInstance())
        Button(onClick = vm::refresh) { Text(strings.tryAgain) }
        TextButton(onClick = { picker = true }) { Text(strings.changeInstance) }
    }
}

@Composable
private fun Shell(
    vm: AppViewModel,
    s: AppState.SignedIn,
    update: UpdateState,
    instances: List<String>,
    pushStatus: String?,
    snackbar: SnackbarHostState,
    startAction: String?,
    startGroup: String?,
    onStartConsumed: () -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val api = vm.api() ?: return
    var tab by rememberSaveable { mutableStateOf(vm.lastLocation() ?: "home") }
    val openModule = rememberSaveable { mutableStateOf<String?>(null) }
    var notifications by rememberSaveable { mutableStateOf(false) }
    var club by rememberSaveable { mutableStateOf(false) }
    val inviteMembers by vm.inviteMembers.collectAsState()
    val joinCode by vm.joinCode.collectAsState()
    val shareLink by vm.shareLink.collectAsState()
    val migration by vm.migration.collectAsState()
    // Home's "add expense" opens owe-no as the widget's owe_expense start action does.
    var oweStart by rememberSaveable { mutableStateOf<String?>(null) }

    LaunchedEffect(startAction, startGroup) {
        if (startAction == null) return@LaunchedEffect
        when (StartAction.targetOf(startAction)) {
            // The to-do screen consumes its own start action and group.
            StartTarget.TODO_GROUP, StartTarget.TODO_NEW_TASK -> openModule.value = "todo"
            // The owe-no screen consumes its own start action and group too.
            StartTarget.OWE_GROUP, StartTarget.OWE_EXPENSE -> openModule.value = "owe-no"
            StartTarget.INVITE -> { openModule.value = null; club = true; onStartConsumed() }
            else -> {
                if (startAction == "modules" || startAction == "settings") { openModule.value = null; tab = startAction }
                onStartConsumed()
            }
        }
    }
    // Each module is handed only its own start action and group, so the other one can't spend them.
    val target = StartAction.targetOf(startAction)
    val toTodo = target == StartTarget.TODO_GROUP || target == StartTarget.TODO_NEW_TASK
    val toOwe = target == StartTarget.OWE_GROUP || target == StartTarget.OWE_EXPENSE
    LaunchedEffect(tab) { vm.rememberLocation(tab) }
    BackHandler(enabled = notifications) { notifications = false }
    BackHandler(enabled = club) { club = false }
    // Back at a module's top level does what its ‹ does; the module's own handlers, added later, win while enabled.
    BackHandler(enabled = openModule.value != null) { openModule.value = null }
    // The quota feeds the club's card on Home and its row in Settings.
    LaunchedEffect(Unit) { vm.loadInvitations() }

    val module = openModule.value
    if (module == "todo") {
        TodoScreen(
            api = api,
            userId = s.user.id,
            isAdmin = s.user.role == "admin" || s.user.role == "super_admin",
            onBack = { openModule.value = null },
            startAction = startAction.takeIf { toTodo },
            onStartConsumed = onStartConsumed,
            initialGroupId = startGroup.takeIf { toTodo },
            onInitialGroupConsumed = onStartConsumed,
        )
        return
    }
    if (module == "owe-no") {
        OweScreen(
            api = api,
            userId = s.user.id,
            locale = s.user.locale,
            onBack = { openModule.value = null },
            startAction = startAction.takeIf { toOwe } ?: oweStart,
            initialGroupId = startGroup.takeIf { toOwe },
            onStartConsumed = { oweStart = null; onStartConsumed() },
        )
        return
    }
    if (module != null) {
        LaunchedEffect(module) { LaunchActionSoonSnackbar(scope, openModule, snackbar, strings)() }
    }
    if (club) {
        ClubScreen(
            state = inviteMembers,
            joinCode = joinCode,
            shareLink = shareLink,
            instance = s.instance,
            isAdmin = s.user.role == "admin" || s.user.role == "super_admin",
            onLoad = LoadInvitations(vm),
            onCreateLink = CreateInviteLink(vm),
            onRevealLink = RevealInvitationLink(vm),
            onRevoke = vm::revokeInvitation,
            onRevokeFromShareLink = RevokeFromShareLink(vm),
            onDismissShareLink = DismissShareLink(vm),
            onConsumeError = ConsumeInviteError(vm),
            onRequest = RequestQuota(vm),
            onCancelRequest = CancelRequest(vm),
            onCreateJoinCode = CreateJoinCode(vm),
            onStopJoinCode = StopJoinCode(vm),
            onBack = { club = false },
        )
        return
    }
    if (notifications) {
        NotificationsScreen(
            api = api,
            token = vm.accessToken(),
            pushStatus = pushStatus,
            onRetryPush = vm::retryPush,
            onBack = { notifications = false },
            iconUrl = api::moduleIconUrl,
        )
        return
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == "home",
                    onClick = { tab = "home" },
                    icon = NavigationIcons.home,
                    label = { Text(strings.home) },
                )
                NavigationBarItem(
                    selected = tab == "modules",
                    onClick = { tab = "modules" },
                    icon = { GridIcon(LocalContentColor.current, Modifier.size(22.dp)) },
                    label = { Text(strings.modules) },
                )
                NavigationBarItem(
                    selected = tab == "settings",
                    onClick = { tab = "settings" },
                    icon = NavigationIcons.settings,
                    label = { Text(strings.settings) },
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                "modules" -> ModulesScreen(
                    modules = s.modules,
                    onOpen = { openModule.value = it },
                    iconUrl = api::moduleIconUrl,
                    token = vm.accessToken(),
                )
                "settings" -> SettingsScreen(
                    instance = s.instance,
                    knownInstances = instances,
                    user = s.user,
                    onRememberInstance = RememberInstanceAction(vm),
                    onChangeInstance = ChangeInstanceAction(vm),
                    onForgetInstance = ForgetInstanceAction(vm),
                    update = update,
                    pushStatus = pushStatus,
                    onOpenNotifications = { notifications = true },
                    lastCheckAt = vm.lastUpdateCheckAt(),
                    onCheckUpdates = { vm.checkForUpdate(manual = true) },
                    onInstallUpdate = InstallUpdateAction(vm),
                    onTheme = { vm.updateProfile(theme = it) },
                    onLocale = { vm.updateProfile(locale = it) },
                    onMigrate = StartMigration(vm),
                    onSignOut = SignOutAction(vm),
                    clubRow = { ClubRow(inviteMembers.quota) { club = true } },
                )
                else -> HomeScreen(
                    user = s.user,
                    modules = s.modules,
                    widgets = s.widgets,
                    update = update,
                    onInstallUpdate = InstallUpdateAction(vm),
                    onOpenModule = { openModule.value = it },
                    onAddExpense = { oweStart = "owe_expense"; openModule.value = "owe-no" },
                    clubCard = { ClubCard(inviteMembers.quota) { club = true } },
                )
            }
        }
    }
    // The sending side of a migration, started from Settings.
    if (migration.loading || migration.token != null || migration.error != null) {
        MigrationSheet(migration, s.instance, onGenerate = StartMigration(vm), onClose = StopMigrationAction(vm))
    }
}

/** The dialogs that need only text and buttons: account switch, join-link error, receiving migration. */
@Composable
private fun Dialogs(
    vm: AppViewModel,
    state: AppState,
    invite: InviteState,
    joinLink: JoinLinkState,
    migration: MigrationState,
    strings: Strings,
) {
    invite.confirmSwitch?.let { account ->
        AppAlertDialog(
            onDismissRequest = vm::cancelInvite,
            title = { Text(strings.inviteTitle) },
            text = {
                Text(if (account.isBlank()) strings.inviteSwitchStored else strings.inviteSwitchAccount.replace("{account}", account))
            },
            confirmButton = { TextButton(onClick = vm::confirmInviteSwitch) { Text(strings.inviteSignOutAndContinue) } },
            dismissButton = { TextButton(onClick = vm::cancelInvite) { Text(strings.cancel) } },
        )
    }
    joinLink.error?.let { error ->
        AppAlertDialog(
            onDismissRequest = DismissJoinLinkAction(vm),
            title = { Text(strings.joinCodeErrorTitle) },
            text = {
                Text(
                    when (error) {
                        JoinLinkError.EXPIRED -> strings.joinCodeExpired
                        JoinLinkError.USED -> strings.joinCodeUsed
                        JoinLinkError.QUOTA_EXHAUSTED -> strings.joinCodeQuota
                        JoinLinkError.WRONG_INSTANCE -> strings.joinCodeWrongInstance
                        JoinLinkError.RATE_LIMITED -> strings.inviteRateLimited
                        JoinLinkError.NETWORK -> strings.failureNetwork
                        JoinLinkError.GENERIC -> strings.inviteFailed
                    },
                )
            },
            confirmButton = { TextButton(onClick = DismissJoinLinkAction(vm)) { Text(strings.close) } },
        )
    }
    // The sending side (a signed-in phone showing its code) is the migration sheet's; these are
    // the receiving side's.
    if (state is AppState.SignedIn) return
    val title: @Composable () -> Unit = { Text(strings.migrationFromOther) }
    when {
        migration.error == MigrationError.SIGNED_IN -> AppAlertDialog(
            onDismissRequest = StopMigrationAction(vm),
            title = title,
            text = { Text(strings.migrationSignedIn) },
            confirmButton = { TextButton(onClick = SignOutAndMigrateAction(vm)) { Text(strings.migrationSignOutAndScan) } },
            dismissButton = { TextButton(onClick = StopMigrationAction(vm)) { Text(strings.cancel) } },
        )
        migration.error != null -> AppAlertDialog(
            onDismissRequest = StopMigrationAction(vm),
            title = title,
            text = {
                Text(
                    when (migration.error) {
                        MigrationError.AUTH -> strings.migrationInvalid
                        MigrationError.NETWORK -> strings.failureNetwork
                        else -> strings.migrationMoveFailed
                    },
                )
            },
            confirmButton = { TextButton(onClick = StopMigrationAction(vm)) { Text(strings.close) } },
        )
        migration.confirmInstance != null -> AppAlertDialog(
            onDismissRequest = StopMigrationAction(vm),
            title = title,
            text = { Text(strings.migrationConfirmInstance.replace("{instance}", migration.confirmInstance)) },
            confirmButton = { TextButton(onClick = ConfirmMigrationLink(vm)) { Text(strings.accept) } },
            dismissButton = { TextButton(onClick = StopMigrationAction(vm)) { Text(strings.cancel) } },
        )
        migration.loading -> AppAlertDialog(
            onDismissRequest = {},
            title = title,
            text = { Text(strings.migrationMoving) },
            confirmButton = { CircularProgressIndicator(Modifier.size(24.dp)) },
        )
    }
}
