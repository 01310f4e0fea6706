/*
 * Runs the broadcaster's side of a live video sale. It loads the pending live from the API,
 * creates the RTC engine and local camera preview, and listens to Firebase Realtime Database nodes
 * for chat, viewer count, setup state, stream address and overlays. Starting joins the channel.
 * The join callback sets up transcoding, publishes to the address built from stream_url and
 * stream_key, and posts a start event that starts the timer and the overlay watch. Listeners are
 * held by name, so a new one replaces the old, and onDestroy removes them, cancels the timer,
 * leaves and destroys the engine and posts stop.
 */
package com.qualaro.integrations.agora.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.data.AppConfig;
import app.shared.data.ChatMessage;
import app.shared.data.CurrencyConfig;
import app.shared.data.OverlayImage;
import app.shared.data.Product;
import app.shared.modules.live.VideoProfiles;
import app.shared.modules.live.rtc.EngineConfig;
import app.shared.modules.live.rtc.EngineEventHandler;
import app.shared.modules.live.stats.LocalStatsData;
import app.shared.modules.live.stats.RemoteStatsData;
import app.shared.modules.live.stats.StatsData;
import app.shared.modules.live.stats.StatsManager;
import app.shared.modules.live.ui.adapter.ChatAdapter;
import app.shared.modules.live.util.FileUtil;
import app.shared.modules.live.util.PrefManager;
import app.shared.network.api.ApiCallback;
import app.shared.network.api.ApiClient;
import app.shared.network.api.ProductParser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.fkjewellers.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.qualaro.integrations.agora.ui.view.VideoGridContainer;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.data.preference.PreferenceStore;
import com.qualaro.robin.kotlin.logging.Logger;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.SessionUtils;
import com.qualaro.utils.StringTranslator;
import com.qualaro.robin.kotlin.customWidget.CustomEditText;
import com.qualaro.robin.kotlin.customWidget.CustomTextView;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.AgoraImage;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.intercom.android.sdk.Intercom;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own touch listener so the product card (dragView) can be dragged inside its parent,
 * snapped to a side edge on release and tapped; bindViews registers it on that card.
 */
public class AgoraLiveBroadcastActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Full publish target, written by the stream_url and stream_key listeners only once both
     * values are non-empty; it stays null until then, and publishStream then publishes nothing.
     */
    String streamUrl;

    /**
     * Created in onJoinChannelSuccess; until then setWatermark does nothing, and the relay retry
     * reapplies this same object.
     */
    LiveTranscoding liveTranscoding;
    /**
     * Drag state written on ACTION_MOVE and read again on ACTION_UP to pick the snap edge, so a
     * release without a move reuses the values of the previous drag, or zero before any drag.
     */
    int viewWidth;
    int viewHeight;
    int parentWidth;
    int parentHeight;
    float viewX;
    float viewY;
    /**
     * Finger position at ACTION_DOWN, compared with the position at ACTION_UP to tell a tap from a
     * drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Offset from the finger to the card's origin at ACTION_DOWN; adding it to each move keeps the
     * grabbed point under the finger instead of jumping the card's corner there.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private AlertDialog setupDialog;
    private ProgressBar progressBar;
    /**
     * Holds the profile index and stats flag that loadPreferences reads; loadProfile then uses the
     * index to pick videoDimensions.
     */
    private final EngineConfig settings = new EngineConfig();
    private RelativeLayout chatView, bottomContainer, topLayout, topLayoutLive, dragView;
    private View blinkView;
    private VideoGridContainer videoGrid;
    private Button stopButton, startButton;
    private ImageView chatButton, muteAudioButton;
    private CustomEditText messageInput;
    /**
     * Handler given to the engine created in initAgora; the engine created later in initRtcEngine
     * uses rtcEventHandler instead.
     */
    private final EngineEventHandler eventHandler = new EngineEventHandler();
    private RecyclerView chatList;
    private DatabaseReference commentsRef, viewerCountRef;
    private FirebaseDatabase database;
    private LinearLayoutManager layoutManager;
    private ChatAdapter chatAdapter;
    /**
     * Empty list behind the first chat adapter from bindViews; listenToChat later swaps in
     * adapters built on chatBuffer.
     */
    private final ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Boxed so a missing setup_done node can leave it null; beginLive treats null like false and
     * shows the setup dialog.
     */
    public Boolean setupDone = false;
    /**
     * liveId and agoraAppId are empty until the pending-live response fills them; an empty
     * agoraAppId makes onDestroy skip engine teardown. priceRange holds the "min-max" text.
     */
    private String liveId = "", agoraAppId = "", agoraUid = "", priceRange;
    private VideoEncoderConfiguration.VideoDimensions videoDimensions;
    private CustomTextView timerView, priceView, priceLabel;
    private Context context;
    private AppCompatImageView productImage;
    private CustomTextView viewerCountView;
    private RtcEngine rtcEngine;
    private final StatsManager statsManager = new StatsManager();
    /**
     * Replaced by a new list on every snapshot of the latest chat window.
     */
    private ArrayList<ChatMessage> chatBuffer = new ArrayList<>();
    /**
     * Gate for paging older chat: cleared when an older-page query starts and set again only when
     * that query returns at least one item, so one query runs at a time.
     */
    private boolean hasMoreChats = true;
    /**
     * Key of the oldest message currently loaded; it is the endAt bound of the next older-page
     * query.
     */
    private String oldestChatKey = "";
    /**
     * Called for a tap on the product card when it is not null.
     */
    private TapListener tapListener;
    /**
     * The most recent timer made by startTimer, kept so onDestroy can cancel it.
     */
    private Timer liveTimer;
    /**
     * Last status dialog shown, kept so showMessage can dismiss it before showing the next.
     */
    private AlertDialog messageDialog;
    /**
     * Consecutive relay restarts after a failure; reset to zero when the relay reports running.
     */
    private int relayRetries = 0;
    /**
     * Maps a listener name to a runnable that detaches that listener, so each name has at most one
     * live listener.
     */
    private final Map<String, Runnable> firebaseListeners = new HashMap<>();
    String streamKey = "";
    String streamUrlBase = "";
    String campaignId = "";
    /**
     * Parsed by fetchCurrentLive; currentIndex picks the product shown on the card and -1 means
     * none is shown.
     */
    List<Product> products = new ArrayList<>();
    int currentIndex = -1;
    /**
     * Highest apiCallVersion already acted on; only a larger value triggers another fetch.
     */
    Long lastApiVersion = 0L;
    /**
     * Consecutive non-success responses from current_live, reset to zero on success.
     */
    int currentLiveRetries = 0;
    /**
     * Scratch list, cleared and refilled with variant prices on each updatePriceDisplay.
     */
    private ArrayList<Float> productPrices = new ArrayList<>();
    /**
     * Set in onCreate and stored as the sender id of each chat message this screen sends.
     */
    public static String userId = "";

    /**
     * Shows the camera before going live: uid 0 makes createVideoView bind the local canvas, and
     * true adds it to the grid as the local view. rtcEngine must already exist, which initAgora
     * ensures by creating it first.
     */
    private void startLocalPreview() {
        rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        SurfaceView surface = createVideoView(0, rtcEngine);
        videoGrid.addUserVideoSurface(0, surface, true);
        rtcEngine.startPreview();
    }

    /**
     * Makes a renderer view and binds it to the local camera when uid is 0, or to that remote
     * user's stream otherwise; hidden mode crops the video to fill the view. With a null engine
     * the view is returned unbound.
     */
    private SurfaceView createVideoView(int uid, RtcEngine rtc) {
        SurfaceView videoView = RtcEngine.CreateRendererView(getApplicationContext());
        if (rtc != null && uid == 0) {
            rtc.setupLocalVideo(new VideoCanvas(videoView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            return videoView;
        }
        if (rtc != null) {
            rtc.setupRemoteVideo(new VideoCanvas(videoView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
        return videoView;
    }

    /**
     * Shows the product's price, or a range when its variants differ. For variant prices 499, 799
     * and 599 the min is 499 and the max is 799, so the label reads as a range and the text is the
     * two formatted prices joined by "-". Prices that are all 499 give a single price. Any literal
     * "null" text is stripped, and an exception such as an index outside products is only printed.
     */
    private void updatePriceDisplay(int i) {
        try{
            productPrices.clear();
            Product product = products.get(i);
            if (product.variants.size() != 0) {
                for(int j = 0; j<product.variants.size(); j++) {
                    productPrices.add(product.variants.get(j).getSellingPrice());
                }
                Float maxPrice = maxPrice(productPrices);
                Float minPrice = minPrice(productPrices);
                priceRange = PriceFormatter.format(minPrice)+"-"+PriceFormatter.format(maxPrice);

                // The single-price branch runs only when the lowest and highest variant prices are
                // equal.
                if (Float.compare(minPrice,maxPrice) == 0 && PriceFormatter.format(minPrice) != null){
                    priceLabel.setText(StringTranslator.translate("livevideo_page_label_price",getResources().getString(R.string.str_price)));
                    priceView.setText(PriceFormatter.format(minPrice).replace("null",""));

                } else if (PriceFormatter.format(minPrice) != null && PriceFormatter.format(maxPrice) != null) {
                    priceLabel.setText(StringTranslator.translate("livevideo_page_label_price_range",getResources().getString(R.string.price_range)));
                    priceView.setText((priceRange).replace("null",""));
                }


            }
            else {
                // A product without variants falls back to its own sellingPrice, with the
                // untranslated price label.
                priceLabel.setText(R.string.str_price);
                priceView.setText(PriceFormatter.format(product.sellingPrice).replace("null",""));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * setupDialog is built in bindViews, so this must not run before bindViews.
     */
    private void setSetupDialogVisible(boolean visible) {
        if (visible) {
            setupDialog.show();
        } else {
            setupDialog.dismiss();
        }
    }

    /**
     * A leaving remote user's canvas is cleared; only uid 0, the host itself, would clear the local
     * canvas rather than the remote one.
     */
    private void removeRemoteUser(int uid) {
        if(rtcEngine!=null && uid == 0){
            rtcEngine.setupLocalVideo(null);
        }
        else if(rtcEngine != null){
            rtcEngine.setupRemoteVideo( new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid));
        }
        // The grid entry is removed even when there is no engine to unbind.
        videoGrid.removeUserVideo(uid, false);
    }

    /**
     * Runs on the UI thread, posted there by onUserJoined.
     */
    private void addRemoteUser(final int uid) {
        SurfaceView videoView = createVideoView(uid,rtcEngine);
        videoGrid.addUserVideoSurface(uid, videoView, false);
    }

    /**
     * Pushes one message under live_video_chats/APP_ID/liveId/comments with a push() key, sent as
     * role "Owner" with the current time; the comments listener in listenToChat then shows it.
     * With no stored email nothing is written and a toast is shown, and any thrown error shows a
     * failure toast.
     */
    private void sendChatMessage() {
        try{
            String userEmail = PreferenceStore.Companion.get("EMAIL", "").toString();
            String appName = PreferenceStore.Companion.get("APP NAME", "").toString();
            if (!userEmail.isEmpty()) {
                DatabaseReference myRef = database.getReference();
                myRef.child("live_video_chats").child(AppConfig.APP_ID).child(liveId)
                        .child("comments")
                        .push()
                        .setValue(new ChatMessage(userId, userEmail, appName, Objects.requireNonNull(messageInput.getText()).toString(), "Owner", System.currentTimeMillis()));
                // Cleared only after the write is handed to the database, so a thrown error keeps
                // the typed text.
                messageInput.setText("");

            } else {
                AppUtils.showToast(AgoraLiveBroadcastActivity.this, "Invalid credentials!");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(AgoraLiveBroadcastActivity.this, "Message not send!!");
        }
    }

    /**
     * Goes live only when setup is confirmed. fetchCurrentLive runs whenever setupDone is
     * non-null, even if it is false. When true, the controls switch to live mode and the channel
     * liveId is joined with no token and uid 0, so the engine assigns the uid that
     * onJoinChannelSuccess receives.
     */
    private void beginLive() {
        if(setupDone!=null) {
            fetchCurrentLive();
            if (setupDone) {
                topLayout.setVisibility(View.GONE);
                chatButton.setVisibility(View.VISIBLE);
                topLayoutLive.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                muteAudioButton.setVisibility(View.VISIBLE);
                muteAudioButton.setActivated(true);
                rtcEngine.joinChannel(null, liveId, "", 0);
            } else {
                showSetupDialog();
            }
        } else {
            showSetupDialog();
        }
    }

    /**
     * Restores the pre-live controls and leaves the channel; onLeaveChannel then removes the
     * publish URL and finishes the activity.
     */
    private void stopLive() {
        topLayout.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.GONE);
        topLayoutLive.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        blinkView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        muteAudioButton.setVisibility(View.GONE);
        muteAudioButton.setActivated(false);
        rtcEngine.leaveChannel();
        setupDone = false;
    }

    /**
     * Creates the engine in live-broadcast mode with video and a log file. A failed create is only
     * printed, and the later steps still run.
     */
    private void initAgora() {
        try{
            rtcEngine = RtcEngine.create(getApplicationContext(), agoraAppId, eventHandler);
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            rtcEngine.enableVideo();
            rtcEngine.setLogFile(FileUtil.getLogFilePath(this));

        }
        catch (Exception e){
            e.printStackTrace();
        }
        // loadPreferences must run before loadProfile, which reads the profile index it stores in
        // settings.
        loadPreferences();
        configureVideoEncoder();
        loadProfile();
        startLocalPreview();
    }

    /**
     * "Yes" finishes the activity, which clears the stats; onDestroy then tears down the engine
     * and listeners.
     */
    private void confirmExit() {
        AlertDialog.Builder alertadd = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        alertadd.setMessage(getResources().getString(R.string.str_ask_exit));

        alertadd.setPositiveButton("Yes", (dialog, which) -> finish());
        alertadd.setNegativeButton("No", (dialog, which) -> {
        });
        alertadd.show();
    }

    /**
     * Fetches the pending live for this app. On success, liveId and agoraAppId must be set before
     * initAgora and the database paths, which depend on them. The engine, preview, refs and
     * listeners are then created in order, and the setup dialog is shown or hidden from the
     * response.
     */
    private void loadPendingLive() {
        try {
            String url = AppConfig.BASE_API_URL + "/v1/live_video/current_pending?appid=" + AppConfig.APP_ID;
            ApiClient.get(url, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Log.d("Print API --- >", response.toString());
                        if (response.optString("status").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            liveId = data.optString("id");
                            JSONObject liveVideo = data.getJSONObject("live_video");
                            agoraAppId = liveVideo.optString("agora_appid");
                            initAgora();
                            DatabaseReference  myRef = database.getReference();
                            commentsRef = myRef.child("live_video_chats").child(AppConfig.APP_ID).child(liveId).child("comments");
                            viewerCountRef = myRef.child("live_video_chats").child(AppConfig.APP_ID).child(liveId).child("viewer_count");
                            // Reassigns rtcEngine to an engine created with rtcEventHandler, whose
                            // callbacks drive joining, publishing and stats from here on.
                            initRtcEngine();
                            listenToChat();
                            bottomContainer.setVisibility(View.VISIBLE);
                            listenToStreamSettings();
                            // setup_done decides the dialog when it is present. Otherwise the
                            // dialog shows when products is missing or empty, and a non-empty
                            // products array leaves it hidden.
                            if(data.has("setup_done")) {
                                setupDone = data.getBoolean("setup_done");
                                if (setupDone) {
                                    setSetupDialogVisible(false);
                                } else {
                                    setSetupDialogVisible(true);
                                }

                            } else {
                                if(data.has("products")) {
                                    JSONArray productArray = data.getJSONArray("products");
                                    if(productArray.length()==0){
                                        setSetupDialogVisible(true);
                                    }
                                } else {
                                    setSetupDialogVisible(true);
                                }
                            }

                            if(liveVideo.has("cdn_stream_url")) {
                                liveVideo.getString("cdn_stream_url");
                            }

                        }else {
                            // Only a "failure" status that carries error_message shows the
                            // blocking error dialog; error_title replaces the default title. Every
                            // non-success hides the bottom controls.
                            if(response.optString("status").equals("failure")) {
                                String msgTitle = "Error!!";
                                if(response.has("error_title")){
                                    msgTitle = String.valueOf(response.get("error_title"));
                                }
                                if(response.has("error_message")) {
                                    showErrorDialog(response.optString("error_message"), msgTitle);
                                }
                            }
                            bottomContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    // A transport failure hides the controls and shows a dialog whose OK closes
                    // the screen.
                    bottomContainer.setVisibility(View.GONE);
                    showErrorDialog(getString(R.string.intercom_something_went_wrong_try_again), "Error!!");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Not cancelable, and OK finishes the activity, so the user can only leave the screen.
     */
    private void showErrorDialog(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(getResources().getString(R.string.ok_button_title), (dialog, which) -> finish());
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * "Yes" runs stopLive; "No" only closes the dialog.
     */
    private void confirmStopLive() {
        AlertDialog.Builder alertadd = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        alertadd.setMessage(getResources().getString(R.string.str_stop_live_sale));

        alertadd.setPositiveButton(getResources().getString(R.string.alert_positive_yes), (dialog, which) -> stopLive());
        alertadd.setNegativeButton(getResources().getString(R.string.alert_negtive_no), (dialog, which) -> {
        });
        alertadd.show();
    }

    /**
     * Builds a new dialog on each call, apart from the setupDialog instance.
     */
    private void showSetupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.str_setup_product_title));
        builder.setMessage(getResources().getString(R.string.str_live_video_setup_desc));
        builder.setPositiveButton(getResources().getString(R.string.ok_button_title), (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Pulses the unread-chat marker with an endless alpha animation from 0 to 1 and back, one
     * second each way. It does so only while the chat button is shown, and each call starts a new
     * animator on the same view.
     */
    private void fadeInBlink() {
        if (chatButton.isShown()) {
            blinkView.setVisibility(View.VISIBLE);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(blinkView, "alpha", 0f, 1f);
            objectAnimator.setDuration(1000);
            objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator.start();
        }

    }

    /**
     * Adds the listener to the query under a name, removing the one added under that name before.
     * onDestroy removes those held, and none is added once the screen is destroyed.
     */
    private void listen(String name, Query query, ValueEventListener listener) {
        if (isDestroyed()) return;
        // put returns the detach runnable stored before under this name; running it removes the
        // old listener before the new one is added.
        Runnable earlier = firebaseListeners.put(name, () -> query.removeEventListener(listener));
        if (earlier != null) earlier.run();
        query.addValueEventListener(listener);
    }

    /**
     * Shows the latest 15 comments live and loads older ones when the list is scrolled to the top.
     * Each snapshot rebuilds chatBuffer and a new adapter, so older pages loaded before are
     * dropped whenever the live window changes.
     */
    private void listenToChat() {
        try {
            oldestChatKey = "";
            DatabaseReference myRef = database.getReference();
            listen("comments", myRef.child("live_video_chats").child(AppConfig.APP_ID).child(liveId)
                    .child("comments").limitToLast(15), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            chatBuffer = new ArrayList<>();

                            // Children arrive in key order, and push keys sort by time, so the
                            // first child is the oldest in the window.
                            oldestChatKey = "";
                            for (DataSnapshot objSnapshot : dataSnapshot.getChildren()) {
                                chatBuffer.add(objSnapshot.getValue(ChatMessage.class));
                                // The marker is pulsed once per child while the chat panel is
                                // hidden.
                                if (!chatView.isShown()) {
                                    fadeInBlink();
                                }
                                if (oldestChatKey.isEmpty()) {
                                    oldestChatKey = objSnapshot.getKey();
                                }
                            }
                            String emailId = PreferenceStore.Companion.get("EMAIL", "").toString();
                            chatAdapter = new ChatAdapter(chatBuffer, AgoraLiveBroadcastActivity.this, emailId);
                            chatList.setAdapter(chatAdapter);


                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            AppUtils.showToast(AgoraLiveBroadcastActivity.this, "Message not send!!");
                        }
                    });


            // Each call adds another scroll listener; loadPendingLive calls this once.
            chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    // One older page is read at a time: hasMoreChats stays false until it arrives.
                    if (hasMoreChats && firstItem == 0) {
                        hasMoreChats = false;

                        // endAt is inclusive, so the result ends with the current oldest message.
                        // For keys k1..k40 with k26..k40 loaded, this returns k12..k26, the last
                        // item k26 is dropped, k12..k25 are added, and k12 becomes the new oldest.
                        myRef.child("live_video_chats").child(AppConfig.APP_ID).child(liveId)
                                .child("comments").orderByKey().endAt(oldestChatKey).limitToLast(15).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                oldestChatKey = "";
                                ArrayList<ChatMessage> moreChatbuffer = new ArrayList<>();
                                for (DataSnapshot objSnapshot : dataSnapshot.getChildren()) {
                                    moreChatbuffer.add(objSnapshot.getValue(ChatMessage.class));
                                    if (oldestChatKey.isEmpty()) {
                                        oldestChatKey = objSnapshot.getKey();
                                    }
                                }

                                // An empty result leaves hasMoreChats false, so paging stops. A
                                // one-item result is only the current oldest, which leaves nothing
                                // to add but reopens the gate.
                                if (moreChatbuffer.size() > 0) {
                                    moreChatbuffer.remove(moreChatbuffer.size() - 1);
                                    chatAdapter.addMessages(moreChatbuffer, false);
                                    moreChatbuffer.clear();
                                    hasMoreChats = true;
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                AppUtils.showToast(AgoraLiveBroadcastActivity.this, "Message not send!!");
                            }
                        });
                    }
                }
            });


            // Shows the viewer count node's value as text and ignores a missing value.
            listen("viewer_count", viewerCountRef, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        viewerCountView.setText(dataSnapshot.getValue().toString());
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fixes the encoder at 1280x720, 30 fps, 600 Kbps and portrait orientation. runOnUiThread runs
     * it at once when already on the UI thread.
     */
    private void configureVideoEncoder() {
        runOnUiThread(() -> rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_1280x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                600,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        )));
    }

    /**
     * Opened by the setup_done listener once setup is confirmed. "Yes" calls beginLive, and "No"
     * leaves the broadcast waiting for the start button.
     */
    private void showProductAddedDialog() {
        try {
            AlertDialog.Builder alertadd = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
            alertadd.setTitle(getResources().getString(R.string.str_producted_title));
            alertadd.setMessage(getResources().getString(R.string.str_product_adding_description));

            alertadd.setPositiveButton(getResources().getString(R.string.alert_positive_yes), (dialog, which) -> {
                beginLive();
            });
            alertadd.setNegativeButton(getResources().getString(R.string.alert_negtive_no), (dialog, which) -> {
            });
            alertadd.setCancelable(true);
            alertadd.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the time elapsed since this call, updated every second from the timer's thread through
     * runOnUiThread. For 3,725,000 ms, hours is 1, minutes 2 and seconds 5, giving "01 : 02 : 05";
     * under an hour only "MM : SS" shows. Days are not displayed, so hours count within the
     * current day.
     */
    private void startTimer() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date startTime = calendar.getTime();
            timerView.setVisibility(View.VISIBLE);
            // This timer is never cancelled here, and each successful start notification creates
            // another one.
            // The latest is kept, and onDestroy cancels it.
            Timer timer = new Timer ();
            liveTimer = timer;
            TimerTask tickTask = new TimerTask () {
                @Override
                public void run () {
                    try {
                        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
                        Date currentTime = new Date(currentTimestamp.getTime());
                        long time = currentTime.getTime() - startTime.getTime();

                        long days = time / (24 * 60 * 60 * 1000);
                        long remainderOfDay = time % (24 * 60 * 60 * 1000);
                        long hours = remainderOfDay / (1000 * 60 * 60);
                        long remainderOfHour = remainderOfDay % (1000 * 60 * 60);
                        long minutes = remainderOfHour / (1000 * 60);
                        long seconds = remainderOfHour % (1000 * 60) / 1000;

                        if (hours > 0) {
                            runOnUiThread(() -> timerView.setText(AppUtils.getTwoDigitFormat().format(hours) + " : " + AppUtils.getTwoDigitFormat().format(minutes) + " : " + AppUtils.getTwoDigitFormat().format(seconds)));
                        } else {
                            runOnUiThread(() -> timerView.setText(AppUtils.getTwoDigitFormat().format(minutes) + " : " + AppUtils.getTwoDigitFormat().format(seconds)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

            // Start now and tick every second
            timer.scheduleAtFixedRate(tickTask, 0L, 1000L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the largest price, or 0 for an empty list. For [499, 799, 599] it returns 799.
     */
    public static float maxPrice(ArrayList<Float> prices) {
        Float max = 0.0f;
        if(prices.size() != 0) {
            max = prices.get(0);
            try{
                for (int i = 1; i < prices.size(); i++) {
                    if (prices.get(i) > max) {
                        max = prices.get(i);
                    }
                }
            }
            catch (Exception e){e.printStackTrace();}
        }
        return max;
    }

    /**
     * Returns the smallest price, or 0 for an empty list. For [499, 799, 599] it returns 499.
     */
    public static float minPrice(ArrayList<Float> prices) {
        Float min = 0.0f;
        if(prices.size() != 0) {
            min = prices.get(0);
            try{
                for (int i = 1; i < prices.size(); i++) {
                    if (prices.get(i) < min) {
                        min = prices.get(i);
                    }
                }
            }
            catch (Exception e){e.printStackTrace();}
        }
        return min;
    }

    /**
     * Posts an empty JSON body to /qualaro/live_video/{eventName} with the app id, agora uid and
     * live id as query values; agoraUid is empty if the channel was never joined. On success a
     * "start" event starts the timer, and every successful event shows the chat button and calls
     * listenToOverlays. After "stop" from onDestroy, listen refuses new listeners because the
     * activity is destroyed.
     */
    private void notifyLiveEvent(String eventName) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject jsonObject = new JSONObject();
            Logger.Companion.log(">> agora_uid=", agoraUid);
            Logger.Companion.log(">> agora_appid=", agoraAppId);
            String url = AppConfig.BASE_API_URL + "/qualaro/live_video/" + eventName + "?appid=" + AppConfig.APP_ID + "&agora_uid=" + agoraUid + "&live_id=" + liveId;
            ApiClient.post(url, jsonObject, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.has("status")) {
                            if (response.optString("status").equals("success")) {
                                if (eventName.equalsIgnoreCase("start"))
                                    startTimer();
                                chatButton.setVisibility(View.VISIBLE);
                                listenToOverlays();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing while currentIndex is -1. Otherwise it updates the price and loads the product
     * image center-cropped, fully disk-cached, with a placeholder and a cross-fade, and rounded to
     * 20 px corners.
     */
    private void showProductImage() {
        try{
            if(currentIndex != -1){
                updatePriceDisplay(currentIndex);
                dragView.setVisibility(View.VISIBLE);

                RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(AppUtils.getPlaceholderDrawable()).diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH).dontAnimate();
                requestOptions = requestOptions.clone();
                Glide.with(context).load(products.get(currentIndex).getImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).apply(requestOptions)
                        .apply(RequestOptions.bitmapTransform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(20))).into(productImage);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to profile index 2 with stats off; the same flag switches the StatsManager on or
     * off.
     */
    private void loadPreferences() {
        SharedPreferences pref = PrefManager.getPreferences(getApplicationContext());
        settings.setProfileIndex(pref.getInt("pref_profile_index", 2));
        boolean enableStats = pref.getBoolean("pref_enable_stats", false);
        settings.setShowStats(enableStats);
        statsManager.enableStats(enableStats);
    }

    /**
     * The chosen dimensions are only reported in the local stats; the encoder itself is fixed in
     * configureVideoEncoder.
     */
    private void loadProfile() {

        int profileIndex = settings.getProfileIndex();
        videoDimensions = VideoProfiles.DIMENSIONS[profileIndex];

    }

    /**
     * Finds the views, builds the reusable setup dialog and sets up chat. database is also taken
     * here, and the pending-live callback needs it, so this must finish before that callback runs.
     */
    private void bindViews() {
        muteAudioButton = findViewById(R.id.live_btn_mute_audio);
        videoGrid = findViewById(R.id.live_video_grid_layout);
        videoGrid.setStatsManager(getStatsManager());
        stopButton = findViewById(R.id.live_btn_stop);
        startButton = findViewById(R.id.live_btn_start);
        chatList = findViewById(R.id.rvChatList);
        chatView = findViewById(R.id.rlChatView);
        ImageView btnCloseChat = findViewById(R.id.imgClose);
        messageInput = findViewById(R.id.etTextMessage);
        ImageView btnSendChat = findViewById(R.id.imgSend);
        progressBar = findViewById(R.id.pbBroadCast);
        viewerCountView = findViewById(R.id.live_count);
        bottomContainer = findViewById(R.id.bottom_container);
        chatButton = findViewById(R.id.live_btn_chat);
        blinkView = findViewById(R.id.viewChatBlink);
        stopButton.setVisibility(View.GONE);
        ImageView switchCameraButton = findViewById(R.id.live_btn_switch_camera);
        topLayout = findViewById(R.id.live_room_top_layout);
        topLayoutLive = findViewById(R.id.live_room_top_layout_live);
        database = MyApplicationKt.appInstance.getFirebaseDatabase();
        timerView = findViewById(R.id.tvLiveVideoTimer);
        dragView = findViewById(R.id.rlBroadcastDragNDrop);
        priceLabel = findViewById(R.id.tvBroadcastPriceText);
        priceView = findViewById(R.id.tvBroadcastPrice);
        LinearLayout dragContainer = findViewById(R.id.llBroadcastDragNDrop);
        productImage = findViewById(R.id.imgProductBroadcast);
        dragView.setOnTouchListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        builder.setTitle(getResources().getString(R.string.str_setup_product_title));
        builder.setMessage(getResources().getString(R.string.str_live_video_setup_desc));
        builder.setPositiveButton(
                getResources().getString(R.string.ok_button_title),
                (dialog, id) -> {
                });

        builder.setCancelable(true);

        setupDialog = builder.create();

        layoutManager = new LinearLayoutManager(AgoraLiveBroadcastActivity.this);
        // stackFromEnd keeps the newest messages at the bottom, which makes position 0 the oldest
        // loaded and the paging trigger.
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);
        chatAdapter = new ChatAdapter(chatMessages, this, "");
        chatList.setAdapter(chatAdapter);


        // Empty input shows a hint toast instead of sending.
        btnSendChat.setOnClickListener(v -> {
            Log.d("Re publish... ", "Called...");
            if (!messageInput.getText().toString().isEmpty()) {
                sendChatMessage();
            } else {
                AppUtils.showToast(AgoraLiveBroadcastActivity.this, getString(R.string.str_toast_type_msg));
            }
        });

        // The chat panel's close icon asks to leave the whole screen.
        btnCloseChat.setOnClickListener(view -> {
            confirmExit();
        });

        // Toggles the chat panel, clears the unread marker, and swaps the icon to match the new
        // state.
        chatButton.setOnClickListener(view -> {
            blinkView.setVisibility(View.GONE);
            if (chatView.isShown()) {
                chatView.setVisibility(View.GONE);
                chatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chat));
            } else {
                chatView.setVisibility(View.VISIBLE);
                chatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chat_dis));
            }
        });

        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }

    /**
     * Unlike initAgora, a failed create here is rethrown as a RuntimeException carrying the stack
     * trace.
     */
    private void initRtcEngine() {
        try {
            rtcEngine = RtcEngine.create(getBaseContext(), agoraAppId, rtcEventHandler);
        } catch (Exception e) {
            throw new RuntimeException("Need TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Replaces the watermark on the current transcoding and reapplies the whole configuration on
     * the UI thread. It is skipped before a join has created liveTranscoding.
     */
    public void setWatermark(String imageUrl, int x, int y, int height, int width) {
        try {
            runOnUiThread(() -> {
                if (rtcEngine != null && liveTranscoding != null) {
                    AgoraImage agoraImage = new AgoraImage();
                    agoraImage.x = x;
                    agoraImage.y = y;
                    agoraImage.height = height;
                    agoraImage.width = width;
                    agoraImage.url = imageUrl;

                    liveTranscoding.watermark = agoraImage;
                    rtcEngine.setLiveTranscoding(liveTranscoding);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    /**
     * The true flag asks the engine to publish the transcoded layout. A null URL, meaning
     * stream_url and stream_key were not both known, publishes nothing.
     */
    public void publishStream(String cdnStreamUrl) {
        if (cdnStreamUrl != null) {
            rtcEngine.addPublishStreamUrl(cdnStreamUrl, true);
        }

    }
    /**
     * Watches setup_done, stream_url and stream_key under live_video_info/APP_ID/liveId.
     * setup_done turning true hides the setup dialog and offers to start.
     */
    public void listenToStreamSettings() {
        try {
            DatabaseReference  myRef = database.getReference();
            final Query setupDBRef = myRef.child("live_video_info").child(AppConfig.APP_ID).child(liveId).child("setup_done");
            final Query streamUrlRef = myRef.child("live_video_info").child(AppConfig.APP_ID).child(liveId).child("stream_url");
            final Query streamKeyRef = myRef.child("live_video_info").child(AppConfig.APP_ID).child(liveId).child("stream_key");
            listen("setup_done", setupDBRef, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    try {
                        Boolean setup = snapshot.getValue(Boolean.class);
                        // A missing node yields null here, and the following check then throws,
                        // which the catch only prints.
                        setupDone = setup;
                        if(setupDone) {
                            setSetupDialogVisible(false);
                            showProductAddedDialog();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            listen("stream_url", streamUrlRef, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    try {
                        String url = snapshot.getValue(String.class);
                        // A base B and key K give the target B/K; the key listener below does the
                        // same, so whichever value arrives last completes the address.
                        streamUrlBase = url;
                        if(streamUrlBase!=null && streamKey!=null) {
                            if(!streamUrlBase.isEmpty() && !streamKey.isEmpty()) {
                                streamUrl = streamUrlBase +"/"+streamKey;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            listen("stream_key", streamKeyRef, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    try {
                        String key = snapshot.getValue(String.class);
                        streamKey = key;
                        if(streamUrlBase!=null && streamKey!=null) {
                            if(!streamUrlBase.isEmpty() && !streamKey.isEmpty()) {
                                streamUrl = streamUrlBase +"/"+streamKey;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows current_index and applies the matching overlay image as the stream watermark. Every
     * index change moves the overlay listener to that index's entry.
     */
    public void listenToOverlays() {
        try {
            DatabaseReference  myRef = database.getReference();
            final Query currentIndexRef = myRef.child("live_video_info").child(AppConfig.APP_ID).child(liveId).child("current_index");
            listen("current_index", currentIndexRef, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    try {
                        if(snapshot.getValue()!=null) {
                            // Numbers from the database come back as Long, so the cast gives the
                            // index used as the child key under overlay_images.
                            long imageKey = (long) snapshot.getValue();
                            final Query overlayRef = myRef.child("live_video_info").child(AppConfig.APP_ID).child(liveId).child("overlay_images").child(String.valueOf(imageKey));
                            // Registered under one name, so moving to a new index detaches the
                            // listener on the previous index's overlay.
                            listen("overlay_images", overlayRef, new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if(snapshot.getValue()!=null)  {
                                        OverlayImage watermarkImage =  snapshot.getValue(OverlayImage.class);
                                        // Position and size are stored as text and parsed to ints
                                        // for the watermark.
                                        setWatermark(watermarkImage.getImage_url(), Integer.parseInt(watermarkImage.getX()), Integer.parseInt(watermarkImage.getY()), Integer.parseInt(watermarkImage.getHeight()), Integer.parseInt(watermarkImage.getWidth()));
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the current live when the network is up, and fills products, liveId, agoraAppId,
     * currentIndex and the currency format. It also watches apiCallVersion so the server can ask
     * for a reload.
     */
    public void fetchCurrentLive() {
        if(AppUtils.isNetworkConnected(context)) {
            String url = AppConfig.BASE_API_URL + "/v1/live_video/current_live?appid=" + AppConfig.APP_ID;
            ApiClient.get(url, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.optString("status").equals("success")) {
                            currentLiveRetries = 0;
                            JSONObject jsonObject = response.getJSONObject("data");
                            JSONObject liveObject = jsonObject.getJSONObject("live_video");
                            if(liveObject.has("campaign_id")){
                                campaignId = liveObject.optString("campaign_id");
                            }
                            else
                                campaignId = "";
                            products = ProductParser.parseProducts(jsonObject, campaignId);
                            liveId = jsonObject.optString("id");
                            agoraAppId = liveObject.optString("agora_appid");
                            if (liveObject.has("current_index"))
                                currentIndex = liveObject.optInt("current_index");
                            DatabaseReference myRef = database.getReference();
                            // Every fetch adds another listener on the same node.
                            // The one added before is removed first, so only one stays.
                            listen("apiCallVersion", myRef.child("live_video_info").child(AppConfig.APP_ID).child(liveId).child("apiCallVersion"), new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                   try {
                                       if(snapshot.getValue() != null){
                                           Long apiVersion = (Long) snapshot.getValue();
                                           if(apiVersion > lastApiVersion) {
                                               fetchCurrentLive();
                                               lastApiVersion = apiVersion;
                                           }
                                       }
                                   }
                                   catch (Exception e) {
                                       e.printStackTrace();
                                   }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                            // INR, USD, GBP and EUR map to string resources, and any other code is
                            // used as given. currency_decimal_places replaces the stored value
                            // only when it is present and non-zero.
                            try {
                                if (jsonObject.getString("priceFormat").equals("INR")) {
                                    CurrencyConfig.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.INR));
                                }  else if (jsonObject.getString("priceFormat").equals("USD")) {
                                    CurrencyConfig.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.USD));
                                } else if (jsonObject.getString("priceFormat").equals("GBP")) {
                                    CurrencyConfig.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.GBP));
                                } else if (jsonObject.getString("priceFormat").equals("EUR")) {
                                    CurrencyConfig.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.EUR));
                                } else {
                                    CurrencyConfig.setPriceFormat(jsonObject.getString("priceFormat"));
                                }
                                if (jsonObject.has("currency_decimal_places")) {
                                    if (jsonObject.getInt("currency_decimal_places") != 0) {
                                        CurrencyConfig.currencyDecimalPlaces = jsonObject.getInt("currency_decimal_places");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                showProductImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A non-success status retries at once, up to three times in a row, while
                            // the network is up.
                            if (currentLiveRetries++ < 3)
                                fetchCurrentLive();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {

                }
            });
        }

    }

    /**
     * Called on the UI thread for relay status.
     */
    public void showMessage(String message) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(message);
            dialog.setPositiveButton(getString(R.string.ok_button_title), (dialog1, which) -> dialog1.dismiss());
            dialog.setCancelable(true);
            // One status message shows at a time: a newer one replaces it.
            if (messageDialog != null) messageDialog.dismiss();
            messageDialog = dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        getStatsManager().clearAllData();
    }


    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving straight away.
        confirmExit();
    }

    /**
     * Keeps the screen on for the broadcast. loadPendingLive is asynchronous, and its callback
     * uses the views and database that bindViews sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_broadcast);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SessionUtils.init();
        context = this;
        userId = AppUtils.getUserId();

        loadPendingLive();
        bindViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (liveTimer != null) liveTimer.cancel();
        for (Runnable removal : firebaseListeners.values()) removal.run();
        if (!agoraAppId.isEmpty()) {
            /**leaveChannel and Destroy the RtcEngine instance*/
            rtcEngine.leaveChannel();
            RtcEngine.destroy();
            rtcEngine = null;
            notifyLiveEvent("stop");
        }
    }

    public void onLeaveClicked(View view) {
        finish();
    }

    /**
     * Activated means audio is live. With it activated, the stream is muted and the flag flips to
     * false; the next press unmutes. beginLive sets it activated on start.
     */
    public void onMuteAudioClicked(View view) {
        rtcEngine.muteLocalAudioStream(view.isActivated());
        view.setActivated(!view.isActivated());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rtcEngine != null) {
            rtcEngine.stopPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rtcEngine != null) {
            rtcEngine.startPreview();
        }
    }

    public void onStartLiveClicked(View view) {
        beginLive();

    }

    public void onStopLiveClicked(View view) {
        confirmStopLive();
    }

    public void onSwitchCameraClicked(View view) {
        // Toggles between the front and rear camera.
        rtcEngine.switchCamera();
    }

    /**
     * Engine callbacks arrive off the UI thread, so every view change below is posted with
     * runOnUiThread.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        // Keeps the uid the engine assigned and builds the CDN layout: a 720x1280 canvas at 1130
        // Kbps and 15 fps with 44.1 kHz stereo audio at 48 Kbps. A single user, the host, fills
        // the whole canvas. It then publishes to streamUrl and reports "start".
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {

            agoraUid = String.valueOf(uid);

            liveTranscoding = new LiveTranscoding();

            liveTranscoding.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_44100;
            liveTranscoding.audioChannels = 2;
            liveTranscoding.audioBitrate = 48;


            liveTranscoding.width = 720;
            liveTranscoding.height = 1280;

            liveTranscoding.videoBitrate = 1130;
            liveTranscoding.videoFramerate = 15;
            liveTranscoding.videoCodecProfile = LiveTranscoding.VideoCodecProfileType.HIGH;

            // A zero-size watermark with an empty image stands in until listenToOverlays sets a
            // real one.
            AgoraImage agoraImage = new AgoraImage();
            agoraImage.x = 50;
            agoraImage.y = 50;
            agoraImage.height = 0;
            agoraImage.width = 0;
            agoraImage.url = "";
            liveTranscoding.watermark = agoraImage;

            LiveTranscoding.TranscodingUser user = new LiveTranscoding.TranscodingUser();
            user.uid = uid;
            user.x = 0;
            user.audioChannel = 0;
            user.y = 0;
            user.width = 720;
            user.height = 1280;

            // Add the users to LiveTranscoding.
            liveTranscoding.addUser(user);

            // Set the LiveTranscoding configuration.
            rtcEngine.setLiveTranscoding(liveTranscoding);
            publishStream(streamUrl);

            runOnUiThread(() -> notifyLiveEvent("start"));

        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            rtcEngine.removePublishStreamUrl(streamUrl);
            finish();
        }

        @Override
        public void onLocalVideoStateChanged(int localVideoState, int error) {
            // Any local video state change hides the loading spinner.
            runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        }

        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
            if (!getStatsManager().isEnabled()) return; // not enabled

            StatsData data = getStatsManager().getStatsData(0);
            if (data == null) return;

            data.setWidth(videoDimensions.width);
            data.setHeight(videoDimensions.height);
            data.setFramerate(stats.sentFrameRate);
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            if (!statsManager.isEnabled()) return; // not enabled

            StatsData data = statsManager.getStatsData(uid);
            if (data == null) return;

            data.setSendQuality(statsManager.qualityToString(txQuality));
            data.setRecvQuality(statsManager.qualityToString(rxQuality));
        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            if (!statsManager.isEnabled()) return; // not enabled

            // The cast relies on the manager holding a RemoteStatsData entry for remote uids.
            RemoteStatsData data = (RemoteStatsData) statsManager.getStatsData(stats.uid);
            if (data == null) return;

            data.setAudioNetDelay(stats.networkTransportDelay);
            data.setAudioNetJitter(stats.jitterBufferDelay);
            data.setAudioLoss(stats.audioLossRate);
            data.setAudioQuality(statsManager.qualityToString(stats.quality));
        }


        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            if (!statsManager.isEnabled()) return; // not enabled

            RemoteStatsData data = (RemoteStatsData) statsManager.getStatsData(stats.uid);
            if (data == null) return;

            data.setWidth(stats.width);
            data.setHeight(stats.height);
            data.setFramerate(stats.rendererOutputFrameRate);
            data.setVideoDelay(stats.delay);
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            if (!statsManager.isEnabled()) return; // not enabled

            // The cast relies on the manager holding a LocalStatsData entry for uid 0.
            LocalStatsData data = (LocalStatsData) statsManager.getStatsData(0);
            if (data == null) return;

            data.setLastMileDelay(stats.lastmileDelay);
            data.setVideoSendBitrate(stats.txVideoKBitRate);
            data.setVideoRecvBitrate(stats.rxVideoKBitRate);
            data.setAudioSendBitrate(stats.txAudioKBitRate);
            data.setAudioRecvBitrate(stats.rxAudioKBitRate);
            data.setCpuApp(stats.cpuAppUsage);
            data.setCpuTotal(stats.cpuTotalUsage);
            data.setSendLoss(stats.txPacketLossRate);
            data.setRecvLoss(stats.rxPacketLossRate);
        }

        @Override
        public void onRtmpStreamingStateChanged(String url, int state, int errCode) {
            super.onRtmpStreamingStateChanged(url, state, errCode);
            try {
                Log.d("Print status.... state", String.valueOf(state));
                Log.d("Print errCode", String.valueOf(errCode));

                // On state 4 the relay is rebuilt in order: remove the URL, re-apply transcoding,
                // add it again; at most three times in a row until it runs again.
                if (state == 4) { // failure...
                    if (relayRetries++ < 3) {
                        rtcEngine.removePublishStreamUrl(url);
                        rtcEngine.setLiveTranscoding(liveTranscoding);
                        rtcEngine.addPublishStreamUrl(url, true);
                    }
                    // The failure message shows on every failure, including those after the three
                    // retries are used up.
                    runOnUiThread(() -> showMessage(getString(R.string.str_fb_stream_failure)));
                } else {
                    if (state == 2) { // success...
                        // The running state resets the retry count, so a later failure gets three
                        // new attempts.
                        relayRetries = 0;
                        runOnUiThread(() -> showMessage(getString(R.string.str_fb_stream_success)));
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStreamInjectedStatus(String url, int uid, int status) {
            super.onStreamInjectedStatus(url, uid, status);
        }

        @Override
        public void onStreamMessage(int uid, int streamId, byte[] data) {
            super.onStreamMessage(uid, streamId, data);
        }

        @Override
        public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
            super.onStreamMessageError(uid, streamId, error, missed, cached);
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            runOnUiThread(() -> {
                addRemoteUser(uid);
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            runOnUiThread(() -> {
                removeRemoteUser(uid);
            });
        }
    };


    /**
     * Drags the card within the parent, keeping it inside the margins, and snaps it to the nearer
     * side on release. With a 1080 px parent, a 300 px card and 16 px margins, x is held between
     * 16 and 764.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final ViewGroup.MarginLayoutParams parameters = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        switch (event.getActionMasked()) {


            case MotionEvent.ACTION_DOWN:

                // get the touch location
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                touchOffsetX = view.getX() - downRawX;
                touchOffsetY = view.getY() - downRawY;

                return false; // allow for other operations to continue
            case MotionEvent.ACTION_MOVE:


                // calculate the new location
                viewWidth = view.getWidth();
                viewHeight = view.getHeight();

                ViewGroup viewParent = (ViewGroup) view.getParent();
                parentWidth = viewParent.getWidth();
                parentHeight = viewParent.getHeight();

                // The horizontal position is clamped between leftMargin and parentWidth −
                // viewWidth − rightMargin, and the vertical one the same way.
                viewX = (event.getRawX() + touchOffsetX);
                viewX = Math.max(parameters.leftMargin, viewX);
                viewX = Math.min(parentWidth - viewWidth - parameters.rightMargin, viewX);
                viewY = event.getRawY() + touchOffsetY;
                viewY = Math.max(parameters.topMargin, viewY);
                viewY = Math.min(parentHeight - viewHeight - parameters.bottomMargin, viewY);

                // A zero duration moves the card at once, following the finger.
                view.animate()
                        .x(viewX)
                        .y(viewY)
                        .setDuration(0)
                        .start();

                return true;
            case MotionEvent.ACTION_UP:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {

                    float upRawX = event.getRawX();
                    float upRawY = event.getRawY();

                    float upDX = upRawX - downRawX;
                    float upDY = upRawY - downRawY;

                    // snap to the nearer horizontal edge
                    if ((viewX > (parentWidth - viewWidth - parameters.rightMargin) / 2)) {
                        viewX = parentWidth - viewWidth - parameters.rightMargin;
                    } else {
                        viewX = parameters.leftMargin;
                    }

                    view.animate()
                            .x(viewX)
                            .y(viewY)
                            .setInterpolator(new OvershootInterpolator())
                            .setDuration(300)
                            .start();


                    // A release within 10 px of the press on both axes counts as a tap.
                    if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10) {
                        if(tapListener!=null) {
                            tapListener.onClick(view);
                        }


                    }
                    return false;// allow for other operations to continue
                }
                return super.onTouchEvent(event);
            default:
                return false;
        }
    }

    /**
     * Callback for taps on the draggable product card.
     */
    public interface TapListener {
        void onClick(View v);
    }

}
