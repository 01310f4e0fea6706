package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import com.fkjewellers.R
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.customWidget.ViewAnimationHelper
import com.qualaro.robin.kotlin.errorReporter
import com.qualaro.robin.kotlin.feature.liveVideo.audience.adapter.CartProductAdapter
import com.qualaro.utils.StringTranslator
import io.agora.rtc.RtcEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {

    /**
     * Runs setupCommentWatcher on every call, but does the rest only when a swipe-to-chat is
     * pending. Clearing the flag makes each pending request open the panel once.
     */
    private fun showChatPanel(swipeDirection: Int) {
        setupCommentWatcher()
        if (!swipeToChatPending) return

        chatVisible = true
        swipeToChatPending = false

        view?.findViewById<AppCompatImageView>(R.id.imgBackArrow)?.visibility = View.GONE
        view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility = View.GONE

        view?.findViewById<ConstraintLayout>(R.id.clComments)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayoutCompat>(R.id.llChatBox)?.visibility = View.VISIBLE

        // Needs the fragment's view to exist. With no view, the !! throws instead of being skipped
        // like the lookups above.
        ViewAnimationHelper.show(view?.findViewById<ConstraintLayout>(R.id.clComments)!!)

        // Briefly reveal the swipe indicators for the given direction, then hide them again
        CoroutineScope(Dispatchers.Main).launch {
            // -1 slides in only the comments indicator, 0 slides in cart and comments, and any
            // other value slides in cart, products and comments.
            when (swipeDirection) {
                -1 -> {
                    view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
                    view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
                    view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                    ViewAnimationHelper.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                }

                0 -> {
                    view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
                    view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                    ViewAnimationHelper.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                    ViewAnimationHelper.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                }

                else -> {
                    view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                    ViewAnimationHelper.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                    ViewAnimationHelper.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!)
                    ViewAnimationHelper.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                }
            }

            // The indicators stay visible for 500 ms. After that, all three are hidden whichever
            // were shown. If the view is gone by then, the null-safe lookups do nothing.
            delay(500)
            view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.GONE
        }

        // The swipe hint is shown only the first time the chat panel opens in this fragment
        // instance, because the flag is never set back to true here.
        if (chatSwipeEnabled) {
            chatSwipeEnabled = false
            showSwipeHint()
        }
    }

    /**
     * Each label passes a translation key along with the bundled string resource. If any lookup
     * throws, the error is reported, and the labels after the failing one keep their layout text.
     */
    private fun applyLocalizedLabels() {
        try {
            view?.findViewById<CustomTextView>(R.id.tvBuyProduct)?.text =
                StringTranslator.translate("livevideo_page_button_buy_now", resources.getString(R.string.str_buy_now))
            view?.findViewById<CustomTextView>(R.id.tvViewInCart)?.text =
                StringTranslator.translate(
                    "livevideo_page_button_view_cart",
                    resources.getString(R.string.str_live_video_view_cart)
                )
            view?.findViewById<CustomTextView>(R.id.tvSoldProduct)?.text =
                StringTranslator.translate(
                    "livevideo_page_button_out_of_stock",
                    resources.getString(R.string.str_live_video_soldout)
                )
            view?.findViewById<CustomTextView>(R.id.tvChatSwipeRight)?.text =
                StringTranslator.translate(
                    "livevideo_page_toast_msg_swipe_left",
                    resources.getString(R.string.label_live_video_swipe_right_to_buy)
                )
            view?.findViewById<CustomTextView>(R.id.tvOfflineCartProduct)?.text =
                StringTranslator.translate(
                    "livevideo_page_label_cart_title",
                    resources.getString(R.string.label_live_video_product_in_cart)
                )
            view?.findViewById<CustomTextView>(R.id.tvOfflineProduct)?.text =
                StringTranslator.translate(
                    "livevideo_page_label_product_list_title",
                    resources.getString(R.string.str_live_video_product_s_that_went_live_today)
                )
            view?.findViewById<CustomTextView>(R.id.tvCloseCartCheckout)?.text =
                StringTranslator.translate("livevideo_page_button_close", resources.getString(R.string.intercom_close))
            view?.findViewById<CustomTextView>(R.id.tvCartCheckout)?.text =
                StringTranslator.translate(
                    "livevideo_page_button_checkout_on_live_end",
                    resources.getString(R.string.str_live_video_checkout)
                )
        } catch (e: Exception) {
            errorReporter.report(e, true)
        }
    }

    private var productAdapter: CartProductAdapter? = null
    private var rtcEngine: RtcEngine? = null
    private var chatVisible = false
    private var channelName: String? = null
    private var agoraAppId = ""
    private var liveVideoId = ""
    /**
     * This is a one-shot flag that showChatPanel consumes before calling showSwipeHint.
     */
    private var chatSwipeEnabled = true
    private var firstLoad = true
    private var floatValues = ArrayList<Float>()
    private var productCount: Int? = 0
    private var sessionId: Int? = null
    /**
     * This must be true when showChatPanel is called, or that call stops after
     * setupCommentWatcher.
     */
    private var swipeToChatPending = false
}
