// Stand-in for Google Play's billing, which is not here: every purchase flow it starts ends unpaid,
// reported to the app's purchase listener as BILLING_UNAVAILABLE. Completed purchases reach the
// app only through PurchaseResultProvider.onPurchasesUpdated, which a test may call itself.
package billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

class BillingRepository(private val purchases: PurchaseResultProvider = PurchaseResultProvider()) {
    /**
     * productId appears only in the debug message.
     */
    fun launchBillingFlow(activity: Activity?, productId: String) {
        val unpaid = BillingResult.newBuilder()
            .setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
            .setDebugMessage("Google Play billing is not available for $productId")
            .build()
        // The null purchase list and a code other than OK reach onPurchaseFailed, never
        // onPurchaseCompleted.
        purchases.onPurchasesUpdated(unpaid, null)
    }
}
