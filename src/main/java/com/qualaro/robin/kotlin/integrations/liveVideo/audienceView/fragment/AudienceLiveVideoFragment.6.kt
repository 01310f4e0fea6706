package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import app.core.data.store.ChatStore
import app.core.model.ChatMessage
import com.fkjewellers.R
import com.qualaro.integrations.agora.ui.view.VideoGridContainer
import com.qualaro.robin.kotlin.crashLogger
import com.qualaro.robin.kotlin.customWidget.CustomEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.customWidget.CustomWidgetHelper
import com.qualaro.robin.kotlin.data.remote.model.liveVideo.LiveVideoResponse
import com.qualaro.robin.kotlin.ui.live.cart.adapter.CartProductAdapter
import com.qualaro.robin.kotlin.util.AlertDialogHelper
import io.agora.rtc.RtcEngine
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {
    private var rtcEngine: RtcEngine? = null
    private var agoraAppId: String = ""
    private var liveVideoId: String = ""
    private var chatPanelShown = false
    private var currentIndex: Int? = null
    private var lastSelectedPosition: Int? = null
    private var cartEnabled = true
    private var chatEnabled = true

    private var connectionState: CartProductAdapter? = null

    private var floatValues: ArrayList<Float> = ArrayList()

    private var timerJob: Job? = null

    private var channelName: String? = null
    private var channelId: String? = null


    private var messages: MutableList<ChatMessage> = ArrayList()


    private fun setupCommentWatcher() {
        try {
            view?.findViewById<CustomEditText>(R.id.edChatComment)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The send icon replaces the emoji icon only when the text has a
                    // non-whitespace character, so "   " keeps the emoji icon.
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
            // Exceptions here are logged, not rethrown, so a failure leaves the screen running
            // without the comment watcher.
            crashLogger.logException(e, true)
        }
    }

    private fun startTimer(createdAt: Long) {
      try {
          val calendar = Calendar.getInstance()
          // createdAt is in seconds and Calendar takes milliseconds, so 90 becomes 90000.
          calendar.timeInMillis = 1000 * createdAt

          val startDate = calendar.time
          // Ticks once a second and shows the time elapsed since the live video started
          timerJob = GlobalScope.launch {
              delay(0L)
              while (true) {
                  // Elapsed time is measured against the wall clock on every tick, so a late tick
                  // does not make the counter drift.
                  val elapsedSeconds = (System.currentTimeMillis() - startDate.time) / 1000
                  // The loop runs off the main thread, so the label is written on
                  // Dispatchers.Main.
                  withContext(Dispatchers.Main) {
                      // Hours are not wrapped at 24: 3725 seconds shows as 01:02:05 and 90000
                      // seconds as 25:00:00.
                      view?.findViewById<CustomTextView>(R.id.tvLiveTime)?.text = String.format(
                          "%02d:%02d:%02d",
                          elapsedSeconds / 3600, elapsedSeconds % 3600 / 60, elapsedSeconds % 60
                      )
                  }
                  delay(1000L)
              }
          }
          timerJob!!.start()
      } catch (e: Exception) {
          crashLogger.logException(e, true)
      }

    }

    private fun handleChatMessage(message: ChatMessage) {
        try {
            // The message goes into the shared store first, so the refreshed list includes it.
            ChatStore.addMessage(message)
            refreshChatList()
        } catch (e: Exception) {
            crashLogger.logException(e, true)
        }
    }

    private fun fetchChatCount() {
        try {
            getApiService().observeChatCount(liveVideoId) { count ->
                CoroutineScope(Dispatchers.Main).launch {
                    // A detached fragment has no context and getString would throw, so a late
                    // count is dropped.
                    if (context == null) return@launch
                    try {
                        // Counts of 100 or more show the 99+ string, so 150 shows as 99+.
                        if (count < 100) view?.findViewById<CustomTextView>(R.id.tvChatCount)?.text =
                            count.toString() else
                            view?.findViewById<CustomTextView>(R.id.tvChatCount)?.text =
                            getString(R.string.str_99_plus)

                        val isCommentSectionVisible = view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown
                        // The blink marker is shown only while the comments panel is hidden and at
                        // least one message exists. Opening the panel makes it visible again.
                        if (!isCommentSectionVisible) {
                            if (count > 0) {
                                getApiService().startBlink(view?.findViewById<View>(R.id.viewCommentBlink)!!)
                                view?.findViewById<View>(R.id.viewCommentBlink)?.visibility = View.VISIBLE
                            }
                        }
                    } catch (e: Exception) {
                        crashLogger.logException(e, true)
                    }
                }
            }
        } catch (e: Exception) {
            crashLogger.logException(e, true)
        }
    }

    private fun fetchRealTimeViewCount() {

        try {

            getApiService().observeViewCount(liveVideoId) { viewCount ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (view?.findViewById<CustomTextView>(R.id.tvCount) != null) {
                        // The view count is shown exactly as it arrives, with no formatting.
                        view?.findViewById<CustomTextView>(R.id.tvCount)!!.text = viewCount
                    }
                }
            }
        } catch (e: Exception) {
            crashLogger.logException(e, true)
        }
    }


    private fun updateProductSection(e: LiveVideoResponse) {

        var agoraContainer = view?.findViewById<VideoGridContainer>(R.id.vgAudienceLayout)

        agoraContainer?.let {
            adjustVideoContainer(agoraContainer!!, currentIndex!!)
        }

        val data = e.data!!

        // With no product list, or once the fragment is detached, only the comments row stays,
        // animated in, and nothing below runs.
        if (data.products == null || context == null) {
            view?.findViewById<LinearLayoutCompat>(R.id.llCart)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llProducts)?.visibility = View.GONE
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayoutCompat>(R.id.llComments)?.let { CustomWidgetHelper.animateIn(it) }
            return
        }


        try {

            if (e.data!!.products?.isNotEmpty()!!) {

                // An index of -1 leaves the buy, cart and sold buttons as they are.
                if (currentIndex == null || currentIndex!! != -1) {

                    view?.findViewById<CustomTextView>(R.id.tvBuyProduct)!!.visibility = View.VISIBLE
                    view?.findViewById<CustomTextView>(R.id.tvViewInCart)!!.visibility = View.GONE
                    view?.findViewById<CustomTextView>(R.id.tvSoldProduct)!!.visibility = View.GONE

                    val reqProduct = e.data!!.products!![currentIndex!!]!!
                    // A product with a single variant has it selected straight away. Otherwise the
                    // buy button stays visible so a variant can be picked.
                    if (reqProduct.variants!!.size == 1) {
                        val size = reqProduct.variants!![0]!!.title
                        selectVariant(size, reqProduct)
                    } else {

                        view?.findViewById<CustomTextView>(R.id.tvBuyProduct)!!.visibility = View.VISIBLE
                        view?.findViewById<CustomTextView>(R.id.tvViewInCart)!!.visibility = View.GONE

                    }

                    try {
                        if (e.data!!.products?.isNotEmpty()!!) {
                            showProductName(e)

                            AlertDialogHelper.loadImage(
                                view?.findViewById<AppCompatImageView>(R.id.imgProductIcon)!!,
                                e.data!!.products!![currentIndex!!]!!.image!!.src!!, requireContext()
                            )
                        }

                    } catch (e1: Exception) {
                        crashLogger.logException(e1, true)
                    }
                }
            }

            // The buy and view-cart bar is hidden whenever the comments panel is on screen.
            if(view?.findViewById<ConstraintLayout>(R.id.clComments)!!.isShown){
                view?.findViewById<LinearLayoutCompat>(R.id.llLiveVideoBuyAndViewCart)!!.visibility=View.GONE
            }

        } catch (e1: Exception) {
            crashLogger.logException(e1, true)
        }
    }





}
