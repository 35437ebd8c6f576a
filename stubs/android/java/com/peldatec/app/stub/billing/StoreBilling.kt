// Stand-in for the app-store billing service, which no registry serves. It takes no money and
// answers every purchase as unpaid; only a test's own call to setPaidForTest makes it answer paid.
// VIP itself still comes only from the server's is_vip. For development and tests only.
package com.peldatec.app.stub.billing

import androidx.annotation.VisibleForTesting

object StoreBilling {

    @Volatile private var paid = false

    /** Answers whether the purchase was paid: always false unless a test said otherwise. */
    fun purchase(): Boolean = paid

    @VisibleForTesting
    fun setPaidForTest(value: Boolean) {
        paid = value
    }
}
