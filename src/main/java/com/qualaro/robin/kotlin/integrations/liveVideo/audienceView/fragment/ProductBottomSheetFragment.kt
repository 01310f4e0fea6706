/*
 * Shows the product at index as a bottom sheet, with a radio button per variant and one action
 * button. Picking a variant runs choose, which asks LiveCartViewModel.loadProduct for the cart
 * item and sets item and inCart. The button's click reads that state: it either opens CartActivity
 * or adds the item and then runs choose again, so the button changes to view cart after a
 * successful add.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.core.model.LiveCartProduct
import com.fkjewellers.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.factory.CartViewModelFactory
import com.qualaro.robin.kotlin.data.model.response.liveVideo.Product
import com.qualaro.robin.kotlin.data.viewmodel.LiveCartViewModel
import com.qualaro.robin.kotlin.helper.AlertDialogHelper

/**
 * One product of the sale with its variants to choose from and an add-to-cart button. The
 * arguments come through the constructor, as for CartBottomSheetFragment; liveVideoId is taken
 * for the callers but not needed here.
 */
class ProductBottomSheetFragment(
    private val products: List<Product>,
    private val index: Int,
    private val buyNowEnabled: Boolean,
    private val campaignId: String?,
    liveVideoId: String,
    private val selectFirstVariant: Boolean,
    private val priceText: String,
    private val onClosed: () -> Unit
) : BottomSheetDialogFragment() {

    private var addToCartListener: (() -> Unit)? = null
    /**
     * Null until a variant is chosen; an add attempted before that is refused by addItemToCart,
     * which reports false.
     */
    private var item: LiveCartProduct? = null
    private var inCart = false

    /**
     * Lazy so that requireContext runs only once the fragment is attached.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, CartViewModelFactory(requireContext())).get(LiveCartViewModel::class.java)
    }

    fun setAddToCartListener(listener: () -> Unit) {
        addToCartListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_product_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any failure here, such as an index out of range, is logged and leaves the sheet partly
        // filled.
        try {
            val product = products[index]
            AlertDialogHelper.loadImage(view.findViewById(R.id.imgSheetProduct), product.image?.src ?: "", requireContext())
            view.findViewById<TextView>(R.id.tvSheetTitle).text = product.title
            view.findViewById<TextView>(R.id.tvSheetPrice).text = priceText
            val variantGroup = view.findViewById<RadioGroup>(R.id.rgSheetVariants)
            product.variants?.forEach { variant ->
                val choice = RadioButton(requireContext())
                choice.text = variant.title
                // A variant with a null title is chosen as "", which loadProduct does not match to
                // that variant, so item becomes null.
                choice.setOnClickListener { choose(variant.title ?: "") }
                variantGroup.addView(choice)
            }
            val button = view.findViewById<Button>(R.id.btnSheetAction)
            button.visibility = if (buyNowEnabled) View.VISIBLE else View.GONE
            button.setOnClickListener {
                if (inCart) {
                    startActivity(Intent(requireContext(), CartActivity::class.java))
                } else {
                    viewModel.addItemToCart(requireContext(), item, true, layoutInflater) { added ->
                        if (added) addToCartListener?.invoke()
                        // Runs after either result to refresh the button; after a successful add,
                        // the button turns to view cart.
                        choose(item?.variantTitle ?: "")
                    }
                }
            }
            // performClick checks the first radio button and runs its listener, which chooses that
            // variant; with no variants, getChildAt returns null and nothing is chosen.
            if (selectFirstVariant) variantGroup.getChildAt(0)?.performClick()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /** Builds the chosen variant's cart item and sets the button: add, sold out or view in cart. */
    private fun choose(variantTitle: String) {
        // Returns when there is no view, e.g. once the sheet's view is destroyed.
        val button = view?.findViewById<Button>(R.id.btnSheetAction) ?: return
        // The loading and error callbacks do nothing here; for a missing variant, item becomes
        // null and the button keeps its last state.
        item = viewModel.loadProduct(variantTitle, products[index], campaignId, {}, {}) { alreadyInCart, soldOut, _, _ ->
            inCart = alreadyInCart
            // Stays enabled when the variant is in the cart, so the cart can be opened, even if
            // the variant is sold out.
            button.isEnabled = inCart || !soldOut
            button.setText(
                when {
                    inCart -> R.string.str_live_video_view_cart
                    soldOut -> R.string.str_live_video_soldout
                    else -> R.string.str_add_to_cart
                }
            )
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClosed()
    }
}
