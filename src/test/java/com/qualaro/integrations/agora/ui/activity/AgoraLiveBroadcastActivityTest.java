package com.qualaro.integrations.agora.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.LiveSale.node;
import static testsupport.LiveSale.waitFor;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fkjewellers.R;
import com.qualaro.integrations.agora.ui.view.VideoGridContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LiveSale;

@RunWith(RobolectricTestRunner.class)
public class AgoraLiveBroadcastActivityTest {
    private LiveSale sale;
    private ActivityController<AgoraLiveBroadcastActivity> controller;
    private AgoraLiveBroadcastActivity activity;

    private void open(java.util.function.UnaryOperator<String> edit) throws Exception {
        sale = new LiveSale(edit);
        controller = Robolectric.buildActivity(AgoraLiveBroadcastActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        sale.close();
    }

    @Test
    public void opensThePendingLiveWithPreviewChatAndViewerCount() throws Exception {
        open(s -> s);
        View bottom = activity.findViewById(R.id.bottom_container);
        waitFor(() -> bottom.getVisibility() == View.VISIBLE);
        VideoGridContainer grid = activity.findViewById(R.id.live_video_grid_layout);
        assertEquals(1, grid.getChildCount());
        node("live_video_chats").child("viewer_count").setValue(7);
        TextView count = activity.findViewById(R.id.live_count);
        waitFor(() -> count.getText().toString().equals("7"));
    }
}
