/*
 * Shows the sale's products up to the current one in rows of CartProductAdapter.Holder, with no
 * variant line and the remove control hidden.
 */
package com.qualaro.robin.kotlin.ui.live.audience.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fkjewellers.R
import com.qualaro.robin.kotlin.data.model.response.liveVideo.Product
import com.qualaro.robin.kotlin.ui.liveVideo.cart.adapter.CartProductAdapter

/** Lists the products that went live in the sale (0..currentIndex); a tap gives its index. */
class ProductAdapter(
    private val products: List<Product>,
    private val context: Context,
    private val currentIndex: Int,
    private val onDarkBackground: Boolean,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<CartProductAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CartProductAdapter.Holder(LayoutInflater.from(context).inflate(R.layout.item_live_product, parent, false))

    override fun onBindViewHolder(holder: CartProductAdapter.Holder, position: Int) {
        val product = products[position]
        holder.bind(product.image?.src, product.title, null, product.price, onDarkBackground)
        holder.remove.visibility = View.GONE
        holder.itemView.setOnClickListener { onClick(position) }
    }

    /**
     * Example: currentIndex 2 with 5 products gives 3 rows, currentIndex 9 gives 5, and
     * currentIndex -1 or lower gives 0.
     */
    override fun getItemCount() = minOf(currentIndex + 1, products.size).coerceAtLeast(0)
}
