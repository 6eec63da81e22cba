/*
 * Holds the user-facing text for one language as typed properties over a single string map. Each
 * property is a Kotlin map delegate, so reading it calls the map's getValue with the property's
 * own name as the key. Nothing is copied or checked when the object is built, so a missing entry
 * surfaces only on the first read of that property. Any map passed in therefore needs a key for
 * every property the UI reads, spelled exactly like the property name. Text in another language
 * needs another instance built over another map, since the class offers no way to change the one
 * it holds.
 */
package com.lorvabex.zero27apps.ui.i18n

/**
 * Cadenas de la interfaz en el idioma elegido. Cada propiedad se lee de [values]
 * usando su nombre como clave; si la clave falta, el acceso lanza
 * [NoSuchElementException].
 */
class Strings(
    private val values: Map<String, String>,
) {
    // Login
    val email: String by values
    /**
     * Keys are case-sensitive property names: this reads the entry "password", so an entry spelled
     * "Password" would not be found and the read would fail.
     */
    val password: String by values
    val signIn: String by values
    val signingIn: String by values
    val changeInstance: String by values
    /**
     * Every property is declared unconditionally, yet an absent key fails only on the read itself,
     * so a map without a "debugBuild" entry goes unnoticed until something reads this property.
     */
    val debugBuild: String by values

    // Setup
    val instance: String by values
    /**
     * Delegated properties have no backing field, so each read repeats the map lookup. The value
     * returned is whatever the map holds at that moment, not a snapshot taken at construction.
     */
    val newInstanceUrl: String by values
    val add: String by values

    // Tareas
    val todoGroups: String by values
    /**
     * The emoji entries are read the same way as any other text; the map alone decides what each
     * of these returns.
     */
    val emojiHome: String by values
    val emojiKitchen: String by values
    val emojiFamily: String by values
    val emojiPapers: String by values
    val emojiHealth: String by values
    val emojiTravel: String by values
    /**
     * Renaming any property here silently changes the key it reads. Every map passed to this class
     * must be renamed in step, or the renamed property will throw on access.
     */
    val todoNewTask: String by values
    val todoNewGroup: String by values
    val todoGroupName: String by values
    val todoPending: String by values
    val todoDone: String by values
    val todoComplete: String by values
    val todoFree: String by values
    val todoTake: String by values
    val todoReleaseIt: String by values
    val todoAskForIt: String by values
    val todoRequests: String by values
    val todoTitle: String by values
    val todoNotes: String by values
    val todoCategory: String by values
    val todoPower: String by values
    val todoDueDate: String by values
    val todoRepeats: String by values
    val todoNever: String by values
    val todoWeekly: String by values
    val todoMonthly: String by values
    val todoYearly: String by values
    val todoKeepHolder: String by values
    val todoGroup: String by values
    val todoSeason: String by values
    val todoCloseSeason: String by values
    val todoCloseSeasonHint: String by values
    val todoResults: String by values
    val todoPoints: String by values
    val todoTasksDone: String by values
    val todoTasksDoneOne: String by values
    val todoAccept: String by values
    val todoDeny: String by values
    val todoPersonal: String by values
    val todoEmpty: String by values
    val todoNoPower: String by values
    val todoHistory: String by values
    val todoMembers: String by values
    val todoAddMember: String by values
    val todoAddMemberAdminHint: String by values
    val todoRemove: String by values
    val todoMine: String by values
    val todoHeldBy: String by values
    val todoOverdue: String by values
    val todoDelete: String by values
    val todoDeleteTaskConfirm: String by values
    val todoDeleteGroupConfirm: String by values
    val todoSettings: String by values
    val todoPowerOn: String by values
    val todoPeriod: String by values
    val todoInfinite: String by values
    val todoIncoming: String by values
    val todoOutgoing: String by values
    val todoExpires: String by values
    val todoRequestAccepted: String by values
    val todoRequestDenied: String by values
    val todoRequestExpired: String by values
    val todoArchive: String by values
    val todoClosedOn: String by values
    val todoWinner: String by values
    val todoHistoryEmpty: String by values

    // Tareas (periodicidad)
    val todoPeriodDone: String by values
    val todoPeriodMissed: String by values
    val todoReopen: String by values

    val todoMemberCount: String by values
    val todoMemberCountOne: String by values

    // Base URL screen
    val use: String by values
    val cancel: String by values
    val edit: String by values
    val invalidUrl: String by values

    // Failure messages
    val tryAgain: String by values
    /**
     * The Kotlin map delegate looks entries up with an implicit-default read. A map built with
     * withDefault therefore returns its default for a missing key instead of throwing.
     */
    val failureNetwork: String by values
    val failureAuthUnavailable: String by values

    // Login messages
    val loginWrong: String by values
    val loginUnconfirmed: String by values
    val loginFailed: String by values

    // Sesión
    val sessionRevoked: String by values
    val sessionUnreadable: String by values

    // Invitación
    val loginInvitationAccepted: String by values
    val forgotPassword: String by values

    // Migración de cuenta (QR)
    val migrationTitle: String by values
    val migrationQrLead: String by values
    val migrationGenerating: String by values
    val migrationUsed: String by values
    val migrationGenerate: String by values
    val migrationExpiresIn: String by values
    val migrationClose: String by values
    val migrationScanTitle: String by values
    val migrationScanLead: String by values
    val migrationCameraDenied: String by values
    val migrationSignedIn: String by values
    val migrationInvalid: String by values
    val migrationConfirmInstance: String by values
    val migrationSignOutAndScan: String by values
    val migrationExpired: String by values
    val migrationCreateFailed: String by values
    val migrationMoveFailed: String by values
    val migrationQrCaption: String by values
    val migrationSettingsNote: String by values
    /**
     * Like its neighbours, this entry is only text; reading it triggers no behaviour beyond the
     * lookup.
     */
    val migrationScreenSecure: String by values
    val migrationQrDescription: String by values
    val migrationOpenSettings: String by values
    val migrationMoving: String by values

    // Cambio de cuenta al abrir una invitación
    val inviteSwitchAccount: String by values
    val inviteSignOutAndContinue: String by values
    val inviteSwitchStored: String by values

    // Lista de instancias
    val remove: String by values
    val removeInstanceTitle: String by values
    val removeInstanceBody: String by values
    val migrationFromOther: String by values

    // Pantalla de invitación
    val inviteTitle: String by values
    val inviteName: String by values
    val invitePasswordHint: String by values
    val join: String by values
    val joining: String by values
    val notNow: String by values
    val inviteExpired: String by values
    val inviteUsed: String by values
    val inviteNotFound: String by values
    val inviteEmailMismatch: String by values
    val inviteFailed: String by values

    // Pantalla de invitación, detalle
    val inviteLoading: String by values
    val inviteClose: String by values
    val inviteDetailsName: String by values
    val inviteInstance: String by values
    val inviteInvitedBy: String by values
    val inviteRole: String by values
    val inviteMember: String by values
    val inviteAdmin: String by values
    val inviteCurrentRole: String by values
    val inviteExpires: String by values
    val inviteCurrentPassword: String by values
    val inviteCurrentPasswordHint: String by values
    val inviteConfirmPassword: String by values
    val invitePasswordMismatch: String by values
    val inviteForgot: String by values
    val inviteSignInAndAccept: String by values
    val inviteAccept: String by values
    val inviteWrongPassword: String by values
    val inviteSignInRequired: String by values
    val inviteValidation: String by values
    val inviteRateLimited: String by values
    val inviteAccountDeactivated: String by values

    // Shell
    val home: String by values
    val modules: String by values
    val settings: String by values

    // Inicio
    val hello: String by values
    val noModulesHome: String by values

    // Pestaña Módulos
    val noModulesLauncher: String by values

    // Ajustes
    val theme: String by values
    val language: String by values
    val signOut: String by values
    val themeSystem: String by values
    val themeLight: String by values
    val themeDark: String by values

    // Actualización de la app
    val updateAvailable: String by values
    val updateInstall: String by values
    val updateDownloading: String by values
    val updateInstalling: String by values
    val updateFailed: String by values

    // Estado de la sesión
    val connecting: String by values
    val mySpace: String by values
    val onlyActive: String by values
    val change: String by values
    val sessionNote: String by values
    val welcome: String by values

    // Ajustes — contraseña, versión y actualizaciones
    val version: String by values
    val showPassword: String by values
    val hidePassword: String by values
    val checkUpdates: String by values
    val upToDate: String by values
    val checking: String by values
    val actionSoon: String by values

    // Expenses
    val groups: String by values
    val newGroup: String by values
    val groupName: String by values
    val currency: String by values
    val create: String by values
    val noGroups: String by values

    val members: String by values
    val balances: String by values
    val movements: String by values
    val addExpense: String by values
    val description: String by values
    val amount: String by values
    val paidBy: String by values
    val splitEqually: String by values
    val splitWith: String by values
    val withPeople: String by values
    val search: String by values

    /**
     * An empty value in the map is returned as is. An entry of "" for noResults therefore yields
     * an empty string rather than an exception.
     */
    val noResults: String by values
    val pushEvent: String by values
    val owedToYouLabel: String by values
    val payerNotParticipant: String by values
    val lastActivity: String by values
    val addExpenseShort: String by values

    val newVersion: String by values
    val recheck: String by values

    /**
     * notifications and the push and notification properties below are separate keys. Sharing a
     * prefix does not make one fall back to another.
     */
    val notifications: String by values
    // Estado del registro push del dispositivo.
    val pushReady: String by values
    val pushNoSession: String by values
    val pushUnknown: String by values
    // Activación de notificaciones y preferencias.
    val notificationsHint: String by values
    val notificationsMaster: String by values
    val notificationsMasterNote: String by values
    val notificationsMasterOffNote: String by values
    val notificationsPermissionBlocked: String by values
    val notificationsPermissionTitle: String by values
    val notificationsPermissionNote: String by values
    val notificationsOpenSettings: String by values
    val notificationsRegisterFailed: String by values
    val notificationsNoDevice: String by values
    val notificationsSaveFailed: String by values
    val notificationsLoadFailed: String by values
    val notificationsLoadFailedNote: String by values
    val notificationsGeneral: String by values
    val notificationsModules: String by values
    val notificationsActiveCount: String by values

    // Títulos de notificación.
    val notificationInvitationRequested: String by values
    val notificationInvitationResolved: String by values
    val notificationMovementCreated: String by values
    val notificationMovementChanged: String by values
    val notificationTodoTask: String by values
    val notificationTodoOverdue: String by values
    val notificationTodoRequest: String by values
    val notificationTodoSeason: String by values

    // Widget Android: tareas.
    val widgetTasksTitle: String by values
    val widgetTaskOne: String by values
    /**
     * widgetTaskOne and widgetTaskMany are two independent entries, and no count selection happens
     * here.
     */
    val widgetTaskMany: String by values
    val widgetWithDate: String by values
    val widgetNothingPending: String by values

    /**
     * Properties without a heading are read exactly like headed ones. A newly added property needs
     * a matching entry in every language map before anything reads it.
     */
    val confirm: String by values
    val settleConfirm: String by values
    val changelog: String by values
    val changelogNote: String by values
    val editExpense: String by values
    val deleteMovement: String by values
    val viewPlan: String by values
    val settleWith: String by values
    val settleAll: String by values
    val settleAllBody: String by values
    val pendingTransferOne: String by values

    val summary: String by values
    val thisMonth: String by values
    val vsLastMonth: String by values
    val firstMonth: String by values
    val settledUp: String by values
    val pendingTransfers: String by values
    val byCategory: String by values
    val byPerson: String by values
    val evolution: String by values
    val paidLabel: String by values
    val consumedLabel: String by values
    val allHistory: String by values
    val inGroup: String by values
    val account: String by values
    val newCategory: String by values

    /**
     * showAmounts and hideAmounts below are distinct entries. The class keeps no state about which
     * one applies; the caller reads one property or the other.
     */
    val archive: String by values
    val archiveNote: String by values
    val includePayer: String by values
    val participantsTitle: String by values
    val youPaid: String by values
    val paidByPerson: String by values
    val paidToPerson: String by values
    val showAmounts: String by values
    val hideAmounts: String by values
    val amountHidden: String by values
    val youOweLabel: String by values
    val widgetBadge: String by values
    val groupOne: String by values
    /**
     * groupOne and groupMany, like noteOne and noteMany below, are stored and read independently.
     */
    val groupMany: String by values
    val noteOne: String by values
    val noteMany: String by values
    val notesTitle: String by values
    val monthTotal: String by values
    val splitExact: String by values
    val save: String by values
    val settle: String by values
    val whoPays: String by values
    val simplified: String by values
    val noMovements: String by values
    val back: String by values
    val allSettled: String by values
    val invitations: String by values
    val accept: String by values
    val decline: String by values
    val date: String by values
    val menu: String by values
    val registerPayment: String by values
    val editPayment: String by values
    val whoReceives: String by values
    val category: String by values
    val noCategory: String by values
    /**
     * The error entries are only text. Reading one signals nothing; the only failure is the
     * missing-key case shared by every property.
     */
    val errorBalance: String by values
    val errorLastMember: String by values
    val errorBlocked: String by values
    val errorDuplicates: String by values
    val errorUnmapped: String by values
    val noInvitations: String by values
    val invite: String by values
    val nameLabel: String by values
    val accountOptional: String by values
    val removeMember: String by values
    val blockMember: String by values
    val leaveGroup: String by values
    val pending: String by values
    val blocked: String by values
    val stateActive: String by values
    val stateInactive: String by values
    val confirmQuestion: String by values
    /**
     * The import strings, like all the others, have no formatting applied here; each read returns
     * the raw map value unchanged.
     */
    val importTitle: String by values
    val chooseCsv: String by values
    val preview: String by values
    val payments: String by values
    val skipped: String by values
    val duplicates: String by values
    val currencies: String by values
    val unresolved: String by values
    val mapIdentity: String by values
    val createFictitious: String by values
    val confirmImport: String by values
    val importResult: String by values
    val created: String by values
    val errorsLabel: String by values
    val categoriesLabel: String by values
    val multiCurrency: String by values
    val importDuplicates: String by values
    val done: String by values
    val fileError: String by values
    val importTooBig: String by values
    val loadMore: String by values
    val actionFailed: String by values

    // Detalle de grupo
    val tabActivity: String by values
    val tabBalances: String by values
    val tabMembers: String by values
    val addPerson: String by values
    val addWithoutAccount: String by values
    val inviteWithAccount: String by values
    val memberNoAccount: String by values
    val pendingInvite: String by values
    val peopleCount: String by values
    /**
     * peopleCountOne and peopleCount are separate keys, and this class does not choose between
     * them.
     */
    val peopleCountOne: String by values
    val youSettled: String by values
    val close: String by values
    val you: String by values
    val theyOweYou: String by values
    val theyAreOwed: String by values
    val pendingCount: String by values
    val inviteWithAccountNote: String by values
    val addWithoutAccountNote: String by values
    val aloneInGroup: String by values
    val youOwe: String by values
    val owedToYou: String by values
    val activityEmpty: String by values
    val settleEmpty: String by values
    val removeFromGroup: String by values
    val blockAccount: String by values
    val unblockAccount: String by values
    val removeBalanceBody: String by values
    val removeKeepBalance: String by values
    val settleFirst: String by values
    val cancelInvitation: String by values
    val blockedPeople: String by values
    val linkAccount: String by values
    val linkAccountNote: String by values
    val assign: String by values

    // Invites (quota + requests)
    val inviteClub: String by values
    val inviteYourQuota: String by values
    val inviteInviteButton: String by values
    val inviteAskButton: String by values
    val inviteFreeSeats: String by values
    val inviteNoSeats: String by values
    val inviteHomeNote: String by values
    val inviteSettingsNote: String by values
    val inviteAdminPending: String by values
    val inviteSeatsOf: String by values
    val inviteQuotaBreakdown: String by values
    val inviteCanInviteMore: String by values
    val inviteShowQr: String by values
    val inviteCreateLink: String by values
    val inviteInvited: String by values
    val inviteLevelChip: String by values
    val invitePendingLink: String by values
    /**
     * The three expiry entries for hours, minutes, and hours with minutes are separate keys. This
     * class returns each raw value and does no formatting of its own.
     */
    val inviteExpiresInHours: String by values
    val inviteExpiresInMinutes: String by values
    val inviteExpiresInHoursMinutes: String by values
    val inviteRevoke: String by values
    val inviteQuotaNote: String by values
    val inviteNoSeatsHint: String by values
    val inviteRequestTitle: String by values
    val inviteRequestAmount: String by values
    val inviteRequestReason: String by values
    val inviteRequestSubmit: String by values
    val inviteRequestPendingTitle: String by values
    val inviteUnderReview: String by values
    val inviteRequestSeats: String by values
    val inviteRequestCancel: String by values

    // Modal de invitación QR
    val inviteQrLead: String by values
    val inviteQrExpiresIn: String by values
    val inviteQrRenews: String by values
    val inviteQrCopyLink: String by values
    val inviteLinkTitle: String by values
    val inviteLinkRegenerated: String by values
    val inviteQrNote: String by values
    val inviteQrSecure: String by values
    val inviteQrDescription: String by values
    val inviteCopied: String by values
    val inviteRequestApproved: String by values
    val inviteRequestRejected: String by values
    val inviteRequestCancelled: String by values
    val inviteRequestGranted: String by values
    val inviteRequestGrantedNote: String by values
    val inviteRequestRejectedNote: String by values
    val inviteRequestCancelledNote: String by values
    val inviteInviteNow: String by values
    val inviteAdminRequestsTitle: String by values
    val inviteAdminInviteTitle: String by values
    val inviteAdminInviteNote: String by values
    val inviteAdminRequestsLead: String by values
    val inviteAdminRequestAsks: String by values
    val inviteManagePanel: String by values
    val inviteManagePanelNote: String by values
    val inviteRevokeTitle: String by values
    val inviteRevokeBody: String by values
    val inviteLoadFailed: String by values
    val inviteLoadFailedHint: String by values
    val inviteRateLimitedHint: String by values
    val inviteTooManyRequests: String by values
    val inviteEmpty: String by values

    // Códigos de unión
    val joinCodeErrorTitle: String by values
    val joinCodeExpired: String by values
    val joinCodeUsed: String by values
    val joinCodeQuota: String by values
    val joinCodeWrongInstance: String by values
}
