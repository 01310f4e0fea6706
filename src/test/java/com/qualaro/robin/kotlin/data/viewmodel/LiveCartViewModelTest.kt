/*
 * Exercises LiveCartViewModel on a Robolectric activity, using a product parsed by Gson that has
 * two variants. It checks the three flags that loadProduct reports and whether addItemToCart
 * accepts a variant. Every add goes through load(title) first, so the flags are refreshed on each
 * add.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.qualaro.robin.kotlin.data.model.response.liveVideo.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveCartViewModelTest {

    @Test
    fun loadProductDecidesAndAddItemToCartRefusesDuplicates() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val model = LiveCartViewModel(activity)
        // Variant S has one unit in stock and M has none, which is why M is reported sold out and
        // refused below.
        val product = Gson().fromJson(
            """{"id":"p","title":"Ring","variants":[{"id":"v1","title":"S","price":"10","inventory_quantity":1},
               {"id":"v2","title":"M","price":"12","inventory_quantity":0}]}""",
            Product::class.java
        )
        var flags = listOf<Boolean>()
        // Returns whatever loadProduct resolves for the title, so add can pass it straight to
        // addItemToCart. The campaign defaults to c1.
        fun load(title: String, campaign: String = "c1") =
            model.loadProduct(title, product, campaign, {}, {}) { inCart, soldOut, allStock, _ ->
                flags = listOf(inCart, soldOut, allStock)
            }
        var added: Boolean? = null
        fun add(title: String) = model.addItemToCart(activity, load(title), true, activity.layoutInflater) { added = it }

        load("S")
        assertEquals(listOf(false, false, false), flags)
        add("M")
        assertEquals(false, added)
        assertEquals(listOf(false, true, true), flags)
        add("S")
        assertEquals(true, added)
        @Suppress("DEPRECATION")
        assertEquals("S added to cart", (ShadowToast.getLatestToast().view as TextView).text.toString())
        // A second add of S under the same campaign is refused, and the reload now reports S as
        // already in the cart.
        add("S")
        assertEquals(false, added)
        assertEquals(listOf(true, false, true), flags)
        // Under campaign c2 the in-cart flag is false again, while the third flag stays true.
        load("S", "c2")
        assertEquals(listOf(false, false, true), flags)
        var error = false
        // An unknown variant title makes loadProduct return null and fires the error callback
        // instead.
        assertNull(model.loadProduct("XL", product, "c1", {}, { error = true }) { _, _, _, _ -> })
        assertEquals(true, error)
    }
}
