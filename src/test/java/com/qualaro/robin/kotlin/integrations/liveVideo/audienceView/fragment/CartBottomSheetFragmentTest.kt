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
        val activity = Robolectric.buildActivity(CartActivity::class.java).setup().get()
        val helper = DatabaseHelper(activity)
        addRow(helper, "a", "c1")
        addRow(helper, "b", "c1")
        addRow(helper, "x", "c2")
        var removed = 0
        val sheet = CartBottomSheetFragment("c1") { removed++ }
        sheet.show(activity.supportFragmentManager, "cart")
        idle()
        val view = sheet.requireView()
        val list = view.findViewById<RecyclerView>(R.id.rvLiveVideoCartList)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llMakePayment).visibility)

        list.clickRemove(0)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(1, removed)
        list.clickRemove(0)
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rlEmptyCartLayout).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.rlListOfProduct).visibility)
        assertEquals(1, TableHelper.getLiveCartProducts(helper, null).size)

        view.findViewById<View>(R.id.tvMakePayment).performClick()
        assertEquals(CartActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        view.findViewById<View>(R.id.tvSoldOutView).performClick()
        idle()
        assertFalse(sheet.isAdded)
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
