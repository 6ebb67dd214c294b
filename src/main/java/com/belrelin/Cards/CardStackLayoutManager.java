/*
 * Keeps the stack's layout and the top card's motion in one place. onLayoutChildren rebuilds every
 * visible card from state.topPosition on each pass, scroll() turns RecyclerView scroll deltas into
 * the top card's translation, and onScrollStateChanged settles a swipe or a cancel once scrolling
 * stops. Offset and status live in the CardStackState and the options live in the
 * CardStackSetting; both are exposed by getters, so CardStackSmoothScroller and the snap helper
 * work on the same objects. The scroller's onStart must set Swiping or Canceling before the scroll
 * runs, or the end of that scroll is ignored.
 */
package com.belrelin.Cards;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.Cards.internal.CardStackSetting;
import com.belrelin.Cards.internal.CardStackState;

import java.util.List;

/**
 * Lays the adapter's cards out as a stack: the top card, and under it visibleCount - 1 more, each
 * offset a little further towards the stackFrom side. Scrolling moves the top card.
 * <p>
 * The top position stays where it is when a card is swiped: the listener removes the swiped card
 * from the adapter's list, so the next card takes its place, and a card that the listener keeps
 * comes back on top.
 */
public class CardStackLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    private final Context context;
    /**
     * Receives every appear, drag, swipe, disappear and cancel event, and is called without a null
     * check.
     */
    private final CardStackListener listener;
    /**
     * Shared by reference: the setters below and CardStackSmoothScroller change these objects in
     * place, and the next layout or scroll step reads them.
     */
    private final CardStackSetting setting = new CardStackSetting();
    private final CardStackState state = new CardStackState();
    /** Set when a new card is to come on top, to report it once it is laid out. */
    private boolean topChanged = true;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State s) {
        // Kept for CardStackState.getRatio() and for the distance CardStackSmoothScroller moves a
        // swiped card off the stack.
        state.width = getWidth();
        state.height = getHeight();
        // All cards are scrapped and re-added on every pass, so the stack is always rebuilt from
        // state.topPosition and the current setting.
        detachAndScrapAttachedViews(recycler);
        // An 8 dp step per level, converted to pixels: at density 2.0 each lower card sits 16 px
        // further out than the card above it.
        float gap = 8 * context.getResources().getDisplayMetrics().density;
        // Matched by substring below: a name containing "Left" or "Right" offsets horizontally,
        // and one starting with "Top" or "Bottom" offsets vertically; None matches neither, so
        // every card stays at rest.
        String from = setting.stackFrom.name();
        // Added from the bottom card up, so the top card is drawn last.
        for (int i = Math.min(state.topPosition + setting.visibleCount, getItemCount()) - 1; i >= state.topPosition; i--) {
            // With topPosition 2, visibleCount 3 and 4 items, i runs 3 and then 2, so two cards
            // are shown; once topPosition reaches the item count the loop adds nothing.
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            layoutDecoratedWithMargins(child, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            int level = i - state.topPosition;
            // The top card keeps its drag offset, so a relayout during a drag does not snap it
            // back; a level-2 card in a Left stack at 16 px per level moves to -32.
            child.setTranslationX(level == 0 ? state.dx
                    : from.contains("Left") ? -gap * level : from.contains("Right") ? gap * level : 0);
            child.setTranslationY(level == 0 ? state.dy
                    : from.startsWith("Top") ? -gap * level : from.startsWith("Bottom") ? gap * level : 0);
        }
        View top = findViewByPosition(state.topPosition);
        // Reported once per new top card; if no card is laid out, topChanged stays set, so the
        // first card that appears later is still reported.
        if (topChanged && top != null) {
            topChanged = false;
            listener.onCardAppeared(top, state.topPosition);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        // Horizontal scrolling follows the allowed directions, but vertical scrolling has its own
        // flag, so listing only Top or Bottom does not enable it.
        return setting.directions.contains(Direction.Left) || setting.directions.contains(Direction.Right);
    }

    @Override
    public boolean canScrollVertically() {
        return setting.canScrollVertical;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State s) {
        return scroll(dx, 0);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State s) {
        return scroll(0, dy);
    }

    /** Moves the top card against the scroll, so that it follows the finger. */
    private int scroll(int dx, int dy) {
        View top = findViewByPosition(state.topPosition);
        if (top == null) {
            return 0;
        }
        // Only Idle becomes Dragging, so while CardStackSmoothScroller drives the card, its
        // Swiping or Canceling status survives these steps.
        if (state.status == CardStackState.Status.Idle) {
            state.status = CardStackState.Status.Dragging;
        }
        // RecyclerView scrolls against the finger: a finger moving 30 px right arrives as dx -30,
        // state.dx grows by 30, and the card moves right.
        state.dx -= dx;
        state.dy -= dy;
        top.setTranslationX(state.dx);
        top.setTranslationY(state.dy);
        listener.onCardDragging(state.getDirection(), state.getRatio());
        // The whole delta counts as consumed, so RecyclerView never meets an edge; the callers
        // always pass 0 for the other axis.
        return dx + dy;
    }

    /** The end of a swipe or cancel that CardStackSmoothScroller started. */
    @Override
    public void onScrollStateChanged(int scrollState) {
        // Acts only when scrolling stops after a smooth scroll; a drag still in Dragging is left
        // as it is.
        if (scrollState != RecyclerView.SCROLL_STATE_IDLE
                || (state.status != CardStackState.Status.Swiping && state.status != CardStackState.Status.Canceling)) {
            return;
        }
        // Read before dx and dy are reset, because getDirection() is computed from them.
        boolean swiped = state.status == CardStackState.Status.Swiping;
        Direction direction = state.getDirection();
        View top = findViewByPosition(state.topPosition);
        state.status = CardStackState.Status.Idle;
        state.dx = 0;
        state.dy = 0;
        // Back at rest at once, so that the snap helper, which hears of the end next, leaves it be.
        if (top != null) {
            top.setTranslationX(0);
            top.setTranslationY(0);
        }
        if (swiped) {
            // Lets the next layout report the card that comes on top; top may be null here and is
            // passed on as it is.
            topChanged = true;
            listener.onCardDisappeared(top, state.topPosition);
            listener.onCardSwiped(direction);
        } else {
            listener.onCardCanceled();
        }
    }

    /** Snapping always targets the top card, which is laid out. */
    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return null;
    }

    public int getTopPosition() {
        return state.topPosition;
    }

    public CardStackSetting getCardStackSetting() {
        return setting;
    }

    public CardStackState getCardStackState() {
        return state;
    }

    public void setStackFrom(StackFrom stackFrom) {
        // Stack side and visible count change the layout, so a relayout is requested; the other
        // setters take effect at the next scroll or swipe.
        setting.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        setting.visibleCount = visibleCount;
        requestLayout();
    }

    public void setDirections(List<Direction> directions) {
        setting.directions = directions;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        setting.canScrollVertical = canScrollVertical;
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        setting.swipeAnimationSetting = swipeAnimationSetting;
    }
}
