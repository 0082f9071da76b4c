/*
 * Extends VideoView to call a listener right after playback is started. setOnStartListener must be
 * called before start(), because start() calls the listener without checking it.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewOnStart extends VideoView {
    //===== Constructors =====
    public VideoViewOnStart(Context context) {
        super(context);
    }

    public VideoViewOnStart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewOnStart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //===== Properties =====
    private Listener mListener;

    //===== Listener =====
    public interface Listener {
        void onVideoStart();
    }

    public void setOnStartListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        mListener.onVideoStart();
    }
}
