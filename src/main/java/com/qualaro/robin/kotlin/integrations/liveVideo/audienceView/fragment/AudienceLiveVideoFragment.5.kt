package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.fkjewellers.R
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.data.model.response.liveVideo.LiveVideoResponse
import com.qualaro.robin.kotlin.helpers.AlertDialogHelper
import com.qualaro.robin.kotlin.ui.liveVideo.cart.adapter.CartProductAdapter
import com.qualaro.utils.StringTranslator
import io.agora.rtc.RtcEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudienceLiveVideoFragment : Fragment(), LifecycleObserver {
    private var rtcEngine: RtcEngine? = null
    private var chatPanelShown: Boolean = false
    private var progress: Float? = null
    private var channelName: String? = null
    private var channelId: String? = null
    private var liveVideoResponse: LiveVideoResponse? = null
    private var listener: CartProductAdapter? = null
    /**
     * Counts consecutive failed loads in fetchLiveVideoWithRetry. It resets to 0 on success or
     * when the user picks retry.
     */
    private var lastIndex: Int = 0
    private var agoraAppId = ""
    private var liveVideoId = ""
    private var chatEnabled = true
    private var cartEnabled = true
    private var floatValues = ArrayList<Float>()
    /**
     * The highest live count seen so far, compared in observeIndex.
     */
    private var liveCount: Int? = 0
    private var currentIndex: Int? = null
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Switches the product actions to "view in cart" only, hiding the buy and sold states.
     */
    private fun updateCartButtons() {
        (findCachedView(R.id.tvViewInCart) as CustomTextView?)?.visibility =
            View.VISIBLE
        (findCachedView(R.id.tvBuyProduct) as CustomTextView?)?.visibility =
            View.GONE
        (findCachedView(R.id.tvSoldProduct) as CustomTextView?)?.visibility =
            View.GONE
    }

    private fun showSwipeHint() {
        (findCachedView(R.id.llSwipeRight) as LinearLayoutCompat?)?.visibility =
            View.VISIBLE
        // The hint is hidden on the main dispatcher so the view change runs on the UI thread.
        // Failures are logged and not rethrown.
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

    private fun loadProducts(b: LiveVideoResponse) {
        try {
            // Without a product list there is nothing to refresh, so no request is made.
            val products = b.data?.products ?: return
            getApiService().refreshProducts(liveVideoId, products) { products ->
                b.data?.products = products
                // -1 means there is no current product. Indexing the refreshed list is skipped in
                // that case.
                if (currentIndex != -1) {
                    val variants = products[currentIndex!!]!!.variants
                    // The title is shown only for a product with exactly one variant. Products
                    // with several variants leave it unchanged.
                    if (variants!!.size == 1) {
                        showProductTitle(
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

    private fun observeIndex() {
        try {
            getApiService().observeLiveCount(liveVideoId) {
                // A reload happens only when the count rises above the stored value. Equal or
                // lower counts are ignored. Because liveCount starts at 0, the first positive
                // count always reloads.
                if (it > liveCount!!) {
                    liveCount = it
                    reloadData()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    private fun fetchLiveVideoWithRetry() {
        if (MyApplicationKt.isNetworkAvailable())
            getApiService().getLiveVideo({ b ->
                try {
                    // Any status other than "success" counts as no live sale. Dismissing the alert
                    // closes the activity.
                    if (b.status.equals("success")) {
                        // Success clears the failure counter, so a later failure gets all three
                        // automatic retries again.
                        lastIndex = 0
                        liveVideoResponse = b
                        currentIndex =
                            liveVideoResponse!!.data!!.liveVideo!!.currentIndex!!
                        setupViews(liveVideoResponse!!)
                    } else {
                        AlertDialogHelper.showAlertDialog(
                            requireActivity(),
                            StringTranslator
                                .fetchTranslation(
                                    "livevideo_page_alert_title_no_live",
                                    resources.getString(
                                        R.string.str_live_vide_sale_not_available_title
                                    )
                                ),
                            StringTranslator
                                .fetchTranslation(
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
                if (lastIndex < 3) {
                    // The counter climbs 0 to 1 to 2 to 3 over three failures, each followed by a
                    // reload. The fourth failure in a row sees 3 and shows the dialog instead.
                    lastIndex++
                    reloadData()
                } else {
                    AlertDialogHelper.showConfirmationDialog(
                        requireActivity(),
                        resources.getString(R.string.intercom_something_went_wrong_try_again),
                        resources.getString(R.string.retry),
                        resources.getString(R.string.ok_button_title),
                        {
                            // A retry the user picks starts a new round with the full three
                            // automatic reloads.
                            lastIndex = 0

                            reloadData()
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
                // Once the no-internet dialog is dismissed, setupView runs again.
                setupView()
            }
    }

    /**
     * Unlike fetchLiveVideoWithRetry, a failure here never retries automatically. It always asks
     * the user, and retry calls restartLiveVideo.
     */
    private fun fetchLiveVideo() {
        if (MyApplicationKt.isNetworkAvailable())
            getApiService().getLiveVideo({ b ->
                try {
                    if (b.status.equals("success")) {
                        showLiveVideo(b)
                    } else {
                        AlertDialogHelper.showAlertDialog(
                            requireActivity(),
                            StringTranslator
                                .fetchTranslation("livevideo_page_alert_title_no_live", resources.getString(R.string.str_live_vide_sale_not_available_title)),
                            StringTranslator
                                .fetchTranslation("livevideo_page_alert_msg_no_live", resources.getString(R.string.str_live_vide_sale_not_available)),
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
                { restartLiveVideo() },
                { requireActivity().finish() }
            )
        })
        else AlertDialogHelper.showNoInternetDialog(
            requireActivity()
        ) {
            setupView()
        }
    }
}
