package com.peldatec.app

import android.app.Application
import com.amap.api.maps.MapsInitializer

object AmapInit {

    @Volatile private var initialized = false

    /**
     * Initializes the AMap (Gaode) SDK privacy settings.
     * Safe to call multiple times (idempotent).
     *
     * @param app The Application instance.
     * @param privacyAgreed Whether the user has accepted the privacy policy.
     */
    fun ensureInitialized(app: Application, privacyAgreed: Boolean) {
        // The volatile read lets repeat calls skip the lock once setup has run.
        if (initialized) return
        synchronized(this) {
            // Rechecked under the lock so concurrent first callers run the SDK calls once;
            // privacyAgreed from later calls is ignored.
            if (initialized) return
            MapsInitializer.updatePrivacyShow(app, true, true)
            MapsInitializer.updatePrivacyAgree(app, privacyAgreed)
            initialized = true
        }
    }
}
