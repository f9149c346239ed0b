/*
 * Stand-in for the yadview calendar library's day view (a renderer, not served by any registry):
 * shows the selected day's events as plain coloured blocks with their titles, placed at their
 * times. Written from this app's callers only.
 */
package com.google.code.yadview;

import android.content.Context;
import android.text.format.Time;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class DayView extends FrameLayout {
    private static final float DP_PER_MINUTE = 1f;

    private final EventLoader loader;
    private int julianDay;
    private List<Event> cached;

    public DayView(Context context, EventLoader loader) {
        super(context);
        this.loader = loader;
        setMinimumHeight(minutes(24 * 60));
    }

    /**
     * Keeps only the day in this stub and ignores ignoreTime and animateToday, unlike the library,
     * which also selects the hour and can animate.
     */
    public void setSelected(Time time, boolean ignoreTime, boolean animateToday) {
        julianDay = Time.getJulianDay(time.toMillis(true), time.gmtoff);
        if (cached != null) {
            show(cached);
        }
    }

    public void clearCachedEvents() {
        cached = null;
        removeAllViews();
    }

    public void reloadEvents() {
        loader.loadEventsInBackground(julianDay, 1, new EventLoader.Callback() {
            @Override
            public void loaded(List<Event> events) {
                cached = events;
                show(events);
            }
        });
    }

    private void show(List<Event> events) {
        removeAllViews();
        for (Event e : events) {
            if (!e.covers(julianDay)) {
                continue;
            }
            TextView block = new TextView(getContext());
            block.setText(e.title());
            block.setBackgroundColor(e.color());
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    Math.max(minutes(e.endTime() - e.startTime()), minutes(30)));
            lp.topMargin = minutes(e.startTime());
            addView(block, lp);
        }
    }

    private int minutes(int m) {
        return (int) (m * DP_PER_MINUTE * getResources().getDisplayMetrics().density);
    }

    /**
     * Touches are swallowed here; the library's day view scrolls and selects on them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
