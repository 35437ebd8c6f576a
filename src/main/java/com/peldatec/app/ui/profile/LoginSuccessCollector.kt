package com.peldatec.app.ui.profile

import kotlinx.coroutines.flow.FlowCollector

/** Calls [onSuccess] for each emitted success event. */
private class LoginSuccessCollector(
    private val onSuccess: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { onSuccess() }
}
