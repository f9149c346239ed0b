/*
 * Records the finger position on touch-down and compares it on touch-up. It then calls onSwipeLeft
 * or onSwipeRight, which subclasses override. Moves between the two events are ignored.
 */
package tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Détecte un glissement horizontal du doigt. Le contexte n'est pas utilisé : AgendaActivity le
 * crée avant d'avoir le sien.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Measured in the view's pixels, as MotionEvent.getX reports them.
     */
    private static final int SWIPE_MIN = 100;

    private float x_deb;
    private float y_deb;

    public OnSwipeTouchListener(Context context) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x_deb = event.getX();
            y_deb = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - x_deb;
            // The move must exceed 100 px and be more horizontal than vertical. Down at x 600 and
            // up at x 100 with no vertical move gives dx -500, a left swipe.
            if (Math.abs(dx) > SWIPE_MIN && Math.abs(dx) > Math.abs(event.getY() - y_deb)) {
                if (dx < 0) {
                    onSwipeLeft();
                } else {
                    onSwipeRight();
                }
            }
        }
        // Returning true claims every event, including the down; without that, the view would not
        // receive the later up.
        return true;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
