package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.common.config.AppConfig
import app.common.config.RtcSettings
import app.common.ui.dialog.CommentsDialog
import com.fkjewellers.R
import com.qualaro.integrations.agora.ui.view.VideoGridContainer
import com.qualaro.robin.kotlin.crashReporter
import com.qualaro.robin.kotlin.customWidget.AnimationHelper
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.data.model.response.livevideo.LiveVideoResponse
import com.qualaro.robin.kotlin.data.viewmodel.LiveCartViewModel
import com.qualaro.robin.kotlin.ui.adapter.livevideo.cart.CartProductAdapter
import io.agora.rtc.RtcEngine
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {
    private var rtcEngine: RtcEngine? = null
    private var currentIndex: Int? = null
    private var timerJob: Job? = null
    private var lastIndex: Int? = 0
    private var cartEnabled: Boolean = true
    private var isFirstLoad: Boolean = true
    private var commentsDialog: CommentsDialog? = null
    private var floatValues: ArrayList<Float> = ArrayList()
    lateinit var rtcSettings: RtcSettings
    private lateinit var cartProductAdapter: CartProductAdapter
    private var liveVideoResponse: LiveVideoResponse? = null
    private var count: Int = 0
    private var agoraAppId: String = ""
    private var channelId: String? = null
    private var channelName: String? = null
    var liveVideoId: String = ""
        private set
    private var campaignId: String? = null
      var isChatVisible:Boolean = false
    /**
     * Scoped to this fragment and created on first use, which is in setupView once the view
     * exists.
     */
    private val apiService: LiveCartViewModel by lazy {
        ViewModelProvider(this).get(LiveCartViewModel::class.java)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment registers itself as an observer of its own lifecycle.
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
        setupView()
    }

    /**
     * Null until loadLiveVideo has read the campaign id.
     */
    fun getCampaignId2(): String? {
        return campaignId


    }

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
            apiService.attach(this@AudienceLiveVideoFragment)
            fetchLiveVideo()
        } catch (e: Exception) {
            crashReporter.logException(e, true)
        }
    }

    // Shows the comments button in place of the product controls
    private fun showCommentsOption() {
        try {
            // Runs when either the comments panel is not on screen or chat is flagged hidden.
            // requireView throws if there is no view, which the catch logs.
            if (!requireView().findViewById<ConstraintLayout>(R.id.clComments).isShown || !isChatVisible) {
                view?.findViewById<ConstraintLayout>(R.id.clPrice)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
                AnimationHelper.animateShow(requireView().findViewById<LinearLayoutCompat>(R.id.llComments))
            }
        } catch (e: Exception) {
            crashReporter.logException(e, true)
        }
    }

    override fun onPause() {
        try {
            super.onPause()
            // Audio is off while paused and turned back on in onResume.
            rtcEngine?.disableAudio()
        } catch (e: Exception) {
            crashReporter.logException(e, true)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            rtcEngine?.enableAudio()
            val response = liveVideoResponse
            if (response == null) {
                refreshProductControls()
                resetLiveState()
                return
            }
            // A null currentIndex returns here without refreshing the product controls or
            // resetting the live state, unlike the two other early returns.
            val index = currentIndex ?: return
            if (index == -1) {
                refreshProductControls()
                resetLiveState()
                return
            }
            // get throws if index is outside the product list; the catch below logs it and the
            // refresh and reset calls are skipped.
            val product = response.data?.products?.get(index) ?: return
            val variants = product.variants ?: return
            // The single-variant check wins over the chat check, so a one-variant product is shown
            // even while chat is open.
            when {
                variants.size == 1 -> showSingleVariant(variants[0].title, product)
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
            resetLiveState()
        } catch (e: Exception) {
            crashReporter.logException(e, true)
        }
    }


    fun hideChat() {
        try {
            isChatVisible = false
            AnimationHelper.animateHide(requireView().findViewById<ConstraintLayout>(R.id.clComments))
            // The surrounding catch only covers launching; the delayed block runs later, outside
            // it. This scope is not tied to the fragment lifecycle, so view may be null by then
            // and the view? calls do nothing.
            CoroutineScope(Dispatchers.Main).launch {
                // Hide the chat views once the hide animation has run
                delay(500L)
                view?.findViewById<View>(R.id.viewCommentBlink)?.visibility = View.GONE
                view?.findViewById<ConstraintLayout>(R.id.clComments)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(R.id.rvLiveVideoChat)?.visibility = View.GONE
                view?.findViewById<LinearLayoutCompat>(R.id.llChatBox)?.visibility = View.GONE
                view?.findViewById<AppCompatImageView>(R.id.imgBackArrow)?.visibility =View.VISIBLE
                if (getSessionId(this@AudienceLiveVideoFragment) == -1) {
                    view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility =
                        View.GONE
                } else {
                    view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)?.visibility =
                        View.VISIBLE
                }
                // The !! throws if getSessionId returns null.
                applyProductIndex(this@AudienceLiveVideoFragment, getSessionId(this@AudienceLiveVideoFragment)!!)
            }
        } catch (e: Exception) {
            crashReporter.logException(e, true)
        }
    }

    //Loading live video
    private fun loadLiveVideo(liveVideoResponse: LiveVideoResponse) {
        try {
            this.liveVideoResponse = liveVideoResponse

            // Each !! throws if that field is absent; the catch logs it, and any fields already
            // assigned above keep their new values. The response is stored first, so onResume sees
            // it even if this fails later.
            agoraAppId = liveVideoResponse.data!!.liveVideo!!.agoraAppid!!

            liveVideoId = liveVideoResponse.data!!.id!!

            currentIndex = liveVideoResponse.data!!.liveVideo!!.currentIndex!!
            // If campaignId is missing, currentIndex is already set but joinLiveVideo and the view
            // setup below never run.
            campaignId = liveVideoResponse.data!!.liveVideo!!.campaignId!!


            apiService.joinLiveVideo(liveVideoId)

            setupRecycler()
            applyLocalizedLabels()
            fetchChatCount()
            fetchRealTimeViewCount()
            setupListeners()

            setupViews(liveVideoResponse)
            refreshProductControls()

            if (liveVideoResponse.data!!.liveVideo!!.startedAt != null){

                startTimer(liveVideoResponse.data!!.liveVideo!!.startedAt!!)
                view?.findViewById<LinearLayoutCompat>(R.id.llLiveCountTime)?.visibility = View.VISIBLE
            } else{
                // Without a start time no timer runs and the label shows a fixed string.
                requireView().findViewById<CustomTextView>(R.id.tvLiveTime).text = getString(R.string.str_live_video_start_timmer)
            }


            // An index of -1 is handled in onResume the same as having no response at all.
            if (currentIndex == -1) {
                showVideoAt(requireView().findViewById<VideoGridContainer>(R.id.vgAudienceLayout), currentIndex!!)
            }


        } catch (e: Exception) {
            crashReporter.logException(e, true)
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        try {
            // agoraAppId is assigned only in loadLiveVideo, so the engine is left, destroyed and
            // the timer cancelled only once a response got that far.
            if (agoraAppId.isNotEmpty()) {
                leaveChannel()
                RtcEngine.destroy()
                rtcEngine = null
                timerJob?.cancel()
            }
            // This call does not depend on agoraAppId, so it also runs when loading failed and
            // liveVideoId was never assigned.
            if (AppConfig.liveVideoRealTimeViewerCountEnabled) {
                apiService.leaveLiveVideo(liveVideoId)
            }
        } catch (e: Exception) {
            crashReporter.logException(e, true)
        }
    }
}
