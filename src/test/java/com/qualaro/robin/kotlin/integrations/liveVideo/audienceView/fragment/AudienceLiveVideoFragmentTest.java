/*
 * Runs AudienceLiveVideoActivity under Robolectric against a LiveSale backend whose sale JSON is
 * rewritten by an edit function before launch. Tests then drive the screen through view clicks,
 * Firebase nodes reached via node(), and writes to the sale data file. Private fragment and
 * RtcEngine state is read through LiveSale.field, and waitFor polls until the asynchronous UI
 * catches up. A LiveSale must be created before launch, because tearDown closes it after
 * destroying the activity.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.LiveSale.dialog;
import static testsupport.LiveSale.field;
import static testsupport.LiveSale.message;
import static testsupport.LiveSale.node;
import static testsupport.LiveSale.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.data.ChatMessage;

import com.fkjewellers.R;
import com.google.firebase.database.DatabaseReference;
import com.qualaro.integrations.agora.ui.view.VideoGridContainer;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.AudienceLiveVideoActivity;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.LiveSale;

@RunWith(RobolectricTestRunner.class)
public class AudienceLiveVideoFragmentTest {
    /**
     * Switches the current product from p-101 to p-102; later assertions show p-102 has several
     * variants and a price range.
     */
    private static final UnaryOperator<String> SEVERAL_VARIANTS =
            s -> s.replace("\"current_product\": \"p-101\"", "\"current_product\": \"p-102\"");
    private LiveSale sale;
    private ActivityController<AudienceLiveVideoActivity> controller;
    private AudienceLiveVideoActivity activity;

    /**
     * Builds the sale from the edited data before launching, so the first load already sees the
     * edit.
     */
    private void open(UnaryOperator<String> edit) throws Exception {
        sale = new LiveSale(edit);
        launch();
    }

    private void launch() {
        controller = Robolectric.buildActivity(AudienceLiveVideoActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The buy/view-cart bar becoming visible is treated as the sign that the sale finished
     * loading.
     */
    private void openLoaded(UnaryOperator<String> edit) throws Exception {
        open(edit);
        waitFor(() -> view(R.id.llLiveVideoBuyAndViewCart).isShown());
    }

    /**
     * The destroy step is skipped when a test has already destroyed the activity itself, since
     * destroying twice is not allowed. The sale is closed only afterwards.
     */
    @After
    public void tearDown() throws Exception {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        sale.close();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Index 0 is taken as the live video fragment, and index 1 as a bottom sheet opened on top of
     * it.
     */
    private Fragment fragment() {
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    private Fragment sheet() {
        return activity.getSupportFragmentManager().getFragments().get(1);
    }

    /**
     * Creates a second engine in the same channel, live-1001, so the audience fragment sees a
     * remote host join.
     */
    private static RtcEngine hostJoins() throws Exception {
        RtcEngine host = RtcEngine.create(RuntimeEnvironment.getApplication(), "rtc-app-1", new IRtcEngineEventHandler() {
        });
        host.joinChannel(null, "live-1001", "", 0);
        return host;
    }

    /**
     * Passing null makes the shadow ConnectivityManager report no active network. network()
     * captures the current value so it can be restored later.
     */
    private void setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(network);
    }

    private NetworkInfo network() {
        return ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Test
    public void opensTheCurrentLiveWithProductCountsAndElapsedTime() throws Exception {
        sale = new LiveSale(s -> s);
        // Starting the live before launch gives the fragment a running live. With a single price,
        // tvTextPrice shows the plain price label, the viewer count is 1, and the timer is still
        // under ten seconds.
        LiveSale.call("POST", "/qualaro/live_video/start?appid=fkjewellers&agora_uid=7&live_id=live-1001");
        launch();
        waitFor(() -> view(R.id.llLiveVideoBuyAndViewCart).isShown());
        assertEquals("₹12,500.00", text(R.id.tvPriceRange));
        assertEquals(activity.getString(R.string.str_price), text(R.id.tvTextPrice));
        assertTrue(view(R.id.tvBuyProduct).isShown());
        assertEquals(activity.getString(R.string.str_buy_now), text(R.id.tvBuyProduct));
        assertEquals("0", text(R.id.tvChatCount));
        waitFor(() -> text(R.id.tvCount).equals("1"));
        waitFor(() -> text(R.id.tvLiveTime).matches("00:00:0\\d"));
    }

    @Test
    public void anotherStatusShowsSaleNotAvailableAndOkCloses() throws Exception {
        // A sale whose appid does not match this shop shows the not-available dialog, and its OK
        // button finishes the activity.
        open(s -> s.replace("\"appid\": \"fkjewellers\"", "\"appid\": \"another-shop\""));
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.str_live_vide_sale_not_available), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void aFailedLoadOffersRetryAndRetryLoadsAgain() throws Exception {
        // An unparsable body makes the load fail with the try-again dialog. The good file is
        // restored before Retry is clicked so that the second load succeeds.
        open(s -> "{");
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.intercom_something_went_wrong_try_again), message(dialog()));
        Files.writeString(sale.dataFile, Files.readString(java.nio.file.Paths.get("stubs/backend/live_sale.json")));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> view(R.id.llLiveVideoBuyAndViewCart).isShown());
    }

    @Test
    public void withoutNetworkTheNoInternetDialogSetsTheScreenUpAgain() throws Exception {
        // The online network is saved before being cleared, so it can be put back before the
        // dialog's button is clicked.
        NetworkInfo online = network();
        setNetwork(null);
        open(s -> s);
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.no_internet), message(dialog()));
        setNetwork(online);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> view(R.id.llLiveVideoBuyAndViewCart).isShown());
    }

    @Test
    public void showsTheHostsVideoHidesItWhileMutedAndEndsTheSaleWhenTheHostLeaves() throws Exception {
        openLoaded(s -> s);
        RtcEngine host = hostJoins();
        VideoGridContainer grid = view(R.id.vgAudienceLayout);
        // Once the host's video is added, the grid holds one child and the progress bar is hidden.
        // The child's tag carries the host uid used for the mute events.
        waitFor(() -> grid.getChildCount() == 1);
        assertFalse(view(R.id.pbLiveVideo).isShown());
        int hostUid = (Integer) grid.getChildAt(0).getTag();
        // The fragment's event handler is read from its engine by reflection, so mute events can
        // be fired as if they came from the host.
        IRtcEngineEventHandler handler = (IRtcEngineEventHandler) field(RtcEngine.class, field(AudienceLiveVideoFragment.class, fragment(), "rtcEngine"), "handler");
        handler.onUserMuteVideo(hostUid, true);
        waitFor(() -> grid.getChildAt(0).getVisibility() == View.GONE);
        handler.onUserMuteVideo(hostUid, false);
        waitFor(() -> grid.getChildAt(0).getVisibility() == View.VISIBLE);
        // Buying and opening the comments before the host leaves lets the test check afterwards
        // that the end-of-live state holds one cart item and one product.
        view(R.id.tvBuyProduct).performClick();
        view(R.id.llComments).performClick();
        assertTrue(view(R.id.clComments).isShown());
        // When the host leaves, the offline layout appears, the grid empties and the live-ended
        // dialog is shown. Checkout then starts CartActivity.
        host.leaveChannel();
        waitFor(() -> view(R.id.llOfflineVideo).isShown() && grid.getChildCount() == 0);
        assertEquals(activity.getString(R.string.str_live_video_ended), message(dialog()));
        RecyclerView cart = view(R.id.rvCartList);
        RecyclerView products = view(R.id.rvProductList);
        assertEquals(1, cart.getAdapter().getItemCount());
        assertEquals(1, products.getAdapter().getItemCount());
        view(R.id.tvCartCheckout).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyNowAddsTheOnlyVariantThenShowsViewInCartWhichOpensTheCart() throws Exception {
        openLoaded(s -> s);
        // Without a start call, the timer keeps its initial text.
        assertEquals(activity.getString(R.string.str_live_video_start_timmer), text(R.id.tvLiveTime));
        // The product has one variant, so the first Buy Now adds it directly. The second tap then
        // shows View in cart instead.
        view(R.id.tvBuyProduct).performClick();
        waitFor(() -> text(R.id.tvLiveVideoCartCount).equals("1"));
        view(R.id.tvBuyProduct).performClick();
        waitFor(() -> view(R.id.tvViewInCart).isShown());
        view(R.id.tvViewInCart).performClick();
        waitFor(() -> sheet() instanceof CartBottomSheetFragment && sheet().getView() != null);
        RecyclerView list = sheet().getView().findViewById(R.id.rvLiveVideoCartList);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void severalVariantsOpenTheProductSheetWhereAVariantIsAddedOrSoldOut() throws Exception {
        openLoaded(SEVERAL_VARIANTS);
        assertEquals("₹18,500.00 - ₹46,000.00", text(R.id.tvPriceRange));
        assertEquals(activity.getString(R.string.price_range), text(R.id.tvTextPrice));
        // With several variants, Buy Now opens the product sheet instead of adding to the cart.
        // Picking the second variant and pressing the action adds it, and the action button
        // changes to the view-cart text.
        view(R.id.tvBuyProduct).performClick();
        waitFor(() -> sheet() instanceof ProductBottomSheetFragment && sheet().getView() != null);
        View sheet = sheet().getView();
        android.widget.RadioGroup variants = sheet.findViewById(R.id.rgSheetVariants);
        variants.getChildAt(1).performClick();
        sheet.findViewById(R.id.btnSheetAction).performClick();
        waitFor(() -> view(R.id.tvViewInCart).isShown());
        assertEquals(activity.getString(R.string.str_live_video_view_cart), ((Button) sheet.findViewById(R.id.btnSheetAction)).getText().toString());
        ((androidx.fragment.app.DialogFragment) sheet()).dismiss();
        waitFor(() -> text(R.id.tvLiveVideoCartCount).equals("1"));

        // Pointing the sale at p-103 and raising apiCallVersion to 1 makes the fragment reload and
        // show the new range.
        Files.writeString(sale.dataFile, Files.readString(sale.dataFile).replace("\"current_product\": \"p-102\"", "\"current_product\": \"p-103\""));
        node("live_video_info").child("apiCallVersion").setValue(1);
        waitFor(() -> text(R.id.tvPriceRange).equals("₹2,400.00 - ₹2,800.00"));
        // Tapping the image/price area reopens the sheet. There the second variant of p-103 is
        // sold out, so the action button reads sold out and is disabled.
        view(R.id.llImageAndPriceRange).performClick();
        waitFor(() -> sheet() instanceof ProductBottomSheetFragment && sheet().getView() != null);
        View second = sheet().getView();
        ((android.widget.RadioGroup) second.findViewById(R.id.rgSheetVariants)).getChildAt(1).performClick();
        Button action = second.findViewById(R.id.btnSheetAction);
        assertEquals(activity.getString(R.string.str_live_video_soldout), action.getText().toString());
        assertFalse(action.isEnabled());
    }

    @Test
    public void chatOpensWithTheHintSendsTypedAndEmojiMessagesAndKeepsTextOffline() throws Exception {
        openLoaded(s -> s);
        // An email and name are stored in preferences before the chat is used to send messages.
        activity.getSharedPreferences(com.qualaro.robin.kotlin.data.preference.PreferenceStore.NAME, Context.MODE_PRIVATE)
                .edit().putString("EMAIL", "ann@shop.test").putString("NAME", "Ann").commit();
        waitFor(() -> view(R.id.llComments).isShown());
        view(R.id.llComments).performClick();
        assertTrue(view(R.id.clComments).isShown());
        assertTrue(view(R.id.llSwipeRight).isShown());
        TextView input = view(R.id.edChatComment);
        // Whitespace-only input still shows the emoji button. Real text swaps it for the send
        // button, and sending clears the field and adds one message.
        input.setText("   ");
        assertTrue(view(R.id.imgChatEmoji).isShown());
        input.setText("Is it 22K?");
        assertTrue(view(R.id.imgEnter).isShown());
        assertFalse(view(R.id.imgChatEmoji).isShown());
        view(R.id.imgEnter).performClick();
        assertEquals("", input.getText().toString());
        RecyclerView list = view(R.id.rvLiveVideoChat);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && text(R.id.tvChatCount).equals("1"));

        NetworkInfo online = network();
        // While offline, sending only shows the no-internet toast and leaves the typed text in
        // place.
        setNetwork(null);
        input.setText("Offline?");
        view(R.id.imgEnter).performClick();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals("Offline?", input.getText().toString());
        setNetwork(online);

        // Tapping the emoji button opens the emoji row, and tapping the heart sends it as a second
        // message.
        view(R.id.imgChatEmoji).performClick();
        assertTrue(view(R.id.llChatEmoji).isShown());
        view(R.id.imgEmojiHeart).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void olderMessagesLoadAtTheTopAndAClosingSwipeHidesTheChat() throws Exception {
        DatabaseReference comments;
        openLoaded(s -> s);
        comments = node("live_video_chats").child("comments");
        // Twenty messages are pushed, but only the latest 15 appear at first.
        for (int i = 0; i < 20; i++) {
            comments.push().setValue(new ChatMessage("u", "a@b.c", "Ann", "m" + i, "User", i));
        }
        view(R.id.llComments).performClick();
        RecyclerView list = view(R.id.rvLiveVideoChat);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        // Laying the list out at 480 by 4000 pixels brings its top into view, which loads the
        // remaining five older messages.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        View root = fragment().requireView();
        // A right swipe from x 100 to 600 at y 500, sent to the fragment root, closes the chat and
        // brings the buy bar back.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 500, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 600, 500, 0));
        waitFor(() -> !view(R.id.clComments).isShown() && view(R.id.llLiveVideoBuyAndViewCart).isShown());
    }

    @Test
    public void chatCountShows99PlusFrom100AndBlinksWhileHiddenAndViewerCountFollows() throws Exception {
        openLoaded(s -> s);
        DatabaseReference comments = node("live_video_chats").child("comments");
        // At 99 messages the count reads 99, and the blink dot is visible because the chat is
        // hidden. The 100th message turns the count into 99+.
        for (int i = 0; i < 99; i++) {
            comments.push().setValue(new ChatMessage("u", "a@b.c", "Ann", "m" + i, "User", i));
        }
        waitFor(() -> text(R.id.tvChatCount).equals("99"));
        assertTrue(view(R.id.viewCommentBlink).getVisibility() == View.VISIBLE);
        comments.push().setValue(new ChatMessage("u", "a@b.c", "Ann", "m99", "User", 99));
        waitFor(() -> text(R.id.tvChatCount).equals("99+"));
        // A viewer_count written to Firebase is shown as-is in tvCount.
        node("live_video_chats").child("viewer_count").setValue(42);
        waitFor(() -> text(R.id.tvCount).equals("42"));
    }

    @Test
    public void aRisingApiCallVersionReloadsAndFailuresRetryThreeTimesBeforeAsking() throws Exception {
        openLoaded(s -> s);
        // Raising apiCallVersion to 1 reloads with several variants. The file is then broken and
        // the version raised to 2, so the reload fails.
        Files.writeString(sale.dataFile, SEVERAL_VARIANTS.apply(Files.readString(sale.dataFile)));
        node("live_video_info").child("apiCallVersion").setValue(1);
        waitFor(() -> text(R.id.tvPriceRange).equals("₹18,500.00 - ₹46,000.00"));
        String good = Files.readString(sale.dataFile);
        Files.writeString(sale.dataFile, "{");
        node("live_video_info").child("apiCallVersion").setValue(2);
        waitFor(() -> dialog() != null);
        // The dialog appears only after three automatic retries, which leaves retryCount at 3.
        assertEquals(3, field(AudienceLiveVideoFragment.class, fragment(), "retryCount"));
        Files.writeString(sale.dataFile, good.replace("\"current_product\": \"p-102\"", "\"current_product\": \"p-101\""));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.tvPriceRange).equals("₹12,500.00"));
        // A successful retry from the dialog resets retryCount to 0.
        assertEquals(0, field(AudienceLiveVideoFragment.class, fragment(), "retryCount"));
    }

    @Test
    public void pauseTurnsAudioOffResumeOnAndRefreshesTheCartAndBuyStateLeavingLowersTheViewerCount() throws Exception {
        openLoaded(s -> s);
        waitFor(() -> text(R.id.tvCount).equals("1"));
        view(R.id.tvBuyProduct).performClick();
        waitFor(() -> text(R.id.tvLiveVideoCartCount).equals("1"));
        view(R.id.tvBuyProduct).performClick();
        waitFor(() -> view(R.id.tvViewInCart).isShown());
        Object engine = field(AudienceLiveVideoFragment.class, fragment(), "rtcEngine");
        // Pausing turns the engine's audio flag off. The live cart rows are deleted from the local
        // database while paused, so the resume has a change to pick up.
        controller.pause();
        assertEquals(false, field(RtcEngine.class, engine, "audioEnabled"));
        app.core.data.helper.TableHelper.INSTANCE.getLiveCartProducts(new app.core.data.helper.DatabaseHelper(activity), null)
                .forEach(app.core.data.helper.TableHelper.INSTANCE::deleteLiveCartProduct);
        // Resuming turns audio back on and re-reads the cart: the count drops to 0, Buy Now
        // returns and View in cart is hidden.
        controller.resume();
        assertEquals(true, field(RtcEngine.class, engine, "audioEnabled"));
        waitFor(() -> text(R.id.tvLiveVideoCartCount).equals("0") && view(R.id.tvBuyProduct).isShown() && !view(R.id.tvViewInCart).isShown());
        // Destroying the activity lowers viewer_count from 1 to 0.
        controller.pause().stop().destroy();
        waitFor(() -> Long.valueOf(0).equals(LiveSale.read(node("live_video_chats").child("viewer_count"))));
    }

    @Test
    public void elapsedTimeShowsHoursUnwrapped() throws Exception {
        openLoaded(s -> s);
        // startTimer is private, so it is reached by reflection and given a start time in epoch
        // seconds.
        Method startTimer = fragment().getClass().getDeclaredMethod("startTimer", long.class);
        startTimer.setAccessible(true);
        // Starting 90000 seconds ago gives 25 hours of elapsed time, so the display should read
        // 25:00:0x, with hours not wrapped at 24.
        startTimer.invoke(fragment(), System.currentTimeMillis() / 1000 - 90000);
        waitFor(() -> text(R.id.tvLiveTime).startsWith("25:00:0"));
    }
}
