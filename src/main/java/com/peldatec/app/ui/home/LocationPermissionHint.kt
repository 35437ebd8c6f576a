package com.peldatec.app.ui.home

import androidx.compose.material3.SnackbarHostState

/** 位置权限被拒绝时的提示。 */
internal suspend fun showLocationPermissionHint(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("允许位置权限后可显示附近天气")
}
