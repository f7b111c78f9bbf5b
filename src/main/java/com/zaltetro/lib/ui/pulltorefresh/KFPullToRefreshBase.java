/*
 * onInterceptTouchEvent watches touches headed for the child. Once a downward move passes the
 * touch slop while the child is at its top, it takes over the stream. onTouchEvent then scrolls
 * this layout to a negative y so the content slides down, and on release resets the scroll and
 * decides whether to refresh. Both handlers share the start point and the dragging flag.
 * m_isRefreshing makes both return false until onRefreshComplete clears it.
 */
package com.zaltetro.lib.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout that holds one refreshable view. Pulling down while that view is at
 * its top moves the content after the finger (at half its speed); letting go after a pull of
 * PULL_THRESHOLD_DP or more calls the OnRefreshListener. The listener ends the refresh with
 * onRefreshComplete(), and until then further pulls are ignored.
 */
public abstract class KFPullToRefreshBase<T extends View> extends LinearLayout {

    public static interface OnRefreshListener<V extends View> {
        void onRefresh(KFPullToRefreshBase<V> refreshView);
    }

    private static final float PULL_THRESHOLD_DP = 60f;
    // The content moves half the finger's distance.
    private static final float FRICTION = 2.0f;

    private T m_refreshableView;
    private OnRefreshListener<T> m_onRefreshListener;

    private int m_touchSlop;
    private int m_pullThreshold;
    private float m_initialMotionX;
    private float m_initialMotionY;
    private boolean m_isBeingDragged = false;
    private boolean m_isRefreshing = false;

    public KFPullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public KFPullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Sixty dp times density, truncated: density 1.5 gives 90 px. It is compared with the
        // finger's travel, not with the halved content shift.
        m_pullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);

        // Called from the base constructor, so a subclass's own fields are not yet set when
        // createRefreshableView runs.
        m_refreshableView = createRefreshableView(context, attrs);
        addView(m_refreshableView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Creates the view this layout holds. attrs are the layout's own XML attributes, or null.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its top, so a pull down starts a refresh.
     */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return m_refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        m_onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        m_isRefreshing = false;
        // Drops any leftover offset so the content returns to rest; until this call both touch
        // handlers return false.
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (m_isRefreshing) {
            return false;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Reached only while the child still owns the gesture; returning false leaves the release
        // to the child.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            m_isBeingDragged = false;
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Start point shared with onTouchEvent, which measures pull distance from here.
                m_initialMotionX = event.getX();
                m_initialMotionY = event.getY();
                m_isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - m_initialMotionY;
                float dx = event.getX() - m_initialMotionX;
                // Needs a downward move beyond the slop, more vertical than horizontal, with the
                // child at its top. With slop 16, dy 20 and dx 5 start a drag, while dy 20 and dx
                // 25 do not.
                if (dy > m_touchSlop && Math.abs(dy) > Math.abs(dx) && isReadyForPull()) {
                    m_isBeingDragged = true;
                }
                break;
        }
        // Returning true takes the rest of the gesture from the child: it gets a cancel and later
        // events go to onTouchEvent.
        return m_isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_isRefreshing) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child consumed the down; claiming it only at the top lets the
                // rest of that gesture come here.
                if (isReadyForPull()) {
                    m_initialMotionX = event.getX();
                    m_initialMotionY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (m_isBeingDragged) {
                    // Upward motion past the start clamps to 0, so the content never shifts up. A
                    // 100 px finger travel scrolls to -50.
                    float distance = Math.max(0f, event.getY() - m_initialMotionY);
                    scrollTo(0, -Math.round(distance / FRICTION));
                    return true;
                }
                // Same slop test as interception but without the horizontal check, for gestures
                // whose down this view claimed itself.
                if (event.getY() - m_initialMotionY > m_touchSlop && isReadyForPull()) {
                    m_isBeingDragged = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_isBeingDragged) {
                    m_isBeingDragged = false;
                    // Read before the reset. On a density 2 screen, a release 130 px below the
                    // start qualifies and 110 px does not.
                    boolean pulledFarEnough = event.getY() - m_initialMotionY >= m_pullThreshold;
                    scrollTo(0, 0);
                    // A cancel never refreshes, even past the threshold; with no listener set, the
                    // pull just springs back.
                    if (pulledFarEnough && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                            && m_onRefreshListener != null) {
                        // Set before the call: if the listener calls onRefreshComplete inside
                        // onRefresh, setting it afterwards would leave it true and block every
                        // later pull.
                        m_isRefreshing = true;
                        m_onRefreshListener.onRefresh(this);
                    }
                    return true;
                }
                break;
        }
        return false;
    }
}
