package ai.syrizo.noise.reduction

import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val product = SkuDetails("premium_upgrade", "4,99 €", 4990000, "Full version")

    @Before
    fun emptyStore() = BillingClient.resetStore()

    private fun launch() = Robolectric.setupActivity(MainActivity::class.java).also { runUntil { true } }

    private fun MainActivity.unlock() = buttonViewUnlock.performClick().also { runUntil { true } }

    @Test
    fun buyingTheListedProductUnlocksForGood() {
        BillingClient.addProduct(product)
        val activity = launch()
        assertEquals(activity.getString(R.string.unlock_1, "4,99 €"), activity.buttonViewUnlock.text.toString())
        assertEquals(View.VISIBLE, activity.buttonViewUnlock.visibility)

        BillingClient.setNextFlowResponse(BillingClient.BillingResponse.OK)
        activity.unlock()
        assertEquals(activity.getString(R.string.ready), activity.textViewStatus.text.toString())
        assertEquals(View.GONE, activity.buttonViewUnlock.visibility)

        BillingClient.resetStore()
        assertEquals(activity.getString(R.string.ready), launch().textViewStatus.text.toString())
    }

    @Test
    fun aCancelledOrFailedPurchaseSaysSoAndOffersTheButtonAgain() {
        BillingClient.addProduct(product)
        val activity = launch()
        activity.unlock()
        assertEquals(activity.getString(R.string.purchase_canceled), activity.textViewStatus.text.toString())
        assertTrue(activity.buttonViewUnlock.isEnabled)

        BillingClient.setNextFlowResponse(BillingClient.BillingResponse.ITEM_UNAVAILABLE)
        activity.unlock()
        assertEquals(activity.getString(R.string.purchase_error, "Item Unavailable"), activity.textViewStatus.text.toString())
        assertTrue(activity.buttonViewUnlock.isEnabled)
    }

    @Test
    fun aPurchaseTheStoreHoldsUnlocksAtStart() {
        BillingClient.addPurchase(Purchase("premium_upgrade", "order-1"))
        val activity = launch()
        assertEquals(activity.getString(R.string.ready), activity.textViewStatus.text.toString())
        assertEquals(View.GONE, activity.buttonViewUnlock.visibility)
    }
}
