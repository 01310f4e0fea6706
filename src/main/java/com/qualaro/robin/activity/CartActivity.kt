/*
 * Shows every cart row from the local database in a vertical list, with the empty label visible
 * only when there are no rows. Removing a row deletes it by id and then rebuilds the list from the
 * database.
 */
package com.qualaro.robin.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.data.helper.DatabaseHelper
import app.core.data.helper.TableHelper
import com.fkjewellers.R
import com.qualaro.robin.kotlin.ui.liveVideo.cart.adapter.CartProductAdapter

/** The cart screen: every cart row, of all campaigns, each with its remove control. */
class CartActivity : AppCompatActivity() {
    private lateinit var helper: DatabaseHelper
    private lateinit var adapter: CartProductAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        helper = DatabaseHelper(this)
        adapter = CartProductAdapter(this, false) { product ->
            TableHelper.deleteLiveCartProduct(product)
            showCart()
        }
        val list = findViewById<RecyclerView>(R.id.rvCart)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        showCart()
    }

    private fun showCart() {
        // A null filter reads the rows of every filter, in insertion order.
        val products = TableHelper.getLiveCartProducts(helper, null)
        adapter.updateItems(products)
        findViewById<View>(R.id.tvCartEmpty).visibility = if (products.isEmpty()) View.VISIBLE else View.GONE
    }
}
