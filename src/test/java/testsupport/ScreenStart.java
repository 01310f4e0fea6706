package testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fkjewellers.R;
import com.qualaro.integrations.agora.ui.activity.AgoraLiveBroadcastActivity;
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.AudienceLiveVideoActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts a screen as the app does, with the backend stand-in serving stubs/backend/live_sale.json
 * on this machine; prints what the screen shows and saves a screenshot under target/. Run it
 * with the README's start commands (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStart {

    @Test
    public void host() throws Exception {
        try (LiveSale sale = new LiveSale(s -> s)) {
            Activity activity = Robolectric.buildActivity(AgoraLiveBroadcastActivity.class).setup().get();
            LiveSale.waitFor(() -> activity.findViewById(R.id.bottom_container).isShown());
            show(activity, "target/host-screen.png");
            // The seller's back office finishes the setup: the screen asks to go live; Yes.
            LiveSale.node("live_video_info").child("stream_url").setValue("rtmp://localhost/live");
            LiveSale.node("live_video_info").child("stream_key").setValue("try-key");
            LiveSale.node("live_video_info").child("setup_done").setValue(true);
            LiveSale.waitFor(() -> LiveSale.dialog() != null);
            LiveSale.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            LiveSale.waitFor(() -> activity.findViewById(R.id.tvBroadcastPrice).isShown());
            show(activity, "target/host-screen-live.png");
        }
    }

    @Test
    public void audience() throws Exception {
        try (LiveSale sale = new LiveSale(s -> s)) {
            Activity activity = Robolectric.buildActivity(AudienceLiveVideoActivity.class).setup().get();
            LiveSale.waitFor(() -> activity.findViewById(R.id.llLiveVideoBuyAndViewCart).isShown());
            show(activity, "target/audience-screen.png");
        }
    }

    static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            print(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
