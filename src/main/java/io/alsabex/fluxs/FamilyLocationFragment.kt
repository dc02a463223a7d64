/*
 * Shows a linked family member's live location screen. It fetches a link summary from
 * FluxsFamilyApi on a background thread, then fills the status labels, a WebView map and a
 * tappable history list on the main thread. A main-looper Handler repeats the fetch every
 * refreshIntervalMs while the fragment is resumed, and requestInFlight keeps a second fetch from
 * starting while one runs. The first map render loads a generated HTML page with the config
 * inlined; later renders push new config through window.updateFluxsFamilyMap while the page and
 * API key stay the same.
 */
package io.alsabex.fluxs

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.alsabex.fluxs.databinding.FragmentFamilyLocationBinding
import io.alsabex.fluxs.databinding.ItemFamilyHistoryBinding
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class FamilyLocationFragment : Fragment() {
    /**
     * One marker for the map page, serialized by toJson into the shape the page script reads:
     * latitude, longitude, title and subtitle.
     */
    private data class MapPoint(
        val latitude: Double,
        val longitude: Double,
        val title: String,
        val subtitle: String
    ) {
        fun toJson(): JSONObject {
            return JSONObject()
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("title", title)
                .put("subtitle", subtitle)
        }
    }

    private var _binding: FragmentFamilyLocationBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView. Code that runs late, such as the
     * fetch callback, checks _binding for null instead of using this.
     */
    private val binding get() = requireNotNull(_binding)
    /**
     * Bound to the main looper, so refreshRunnable always runs on the UI thread and can touch
     * views directly.
     */
    private val refreshHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Read once in onCreate from the "linkId" argument. A missing argument becomes an empty
     * string, and loadLocation then does nothing.
     */
    private var linkId = ""

    /**
     * Set on the UI thread when a fetch starts and cleared in its UI callback. Timer ticks,
     * resumes and button taps that arrive in between are dropped.
     */
    private var requestInFlight = false
    /**
     * The URL the open-map button launches. It is null when no coordinates are known, and the
     * button is hidden then.
     */
    private var currentExternalMapUrl: String? = null
    /**
     * The last successful summary. focusHistoryPoint redraws the map from it without waiting for a
     * new fetch.
     */
    private var latestLink: FluxsFamilyApi.FamilyLinkSummary? = null
    /**
     * Once true, errors leave the shown data in place and the loading text is not shown again.
     */
    private var hasRenderedLocation = false
    /**
     * The API key the loaded map page was built with. An in-place JavaScript update is only
     * allowed when the new key matches it.
     */
    private var currentMapApiKey: String? = null
    /**
     * The "apiKey|configJson" string of the last render. An identical string skips the WebView
     * work completely.
     */
    private var currentMapRenderKey: String? = null
    /**
     * Set by onPageFinished and cleared before every full page load. It tells renderMap whether
     * window.updateFluxsFamilyMap can be called yet.
     */
    private var isMapPageLoaded = false
    /**
     * The id of the history point the user tapped. findSelectedHistoryPoint looks it up again in
     * every new summary.
     */
    private var selectedHistoryPointId: String? = null

    /**
     * Each tick does a silent fetch and then posts itself again. This keeps a 15-second chain
     * going until onPause or onDestroyView removes it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            loadLocation(false)
            refreshHandler.postDelayed(this, refreshIntervalMs)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument is required: requireArguments throws if the fragment was created without a
        // Bundle.
        linkId = requireArguments().getString("linkId").orEmpty()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFamilyLocationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag is only raised once a page finishes loading. A config pushed earlier would call
        // a function that does not exist yet.
        binding.familyMapView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                isMapPageLoaded = true
            }
        }

        // JavaScript runs the map script and the evaluateJavascript updates. DOM storage is turned
        // on for the map library.
        binding.familyMapView.settings.javaScriptEnabled = true
        binding.familyMapView.settings.domStorageEnabled = true
        binding.familyMapView.settings.loadWithOverviewMode = true
        binding.familyMapView.settings.useWideViewPort = true
        binding.familyMapView.settings.builtInZoomControls = false
        binding.familyMapView.settings.displayZoomControls = false
        binding.familyMapView.settings.setSupportZoom(true)
        binding.familyMapView.isHorizontalScrollBarEnabled = false
        binding.familyMapView.isVerticalScrollBarEnabled = false
        // The map sits inside a scrolling parent. Without this listener, vertical drags on the map
        // would scroll the page instead of panning the map.
        binding.familyMapView.setOnTouchListener { touchView, event ->
            onMapTouch(touchView, event)
        }

        binding.familyLocationRefreshButton.setOnClickListener {
            loadLocation(true)
        }
        binding.familyLocationOpenMapButton.setOnClickListener {
            // Nothing happens when no URL has been built yet. The button is also hidden in that
            // state.
            currentExternalMapUrl?.let { externalUrl ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)))
            }
        }
    }

    // Keeps the scrolling parent from intercepting gestures while the map is being touched.
    private fun onMapTouch(view: View, event: MotionEvent): Boolean {
        // The listener always returns false, so the WebView still gets every event. It only
        // changes whether the parent may steal the gesture.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Down, move and extra-finger events lock the parent out, so a pan or pinch stays
                // with the map.
                view.parent?.requestDisallowInterceptTouchEvent(true)
                return false
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_CANCEL -> {
                // The lock is released when the gesture ends or is cancelled. After that the
                // parent can scroll normally again.
                view.parent?.requestDisallowInterceptTouchEvent(false)
                return false
            }
        }

        return false
    }

    override fun onResume() {
        super.onResume()
        // Fetches at once with the loading indicator, then starts the periodic silent refresh.
        loadLocation(true)
        scheduleRefresh()
    }

    override fun onPause() {
        // Stops the timer while the fragment is in the background. A fetch already running still
        // finishes, but its UI callback checks isAdded and the binding.
        refreshHandler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    override fun onDestroyView() {
        // Callbacks are removed before the binding is cleared, because refreshRunnable calls
        // loadLocation, which touches the binding.
        refreshHandler.removeCallbacks(refreshRunnable)
        binding.familyMapView.stopLoading()
        // The WebView is blanked and destroyed here. The map fields are reset so a recreated view
        // does a full page load instead of a JavaScript update into a dead page.
        binding.familyMapView.loadUrl("about:blank")
        binding.familyMapView.destroy()
        currentMapApiKey = null
        currentMapRenderKey = null
        isMapPageLoaded = false
        // Cleared so a fetch that was running cannot block loads on the next view.
        requestInFlight = false
        _binding = null
        super.onDestroyView()
    }

    private fun scheduleRefresh() {
        // Removing first keeps a single chain. Without it, each onResume would add one more
        // 15-second loop.
        refreshHandler.removeCallbacks(refreshRunnable)
        refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs)
    }

    private fun loadLocation(showLoading: Boolean) {
        if (requestInFlight || linkId.isBlank()) {
            return
        }

        // The "loading" status text is only shown before the first successful render. Later
        // refreshes keep the last known status on screen.
        val shouldShowLoading = showLoading && !hasRenderedLocation
        requestInFlight = true
        // The refresh button stays disabled until the callback below turns it back on.
        binding.familyLocationRefreshButton.isEnabled = false
        binding.familyLocationLoadingIndicator.visibility =
            if (showLoading) android.view.View.VISIBLE else android.view.View.GONE

        if (shouldShowLoading) {
            binding.familyLocationStatusText.text = getString(R.string.family_map_loading)
        }

        // The network call runs on a plain thread. Its result is handed back through the activity
        // to the UI thread, because views may only be changed there.
        thread(name = "fluxs-family-location") {
            val result = FluxsFamilyApi.getLocation(linkId)

            activity?.runOnUiThread {
                // Cleared before the isAdded check, so a late result still unblocks later loads.
                requestInFlight = false
                // The view may have been destroyed during the request. In that case the result is
                // dropped.
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                binding.familyLocationRefreshButton.isEnabled = true
                binding.familyLocationLoadingIndicator.visibility = android.view.View.GONE

                when (result) {
                    is FluxsResult.Success -> renderLink(result.value)
                    is FluxsResult.Error -> renderError(result.message)
                }
            }
        }
    }

    private fun renderLink(link: FluxsFamilyApi.FamilyLinkSummary) {
        latestLink = link
        hasRenderedLocation = true

        // A tapped history point wins over the newest location, as long as the new summary still
        // contains it.
        val selectedPoint = findSelectedHistoryPoint(link)
        val routePoints = buildRoutePoints(link)

        // A parent sees the child's name and email. A child sees the parent's name, or the
        // fallback string when the name is blank, and the parent's email.
        val title = if (link.isParentView) {
            getString(R.string.family_map_parent_label, link.child.name)
        } else {
            getString(
                R.string.family_map_child_label,
                link.parent?.name.orEmpty().ifBlank { getString(R.string.family_parent_fallback) }
            )
        }
        val subtitle = if (link.isParentView) {
            link.child.email
        } else {
            link.parent?.email.orEmpty()
        }
        binding.familyLocationTitleText.text = getString(R.string.family_map_title)
        // Blank parts are dropped. For example, a parent view of a child with no email shows only
        // the title line, with no trailing newline.
        binding.familyLocationSubtitleText.text = listOf(title, subtitle)
            .filter { item -> item.isNotBlank() }
            .joinToString("\n")

        binding.familyLocationStatusText.text = link.monitoring.statusLabel
        binding.familyLocationStatusBadgeText.text = link.monitoring.statusLabel
        binding.familyLocationAccuracyText.text = link.monitoring.accuracyLabel
        binding.familyLocationBatteryText.text = link.monitoring.batteryLabel
        binding.familyLocationUpdatedText.text = link.monitoring.lastSeenLabel
        binding.familyLocationProviderText.text = getString(
            R.string.family_map_provider_prefix,
            link.monitoring.providerLabel
        )
        applyStatusStyle(binding.familyLocationStatusBadgeText, link.monitoring.status)

        // The map URL is chosen in this order: the selected history point, then the server-given
        // openExternalUrl, then the current coordinates, then the last route point. It stays null
        // only when all four are missing.
        currentExternalMapUrl =
            selectedPoint?.let { point -> buildExternalMapUrl(point.latitude, point.longitude) }
                ?: link.monitoring.openExternalUrl
                ?: buildExternalMapUrl(link.monitoring.latitude, link.monitoring.longitude)
                ?: routePoints.lastOrNull()?.let { point -> buildExternalMapUrl(point.latitude, point.longitude) }
        binding.familyLocationOpenMapButton.isEnabled = currentExternalMapUrl != null
        binding.familyLocationOpenMapButton.visibility =
            if (currentExternalMapUrl == null) android.view.View.GONE else android.view.View.VISIBLE

        renderMap(link, routePoints, selectedPoint)
        renderHistory(link.history)
    }

    private fun renderMap(
        link: FluxsFamilyApi.FamilyLinkSummary,
        routePoints: List<MapPoint>,
        focusedPoint: FluxsFamilyApi.FamilyHistoryPoint?
    ) {
        // Trimmed, so a key with stray whitespace still passes FluxsYandexMapKit.hasApiKey and
        // matches currentMapApiKey.
        val apiKey = link.mapWebApiKey.trim()

        // When FluxsYandexMapKit.hasApiKey rejects the key, the render state is cleared and the
        // placeholder is shown. The next valid key then forces a full page load.
        if (!FluxsYandexMapKit.hasApiKey(apiKey)) {
            currentMapApiKey = null
            currentMapRenderKey = null
            isMapPageLoaded = false
            binding.familyMapView.visibility = android.view.View.GONE
            binding.familyMapPlaceholderText.visibility = android.view.View.VISIBLE
            binding.familyMapPlaceholderText.text = getString(R.string.family_map_unavailable)
            // A blank page also fires onPageFinished and sets isMapPageLoaded. currentMapApiKey is
            // null here, so the JavaScript update path still cannot be taken against the blank
            // page.
            binding.familyMapView.loadUrl("about:blank")
            return
        }

        val currentPoint = buildCurrentMapPoint(link)
        val focusedMapPoint = focusedPoint?.let(::buildHistoryMapPoint)
        // With no current position, no route and no focused point there is nothing to place on the
        // map. The placeholder is shown the same way as for a missing key.
        if (currentPoint == null && routePoints.isEmpty() && focusedMapPoint == null) {
            currentMapApiKey = null
            currentMapRenderKey = null
            isMapPageLoaded = false
            binding.familyMapView.visibility = android.view.View.GONE
            binding.familyMapPlaceholderText.visibility = android.view.View.VISIBLE
            binding.familyMapPlaceholderText.text = getString(R.string.family_map_unavailable)
            binding.familyMapView.loadUrl("about:blank")
            return
        }

        // Missing points are sent as JSON null, which the page script reads as falsy and skips.
        val configJson = JSONObject()
            .put("current", currentPoint?.toJson() ?: JSONObject.NULL)
            .put("focused", focusedMapPoint?.toJson() ?: JSONObject.NULL)
            .put("route", JSONArray().apply {
                routePoints.forEach { point -> put(point.toJson()) }
            })
        // The key covers both the API key and the full marker set. A refresh with the same
        // coordinates, labels and selection leaves the map alone, which also keeps the user's pan
        // and zoom.
        val renderKey = "$apiKey|$configJson"

        binding.familyMapPlaceholderText.visibility = android.view.View.GONE
        binding.familyMapView.visibility = android.view.View.VISIBLE

        // The views were made visible before this check, so a repeated render still undoes an
        // earlier placeholder state.
        if (currentMapRenderKey == renderKey) {
            return
        }

        currentMapRenderKey = renderKey
        // The JSON is written into an inline <script>. A label containing "</script>" would end
        // that script early; "<\/script>" reads as the same string in JavaScript.
        val safeConfigJson = configJson.toString().replace("</", "<\\/")

        // The page is ready and was built for this key, so only new data is pushed. If the map
        // library is still starting, the page script keeps it in pendingConfig.
        if (isMapPageLoaded && currentMapApiKey == apiKey) {
            binding.familyMapView.evaluateJavascript(
                "window.updateFluxsFamilyMap($safeConfigJson);",
                null
            )
            return
        }

        // Otherwise the whole page is rebuilt with the config inlined. isMapPageLoaded stays false
        // until onPageFinished for this load.
        currentMapApiKey = apiKey
        isMapPageLoaded = false
        // The base URL gives the inline HTML the map API host as its origin, instead of a null
        // origin.
        binding.familyMapView.loadDataWithBaseURL(
            mapBaseUrl,
            buildYandexMapHtml(apiKey = apiKey, configJson = safeConfigJson),
            "text/html",
            "UTF-8",
            null
        )
    }

    private fun renderHistory(history: List<FluxsFamilyApi.FamilyHistoryPoint>) {
        // Rows are rebuilt from scratch on every refresh and focus change, so the list always
        // matches the latest summary.
        binding.familyHistoryContainer.removeAllViews()

        if (history.isEmpty()) {
            binding.familyHistoryContainer.addView(createHistoryPlaceholder())
            return
        }

        history.forEach { point ->
            val itemBinding = ItemFamilyHistoryBinding.inflate(
                layoutInflater,
                binding.familyHistoryContainer,
                false
            )

            // The readable timestamp is used when present; otherwise the raw recordedAt is shown.
            itemBinding.familyHistoryTitleText.text = point.recordedAtHuman
                .ifBlank { point.recordedAt }
            itemBinding.familyHistoryStatusText.text = point.statusLabel
            itemBinding.familyHistorySubtitleText.text = buildHistoryDetails(point)
            applyStatusStyle(itemBinding.familyHistoryStatusText, point.status)
            // The listener is set on every row, but rows without coordinates are made
            // non-clickable below, and focusHistoryPoint ignores such points anyway.
            itemBinding.familyHistoryCard.setOnClickListener {
                focusHistoryPoint(point)
            }
            itemBinding.familyHistoryCard.isClickable =
                point.latitude != null && point.longitude != null
            itemBinding.familyHistoryCard.isFocusable =
                point.latitude != null && point.longitude != null

            binding.familyHistoryContainer.addView(itemBinding.root)
        }
    }

    /**
     * Updates the map URL and redraws the map right away from latestLink. No fetch is started.
     */
    private fun focusHistoryPoint(point: FluxsFamilyApi.FamilyHistoryPoint) {
        val latitude = point.latitude
        val longitude = point.longitude
        if (latitude == null || longitude == null) {
            return
        }

        // A blank id is stored as null. Such a point is focused now, but findSelectedHistoryPoint
        // cannot find it again on the next refresh.
        selectedHistoryPointId = point.id.ifBlank { null }
        currentExternalMapUrl = buildExternalMapUrl(latitude, longitude)
        binding.familyLocationOpenMapButton.isEnabled = currentExternalMapUrl != null
        binding.familyLocationOpenMapButton.visibility =
            if (currentExternalMapUrl == null) android.view.View.GONE else android.view.View.VISIBLE

        latestLink?.let { link ->
            renderMap(link, buildRoutePoints(link), point)
        }
    }

    private fun buildRoutePoints(link: FluxsFamilyApi.FamilyLinkSummary): List<MapPoint> {
        // Today's route is used in the order the server gives it. Only when it has no points with
        // coordinates does the code fall back to history, sorted by the recordedAt string.
        val sourcePoints = link.routeToday
            .filter { point -> point.latitude != null && point.longitude != null }
            .ifEmpty {
                link.history
                    .filter { point -> point.latitude != null && point.longitude != null }
                    .sortedBy { point -> point.recordedAt }
            }

        // The filter above already dropped points without coordinates, so mapNotNull drops nothing
        // here. It only unwraps the nullable result.
        return sourcePoints.mapNotNull(::buildHistoryMapPoint)
    }

    private fun buildCurrentMapPoint(link: FluxsFamilyApi.FamilyLinkSummary): MapPoint? {
        val latitude = link.monitoring.latitude
        val longitude = link.monitoring.longitude
        if (latitude == null || longitude == null) {
            return null
        }

        // Title falls back from readable time to raw time to status label. The subtitle joins
        // status and coordinates with " • ", for example "Active • 10.50000, 20.25000" when the
        // status label is "Active".
        val title = link.monitoring.recordedAtHuman
            .ifBlank { link.monitoring.recordedAt }
            .ifBlank { link.monitoring.statusLabel }
        val subtitle = listOf(
            link.monitoring.statusLabel,
            buildCoordinatesLabel(latitude, longitude)
        )
            .filter { item -> item.isNotBlank() }
            .joinToString(" • ")

        return MapPoint(
            latitude = latitude,
            longitude = longitude,
            title = title,
            subtitle = subtitle
        )
    }

    /**
     * Turns a history or route entry into a marker, or returns null without coordinates. The title
     * ends on the generic history title string when every label is blank.
     */
    private fun buildHistoryMapPoint(point: FluxsFamilyApi.FamilyHistoryPoint): MapPoint? {
        val latitude = point.latitude
        val longitude = point.longitude
        if (latitude == null || longitude == null) {
            return null
        }

        val title = point.recordedAtHuman
            .ifBlank { point.recordedAt }
            .ifBlank { point.statusLabel }
            .ifBlank { getString(R.string.family_history_title) }
        // Unlike buildCurrentMapPoint, this uses the server-formatted coordinatesLabel instead of
        // formatting the numbers here.
        val subtitle = listOf(
            point.statusLabel,
            point.coordinatesLabel
        )
            .filter { item -> item.isNotBlank() }
            .joinToString(" • ")

        return MapPoint(
            latitude = latitude,
            longitude = longitude,
            title = title,
            subtitle = subtitle
        )
    }

    private fun findSelectedHistoryPoint(
        link: FluxsFamilyApi.FamilyLinkSummary
    ): FluxsFamilyApi.FamilyHistoryPoint? {
        val selectedId = selectedHistoryPointId ?: return null
        // Both lists are searched, with history first. An id present in both resolves to the
        // history entry.
        val selectedPoint = (link.history + link.routeToday).firstOrNull { point -> point.id == selectedId }
        if (selectedPoint == null) {
            // The id is forgotten once it is no longer in the data. Later refreshes then center on
            // the current position again.
            selectedHistoryPointId = null
        }
        return selectedPoint
    }

    /**
     * Joins coordinates, accuracy and provider, leaving out any part that is missing. For example,
     * accuracy 12 with provider "gps" and no coordinates gives "±12 м • gps". With no parts at
     * all, it returns the unavailable string.
     */
    private fun buildHistoryDetails(point: FluxsFamilyApi.FamilyHistoryPoint): String {
        return listOf(
            if (point.latitude != null && point.longitude != null) point.coordinatesLabel else null,
            point.accuracyMeters?.let { value -> "±$value м" },
            point.providerLabel.ifBlank { null }
        )
            .filterNotNull()
            .joinToString(" • ")
            .ifBlank { getString(R.string.family_map_unavailable) }
    }

    private fun renderError(message: String?) {
        binding.familyLocationRefreshButton.isEnabled = true
        binding.familyLocationLoadingIndicator.visibility = android.view.View.GONE
        // When data is already on screen, a failed refresh only turns the controls back on and
        // leaves that data visible.
        if (hasRenderedLocation) {
            return
        }
        // Only reached before the first successful render. Everything is reset, so a later success
        // starts from a full page load and no selection.
        latestLink = null
        selectedHistoryPointId = null
        currentExternalMapUrl = null
        currentMapApiKey = null
        currentMapRenderKey = null
        isMapPageLoaded = false
        hasRenderedLocation = false

        binding.familyLocationStatusText.text = getString(
            R.string.family_map_error_prefix,
            message
        )
        binding.familyLocationStatusBadgeText.text = getString(R.string.family_pending_status)
        // "awaiting_signal" is not one of the cases in applyStatusStyle, so the badge gets the
        // neutral colors.
        applyStatusStyle(binding.familyLocationStatusBadgeText, "awaiting_signal")
        binding.familyLocationAccuracyText.text = getString(R.string.family_map_unavailable)
        binding.familyLocationBatteryText.text = ""
        binding.familyLocationUpdatedText.text = ""
        binding.familyLocationProviderText.text = ""
        binding.familyMapView.visibility = android.view.View.GONE
        binding.familyMapPlaceholderText.visibility = android.view.View.VISIBLE
        binding.familyMapPlaceholderText.text = getString(R.string.family_map_unavailable)
        binding.familyMapView.loadUrl("about:blank")
        binding.familyLocationOpenMapButton.visibility = android.view.View.GONE
        binding.familyHistoryContainer.removeAllViews()
        binding.familyHistoryContainer.addView(createHistoryPlaceholder())
    }

    private fun createHistoryPlaceholder(): TextView {
        // Built in code for both the empty-history and the error state. The textSize setter takes
        // sp, while setPadding takes raw pixels.
        return TextView(requireContext()).apply {
            text = getString(R.string.family_history_empty)
            setTextColor(ContextCompat.getColor(context, R.color.fluxs_muted))
            textSize = 14f
            setPadding(0, 16, 0, 0)
        }
    }

    /**
     * The pt parameter is written longitude first, with six decimals and a dot separator whatever
     * the device locale. For example, latitude 10.5 and longitude 20.25 give
     * pt=20.250000,10.500000.
     */
    private fun buildExternalMapUrl(latitude: Double?, longitude: Double?): String? {
        if (latitude == null || longitude == null) {
            return null
        }

        return String.format(
            Locale.US,
            "https://yandex.ru/maps/?pt=%.6f,%.6f&z=16&l=map",
            longitude,
            latitude
        )
    }

    private fun buildCoordinatesLabel(latitude: Double, longitude: Double): String {
        // Formatted with Locale.US, so the decimal separator is always a dot. For example, 10.5
        // and 20.25 become "10.50000, 20.25000".
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude)
    }

    /**
     * Builds the page that hosts the map with the Yandex Maps JavaScript API. Config that arrives
     * before ymaps.ready is kept in pendingConfig and applied once the map exists. Each apply
     * clears the markers, draws a route line when there are two or more points, and marks the
     * route start, route end, current position and focused point. It then centers on the focused
     * point at zoom 18, or fits all markers, or centers on a single point at zoom 16.
     */
    private fun buildYandexMapHtml(apiKey: String, configJson: String): String {
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="utf-8" />
                <meta
                    name="viewport"
                    content="width=device-width, initial-scale=1.0, maximum-scale=5.0, user-scalable=yes"
                />
                <style>
                    html, body, #map {
                        height: 100%;
                        margin: 0;
                        padding: 0;
                        background: #edf3f8;
                        overflow: hidden;
                    }
                    body {
                        font-family: sans-serif;
                    }
                </style>
                <script src="${FluxsYandexMapKit.buildScriptUrl(apiKey)}" type="text/javascript"></script>
            </head>
            <body>
                <div id="map"></div>
                <script type="text/javascript">
                    const initialConfig = ${configJson};
                    let map = null;
                    let collection = null;
                    let pendingConfig = initialConfig;

                    function htmlEscape(value) {
                        return String(value || '')
                            .replace(/&/g, '&amp;')
                            .replace(/</g, '&lt;')
                            .replace(/>/g, '&gt;')
                            .replace(/"/g, '&quot;')
                            .replace(/'/g, '&#39;');
                    }

                    function makeBalloon(point) {
                        const title = point && point.title ? '<strong>' + htmlEscape(point.title) + '</strong>' : '';
                        const subtitle = point && point.subtitle ? '<div>' + htmlEscape(point.subtitle) + '</div>' : '';
                        return title + subtitle;
                    }

                    function getFirstPoint(config) {
                        const current = config && config.current ? config.current : null;
                        const focused = config && config.focused ? config.focused : null;
                        const route = config && Array.isArray(config.route) ? config.route : [];
                        return focused || current || route[route.length - 1] || { latitude: 55.751244, longitude: 37.618423 };
                    }

                    function ensureCollection() {
                        if (!collection) {
                            collection = new ymaps.GeoObjectCollection();
                            map.geoObjects.add(collection);
                        }
                        return collection;
                    }

                    function addPoint(target, point, preset) {
                        if (!point) {
                            return;
                        }

                        target.add(new ymaps.Placemark(
                            [point.latitude, point.longitude],
                            {
                                balloonContent: makeBalloon(point)
                            },
                            {
                                preset: preset
                            }
                        ));
                    }

                    function applyMapConfig(config) {
                        pendingConfig = config || {};
                        if (!map || !window.ymaps) {
                            return;
                        }

                        const current = pendingConfig.current;
                        const focused = pendingConfig.focused;
                        const route = Array.isArray(pendingConfig.route) ? pendingConfig.route : [];
                        const target = ensureCollection();
                        target.removeAll();

                        if (route.length > 1) {
                            target.add(new ymaps.Polyline(
                                route.map(function (point) {
                                    return [point.latitude, point.longitude];
                                }),
                                {},
                                {
                                    strokeColor: '#1faa5c',
                                    strokeWidth: 5,
                                    strokeOpacity: 0.92
                                }
                            ));
                        }

                        addPoint(target, route[0], 'islands#blueCircleDotIcon');
                        addPoint(target, route.length > 1 ? route[route.length - 1] : null, 'islands#greenCircleDotIcon');
                        addPoint(target, current, 'islands#redCircleDotIcon');

                        if (focused && (!current || focused.latitude !== current.latitude || focused.longitude !== current.longitude)) {
                            addPoint(target, focused, 'islands#orangeCircleDotIcon');
                        }

                        if (focused) {
                            map.setCenter([focused.latitude, focused.longitude], 18, {
                                checkZoomRange: true
                            });
                            return;
                        }

                        const bounds = target.getBounds();
                        if (bounds) {
                            map.setBounds(bounds, {
                                checkZoomRange: true,
                                zoomMargin: 24
                            });
                        } else if (current) {
                            map.setCenter([current.latitude, current.longitude], 16, {
                                checkZoomRange: true
                            });
                        } else if (route.length === 1) {
                            map.setCenter([route[0].latitude, route[0].longitude], 16, {
                                checkZoomRange: true
                            });
                        }
                    }

                    window.updateFluxsFamilyMap = function(config) {
                        applyMapConfig(config);
                    };

                    ymaps.ready(function () {
                        const firstPoint = getFirstPoint(initialConfig);
                        map = new ymaps.Map('map', {
                            center: [firstPoint.latitude, firstPoint.longitude],
                            zoom: initialConfig && initialConfig.focused ? 18 : 16,
                            controls: ['zoomControl']
                        }, {
                            suppressMapOpenBlock: true
                        });

                        map.behaviors.enable('drag');
                        map.behaviors.enable('multiTouch');
                        map.behaviors.enable('dblClickZoom');
                        map.behaviors.enable('scrollZoom');

                        applyMapConfig(pendingConfig);
                    });
                </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Only "active" and three failure states get special colors. Every other status, including an
     * empty one, gets the neutral badge colors.
     */
    private fun applyStatusStyle(statusView: TextView, rawStatus: String) {
        val backgroundColor: Int
        val textColor: Int

        when (rawStatus) {
            "active" -> {
                backgroundColor = R.color.fluxs_success
                textColor = R.color.white
            }

            "no_permission", "location_off", "app_deleted" -> {
                backgroundColor = R.color.fluxs_danger
                textColor = R.color.white
            }

            else -> {
                backgroundColor = R.color.fluxs_badge_bg
                textColor = R.color.fluxs_badge_text
            }
        }

        // The tint is set on the existing background, so the badge keeps its shape and only
        // changes color.
        statusView.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(), backgroundColor)
        )
        statusView.setTextColor(ContextCompat.getColor(requireContext(), textColor))
    }

    companion object {
        private const val mapBaseUrl = "https://api-maps.yandex.ru/"
        private const val defaultMapZoom = 16
        private const val focusedMapZoom = 18
        /**
         * The delay between silent refreshes, used both for the first post and for each re-post.
         */
        private const val refreshIntervalMs = 15_000L
    }
}
