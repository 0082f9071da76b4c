package com.melnelia.sharedlib;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A drop target for plain-text drags. The target is dimmed while a drag is over it, and dropped
 * text goes to ArcFragment.
 */
class PodDragEventListener implements View.OnDragListener {

    /**
     * A weak reference, so this listener does not keep the fragment alive. Null when no fragment
     * is set.
     */
    private WeakReference<ArcFragment> parentFragment = null;
    private View dropSignalView = null;

    /**
     * Set the target for the drop signal to let the drag target know its in a drop zone.
     * This is used for drag targets that are out of bounds of the event frame.
     * @param arcFragment fragment notified on drop
     * @param dropSignalView optional drop event target for out of bounds drop targets
     */
    PodDragEventListener(ArcFragment arcFragment, View dropSignalView) {

        if (arcFragment != null)
        {
            this.parentFragment = new WeakReference<>(arcFragment);
        }
        this.dropSignalView = dropSignalView;
    }

    /**
     * Call this if the fragment instance goes null or is revived
     *
     * @param arcFragment fragment notified on drop
     */
    void setArcFragment(ArcFragment arcFragment) {
        if (arcFragment != null) {

            this.parentFragment = new WeakReference<>(arcFragment);
        } else {

            this.parentFragment = null;
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        View absView;

        // When dropSignalView is set, it shows the dimming instead of the view receiving the
        // event.
        if (dropSignalView != null) {
            // override animate target
            absView = dropSignalView;
        } else {
            absView = v;
        }

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:

                // accept only plain text drags
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return true;

                } else {
                    return false;
                }

            case DragEvent.ACTION_DRAG_ENTERED:

                absView.setAlpha(0.5f);
                absView.invalidate();
                return true;

            case DragEvent.ACTION_DRAG_EXITED:

                absView.setAlpha(1.0f);
                absView.invalidate();
                return true;

            case DragEvent.ACTION_DROP:

                // Only the first clip item's text is passed on.
                if (parentFragment != null) {
                    // Gets the item containing the dragged data
                    ClipData.Item item = event.getClipData().getItemAt(0);

                    // Gets the text data from the item.
                    CharSequence dragData = item.getText();

                    // call fragment
                    ArcFragment fragment = parentFragment.get();

                    if (fragment != null) {
                        fragment.handlePodDragDropAction(dragData);
                    }
                }

                // Alpha is reset on drop, exit and end, so the view is never left dimmed however
                // the drag finishes.
                absView.setAlpha(1.0f);
                absView.invalidate();
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                // do nothing (no result requested)
                absView.setAlpha(1.0f);
                absView.invalidate();
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                // do nothing (no information)
                return true;

            default:
                break;
        }

        // An unknown action type was received.
        return false;
    }

    public static class DragShadowBuilder extends View.DragShadowBuilder {

        private Point mShadowSize;

        public DragShadowBuilder(View v) {
            super(v);
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            int width, height;

            // A 100x50 view gives a 120x60 shadow, touched at 60,30.
            float scale = 1.2f; // scale up shadow by 20%

            width = Math.round(getView().getWidth() * scale);
            height = Math.round(getView().getHeight() * scale);

            // assign dimensions. width and height are destinations, 
            // scale factors will be applied to canvas when the shadow is drawn
            size.set(width, height);
            // Stores the shadow size. onDrawShadow divides it by the view size to get the 1.2
            // scale, so this method must run before drawing.
            mShadowSize = size;
            touch.set(width / 2, height / 2); // finger at center
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            canvas.scale((float) mShadowSize.x / getView().getWidth(),
                    (float) mShadowSize.y / getView().getHeight());
            getView().draw(canvas);
        }
    }
}
