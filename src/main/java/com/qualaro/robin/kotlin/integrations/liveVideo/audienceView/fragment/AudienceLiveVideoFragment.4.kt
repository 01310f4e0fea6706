package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.annotation.SuppressLint
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.core.data.local.CartDatabaseUtils
import app.core.data.local.LocalDatabase
import app.core.model.ChatMessage
import com.fkjewellers.R
import com.qualaro.robin.kotlin.data.model.response.liveVideo.LiveVideoResponse
import com.qualaro.robin.kotlin.data.model.response.liveVideo.Product
import com.qualaro.robin.kotlin.ui.adapter.liveVideo.cart.CartProductAdapter
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.customWidget.animation.ViewAnimation
import com.qualaro.robin.kotlin.utils.KeyboardUtil
import com.qualaro.robin.kotlin.utils.SwipeTouchListener
import com.qualaro.robin.kotlin.exceptionHandler
import com.qualaro.utils.StringTranslator
import com.qualaro.utils.PriceFormatter
import io.agora.rtc.RtcEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {

    private var isChatEnabled = true
    private var isCartEnabled = true
    private var campaignId: String? = null
    private var liveVideoId: String = ""
    private var chatBroadcastId: String = ""
    private var rtcEngine: RtcEngine? = null
    private var isLyChatShown = false
    private var lastIndex: Int = 0
    private var currentIndex: Int? = null
    private var liveVideoResponse: LiveVideoResponse? = null
    private var cartProductAdapter: CartProductAdapter? = null
    private var chatView: LocalDatabase? = null

    private var floatValues: ArrayList<Float> = ArrayList()

    private var minPrice: Float? = null
    private var maxPrice: Float? = null
    private var priceRangeText: String? = null

    private var minPriceText: String? = null
    private var maxPriceText: String? = null
    private var messageList: List<ChatMessage> = ArrayList()

    private fun initVisibleHangingButton() {
        try {
            // The try only covers starting the coroutine. Failures inside the launched block are
            // not caught by it.
            CoroutineScope(Dispatchers.Main).launch {
                // Stops if the fragment is no longer attached to a context before any view work.
                context ?: return@launch
                delay(100)
                view?.findViewById<ConstraintLayout>(R.id.clPrice)?.visibility = View.VISIBLE
                ViewAnimation.fadeIn(view?.findViewById<ConstraintLayout>(R.id.clPrice)!!)
                (view?.findViewById<CustomTextView>(R.id.tvLiveProductCount))?.text = "${getSessionId()}"
                // While the comments panel and chat are open, the other panels are left as they
                // are.
                if (view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown && isChatVisible()) return@launch
                // A session id of 0 hides the product list and shows only buy, cart and comments.
                // Any other id also shows products, the chat list and the chat box.
                when (getSessionId()!!) {
                    0 -> {
                        (view?.findViewById<LinearLayoutCompat>(R.id.llProducts))?.visibility = View.GONE
                        (view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart))?.visibility = View.VISIBLE
                        ViewAnimation.fadeIn(view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)!!)
                        (view?.findViewById<LinearLayoutCompat>(R.id.llCart))?.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                        (view?.findViewById<LinearLayoutCompat>(R.id.llComments))?.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                    }
                    else -> {
                        (view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart))?.visibility = View.VISIBLE
                        ViewAnimation.fadeIn(view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)!!)
                        (view?.findViewById<LinearLayoutCompat>(R.id.llCart))?.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                        (view?.findViewById<LinearLayoutCompat>(R.id.llProducts))?.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!)
                        (view?.findViewById<LinearLayoutCompat>(R.id.llComments))?.visibility = View.VISIBLE
                        (view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat))?.visibility = View.VISIBLE
                        (view?.findViewById<LinearLayoutCompat>(R.id.llChatBox))?.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                    }
                }
            }
        } catch (e: Exception) {
            exceptionHandler.handle(e, true)
        }
    }

    private fun leaveChannel() {
        try {
            // Any failure here, including a missing engine, is reported instead of thrown.
            rtcEngine!!.leaveChannel()
        } catch (e: Exception) {
            exceptionHandler.handle(e, true)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupSwipeListener(view: View, index: Int) {
        try {
            // Checks run in order, so the first match wins. A closing swipe with comments open
            // hides the keyboard and chat. A switching swipe moves to this index when the buy
            // panel is shown, or when only comments are shown and products and cart are hidden.
            view.setOnTouchListener(SwipeTouchListener(requireActivity()) { _, _, closeSwipe, switchSwipe ->
                if ((this@AudienceLiveVideoFragment.view?.findViewById<ConstraintLayout>(R.id.clComments)) != null && this@AudienceLiveVideoFragment.view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown && closeSwipe) {
                    KeyboardUtil.hide(requireActivity())
                    hideChat()
                } else if ((this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart))!!.isShown && switchSwipe) {
                    updateCurrentIndex(index)
                } else if (switchSwipe && this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!.isShown && !this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!.isShown && !this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!.isShown) {
                    updateCurrentIndex(index)
                }
            })
        } catch (e: Exception) {
            exceptionHandler.handle(e, true)
        }
    }

    private fun updatePriceRange(response: LiveVideoResponse): String {
        try {
            // The list is rebuilt from scratch for the product at currentIndex, so prices from an
            // earlier product never mix in.
            floatValues.clear()
            for (variant in response.data!!.products!![currentIndex!!]!!.variants!!) {
                val priceAsFloat = variant!!.price!!.toFloat()
                floatValues.add(priceAsFloat)
                // Min and max are recomputed after each price, so after the loop they cover every
                // variant. For example, prices 10, 25 and 15 give min 10 and max 25, shown as "10
                // - 25" after formatting.
                minPrice = floatValues.minOrNull()
                maxPrice = floatValues.maxOrNull()
            }
            minPriceText = PriceFormatter.format(minPrice)
            maxPriceText = PriceFormatter.format(maxPrice)
            priceRangeText = "$minPriceText - $maxPriceText"
            // When all variants share one price, the label says "price" at 16sp. Otherwise it says
            // "price range" at 14sp.
            if (minPrice == maxPrice) {
                (view?.findViewById<CustomTextView>(R.id.tvTextPrice))?.textSize = 16F

                (view?.findViewById<CustomTextView>(R.id.tvTextPrice))?.text = StringTranslator.translate("livevideo_page_label_price", resources.getString(R.string.str_price))
                (view?.findViewById<CustomTextView>(R.id.tvPriceRange))?.text = PriceFormatter.format(minPrice)
            } else {
                (view?.findViewById<CustomTextView>(R.id.tvTextPrice))?.textSize = 14F

                (view?.findViewById<CustomTextView>(R.id.tvTextPrice))?.text = StringTranslator.translate("livevideo_page_label_price_range", resources.getString(R.string.price_range))
                (view?.findViewById<CustomTextView>(R.id.tvPriceRange))?.text = priceRangeText
            }
        } catch (e: Exception) {
            exceptionHandler.handle(e, true)
        }
        // A single price when all variants cost the same, otherwise the range
        return if (minPrice?.equals(other = maxPrice) == true) {
            minPriceText!!
        } else {
            priceRangeText ?: ""

        }
    }

    private fun updateCartCount() {
        // The cart count is filtered by the current campaign id.
        val jsonObject = JSONObject()
        jsonObject.put("campaign_id", campaignId)
        val map = CartDatabaseUtils.toQueryString(jsonObject)
        if ((view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount)) != null) {
            (view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text =
                    CartDatabaseUtils.getCartCount(chatView, map).toString()
            // Pulses the cart icon only for a positive count that differs from the last pulsed
            // count.
            if ((view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text.toString().toInt() > 0 && (view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text.toString().toInt() != lastCartCount!!) {
                lastCartCount = (view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text.toString().toInt()

                ViewAnimation.pulse(view?.findViewById<AppCompatImageView>(R.id.imgCartBag)!!)

            }
        }
    }

    /**
     * Last cart count that triggered a pulse, so an unchanged count does not animate again.
     */
    private var lastCartCount: Int? = null

    /**
     * Buy, view-in-cart and sold-out labels are exclusive. Each state shows exactly one of them.
     */
    private fun showBuyState() {
        (view?.findViewById<CustomTextView>(R.id.tvBuyProduct))?.visibility = View.VISIBLE
        (view?.findViewById<CustomTextView>(R.id.tvViewInCart))?.visibility = View.GONE
        (view?.findViewById<CustomTextView>(R.id.tvSoldProduct))?.visibility = View.GONE
    }

    private fun showProductSheet(products: List<Product>?, buyNowEnabled: Boolean, selectedVariantTitle: String, inWishlist: Boolean, channelName: String) {
        // The sheet opens on the product at currentIndex. Its callback resets the live state, with
        // any failure reported rather than thrown.
        val sheet = ProductBottomSheetFragment(products!!, currentIndex!!, buyNowEnabled, selectedVariantTitle, liveVideoId, inWishlist, channelName) {
            try {
                resetLiveState()
            } catch (e: Exception) {
                exceptionHandler.handle(e, true)
            }
        }
        sheet.show(requireActivity().supportFragmentManager, sheet.tag)
        // Adding to cart from the sheet switches this screen to the cart state.
        sheet.setAddToCartListener {
            showCartState()
        }
    }


    private fun showSoldOutState() {
        (view?.findViewById<CustomTextView>(R.id.tvViewInCart))?.visibility = View.GONE
        (view?.findViewById<CustomTextView>(R.id.tvBuyProduct))?.visibility = View.GONE
        (view?.findViewById<CustomTextView>(R.id.tvSoldProduct))?.visibility = View.VISIBLE
    }


}
