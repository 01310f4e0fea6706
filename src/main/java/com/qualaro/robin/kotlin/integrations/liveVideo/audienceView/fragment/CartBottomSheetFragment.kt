/*
 * Shows a bottom sheet listing the live cart products saved locally for one campaign, where the
 * user can remove items, open the cart screen or close the sheet. onViewCreated creates the
 * database helper, then setupViews binds the payment button through the view model, sets the
 * translated texts and loads the list. onResume and each removal reload the list. Products are
 * looked up and deleted through TableHelper, using a JSON filter that holds the campaign id. Each
 * step logs its errors instead of throwing them, and the empty-cart layout replaces the list
 * whenever no products are found.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.data.helper.DatabaseHelper
import app.core.data.helper.TableHelper
import app.core.model.LiveCartProduct
import com.fkjewellers.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.factory.CartViewModelFactory
import com.qualaro.robin.kotlin.data.viewmodel.LiveCartViewModel
import com.qualaro.robin.kotlin.ui.liveVideo.cart.adapter.CartProductAdapter
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.utils.StringTranslator
import org.json.JSONObject

/**
 * The campaign id is also kept in the arguments (the callback is not), so the id is restored if
 * the system recreates the fragment.
 */
class CartBottomSheetFragment(
    campaignId: String?,
    private val onProductRemovedFromCart: (String) -> Unit
) : BottomSheetDialogFragment(), LifecycleObserver {

    /** Used when the system recreates the sheet; the saved arguments then bring the campaign id back. */
    constructor() : this(null, {})

    init {
        arguments = Bundle().apply { putString("campaign_id", campaignId) }
    }

    /**
     * Read from the arguments on every access instead of being cached, so after recreation it
     * returns whatever the restored bundle holds.
     */
    private val campaignId: String? get() = arguments?.getString("campaign_id")

    /**
     * Null until onViewCreated. It is passed to every product lookup.
     */
    private var databaseHelper: DatabaseHelper? = null
    private var cartAdapter: CartProductAdapter? = null
    /**
     * Replaced whole on each load. It starts empty, so the empty-state check still has a value if
     * the first load throws.
     */
    private var cartProducts: MutableList<LiveCartProduct> = arrayListOf()

    /**
     * Built on first access, which is bindPaymentButton during onViewCreated, so the fragment is
     * attached and requireContext succeeds. The view model is scoped to this fragment.
     */
    private val viewModel by lazy {
        val factory = CartViewModelFactory(requireContext())
        ViewModelProvider(this, factory).get(LiveCartViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cart_bottom_sheet, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before setupViews, because populateCartList reads products through this
        // helper.
        databaseHelper = DatabaseHelper(requireContext())
        setupViews()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog already exists by this point in the lifecycle, so its window can take the
        // enter and exit animation style.
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
    }

    /**
     * Called from onViewCreated, so view is non-null here. The payment button is bound first and
     * sits outside any try block.
     */
    fun setupViews() {
        bindPaymentButton()
        applyTexts()
        populateCartList()

        view?.findViewById<ConstraintLayout>(R.id.clDownArrow)?.setOnClickListener {
            dismiss()
        }
    }

    private fun bindPaymentButton() {
        // Both non-null assertions throw if there is no view or no button, and nothing here
        // catches that.
        viewModel.setupPaymentButton(view!!.findViewById<LinearLayoutCompat>(R.id.llMakePayment)!!)
    }

    private fun applyTexts() {
        // The first failing lookup or translation skips all the texts after it, and the exception
        // is only logged.
        try {
            view?.findViewById<CustomTextView>(R.id.tvProductWentLive)?.text =
                StringTranslator.translate(
                    "livevideo_page_label_cart_title",
                    resources.getString(R.string.label_live_video_product_in_cart)
                )
            view?.findViewById<CustomTextView>(R.id.tvMakePayment)?.text = StringTranslator.translate(
                "livevideo_page_button_payment",
                resources.getString(R.string.str_live_video_make_payment)
            )
            view?.findViewById<CustomTextView>(R.id.tvEmptyCart)?.text = StringTranslator.translate(
                "livevideo_page_label_empty_cart_message",
                resources.getString(R.string.str_live_video_there_are_no_items_in_your_cart)
            )
            view?.findViewById<CustomTextView>(R.id.tvSoldOutView)?.text = StringTranslator.translate(
                "livevideo_page_button_watch_livesale",
                resources.getString(R.string.watch_live_sale)
            )
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    private fun populateCartList() {
        try {
            // The filter holds a single key. For example, campaign id "42" gives
            // {"campaign_id":"42"}, which toCustomAttrString turns into the string used for the
            // lookup.
            val customAttrs = JSONObject().apply {
                put("campaign_id", campaignId)
            }
            val customAttrString = TableHelper.toCustomAttrString(customAttrs)
            cartProducts = TableHelper.getLiveCartProducts(databaseHelper, customAttrString)


            view?.findViewById<RecyclerView>(R.id.rvLiveVideoCartList)?.apply {
                layoutManager = LinearLayoutManager(requireContext())

                // Each remove tap from the adapter comes back to removeProductFromCart with the
                // tapped product.
                cartAdapter = CartProductAdapter(requireContext(), false) { cartProduct ->
                    removeProductFromCart(cartProduct)
                }
                cartAdapter?.updateItems(cartProducts)
                adapter = cartAdapter
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }

        // Runs even when loading the list failed, so the layout and buttons are still set up
        try {
            // If the lookup above threw, cartProducts keeps its earlier value (empty on first
            // load), so the empty-cart layout is shown.
            if (cartProducts.isEmpty()) {
                view?.findViewById<RelativeLayout>(R.id.rlEmptyCartLayout)?.visibility =
                    View.VISIBLE
                view?.findViewById<RelativeLayout>(R.id.rlListOfProduct)?.visibility = View.GONE
            } else {
                view?.findViewById<RelativeLayout>(R.id.rlEmptyCartLayout)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.rlListOfProduct)?.visibility = View.VISIBLE
            }

            view?.findViewById<CustomTextView>(R.id.tvSoldOutView)?.setOnClickListener {
                dismiss()
            }

            view?.findViewById<CustomTextView>(R.id.tvMakePayment)?.setOnClickListener {
                // Opens the full cart screen while this sheet stays open.
                requireContext().startActivity(Intent(requireContext(), CartActivity::class.java))
            }

        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Runs the same query as populateCartList but reuses the existing adapter instead of
     * rebuilding the RecyclerView. It runs on resume and after each removal.
     */
    private fun refreshCartItems() {
        try {
            val customAttrs = JSONObject().apply {
                put("campaign_id", campaignId)
            }
            val customAttrString = TableHelper.toCustomAttrString(customAttrs)
            cartProducts = TableHelper.getLiveCartProducts(databaseHelper, customAttrString)
            // Depends on populateCartList having created the adapter. If it has not, the exception
            // is caught and logged, and the layout visibility stays as it was.
            cartAdapter!!.updateItems(cartProducts)
            if (cartProducts.isEmpty()) {
                view?.findViewById<RelativeLayout>(R.id.rlEmptyCartLayout)?.visibility =
                    View.VISIBLE
                view?.findViewById<RelativeLayout>(R.id.rlListOfProduct)?.visibility = View.GONE
            } else {
                view?.findViewById<RelativeLayout>(R.id.rlEmptyCartLayout)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.rlListOfProduct)?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Deletes first, then reloads so the list matches the database, then notifies the caller with
     * an empty string. If the delete throws, neither the reload nor the callback runs.
     */
    private fun removeProductFromCart(cartProduct: LiveCartProduct) {
        try {
            TableHelper.deleteLiveCartProduct(cartProduct)
            refreshCartItems()
            onProductRemovedFromCart.invoke("")
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this fragment as an observer of its own lifecycle.
        lifecycle.addObserver(this)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after the sheet first appears, so opening it queries the
        // products twice. Later resumes pick up changes made elsewhere, such as on the cart
        // screen.
        refreshCartItems()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
