/*
 * Loads the app's current live video from the backend, applies its currency settings and hands the
 * parsed response on; refreshProducts reuses that request. Database reads go under paths built by
 * live() and are registered through listen(), which records each query and listener so that
 * attach() can remove them all when the fragment's view is destroyed. observeChat and
 * loadOlderChat share oldestKey and requestedKey to page the chat backwards. loadProduct and
 * addItemToCart read the local cart table through helper.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import app.core.data.helper.DatabaseHelper
import app.core.data.helper.TableHelper
import app.core.model.LiveCartProduct
import app.shared.data.AppConfig
import app.shared.data.ChatMessage
import app.shared.data.CurrencyConfig
import app.shared.modules.live.stats.StatsManager
import app.shared.network.api.ApiCallback
import app.shared.network.api.ApiClient
import com.fkjewellers.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.model.response.liveVideo.LiveVideoResponse
import com.qualaro.robin.kotlin.data.model.response.liveVideo.Product
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import org.json.JSONObject

/**
 * The audience screen's data: the current live video from the backend, its chat and counts in the
 * realtime database, the cart store, and small view helpers of the screen.
 */
class LiveCartViewModel(context: Context) : ViewModel() {
    /**
     * Kept instead of the context passed in, because a view model can outlive the screen that
     * created it.
     */
    private val context = context.applicationContext
    private val helper = DatabaseHelper(this.context)
    private val stats = StatsManager()
    /**
     * Each pair keeps the query its listener was added to, because removal goes through that
     * query; loadOlderChat's one-shot reads are not recorded here.
     */
    private val listeners = ArrayList<Pair<Query, ValueEventListener>>()

    /** The key of the oldest chat message shown, and of the one older pages were last asked for. */
    private var oldestKey: String? = null
    /**
     * Equals oldestKey while that page is pending, or after it came back empty or stale, which
     * blocks another request for it; observeChat and a cancelled read clear it.
     */
    private var requestedKey: String? = null

    /**
     * onLoaded gets every parsed body whatever its status, so callers must check status
     * themselves; onFailed covers network failures and bodies that cannot be parsed.
     */
    fun getLiveVideo(onLoaded: (LiveVideoResponse) -> Unit, onFailed: () -> Unit) {
        val url = AppConfig.BASE_API_URL + "/v1/live_video/current_live?appid=" + AppConfig.APP_ID
        ApiClient.get(url, object : ApiCallback<JSONObject> {
            override fun onSuccess(response: JSONObject) {
                val result = try {
                    Gson().fromJson(response.toString(), LiveVideoResponse::class.java)
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                    null
                }
                if (result == null) return onFailed()
                if (result.status == "success") applyCurrency(result.data)
                onLoaded(result)
            }

            override fun onFailure(error: String) = onFailed()
        })
    }

    /**
     * A known code becomes its string resource, e.g. "USD" becomes the text of R.string.USD, while
     * any other code such as "JPY" is used as the symbol as it stands; null data or a null field
     * leaves CurrencyConfig unchanged.
     */
    private fun applyCurrency(data: LiveVideoResponse.Data?) {
        val symbols = mapOf("INR" to R.string.INR, "USD" to R.string.USD, "GBP" to R.string.GBP, "EUR" to R.string.EUR)
        data?.priceFormat?.let { CurrencyConfig.setPriceFormat(symbols[it]?.let(context::getString) ?: it) }
        // Zero is ignored, as on the host screen
        data?.currencyDecimalPlaces?.takeIf { it != 0 }?.let { CurrencyConfig.currencyDecimalPlaces = it }
    }

    /** Fetches the live video again; when it is still the same one, calls back with its products. */
    fun refreshProducts(liveVideoId: String, products: MutableList<Product>, onRefreshed: (MutableList<Product>) -> Unit) {
        // A failed request or a different live video id skips the callback; when the same video
        // has null products, the list passed in is handed back.
        getLiveVideo({ result ->
            if (result.data?.id == liveVideoId) onRefreshed(result.data.products ?: products)
        }, {})
    }

    private fun live(top: String, liveVideoId: String): DatabaseReference =
        FirebaseDatabase.getInstance().getReference().child(top).child(AppConfig.APP_ID).child(liveVideoId)

    /**
     * Cancellation is ignored, so a refused listen simply stops delivering.
     */
    private fun listen(query: Query, onData: (DataSnapshot) -> Unit) {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) = onData(snapshot)

            override fun onCancelled(error: DatabaseError) {
            }
        }
        listeners.add(query to query.addValueEventListener(listener))
    }

    /**
     * Whole numbers arrive as Long, hence the Number cast; missing or non-numeric values are
     * skipped, and toInt reports 1.7 as 1.
     */
    fun observeApiCallVersion(liveVideoId: String, onVersion: (Int) -> Unit) =
        listen(live("live_video_info", liveVideoId).child("apiCallVersion")) { snapshot ->
            (snapshot.value as? Number)?.let { onVersion(it.toInt()) }
        }

    fun observeChatCount(liveVideoId: String, onCount: (Int) -> Unit) =
        listen(live("live_video_chats", liveVideoId).child("comments")) { onCount(it.childrenCount.toInt()) }

    fun observeViewCount(liveVideoId: String, onCount: (String) -> Unit) =
        listen(live("live_video_chats", liveVideoId).child("viewer_count")) { onCount(it.value?.toString() ?: "0") }

    /** The newest 15 comments, again on every change (older pages shown before are dropped). */
    fun observeChat(liveVideoId: String, onMessages: (List<ChatMessage>) -> Unit) =
        listen(live("live_video_chats", liveVideoId).child("comments").orderByKey().limitToLast(15)) { snapshot ->
            val children = snapshot.children.toList()
            // Keys ascend, so the first child is the oldest of the window; an empty chat leaves it
            // null, and loadOlderChat then does nothing.
            oldestKey = children.firstOrNull()?.key
            requestedKey = null
            onMessages(children.map { it.getValue(ChatMessage::class.java) })
        }

    /** The 15 comments before the oldest shown; each page is asked for once, none past the first. */
    fun loadOlderChat(liveVideoId: String, onOlder: (List<ChatMessage>) -> Unit) {
        val key = oldestKey ?: return
        // This anchor was already asked for, e.g. after two scrolls to the top before the page
        // arrived; asking again would add the page twice.
        if (key == requestedKey) return
        requestedKey = key
        // endAt is inclusive, so 16 are read: up to 15 older messages plus the anchor, which is
        // filtered out next. With keys k1 to k20 and k6 the oldest shown, the read returns k1 to
        // k6, and k1 to k5 are passed on.
        live("live_video_chats", liveVideoId).child("comments").orderByKey().endAt(key).limitToLast(16)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val older = snapshot.children.filter { it.key != key }
                    // No older messages leaves the guard set, so this anchor is never asked for
                    // again; a changed oldestKey means observeChat replaced the window, and this
                    // page no longer borders it.
                    if (older.isEmpty() || oldestKey != key) return
                    oldestKey = older.first().key
                    onOlder(older.map { it.getValue(ChatMessage::class.java) })
                }

                override fun onCancelled(error: DatabaseError) {
                    requestedKey = null
                }
            })
    }

    /**
     * push() keys sort by creation time, so orderByKey in observeChat returns messages in the
     * order they were sent.
     */
    fun postChatMessage(liveVideoId: String, message: ChatMessage) =
        live("live_video_chats", liveVideoId).child("comments").push().setValue(message)

    /**
     * The increment is applied on the server, so viewers joining at the same moment do not
     * overwrite each other; each join needs one matching leaveLiveVideo or the count drifts.
     */
    fun joinLiveVideo(liveVideoId: String) =
        live("live_video_chats", liveVideoId).child("viewer_count").setValue(ServerValue.increment(1))

    fun leaveLiveVideo(liveVideoId: String) =
        live("live_video_chats", liveVideoId).child("viewer_count").setValue(ServerValue.increment(-1))

    /** Removes every database listener of this view model when the fragment's view is destroyed. */
    fun attach(fragment: Fragment) {
        // Needs the fragment's view to exist, as viewLifecycleOwner is unavailable otherwise; only
        // listeners registered by the time of ON_DESTROY are removed.
        fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                listeners.forEach { (query, listener) -> query.removeEventListener(listener) }
                listeners.clear()
            }
        })
    }

    fun startBlink(view: View) {
        // A fade-in lasts 1000 ms and REVERSE plays it back, so each blink takes 2 s and repeats
        // without end.
        val animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        animator.duration = 1000
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
    }

    fun createRtcHandler(
        onUserJoined: (Int) -> Unit,
        onUserOffline: (Int) -> Unit,
        onJoinSuccess: (Int) -> Unit,
        onUserMuteVideo: (Int, Boolean) -> Unit
    ): IRtcEngineEventHandler = object : IRtcEngineEventHandler() {
        override fun onUserJoined(uid: Int, elapsed: Int) = onUserJoined(uid)

        override fun onUserOffline(uid: Int, reason: Int) = onUserOffline(uid)

        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) = onJoinSuccess(uid)

        override fun onUserMuteVideo(uid: Int, muted: Boolean) = onUserMuteVideo(uid, muted)
    }

    fun renderRemoteView(uid: Int, overlay: Boolean, engine: RtcEngine?): SurfaceView? {
        if (engine == null) return null
        val view = RtcEngine.CreateRendererView(context)
        view.setZOrderMediaOverlay(overlay)
        return view
    }

    fun statsManager(): StatsManager = stats

    fun showCartButton(view: View) {
        view.visibility = View.VISIBLE
    }

    fun setupPaymentButton(view: LinearLayoutCompat) {
        val empty = TableHelper.getLiveCartProducts(helper, null).isEmpty()
        view.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /**
     * Builds the cart item of the product's variant with that title (none: onError and null) and
     * tells onResult whether that variant is already in this campaign's cart, sold out, and whether
     * the cart holds all of its stock.
     */
    fun loadProduct(
        variantTitle: String,
        product: Product,
        campaignId: String?,
        onLoading: () -> Unit,
        onError: () -> Unit,
        onResult: (alreadyInCart: Boolean, soldOut: Boolean, allStockInCart: Boolean, item: LiveCartProduct?) -> Unit
    ): LiveCartProduct? {
        onLoading()
        // With duplicate variant titles the first match wins; null variants count as a missing
        // variant.
        val variant = product.variants?.firstOrNull { it.title == variantTitle }
        if (variant == null) {
            onError()
            return null
        }
        val item = LiveCartProduct()
        item.productId = product.id
        item.variantId = variant.id
        item.title = product.title
        item.variantTitle = variant.title
        item.price = variant.price
        item.imageUrl = product.image?.src
        item.quantity = 1
        // A missing inventory quantity counts as 0, which makes the variant sold out.
        item.stock = variant.inventoryQuantity ?: 0
        // customAttr carries the campaign id so that cart rows match a campaign by string; with a
        // null campaignId, org.json drops the key, leaving an empty object.
        item.customAttr = TableHelper.toCustomAttrString(JSONObject().put("campaign_id", campaignId))
        val rows = TableHelper.getLiveCartProducts(helper, null).filter { it.variantId == variant.id }
        // Example: stock 3 with rows of quantity 1 and 2 gives allStockInCart true; stock 0 gives
        // soldOut and allStockInCart true even with no rows.
        onResult(rows.any { it.customAttr == item.customAttr }, item.stock <= 0, rows.sumOf { it.quantity } >= item.stock, item)
        return item
    }

    /**
     * Stores the item (quantity 1) unless it is null, sold out or already in its campaign's cart,
     * and shows a toast naming what was added: the variant chosen in the product sheet (fromSheet),
     * else the product.
     */
    fun addItemToCart(context: Context, item: LiveCartProduct?, fromSheet: Boolean, inflater: LayoutInflater, onAdded: (Boolean) -> Unit) {
        // Rows are looked up by this item's campaign attribute and then by variant, so a variant
        // may be in the cart once per campaign.
        if (item == null || item.stock <= 0 ||
            TableHelper.getLiveCartProducts(helper, item.customAttr).any { it.variantId == item.variantId }
        ) {
            return onAdded(false)
        }
        item.quantity = 1
        TableHelper.addLiveCartProduct(helper, item)
        val view = inflater.inflate(R.layout.toast_added_to_cart, null)
        view.findViewById<TextView>(R.id.tvToastMessage).text =
            context.getString(R.string.str_added_to_cart, if (fromSheet) item.variantTitle else item.title)
        val toast = Toast(context)
        toast.duration = Toast.LENGTH_SHORT
        @Suppress("DEPRECATION")
        toast.view = view
        toast.show()
        onAdded(true)
    }
}
