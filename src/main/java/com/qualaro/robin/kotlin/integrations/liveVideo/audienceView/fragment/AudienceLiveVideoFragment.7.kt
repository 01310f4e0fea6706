package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.view.SurfaceView
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.shared.model.ChatMessage
import app.shared.model.LiveProduct
import app.shared.model.User
import app.shared.storage.helper.LiveTableHelper
import app.shared.storage.helper.TableHelper
import com.fkjewellers.R
import com.qualaro.robin.kotlin.appHelper
import com.qualaro.robin.kotlin.customWidget.ViewAnimations
import com.qualaro.robin.kotlin.data.network.response.live.LiveVideoResponse
import com.qualaro.robin.kotlin.ui.live.video.adapter.CartProductAdapter
import com.qualaro.robin.kotlin.ui.live.video.adapter.ChatAdapter
import com.qualaro.robin.kotlin.utils.AppLogger
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import kotlinx.android.synthetic.main.fragment_audience_live_video.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {

    private var databaseHelper: LiveTableHelper? = null
    private var channelName: String? = null
    private var userId: String? = null
    private var agoraAppId = ""


    private var rtcEngine: RtcEngine? = null
    private var liveVideoId = ""
    private var messages: MutableList<LiveProduct> = mutableListOf()
    private var cartAdapter: CartProductAdapter? = null
    private var chatEnabled: Boolean = true
    private var cartEnabled: Boolean = true
    private var isChatPanelOpen: Boolean = false
    private var velocityArray = ArrayList<Float>()
    private var liveVideoResponse: LiveVideoResponse? = null
    private var campaignId: String? = null

    private fun loadLiveProducts() {
        try {
            val json = JSONObject()
            // With a null campaignId, JSONObject.put removes the key, so the filter string carries
            // no campaign_id.
            json.put("campaign_id", campaignId)
            val jsonString = TableHelper.buildCustomAttrString(json)
            // Replaces the whole list from the local table instead of merging, so the adapter
            // always mirrors the stored rows.
            messages = TableHelper.getLiveVideoProducts(databaseHelper, jsonString)
            cartAdapter?.updateProducts(messages)
            // An empty product list hides the checkout row and the offline cart label and shows
            // only the close row. A non-empty list does the reverse.
            if (messages.isEmpty()) {
                tvOfflineCartProduct?.visibility = View.GONE
                llCartCheckout?.visibility = View.GONE
                llCloseCartCheckout?.visibility = View.VISIBLE
            } else {
                llCloseCartCheckout?.visibility = View.GONE
                llCartCheckout?.visibility = View.VISIBLE
                tvOfflineCartProduct?.visibility = View.VISIBLE
            }
        } catch (ex: Exception) {
            appHelper.logException(ex, true)
        }
    }

    private fun sendMessage(messageText: String) {
        try {
            // Without a network the typed text stays in the field, and only a toast is shown.
            if (appHelper.isNetworkAvailable()) {
                val userMessage = ChatMessage(
                    "#e31dbb",
                    User.getCurrentUser().email,
                    User.getCurrentUser().name,
                    messageText,
                    "User",
                    System.currentTimeMillis()
                )
                cartViewModel.postChatMessage(liveVideoId, userMessage)
                // The input is cleared only after the message has been handed to postChatMessage.
                edChatComment.setText("")
            } else {
                Toast.makeText(requireContext(), R.string.no_internet, Toast.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {
            appHelper.logException(ex, true)
        }
    }

    private var swipeToCommentState = false

    // Runs only once: -1 shows just the comments, 0 adds the cart, any other value also shows the products.
    private fun updatePanelLayout(newState: Int) {
        try {
            // The flag is set on the first call, so every later call does nothing, whatever state
            // it passes.
            if (!swipeToCommentState) {
                swipeToCommentState = true
                when (newState) {
                    -1 -> {
                        llCart.visibility = View.GONE
                        llProducts.visibility = View.GONE
                        llComments.visibility = View.VISIBLE
                        ViewAnimations.animateIn(llComments)
                    }
                    0 -> {
                        llCart.visibility = View.VISIBLE
                        // Unlike the other cases, llProducts is left untouched here and keeps
                        // whatever visibility it had.
                        llComments.visibility = View.VISIBLE
                        ViewAnimations.animateIn(llCart)
                        ViewAnimations.animateIn(llComments)
                    }
                    else -> {
                        llCart.visibility = View.VISIBLE
                        llProducts.visibility = View.VISIBLE
                        llComments.visibility = View.VISIBLE
                        ViewAnimations.animateIn(llCart)
                        ViewAnimations.animateIn(llProducts)
                        ViewAnimations.animateIn(llComments)
                    }
                }
            }
        } catch (ex: Exception) {
            appHelper.logException(ex, true)
        }
    }

    /**
     * Creates and configures the Agora RTC engine for watching the live stream.
     */
    private fun initRtc() {
        try {
            // Returns early when the fragment is detached, because requireContext would throw.
            if (context == null) return
            rtcEngine = RtcEngine.create(
                requireContext(),
                agoraAppId,
                cartViewModel.createRtcHandler(
                    { uid ->
                        CoroutineScope(Dispatchers.Main).launch {
                            pbLiveVideo.visibility = View.GONE
                            val surface = cartViewModel.renderRemoteView(uid, false, rtcEngine)!!
                            vgAudienceLayout.addRemoteView(uid, surface, false)
                            rtcEngine!!.setupRemoteVideo(VideoCanvas(surface, 2, uid))
                            // The audience role is set each time a remote user's video is set up.
                            rtcEngine!!.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
                            // The tag lets the mute callback match this surface to the uid it
                            // reports.
                            surface.tag = uid
                        }
                    },
                    { uid ->
                        AppLogger.log("Leave video... left", uid.toString())
                        // The remote videos are cleared on the callback thread, while the view
                        // removal is queued to the main thread and runs afterwards.
                        clearRemoteVideos()
                        CoroutineScope(Dispatchers.Main).launch {
                            vgAudienceLayout.removeRemoteView(uid, false)
                        }
                    },
                    { },
                    { uid, muted ->
                        CoroutineScope(Dispatchers.Main).launch {
                            val surfaceView = vgAudienceLayout.getChildAt(0) as SurfaceView
                            val tag = surfaceView.tag
                            // Only the first child is checked. Its tag is set to the uid once that
                            // user's surface is added, so a mute event for any other uid, or
                            // before tagging, changes nothing.
                            if (tag != null && tag as Int == uid) {
                                surfaceView.visibility = if (muted) View.GONE else View.VISIBLE
                            }
                        }
                    }
                )
            )

            vgAudienceLayout.setStatsManager(cartViewModel.statsManager())
            rtcEngine!!.enableVideo()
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
                // The join is launched on the main dispatcher, so it runs after the engine setup
                // above has been applied. In Agora, uid 0 lets the SDK assign the local uid.
                rtcEngine?.joinChannel(null, channelName, "", 0)
            }
        } catch (ex: Exception) {
            appHelper.logException(ex, true)
        }
    }

    private fun showCartButton() {
        // The synthetic view is null once the fragment view is gone, so the cart button is skipped
        // then.
        if (llLiveVideoBuyAndViewCart != null) {
            cartViewModel.showCartButton(llLiveVideoBuyAndViewCart)
        }
    }

    private fun setupChat() {
        try {
            val manager = LinearLayoutManager(requireContext()).apply {
                // The list is anchored to the bottom, so the newest messages sit above the input.
                stackFromEnd = true
            }
            rvLiveVideoChat.layoutManager = manager

            val chatAdapter = ChatAdapter(requireContext(), User.getCurrentUser().email)
            rvLiveVideoChat.adapter = chatAdapter
            cartViewModel.observeChat(liveVideoId) { messages ->
                chatAdapter.setMessages(messages)

                // The scroll is posted so it runs after the adapter has taken the new messages.
                rvLiveVideoChat.post {
                    try {
                        rvLiveVideoChat?.smoothScrollToPosition(chatAdapter.itemCount)
                    } catch (ex: Exception) {
                        appHelper.logException(ex, true)
                    }
                }
            }

            rvLiveVideoChat?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val firstVisibleItem = manager.findFirstCompletelyVisibleItemPosition()
                    // This fires on every scroll event while the first item is fully visible, so
                    // loadOlderChat can be requested several times at the top.
                    if (firstVisibleItem == 0) {
                        cartViewModel.loadOlderChat(getLiveVideoId()) { olderMessages ->
                            chatAdapter.prependMessages(olderMessages)
                        }
                    }
                }
            })
        } catch (ex: Exception) {
            appHelper.logException(ex, true)
        }
        imgEmojiLaughing?.setOnClickListener { sendMessage("\ud83d\ude01") }
        imgEmojiHeart?.setOnClickListener { sendMessage("\u2764\ufe0f") }
        imgEmojiSmile?.setOnClickListener { sendMessage("\ud83d\ude42") }
        imgEmojiThumbsUp?.setOnClickListener { sendMessage("\ud83d\udc4d") }
        imgEmojiInLove?.setOnClickListener { sendMessage("\ud83d\ude0d") }
        imgEmojiSearch?.setOnClickListener { sendMessage("\ud83e\uddd0") }
        imgEmojiNeturalFace?.setOnClickListener { sendMessage("\ud83d\ude10") }
    }
}
