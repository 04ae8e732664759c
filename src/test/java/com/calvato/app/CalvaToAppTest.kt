/*
 * Robolectric tests that drive the real activity through Compose: navigation, place search,
 * favorites, history, and the mock-location service, started and stopped by hand. Two shadows
 * replace platform parts. QueryGeocoder returns up to seven made-up places and records how often
 * and on which thread it was called. RefusingLocationManager makes addTestProvider throw. Started
 * services do not run on their own, so tests take the recorded intent and feed it to a service
 * controller. Results arrive asynchronously, so UI waits poll the semantics tree for up to five
 * seconds.
 */
package com.calvato.app

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.calvato.app.data.entity.HistoryEntry
import com.calvato.app.service.MockLocationService
import com.calvato.app.ui.MainActivity
import com.calvato.app.ui.MapViewModel
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import java.lang.reflect.Proxy
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowToast

/** The device's geocoder, which Robolectric does not answer: up to 7 places named after the query. */
@Implements(Geocoder::class)
class QueryGeocoder {
    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> {
        lookups++
        onMainThread = Looper.myLooper() == Looper.getMainLooper()
        // For the query Golden Gate and maxResults of at least 7, this returns Golden Gate 1 at
        // 11.0, 21.0 through Golden Gate 7 at 17.0, 27.0.
        return (1..minOf(7, maxResults)).map { i ->
            Address(Locale.US).apply {
                latitude = 10.0 + i
                longitude = 20.0 + i
                setAddressLine(0, "$name $i")
            }
        }
    }

    companion object {
        var lookups = 0
        var onMainThread = false
    }
}

/** Android refusing the test provider, as it does when this is not the selected mock location app. */
@Implements(LocationManager::class)
class RefusingLocationManager : ShadowLocationManager() {
    /**
     * Every call throws, so MockLocationService.start takes its SecurityException branch.
     */
    @Implementation
    fun addTestProvider(
        name: String, requiresNetwork: Boolean, requiresSatellite: Boolean, requiresCell: Boolean,
        hasMonetaryCost: Boolean, supportsAltitude: Boolean, supportsSpeed: Boolean, supportsBearing: Boolean,
        powerRequirement: Int, accuracy: Int
    ): Unit = throw SecurityException("not the mock location app")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueryGeocoder::class])
class CalvaToAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read from the activity's ViewModelStore each time it is accessed.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MapViewModel::class.java]

    @Before
    fun supplyCameraUpdateFactory() {
        // Google Play services hands the map's camera factory its delegate; it is absent here.
        CameraUpdateFactory.zza(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICameraUpdateFactoryDelegate::class.java)) { _, _, _ ->
                ObjectWrapper.wrap(Any())
            } as ICameraUpdateFactoryDelegate
        )
        // The lookup counter is static, so it must be zeroed or counts from earlier tests carry
        // over.
        QueryGeocoder.lookups = 0
    }

    /**
     * Polls until at least one node shows the text; waitUntil throws after 5000 ms.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForNo(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun search(query: String) {
        // onNode fails unless exactly one node matches, so the search field must be the only text
        // input on screen.
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    /** Searches and picks the first result, whose point is 11.0, 21.0. */
    private fun selectPoint() {
        search("Golden Gate")
        // Result 1 comes from QueryGeocoder at 10+1, 20+1 and is shown with four decimals.
        waitFor("Golden Gate 1")
        rule.onNodeWithText("Golden Gate 1").performClick()
        waitFor("11.0000, 21.0000")
    }

    @Test
    fun startsFromManifestAndNavigates() {
        val app = rule.activity.application
        assertTrue(app is CalvaToApp)
        // Checks that the manifest's launcher entry points to MainActivity.
        assertEquals(
            MainActivity::class.java.name,
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        )
        rule.onNodeWithText("Search a place").assertExists()
        rule.onNodeWithText("Favorites").performClick()
        rule.onNodeWithText("No favorites yet").assertExists()
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("No history yet").assertExists()
        rule.onNodeWithText("Routes").performClick()
        rule.onNodeWithText("Coming soon").assertExists()
        rule.onNodeWithText("Map").performClick()
        rule.onNodeWithText("Start Mock Location").assertExists()
    }

    @Test
    fun searchListsAtMostFiveResultsAndBlankQueryClears() {
        search("Golden Gate")
        waitFor("Golden Gate 5")
        // A missing result 6 means at most five are shown, whether the request or the list sets
        // the limit.
        rule.onNodeWithText("Golden Gate 6").assertDoesNotExist()
        assertEquals(1, QueryGeocoder.lookups)
        // Geocoder calls block, so the lookup must not run on the main looper.
        assertFalse(QueryGeocoder.onMainThread)

        search("  ")
        waitForNo("Golden Gate 1")
        // A blank query clears the results without a new geocoder lookup.
        assertEquals(1, QueryGeocoder.lookups)
    }

    @Test
    fun pickingResultSelectsItsPointAndClearsSearch() {
        selectPoint()
        rule.onNodeWithText("Golden Gate 2").assertDoesNotExist()
        // The field no longer holds the query after a result is picked.
        rule.onNode(hasSetTextAction() and hasText("Golden Gate")).assertDoesNotExist()
        rule.onNodeWithText("Start Mock Location").assertIsEnabled()
    }

    @Test
    fun savedFavoriteIsListedAndDeleted() {
        selectPoint()
        rule.onNodeWithText("Save to Favorites").performClick()
        // Robolectric records toasts instead of showing them.
        assertEquals("Saved to favorites", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("Favorites").performClick()
        waitFor("11.0000, 21.0000")
        rule.onNodeWithContentDescription("Delete").performClick()
        waitFor("No favorites yet")
    }

    @Test
    fun startAndStopMocking() {
        selectPoint()
        rule.onNodeWithText("Start Mock Location").performClick()
        val app = shadowOf(rule.activity.application)
        // Robolectric only records startService calls, so the test takes the intent out and
        // delivers it itself.
        val start = app.nextStartedService
        assertEquals("com.calvato.app.START_MOCK", start.action)

        // Android hands the intent to the service.
        val controller = Robolectric.buildService(MockLocationService::class.java, start).create()
        // Runs onStartCommand with the START_MOCK intent, whose extras carry the point 11.0, 21.0.
        controller.startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertNotNull(service.lastForegroundNotification)
        assertTrue(MockLocationService.isRunning.value)
        assertEquals(11.0 to 21.0, MockLocationService.currentLocation.value)
        // The UI state follows the service asynchronously, so it is polled rather than read once.
        rule.waitUntil(5000) { viewModel.uiState.value.isMocking }
        assertEquals(11.0, viewModel.uiState.value.mockLatitude, 0.0)
        assertEquals(21.0, viewModel.uiState.value.mockLongitude, 0.0)
        waitFor("Stop Mock Location")

        rule.onNodeWithText("Stop Mock Location").performClick()
        val stop = app.nextStartedService
        assertEquals("com.calvato.app.STOP_MOCK", stop.action)
        // The same controller receives STOP_MOCK, as Android reuses a running service instance.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertFalse(MockLocationService.isRunning.value)
        waitFor("Start Mock Location")
    }

    @Test
    @Config(shadows = [RefusingLocationManager::class])
    fun refusedTestProviderStopsTheService() {
        val start = Intent(rule.activity, MockLocationService::class.java)
            .setAction("com.calvato.app.START_MOCK").putExtra("latitude", 1.0).putExtra("longitude", 2.0)
        val controller = Robolectric.buildService(MockLocationService::class.java, start).create()
        controller.startCommand(0, 1)
        // The refused path still calls stop, which ends the service without removing a provider.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(MockLocationService.isRunning.value)
    }

    @Test
    fun startedMockIsInHistoryUntilCleared() {
        selectPoint()
        rule.onNodeWithText("Start Mock Location").performClick()
        rule.onNodeWithText("History").performClick()
        // Starting a mock adds a history row, shown here with four decimals.
        waitFor("11.0000, 21.0000")
        rule.onNodeWithText("Clear").performClick()
        waitFor("No history yet")
    }

    @Test
    fun recentHistoryIsNewestFirst() = runBlocking {
        val dao = (rule.activity.application as CalvaToApp).database.historyDao()
        // Inserted out of order to show that the sort uses the timestamp, not the insertion id.
        dao.insert(HistoryEntry(lat = 1.0, lng = 1.0, timestamp = 1000))
        dao.insert(HistoryEntry(lat = 3.0, lng = 3.0, timestamp = 3000))
        dao.insert(HistoryEntry(lat = 2.0, lng = 2.0, timestamp = 2000))
        assertEquals(listOf(3000L, 2000L, 1000L), dao.getRecent().first().map { it.timestamp })
    }
}
