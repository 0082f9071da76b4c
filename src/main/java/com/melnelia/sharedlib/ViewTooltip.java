/*
 * Draws a tutorial bubble with a title, a message and a "next" or "done" label, plus an optional
 * triangular arrow that points at an anchor view. init(TutorialEntry, ...) sets up paints and text
 * layouts and clears the anchor rect. On the next onDraw, initAnchorRect() then finds the anchor
 * in this view's coordinates and places the arrow and the background from it. Every draw clamps
 * the background into the canvas and records where the label was drawn, and onTouchEvent hit-tests
 * that rect, calling the Listener when a press on the label is released. Touches elsewhere are not
 * consumed.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

public class ViewTooltip extends View
{
    private static final String TAG = "ViewTooltip";

    /**
     * False by default, so onDraw and onTouchEvent do nothing until init(TutorialEntry, ...) or
     * setShow(true) sets it.
     */
    private boolean mShow;

    private TextPaint mTitlePaint = new TextPaint();
    private TextPaint mBodyPaint = new TextPaint();
    private TextPaint mNextPaint = new TextPaint();
    private Paint mPaint = new Paint();

    private StaticLayout mStaticLayoutTitle;
    private StaticLayout mStaticLayoutBody;
    private StaticLayout mStaticLayoutNext;

    /**
     * Bubble background in this view's coordinates, placed by setBkRect() and then moved by
     * shiftToFit().
     */
    private Rect mBkRect = new Rect();
    /**
     * Bounds of the drawn next/done label, rewritten on each draw; it stays empty before the first
     * draw, so no touch can hit it yet.
     */
    private Rect mNextRect = new Rect();

    /**
     * Wrap width shared by all three text layouts; the bubble is this plus padding on both sides.
     */
    private int mWidthPx;
    private int mNextWidth;

    /**
     * These dp sizes become pixels through convertDpToPixel() using the display density.
     */
    private static final int WIDTH_DP = 190;
    private static final int TITLESIZE_DP = 18;
    private static final int BODYSIZE_DP = 16;
    private static final int NEXTSIZE_DP = 16;

    private static final int PADDING_DP = 10;
    private static final int ARROW_DP = 20;

    private static final int CORNER_RADIUS_DP = 10;

    private int mRectCornerRadius;
    private int mPaddingPx;
    private int mArrowSizePx;

    // Set screen bounds. Shift tooltip when near screen edge
    private Rect mBoundsRect;
    private Point mScreenSize;

    /**
     * Vertex 0 is the arrow tip and vertices 1 and 2 are the two corners of its base.
     */
    private Point mArrowPolygon[] = new Point[3];
    private Path mArrowPath = new Path();
    private boolean mDrawArrow;
    /**
     * Fraction along the anchor's width or height where the arrow points; 0.5 aims at the middle.
     */
    private float mArrowRatio;
    private TutorialEntry.ArrowDirection mArrowDirection;

    private View mAnchorView; // View to make an arrow point to. Null: use screen center
    private Rect mAnchorRect; // Location in this view's coordinates

    private Listener mListener;

    public interface Listener
    {
        void onViewToolTipNext();
    }

    public ViewTooltip(Context context)
    {
        super(context);
        init();
    }

    public ViewTooltip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ViewTooltip(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Pixel sizes are fixed here at construction, from the density current at that time.
     */
    private void init()
    {
        mWidthPx = convertDpToPixel(WIDTH_DP);
        mBoundsRect = new Rect();
        for (int i = 0; i < mArrowPolygon.length; i++)
        {
            mArrowPolygon[i] = new Point();
        }
        mRectCornerRadius = convertDpToPixel(CORNER_RADIUS_DP);
        mPaddingPx = convertDpToPixel(PADDING_DP);
        mArrowSizePx = convertDpToPixel(ARROW_DP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;
        // While hidden, no touch is consumed, so touches pass to views beneath.
        if (mShow)
        {
            int action = event.getAction();
            boolean pressed = MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_POINTER_DOWN == action;
            boolean released = MotionEvent.ACTION_UP == action || MotionEvent.ACTION_POINTER_UP == action;
            if (mListener != null && (released || pressed))
            {
                boolean touched_next = mNextRect.contains((int) event.getX(), (int) event.getY());
                if (touched_next)
                {
                    // The press on the label is consumed too, so that its release is delivered
                    // here; only the release fires the callback.
                    if (released)
                    {
                        mListener.onViewToolTipNext();
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public void setShow(boolean show)
    {
        mShow = show;
        invalidate();
    }

    /**
     * Can be called again for each tutorial step; every call rebuilds the text, and the clearing
     * of mAnchorRect forces the next draw to place the arrow and bubble again.
     */
    public void init(TutorialEntry entry, View anchorView, Point screen_size, Listener listener)
    {
        mPaint.setColor(getContext().getResources().getColor(R.color.GR6));
        mPaint.setStyle(Paint.Style.FILL);
        setupPaint(mTitlePaint, TITLESIZE_DP, R.color.GR2);
        setupPaint(mBodyPaint, BODYSIZE_DP, R.color.GR2);
        setupPaint(mNextPaint, NEXTSIZE_DP, R.color.GD1);

        mStaticLayoutTitle = new StaticLayout(entry.title, mTitlePaint, mWidthPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        mStaticLayoutBody = new StaticLayout(entry.message, mBodyPaint, mWidthPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        String next = getContext().getString(entry.hasNext ? R.string.next : R.string.done);
        mStaticLayoutNext = new StaticLayout(next, mNextPaint, mWidthPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // The label's measured width is used both to right-align it and to size its hit rect.
        mNextWidth = (int)mNextPaint.measureText(next);

        // Arrow
        mAnchorView = anchorView;
        // Without an anchor view no arrow is drawn, whatever direction the entry asks for.
        mArrowDirection = (mAnchorView != null) ? entry.arrowDirection : TutorialEntry.ArrowDirection.NONE;
        mArrowRatio = entry.arrowRatio;
        mAnchorRect = null; // Computed lazily in initAnchorRect() on the next draw
        mScreenSize = screen_size;
        mDrawArrow = TutorialEntry.ArrowDirection.NONE == mArrowDirection ? false : true;

        mListener = listener;

        mShow = true;
        invalidate();
    }

    private void setupPaint(Paint paint, int fontSizeDp, int colorId)
    {
        paint.setAntiAlias(true);
        paint.setTextSize(convertDpToPixel(fontSizeDp));
        paint.setColor(ContextCompat.getColor(getContext(), colorId));
    }

    private int convertDpToPixel(int dp)
    {
        // The result is truncated; at density 2.625, 10 dp is 26.25 and becomes 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void initAnchorRect()
    {
        // Runs its body only once after each init, so the later draws reuse the placement.
        if (mAnchorRect == null)
        {
            mAnchorRect = new Rect();
            int[] location = new int[2];

            if (mAnchorView != null)
            {
                mAnchorView.getLocationOnScreen(location);
                mAnchorRect.set(location[0], location[1], location[0] + mAnchorView.getWidth(), location[1] + mAnchorView.getHeight());
            }
            else
            {
                // With no anchor, a 1 px square at the screen center stands in, taking screen_size
                // as screen coordinates.
                mAnchorRect.set(mScreenSize.x/2, mScreenSize.y/2, mScreenSize.x/2 + 1, mScreenSize.y/2 + 1);
            }

            // Convert to local view coordinate
            getLocationOnScreen(location);
            // Subtracting this view's screen position turns screen coordinates into local ones: an
            // anchor at screen (300, 800) in a view at (0, 72) lands at (300, 728).
            mAnchorRect.offset(-location[0], -location[1]);

            // The arrow and the background both derive from mAnchorRect, so they are computed only
            // after it is set.
            setArrowPolygon(mPaddingPx, mArrowSizePx, mArrowDirection);
            setBkRect(mPaddingPx, mArrowSizePx, mArrowRatio, mArrowDirection);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (!mShow)
        {
            return;
        }

        initAnchorRect();
        // Placement is done once, but clamping to the canvas runs on every draw.
        shiftToFit(canvas.getWidth(), canvas.getHeight());

        // Background
        canvas.drawRoundRect(mBkRect.left, mBkRect.top, mBkRect.right, mBkRect.bottom, mRectCornerRadius, mRectCornerRadius, mPaint);

        // Arrow
        if (mDrawArrow)
        {
            mArrowPath.reset();
            mArrowPath.moveTo(mArrowPolygon[0].x, mArrowPolygon[0].y);
            mArrowPath.lineTo(mArrowPolygon[1].x, mArrowPolygon[1].y);
            mArrowPath.lineTo(mArrowPolygon[2].x, mArrowPolygon[2].y);
            mArrowPath.lineTo(mArrowPolygon[0].x, mArrowPolygon[0].y); // Close path object
            canvas.drawPath(mArrowPath, mPaint);
        }

        // Text
        int y = mBkRect.top + mPaddingPx;
        int x = mBkRect.left + mPaddingPx;
        canvas.save();
        canvas.translate(x, y);
        mStaticLayoutTitle.draw(canvas);
        canvas.restore();

        y += mStaticLayoutTitle.getHeight() + mPaddingPx;
        canvas.save();
        canvas.translate(x, y);
        mStaticLayoutBody.draw(canvas);
        canvas.restore();

        // Next/Done button
        y += mStaticLayoutBody.getHeight() + mPaddingPx;
        // The label is right-aligned inside the padding: a bubble right edge of 500 with 20 px
        // padding and a 60 px label gives x = 420.
        x = mBkRect.right - mPaddingPx - mNextWidth;
        // Recorded each draw so onTouchEvent hit-tests the exact spot where the label now sits.
        mNextRect.set(x, y, x + mNextWidth, y + mStaticLayoutNext.getHeight());
        canvas.save();
        canvas.translate(x, y);
        mStaticLayoutNext.draw(canvas);
        canvas.restore();
    }

    // Return coordinate where arrow is pointing. Centered to screen or anchor view
    private static int getAdjustedCenterX(Rect anchor_view_rect, float ratio)
    {
        // Example: anchor left 100 and width 200 with ratio 0.25 gives x = 150.
        return scaleToInterval(anchor_view_rect.left, anchor_view_rect.width(), ratio);
    }

    private int getAdjustedCenterY(Rect anchor_view_rect, float ratio)
    {
        return scaleToInterval(anchor_view_rect.top, anchor_view_rect.height(), ratio);
    }

    private void setArrowPolygon(int padding, int arrow_size, TutorialEntry.ArrowDirection arrow_direction)
    {
        // The direction names where the arrow points: UP means the tip touches just below the
        // anchor and the base lies further down. With anchor bottom 400, padding 20 and size 40,
        // the tip is at y 420 and the base corners are at y 460, 20 px to each side.
        switch (arrow_direction)
        {
            case UP:
                mArrowPolygon[0].x = getAdjustedCenterX(mAnchorRect, mArrowRatio);
                mArrowPolygon[0].y = mAnchorRect.bottom + padding;
                mArrowPolygon[1].x = mArrowPolygon[0].x + arrow_size/2;
                mArrowPolygon[1].y = mArrowPolygon[0].y + arrow_size;
                mArrowPolygon[2].x = mArrowPolygon[1].x - arrow_size;
                mArrowPolygon[2].y = mArrowPolygon[1].y;
                break;
            case DOWN:
                mArrowPolygon[0].x = getAdjustedCenterX(mAnchorRect, mArrowRatio);
                mArrowPolygon[0].y = mAnchorRect.top - padding;
                mArrowPolygon[1].x = mArrowPolygon[0].x - arrow_size/2;
                mArrowPolygon[1].y = mArrowPolygon[0].y - arrow_size;
                mArrowPolygon[2].x = mArrowPolygon[1].x + arrow_size;
                mArrowPolygon[2].y = mArrowPolygon[1].y;
                break;
            case LEFT:
                mArrowPolygon[0].x = mAnchorRect.right + padding;
                mArrowPolygon[0].y = getAdjustedCenterY(mAnchorRect, mArrowRatio);
                mArrowPolygon[1].x = mArrowPolygon[0].x + arrow_size;
                mArrowPolygon[1].y = mArrowPolygon[0].y - arrow_size/2;
                mArrowPolygon[2].x = mArrowPolygon[1].x;
                mArrowPolygon[2].y = mArrowPolygon[1].y + arrow_size;
                break;
            case RIGHT:
                mArrowPolygon[0].x = mAnchorRect.left - padding;
                mArrowPolygon[0].y = getAdjustedCenterY(mAnchorRect, mArrowRatio);
                mArrowPolygon[1].x = mArrowPolygon[0].x - arrow_size;
                mArrowPolygon[1].y = mArrowPolygon[0].y + arrow_size/2;
                mArrowPolygon[2].x = mArrowPolygon[1].x;
                mArrowPolygon[2].y = mArrowPolygon[1].y - arrow_size;
                break;
            default:
            {
                // These points are never drawn, because mDrawArrow is false whenever the direction
                // is NONE.
                mArrowPolygon[0].x = -1;
                mArrowPolygon[0].y = -1;
                mArrowPolygon[1].x = -1;
                mArrowPolygon[1].y = -1;
                mArrowPolygon[2].x = -1;
                mArrowPolygon[2].y = -1;
                break;
            }
        }
    }

    private void setBkRect(int padding, int arrow_size, float arrow_ratio, TutorialEntry.ArrowDirection arrow_direction)
    {
        // Sums the three text heights, the two gaps between them and one padding at the top and
        // bottom; the width is the wrap width plus two paddings, e.g. 380 + 2 * 20 = 420.
        int content_height = mStaticLayoutTitle.getHeight() + mPaddingPx + mStaticLayoutBody.getHeight() + mPaddingPx + mStaticLayoutNext.getHeight();
        content_height += 2 * mPaddingPx;
        int content_width = mWidthPx + 2 * mPaddingPx;

        // Each case puts the bubble edge facing the anchor at the arrow's base: for UP the top is
        // anchor bottom + size + padding, 460 in the arrow example. For RIGHT the bubble's right
        // edge ends at anchor left - size - padding. The other axis centers the bubble on the
        // arrow point.
        switch (arrow_direction)
        {
            case UP:
                mBkRect.left = getAdjustedCenterX(mAnchorRect, arrow_ratio) - content_width/2;
                mBkRect.top = mAnchorRect.bottom + arrow_size + padding;
                break;
            case RIGHT:
                mBkRect.left = mAnchorRect.left - arrow_size - padding - content_width;
                mBkRect.top = getAdjustedCenterY(mAnchorRect, arrow_ratio) - content_height/2;
                break;
            case DOWN:
                mBkRect.left = getAdjustedCenterX(mAnchorRect, arrow_ratio) - content_width/2;
                mBkRect.top = mAnchorRect.top - content_height - arrow_size - padding;
                break;
            case LEFT:
                mBkRect.left = mAnchorRect.right + arrow_size + padding;
                mBkRect.top = getAdjustedCenterY(mAnchorRect, arrow_ratio) - content_height/2;
                break;
            default:
                // With no arrow, the bubble is centered on the ratio point and its top sits right
                // on the anchor's bottom.
                mBkRect.left = getAdjustedCenterX(mAnchorRect, arrow_ratio) - content_width/2;
                mBkRect.top = mAnchorRect.bottom;
                break;
        }
        mBkRect.bottom = mBkRect.top + content_height;
        mBkRect.right = mBkRect.left + content_width;
    }

    /**
     * Keeps the bubble half a padding inside the canvas. The right test runs after the left one,
     * so a bubble wider than the bounds ends up aligned to the right bound. Only the background
     * moves; the arrow points stay where setArrowPolygon() put them.
     */
    private void shiftToFit(int view_width, int view_height)
    {
        int margin = mPaddingPx/2;
        mBoundsRect.set(margin, margin, view_width - margin, view_height - margin);

        if (mBkRect.left < mBoundsRect.left)
        {
            // Example: with a 10 px margin and a left edge of -50, the bubble moves 60 px right to
            // start at 10.
            mBkRect.offset(mBoundsRect.left - mBkRect.left, 0);
        }
        if (mBkRect.right > mBoundsRect.right)
        {
            mBkRect.offset(-(mBkRect.right - mBoundsRect.right), 0);
        }

        if (mBkRect.top < mBoundsRect.top)
        {
            mBkRect.offset(0, mBoundsRect.top - mBkRect.top);
        }
        if (mBkRect.bottom > mBoundsRect.bottom)
        {
            mBkRect.offset(0, -(mBkRect.bottom - mBoundsRect.bottom));
        }
    }

    // Get Start + Length * Ratio
    private static int scaleToInterval(int start, int length, float ratio)
    {
        // The result is truncated toward zero, and a ratio outside 0..1 points beyond the
        // interval.
        return (int) (start + ratio * length);
    }
}
