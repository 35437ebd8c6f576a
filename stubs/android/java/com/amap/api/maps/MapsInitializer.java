// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps;

import android.content.Context;

/** Keeps the privacy flags the app reports; nothing else reads them. */
public final class MapsInitializer {
    public static volatile boolean privacyShown;
    public static volatile boolean privacyContained;
    public static volatile boolean privacyAgreed;

    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown;
        privacyContained = contained;
    }

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }
}
