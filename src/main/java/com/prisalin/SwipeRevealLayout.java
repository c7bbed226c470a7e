/*
 * Lays out two stacked children inside the padding. The first is pinned to the right edge. A
 * ViewDragHelper slides the second sideways between a closed position at the left padding and an
 * open one shifted left by the first child's measured width. The opened flag is the target state:
 * onLayout and moveMainView place the main layer from it, and computeScroll steps any slide until
 * it lands. Both children are read without null checks in onLayout and the drag code.
 */
package com.prisalin;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list row whose main layer slides left to reveal the actions behind it on the right.
 * The first child is the secondary layer (the row's actions), the second child the main layer.
 * The main layer is drawn on top; while the row is closed and at rest the secondary layer is kept
 * invisible, so its buttons cannot be tapped through the main layer.
 */
public class SwipeRevealLayout extends ViewGroup {

    /**
     * Told whenever the row's state changes between open and closed, by a swipe or by
     * open(boolean) / close(boolean).
     */
    public interface SwipeListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final ViewDragHelper dragHelper;
    /**
     * Target state. It is set before a slide starts, so mid-animation it can differ from where the
     * main layer actually is.
     */
    private boolean opened = false;
    private boolean dragLocked = false;
    private SwipeListener swipeListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * A locked row cannot be swiped; open(boolean) and close(boolean) still work.
     */
    public void setLockDrag(boolean lock) {
        dragLocked = lock;
        if (lock) {
            // Drops the helper's tracking of the gesture under way, so the rest of a swipe already
            // in progress no longer moves the row.
            dragHelper.cancel();
        }
    }

    public boolean isDragLocked() {
        return dragLocked;
    }

    public void open(boolean animation) {
        // State goes first: moveMainView picks its target from opened, and the listener hears the
        // change before the layer moves.
        setOpenedState(true);
        moveMainView(animation);
    }

    public void close(boolean animation) {
        setOpenedState(false);
        moveMainView(animation);
    }

    private View secondaryView() {
        return getChildAt(0);
    }

    private View mainView() {
        return getChildAt(1);
    }

    private void setOpenedState(boolean open) {
        if (opened != open) {
            opened = open;
            if (swipeListener != null) {
                swipeListener.onStateChanged(this, open);
            }
        }
    }

    private int closedLeft() {
        return getPaddingLeft();
    }

    private int openedLeft() {
        // Example: with left padding 0 and a 120 px secondary layer the open position is -120,
        // shifting the main layer left just far enough to uncover the whole secondary layer.
        return getPaddingLeft() - secondaryView().getMeasuredWidth();
    }

    private void moveMainView(boolean animation) {
        View main = mainView();
        if (main == null || getWidth() == 0) {
            // Not laid out yet: onLayout puts the main layer where the state says.
            return;
        }
        int target = opened ? openedLeft() : closedLeft();
        if (animation) {
            // smoothSlideViewTo returns true while steps remain; the invalidate makes
            // computeScroll run them frame by frame.
            if (dragHelper.smoothSlideViewTo(main, target, main.getTop())) {
                postInvalidateOnAnimation();
            }
        } else {
            // abort ends any running slide, so computeScroll cannot later move the layer away from
            // the position set here; the offset is the difference, e.g. 0 to -120 gives -120.
            dragHelper.abort();
            main.offsetLeftAndRight(target - main.getLeft());
        }
        updateSecondaryVisibility();
    }

    private void updateSecondaryVisibility() {
        // During a slide toward closed the layer is still off closedLeft, so the secondary stays
        // visible; when the settle lands on closedLeft, onViewPositionChanged calls this again and
        // hides it.
        secondaryView().setVisibility(opened || mainView().getLeft() != closedLeft() ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Children that match the parent take the size the row ended up with.
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Example: a wrap_content row with no vertical padding, a 72 px main layer and a
            // match_parent-height secondary gets the secondary remeasured to exactly 72 px.
            if (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT) {
                int childWidth = lp.width == LayoutParams.MATCH_PARENT ? contentWidth : child.getMeasuredWidth();
                int childHeight = lp.height == LayoutParams.MATCH_PARENT ? contentHeight : child.getMeasuredHeight();
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View secondary = secondaryView();
        View main = mainView();
        int top = getPaddingTop();
        // Child coordinates are relative to this view, so the right content edge is width minus
        // right padding; width 400, no padding and a 120 px secondary put it at 280 to 400.
        int right = r - l - getPaddingRight();
        secondary.layout(right - secondary.getMeasuredWidth(), top, right, top + secondary.getMeasuredHeight());

        int left;
        if (dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            // Keep a swipe or slide in progress where it is.
            left = Math.max(openedLeft(), Math.min(main.getLeft(), closedLeft()));
        } else {
            left = opened ? openedLeft() : closedLeft();
        }
        main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        updateSecondaryVisibility();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragLocked) {
            return false;
        }
        // Returns true once a drag of the main layer passes the touch slop, taking the gesture
        // away from the children.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragLocked) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returns true so the rest of the gesture, moves and release, keeps arriving here for the
        // helper.
        return true;
    }

    @Override
    public void computeScroll() {
        // Advances a settle started by smoothSlideViewTo or settleCapturedViewAt; true means it
        // has not arrived, so another frame is requested.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !dragLocked && child == mainView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range is what lets the helper capture a horizontal drag from
            // onInterceptTouchEvent; it also scales the settle duration.
            return secondaryView().getMeasuredWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Example: with a 120 px secondary and no padding, a drag to -200 stops at -120 and
            // one to 30 stops at 0.
            return Math.max(openedLeft(), Math.min(left, closedLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            updateSecondaryVisibility();
            if (dx != 0 && getParent() != null) {
                // A sideways swipe has started: the list must not take the gesture over.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean open;
            // A leftward fling at or above the helper's minimum velocity opens the row and a
            // rightward one closes it, whatever the position.
            if (xvel <= -dragHelper.getMinVelocity()) {
                open = true;
            } else if (xvel >= dragHelper.getMinVelocity()) {
                open = false;
            } else {
                // Without a fling, the row opens when more than half the secondary is uncovered:
                // with 120 px and no padding the threshold is -60, so a release at -70 opens and
                // at -50 closes.
                open = releasedChild.getLeft() < closedLeft() - secondaryView().getMeasuredWidth() / 2;
            }
            setOpenedState(open);
            // settleCapturedViewAt may only be called from within onViewReleased; the invalidate
            // below starts the computeScroll loop.
            dragHelper.settleCapturedViewAt(open ? openedLeft() : closedLeft(), releasedChild.getTop());
            postInvalidateOnAnimation();
        }
    }
}
