/*
 * Checks PrefsManager against Robolectric's SharedPreferences. Favourites and fishing marks must
 * persist across instances, and a comma-separated favourites value must be migrated. Clearing the
 * session must spare favourites, and cached JSON keys must be listed without their storage prefix.
 */
package com.peldatec.app.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.peldatec.app.data.model.FishingMark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test fun favouritesAndMarksSurviveANewInstance() {
        val prefs = PrefsManager_Factory.newInstance(ctx)
        // An id that holds a comma comes back whole after reloading, so favourites are not stored
        // as plain comma-separated text.
        prefs.favoriteIds = listOf("a,b", "mark_1")
        prefs.fishingMarks = listOf(FishingMark("1", "礁石", 30.0, 122.0))
        val again = PrefsManager_Factory.newInstance(ctx)
        assertEquals(listOf("a,b", "mark_1"), again.favoriteIds)
        assertEquals("礁石", again.fishingMarks.single().name)
    }

    @Test fun legacyCsvFavouritesMigrateToJson() {
        // Writes the old format straight into the tide_prefs file. The empty entry between the
        // commas is dropped on reading, and the old key is removed.
        ctx.getSharedPreferences("tide_prefs", 0).edit().putString("favorite_ids", "s1,,s2").commit()
        assertEquals(listOf("s1", "s2"), PrefsManager_Factory.newInstance(ctx).favoriteIds)
        assertNull(ctx.getSharedPreferences("tide_prefs", 0).getString("favorite_ids", null))
    }

    @Test fun clearAuthAndThe401Signal() {
        val prefs = PrefsManager_Factory.newInstance(ctx)
        prefs.token = "t"; prefs.isVipUser = true; prefs.nickname = "钓友"
        prefs.favoriteIds = listOf("s1")
        val before = prefs.unauthorizedSignal.value
        prefs.mark401()
        // mark401 raises the signal by exactly one, so each call gives observers a new value.
        assertEquals(before + 1, prefs.unauthorizedSignal.value)
        prefs.clearAuth()
        assertNull(prefs.token); assertFalse(prefs.isVipUser); assertEquals("", prefs.nickname)
        assertEquals(listOf("s1"), prefs.favoriteIds)
    }

    @Test fun jsonCacheKeysAreListedWithoutPrefix() {
        val prefs = PrefsManager_Factory.newInstance(ctx)
        prefs.setCachedJson("td_1", "{}")
        prefs.token = "not a cache key"
        // Only keys set through setCachedJson are listed; the token stored in the same prefs is
        // not.
        assertEquals(listOf("td_1"), prefs.getAllCacheKeys())
        prefs.removeCachedJson("td_1")
        assertNull(prefs.getCachedJson("td_1"))
    }
}
