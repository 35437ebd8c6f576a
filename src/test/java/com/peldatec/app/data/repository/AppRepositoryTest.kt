/*
 * Drives an AppRepository built on a TestGraph against the test server. It covers stations loading
 * at start, favourites and a full list of ten, and the login prompt raised by a third fishing mark
 * while logged out. It also covers marks pulled from the cloud after login. Work runs on
 * background threads, so state is polled with waitFor.
 */
package com.peldatec.app.data.repository

import android.app.Application
import com.peldatec.app.TestGraph
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppRepositoryTest {
    private val g = TestGraph()
    private val repo = g.appRepo

    @Test fun stationsLoadAtStartAndFavouritesResolveFromThem() {
        // Stations load once the repository exists; the test makes no request for them.
        waitFor(what = "stations") { repo.allStations.value.isNotEmpty() }
        val s = repo.allStations.value.first()
        repo.toggleFavorite(s)
        waitFor(what = "favourite") { repo.favorites.value == listOf(s) }
        // Searching at a station's own coordinates puts that station first.
        val near = repo.computeNearby(s.latitude, s.longitude)
        assertEquals(s.id, near.first().tideStation?.id)
        repo.toggleFavorite(s)
        waitFor(what = "removal") { repo.favorites.value.isEmpty() }
    }

    @Test fun atTheCapNoFavouriteIsAddedAndNoDownloadStarts() {
        // The ten ids are written before the repository is built, so it starts already full.
        g.prefs.favoriteIds = (1..10).map { "s$it" }
        g.prefs.userDeletedSatelliteIds = setOf("gs_extra")
        val r = AppRepository_Factory.newInstance(g.prefs, g.authRepo, g.apiRepo, g.offline)
        r.addFavorite(TideStation("extra", "Extra", latitude = 30.0, longitude = 122.0))
        assertEquals(10, r.favoriteIds.value.size)
        // The entry is still in userDeletedSatelliteIds, which the test takes as the sign that no
        // satellite download began for the refused station.
        assertTrue("gs_extra" in g.prefs.userDeletedSatelliteIds)
    }

    @Test fun theMarkThatAskedForALoginIsKeptUntilCommitted() {
        repo.addFishingMark(FishingMark("1", "一", 30.0, 122.0))
        repo.addFishingMark(FishingMark("2", "二", 30.1, 122.0))
        repo.addFishingMark(FishingMark("3", "三", 30.2, 122.0))
        // The third mark, added while logged out, raises the login prompt and is held back instead
        // of saved.
        assertTrue(repo.showMarkLogin.value)
        assertEquals(2, repo.fishingMarks.value.size)
        repo.dismissMarkLogin()
        assertFalse(repo.showMarkLogin.value)
        // Dismissing only hides the prompt, and the held mark is still there to commit. Committing
        // it also adds mark_ plus its id to the favourites.
        repo.commitPendingMark()
        assertEquals(listOf("1", "2", "3"), repo.fishingMarks.value.map { it.id })
        assertTrue("mark_3" in repo.favoriteIds.value)
        repo.renameFishingMark("3", "三号")
        assertEquals("三号", g.prefs.fishingMarks.last().name)
        repo.removeFishingMark(repo.fishingMarks.value.last())
        assertFalse("mark_3" in repo.favoriteIds.value)
    }

    @Test fun marksPulledFromTheCloudAfterLoginReachTheFavourites() = runBlocking {
        val phone = "13900000042"
        // Another device of the same account saved a mark in the cloud.
        val other = TestGraph()
        other.authRepo.sendOtp(phone)
        other.authRepo.verifyOtp(phone, g.server.lastOtp(phone))
        other.apiRepo.syncUserMarks(listOf(FishingMark("cloud1", "云端", 29.0, 121.0)))
        // Drops the other graph's session, so this graph's login below starts from a logged-out
        // state.
        other.prefs.clearAuth()

        g.authRepo.sendOtp(phone)
        g.authRepo.verifyOtp(phone, g.server.lastOtp(phone))
        // Nothing on this graph asks for marks; the login alone brings the cloud mark into the
        // favourites.
        waitFor(what = "cloud mark") { "mark_cloud1" in repo.favoriteIds.value }
        assertEquals("云端", repo.favorites.value.single { it.id == "mark_cloud1" }.name)
    }
}
