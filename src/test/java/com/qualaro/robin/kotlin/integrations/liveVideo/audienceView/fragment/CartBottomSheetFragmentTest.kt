package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.data.helper.DatabaseHelper
import app.core.data.helper.TableHelper
import app.core.model.LiveCartProduct
import com.fkjewellers.R
import com.qualaro.robin.activity.CartActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CartBottomSheetFragmentTest {

    private fun addRow(helper: DatabaseHelper, variant: String, campaign: String) {
        val row = LiveCartProduct()
        row.variantId = variant
        row.title = variant
        row.quantity = 1
        row.customAttr = TableHelper.toCustomAttrString(JSONObject().put("campaign_id", campaign))
        TableHelper.addLiveCartProduct(helper, row)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun RecyclerView.clickRemove(position: Int) {
        measure(0, 0)
        layout(0, 0, 1000, 1000)
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.imgRemove).performClick()
    }

    @Test
    fun listsThisCampaignsCartAndRemovesItems() {
        val controller = Robolectric.buildActivity(CartActivity::class.java).setup()
        val helper = DatabaseHelper(controller.get())
        addRow(helper, "a", "c1")
        addRow(helper, "b", "c1")
        addRow(helper, "x", "c2")
        var removed = 0
        val sheet = CartBottomSheetFragment("c1") { removed++ }
        sheet.show(controller.get().supportFragmentManager, "cart")
        idle()
        var list = sheet.requireView().findViewById<RecyclerView>(R.id.rvLiveVideoCartList)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.llMakePayment).visibility)
        list.clickRemove(0)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(1, removed)

        // Recreated by the system (e.g. on rotation), the sheet still lists this campaign's cart.
        controller.recreate()
        idle()
        val restored = controller.get().supportFragmentManager.findFragmentByTag("cart") as CartBottomSheetFragment
        val view = restored.requireView()
        list = view.findViewById(R.id.rvLiveVideoCartList)
        assertEquals(1, list.adapter!!.itemCount)
        list.clickRemove(0)
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rlEmptyCartLayout).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.rlListOfProduct).visibility)
        assertEquals(1, TableHelper.getLiveCartProducts(helper, null).size)

        view.findViewById<View>(R.id.tvMakePayment).performClick()
        assertEquals(CartActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        view.findViewById<View>(R.id.tvSoldOutView).performClick()
        idle()
        assertFalse(restored.isAdded)
    }

    @Test
    fun cartScreenListsTheWholeCart() {
        val helper = DatabaseHelper(Robolectric.buildActivity(CartActivity::class.java).get())
        addRow(helper, "a", "c1")
        addRow(helper, "x", "c2")
        val activity = Robolectric.buildActivity(CartActivity::class.java).setup().get()
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvCart).adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvCartEmpty).visibility)
    }
}
