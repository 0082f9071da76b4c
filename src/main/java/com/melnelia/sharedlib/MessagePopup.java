package com.melnelia.sharedlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Create a message popup that can be updated
 */
public class MessagePopup {
    /**
     * All fields are set in the private constructor and stay non-null after it.
     */
    private PopupWindow popupWindow = null;
    private View contentView = null;
    private TextView titleTextView = null;
    private TextView messageTextView = null;

    /**
     * Set up the popup message
     */
    MessagePopup() {
        // Any touch dismisses the popup. Returning true consumes the touch so it never reaches the
        // content.
        this(R.layout.demo_message_layout);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopup();
                return true;
            }
        });
    }


    /**
     * Set up the popup message
     *
     * @param popupLayoutId resource id for the popup layout
     */
    private MessagePopup(int popupLayoutId) {

        // With a null parent, the layout root's own layout attributes are not applied.
        contentView = ((LayoutInflater) ActivateApp.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(popupLayoutId, null);

        titleTextView = contentView.findViewById(R.id.textview_demo_title);
        messageTextView = contentView.findViewById(R.id.textview_demo_body);

        popupWindow = new PopupWindow(ActivateApp.getAppContext());

        // Remove any drop shadows
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setElevation(0);
    }

    /**
     * Show the popup with the message
     *
     * @param parentView view whose bounds the popup is kept within
     * @param anchorView view the popup is centered below and shown on
     * @param title      the title of the popup
     * @param message    popup message
     */
    void showPopup(View parentView, View anchorView, String title, String message) {

        // Updates the contents of the popup window
        updatePopup(title, message);

        // Set height and width for the popup window
        popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Not focusable, so the window underneath keeps key focus while the popup shows.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setContentView(contentView);

        // Keep the popup centered on the view it is anchored to
        Rect anchorLocation = new Rect();
        anchorView.getGlobalVisibleRect(anchorLocation);

        // Keep the popup on the screen.
        Rect parentLocation = new Rect();
        parentView.getGlobalVisibleRect(parentLocation);

        // Keep the message from being too wide.
        final int maxWidth = parentView.getResources().getDimensionPixelSize(R.dimen.demo_max_width);
        contentView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popHeight = contentView.getMeasuredHeight();
        int popWidth = contentView.getMeasuredWidth();
        popupWindow.setWidth(popWidth);

        // Center the popup below the anchor view
        Point p = new Point(anchorLocation.centerX() - popWidth / 2,
                anchorLocation.bottom);

        // Move the point to keep the popup on the screen
        if (p.x < parentLocation.left) {
            p.x = parentLocation.left;
        }
        // The right and bottom checks run last. A popup larger than the bounds keeps its right and
        // bottom edges inside, and its left or top may fall outside. Bounds 0..400 with x=350 and
        // width 300 move x to 100.
        if (p.x + popWidth > parentLocation.right) {
            p.x -= (p.x + popWidth - parentLocation.right);
        }

        if (p.y < parentLocation.top) {
            p.y = parentLocation.top;
        }
        if (p.y + popHeight > parentLocation.bottom) {
            p.y -= (p.y + popHeight - parentLocation.bottom);
        }

        // Present the popup to the user
        popupWindow.showAtLocation(anchorView,
                Gravity.NO_GRAVITY, p.x, p.y);
    }

    /**
     * Set the title and message for the popup window
     *
     * @param title popup title
     * @param text popup message
     */
    private void updatePopup(String title, String text) {
        titleTextView.setText(title);
        messageTextView.setText(text);
    }

    /**
     * Test if the popup is being shown
     *
     * @return true, if the popup is showing
     */
    boolean isPopupShown() {
        return (null != popupWindow) && popupWindow.isShowing();
    }

    /**
     * Hide the popup if it is visible.
     */
    void dismissPopup() {
        if ((null != popupWindow) && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
