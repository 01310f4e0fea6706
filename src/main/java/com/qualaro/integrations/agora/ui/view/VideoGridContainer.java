/*
 * Keeps users' surfaces in a LinkedHashMap, so insertion order decides cell order. When a
 * StatsManager with stats enabled is set, it also keeps one TextView per user. Adding a surface
 * first removes any existing one for that uid, so a user holds at most one cell. The container
 * itself is the Runnable that refreshes the stats texts: each added stats view restarts the cycle,
 * and detaching from the window cancels it. setStatsManager must come before addUserVideoSurface
 * for stats views to be created.
 */
package com.qualaro.integrations.agora.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.shared.modules.live.stats.StatsData;
import app.shared.modules.live.stats.StatsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows each user's video view in a grid (one column for up to two users, then two), in the order
 * they were added; while stats are enabled, each cell also shows that user's stats, refreshed
 * every second, starting below the container's top padding so that the screen's header leaves it
 * readable (the videos fill whole cells). Video views are the container's own children, in order.
 */
public class VideoGridContainer extends ViewGroup implements Runnable {
    private static final long STATS_REFRESH_MS = 1000;
    private final Map<Integer, SurfaceView> videos = new LinkedHashMap<>();
    private final Map<Integer, TextView> statsViews = new HashMap<>();
    private StatsManager statsManager;

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatsManager(StatsManager manager) {
        statsManager = manager;
    }

    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal) {
        if (surface == null) {
            return;
        }
        // Removing first detaches an earlier surface and stats view for this uid and drops its
        // stats entry. Re-adding the user therefore gives a fresh entry and moves the user to the
        // last cell.
        removeUserVideo(uid, isLocal);
        videos.put(uid, surface);
        addView(surface);
        if (statsManager != null && statsManager.isEnabled()) {
            statsManager.addUserStats(uid, isLocal);
            TextView statsView = new TextView(getContext());
            statsView.setTextColor(Color.WHITE);
            statsView.setTextSize(10);
            statsViews.put(uid, statsView);
            addView(statsView);
            // Cancelling pending runs before posting keeps a single refresh cycle running, rather
            // than adding one cycle per user.
            removeCallbacks(this);
            post(this);
        }
    }

    public void removeUserVideo(int uid, boolean isLocal) {
        SurfaceView surface = videos.remove(uid);
        if (surface != null) {
            removeView(surface);
        }
        TextView statsView = statsViews.remove(uid);
        if (statsView != null) {
            removeView(statsView);
        }
        if (statsManager != null) {
            statsManager.removeUserStats(uid);
        }
    }

    /** Refreshes the stats texts, and again a second later while any are shown. */
    @Override
    public void run() {
        for (Map.Entry<Integer, TextView> entry : statsViews.entrySet()) {
            // A user with no stats entry shows empty text; this happens, for example, after
            // enableStats(false) has cleared the data.
            StatsData data = statsManager.getStatsData(entry.getKey());
            entry.getValue().setText(data != null ? data.toString() : "");
        }
        // The cycle stops by itself once the last stats view has been removed.
        if (!statsViews.isEmpty()) {
            postDelayed(this, STATS_REFRESH_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the pending refresh; a later addUserVideoSurface starts the cycle again.
        removeCallbacks(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        List<Integer> uids = new ArrayList<>(videos.keySet());
        for (int i = 0; i < uids.size(); i++) {
            int[] cell = cell(i, uids.size(), width, height);
            int widthSpec = MeasureSpec.makeMeasureSpec(cell[2] - cell[0], MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(cell[3] - cell[1], MeasureSpec.EXACTLY);
            videos.get(uids.get(i)).measure(widthSpec, heightSpec);
            TextView statsView = statsViews.get(uids.get(i));
            if (statsView != null) {
                // A stats text may grow only to the cell height less the top padding, which
                // matches where onLayout places it.
                statsView.measure(widthSpec, MeasureSpec.makeMeasureSpec(cell[3] - cell[1] - getPaddingTop(), MeasureSpec.AT_MOST));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        List<Integer> uids = new ArrayList<>(videos.keySet());
        for (int i = 0; i < uids.size(); i++) {
            int[] cell = cell(i, uids.size(), right - left, bottom - top);
            videos.get(uids.get(i)).layout(cell[0], cell[1], cell[2], cell[3]);
            TextView statsView = statsViews.get(uids.get(i));
            if (statsView != null) {
                // The stats text sits below the top padding inside its cell, over the video, at
                // the height it measured to.
                int statsTop = cell[1] + getPaddingTop();
                statsView.layout(cell[0], statsTop, cell[2], statsTop + statsView.getMeasuredHeight());
            }
        }
    }

    /** Left, top, right and bottom of cell index among count cells. */
    private static int[] cell(int index, int count, int width, int height) {
        // Example: 3 users in 1000x900 give 2 columns and 2 rows of 500x450 cells. Index 2 has
        // left 0 and top 450, and the right half of that row stays empty. With 2 users, one column
        // of two 1000x450 cells stacks them.
        int columns = count <= 2 ? 1 : 2;
        int rows = (count + columns - 1) / columns;
        int cellWidth = width / columns;
        int cellHeight = height / rows;
        int left = (index % columns) * cellWidth;
        int top = (index / columns) * cellHeight;
        return new int[]{left, top, left + cellWidth, top + cellHeight};
    }
}
