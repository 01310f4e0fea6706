/*
 * Keeps its own copy of the cart rows, replaced as a whole through updateItems, and binds each row
 * through Holder, which ProductAdapter uses too. A tap on a row's remove icon only passes that row
 * to onRemove; the list here changes only on the next updateItems.
 */
package com.qualaro.robin.kotlin.ui.liveVideo.cart.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.model.LiveCartProduct
import com.fkjewellers.R
import com.qualaro.robin.kotlin.helper.AlertDialogHelper
import com.qualaro.utils.PriceFormatter

/** Lists cart rows with a remove control; onDarkBackground gives light text over the video. */
class CartProductAdapter(
    private val context: Context,
    private val onDarkBackground: Boolean,
    private val onRemove: (LiveCartProduct) -> Unit
) : RecyclerView.Adapter<CartProductAdapter.Holder>() {
    /**
     * A copy, so changes to the caller's list reach the adapter only through updateItems.
     */
    private val items = ArrayList<LiveCartProduct>()

    fun updateItems(items: List<LiveCartProduct>) {
        this.items.clear()
        this.items.addAll(items)
        // Redraws every row, since the whole list may differ.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_live_product, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.bind(item.imageUrl, item.title, item.variantTitle, item.price, onDarkBackground)
        holder.remove.visibility = View.VISIBLE
        holder.remove.setOnClickListener { onRemove(item) }
    }

    override fun getItemCount() = items.size

    /** A row of item_live_product, also used by the list of products that went live. */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Public because each adapter sets its visibility; it is shown for cart rows only.
         */
        val remove: ImageView = itemView.findViewById(R.id.imgRemove)
        private val image: ImageView = itemView.findViewById(R.id.imgProduct)
        private val title: TextView = itemView.findViewById(R.id.tvProductTitle)
        private val variant: TextView = itemView.findViewById(R.id.tvProductVariant)
        private val price: TextView = itemView.findViewById(R.id.tvProductPrice)

        fun bind(imageUrl: String?, title: String?, variant: String?, price: String?, onDarkBackground: Boolean) {
            AlertDialogHelper.loadImage(image, imageUrl ?: "", itemView.context)
            this.title.text = title
            this.variant.text = variant
            // Hidden only for null; an empty string still leaves an empty visible line.
            this.variant.visibility = if (variant == null) View.GONE else View.VISIBLE
            // The text price is parsed first, so with symbol S and 2 decimal places "1100" shows
            // as S1,100.00, while null or unparsable text clears the price.
            this.price.text = PriceFormatter.format(price?.toFloatOrNull())
            val color = if (onDarkBackground) Color.WHITE else Color.BLACK
            listOf(this.title, this.variant, this.price).forEach { it.setTextColor(color) }
        }
    }
}
