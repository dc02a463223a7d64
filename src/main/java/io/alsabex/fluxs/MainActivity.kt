/*
 * Hosts the app's navigation graph inside a toolbar, a side drawer and a bottom dock, and keeps
 * all three in step with the current destination. Every destination change stores its id in
 * currentDestinationId, and the sync methods read that id to choose the drawer content, the
 * toolbar icon, dock visibility, bottom padding and whether the toolbar shows. The drawer shows
 * either a direct-contacts list, which fragments fill through configureDirectContactsDrawer, or
 * settings panels for language, theme, sound, accent and background. OAuth callback links and
 * notification intents arrive through onCreate or onNewIntent and are parsed into
 * pendingNotificationRoute, which is retried on each destination change until a handler reaches
 * its target screen. While the activity is resumed, a main-thread handler polls for ringing calls
 * and opens the call screen when it finds one.
 */
package io.alsabex.fluxs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import androidx.navigation.navOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import io.alsabex.fluxs.databinding.ActivityMainBinding
import io.alsabex.fluxs.databinding.ItemDirectContactBinding
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The lateinit fields below are assigned in onCreate. Every listener and helper that touches
 * binding or navController must run after that point.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Set only through configureDirectContactsDrawer. A contact card click closes the drawer first
     * and then invokes this. When it is null, a click only closes the drawer.
     */
    private var onDirectContactSelected: ((DirectContact) -> Unit)? = null
    /**
     * These five fields hold the arguments of the last configureDirectContactsDrawer call, and
     * renderDrawerContacts reads them. Each call overwrites all of them, so any argument left out
     * falls back to its default.
     */
    private var directContacts: List<DirectContact> = emptyList()
    private var directContactsDrawerEnabled: Boolean = false
    private var directContactsDrawerLoading: Boolean = false
    private var directContactsDrawerStatusMessage: String? = null
    private var directContactsDrawerStatusIsError: Boolean = false
    /**
     * Chooses which drawer panel renderDrawerContent shows. The drawer-closed listener and leaving
     * a top-level destination both reset it to CONTACTS.
     */
    private var drawerScreen: DrawerScreen = DrawerScreen.CONTACTS
    /**
     * Stays 0 until the first destination change. routePendingNotificationRoute treats 0 as
     * "navigation not ready" and leaves the route pending.
     */
    private var currentDestinationId: Int = 0
    /**
     * Survives navigation. Only openPendingCreateChannelDialogIfNeeded clears it, and only once it
     * has actually reached the home fragment.
     */
    private var pendingCreateChannelDialog: Boolean = false
    /**
     * Bottom navigation-bar inset from the last insets dispatch, reused by applyScaffoldSpacing
     * between dispatches.
     */
    private var navigationInsetBottom: Int = 0
    /**
     * The delayed language restart is queued on this handler, and onDestroy clears it.
     */
    private val languageRestartHandler = Handler(Looper.getMainLooper())
    /**
     * Carries the single queued active-call poll. onPause clears it, so polling runs only while
     * the activity is resumed.
     */
    private val activeCallFallbackHandler = Handler(Looper.getMainLooper())
    /**
     * The dropdown's item position indexes into this list, so it must be the same list that was
     * handed to the current adapter.
     */
    private var drawerLanguageOptions: List<DrawerLanguageOption> = emptyList()
    /**
     * Keyed by background style in enum order. buildDrawerBackgroundPreviewGrid clears and refills
     * both maps, and renderDrawerBackgroundSelection toggles the views held here.
     */
    private val backgroundPreviewChecks: MutableMap<FluxsBackgroundStyle, TextView> = linkedMapOf()
    private val backgroundPreviewFrames: MutableMap<FluxsBackgroundStyle, FrameLayout> = linkedMapOf()
    /**
     * True while a worker thread is fetching active calls. This stops a second fetch from starting
     * before the first one reports back.
     */
    private var activeCallFallbackRunning: Boolean = false
    /**
     * Holds at most one route. A newer intent replaces it, and each route handler clears it only
     * when it is about to open the final target.
     */
    private var pendingNotificationRoute: NotificationRoute? = null

    /**
     * Destinations that get the menu icon and an unlocked drawer. The home destination also keeps
     * whatever drawer panel was last chosen.
     */
    private val topLevelDestinationIds = setOf(
        R.id.homeFragment,
        R.id.contactsFragment,
        R.id.profileFragment,
        R.id.companiesFragment
    )
    /**
     * Built again on every read. It adds company detail and the public channel catalog, which show
     * the dock without counting as top level.
     */
    private val bottomDockDestinationIds: Set<Int>
        get() = topLevelDestinationIds + setOf(
            R.id.companyDetailFragment,
            R.id.publicChannelCatalogFragment
        )

    /**
     * The permission result is ignored; only the system prompt matters here.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    /**
     * Registered while the activity is being constructed, because the Activity Result API needs
     * launchers registered before the activity starts.
     */
    private val drawerNotificationSoundPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                return@registerForActivityResult
            }
            applyDrawerPickedNotificationSound(
                FluxsSoundSettings.pickedNotificationSoundUri(result.data)
            )
        }

    /**
     * Each Fluxs* singleton is prepared before the binding inflates and before any listener can
     * call into the repository.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        FluxsAppearance.apply(this)
        super.onCreate(savedInstanceState)
        FluxsRepository.initialize(applicationContext)
        FluxsRepository.prewarmConversationCacheAsync()
        FluxsPushManager.warmUp(applicationContext)
        FluxsNotificationCenter.refreshSoundChannel(this)
        FluxsFamilyLocationManager.bootstrap(applicationContext)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Backgrounds are applied and the recursive fragment callback is registered before the nav
        // host creates its first destination view, so that view is styled too.
        applyAppBackgrounds()
        registerBackgroundLifecycleCallbacks()
        FluxsSoundSettings.migrateUnsafeSoundProfile(this)
        FluxsNotificationCenter.refreshSoundChannel(this)

        // The title and subtitle are cleared on both the action bar and the toolbar because the
        // toolbar shows brand images instead of text.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = null
        supportActionBar?.subtitle = null
        binding.toolbar.title = null
        binding.toolbar.subtitle = null
        bindBranding()
        setupDrawerUi()

        // This is a hard cast, so a layout without this NavHostFragment throws here.
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        navController = navHostFragment.navController

        // Counting login as top level means no Up arrow is shown on the login screen.
        appBarConfiguration = AppBarConfiguration(
            topLevelDestinationIds + setOf(R.id.loginFragment)
        )

        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        // setupWithNavController puts destination labels into the title; these blanks undo that
        // once here, and the destination listener undoes it again after each change.
        binding.toolbar.title = ""
        binding.toolbar.subtitle = ""
        // This replaces the click listener that setupWithNavController installed, so
        // handleToolbarNavigation decides between toggling the drawer and going up.
        binding.toolbar.setNavigationOnClickListener {
            handleToolbarNavigation(navController)
        }
        // Starts locked. syncToolbarNavigationIcon unlocks it only on top-level destinations.
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            // Closing the drawer from a settings panel resets it to contacts, so the next open
            // starts there. That happens unless the destination listener or openSettingsDrawer
            // picks a panel first.
            override fun onDrawerClosed(drawerView: View) {
                if (drawerScreen == DrawerScreen.CONTACTS) {
                    return
                }
                drawerScreen = DrawerScreen.CONTACTS
                renderDrawerContent()
            }
        })
        applyWindowInsets()
        setupBottomDock()
        requestNotificationPermissionIfNeeded()
        showPendingShareHintIfNeeded()
        FluxsAppUpdateManager.checkForUpdates(this)
        // The route is only captured here. It is acted on when the first destination change sets
        // currentDestinationId.
        captureNotificationRoute(intent)
        // At this point currentDestinationId is still 0, so handleOAuthCallback relies on
        // navController.currentDestination, and navigateToLogin always navigates.
        handleOAuthCallback(intent)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open drawer consumes back by closing.
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    return
                }
                // Otherwise the callback disables itself, re-dispatches so the next handler or the
                // default action runs, and then re-enables itself for the next press.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })

        // Every sync below reads currentDestinationId, so it must be assigned first.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            currentDestinationId = destination.id
            binding.toolbar.title = ""
            binding.toolbar.subtitle = ""
            supportActionBar?.title = ""
            supportActionBar?.subtitle = ""
            // Any non-top-level screen resets the drawer to contacts and clears the contact list
            // and its callback through the defaults. A fragment has to call
            // configureDirectContactsDrawer again to refill it.
            if (destination.id !in topLevelDestinationIds) {
                drawerScreen = DrawerScreen.CONTACTS
                configureDirectContactsDrawer(enabled = false)
            } else {
                // Top-level screens other than home open on the settings menu; home keeps the
                // panel that was last shown.
                if (destination.id != R.id.homeFragment) {
                    drawerScreen = DrawerScreen.SETTINGS_MENU
                }
                renderDrawerContent()
                syncToolbarNavigationIcon()
            }
            syncBottomDockState()
            syncToolbarNavigationIcon()
            syncConversationToolbarVisibility()
            applyScaffoldSpacing()
            // Reaching either company screen clears company badges, the same as routing there from
            // a notification.
            if (destination.id == R.id.companiesFragment || destination.id == R.id.companyDetailFragment) {
                FluxsSectionBadgeStore.clearCompanyNotifications(this)
            }
            // Pending work is retried on every destination change. This is how a multi-step route
            // or a deferred dialog completes after navigation lands.
            routePendingNotificationRoute()
            openPendingCreateChannelDialogIfNeeded()
            // Runs again on every non-login screen, for example right after a successful login.
            if (destination.id != R.id.loginFragment) {
                FluxsFamilyLocationManager.bootstrap(applicationContext)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first poll comes 450 ms after resume, and later ones come 15 s apart.
        scheduleActiveCallFallbackPoll(immediate = true)
    }

    override fun onPause() {
        activeCallFallbackHandler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onDestroy() {
        languageRestartHandler.removeCallbacksAndMessages(null)
        activeCallFallbackHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in line with the newest intent, which handleOAuthCallback
        // then edits in place.
        setIntent(intent)
        FluxsShareBridge.importFromIntent(this, intent)
        captureNotificationRoute(intent)
        showPendingShareHintIfNeeded()
        handleOAuthCallback(intent)
        // Here, unlike in onCreate, the destination id is usually known already, so the route can
        // be followed at once.
        routePendingNotificationRoute()
    }

    private fun handleOAuthCallback(intent: android.content.Intent?): Boolean {
        val data = intent?.data ?: return false
        if (data.scheme != "fluxs" || data.host != "oauth") {
            return false
        }
        if (!(data.path ?: "").startsWith("/callback")) {
            return false
        }

        // An error parameter takes priority over any payload and sends the user back to login.
        val errorMessage = data.getQueryParameter("error").orEmpty()
        if (errorMessage.isNotBlank()) {
            Toast.makeText(this, getString(R.string.login_oauth_error, errorMessage), Toast.LENGTH_LONG).show()
            navigateToLogin()
            return true
        }

        val payload = data.getQueryParameter("payload").orEmpty()
        if (payload.isBlank()) {
            Toast.makeText(this, getString(R.string.login_oauth_error, "Empty callback payload."), Toast.LENGTH_LONG).show()
            navigateToLogin()
            return true
        }

        // Malformed Base64, bad UTF-8 JSON and exceptions from importOAuthSession all turn into
        // FluxsResult.Error through runCatching.
        val result = runCatching {
            // The payload is URL-safe Base64 that may arrive without padding.
            val decodedJson = Base64.decode(
                payload.padEnd(payload.length + ((4 - payload.length % 4) % 4), '='),
                Base64.NO_WRAP or Base64.URL_SAFE
            ).toString(Charsets.UTF_8)
            // Padding example: a 10-character payload gives (4 - 10 % 4) % 4 = 2, so two '=' are
            // added to reach 12. A 12-character payload gets none.
            FluxsRepository.importOAuthSession(JSONObject(decodedJson))
        }.getOrElse { throwable ->
            FluxsResult.Error(throwable.message ?: "OAuth callback failed.")
        }

        when (result) {
            is FluxsResult.Success -> {
                Toast.makeText(this, getString(R.string.login_oauth_success), Toast.LENGTH_SHORT).show()
                // Falls back to the stored id when the NavController has no current destination
                // yet.
                val destinationId = navController.currentDestination?.id ?: currentDestinationId
                if (destinationId == R.id.loginFragment) {
                    // From login it uses the login-to-home action; anywhere else it goes through
                    // navigateToTopLevel, which does nothing if home is already showing.
                    navController.navigate(R.id.action_loginFragment_to_homeFragment)
                } else {
                    navigateToTopLevel(R.id.homeFragment)
                }
            }

            is FluxsResult.Error -> {
                Toast.makeText(this, getString(R.string.login_oauth_error, result.message), Toast.LENGTH_LONG).show()
                navigateToLogin()
            }
        }

        // Clearing the data means a later handleOAuthCallback on this intent, for example after
        // recreate, returns false instead of importing again.
        intent.data = null
        return true
    }

    /**
     * Does nothing when login is already showing. launchSingleTop avoids stacking a second login
     * entry.
     */
    private fun navigateToLogin() {
        if (currentDestinationId == R.id.loginFragment) {
            return
        }
        navController.navigate(
            R.id.loginFragment,
            null,
            navOptions {
                launchSingleTop = true
            }
        )
    }

    /**
     * Checks call first, then conversation, then company, and keeps the first id that is not
     * blank. If none is present, any earlier pending route stays in place.
     */
    private fun captureNotificationRoute(intent: android.content.Intent?) {
        // Extras are normalized by FluxsNotificationCenter before the keys below are read.
        FluxsNotificationCenter.normalizeRouteExtras(intent)
        val callId = intent?.getStringExtra("fluxs_push_call_id").orEmpty()
        if (callId.isNotBlank()) {
            pendingNotificationRoute = NotificationRoute.Call(callId = callId)
            return
        }
        val conversationId = intent?.getStringExtra("fluxs_push_conversation_id").orEmpty()
        if (conversationId.isNotBlank()) {
            // The channel comes from the stored key in the extras; an empty string is passed when
            // that extra is missing.
            val channel = ConversationChannel.fromStorageKey(
                intent?.getStringExtra("fluxs_push_channel").orEmpty()
            )
            pendingNotificationRoute = NotificationRoute.Conversation(
                channel = channel,
                conversationId = conversationId
            )
            return
        }
        val companyId = intent?.getStringExtra("fluxs_push_company_id").orEmpty()
        if (companyId.isNotBlank()) {
            pendingNotificationRoute = NotificationRoute.Company(companyId = companyId)
        }
    }

    /**
     * Removing queued callbacks first keeps at most one poll pending, even if several callers
     * schedule one.
     */
    private fun scheduleActiveCallFallbackPoll(immediate: Boolean = false) {
        activeCallFallbackHandler.removeCallbacksAndMessages(null)
        activeCallFallbackHandler.postDelayed(
            { pollActiveCallFallback() },
            if (immediate) 450L else 15_000L
        )
    }

    /**
     * When a fetch is still running or there is no session, it only reschedules, 15 s later.
     */
    private fun pollActiveCallFallback() {
        if (activeCallFallbackRunning || !FluxsRepository.hasActiveSession()) {
            scheduleActiveCallFallbackPoll()
            return
        }
        activeCallFallbackRunning = true
        // The network call runs on a worker thread. Its result is handled back on the main thread,
        // where the running flag is cleared.
        thread(name = "fluxs-active-call-fallback") {
            val result = FluxsRepository.getActiveCalls()
            runOnUiThread {
                activeCallFallbackRunning = false
                // If the activity is no longer resumed, nothing is rescheduled; the next onResume
                // starts polling again.
                if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return@runOnUiThread
                }
                if (result is FluxsResult.Success) {
                    // Picks the first call that is ringing and was not placed by the current user.
                    // Opening the call screen ends this chain of polls.
                    val call = result.value.firstOrNull { candidate ->
                        candidate.status == "ringing" && !candidate.isCurrentUserCaller
                    }
                    if (call != null) {
                        startActivity(
                            android.content.Intent(this, FluxsCallActivity::class.java)
                                .putExtra("fluxs.extra.CALL_ID", call.id)
                        )
                        return@runOnUiThread
                    }
                }
                scheduleActiveCallFallbackPoll()
            }
        }
    }

    /**
     * Without a session, or before any destination is known, the route waits for a later
     * destination change.
     */
    private fun routePendingNotificationRoute() {
        val route = pendingNotificationRoute ?: return
        if (!FluxsRepository.hasActiveSession() || currentDestinationId == 0) {
            return
        }
        when (route) {
            is NotificationRoute.Conversation -> routeConversationNotification(route)
            is NotificationRoute.Company -> routeCompanyNotification(route)
            is NotificationRoute.Call -> routeCallNotification(route)
        }
    }

    /**
     * Never opens the call screen on top of login; the route stays pending until the user leaves
     * login.
     */
    private fun routeCallNotification(route: NotificationRoute.Call) {
        if (currentDestinationId == R.id.loginFragment) {
            return
        }
        pendingNotificationRoute = null
        startActivity(
            android.content.Intent(this, FluxsCallActivity::class.java)
                .putExtra("fluxs.extra.CALL_ID", route.callId)
        )
    }

    /**
     * Only the home fragment can open a conversation. Anywhere else this moves toward home and
     * leaves the route pending, so the destination listener finishes it. Example: from contacts,
     * navigateToTopLevel(home) runs, the listener fires, and this method then navigates into the
     * conversation.
     */
    private fun routeConversationNotification(route: NotificationRoute.Conversation) {
        if (currentDestinationId == R.id.loginFragment) {
            return
        }
        if (currentDestinationId == R.id.homeFragment) {
            pendingNotificationRoute = null
            navController.navigate(
                R.id.action_homeFragment_to_conversationFragment,
                bundleOf(
                    "channel" to route.channel.storageKey,
                    "conversationId" to route.conversationId
                )
            )
            return
        }
        if (currentDestinationId in topLevelDestinationIds) {
            navigateToTopLevel(R.id.homeFragment)
            return
        }
        // popBackStack returns false when home is not on the back stack. Then home is opened
        // directly, and any exception from navigate is swallowed.
        if (!navController.popBackStack(R.id.homeFragment, false)) {
            runCatching {
                navController.navigate(
                    R.id.homeFragment,
                    null,
                    navOptions {
                        launchSingleTop = true
                    }
                )
            }
        }
    }

    /**
     * Follows the same two-step pattern as conversations, using the companies screens as the place
     * where the route can finish.
     */
    private fun routeCompanyNotification(route: NotificationRoute.Company) {
        if (currentDestinationId == R.id.loginFragment) {
            return
        }
        // On either company screen it clears badges and opens the detail screen. launchSingleTop
        // keeps an open detail screen from being stacked again.
        if (currentDestinationId == R.id.companiesFragment ||
            currentDestinationId == R.id.companyDetailFragment
        ) {
            pendingNotificationRoute = null
            FluxsSectionBadgeStore.clearCompanyNotifications(this)
            navController.navigate(
                R.id.companyDetailFragment,
                bundleOf("companyId" to route.companyId),
                navOptions {
                    launchSingleTop = true
                }
            )
            return
        }
        if (currentDestinationId in topLevelDestinationIds) {
            navigateToTopLevel(R.id.companiesFragment)
            return
        }
        if (!navController.popBackStack(R.id.companiesFragment, false)) {
            runCatching {
                navController.navigate(
                    R.id.companiesFragment,
                    null,
                    navOptions {
                        launchSingleTop = true
                    }
                )
            }
        }
    }

    /**
     * POST_NOTIFICATIONS needs a runtime grant only on API 33 and above. Below that, and when it
     * is already granted, nothing is launched.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < 33) {
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun showPendingShareHintIfNeeded() {
        // The toast only tells the user that shared content is waiting; the bridge keeps that
        // content.
        if (!FluxsShareBridge.hasPendingContent()) {
            return
        }
        Toast.makeText(this, getString(R.string.share_pending_toast), Toast.LENGTH_SHORT).show()
    }

    /**
     * Called by fragments to fill or clear the drawer's contact list. Every argument left out
     * falls back to its default, so configureDirectContactsDrawer(enabled = false) also drops the
     * contacts, the status and the click callback.
     */
    fun configureDirectContactsDrawer(
        enabled: Boolean,
        contacts: List<DirectContact> = emptyList(),
        isLoading: Boolean = false,
        statusMessage: String? = null,
        statusIsError: Boolean = false,
        onContactSelected: ((DirectContact) -> Unit)? = null
    ) {
        directContactsDrawerEnabled = enabled
        directContacts = contacts
        directContactsDrawerLoading = isLoading
        directContactsDrawerStatusMessage = statusMessage
        directContactsDrawerStatusIsError = statusIsError
        onDirectContactSelected = onContactSelected
        renderDrawerContent()
        // The navigation icon and drawer lock mode are synced after each reconfigure.
        syncToolbarNavigationIcon()
    }

    /**
     * Wires every drawer control once. The render methods later change only visibility and state,
     * never the listeners.
     */
    private fun setupDrawerUi() {
        styleDrawerContactActionButtons()
        binding.drawerHeaderActionButton.setOnClickListener {
            // The header button toggles between contacts and the settings menu. From the visual
            // panel it steps back to the menu.
            when (drawerScreen) {
                DrawerScreen.CONTACTS -> {
                    drawerScreen = DrawerScreen.SETTINGS_MENU
                    renderDrawerContent()
                }

                DrawerScreen.SETTINGS_MENU -> {
                    drawerScreen = DrawerScreen.CONTACTS
                    renderDrawerContent()
                }

                DrawerScreen.SETTINGS_VISUAL -> {
                    drawerScreen = DrawerScreen.SETTINGS_MENU
                    renderDrawerContent()
                }
            }
        }
        binding.drawerCreateChannelButton.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            // The drawer is closed before the dialog request, which may first have to navigate to
            // home.
            openCreateChannelDialogFromDrawer()
        }
        binding.drawerCreateGroupButton.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            navController.navigate(R.id.createGroupFragment)
        }
        binding.drawerRefreshButton.setOnClickListener {
            // Does nothing unless the home fragment is the current primary fragment.
            currentHomeFragment()?.refreshContent()
        }
        binding.drawerLogoutButton.setOnClickListener {
            logoutFromDrawer()
        }
        binding.drawerFamilyMenuCard.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            // Any exception from navigating to the family screen is swallowed.
            runCatching {
                navController.navigate(
                    R.id.familyFragment,
                    null,
                    navOptions {
                        launchSingleTop = true
                    }
                )
            }
        }
        binding.drawerVisualMenuCard.setOnClickListener {
            // The visual and sound cards open the same panel; the flag only changes where it
            // scrolls.
            openDrawerVisualSettings(focusSoundCard = false)
        }
        binding.drawerSoundMenuCard.setOnClickListener {
            openDrawerVisualSettings(focusSoundCard = true)
        }
        bindDrawerLanguageControls()
        bindDrawerThemeControls()
        bindDrawerSoundControls()
        bindDrawerAccentControls()
        bindDrawerBackgroundControls()
        updateDrawerVersionFooter()
    }

    private fun updateDrawerVersionFooter() {
        binding.drawerFooterVersionText.text = getString(
            R.string.settings_footer_version_format,
            getString(R.string.app_name),
            "1.1.225"
        )
    }

    /**
     * Both create buttons take the saved accent's preview color with black text and icon. They are
     * restyled only when the activity is recreated, for example after an accent change.
     */
    private fun styleDrawerContactActionButtons() {
        val accent = ContextCompat.getColor(this, FluxsAppearance.getAccentPalette(this).previewColorResId)
        val onAccent = ContextCompat.getColor(this, R.color.black)
        val accentTint = ColorStateList.valueOf(accent)
        val onAccentTint = ColorStateList.valueOf(onAccent)
        binding.drawerCreateGroupButton.backgroundTintList = accentTint
        binding.drawerCreateGroupButton.setTextColor(onAccent)
        binding.drawerCreateGroupButton.iconTint = onAccentTint
        binding.drawerCreateChannelButton.backgroundTintList = accentTint
        binding.drawerCreateChannelButton.setTextColor(onAccent)
        binding.drawerCreateChannelButton.iconTint = onAccentTint
    }

    private fun applyAppBackgrounds() {
        FluxsAppearance.applyBackground(binding.root)
        FluxsAppearance.applyBackground(binding.drawerLayout)
        FluxsAppearance.applyBackground(binding.navHostFragmentContentMain)
        styleNavigationSurfaces()
    }

    /**
     * Alpha 246 of 255 keeps the bars about 96 percent opaque, and 220 keeps the dock stroke about
     * 86 percent opaque. The drawer panel uses the surface color fully opaque.
     */
    private fun styleNavigationSurfaces() {
        val surfaceColor = ContextCompat.getColor(this, R.color.fluxs_surface)
        val outlineColor = ContextCompat.getColor(this, R.color.fluxs_outline)
        val translucentSurface = Color.argb(
            246,
            Color.red(surfaceColor),
            Color.green(surfaceColor),
            Color.blue(surfaceColor)
        )
        val translucentStroke = Color.argb(
            220,
            Color.red(outlineColor),
            Color.green(outlineColor),
            Color.blue(outlineColor)
        )
        binding.appBarLayout.setBackgroundColor(translucentSurface)
        binding.toolbar.setBackgroundColor(translucentSurface)
        binding.drawerPanel.setBackgroundColor(surfaceColor)
        binding.bottomDockCard.setCardBackgroundColor(translucentSurface)
        binding.bottomDockCard.strokeColor = translucentStroke
    }

    private fun registerBackgroundLifecycleCallbacks() {
        // The true argument makes the callback recursive, so fragments inside the nav host's child
        // manager are styled when their views are created.
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(
                    fm: FragmentManager,
                    f: Fragment,
                    v: View,
                    savedInstanceState: Bundle?
                ) {
                    FluxsAppearance.applyBackground(v)
                }
            },
            true
        )
    }

    private fun applyBackgroundToCurrentFragment() {
        // The nav host's primary navigation fragment is the current destination. Its already-built
        // view is restyled directly, because the lifecycle callback fires only when a view is
        // created.
        val currentFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main)
            ?.let { navHostFragment ->
                (navHostFragment as? NavHostFragment)?.childFragmentManager?.primaryNavigationFragment
            }
        currentFragment?.view?.let(FluxsAppearance::applyBackground)
    }

    private fun setupBottomDock() {
        binding.bottomChatsButton.setOnClickListener {
            navigateToTopLevel(R.id.homeFragment)
        }
        binding.bottomContactsButton.setOnClickListener {
            navigateToTopLevel(R.id.contactsFragment)
        }
        binding.bottomProfileButton.setOnClickListener {
            navigateToTopLevel(R.id.profileFragment)
        }
        binding.bottomSettingsButton.setOnClickListener {
            // Unlike the other three dock buttons, settings opens the drawer instead of
            // navigating.
            openSettingsDrawer()
        }
    }

    private fun bindBranding() {
        // The drawer and toolbar share one resolved asset set, so both always show the same
        // orbital and wordmark images.
        val brand = FluxsBranding.resolveAssets(this)
        binding.drawerBrandOrbitalImage.setImageResource(brand.orbitalResId)
        binding.drawerBrandWordmarkImage.setImageResource(brand.wordmarkResId)
        binding.toolbarBrandImage.setImageResource(brand.orbitalResId)
        binding.toolbarWordmarkImage.setImageResource(brand.wordmarkResId)
    }

    /**
     * Here company detail also counts as top level, so its drawer still shows content. Away from
     * these screens the drawer is closed and every section is hidden.
     */
    private fun renderDrawerContent() {
        val isTopLevel = currentDestinationId in topLevelDestinationIds ||
            currentDestinationId == R.id.companyDetailFragment
        if (!isTopLevel && binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        }

        binding.drawerHeaderActionsRow.visibility = if (isTopLevel) View.VISIBLE else View.GONE
        // Exactly one of the contacts, settings-menu and visual sections is visible on top-level
        // screens, chosen by drawerScreen.
        binding.drawerContactActionsRow.visibility = if (isTopLevel && drawerScreen == DrawerScreen.CONTACTS) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.drawerContactsSection.visibility = if (isTopLevel && drawerScreen == DrawerScreen.CONTACTS) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.drawerSettingsMenuSection.visibility = if (isTopLevel && drawerScreen == DrawerScreen.SETTINGS_MENU) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.drawerSettingsVisualSection.visibility = if (isTopLevel && drawerScreen == DrawerScreen.SETTINGS_VISUAL) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (!isTopLevel) {
            return
        }

        when (drawerScreen) {
            DrawerScreen.CONTACTS -> {
                binding.drawerHeaderActionButton.contentDescription = getString(R.string.drawer_settings_action_label)
                binding.drawerHeaderActionButton.icon = AppCompatResources.getDrawable(this, R.drawable.ic_settings_24)
                // These title and subtitle texts are literals rather than string resources, and
                // the subtitle is set but then hidden.
                binding.drawerTitleText.text = "Кому можно написать"
                binding.drawerSubtitleText.text = "Выберите коллегу, чтобы открыть или создать личный диалог."
                binding.drawerSubtitleText.visibility = View.GONE
                renderDrawerContacts()
            }

            DrawerScreen.SETTINGS_MENU -> {
                binding.drawerHeaderActionButton.contentDescription = getString(R.string.drawer_back_action_label)
                binding.drawerHeaderActionButton.icon = AppCompatResources.getDrawable(this, R.drawable.ic_back_24)
                binding.drawerTitleText.text = getString(R.string.drawer_settings_title_label)
                binding.drawerSubtitleText.text = getString(R.string.drawer_settings_subtitle_label)
                binding.drawerSubtitleText.visibility = View.VISIBLE
                renderDrawerLanguageSelection()
            }

            DrawerScreen.SETTINGS_VISUAL -> {
                binding.drawerHeaderActionButton.contentDescription = getString(R.string.drawer_back_action_label)
                binding.drawerHeaderActionButton.icon = AppCompatResources.getDrawable(this, R.drawable.ic_back_24)
                binding.drawerTitleText.text = getString(R.string.drawer_visual_title_label)
                binding.drawerSubtitleText.text = getString(R.string.drawer_visual_subtitle_label)
                binding.drawerSubtitleText.visibility = View.VISIBLE
                renderDrawerThemeSelection()
                renderDrawerSoundSelection()
                renderDrawerAccentSelection()
                renderDrawerBackgroundSelection()
            }
        }
    }

    /**
     * The loading indicator and status line show only when the list is enabled. The status color
     * is chosen by the error flag even while the line is hidden.
     */
    private fun renderDrawerContacts() {
        binding.drawerLoadingIndicator.visibility =
            if (directContactsDrawerEnabled && directContactsDrawerLoading) View.VISIBLE else View.GONE
        val showStatus = directContactsDrawerEnabled && !directContactsDrawerStatusMessage.isNullOrBlank()
        binding.drawerStatusText.visibility = if (showStatus) View.VISIBLE else View.GONE
        binding.drawerStatusText.text = directContactsDrawerStatusMessage ?: ""
        binding.drawerStatusText.setTextColor(
            ContextCompat.getColor(
                this,
                if (directContactsDrawerStatusIsError) R.color.fluxs_danger else R.color.fluxs_muted
            )
        )

        // The list is rebuilt from scratch on every render, so earlier cards and their click
        // listeners are dropped.
        binding.drawerContactListContainer.removeAllViews()
        if (!directContactsDrawerEnabled) {
            return
        }

        directContacts.forEach { contact ->
            val itemBinding = ItemDirectContactBinding.inflate(
                layoutInflater,
                binding.drawerContactListContainer,
                false
            )
            val secondaryLine = buildDrawerContactSecondaryLine(contact)

            itemBinding.contactCard.strokeColor =
                FluxsAppearance.resolveThemeColor(this, com.google.android.material.R.attr.colorPrimary)
            itemBinding.contactNameText.text = contact.name
            itemBinding.contactMetaRow.visibility =
                if (secondaryLine.isNotBlank()) View.VISIBLE else View.GONE
            itemBinding.contactRoleText.visibility =
                if (secondaryLine.isNotBlank()) View.VISIBLE else View.GONE
            itemBinding.contactRoleText.text = secondaryLine
            itemBinding.contactPresenceText.visibility = View.GONE
            if (contact.statusMediaUrl.isBlank()) {
                itemBinding.contactStatusMediaImage.setImageDrawable(null)
                itemBinding.contactStatusMediaImage.visibility = View.GONE
            } else {
                itemBinding.contactStatusMediaImage.visibility = View.VISIBLE
                FluxsStatusMediaLoader.bind(itemBinding.contactStatusMediaImage, contact.statusMediaUrl)
            }
            FluxsAvatarLoader.bind(
                itemBinding.contactAvatarImage,
                itemBinding.contactAvatarInitialsText,
                contact.name,
                contact.avatarUrl
            )
            // The unread badge appears only for positive counts; zero or negative counts hide it.
            itemBinding.contactUnreadText.visibility = if (contact.unreadCount > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
            if (contact.unreadCount > 0) {
                itemBinding.contactUnreadText.text = contact.unreadCount.toString()
            }

            itemBinding.contactCard.setOnClickListener {
                binding.drawerLayout.closeDrawer(GravityCompat.START)
                onDirectContactSelected?.invoke(contact)
            }

            binding.drawerContactListContainer.addView(itemBinding.root)
        }
    }

    private fun buildDrawerContactSecondaryLine(contact: DirectContact): String {
        return listOf(
            contact.statusLabel.takeIf { it.isNotBlank() },
            contact.username?.takeIf { it.isNotBlank() }?.let { "@$it" },
            contact.phone.takeIf { it.isNotBlank() }
        )
            .filterNotNull()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" • ")
    }

    private fun bindDrawerLanguageControls() {
        // Item positions map into drawerLanguageOptions, so the list and the adapter must come
        // from the same render.
        binding.drawerLanguageDropdown.setOnItemClickListener { _, _, position, _ ->
            val selected = drawerLanguageOptions.getOrNull(position) ?: return@setOnItemClickListener
            val languageMode = selected.mode ?: return@setOnItemClickListener
            // Picking the current mode only re-renders the dropdown, so its text is reset to the
            // matching label.
            if (languageMode == FluxsAppearance.getLanguageMode(this)) {
                renderDrawerLanguageSelection()
                return@setOnItemClickListener
            }
            // The overlay is shown before the mode is saved. The restart waits for one message
            // posted to the overlay plus 180 ms.
            showLanguageRestartOverlay()
            FluxsAppearance.setLanguageMode(this, languageMode, false)
            binding.languageRestartOverlay.post {
                languageRestartHandler.postDelayed(
                    { restartThroughSplash() },
                    180
                )
            }
        }
    }

    /**
     * A new adapter is built on each render. first() needs the list to be non-empty, and
     * buildDrawerLanguageOptions always returns three options.
     */
    private fun renderDrawerLanguageSelection() {
        drawerLanguageOptions = buildDrawerLanguageOptions()
        binding.drawerLanguageDropdown.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                drawerLanguageOptions
            )
        )
        val languageMode = FluxsAppearance.getLanguageMode(this)
        val selected = drawerLanguageOptions.firstOrNull {
            it.mode == languageMode
        } ?: drawerLanguageOptions.first()
        // Passing false sets the text without filtering the dropdown's suggestions.
        binding.drawerLanguageDropdown.setText(selected.label, false)
    }

    private fun buildDrawerLanguageOptions(): List<DrawerLanguageOption> {
        return listOf(
            DrawerLanguageOption(
                mode = FluxsLanguageMode.SYSTEM,
                label = getString(R.string.settings_language_system_label)
            ),
            DrawerLanguageOption(
                mode = FluxsLanguageMode.RUSSIAN,
                label = getString(R.string.settings_language_russian_label)
            ),
            DrawerLanguageOption(
                mode = FluxsLanguageMode.ENGLISH,
                label = getString(R.string.settings_language_english_label)
            )
        )
    }

    private fun showLanguageRestartOverlay() {
        // Brought to the front and forced visible and opaque, so it covers the drawer while the
        // restart is pending.
        binding.languageRestartOverlay.apply {
            bringToFront()
            alpha = 1f
            visibility = View.VISIBLE
            invalidate()
            requestLayout()
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK replaces the whole task with the splash screen. The extra lets the
     * splash screen know this start came from a language change.
     */
    private fun restartThroughSplash() {
        val intent = Intent(this, SplashActivity::class.java).apply {
            putExtra("fluxs.extra.LANGUAGE_RESTART", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        disableOpenTransition()
        finish()
        disableCloseTransition()
    }

    private fun bindDrawerThemeControls() {
        // RadioGroup.check() in renderDrawerThemeSelection fires this listener too. The equality
        // guard keeps that from calling recreate() again, which would loop.
        binding.drawerThemeModeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.drawerThemeModeLight -> FluxsThemeMode.LIGHT
                R.id.drawerThemeModeDark -> FluxsThemeMode.DARK
                else -> FluxsThemeMode.SYSTEM
            }
            if (mode == FluxsAppearance.getThemeMode(this)) {
                return@setOnCheckedChangeListener
            }
            FluxsAppearance.setThemeMode(this, mode)
            // Recreating rebuilds the activity so the newly saved theme mode is applied.
            recreate()
        }
    }

    private fun renderDrawerThemeSelection() {
        when (FluxsAppearance.getThemeMode(this)) {
            FluxsThemeMode.SYSTEM -> binding.drawerThemeModeGroup.check(R.id.drawerThemeModeSystem)
            FluxsThemeMode.LIGHT -> binding.drawerThemeModeGroup.check(R.id.drawerThemeModeLight)
            FluxsThemeMode.DARK -> binding.drawerThemeModeGroup.check(R.id.drawerThemeModeDark)
        }
    }

    private fun bindDrawerBackgroundControls() {
        buildDrawerBackgroundPreviewGrid()
    }

    /**
     * Builds one tile for each background style, in enum order. Each tile has a 58 dp ring frame
     * holding a 50 dp image clipped to a circle, a 22 dp check badge centered on top, and a label
     * below.
     */
    private fun buildDrawerBackgroundPreviewGrid() {
        binding.drawerBackgroundPreviewGrid.removeAllViews()
        backgroundPreviewChecks.clear()
        backgroundPreviewFrames.clear()

        FluxsBackgroundStyle.entries.forEach { style ->
            val tile = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                setPadding(0, dp(2), 0, dp(4))
                // The label is also the tile's content description, so screen readers announce the
                // style name.
                contentDescription = getString(backgroundLabelResId(style))
                setOnClickListener {
                    selectDrawerBackground(style)
                }
            }

            val frame = FrameLayout(this).apply {
                background = createBackgroundPreviewRing(selected = false)
            }
            tile.addView(
                frame,
                LinearLayout.LayoutParams(dp(58), dp(58))
            )

            frame.addView(
                ImageView(this).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageDrawable(resolveBackgroundPreviewDrawable(style))
                    outlineProvider = PreviewOutlineProvider()
                    clipToOutline = true
                },
                FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER)
            )

            val check = TextView(this).apply {
                text = "\u2713"
                gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                textSize = 14f
                setTextColor(Color.WHITE)
                background = createBackgroundCheckBadge()
                visibility = View.GONE
            }
            frame.addView(
                check,
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
            )

            tile.addView(
                TextView(this).apply {
                    setText(backgroundLabelResId(style))
                    gravity = Gravity.CENTER
                    maxLines = 2
                    textSize = 10f
                    setTextColor(ContextCompat.getColor(this@MainActivity, R.color.fluxs_text))
                },
                LinearLayout.LayoutParams(dp(74), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(3)
                }
            )

            // Tiles are 78 dp wide with wrap-content height; the grid decides how many fit on a
            // row.
            val params = GridLayout.LayoutParams().apply {
                width = dp(78)
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                setMargins(0, dp(1), 0, dp(6))
            }
            binding.drawerBackgroundPreviewGrid.addView(tile, params)
            backgroundPreviewChecks[style] = check
            backgroundPreviewFrames[style] = frame
        }
    }

    /**
     * Choosing the current style does nothing. Otherwise the style is saved and then applied to
     * the host views and the visible fragment without recreating the activity.
     */
    private fun selectDrawerBackground(style: FluxsBackgroundStyle) {
        if (style == FluxsAppearance.getBackgroundStyle(this)) {
            return
        }
        FluxsAppearance.setBackgroundStyle(this, style)
        applyAppBackgrounds()
        applyBackgroundToCurrentFragment()
        renderDrawerBackgroundSelection()
    }

    /**
     * Styles without a drawable preview fall back to a plain fluxs_bg color swatch.
     */
    private fun resolveBackgroundPreviewDrawable(style: FluxsBackgroundStyle): Drawable = style.drawableResId
        ?.let { AppCompatResources.getDrawable(this, it) }
        ?: ColorDrawable(ContextCompat.getColor(this, R.color.fluxs_bg))

    /**
     * The selected ring uses a 3 dp accent stroke and the others a 1 dp outline stroke, both with
     * a transparent fill.
     */
    private fun createBackgroundPreviewRing(selected: Boolean): Drawable {
        val accent = FluxsAppearance.resolveThemeColor(this, com.google.android.material.R.attr.colorPrimary)
        val outline = ContextCompat.getColor(this, R.color.fluxs_outline)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(dp(if (selected) 3 else 1), if (selected) accent else outline)
        }
    }

    private fun createBackgroundCheckBadge(): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Alpha 220 gives a black disc at about 86 percent opacity, so the white check stands
            // out on any preview.
            setColor(Color.argb(220, 0, 0, 0))
            setStroke(dp(1), Color.WHITE)
        }
    }

    /**
     * This when is an expression over the enum, so it must be exhaustive. A new background style
     * will not compile until it has a label here.
     */
    private fun backgroundLabelResId(style: FluxsBackgroundStyle): Int {
        return when (style) {
            FluxsBackgroundStyle.DEFAULT -> R.string.settings_background_default_label
            FluxsBackgroundStyle.SUNRISE -> R.string.settings_background_sunrise_label
            FluxsBackgroundStyle.OCEAN -> R.string.settings_background_ocean_label
            FluxsBackgroundStyle.FOREST -> R.string.settings_background_forest_label
            FluxsBackgroundStyle.AURORA -> R.string.settings_background_aurora_label
            FluxsBackgroundStyle.BLACK_CARBON -> R.string.settings_background_black_carbon_label
            FluxsBackgroundStyle.CARBON_FIBRE -> R.string.settings_background_carbon_fibre_label
            FluxsBackgroundStyle.CARBON_FIBRE_BIG -> R.string.settings_background_carbon_fibre_big_label
            FluxsBackgroundStyle.CRYSTAL_CUBISM -> R.string.settings_background_crystal_cubism_label
            FluxsBackgroundStyle.DARK_ASPHALT -> R.string.settings_background_dark_asphalt_label
            FluxsBackgroundStyle.DARK_WICKER -> R.string.settings_background_dark_wicker_label
            FluxsBackgroundStyle.ORANGE_GRID -> R.string.settings_background_orange_grid_label
            FluxsBackgroundStyle.DARK_ROCKS -> R.string.settings_background_dark_rocks_label
            FluxsBackgroundStyle.SQUARES -> R.string.settings_background_squares_label
            FluxsBackgroundStyle.STORM_CLOUDS -> R.string.settings_background_storm_clouds_label
            FluxsBackgroundStyle.WAVES_FOAM -> R.string.settings_background_waves_foam_label
            FluxsBackgroundStyle.TEXTURE_ABSTRACTION -> R.string.settings_background_texture_abstraction_label
            FluxsBackgroundStyle.DESIGNER_TEXTURE -> R.string.settings_background_designer_texture_label
        }
    }

    private fun renderDrawerBackgroundSelection() {
        val selected = FluxsAppearance.getBackgroundStyle(this)
        // Only the tiles recorded by the last grid build are updated.
        backgroundPreviewChecks.forEach { (style, check) ->
            val isSelected = style == selected
            check.visibility = if (isSelected) View.VISIBLE else View.GONE
            backgroundPreviewFrames[style]?.background = createBackgroundPreviewRing(isSelected)
        }
    }

    private fun bindDrawerSoundControls() {
        // The ringtone and alarm options are always disabled and dimmed to alpha 0.48, so only
        // silent and notification can be chosen.
        binding.drawerSoundRingtone.isEnabled = false
        binding.drawerSoundRingtone.alpha = 0.48f
        binding.drawerSoundAlarm.isEnabled = false
        binding.drawerSoundAlarm.alpha = 0.48f

        binding.drawerSoundProfileGroup.setOnCheckedChangeListener { _, checkedId ->
            val profile = if (checkedId == R.id.drawerSoundSilent) {
                FluxsSystemSoundProfile.SILENT
            } else {
                FluxsSystemSoundProfile.NOTIFICATION
            }
            // The guard stops check() calls from renderDrawerSoundSelection from writing the
            // setting and refreshing the channel again.
            if (profile == FluxsSoundSettings.getSoundProfile(this)) {
                return@setOnCheckedChangeListener
            }
            FluxsSoundSettings.setSoundProfile(this, profile)
            FluxsNotificationCenter.refreshSoundChannel(this)
            renderDrawerSoundSummary()
        }
        binding.drawerForegroundChatSoundSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == FluxsSoundSettings.isForegroundChatSoundEnabled(this)) {
                return@setOnCheckedChangeListener
            }
            FluxsSoundSettings.setForegroundChatSoundEnabled(this, isChecked)
            renderDrawerSoundSummary()
        }
        binding.drawerOpenNotificationSettingsButton.setOnClickListener {
            openDrawerNotificationSoundPicker()
        }
    }

    /**
     * Repeats the disabled state on every render, then reflects the stored profile and switch
     * state without changing them.
     */
    private fun renderDrawerSoundSelection() {
        binding.drawerSoundRingtone.isEnabled = false
        binding.drawerSoundRingtone.alpha = 0.48f
        binding.drawerSoundAlarm.isEnabled = false
        binding.drawerSoundAlarm.alpha = 0.48f
        when (FluxsSoundSettings.getSoundProfile(this)) {
            FluxsSystemSoundProfile.SILENT -> binding.drawerSoundProfileGroup.check(R.id.drawerSoundSilent)
            else -> binding.drawerSoundProfileGroup.check(R.id.drawerSoundNotification)
        }
        binding.drawerForegroundChatSoundSwitch.isChecked = FluxsSoundSettings.isForegroundChatSoundEnabled(this)
        renderDrawerSoundSummary()
    }

    private fun renderDrawerSoundSummary() {
        val profileTitle = when (FluxsSoundSettings.getSoundProfile(this)) {
            FluxsSystemSoundProfile.SILENT -> R.string.settings_sound_silent_label
            else -> R.string.settings_sound_notification_label
        }
        val foregroundTitle = if (FluxsSoundSettings.isForegroundChatSoundEnabled(this)) {
            R.string.settings_sound_open_chat_enabled_label
        } else {
            R.string.settings_sound_open_chat_disabled_label
        }
        // The summary combines the profile label and the open-chat label in one formatted line,
        // with the fixed note string on a second line.
        binding.drawerSoundSummaryText.text = getString(
            R.string.settings_sound_summary_label,
            getString(profileTitle),
            getString(foregroundTitle)
        ) + "\n" + getString(R.string.settings_sound_safe_note_label)
    }

    private fun bindDrawerAccentControls() {
        binding.drawerAccentSunsetCard.setOnClickListener {
            selectDrawerAccent(FluxsAccentPalette.SUNSET)
        }
        binding.drawerAccentOceanCard.setOnClickListener {
            selectDrawerAccent(FluxsAccentPalette.OCEAN)
        }
        binding.drawerAccentLilacCard.setOnClickListener {
            selectDrawerAccent(FluxsAccentPalette.LILAC)
        }
        binding.drawerAccentForestCard.setOnClickListener {
            selectDrawerAccent(FluxsAccentPalette.FOREST)
        }
    }

    /**
     * Choosing the current accent does nothing. Otherwise the activity is recreated so the new
     * accent affects every view.
     */
    private fun selectDrawerAccent(accentPalette: FluxsAccentPalette) {
        if (accentPalette == FluxsAppearance.getAccentPalette(this)) {
            return
        }
        FluxsAppearance.setAccentPalette(this, accentPalette)
        recreate()
    }

    private fun renderDrawerAccentSelection() {
        // Each swatch always shows its own palette's color, whichever palette is selected.
        binding.drawerAccentSunsetSwatch.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, FluxsAccentPalette.SUNSET.previewColorResId))
        binding.drawerAccentOceanSwatch.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, FluxsAccentPalette.OCEAN.previewColorResId))
        binding.drawerAccentLilacSwatch.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, FluxsAccentPalette.LILAC.previewColorResId))
        binding.drawerAccentForestSwatch.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, FluxsAccentPalette.FOREST.previewColorResId))

        val activePalette = FluxsAppearance.getAccentPalette(this)
        styleDrawerAccentCard(binding.drawerAccentSunsetCard, FluxsAccentPalette.SUNSET, activePalette)
        styleDrawerAccentCard(binding.drawerAccentOceanCard, FluxsAccentPalette.OCEAN, activePalette)
        styleDrawerAccentCard(binding.drawerAccentLilacCard, FluxsAccentPalette.LILAC, activePalette)
        styleDrawerAccentCard(binding.drawerAccentForestCard, FluxsAccentPalette.FOREST, activePalette)
    }

    private fun styleDrawerAccentCard(
        card: MaterialCardView,
        palette: FluxsAccentPalette,
        selectedPalette: FluxsAccentPalette
    ) {
        val accent = ContextCompat.getColor(this, palette.previewColorResId)
        val haloStroke = ContextCompat.getColor(this, R.color.fluxs_outline)
        // strokeWidth is given in raw pixels here (2 or 1), not in dp. The selected card also gets
        // 8 px of elevation and full opacity.
        if (palette == selectedPalette) {
            card.strokeWidth = 2
            card.strokeColor = accent
            ViewCompat.setElevation(card, 8f)
            card.alpha = 1f
        } else {
            card.strokeWidth = 1
            card.strokeColor = haloStroke
            ViewCompat.setElevation(card, 0f)
            card.alpha = 0.92f
        }
    }

    private fun openDrawerNotificationSoundPicker() {
        drawerNotificationSoundPickerLauncher.launch(
            FluxsSoundSettings.createNotificationSoundPickerIntent(this)
        )
    }

    private fun applyDrawerPickedNotificationSound(uri: Uri?) {
        // A false result shows the too-long toast and skips the channel refresh and the UI update.
        if (!FluxsSoundSettings.applyNotificationSoundUri(this, uri)) {
            Toast.makeText(
                this,
                R.string.settings_sound_too_long_label,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        FluxsNotificationCenter.refreshSoundChannel(this)
        // check() fires the profile group listener, which saves NOTIFICATION if the profile was
        // silent.
        binding.drawerSoundProfileGroup.check(R.id.drawerSoundNotification)
        renderDrawerSoundSummary()
        Toast.makeText(
            this,
            R.string.settings_sound_selected_label,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun openDrawerVisualSettings(focusSoundCard: Boolean) {
        drawerScreen = DrawerScreen.SETTINGS_VISUAL
        renderDrawerContent()
        // The scroll is posted so the newly shown visual section can be laid out before
        // drawerSoundCard.top is read.
        binding.drawerContentScrollView.post {
            if (focusSoundCard) {
                binding.drawerContentScrollView.smoothScrollTo(0, binding.drawerSoundCard.top)
            } else {
                binding.drawerContentScrollView.smoothScrollTo(0, 0)
            }
        }
    }

    /**
     * The flag is set first so the dialog opens once home is reached. From another screen it
     * navigates to home and the destination listener opens the dialog. On home it opens the dialog
     * after a posted message.
     */
    private fun openCreateChannelDialogFromDrawer() {
        pendingCreateChannelDialog = true
        if (currentDestinationId != R.id.homeFragment) {
            navigateToTopLevel(R.id.homeFragment)
            return
        }
        binding.navHostFragmentContentMain.post {
            openPendingCreateChannelDialogIfNeeded()
        }
    }

    private fun openPendingCreateChannelDialogIfNeeded() {
        if (!pendingCreateChannelDialog || currentDestinationId != R.id.homeFragment) {
            return
        }
        // Once the fragment manager has saved state, the dialog is not shown. The flag stays set,
        // and the next destination change retries.
        if (supportFragmentManager.isStateSaved) {
            return
        }
        // If home is not the primary fragment yet, the flag stays set for a later attempt.
        val homeFragment = currentHomeFragment() ?: return
        pendingCreateChannelDialog = false
        homeFragment.openCreateChannelDialog()
    }

    /**
     * A plain navigate with no options, so each switch adds a back-stack entry. Returns early when
     * the target is already showing.
     */
    private fun navigateToTopLevel(destinationId: Int) {
        if (currentDestinationId == destinationId) {
            return
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        navController.navigate(destinationId)
    }

    private fun openSettingsDrawer() {
        // Works only on destinations that show the dock. It unlocks the drawer first, because
        // company detail and the catalog are otherwise kept locked.
        if (currentDestinationId !in bottomDockDestinationIds) {
            return
        }
        drawerScreen = DrawerScreen.SETTINGS_MENU
        renderDrawerContent()
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        binding.drawerLayout.openDrawer(GravityCompat.START)
    }

    private fun syncBottomDockState() {
        val isTopLevel = currentDestinationId in bottomDockDestinationIds
        binding.bottomDockCard.visibility = if (isTopLevel) View.VISIBLE else View.GONE
        if (!isTopLevel) {
            return
        }

        // The active tab uses the theme's colorPrimary and the others use fluxs_text. The settings
        // button is never marked active.
        val activeTint = FluxsAppearance.resolveThemeColor(this, com.google.android.material.R.attr.colorPrimary)
        val inactiveTint = ContextCompat.getColor(this, R.color.fluxs_text)

        styleBottomDockButton(
            button = binding.bottomChatsButton,
            active = currentDestinationId == R.id.homeFragment,
            activeTint = activeTint,
            inactiveTint = inactiveTint
        )
        styleBottomDockButton(
            button = binding.bottomContactsButton,
            active = currentDestinationId == R.id.contactsFragment,
            activeTint = activeTint,
            inactiveTint = inactiveTint
        )
        styleBottomDockButton(
            button = binding.bottomProfileButton,
            active = currentDestinationId == R.id.profileFragment,
            activeTint = activeTint,
            inactiveTint = inactiveTint
        )
        styleBottomDockButton(
            button = binding.bottomSettingsButton,
            active = false,
            activeTint = activeTint,
            inactiveTint = inactiveTint
        )
    }

    private fun styleBottomDockButton(
        button: MaterialButton,
        active: Boolean,
        activeTint: Int,
        inactiveTint: Int
    ) {
        val tint = if (active) activeTint else inactiveTint
        button.iconTint = ColorStateList.valueOf(tint)
        button.setTextColor(tint)
        // Inactive buttons are dimmed to alpha 0.8.
        button.alpha = if (active) 1f else 0.8f
    }

    private fun syncConversationToolbarVisibility() {
        // The app bar is hidden on the conversation and post-comment screens. The scrolling
        // behavior is removed there so content is not offset below a hidden bar.
        val hideToolbar = currentDestinationId == R.id.conversationFragment ||
            currentDestinationId == R.id.channelPostCommentsFragment
        binding.appBarLayout.visibility = if (hideToolbar) View.GONE else View.VISIBLE
        val params = binding.navHostFragmentContentMain.layoutParams as? CoordinatorLayout.LayoutParams
            ?: return
        if (hideToolbar) {
            if (params.behavior != null) {
                params.behavior = null
                // Layout params are assigned again only when the behavior actually changes, which
                // triggers a new layout.
                binding.navHostFragmentContentMain.layoutParams = params
            }
        } else if (params.behavior !is AppBarLayout.ScrollingViewBehavior) {
            params.behavior = AppBarLayout.ScrollingViewBehavior()
            binding.navHostFragmentContentMain.layoutParams = params
        }
    }

    /**
     * Truncates rather than rounds. At density 2.75, dp(58) gives 159.5, which becomes 159 pixels.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun syncToolbarNavigationIcon() {
        // Top level gets the menu icon and an unlocked drawer. The listed screens get a back icon
        // with the drawer locked. Every other screen, such as login, has no icon and a locked
        // drawer.
        val isTopLevel = currentDestinationId in topLevelDestinationIds
        when {
            isTopLevel -> {
                binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                binding.toolbar.navigationIcon = AppCompatResources.getDrawable(this, R.drawable.ic_menu_24)
            }

            currentDestinationId == R.id.registerFragment ||
                currentDestinationId == R.id.conversationFragment ||
                currentDestinationId == R.id.createGroupFragment ||
                currentDestinationId == R.id.settingsFragment ||
                currentDestinationId == R.id.familyFragment ||
                currentDestinationId == R.id.familyLocationFragment ||
                currentDestinationId == R.id.companyDetailFragment -> {
                binding.drawerLayout.closeDrawer(GravityCompat.START)
                binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                binding.toolbar.navigationIcon = AppCompatResources.getDrawable(this, R.drawable.ic_back_24)
            }

            else -> {
                binding.drawerLayout.closeDrawer(GravityCompat.START)
                binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                binding.toolbar.navigationIcon = null
            }
        }
    }

    /**
     * Bottom padding leaves room for the dock. Before the dock is measured its height falls back
     * to 88, and that number and the 32 are raw pixels. Example: an unmeasured dock with a 48 px
     * inset gives 88 + 32 + 48 = 168 px.
     */
    private fun applyScaffoldSpacing() {
        val bottomDockVisible = currentDestinationId in bottomDockDestinationIds
        val extraBottomDockSpace = if (bottomDockVisible) {
            val dockHeight = binding.bottomDockCard.height.takeIf { it > 0 } ?: 88
            dockHeight + 32 + navigationInsetBottom
        } else {
            navigationInsetBottom
        }
        binding.navHostFragmentContentMain.updatePadding(bottom = extraBottomDockSpace)
    }

    private fun handleToolbarNavigation(navController: NavController) {
        // On top-level screens the navigation button only toggles the drawer.
        if (currentDestinationId in topLevelDestinationIds) {
            if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                binding.drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                binding.drawerLayout.openDrawer(GravityCompat.START)
            }
            return
        }

        // Elsewhere it goes up. When there is nowhere to go up to, the activity finishes.
        if (!navController.navigateUp(appBarConfiguration)) {
            finish()
        }
    }

    private fun currentNavController(): NavController? {
        return supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main)
            ?.let { navHostFragment ->
                (navHostFragment as? NavHostFragment)?.navController
            }
    }

    /**
     * Returns null when the nav host is missing or the current destination is not a HomeFragment.
     */
    private fun currentHomeFragment(): HomeFragment? {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as? NavHostFragment
            ?: return null
        return navHostFragment.childFragmentManager.primaryNavigationFragment as? HomeFragment
    }

    /**
     * Logs out and stops location before navigating. The target depends on whether a session still
     * exists afterwards, and popUpTo with inclusive removes home and everything above it from the
     * back stack.
     */
    private fun logoutFromDrawer() {
        FluxsRepository.logout()
        FluxsFamilyLocationManager.stop(applicationContext)
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        val navController = currentNavController() ?: return
        navController.navigate(
            if (FluxsRepository.hasActiveSession()) R.id.homeFragment else R.id.loginFragment,
            null,
            navOptions {
                popUpTo(R.id.homeFragment) {
                    inclusive = true
                }
            }
        )
    }

    private fun applyWindowInsets() {
        // Original paddings and margin are captured once, outside the listener. Each dispatch then
        // adds the current insets to these values instead of adding onto earlier results.
        val appBarInitialPadding = binding.appBarLayout.run {
            arrayOf(paddingStart, paddingTop, paddingEnd, paddingBottom)
        }
        val contentInitialPadding = binding.navHostFragmentContentMain.run {
            arrayOf(paddingStart, paddingTop, paddingEnd)
        }
        val drawerInitialPadding = binding.drawerPanel.run {
            arrayOf(paddingStart, paddingTop, paddingEnd, paddingBottom)
        }
        val dockInitialBottomMargin =
            (binding.bottomDockCard.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin

        // Status insets go on top of the app bar and drawer. Navigation insets go on the drawer
        // bottom, the dock margin and the content bottom padding.
        ViewCompat.setOnApplyWindowInsetsListener(binding.drawerLayout) { _, windowInsets ->
            val statusInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            navigationInsetBottom = navigationInsets.bottom

            binding.appBarLayout.updatePadding(
                left = appBarInitialPadding[0],
                top = appBarInitialPadding[1] + statusInsets.top,
                right = appBarInitialPadding[2],
                bottom = appBarInitialPadding[3]
            )

            binding.drawerPanel.updatePadding(
                left = drawerInitialPadding[0],
                top = drawerInitialPadding[1] + statusInsets.top,
                right = drawerInitialPadding[2],
                bottom = drawerInitialPadding[3] + navigationInsets.bottom
            )

            val params = binding.bottomDockCard.layoutParams as ViewGroup.MarginLayoutParams
            // Lifts the dock above the navigation bar by adding the inset to its original margin.
            // Assigning the params back requests a new layout.
            params.bottomMargin = dockInitialBottomMargin + navigationInsets.bottom
            binding.bottomDockCard.layoutParams = params

            // Uses the same formula as applyScaffoldSpacing, but with this dispatch's inset rather
            // than the stored one.
            val bottomDockVisible = currentDestinationId in bottomDockDestinationIds
            val extraBottomDockSpace = if (bottomDockVisible) {
                val dockHeight = binding.bottomDockCard.height.takeIf { it > 0 } ?: 88
                dockHeight + 32 + navigationInsets.bottom
            } else {
                navigationInsets.bottom
            }

            binding.navHostFragmentContentMain.updatePadding(
                left = contentInitialPadding[0],
                top = contentInitialPadding[1],
                right = contentInitialPadding[2],
                bottom = extraBottomDockSpace
            )
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        val navController = navHostFragment.navController

        // Goes up through the same configuration used by the toolbar. When no up step is
        // available, it falls back to the default behavior.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * The drawer panels, chosen by drawerScreen.
     */
    private enum class DrawerScreen {
        CONTACTS,
        SETTINGS_MENU,
        SETTINGS_VISUAL
    }

    private data class DrawerLanguageOption(
        val mode: FluxsLanguageMode?,
        val label: String
    ) {
        /**
         * ArrayAdapter shows each item's toString(), so this makes the dropdown show the label.
         */
        override fun toString(): String = label
    }

    /**
     * An oval matching the view's bounds. With clipToOutline this makes the background previews
     * round.
     */
    private inner class PreviewOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: android.graphics.Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    /**
     * A sealed interface, so the when in routePendingNotificationRoute must handle all three kinds
     * and fails to compile if another is added without a handler.
     */
    private sealed interface NotificationRoute {
        data class Conversation(
            val channel: ConversationChannel,
            val conversationId: String
        ) : NotificationRoute

        data class Company(
            val companyId: String
        ) : NotificationRoute

        data class Call(
            val callId: String
        ) : NotificationRoute
    }
}
