/*
 * Runs the audience side of a live video sale: it loads the live video through LiveCartViewModel,
 * joins its Agora channel as a viewer, and lays product, price, cart and chat controls over the
 * stream. onViewCreated calls setupView, which calls fetchLiveVideo; on success loadLiveVideo
 * stores the response, reads currentIndex and campaignId, starts the chat and viewer-count
 * observers and calls setupViews, whose updateProductSection calls showVideoAt to create the RTC
 * engine. A rise in the server's apiCallVersion makes fetchLiveVideoWithRetry reload the data and
 * run setupViews again. currentIndex is the shared state most methods branch on: -1 means no
 * product is presented, 0 hides the product list, and other values show it. When the host's stream
 * ends, initOfflineLiveVideo replaces the live controls with a cart list and a product list.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ui.dialog.CommentsDialog
import app.core.data.helper.DatabaseHelper
import app.core.data.helper.TableHelper
import app.core.model.LiveCartProduct
import app.shared.data.AppConfig
import app.shared.data.ChatMessage
import app.shared.model.User
import app.shared.modules.live.ui.adapter.ChatAdapter
import com.fkjewellers.R
import com.qualaro.integrations.agora.ui.view.VideoGridContainer
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.CustomEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.customWidget.animation.ViewAnimation
import com.qualaro.robin.kotlin.data.factory.CartViewModelFactory
import com.qualaro.robin.kotlin.data.model.response.liveVideo.LiveVideoResponse
import com.qualaro.robin.kotlin.data.model.response.liveVideo.Product
import com.qualaro.robin.kotlin.data.viewmodel.LiveCartViewModel
import com.qualaro.robin.kotlin.helper.AlertDialogHelper
import com.qualaro.robin.kotlin.logging.Logger
import com.qualaro.robin.kotlin.ui.live.audience.adapter.ProductAdapter
import com.qualaro.robin.kotlin.ui.liveVideo.cart.adapter.CartProductAdapter
import com.qualaro.robin.kotlin.utils.KeyboardUtils
import com.qualaro.robin.kotlin.utils.SwipeTouchListener
import com.qualaro.utils.PriceFormatter
import com.qualaro.utils.StringTranslator
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import java.util.ArrayList
import java.util.Calendar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Nearly every method wraps its work in try/catch and passes failures to
 * MyApplicationKt.logException. A failure partway through a method therefore logs and leaves the
 * views in whatever state they had reached.
 */
class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {

    private var channelId: String? = null
    private var channelName: String? = null
    private var liveVideoResponse: LiveVideoResponse? = null
    private var agoraAppId: String = ""
    /**
     * Index into response.data.products of the product being presented. It is copied from
     * liveVideo.currentIndex by loadLiveVideo and fetchLiveVideoWithRetry, and -1 means no
     * product. A null value is handled differently per method: some checks treat it as "not -1",
     * and the !! or ?: throw that follows then ends in a logged exception.
     */
    private var currentIndex: Int? = -1

    /**
     * The cart line that the buy button adds for a single-variant product. selectVariant replaces
     * it with the result of viewModel.loadProduct.
     */
    private var cartProduct: LiveCartProduct? = LiveCartProduct()

    private var cartEnabled = true
    private var chatEnabled = true

    /**
     * Consecutive failed loads in fetchLiveVideoWithRetry. It is reset to 0 on a successful
     * response or when the user taps retry in the failure dialog.
     */
    private var retryCount: Int = 0
    private var previousIndex: Int? = -1
    /**
     * Adapter of the offline cart list, created by initOfflineLiveVideo. While it is null,
     * refreshCartList still reads the cart rows but has no list to push them to.
     */
    private var cartAdapter: CartProductAdapter? = null
    private var liveTitle: String? = null
    /**
     * One-shot flag: showChatPanel clears it the first time it opens the panel, so showSwipeHint
     * runs at most once per fragment instance.
     */
    private var swipeHintEnabled: Boolean = true
    /** One-shot flag that initOfflineLiveVideo consumes before showing the sale-ended alert. */
    private var saleEndedAlertEnabled: Boolean = true
    /**
     * Rows most recently read from the cart table for the current campaign. refreshCartList
     * replaces the whole list on each call.
     */
    private var cartProducts: MutableList<LiveCartProduct> = ArrayList()
    /**
     * Scratch list for updatePriceRange, cleared and refilled with the presented product's variant
     * prices on each call.
     */
    private var variantPrices: ArrayList<Float> = arrayListOf()
    private var currentProgress: Float? = null

    /**
     * Created only by initRtc, and showVideoAt calls initRtc only while this is null, so at most
     * one engine exists at a time. onDestroy destroys it and sets it back to null.
     */
    private var rtcEngine: RtcEngine? = null
    /**
     * Created in onViewCreated and passed to TableHelper for cart reads, so cart counts and lists
     * need the view to have been created.
     */
    private var databaseHelper: DatabaseHelper? = null

    /**
     * Handle of the elapsed-time loop from startTimer. onDestroy cancels it only when agoraAppId
     * was read, which loadLiveVideo does before it starts the timer.
     */
    private var timerJob: Job? = null

    /** Parent of the coroutines below that load the product or refresh its controls; onDestroy cancels it. */
    private val fragmentJob = Job()

    /**
     * setupViews refreshes the product controls only when currentIndex differs from this value,
     * then stores the new index. Starting at -1 means the first non-negative index counts as a
     * change.
     */
    private var lastSelectedPosition: Int? = -1

    /**
     * Built on first use with requireContext(), so the first access has to happen while the
     * fragment is attached. ViewModelProvider(this) scopes the instance to this fragment.
     */
    private val viewModel by lazy {
        val liveCartViewModelProviderFactory = CartViewModelFactory(requireContext())
        ViewModelProvider(this, liveCartViewModelProviderFactory)[LiveCartViewModel::class.java]
    }

    private var startValue: Float? = null

    private var isAdapterConnected = false

    private var firstLoad = true
    private var productCount: Int? = 0
    /**
     * Set by requestChatPanel and consumed by showChatPanel. While it is false, showChatPanel only
     * installs the comment watcher and returns, which is what happens when setupViews calls it
     * directly.
     */
    private var swipeToChatPending = false
    private var chatBroadcastId: String = ""
    /**
     * minPrice and maxPrice, with their formatted texts below, hold the results of the latest
     * updatePriceRange call. Its return value reads them again, so values from an earlier call
     * remain visible when a later call fails partway.
     */
    private var minPrice: Float? = null
    private var maxPrice: Float? = null
    private var priceRangeText: String? = null

    private var minPriceText: String? = null
    private var maxPriceText: String? = null
    private var progress: Float? = null
    /**
     * The highest apiCallVersion seen so far, compared in observeApiCallVersion.
     */
    private var lastApiVersion: Int? = 0
    /**
     * Created on the first findCachedView call. It maps a view id to the view found for it and
     * keeps each entry once stored.
     */
    private var viewCache: HashMap<Int, View>? = null
    private var userId: String? = null
    private var velocityArray = ArrayList<Float>()
    private var isFirstLoad: Boolean = true
    private var commentsDialog: CommentsDialog? = null
    private var count: Int = 0
    /**
     * Set from response.data.id in loadLiveVideo and empty until then. It keys every view-model
     * call for chat, view counts, products and joining or leaving, and loadLiveVideo also uses it
     * as the Agora channel name.
     */
    var liveVideoId: String = ""
        private set
    /**
     * Read from liveVideo.campaignId. It is the filter for cart rows in updateCartCount and
     * refreshCartList, and it is passed to the product and cart sheets.
     */
    private var campaignId: String? = null
      /**
       * True while the chat panel is open: showChatPanel sets it and hideChat clears it.
       * showCommentsOption, onResume, refreshProductControls and setupViews check it so they don't
       * bring product controls back over an open chat.
       */
      var isChatVisible:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the fragment with its own lifecycle as a LifecycleObserver.
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audience_live_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Has to exist before setupView runs, because the cart reads started from the load path
        // pass it to TableHelper.
        databaseHelper = DatabaseHelper(requireContext())
        setupView()
    }

    /**
     * Returns null until loadLiveVideo has read the campaign id. Callers pass the result to
     * ProductBottomSheetFragment and CartBottomSheetFragment.
     */
    fun getCampaignId(): String? {
        return campaignId


    }

    /**
     * Also the retry action of both no-internet dialogs, so each retry applies the window flags
     * again, creates a new CommentsDialog, attaches the view model again and starts a fresh
     * fetchLiveVideo.
     */
    fun setupView() {
        try {
            // Keep the screen on and draw the video behind a transparent status bar
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            requireActivity().window.run {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                statusBarColor = Color.TRANSPARENT
            }
            commentsDialog = CommentsDialog(requireContext())
            requireView().findViewById<AppCompatImageView>(R.id.imgBackArrow)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        requireActivity().onBackPressed()
                    }
                })
            // The view model is attached before fetchLiveVideo, because the fetch and every later
            // observer go through it.
            viewModel.attach(this@AudienceLiveVideoFragment)
            fetchLiveVideo()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    // Shows the comments button in place of the product controls
    private fun showCommentsOption() {
        try {
            // The product controls give way to the comments button unless the chat panel is both
            // open and actually displayed. If either of those is false, the price, buy, cart and
            // product views are hidden.
            if (!requireView().findViewById<ConstraintLayout>(R.id.clComments).isShown || !isChatVisible) {
                view?.findViewById<ConstraintLayout>(R.id.clPrice)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                ViewAnimation.fadeIn(requireView().findViewById<LinearLayoutCompat>(R.id.llComments))
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Audio is turned off while the fragment is paused so the stream is silent in the background.
     * onResume turns it back on, and the channel itself is left joined.
     */
    override fun onPause() {
        try {
            super.onPause()
            rtcEngine?.disableAudio()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Resyncs the overlay with the current product after a pause, for example after returning from
     * CartActivity. If nothing is loaded yet, or no product is presented (-1), only the price
     * controls and the cart count are refreshed. A null index returns before either refresh. For a
     * presented product, one variant reselects it so the buy or in-cart state is reloaded.
     * Otherwise an open chat hides the overlay buttons, and without an open chat the buy button is
     * shown.
     */
    override fun onResume() {
        super.onResume()
        try {
            rtcEngine?.enableAudio()
            val response = liveVideoResponse
            if (response == null) {
                refreshProductControls()
                updateCartCount()
                return
            }
            val index = currentIndex ?: return
            if (index == -1) {
                refreshProductControls()
                updateCartCount()
                return
            }
            // An index outside the product list throws here. The catch below logs it, and the
            // refresh calls at the end are skipped.
            val product = response.data?.products?.get(index) ?: return
            val variants = product.variants ?: return
            when {
                variants.size == 1 -> selectVariant(variants[0].title, product)
                isChatVisible -> {
                    view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)
                        ?.setVisibility(View.GONE)
                    view?.findViewById<LinearLayoutCompat>(R.id.llCart)
                        ?.setVisibility(View.GONE)
                    view?.findViewById<LinearLayoutCompat>(R.id.llProducts)
                        ?.setVisibility(View.GONE)
                    view?.findViewById<LinearLayoutCompat>(R.id.llComments)
                        ?.setVisibility(View.GONE)
                }

                else -> {
                    view?.findViewById<CustomTextView>(R.id.tvBuyProduct)
                        ?.setVisibility(View.VISIBLE)
                    view?.findViewById<CustomTextView>(R.id.tvViewInCart)
                        ?.setVisibility(View.GONE)
                }
            }
            refreshProductControls()
            updateCartCount()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }


    /**
     * Public, and called from the swipe listener on a close swipe. It fades the comments pane out
     * at once and does the rest of the hiding after the animation delay.
     */
    fun hideChat() {
        try {
            isChatVisible = false
            ViewAnimation.fadeOut(requireView().findViewById<ConstraintLayout>(R.id.clComments))
            // This scope is not a child of fragmentJob, so onDestroy does not cancel it. The
            // view?. lookups inside simply do nothing once the view is gone.
            CoroutineScope(Dispatchers.Main).launch {
                // Hide the chat views once the hide animation has run
                delay(500L)
                view?.findViewById<View>(R.id.viewCommentBlink)?.visibility = View.GONE
                view?.findViewById<ConstraintLayout>(R.id.clComments)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llChatBox)?.visibility = View.GONE
                view?.findViewById<AppCompatImageView>(R.id.imgBackArrow)?.visibility =View.VISIBLE
                // The buy and cart bar comes back only when a product is presented. With -1 it
                // stays hidden, and updatePanelLayout shows just the comments button.
                if (currentIndex == -1) {
                    view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility =
                        View.GONE
                } else {
                    view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility =
                        View.VISIBLE
                }
                // The !! throws if currentIndex is null.
                updatePanelLayout(currentIndex!!)
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    //Loading live video
    private fun loadLiveVideo(liveVideoResponse: LiveVideoResponse) {
        // The order matters: liveVideoId, channelName, currentIndex and campaignId are set before
        // anything is started, because the chat, count and swipe setup and setupViews all read
        // them. A null field in the response throws at its !! and the catch logs it. Everything
        // after that point is then skipped, including video setup.
        try {
            this.liveVideoResponse = liveVideoResponse

            // Once this value is non-empty, onDestroy treats the Agora engine as something that
            // needs teardown.
            agoraAppId = liveVideoResponse.data!!.liveVideo!!.agoraAppid!!

            liveVideoId = liveVideoResponse.data!!.id!!
            // The audience joins the channel the host joins: the live video's id.
            channelName = liveVideoId

            currentIndex = liveVideoResponse.data!!.liveVideo!!.currentIndex!!
            campaignId = liveVideoResponse.data!!.liveVideo!!.campaignId!!


            // Joins the live video through the view model before the chat and viewer-count
            // observers are registered. onDestroy pairs this with leaveLiveVideo when the
            // real-time viewer count is enabled in AppConfig.
            viewModel.joinLiveVideo(liveVideoId)

            setupChat()
            applyLocalizedLabels()
            fetchChatCount()
            fetchRealTimeViewCount()
            // The swipe listener gets the index as it is now. Each swipe passes that same value to
            // requestChatPanel, even after a reload changes currentIndex.
            setupSwipeListener(requireView(), currentIndex!!)

            // setupViews reaches showVideoAt through updateProductSection, so the RTC engine is
            // created here on the first successful load.
            setupViews(liveVideoResponse)
            refreshProductControls()

            // startedAt is in seconds: startTimer multiplies it by 1000. Without it the label
            // shows a fixed "not started" string, and the count row stays as the layout defines
            // it.
            if (liveVideoResponse.data!!.liveVideo!!.startedAt != null){

                startTimer(liveVideoResponse.data!!.liveVideo!!.startedAt!!)
                view?.findViewById<LinearLayoutCompat>(R.id.llLiveCountTime)?.visibility = View.VISIBLE
            } else{
                requireView().findViewById<CustomTextView>(R.id.tvLiveTime).text = getString(R.string.str_live_video_start_timmer)
            }


            // When no product is presented, showVideoAt is asked again. It creates the engine only
            // if the earlier attempt left rtcEngine null.
            if (currentIndex == -1) {
                showVideoAt(requireView().findViewById<VideoGridContainer>(R.id.vgAudienceLayout), currentIndex!!)
            }


        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }

    }


    /**
     * fragmentJob is cancelled first, so pending product loads and control refreshes stop before
     * the engine is torn down. A fragment that never read an Agora app id skips the channel and
     * engine teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        fragmentJob.cancel()
        try {
            if (agoraAppId.isNotEmpty()) {
                leaveChannel()
                // RtcEngine.destroy() releases the SDK's engine instance. The field is cleared so
                // that showVideoAt would create a new engine.
                RtcEngine.destroy()
                rtcEngine = null
                timerJob?.cancel()
            }
            // Leaving is reported to the view model only when real-time viewer counts are enabled
            // in AppConfig, with the same liveVideoId used to join.
            if (AppConfig.liveVideoRealTimeViewerCountEnabled) {
                viewModel.leaveLiveVideo(liveVideoId)
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Switches the product button row to its in-cart state: the view-in-cart button is visible and
     * buy and sold-out are hidden. The lookups go through findCachedView, so the views found first
     * are reused.
     */
    private fun showCartState() {
        (findCachedView(R.id.tvViewInCart) as CustomTextView?)?.visibility =
            View.VISIBLE
        (findCachedView(R.id.tvBuyProduct) as CustomTextView?)?.visibility =
            View.GONE
        (findCachedView(R.id.tvSoldProduct) as CustomTextView?)?.visibility =
            View.GONE
    }

    /**
     * Shows the swipe-right hint and hides it three seconds later. The hiding coroutine is not
     * tied to fragmentJob.
     */
    private fun showSwipeHint() {
        (findCachedView(R.id.llSwipeRight) as LinearLayoutCompat?)?.visibility =
            View.VISIBLE
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Hide the swipe hint again after three seconds
                delay(3000)
                (findCachedView(R.id.llSwipeRight) as LinearLayoutCompat?)?.visibility =
                    View.GONE
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
            }
        }
    }

    /**
     * Asks the view model to refresh the product list. The callback writes the refreshed list back
     * into response.data.products, so handlers that read result.data.products later see it.
     * Example: with currentIndex 2 and product 2 having only the variant "Default",
     * selectVariant("Default", product 2) runs to reload its buy or in-cart state.
     */
    private fun loadProducts(response: LiveVideoResponse) {
        try {
            val products = response.data?.products ?: return
            viewModel.refreshProducts(liveVideoId, products) { products ->
                response.data?.products = products
                // The callback body has no try of its own. Its !! lookups rely on the refreshed
                // list still holding an entry with variants at currentIndex.
                if (currentIndex != -1) {
                    val variants = products[currentIndex!!]!!.variants
                    if (variants!!.size == 1) {
                        selectVariant(
                            variants[0]!!.title,
                            products[currentIndex!!]!!
                        )
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * setupViews calls this on every run, so each reload registers through the view model again.
     * The callback compares against lastApiVersion, which is shared by all registrations.
     */
    private fun observeApiCallVersion() {
        try {
            viewModel.observeApiCallVersion(liveVideoId) {
                // A reload happens only when the version rises above the stored value. Equal or
                // lower versions are ignored. Because lastApiVersion starts at 0, the first positive
                // version always reloads.
                if (it > lastApiVersion!!) {
                    lastApiVersion = it
                    fetchLiveVideoWithRetry()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * The reload path, started by a rise in apiCallVersion. On success it updates the response and
     * currentIndex and runs setupViews again, but not loadLiveVideo, so chat, the timer and the
     * RTC engine are not restarted. A response whose status is not "success" shows the no-live
     * alert, and its OK button closes the activity.
     */
    private fun fetchLiveVideoWithRetry() {
        if (MyApplicationKt.isNetworkAvailable())
            viewModel.getLiveVideo({ response ->
                try {
                    // The status is compared with equals, so a null status takes the alert branch
                    // instead of throwing.
                    if (response.status.equals("success")) {
                        retryCount = 0
                        liveVideoResponse = response
                        currentIndex =
                            liveVideoResponse!!.data!!.liveVideo!!.currentIndex!!
                        setupViews(liveVideoResponse!!)
                    } else {
                        AlertDialogHelper.showAlertDialog(
                            requireActivity(),
                            StringTranslator
                                .translate(
                                    "livevideo_page_alert_title_no_live",
                                    resources.getString(
                                        R.string.str_live_vide_sale_not_available_title
                                    )
                                ),
                            StringTranslator
                                .translate(
                                    "livevideo_page_alert_msg_no_live",
                                    resources.getString(R.string.str_live_vide_sale_not_available)
                                ),
                            resources.getString(R.string.ok_button_title)
                        ) {
                            requireActivity().finish()
                        }
                    }
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                }
            }, {
            try {
                // Retry up to three times before asking the user
                if (retryCount < 3) {
                    retryCount++
                    fetchLiveVideoWithRetry()
                } else {
                    AlertDialogHelper.showConfirmationDialog(
                        requireActivity(),
                        resources.getString(R.string.intercom_something_went_wrong_try_again),
                        resources.getString(R.string.retry),
                        resources.getString(R.string.ok_button_title),
                        {
                            retryCount = 0

                            fetchLiveVideoWithRetry()
                        },
                        {
                            requireActivity().finish()
                        })
                }
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
            }
        })
        else
            AlertDialogHelper.showNoInternetDialog(
                requireActivity()
            ) {
                // Without a network, the dialog's action runs setupView. That is the full initial
                // load through fetchLiveVideo, not this reload method.
                setupView()
            }
    }

    /**
     * Unlike fetchLiveVideoWithRetry, a failure here never retries automatically. It always asks
     * the user, and retry calls fetchLiveVideo again.
     */
    private fun fetchLiveVideo() {
        // A "success" response goes to loadLiveVideo, which does the full first-time setup. Any
        // other status shows the no-live alert, and its OK button closes the activity.
        if (MyApplicationKt.isNetworkAvailable())
            viewModel.getLiveVideo({ response ->
                try {
                    if (response.status.equals("success")) {
                        loadLiveVideo(response)
                    } else {
                        AlertDialogHelper.showAlertDialog(
                            requireActivity(),
                            StringTranslator
                                .translate("livevideo_page_alert_title_no_live", resources.getString(R.string.str_live_vide_sale_not_available_title)),
                            StringTranslator
                                .translate("livevideo_page_alert_msg_no_live", resources.getString(R.string.str_live_vide_sale_not_available)),
                            resources.getString(R.string.ok_button_title)
                        ) {
                            requireActivity().finish()
                        }
                    }
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                }
            }, {
            AlertDialogHelper.showConfirmationDialog(
                requireActivity(),
                resources.getString(R.string.intercom_something_went_wrong_try_again),
                resources.getString(R.string.retry),
                resources.getString(R.string.ok_button_title),
                { fetchLiveVideo() },
                { requireActivity().finish() }
            )
        })
        else AlertDialogHelper.showNoInternetDialog(
            requireActivity()
        ) {
            setupView()
        }
    }

    /** Binds the live video response to the overlay panes and wires their click handlers. */
    private fun setupViews(result: LiveVideoResponse) {
        try {
            // Registers for apiCallVersion before binding, so a version change during this load
            // can trigger fetchLiveVideoWithRetry.
            observeApiCallVersion()

            // updateProductSection and loadProducts can each call selectVariant for the same
            // single-variant product. Both launches run under fragmentJob and write cartProduct.
            updateProductSection(result)
            loadProducts(result)

            // ── Show chat panel while the comments pane is hidden ─────────
            val llComments = view?.findViewById<LinearLayoutCompat>(R.id.llComments)
            // isShown is false when the view or any ancestor is not visible. isChatVisible keeps
            // the chat panel from being opened again here.
            if (llComments != null && !llComments.isShown && !isChatVisible) {
                showChatPanel(currentIndex ?: -1)
            }

            // ── Show appropriate overlay pane ─────────────────────────────
            val cartView = view?.findViewById<LinearLayoutCompat>(R.id.llCart)
            // With no product presented, the comments button is the fallback. showCommentsOption
            // runs only when the cart, product and comments overlays are all GONE, so nothing is
            // shown twice.
            if (currentIndex == -1 && cartView != null) {

                if (cartView.visibility == View.GONE) {
                    val llProducts = view?.findViewById<LinearLayoutCompat>(R.id.llProducts)
                    if (llProducts != null && llProducts.visibility == View.GONE) {

                        val llComments =
                            view?.findViewById<LinearLayoutCompat>(R.id.llComments)
                        if (llComments != null && llComments.visibility == View.GONE) {
                            showCommentsOption()
                        }
                    }
                }

            } else if ((currentIndex ?: throw NullPointerException()) !=
                (lastSelectedPosition ?: throw NullPointerException())
            ) {
                // Reached only when the index changed since the last bind. A null currentIndex or
                // lastSelectedPosition throws just above, and the outer catch then skips all the
                // listener wiring below.
                lastSelectedPosition = currentIndex
                refreshProductControls()
            }

            // ── Buy / View Products button ────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvBuyProduct)?.setOnClickListener {
                // For a presented single-variant product, the buy tap adds cartProduct, the line
                // selectVariant loaded, without opening a sheet. For -1 or a product with several
                // variants, it opens the product sheet with buying enabled. A null index is
                // treated as presented and then fails at the ?: throw, which the catch logs.
                try {
                    var productsPresented = false
                    val currentIndex = this.currentIndex
                    if (currentIndex == null || currentIndex != -1) {
                        val products = result.data?.products ?: throw NullPointerException()
                        val variants =
                            (products[currentIndex ?: throw NullPointerException()]
                                ?: throw NullPointerException()).variants
                                ?: throw NullPointerException()
                        if (variants.size == 1) {
                            // After addItemToCart reports back, the view-in-cart state is shown
                            // when it reports false, and the cart count is refreshed in either
                            // case.
                            viewModel
                                .addItemToCart(
                                    requireContext(),
                                    cartProduct,
                                    false,
                                    layoutInflater
                                ) { success: Boolean ->
                                    if (!success) {
                                        showCartState()
                                    }
                                    updateCartCount()
                                }
                            productsPresented = true
                        }
                    }

                    // productsPresented is set only on the direct add-to-cart path. Every other
                    // path falls through to the product sheet.
                    if (!productsPresented) {
                        showProductSheet(
                            result.data?.products ?: throw NullPointerException(),
                            true,
                            getCampaignId(),
                            false,
                            updatePriceRange(result)
                        )
                    }
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                }
            }

            // ── Tap product overlay → open product sheet ──────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.setOnClickListener {
                try {
                    // Index 0 and -1 both return without opening the sheet. At 0
                    // refreshProductControls hides this overlay anyway.
                    if ((currentIndex ?: throw NullPointerException()) <= 0) return@setOnClickListener
                    showProductSheet(
                        result.data?.products ?: throw NullPointerException(),
                        false, getCampaignId(), false,
                        updatePriceRange(result)
                    )
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                }
            }

            // ── View items in cart ────────────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvViewInCart)?.setOnClickListener {
                try {
                    // When the cart sheet calls back, the cart count is reread and a
                    // single-variant product is reselected, so the button row matches the cart
                    // again. With currentIndex -1, products[-1] throws after the count update and
                    // the inner catch logs it.
                    val cartSheet = CartBottomSheetFragment(getCampaignId()) { campaignId: String ->
                        try {
                            updateCartCount()
                            val products = result.data?.products ?: throw NullPointerException()
                            val variants = (products[currentIndex ?: throw NullPointerException()]
                                ?: throw NullPointerException()).variants
                                ?: throw NullPointerException()
                            if (variants.size == 1) {
                                selectVariant(
                                    ((((result.data?.products ?: throw NullPointerException())[
                                        currentIndex ?: throw NullPointerException()
                                    ] ?: throw NullPointerException()).variants
                                        ?: throw NullPointerException())[0]
                                        ?: throw NullPointerException()).title,
                                    (result.data?.products ?: throw NullPointerException())[
                                        currentIndex ?: throw NullPointerException()
                                    ] ?: throw NullPointerException()
                                )
                            }
                        } catch (e: Exception) {
                            MyApplicationKt.logException(e, true)
                        }
                    }
                    cartSheet.show(requireActivity().supportFragmentManager, cartSheet.tag)
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                }
            }

            // ── Checkout button ───────────────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvCartCheckout)?.setOnClickListener {
                // Checkout opens CartActivity. When the user comes back, onResume refreshes the
                // cart count.
                requireContext().startActivity(Intent(requireContext(), CartActivity::class.java))
            }

            // ── Close cart checkout ──────────────────────────────────────
            view?.findViewById<CustomTextView>(R.id.tvCloseCartCheckout)
                ?.setOnClickListener {
                    requireActivity().onBackPressed()
                }

            // ── Cart overlay → open cart sheet ───────────────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.setOnClickListener {
                // Same flow as the view-in-cart button, started from the cart overlay. This
                // handler has no outer try, so a failure while creating or showing the sheet is
                // not caught here.
                val cartSheet = CartBottomSheetFragment(getCampaignId()) { campaignId: String ->
                    try {
                        updateCartCount()
                        val products = result.data?.products ?: throw NullPointerException()
                        val variants = (products[currentIndex ?: throw NullPointerException()]
                            ?: throw NullPointerException()).variants
                            ?: throw NullPointerException()
                        if (variants.size == 1) {
                            selectVariant(
                                ((((result.data?.products ?: throw NullPointerException())[
                                    currentIndex ?: throw NullPointerException()
                                ] ?: throw NullPointerException()).variants
                                    ?: throw NullPointerException())[0]
                                    ?: throw NullPointerException()).title,
                                (result.data?.products ?: throw NullPointerException())[
                                    currentIndex ?: throw NullPointerException()
                                ] ?: throw NullPointerException()
                            )
                        }
                    } catch (e: Exception) {
                        MyApplicationKt.logException(e, true)
                    }
                }
                cartSheet.show(requireActivity().supportFragmentManager, cartSheet.tag)
            }

            // ── Comments overlay ──────────────────────────────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.setOnClickListener {
                // No try wraps this handler, so a null current index throws out of the click
                // callback.
                requestChatPanel(currentIndex ?: throw NullPointerException())
            }

            // ── Emoji button ──────────────────────────────────────────────
            view?.findViewById<AppCompatImageView>(R.id.imgChatEmoji)?.setOnClickListener {
                // The emoji tap hides the keyboard and swaps the text row for the emoji row. The
                // comment button below swaps them back.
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
                    // The text is read at tap time. sendMessage clears the field only after a
                    // successful post is requested.
                    val message =
                        view?.findViewById<CustomEditText>(R.id.edChatComment)?.text.toString()

                    sendMessage(message)
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                }
            }

            // ── Image + price tap → product sheet ────────────────────────
            view?.findViewById<LinearLayoutCompat>(R.id.llImageAndPriceRange)
                ?.setOnClickListener {
                    // A tap on the image and price opens the product sheet with buying enabled.
                    // Only a presented single-variant product also passes selectFirstVariant =
                    // true. Example: index 3 with one variant opens the sheet with that variant
                    // chosen; index -1 or a multi-variant product opens it with nothing chosen.
                    try {
                        val currentIndex = this.currentIndex
                        if (currentIndex == null || currentIndex != -1) {
                            val products = result.data?.products ?: throw NullPointerException()
                            val variants =
                                (products[currentIndex ?: throw NullPointerException()]
                                    ?: throw NullPointerException()).variants
                                    ?: throw NullPointerException()
                            if (variants.size == 1) {
                                showProductSheet(
                                    result.data?.products ?: throw NullPointerException(),
                                    true, getCampaignId(), true,
                                    updatePriceRange(result)
                                )
                                return@setOnClickListener
                            }
                        }
                        // Reached for -1 and for products with several variants.
                        showProductSheet(
                            result.data?.products ?: throw NullPointerException(),
                            true, getCampaignId(), false,
                            updatePriceRange(result)
                        )
                    } catch (e: Exception) {
                        MyApplicationKt.logException(e, true)
                    }
                }

            // This button sits in the offline cart view that initOfflineLiveVideo shows. Like
            // tvCartCheckout, it opens CartActivity.
            view?.findViewById<LinearLayoutCompat>(R.id.llCartCheckout)?.setOnClickListener {
                startActivity(Intent(requireContext(), CartActivity::class.java))
            }

        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Shows the send icon only while the comment has non-blank text. showChatPanel calls this on
     * every run, so each call adds one more watcher. They all set the same two icons from the same
     * text, so the result matches a single watcher.
     */
    private fun setupCommentWatcher() {
        try {
            view?.findViewById<CustomEditText>(R.id.edChatComment)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Example: "hi" shows the send icon; "   " is not empty but is blank, so the
                    // emoji icon stays.
                    if (view?.findViewById<CustomEditText>(R.id.edChatComment)?.text!!.isNotEmpty()
                        && !view?.findViewById<CustomEditText>(R.id.edChatComment)?.text.isNullOrBlank()
                    ) {
                        view?.findViewById<AppCompatImageView>(R.id.imgChatEmoji)?.visibility = View.GONE
                        view?.findViewById<AppCompatImageView>(R.id.imgEnter)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<AppCompatImageView>(R.id.imgEnter)?.visibility = View.GONE
                        view?.findViewById<AppCompatImageView>(R.id.imgChatEmoji)?.visibility = View.VISIBLE

                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * createdAt is a Unix time in seconds. The loop runs on GlobalScope outside fragmentJob, and
     * only timerJob.cancel() in onDestroy stops it. Example: 3725 s elapsed gives 3725/3600 = 1
     * hour, 125/60 = 2 minutes and 3725 % 60 = 5 seconds, shown as "01:02:05".
     */
    private fun startTimer(createdAt: Long) {
      try {
          val calendar = Calendar.getInstance()
          // The factor of 1000 turns seconds into the milliseconds Calendar expects.
          calendar.timeInMillis = 1000 * createdAt

          val startDate = calendar.time
          // Ticks once a second and shows the time elapsed since the live video started
          timerJob = GlobalScope.launch {
              delay(0L)
              while (true) {
                  val elapsedSeconds = (System.currentTimeMillis() - startDate.time) / 1000
                  // GlobalScope.launch runs on the default dispatcher, so the label is written on
                  // the main thread.
                  withContext(Dispatchers.Main) {
                      view?.findViewById<CustomTextView>(R.id.tvLiveTime)?.text = String.format(
                          "%02d:%02d:%02d",
                          elapsedSeconds / 3600, elapsedSeconds % 3600 / 60, elapsedSeconds % 60
                      )
                  }
                  delay(1000L)
              }
          }
          // launch starts the coroutine at once, so this start() finds it already active.
          timerJob!!.start()
      } catch (e: Exception) {
          MyApplicationKt.logException(e, true)
      }

    }

    /**
     * Called by the offline cart adapter's remove callback that initOfflineLiveVideo installs.
     */
    private fun removeProductFromCart(product: LiveCartProduct) {
        try {
            // The product leaves the cart store first, so the refreshed list no longer shows it.
            TableHelper.deleteLiveCartProduct(product)
            refreshCartList()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Mirrors the chat message count. Counts up to 99 are shown as digits and 100 or more shows
     * the str_99_plus string, so 150 shows that string. While the comments pane is not shown, a
     * count above 0 starts the blink on viewCommentBlink and makes it visible.
     */
    private fun fetchChatCount() {
        try {
            viewModel.observeChatCount(liveVideoId) { count ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (context == null) return@launch
                    try {
                        // context is checked first, because getString here needs an attached
                        // fragment.
                        if (count < 100) view?.findViewById<CustomTextView>(R.id.tvChatCount)?.text =
                            count.toString() else
                            view?.findViewById<CustomTextView>(R.id.tvChatCount)?.text =
                            getString(R.string.str_99_plus)

                        // If clComments can't be found, this !! throws, and the catch skips the
                        // blink for this update.
                        val isCommentSectionVisible = view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown
                        if (!isCommentSectionVisible) {
                            if (count > 0) {
                                viewModel.startBlink(view?.findViewById<View>(R.id.viewCommentBlink)!!)
                                view?.findViewById<View>(R.id.viewCommentBlink)?.visibility = View.VISIBLE
                            }
                        }
                    } catch (e: Exception) {
                        MyApplicationKt.logException(e, true)
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Writes each viewer count the view model delivers straight into tvCount, on the main thread,
     * as long as that view exists.
     */
    private fun fetchRealTimeViewCount() {

        try {

            viewModel.observeViewCount(liveVideoId) { viewCount ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (view?.findViewById<CustomTextView>(R.id.tvCount) != null) {
                        view?.findViewById<CustomTextView>(R.id.tvCount)!!.text = viewCount
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }


    /**
     * Starts the video, then binds the presented product. The buy button is the default state, and
     * a single variant is reselected to get its real state. The price range and product image are
     * then bound. With no product list, or when detached, only the comments button is shown.
     */
    private fun updateProductSection(response: LiveVideoResponse) {

        // If the video container can't be found, no engine is created on this pass.
        var agoraContainer = view?.findViewById<VideoGridContainer>(R.id.vgAudienceLayout)

        agoraContainer?.let {
            showVideoAt(agoraContainer!!, currentIndex!!)
        }

        val data = response.data!!

        // A missing product list leaves the comments button as the only control, and the method
        // returns before any price or product binding.
        if (data.products == null || context == null) {
            view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.let { ViewAnimation.slideIn(it) }
            return
        }


        try {

            // products is known to be non-null at this point, so the !! on isNotEmpty() only
            // unwraps the nullable Boolean.
            if (response.data!!.products?.isNotEmpty()!!) {

                // A null index passes this check and then throws at currentIndex!! below. The
                // outer catch logs that and skips the comments check at the end.
                if (currentIndex == null || currentIndex!! != -1) {

                    view?.findViewById<CustomTextView>(R.id.tvBuyProduct)!!.visibility = View.VISIBLE
                    view?.findViewById<CustomTextView>(R.id.tvViewInCart)!!.visibility = View.GONE
                    view?.findViewById<CustomTextView>(R.id.tvSoldProduct)!!.visibility = View.GONE

                    // An index past the end of the list also throws here and is logged by the
                    // outer catch.
                    val reqProduct = response.data!!.products!![currentIndex!!]!!
                    if (reqProduct.variants!!.size == 1) {
                        val size = reqProduct.variants!![0]!!.title
                        selectVariant(size, reqProduct)
                    } else {

                        view?.findViewById<CustomTextView>(R.id.tvBuyProduct)!!.visibility = View.VISIBLE
                        view?.findViewById<CustomTextView>(R.id.tvViewInCart)!!.visibility = View.GONE

                    }

                    try {
                        if (response.data!!.products?.isNotEmpty()!!) {
                            // Called for its effect on tvTextPrice and tvPriceRange. The returned
                            // text is not used here.
                            updatePriceRange(response)

                            AlertDialogHelper.loadImage(
                                view?.findViewById<AppCompatImageView>(R.id.imgProductIcon)!!,
                                response.data!!.products!![currentIndex!!]!!.image!!.src!!, requireContext()
                            )
                        }

                    } catch (e1: Exception) {
                        MyApplicationKt.logException(e1, true)
                    }
                }
            }

            // An open comments pane keeps the buy and cart bar hidden, even though the product
            // state was just bound.
            if(view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown){
                view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)!!.visibility=View.GONE
            }

        } catch (e1: Exception) {
            MyApplicationKt.logException(e1, true)
        }
    }

    /**
     * Runs as a child of fragmentJob, so onDestroy cancels a refresh that is still pending. The
     * try covers only launching the coroutine; the body runs after the 100 ms delay, when the
     * response fields may have changed.
     */
    private fun refreshProductControls() {
        try {
            CoroutineScope(Dispatchers.Main).launch(fragmentJob) {
                // Stops if the fragment detached before the coroutine started.
                context ?: return@launch
                delay(100)
                view?.findViewById<ConstraintLayout>(R.id.clPrice)?.visibility = View.VISIBLE
                ViewAnimation.fadeIn(view?.findViewById<ConstraintLayout>(R.id.clPrice)!!)
                (view?.findViewById<CustomTextView>(R.id.tvLiveProductCount))?.text = "${currentIndex}"
                // An open, displayed chat keeps the overlay buttons hidden. Only the price block
                // above is updated.
                if (view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown && isChatVisible) return@launch
                // A current index of 0 hides the product list and shows only buy, cart and comments.
                // Any other id also shows products, the chat list and the chat box.
                when (currentIndex!!) {
                    // -1 takes the else branch, like every index other than 0.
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
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Called only from onDestroy. If the engine was never created, the !! throws and the catch
     * logs it.
     */
    private fun leaveChannel() {
        try {
            rtcEngine!!.leaveChannel()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Attached to the fragment's root view by loadLiveVideo. The checks run in order: a close
     * swipe while comments are shown hides the keyboard and closes the chat. A switch swipe while
     * the buy bar is shown opens the chat. A switch swipe while only the comments button is shown,
     * with products and cart hidden, also opens it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupSwipeListener(view: View, index: Int) {
        try {
            view.setOnTouchListener(SwipeTouchListener(requireActivity()) { _, _, closeSwipe, switchSwipe ->
                if ((this@AudienceLiveVideoFragment.view?.findViewById<ConstraintLayout>(R.id.clComments)) != null && this@AudienceLiveVideoFragment.view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown && closeSwipe) {
                    KeyboardUtils.hideKeyboard(requireActivity())
                    hideChat()
                } else if ((this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart))!!.isShown && switchSwipe) {
                    requestChatPanel(index)
                } else if (switchSwipe && this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!.isShown && !this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!.isShown && !this@AudienceLiveVideoFragment.view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!.isShown) {
                    // This branch covers the -1 layout, where showCommentsOption hides the buy bar
                    // and only the comments button remains.
                    requestChatPanel(index)
                }
            })
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Fills the price block for the presented product and returns the text for the product sheet.
     * Example: variant prices 10, 25, 10 give min 10 and max 25, the price-range label at 14sp and
     * "min - max" as formatted by PriceFormatter. With all prices at 10, it shows the single-price
     * label at 16sp and returns only the formatted 10.
     */
    private fun updatePriceRange(response: LiveVideoResponse): String {
        try {
            variantPrices.clear()
            for (variant in response.data!!.products!![currentIndex!!]!!.variants!!) {
                val priceAsFloat = variant!!.price!!.toFloat()
                variantPrices.add(priceAsFloat)
                // min and max are recomputed after each added price, and the values after the last
                // variant are the ones kept. With no variants the loop never runs, so both keep
                // the values from the previous call.
                minPrice = variantPrices.minOrNull()
                maxPrice = variantPrices.maxOrNull()
            }
            minPriceText = PriceFormatter.format(minPrice)
            maxPriceText = PriceFormatter.format(maxPrice)
            priceRangeText = "$minPriceText - $maxPriceText"
            // minPrice and maxPrice are Float?, so == compares their values; two nulls also count
            // as equal.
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
            MyApplicationKt.logException(e, true)
        }
        // A single price when all variants cost the same, otherwise the range
        return if (minPrice?.equals(other = maxPrice) == true) {
            minPriceText!!
        } else {
            priceRangeText ?: ""

        }
    }

    /**
     * Reads the number of cart rows for the campaign into the badge. It pulses the bag icon only
     * when the count is above 0 and differs from the last pulsed count. Example: 0 to 2 pulses, 2
     * to 2 does not, 2 to 3 pulses, and 3 to 0 does not, with lastCartCount still 3. This method
     * has no try; its callers shown here call it inside a try.
     */
    private fun updateCartCount() {
        val jsonObject = JSONObject()
        // Before loadLiveVideo has set campaignId, org.json's put with a null value removes the
        // key, so the filter object is empty.
        jsonObject.put("campaign_id", campaignId)
        val map = TableHelper.toCustomAttrString(jsonObject)
        if ((view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount)) != null) {
            (view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text =
                    TableHelper.getCartCount(databaseHelper, map).toString()
            if ((view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text.toString().toInt() > 0 && (view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text.toString().toInt() != lastCartCount) {
                lastCartCount = (view?.findViewById<CustomTextView>(R.id.tvLiveVideoCartCount))!!.text.toString().toInt()

                ViewAnimation.pulse(view?.findViewById<AppCompatImageView>(R.id.imgCartBag)!!)

            }
        }
    }

    /**
     * Last count that triggered the pulse in updateCartCount. It is null until the first pulse, so
     * the first positive count always pulses.
     */
    private var lastCartCount: Int? = null

    private fun showBuyState() {
        (view?.findViewById<CustomTextView>(R.id.tvBuyProduct))?.visibility = View.VISIBLE
        (view?.findViewById<CustomTextView>(R.id.tvViewInCart))?.visibility = View.GONE
        (view?.findViewById<CustomTextView>(R.id.tvSoldProduct))?.visibility = View.GONE
    }

    /**
     * Opens the product sheet at currentIndex. Its callback refreshes the cart badge, and its
     * add-to-cart listener switches the button row to view-in-cart. A null product list or index
     * throws at the !!, and every caller wraps this call in a try.
     */
    private fun showProductSheet(products: List<Product>?, buyNowEnabled: Boolean, campaignId: String?, selectFirstVariant: Boolean, priceText: String) {
        val sheet = ProductBottomSheetFragment(products!!, currentIndex!!, buyNowEnabled, campaignId, liveVideoId, selectFirstVariant, priceText) {
            try {
                updateCartCount()
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
            }
        }
        sheet.show(requireActivity().supportFragmentManager, sheet.tag)
        sheet.setAddToCartListener {
            showCartState()
        }
    }


    /**
     * Shows only the sold-out label. selectVariant chooses this state when the loaded product
     * reports sold out.
     */
    private fun showSoldOutState() {
        (view?.findViewById<CustomTextView>(R.id.tvViewInCart))?.visibility = View.GONE
        (view?.findViewById<CustomTextView>(R.id.tvBuyProduct))?.visibility = View.GONE
        (view?.findViewById<CustomTextView>(R.id.tvSoldProduct))?.visibility = View.VISIBLE
    }

    /**
     * Installs the comment watcher on every call, but opens the panel only when requestChatPanel
     * set the pending flag. setupViews calls it directly, so from there it only installs the
     * watcher. Opening hides the back arrow and the buy bar, shows the chat views and consumes the
     * flag.
     */
    private fun showChatPanel(index: Int) {
        setupCommentWatcher()
        if (!swipeToChatPending) return

        isChatVisible = true
        swipeToChatPending = false

        view?.findViewById<AppCompatImageView>(R.id.imgBackArrow)?.visibility = View.GONE
        view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility = View.GONE

        view?.findViewById<ConstraintLayout>(R.id.clComments)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayoutCompat>(R.id.llChatBox)?.visibility = View.VISIBLE

        ViewAnimation.fadeIn(view?.findViewById<ConstraintLayout>(R.id.clComments)!!)

        // Briefly reveal the swipe indicators for the given direction, then hide them again
        CoroutineScope(Dispatchers.Main).launch {
            // Example: index 0 slides in the cart and comments buttons with products hidden, -1
            // shows comments only, and any other index shows all three.
            when (index) {
                -1 -> {
                    view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
                    view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
                    view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                    ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                }

                0 -> {
                    view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
                    view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                    ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                    ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                }

                else -> {
                    view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                    ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                    ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!)
                    ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                }
            }

            // After 500 ms all three overlay buttons are hidden, leaving only the chat. This
            // coroutine is not tied to fragmentJob.
            delay(500)
            view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.GONE
        }

        if (swipeHintEnabled) {
            swipeHintEnabled = false
            showSwipeHint()
        }
    }

    /**
     * Replaces the button and label texts with translated strings. Each StringTranslator.translate
     * call gets a key and the resource string as its second argument. Called once from
     * loadLiveVideo.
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
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Reads the cart rows for the current campaign and pushes them to cartAdapter. It also
     * switches the offline footer between checkout and close.
     */
    private fun refreshCartList() {
        try {
            val json = JSONObject()
            json.put("campaign_id", campaignId)
            val jsonString = TableHelper.toCustomAttrString(json)
            cartProducts = TableHelper.getLiveCartProducts(databaseHelper, jsonString)
            cartAdapter?.updateItems(cartProducts)
            // An empty cart hides the cart heading and checkout, and leaves only the close button,
            // which goes back.
            if (cartProducts.isEmpty()) {
                view?.findViewById<CustomTextView>(R.id.tvOfflineCartProduct)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llCartCheckout)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llCloseCartCheckout)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<LinearLayoutCompat>(R.id.llCloseCartCheckout)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llCartCheckout)?.visibility = View.VISIBLE
                view?.findViewById<CustomTextView>(R.id.tvOfflineCartProduct)?.visibility = View.VISIBLE
            }
        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, true)
        }
    }

    /**
     * Posts a chat message with the current user's email and name, the text, a fixed colour
     * string, a fixed role string and the current time in milliseconds. Without a network it shows
     * a toast and leaves the typed text in place.
     */
    private fun sendMessage(messageText: String) {
        try {
            if (MyApplicationKt.isNetworkAvailable()) {
                val userMessage = ChatMessage(
                    "#e31dbb",
                    User.getCurrentUser().email,
                    User.getCurrentUser().name,
                    messageText,
                    "User",
                    System.currentTimeMillis()
                )
                viewModel.postChatMessage(liveVideoId, userMessage)
                // The field is cleared right after the post is handed to the view model, before
                // any result is known.
                view?.findViewById<CustomEditText>(R.id.edChatComment)!!.setText("")
            } else {
                Toast.makeText(requireContext(), R.string.no_internet, Toast.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, true)
        }
    }

    /**
     * One-shot flag for updatePanelLayout. It is set on the first call and nothing shown here
     * resets it.
     */
    private var swipeToCommentState = false

    // Runs only once: -1 shows just the comments, 0 adds the cart, any other value also shows the products.
    private fun updatePanelLayout(index: Int) {
        // Called by hideChat after the chat closes. The !! lookups throw if the view is gone, and
        // the catch logs that.
        try {
            // The flag is set on the first call, so every later call does nothing, whatever index
            // it passes.
            if (!swipeToCommentState) {
                swipeToCommentState = true
                when (index) {
                    -1 -> {
                        view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!.visibility = View.GONE
                        view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!.visibility = View.GONE
                        view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                    }
                    0 -> {
                        view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!.visibility = View.VISIBLE
                        view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                    }
                    else -> {
                        view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!.visibility = View.VISIBLE
                        view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!.visibility = View.VISIBLE
                        view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!.visibility = View.VISIBLE
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llCart)!!)
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llProducts)!!)
                        ViewAnimation.slideIn(view?.findViewById<LinearLayoutCompat>(R.id.llComments)!!)
                    }
                }
            }
        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, true)
        }
    }

    /**
     * Creates and configures the Agora RTC engine for watching the live stream.
     */
    private fun initRtc() {
        // Returns early when detached, because requireContext() is needed below. Four callbacks
        // are passed to createRtcHandler. The first, given a uid, hides the spinner, adds that
        // user's surface to the grid and subscribes to their video as audience. The second logs,
        // switches to the offline screen and removes the user's video. The third does nothing. The
        // fourth shows or hides the surface of a muted or unmuted uid.
        try {
            if (context == null) return
            // If creation throws, rtcEngine stays null, and a later showVideoAt can try again.
            rtcEngine = RtcEngine.create(
                requireContext(),
                agoraAppId,
                viewModel.createRtcHandler(
                    { uid ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // The progress bar is hidden once a remote surface arrives, not when
                            // the channel is joined.
                            view?.findViewById<ProgressBar>(R.id.pbLiveVideo)!!.visibility = View.GONE
                            val surface = viewModel.renderRemoteView(uid, false, rtcEngine)!!
                            view?.findViewById<VideoGridContainer>(R.id.vgAudienceLayout)!!.addUserVideoSurface(uid, surface, false)
                            rtcEngine!!.setupRemoteVideo(VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid))
                            rtcEngine!!.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
                            // The uid is stored in the surface's tag so the mute callback can tell
                            // whose surface it is.
                            surface.tag = uid
                        }
                    },
                    { uid ->
                        Logger.log("Leave video... left", uid.toString())
                        // The host left: the sale has ended. The offline view and the video view
                        // removal are both queued to the main thread, in that order.
                        initOfflineLiveVideo()
                        CoroutineScope(Dispatchers.Main).launch {
                            view?.findViewById<VideoGridContainer>(R.id.vgAudienceLayout)!!.removeUserVideo(uid, false)
                        }
                    },
                    { },
                    { uid, muted ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // Only the grid's first child is checked. It is cast to SurfaceView,
                            // and its tag to Int.
                            val surfaceView = view?.findViewById<VideoGridContainer>(R.id.vgAudienceLayout)!!.getChildAt(0) as SurfaceView
                            val tag = surfaceView.tag
                            // Example: tag 42 with uid 42 and muted = true hides the surface;
                            // muted = false shows it again. A different uid leaves it unchanged.
                            if (tag != null && tag as Int == uid) {
                                surfaceView.visibility = if (muted) View.GONE else View.VISIBLE
                            }
                        }
                    }
                )
            )

            view?.findViewById<VideoGridContainer>(R.id.vgAudienceLayout)!!.setStatsManager(viewModel.statsManager())
            rtcEngine!!.enableVideo()
            // The live-broadcasting profile is set here, and the audience role is set in the first
            // callback.
            rtcEngine!!.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
            rtcEngine!!.setVideoEncoderConfiguration(
                VideoEncoderConfiguration(
                    VideoEncoderConfiguration.VD_640x480,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                    VideoEncoderConfiguration.STANDARD_BITRATE,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
                )
            )

            CoroutineScope(Dispatchers.Main).launch {
                // Joins the channel named by liveVideoId with a null token, empty extra info and
                // uid 0. With uid 0, Agora assigns the uid itself.
                rtcEngine?.joinChannel(null, channelName, "", 0)
            }
        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, true)
        }
    }

    private fun showCartButton() {
        if (view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart) != null) {
            viewModel.showCartButton(view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)!!)
        }
    }

    /**
     * Binds the chat list: each delivery from observeChat replaces the adapter's messages and
     * scrolls to the end. Reaching the first item loads older messages. The emoji buttons are
     * wired after the try, so they are still wired if the list setup fails.
     */
    private fun setupChat() {
        try {
            val manager = LinearLayoutManager(requireContext()).apply {
                // stackFromEnd keeps a short chat anchored to the bottom, next to the chat box.
                stackFromEnd = true
            }
            view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)!!.layoutManager = manager

            val chatAdapter = ChatAdapter(requireContext(), User.getCurrentUser().email)
            view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)!!.adapter = chatAdapter
            // The callback uses the adapter created above, so setupChat runs again only if a fresh
            // adapter is wanted.
            viewModel.observeChat(liveVideoId) { messages ->
                chatAdapter.setMessages(messages)

                // post delays the scroll until the list has laid out the new messages.
                view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)!!.post {
                    try {
                        view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)?.smoothScrollToPosition(chatAdapter.itemCount)
                    } catch (ex: Exception) {
                        MyApplicationKt.logException(ex, true)
                    }
                }
            }

            view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val firstVisibleItem = manager.findFirstCompletelyVisibleItemPosition()
                    // Older messages are requested whenever a scroll event leaves position 0 fully
                    // visible, and addMessages receives false as its second argument.
                    if (firstVisibleItem == 0) {
                        viewModel.loadOlderChat(liveVideoId) { olderMessages ->
                            chatAdapter.addMessages(olderMessages, false)
                        }
                    }
                }
            })
        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, true)
        }
        // Each emoji button sends its fixed string through sendMessage, so the same network check
        // and the clearing of the text field apply.
        view?.findViewById<AppCompatImageView>(R.id.imgEmojiLaughing)?.setOnClickListener { sendMessage("\ud83d\ude01") }
        view?.findViewById<AppCompatImageView>(R.id.imgEmojiHeart)?.setOnClickListener { sendMessage("\u2764\ufe0f") }
        view?.findViewById<AppCompatImageView>(R.id.imgEmojiSmile)?.setOnClickListener { sendMessage("\ud83d\ude42") }
        view?.findViewById<AppCompatImageView>(R.id.imgEmojiThumbsUp)?.setOnClickListener { sendMessage("\ud83d\udc4d") }
        view?.findViewById<AppCompatImageView>(R.id.imgEmojiInLove)?.setOnClickListener { sendMessage("\ud83d\ude0d") }
        view?.findViewById<AppCompatImageView>(R.id.imgEmojiSearch)?.setOnClickListener { sendMessage("\ud83e\uddd0") }
        view?.findViewById<AppCompatImageView>(R.id.imgEmojiNeturalFace)?.setOnClickListener { sendMessage("\ud83d\ude10") }
    }

    /**
     * Called from the RTC callback when the host's video ends. It may run on an SDK thread, which
     * is why the work is moved to the main dispatcher. It shows the sale-ended alert once, then
     * shows the offline view with the campaign's cart and the product list.
     */
    private fun initOfflineLiveVideo() {
        try {
            // Runs on the main thread because the block changes views. Each view?. call does
            // nothing if the view is gone by the time it runs. The try around it covers only
            // starting the coroutine, not exceptions thrown inside the block.
            // Those go to the handler added below, which logs them.
            CoroutineScope(Dispatchers.Main)
                .plus(CoroutineExceptionHandler { _, ex -> MyApplicationKt.logException(ex, true) })
                .launch {
                    // The sale-ended alert is shown only once
                    if (saleEndedAlertEnabled) {
                        saleEndedAlertEnabled = false
                        AlertDialogHelper.showAlertDialog(
                            requireActivity(),
                            StringTranslator.translate(
                                "livevideo_page_alert_title_sale_ended", resources.getString(
                                    R.string.str_live_video_ended_title
                                )
                            ),
                            StringTranslator.translate(
                                "livevideo_page_alert_msg_sale_ended", resources.getString(
                                    R.string.str_live_video_ended
                                )
                            ),
                            resources.getString(
                                R.string.ok_button_title
                            )
                        ) {
                            // OK closes the activity only when no product was presented. Otherwise
                            // the user stays on the offline cart and product list.
                            if (currentIndex != null && currentIndex == -1) {
                                view?.findViewById<LinearLayoutCompat>(R.id.llOfflineVideo)?.apply {
                                    visibility = View.GONE
                                }
                                requireActivity().finish()
                            }
                        }
                    }
                    // Runs right after the alert is requested, without waiting for OK, so the
                    // offline view is already visible behind the dialog.
                    view?.findViewById<LinearLayoutCompat>(R.id.llOfflineVideo)?.apply {
                        visibility = View.VISIBLE
                    }
                    view?.findViewById<RecyclerView>(R.id.rvCartList)
                        ?.apply {
                            layoutManager = LinearLayoutManager(requireContext())
                        }
                    // Each call replaces cartAdapter with a new adapter, which is set on
                    // rvCartList before refreshCartList runs.
                    cartAdapter = CartProductAdapter(
                        requireContext(),
                        true
                    ) { product ->
                        removeProductFromCart(product)
                    }
                    view?.findViewById<RecyclerView>(R.id.rvCartList)?.apply {
                        adapter = cartAdapter
                    }
                    refreshCartList()
                    view?.findViewById<RecyclerView>(R.id.rvProductList)
                        ?.apply {
                            layoutManager = LinearLayoutManager(requireContext())
                        }
                    view?.findViewById<RecyclerView>(R.id.rvProductList)?.apply {
                        // Each product row opens a product sheet at the tapped position i, with
                        // buying enabled. Its callback reloads the offline cart list so a newly
                        // added item appears in it.
                        adapter = ProductAdapter(
                            liveVideoResponse!!.data!!.products!!,
                            requireContext(),
                            currentIndex!!,
                            true
                        ) { i: Int ->
                            ProductBottomSheetFragment(
                                liveVideoResponse!!.data!!.products!!,
                                i,
                                true, getCampaignId(), liveVideoId,
                                false,
                                updatePriceRange(liveVideoResponse!!)
                            ) {
                                // refreshCartList here updates the list, not the live cart badge
                                // that updateCartCount drives.
                                refreshCartList()
                            }.let {
                                it.show(
                                    requireActivity().supportFragmentManager, it.tag
                                )
                            }
                        }
                    }
                }
        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, true)
        }

    }

    /**
     * Loads the product for the chosen variant under fragmentJob and stores the result in
     * cartProduct for the buy button. The button row is then set from the returned flags, checked
     * in order: in cart, sold out, fully booked, otherwise buy. Example: a product that is both in
     * the cart and sold out shows the in-cart state, because that check comes first.
     */
    private fun selectVariant(variantTitle: String?, product: Product?) {
        try {
            // Skipped when detached, because viewModel needs requireContext().
            if (activity != null) CoroutineScope(Dispatchers.Main)
                .launch(fragmentJob) {
                    // The !! on variantTitle and product throw inside the coroutine, outside the
                    // reach of the try around the launch.
                    cartProduct = viewModel.loadProduct(
                        variantTitle!!, product!!, getCampaignId(),
                        { },
                        { }
                    ) { isAlreadyInCart, isSoldOut, isFullyBooked, _ ->
                        when {
                            isAlreadyInCart -> showCartState()
                            isSoldOut -> showSoldOutState()
                            isFullyBooked -> showCartState()
                            else -> showBuyState()
                        }
                    }
                }
        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, true)
        }
    }

    /** Starts the live channel's video once; later calls leave it running. */
    private fun showVideoAt(container: VideoGridContainer, index: Int) {
        if (rtcEngine == null) initRtc()
    }

    /** Marks a swipe-to-chat pending and opens the chat panel for the given index. */
    private fun requestChatPanel(index: Int) {
        swipeToChatPending = true
        showChatPanel(index)
    }

    /** Looks a view up once and keeps it, as the synthetic view cache did. */
    private fun findCachedView(id: Int): View? {
        // The map is created on the first lookup.
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        // Only views that are found get stored, so a lookup made while the view is null returns
        // null and is tried again next time. A stored view is returned from then on without
        // another findViewById.
        return cache[id] ?: view?.findViewById<View>(id)?.also { cache[id] = it }
    }
}
