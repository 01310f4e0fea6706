package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.common.core.live.ChatView
import base.common.model.CartItem
import com.fkjewellers.R
import com.qualaro.robin.kotlin.crashLogger
import com.qualaro.robin.kotlin.data.factory.CartViewModelFactory
import com.qualaro.robin.kotlin.data.remote.response.liveVideo.LiveVideoResponse
import com.qualaro.robin.kotlin.data.remote.response.liveVideo.Product
import com.qualaro.robin.kotlin.data.viewmodel.LiveCartViewModel
import com.qualaro.robin.kotlin.helper.AlertDialogHelper
import com.qualaro.robin.kotlin.ui.live.audience.adapter.CartProductAdapter
import com.qualaro.robin.kotlin.ui.live.audience.adapter.ProductAdapter
import com.qualaro.utils.Translation
import io.agora.rtc.RtcEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.p1

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {

    private var liveCount: Int? = 0
    private var channelId: String? = null
    private var channelName: String? = null
    private var liveVideoResponse: LiveVideoResponse? = null
    private var liveVideoId: String = ""
    private var campaignId: String = ""
    private var agoraAppId: String = ""
    private var currentIndex: Int? = -1

    private var rtcSettings: CartItem? = CartItem()

    private var cartEnabled = true
    private var chatEnabled = true

    private var lastIndex = 0
    private var previousIndex: Int? = -1
    private var connectionState: CartProductAdapter? = null
    private var liveTitle: String? = null
    private var chatSwipeEnabled: Boolean = true
    private var messages: List<CartItem> = ArrayList()
    private var floatValues: ArrayList<Float> = arrayListOf()
    private var currentProgress: Float? = null

    private var rtcEngine: RtcEngine? = null
    private var chatView: ChatView? = null

    private var timerJob: p1? = null

    private var lastSelectedPosition: Int? = -1

    /**
     * Built on first use with requireContext(), so the first access must happen while the fragment
     * is attached. Scoping to this fragment returns the same LiveCartViewModel on later calls.
     */
    private val apiService by lazy {
        val liveCartViewModelProviderFactory = CartViewModelFactory(requireContext())
        ViewModelProvider(this, liveCartViewModelProviderFactory)[LiveCartViewModel::class.java]
    }

    private var startValue: Float? = null

    private var isAdapterConnected = false


    private fun initOfflineLiveVideo() {
        try {
            // Runs on the main thread because the block changes views. Each view?. call does
            // nothing if the view is gone by the time it runs. The try around it covers only
            // starting the coroutine, not exceptions thrown inside the block.
            CoroutineScope(Dispatchers.Main)
                .launch {
                    // The sale-ended alert is shown only once
                    if (chatSwipeEnabled) {
                        // Cleared before the dialog is shown, so a second call while the dialog is
                        // open does not stack another alert.
                        chatSwipeEnabled = false
                        AlertDialogHelper.showAlert(
                            requireActivity(),
                            Translation.fetchTranslation(
                                "livevideo_page_alert_title_sale_ended", resources.getString(
                                    R.string.str_live_video_ended_title
                                )
                            ),
                            Translation.fetchTranslation(
                                "livevideo_page_alert_msg_sale_ended", resources.getString(
                                    R.string.str_live_video_ended
                                )
                            ),
                            resources.getString(
                                R.string.ok_button_title
                            )
                        ) {
                            // The activity is closed only while currentIndex is still -1. Any
                            // other value leaves the offline layout on screen.
                            if (currentIndex != null && currentIndex == -1) {
                                view?.findViewById<LinearLayoutCompat>(R.id.llOfflineVideo)?.apply {
                                    visibility = View.GONE
                                }
                                requireActivity().finish()
                            }
                        }
                    }
                    // Runs on every call, even when the alert was already shown, so the lists
                    // below are rebuilt each time.
                    view?.findViewById<LinearLayoutCompat>(R.id.llOfflineVideo)?.apply {
                        visibility = View.VISIBLE
                    }
                    view?.findViewById<RecyclerView>(R.id.rvCartList)
                        ?.apply {
                            layoutManager = LinearLayoutManager(requireContext())
                        }
                    // Each call replaces connectionState with a new adapter, which is set on
                    // rvCartList before refreshCartList runs.
                    connectionState = CartProductAdapter(
                        requireContext(),
                        true
                    ) { message ->
                        handleChatMessage(message)
                    }
                    view?.findViewById<RecyclerView>(R.id.rvCartList)?.apply {
                        adapter = connectionState
                    }
                    refreshCartList()
                    view?.findViewById<RecyclerView>(R.id.rvProductList)
                        ?.apply {
                            layoutManager = LinearLayoutManager(requireContext())
                        }
                    view?.findViewById<RecyclerView>(R.id.rvProductList)?.apply {
                        // Each !! throws if the response, its data, its product list or
                        // currentIndex is null.
                        adapter = ProductAdapter(
                            liveVideoResponse!!.data!!.products!!,
                            requireContext(),
                            currentIndex!!,
                            true
                        ) { i: Int ->
                            ProductBottomSheetFragment(
                                liveVideoResponse!!.data!!.products!!,
                                i,
                                true, getCampaignId2(), getLiveVideoId(),
                                false,
                                resolveMessage(liveVideoResponse!!)
                            ) {
                                // Refreshes the cart list once the bottom sheet calls back, so it
                                // reflects any change made there.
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
            crashLogger.log(ex, true)
        }

    }

    private fun initProduct(campaignId: String?, product: Product?) {
        try {
            // Skipped when detached, because apiService needs requireContext().
            if (activity != null) CoroutineScope(Dispatchers.Main)
                .launch {
                    val rtcSettingsReturn = apiService.loadProduct(
                        campaignId!!, product!!, getCampaignId2(),
                        { },
                        { }
                    ) { isAlreadyInCart, stockItem, isFullyBooked, result ->
                        when {
                            isAlreadyInCart -> refreshData()
                            stockItem -> clearProducts()
                            isFullyBooked -> showCartState()
                        }
                    }
                    setRtcSettings(rtcSettingsReturn)
                }
        } catch (ex: Exception) {
            crashLogger.log(ex, true)
        }
    }

}
