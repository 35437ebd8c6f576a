package com.peldatec.app

import android.app.Application
import com.amap.api.maps.MapsInitializer

object AmapInit {

    @Volatile private var initialized = false
    @Volatile private var agreed = false

    /**
     * Initializes the AMap (Gaode) SDK privacy settings.
     * Safe to call multiple times: a later call passes a changed agreement on to the SDK.
     *
     * @param app The Application instance.
     * @param privacyAgreed Whether the user has accepted the privacy policy.
     */
    fun ensureInitialized(app: Application, privacyAgreed: Boolean) {
        // The volatile reads let repeat calls with the same agreement skip the lock.
        if (initialized && agreed == privacyAgreed) return
        synchronized(this) {
            // Rechecked under the lock so concurrent callers run the SDK calls once per agreement.
            if (initialized && agreed == privacyAgreed) return
            MapsInitializer.updatePrivacyShow(app, true, true)
            MapsInitializer.updatePrivacyAgree(app, privacyAgreed)
            agreed = privacyAgreed
            initialized = true
        }
    }
}
