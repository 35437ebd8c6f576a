package com.peldatec.app.ui.profile

import kotlinx.coroutines.flow.FlowCollector

/** Calls [onSuccess] for each emitted success event. */
private class AccountLoginSuccessCollector(
    private val onSuccess: () -> Unit,
) : FlowCollector<Unit> {
    /**
     * Value carries no data; every emission, repeats included, calls onSuccess.
     */
    override suspend fun emit(value: Unit) { onSuccess() }
}
