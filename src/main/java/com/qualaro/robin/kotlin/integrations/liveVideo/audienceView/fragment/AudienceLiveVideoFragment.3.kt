package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import app.common.resources.R
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.kotlin.data.model.response.liveVideo.LiveVideoResponse
import com.qualaro.robin.kotlin.customWidget.CustomEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.utils.KeyboardUtils
import com.qualaro.robin.kotlin.exceptionHandler
import app.common.model.CartItem
import android.content.Intent

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {

    private var channelId: String? = null
    private var channelName: String? = null
    private var liveVideoId: String = ""
    private var lastSelectedPosition: Int? = null

    private var chatEnabled: Boolean = true
    private var cartEnabled: Boolean = true
    private var chatPanelShown: Boolean = false

    private var currentIndex: Int? = null

    private var messages: MutableList<CartItem> = ArrayList()

    /** Binds the live video response to the overlay panes and wires their click handlers. */
    private fun setupViews(result: LiveVideoResponse) {
        // A throw anywhere in setup skips the rest, so later panes may stay without click
        // handlers. Exceptions inside listeners are caught per listener, where a try is present.
        try {
            observeIndex()

            updateProductSection(result)
            loadProducts(result)

            // ── Show chat panel while the comments pane is hidden ─────────
            val llComments = view?.findViewById<LinearLayoutCompat>(R.id.llComments)
            // isShown is false when the view or any ancestor is not visible. chatPanelShown keeps
            // the chat panel from being opened again here.
            if (llComments != null && !llComments.isShown && !chatPanelShown) {
                showChatPanel()
            }

            // ── Show appropriate overlay pane ─────────────────────────────
            val cartView = view?.findViewById<LinearLayoutCompat>(R.id.llCart)
            // An index of -1 means nothing is selected. Comments are opened only when the cart,
            // products and comments panes are all GONE; INVISIBLE does not count as hidden.
            if (currentIndex == -1 && cartView != null) {

                if (cartView.visibility == View.GONE) {
                    val llProducts = view?.findViewById<LinearLayoutCompat>(R.id.llProducts)
                    if (llProducts != null && llProducts.visibility == View.GONE) {

                        val llComments =
                            view?.findViewById<LinearLayoutCompat>(R.id.llComments)
                        if (llComments != null && llComments.visibility == View.GONE) {
                            showComments()
                        }
                    }
                }

            } else if ((currentIndex ?: throw NullPointerException()) !=
                (lastSelectedPosition ?: throw NullPointerException())
            ) {
                // Recorded so that a later setup with the same index skips the refresh.
                lastSelectedPosition = currentIndex
                refreshSelection()
            }

            // ── Buy / View Products button ────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvBuyProduct)?.setOnClickListener {
                try {
                    var productsPresented = false
                    // This local shadows the field currentIndex. It is read fresh on each tap, so
                    // a tap sees the selection at that moment.
                    val currentIndex = getSessionId(this)
                    // When the id is -1, the direct-add path is skipped and the product list is
                    // shown. A null id passes this check but throws below, so the handler runs
                    // instead of either path.
                    if (currentIndex == null || currentIndex != -1) {
                        val product = result.data?.products ?: throw NullPointerException()
                        val variantsSize =
                            (product[getSessionId(this) ?: throw NullPointerException()]
                                ?: throw NullPointerException()).variants
                                ?: throw NullPointerException()
                        // With exactly one variant there is nothing to choose, so the item goes
                        // straight to the cart and the product sheet is not opened.
                        if (variantsSize.size == 1) {
                            getCartViewModel(this)
                                .addItemToCart(
                                    requireContext(),
                                    getRtcSettings(),
                                    false,
                                    layoutInflater
                                ) { success: Boolean ->
                                    if (!success) {
                                        showCartState(this)
                                    }
                                    // Runs whether or not the add succeeded; only a failure also
                                    // shows the cart state.
                                    resetLiveState(this)
                                }
                            productsPresented = true
                        }
                    }

                    // Reached when the id is -1, or when the product has zero or several variants.
                    if (!productsPresented) {
                        showProducts(
                            this,
                            result.data?.products ?: throw NullPointerException(),
                            true,
                            getCampaignId2(),
                            false,
                            resolveMessage(this, result)
                        )
                    }
                } catch (e: Exception) {
                    exceptionHandler.handleException(e, true)
                }
            }

            // ── Tap product overlay → open product sheet ──────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.setOnClickListener {
                try {
                    // Ids of 0 or below, including the -1 "none" value, open nothing.
                    if ((getSessionId(this) ?: throw NullPointerException()) <= 0) return@setOnClickListener
                    showProducts(
                        this,
                        result.data?.products ?: throw NullPointerException(),
                        false, getCampaignId2(), false,
                        resolveMessage(this, result)
                    )
                } catch (e: Exception) {
                    exceptionHandler.handleException(e, true)
                }
            }

            // ── View items in cart ────────────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvViewInCart)?.setOnClickListener {
                try {
                    // The callback's campaignId is not used. It resets live state, then adds the
                    // product only if it has one variant, using the title of variant 0.
                    val cartSheet = CartBottomSheetFragment(getCampaignId2()) { campaignId: String ->
                        try {
                            resetLiveState(this)
                            val product = result.data?.products ?: throw NullPointerException()
                            val variants = (product[getSessionId(this) ?: throw NullPointerException()]
                                ?: throw NullPointerException()).variants
                                ?: throw NullPointerException()
                            if (variants.size == 1) {
                                addToCart(
                                    this,
                                    ((((result.data?.products ?: throw NullPointerException())[
                                        getSessionId(this) ?: throw NullPointerException()
                                    ] ?: throw NullPointerException()).variants
                                        ?: throw NullPointerException())[0]
                                        ?: throw NullPointerException()).title,
                                    (result.data?.products ?: throw NullPointerException())[
                                        getSessionId(this) ?: throw NullPointerException()
                                    ] ?: throw NullPointerException()
                                )
                            }
                        } catch (e: Exception) {
                            exceptionHandler.handleException(e, true)
                        }
                    }
                    // Uses the activity's fragment manager so the sheet is attached to the
                    // activity.
                    cartSheet.show(requireActivity().supportFragmentManager, cartSheet.tag)
                } catch (e: Exception) {
                    exceptionHandler.handleException(e, true)
                }
            }

            // ── Checkout button ───────────────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvCartCheckout)?.setOnClickListener {
                requireContext().startActivity(Intent(requireContext(), CartActivity::class.java))
            }

            // ── Close cart checkout ──────────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvCloseCartCheckout)
                ?.setOnClickListener {
                    requireActivity().onBackPressed()
                }

            // ── Cart overlay → open cart sheet ───────────────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.setOnClickListener {
                // Same flow as the "view in cart" button. Building and showing the sheet are not
                // wrapped in a try, so an exception there is not caught here.
                val cartSheet = CartBottomSheetFragment(getCampaignId2()) { campaignId: String ->
                    try {
                        resetLiveState(this)
                        val product = result.data?.products ?: throw NullPointerException()
                        val variants = (product[getSessionId(this) ?: throw NullPointerException()]
                            ?: throw NullPointerException()).variants
                            ?: throw NullPointerException()
                        if (variants.size == 1) {
                            addToCart(
                                this,
                                ((((result.data?.products ?: throw NullPointerException())[
                                    getSessionId(this) ?: throw NullPointerException()
                                ] ?: throw NullPointerException()).variants
                                    ?: throw NullPointerException())[0]
                                    ?: throw NullPointerException()).title,
                                (result.data?.products ?: throw NullPointerException())[
                                    getSessionId(this) ?: throw NullPointerException()
                                ] ?: throw NullPointerException()
                            )
                        }
                    } catch (e: Exception) {
                        exceptionHandler.handleException(e, true)
                    }
                }
                cartSheet.show(requireActivity().supportFragmentManager, cartSheet.tag)
            }

            // ── Comments overlay ──────────────────────────────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.setOnClickListener {
                // No try wraps this handler, so a null session id throws out of the click
                // callback.
                updateCurrentIndex(this, getSessionId(this) ?: throw NullPointerException())
            }

            // ── Emoji button ──────────────────────────────────────────────
            view?.findViewById<AppCompatImageView>(R.id.imgChatEmoji)?.setOnClickListener {
                // The keyboard is hidden first so it does not stay over the emoji pane. The
                // comment and emoji panes are swapped so only one shows at a time.
                KeyboardUtils.hideKeyboard(requireActivity())
                view?.findViewById<LinearLayoutCompat>(R.id.llChatComment)?.visibility =
                    View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llChatEmoji)?.visibility =
                    View.VISIBLE
            }

            // ── Comment button ────────────────────────────────────────────
            view?.findViewById<AppCompatImageView>(R.id.imgChatComment)
                ?.setOnClickListener {
                    view?.findViewById<LinearLayoutCompat>(R.id.llChatEmoji)?.visibility =
                        View.GONE
                    view?.findViewById<LinearLayoutCompat>(R.id.llChatComment)?.visibility =
                        View.VISIBLE
                }

            // ── Send chat message ────────────────────────────────────────
            view?.findViewById<AppCompatImageView>(R.id.imgEnter)?.setOnClickListener {
                try {
                    // If the edit text is not found, text is null and Kotlin's toString() on null
                    // yields the literal "null", which is then sent.
                    val message =
                        view?.findViewById<CustomEditText>(R.id.edChatComment)?.text.toString()

                    sendChatMessage(this, message)
                } catch (e: Exception) {
                    exceptionHandler.handleException(e, true)
                }
            }

            // ── Image + price tap → product sheet ────────────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llImageAndPriceRange)
                ?.setOnClickListener {
                    try {
                        val currentIndex = getSessionId(this)
                        if (currentIndex == null || currentIndex != -1) {
                            val product = result.data?.products ?: throw NullPointerException()
                            val variants =
                                (product[getSessionId(this) ?: throw NullPointerException()]
                                    ?: throw NullPointerException()).variants
                                    ?: throw NullPointerException()
                            // For a single variant, the fifth argument is true and the method
                            // returns, so the call below does not also run.
                            if (variants.size == 1) {
                                showProducts(
                                    this,
                                    result.data?.products ?: throw NullPointerException(),
                                    true, getCampaignId2(), true,
                                    resolveMessage(this, result)
                                )
                                return@setOnClickListener
                            }
                        }
                        // Reached for a -1 id, or when the variant count is not one.
                        showProducts(
                            this,
                            result.data?.products ?: throw NullPointerException(),
                            true, getCampaignId2(), false,
                            resolveMessage(this, result)
                        )
                    } catch (e: Exception) {
                        exceptionHandler.handleException(e, true)
                    }
                }

            view?.findViewById<LinearLayoutCompat>(R.id.llCartCheckout)?.setOnClickListener {
                // Same destination as the checkout button above, started through the fragment
                // rather than through the context.
                startActivity(Intent(requireContext(), CartActivity::class.java))
            }

        } catch (e: Exception) {
            exceptionHandler.handleException(e, true)
        }
    }
}
