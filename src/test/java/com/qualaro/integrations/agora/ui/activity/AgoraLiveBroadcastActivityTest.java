/*
 * Robolectric tests of AgoraLiveBroadcastActivity, run against a LiveSale fixture that serves the
 * sale's data and gives the live's database nodes through node. Tests open the screen with open,
 * openReady or goLive, each building on the one before: open applies an edit to the sale's data
 * text and starts the activity, openReady adds the stream settings, and goLive presses start and
 * waits for the timer. Results are awaited with waitFor, and private fields are read by reflection
 * through field. tearDown destroys the activity unless a test already did, then closes the sale.
 */
package com.qualaro.integrations.agora.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.LiveSale.dialog;
import static testsupport.LiveSale.field;
import static testsupport.LiveSale.message;
import static testsupport.LiveSale.node;
import static testsupport.LiveSale.waitFor;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fkjewellers.R;
import app.shared.data.AppConfig;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.qualaro.integrations.agora.ui.view.VideoGridContainer;
import com.qualaro.robin.kotlin.data.preference.PreferenceStore;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.LiveSale;

@RunWith(RobolectricTestRunner.class)
public class AgoraLiveBroadcastActivityTest {
    /**
     * Set by open, or directly by a test; tearDown uses all three.
     */
    private LiveSale sale;
    private ActivityController<AgoraLiveBroadcastActivity> controller;
    private AgoraLiveBroadcastActivity activity;

    /**
     * edit rewrites the sale's data text before the activity is built, e.g. to empty its product
     * list; setup() takes the activity through create, start and resume.
     */
    private void open(UnaryOperator<String> edit) throws Exception {
        sale = new LiveSale(edit);
        controller = Robolectric.buildActivity(AgoraLiveBroadcastActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the pending live with the products set up and the stream settings in Firebase. */
    private void openReady() throws Exception {
        open(s -> s);
        DatabaseReference info = node("live_video_info");
        info.child("stream_url").setValue("rtmp://localhost/live");
        // With only stream_url set, the base is known but streamUrl is still null.
        waitFor(() -> "rtmp://localhost/live".equals(activity.streamUrlBase));
        assertNull(activity.streamUrl);
        info.child("stream_key").setValue("key-1");
        info.child("setup_done").setValue(true);
        // Once stream_key and setup_done are written, the full URL is the base plus "/" plus the
        // key.
        waitFor(() -> "rtmp://localhost/live/key-1".equals(activity.streamUrl));
    }

    private void goLive() throws Exception {
        openReady();
        activity.findViewById(R.id.live_btn_start).performClick();
        // The timer showing is the sign that the live has started.
        waitFor(() -> activity.findViewById(R.id.tvLiveVideoTimer).isShown());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Runs the main looper for half a second, as later callbacks would arrive. */
    private static void settle() {
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** The value listeners that the database stand-in holds on this live's node name. */
    private static long listenersOn(String name) throws Exception {
        long count = 0;
        // Reads the database's registrations and each one's query path by reflection, counting the
        // paths that include live-1001 and end in name; a listener on
        // live_video_info/APP_ID/live-1001/apiCallVersion counts for "apiCallVersion".
        for (Object registration : (List<?>) field(FirebaseDatabase.class, FirebaseDatabase.getInstance(), "registrations")) {
            List<?> path = (List<?>) field(com.google.firebase.database.Query.class, field(registration.getClass(), registration, "query"), "path");
            if (path.contains("live-1001") && path.get(path.size() - 1).equals(name)) count++;
        }
        return count;
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, so these are the timer threads
        // currently running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @After
    public void tearDown() throws Exception {
        // Tests that destroy the activity themselves are skipped here, so destroy runs only once.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        sale.close();
    }

    @Test
    public void opensThePendingLiveWithPreviewAndNoSetupDialog() throws Exception {
        open(s -> s);
        // The bottom bar showing means the pending live has loaded.
        waitFor(() -> view(R.id.bottom_container).isShown());
        VideoGridContainer grid = view(R.id.live_video_grid_layout);
        // One grid child and no dialog: the preview is shown without the setup dialog.
        assertEquals(1, grid.getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        boolean previewIsLocalVideo = false;
        // ENGINES is read statically, hence the null instance; the check passes if any engine's
        // local canvas draws into the grid's single child.
        for (Object engine : (List<?>) field(RtcEngine.class, null, "ENGINES")) {
            VideoCanvas local = (VideoCanvas) field(RtcEngine.class, engine, "localCanvas");
            previewIsLocalVideo |= local != null && local.view == grid.getChildAt(0);
        }
        assertTrue(previewIsLocalVideo);
    }

    @Test
    public void aFailedPendingLoadShowsAnErrorAndClosesOnOk() throws Exception {
        sale = new LiveSale(s -> s);
        // The sale is built first, and then its address gets an extra path segment, so the
        // activity's first request goes to a path that fails.
        AppConfig.BASE_API_URL += "/gone";
        controller = Robolectric.buildActivity(AgoraLiveBroadcastActivity.class).setup();
        activity = controller.get();
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.intercom_something_went_wrong_try_again), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void opensTheSetupDialogWhenTheSaleHasNoProducts() throws Exception {
        // (?s) lets .* run across lines, and the greedy .* reaches the last ] that is followed by
        // } and ], so everything from "products": [ to the end becomes "products": [] } ], leaving
        // the sale with no products.
        open(s -> s.replaceAll("(?s)\"products\": \\[.*\\]\\s*}\\s*]", "\"products\": [] } ]"));
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(activity.getString(R.string.str_live_video_setup_desc), message(dialog()));
    }

    @Test
    public void showsTheBackendsErrorAndClosesOnOk() throws Exception {
        // Another appid makes the backend answer with an error, and its own title and message are
        // shown instead of the app's strings.
        open(s -> s.replace("\"appid\": \"fkjewellers\"", "\"appid\": \"another-shop\""));
        waitFor(() -> dialog() != null);
        assertEquals("There is no live sale set up for this app.", message(dialog()));
        assertEquals("No live sale", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void goesLivePublishingToTheStreamUrlAndTellsTheBackend() throws Exception {
        goLive();
        assertTrue(view(R.id.live_btn_chat).isShown());
        assertTrue(view(R.id.live_btn_stop).isShown());
        assertFalse(view(R.id.live_btn_start).isShown());
        // After start, the stream success dialog appears, and the backend's current live gains
        // started_at.
        waitFor(() -> dialog() != null && message(dialog()).equals(activity.getString(R.string.str_fb_stream_success)));
        assertTrue(LiveSale.call("GET", "/v1/live_video/current_live?appid=fkjewellers").contains("\"started_at\""));
        // The timer reads as two two-digit fields, e.g. "00 : 03".
        waitFor(() -> ((TextView) view(R.id.tvLiveVideoTimer)).getText().toString().matches("\\d\\d : \\d\\d"));
    }

    @Test
    public void aFailingCurrentLiveIsAskedForAgainAtMostThreeTimes() throws Exception {
        openReady();
        AtomicInteger asked = new AtomicInteger();
        // A second server on the loopback address, at any free port, answers every current_live
        // request with status failure and counts the requests.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/v1/live_video/current_live", exchange -> {
            asked.incrementAndGet();
            byte[] body = "{\"status\": \"failure\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Switched only after openReady, so the pending load still used the sale.
        AppConfig.BASE_API_URL = "http://localhost:" + failing.getAddress().getPort();
        try {
            view(R.id.live_btn_start).performClick();
            // Four is the first request plus three repeats; settle then gives a fifth request time
            // to come, and it must not.
            waitFor(() -> asked.get() >= 4);
            settle();
            assertEquals(4, asked.get());
        } finally {
            // Stopped even when an assertion fails.
            failing.stop(0);
        }
    }

    @Test
    public void startWithoutSetupShowsTheSetupDialog() throws Exception {
        open(s -> s);
        waitFor(() -> view(R.id.bottom_container).isShown());
        // Start pressed before setup_done is written only shows the setup dialog, and the start
        // button stays.
        view(R.id.live_btn_start).performClick();
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.str_live_video_setup_desc), message(dialog()));
        assertTrue(view(R.id.live_btn_start).isShown());
    }

    @Test
    public void stopAsksThenLeavesClosesAndTellsTheBackend() throws Exception {
        // Timer threads from before and after going live are compared, so exactly one new timer
        // thread belongs to this live.
        Set<Thread> earlier = timerThreads();
        goLive();
        Set<Thread> timers = timerThreads();
        timers.removeAll(earlier);
        assertEquals(1, timers.size());
        view(R.id.live_btn_stop).performClick();
        // Stop asks for confirmation first.
        assertEquals(activity.getString(R.string.str_stop_live_sale), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> view(R.id.live_btn_start).isShown() && activity.isFinishing());
        controller.pause().stop().destroy();
        // After leaving, the backend has no pending live, as its current_pending call reports
        // failure; the live's timer thread then stops too.
        waitFor(() -> LiveSale.call("GET", "/v1/live_video/current_pending?appid=fkjewellers").contains("failure"));
        waitFor(() -> timers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void sendsChatMessagesAndListsThem() throws Exception {
        open(s -> s);
        waitFor(() -> view(R.id.bottom_container).isShown());
        TextView input = view(R.id.etTextMessage);
        // Sending with an empty input only shows a toast.
        view(R.id.imgSend).performClick();
        assertEquals(activity.getString(R.string.str_toast_type_msg), ShadowToast.getTextOfLatestToast());
        input.setText("Hello shoppers");
        view(R.id.imgSend).performClick();
        // Without a stored email and app name, the send is refused.
        assertEquals("Invalid credentials!", ShadowToast.getTextOfLatestToast());
        // Written into PreferenceStore's file, from which the activity reads the sender's details.
        activity.getSharedPreferences(PreferenceStore.NAME, Context.MODE_PRIVATE).edit()
                .putString("EMAIL", "host@shop.test").putString("APP NAME", "FK Jewellers").commit();
        view(R.id.imgSend).performClick();
        // A sent message clears the input.
        assertEquals("", input.getText().toString());
        RecyclerView list = view(R.id.rvChatList);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        Map<?, ?> comments = (Map<?, ?>) LiveSale.read(node("live_video_chats").child("comments"));
        Map<?, ?> sent = (Map<?, ?>) comments.values().iterator().next();
        assertEquals("Hello shoppers", sent.get("message"));
        assertEquals("host@shop.test", sent.get("email"));
        // The host's messages carry the type "Owner".
        assertEquals("Owner", sent.get("type"));
    }

    @Test
    public void chatShowsTheNewest15AndLoadsOlderAtTheTop() throws Exception {
        open(s -> s);
        waitFor(() -> view(R.id.bottom_container).isShown());
        DatabaseReference comments = node("live_video_chats").child("comments");
        // Twenty messages in key order, so m0 is the oldest and m19 the newest.
        for (int i = 0; i < 20; i++) {
            comments.push().setValue(new app.shared.data.ChatMessage("u", "a@b.c", "Ann", "m" + i, "User", i));
        }
        RecyclerView list = view(R.id.rvChatList);
        view(R.id.live_btn_chat).setVisibility(View.VISIBLE);
        view(R.id.live_btn_chat).performClick();
        // Opening the chat shows the newest 15, m5 to m19.
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        // The list must be measured and laid out before scrolling can move it and reach its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        // Scrolling far up reaches the top, which asks for older messages.
        list.scrollBy(0, -100000);
        // At the top again before the older page arrives: it is still added once.
        list.scrollBy(0, 5);
        list.scrollBy(0, -5);
        // The 15 shown plus the 5 older ones, m0 to m4, make 20.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        settle();
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void chatButtonTogglesThePanelAndNewMessagesBlinkWhileHidden() throws Exception {
        goLive();
        View chat = view(R.id.rlChatView);
        view(R.id.live_btn_chat).performClick();
        assertTrue(chat.isShown());
        // Showing the chat switches the chat button's icon to ic_chat_dis.
        assertEquals(R.drawable.ic_chat_dis, shadowOf(((android.widget.ImageView) view(R.id.live_btn_chat)).getDrawable()).getCreatedFromResId());
        view(R.id.live_btn_chat).performClick();
        assertFalse(chat.isShown());
        node("live_video_chats").child("comments").push()
                .setValue(new app.shared.data.ChatMessage("u", "a@b.c", "Ann", "Hi", "User", 1));
        // A message arriving while the chat is hidden makes the blink view show.
        waitFor(() -> view(R.id.viewChatBlink).isShown());
        view(R.id.imgClose).performClick();
        // Closing asks before leaving.
        assertEquals(activity.getString(R.string.str_ask_exit), message(dialog()));
    }

    @Test
    public void showsTheViewerCountAsItChanges() throws Exception {
        open(s -> s);
        waitFor(() -> view(R.id.bottom_container).isShown());
        node("live_video_chats").child("viewer_count").setValue(7);
        // The count follows each change of viewer_count.
        waitFor(() -> ((TextView) view(R.id.live_count)).getText().toString().equals("7"));
        node("live_video_chats").child("viewer_count").setValue(8);
        waitFor(() -> ((TextView) view(R.id.live_count)).getText().toString().equals("8"));
        // After destroy, a new count and setup_done must change nothing and open no dialog, which
        // holds only if the activity's database listeners were removed.
        controller.pause().stop().destroy();
        node("live_video_chats").child("viewer_count").setValue(9);
        node("live_video_info").child("setup_done").setValue(true);
        settle();
        assertEquals("8", ((TextView) view(R.id.live_count)).getText().toString());
        assertNull(dialog());
    }

    @Test
    public void setupDoneAsksToGoLiveAndYesGoesLive() throws Exception {
        open(s -> s.replaceAll("(?s)\"products\": \\[.*\\]\\s*}\\s*]", "\"products\": [] } ]"));
        waitFor(() -> dialog() != null && dialog().isShowing());
        AlertDialog setup = dialog();
        // With the setup dialog open, setup_done turns true: the setup dialog closes, and a new
        // dialog asks to go live.
        node("live_video_info").child("setup_done").setValue(true);
        waitFor(() -> !setup.isShowing() && dialog() != setup);
        assertEquals(activity.getString(R.string.str_product_adding_description), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes starts the live, shown by the stop button.
        waitFor(() -> view(R.id.live_btn_stop).isShown());
    }

    @Test
    public void productOverlayShowsPriceOrRangeAndRefetchesOnANewApiVersion() throws Exception {
        goLive();
        TextView price = view(R.id.tvBroadcastPrice);
        // The overlay shows the price of the current product, p-101, in the shop's format.
        waitFor(() -> price.getText().toString().equals("₹11,800.00"));
        assertEquals(activity.getString(R.string.str_price), ((TextView) view(R.id.tvBroadcastPriceText)).getText().toString());
        // The sale's data file is rewritten so that the current product becomes p-102; the
        // activity sees this only after fetching again.
        java.nio.file.Files.writeString(sale.dataFile, java.nio.file.Files.readString(sale.dataFile).replace("\"current_product\": \"p-101\"", "\"current_product\": \"p-102\""));
        // A new apiCallVersion makes the activity fetch the live again.
        node("live_video_info").child("apiCallVersion").setValue(1);
        // The variants of p-102 differ in price, so the lowest and highest are shown as a range.
        waitFor(() -> price.getText().toString().equals("₹17,500.00-₹43,500.00"));
        assertEquals(activity.getString(R.string.price_range), ((TextView) view(R.id.tvBroadcastPriceText)).getText().toString());
        assertTrue(view(R.id.rlBroadcastDragNDrop).isShown());
        // Still one apiCallVersion listener, so fetching again added no listener.
        assertEquals(1, listenersOn("apiCallVersion"));
    }

    @Test
    public void overlayWithoutVariantsShowsTheProductsOwnPrice() throws Exception {
        // [^]]* stops at the first ], so only the variants array whose first entry is v-1011 is
        // emptied, and that product then has no variants.
        open(s -> s.replaceAll("(?s)\"variants\": \\[\\s*\\{ \"id\": \"v-1011\"[^]]*]", "\"variants\": []"));
        DatabaseReference info = node("live_video_info");
        info.child("setup_done").setValue(true);
        // setupDone is read straight from the activity's field.
        waitFor(() -> Boolean.TRUE.equals(activity.setupDone));
        activity.findViewById(R.id.live_btn_start).performClick();
        // Without variants, the overlay shows the product's own price.
        waitFor(() -> ((TextView) view(R.id.tvBroadcastPrice)).getText().toString().equals("₹11,800.00"));
        // maxPrice and minPrice of 10, 25 and 15 are 25 and 10; an empty list gives 0 for the
        // maximum.
        assertEquals(25f, AgoraLiveBroadcastActivity.maxPrice(new java.util.ArrayList<>(java.util.List.of(10f, 25f, 15f))), 0);
        assertEquals(10f, AgoraLiveBroadcastActivity.minPrice(new java.util.ArrayList<>(java.util.List.of(10f, 25f, 15f))), 0);
        assertEquals(0f, AgoraLiveBroadcastActivity.maxPrice(new java.util.ArrayList<>()), 0);
    }

    @Test
    public void draggedOverlaySnapsToTheNearerSide() throws Exception {
        goLive();
        View overlay = view(R.id.rlBroadcastDragNDrop);
        waitFor(() -> overlay.isShown() && overlay.getWidth() > 0);
        int parentWidth = ((View) overlay.getParent()).getWidth();
        int margin = ((android.view.ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).rightMargin;
        // Dropping the overlay 100 px past the right edge snaps it to the right side and keeps its
        // right margin: with parent width 480, overlay width 100 and margin 16, x becomes 364.
        drag(overlay, parentWidth + 100);
        assertEquals(parentWidth - overlay.getWidth() - margin, overlay.getX(), 1);
        // Dropped at the left edge, it snaps to an x equal to the margin.
        drag(overlay, 0);
        assertEquals(margin, overlay.getX(), 1);
    }

    /** Drags the overlay by a finger from its top left corner to toX, through the window. */
    private void drag(View overlay, float toX) {
        // Events go to the decor view, so they pass through normal dispatch.
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        float x = at[0] + 5;
        float y = at[1] + 5;
        long t = SystemClock.uptimeMillis();
        // The finger goes down 5 px inside the overlay's corner, moves to toX and 20 px lower, and
        // lifts there.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y + 20, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y + 20, 0));
        // Idling the looper for a second lets the snap finish before positions are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void currentIndexSetsItsOverlayImageAsTheWatermark() throws Exception {
        goLive();
        Map<String, Object> overlay = new HashMap<>();
        overlay.put("image_url", "https://cdn.test/overlay-1.png");
        overlay.put("x", "10");
        overlay.put("y", "20");
        overlay.put("height", "50");
        overlay.put("width", "60");
        // The overlay fields are stored as strings.
        node("live_video_info").child("overlay_images").child("1").setValue(overlay);
        // current_index 1 selects overlay_images/1.
        node("live_video_info").child("current_index").setValue(1);
        waitFor(() -> "https://cdn.test/overlay-1.png".equals(activity.liveTranscoding.watermark.url));
        // Width 60 and y 20 show that the strings were parsed into the watermark's numbers.
        assertEquals(60, activity.liveTranscoding.watermark.width);
        assertEquals(20, activity.liveTranscoding.watermark.y);
    }

    @Test
    public void controlsMuteSwitchLeaveBackAndPause() throws Exception {
        goLive();
        View mute = view(R.id.live_btn_mute_audio);
        // The mute button starts activated, and each click toggles that state.
        assertTrue(mute.isActivated());
        mute.performClick();
        assertFalse(mute.isActivated());
        mute.performClick();
        assertTrue(mute.isActivated());
        view(R.id.live_btn_switch_camera).performClick();
        controller.pause().resume();
        // Back asks before leaving, and yes finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.str_ask_exit), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void aUserJoiningAddsAVideoViewAndLeavingRemovesIt() throws Exception {
        goLive();
        VideoGridContainer grid = view(R.id.live_video_grid_layout);
        // A second engine joining channel live-1001 as user 77 adds a video view to the grid;
        // leaving removes it.
        RtcEngine viewer = RtcEngine.create(RuntimeEnvironment.getApplication(), "rtc-app-1", new IRtcEngineEventHandler() {
        });
        viewer.joinChannel(null, "live-1001", "", 77);
        waitFor(() -> grid.getChildCount() == 2);
        viewer.leaveChannel();
        waitFor(() -> grid.getChildCount() == 1);
        // The host engine's canvas for user 77 no longer holds a view once the user has left.
        Map<?, ?> canvases = (Map<?, ?>) field(RtcEngine.class, field(AgoraLiveBroadcastActivity.class, activity, "rtcEngine"), "canvases");
        assertNull(((VideoCanvas) canvases.get(77)).view);
    }

    @Test
    public void statsPreferenceFillsTheStatsEntriesBelowTheHeader() throws Exception {
        // Stats are switched on through the live_video_settings preference before the activity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("live_video_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("pref_enable_stats", true).commit();
        goLive();
        // Entry 0 holds the host's own stats.
        waitFor(() -> String.valueOf(activity.getStatsManager().getStatsData(0)).startsWith("640x360 0fps\nQuality tx/rx: Excellent/Excellent"));
        RtcEngine guest = RtcEngine.create(RuntimeEnvironment.getApplication(), "rtc-app-1", new IRtcEngineEventHandler() {
        });
        // The guest encodes at 320x240 and 15 fps, which its stats entry under user 4242 reflects.
        guest.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_320x240,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 400, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
        guest.joinChannel(null, "live-1001", "", 4242);
        waitFor(() -> String.valueOf(activity.getStatsManager().getStatsData(4242)).matches(
                "(?s)320x240 15fps\nQuality tx/rx: Excellent/Excellent.*quality: Excellent"));
        guest.leaveChannel();
        VideoGridContainer grid = view(R.id.live_video_grid_layout);
        View header = view(R.id.live_room_top_layout_live);
        View stats = grid.getChildAt(1);
        // The grid's second child is a stats text view laid out below the header, not under it.
        assertTrue(stats instanceof TextView && stats.getTop() >= header.getBottom() && header.getBottom() > 0);
    }

    @Test
    public void aFailedRelayIsPublishedAgainWithItsMessage() throws Exception {
        goLive();
        waitFor(() -> dialog() != null && message(dialog()).equals(activity.getString(R.string.str_fb_stream_success)));
        IRtcEngineEventHandler handler = (IRtcEngineEventHandler) field(AgoraLiveBroadcastActivity.class, activity, "rtcEventHandler");
        // Calling the activity's own handler with this state shows the failure message, and the
        // live is published again until the success message returns.
        handler.onRtmpStreamingStateChanged(activity.streamUrl, 4, 1);
        assertEquals(activity.getString(R.string.str_fb_stream_failure), message(dialog()));
        waitFor(() -> message(dialog()).equals(activity.getString(R.string.str_fb_stream_success)));
        for (int i = 0; i < 3; i++) {
            // Three more failures in a row.
            handler.onRtmpStreamingStateChanged(activity.streamUrl, 4, 1);
        }
        settle();
        List<String> statuses = List.of(activity.getString(R.string.str_fb_stream_success), activity.getString(R.string.str_fb_stream_failure));
        // Only one status dialog is left showing, so each status replaces the one before rather
        // than stacking.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && statuses.contains(message((AlertDialog) d))).count());
    }
}
