/*
 * Places its visible children as equal square pods spread along a half circle centered on the
 * middle of one edge, and draws that circle as an outline. Radius, pod size and orientation come
 * from XML attributes in init. onMeasure sizes the axis across the arc to fit them, and onLayout
 * picks the center and each child's angle. A preference chooses which edge holds the center.
 */
package com.melnelia.sharedlib.arclayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.R;

/**
 * Layout with the shape of an arc.
 *
 */
public class ArcLayout extends ViewGroup {

	private static final String TAG = "ArcLayout";

	/**
	 * Set by onLayout and read by onDraw, so the circle is drawn around the same point the pods
	 * were placed on; it stays at 0,0 until the first layout.
	 */
	private Point mCenter;
	private int mArcRadius;
	private int mPodSize;

	private boolean mArcLandscape;

	private Paint mArcPaint = new Paint();

	// Angle for each sub-buttons
	private double[] mAngleOffset =
			{Math.PI / 2.0D, Math.PI / 2.5D, Math.PI / 3.0D,
					Math.PI / 4.0D, Math.PI / 5.0D, Math.PI / 6.0D,
					Math.PI / 7.0D, Math.PI / 8.0D, Math.PI / 9.0D,
					Math.PI / 10.0D, Math.PI / 11.0D, Math.PI / 12.0D};

	public ArcLayout(Context context) {
		this(context, null);
	}

	public ArcLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArcLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mCenter = new Point();

		init(context, attrs, defStyle, 0);
	}

	/**
	 * Initialize ArcLayout.
	 */
	protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		setWillNotDraw(false);

		// get params
		final TypedArray attrArray = context.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.arc_ArcLayout, defStyleAttr, defStyleRes);
		mArcRadius = attrArray.getDimensionPixelSize(R.styleable.arc_ArcLayout_arc_radius, 0);
		mPodSize = attrArray.getDimensionPixelSize(R.styleable.arc_ArcLayout_arc_podSize, 0);
		mArcLandscape = attrArray.getBoolean(R.styleable.arc_ArcLayout_arc_landscape, false);
		attrArray.recycle();

		// set paint to draw the arc
		mArcPaint.setColor(ContextCompat.getColor(context, R.color.colorArc));
		mArcPaint.setStrokeWidth(
				context.getResources().getDimensionPixelSize(R.dimen.arc_stoke_width));
		mArcPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Diameter plus one pod, since pods centered on the arc stick out half a pod on each side:
		// radius 100 and pod 40 give 240. The other axis keeps the parent's size.
		int measuredSize = mArcRadius * 2 + mPodSize;
		int widthSize = (mArcLandscape ? measuredSize : MeasureSpec.getSize(widthMeasureSpec));
		int heightSize = (mArcLandscape ? MeasureSpec.getSize(heightMeasureSpec) : measuredSize);
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(TAG, "onLayout: " + this);
		boolean shouldFlipHorizontally = Prefs.getInstance().getRightButtonArc();

		// figure out where we are on screen
		if (mArcLandscape) {
			mCenter.x = (l + r) / 2;
			mCenter.y = (shouldFlipHorizontally ? t : b);
		} else {
			mCenter.x = (shouldFlipHorizontally ? r : l);
			mCenter.y = (t + b) / 2;
		}

		int visibleButtonNum = getVisibleChildCount();

		// angle between subItems
		double angleOffset =
				visibleButtonNum > 0 ? mAngleOffset[visibleButtonNum - 1] : 0;
		// Step between neighbours: three visible children give an end gap of PI/3 and a step of
		// (PI - 2PI/3)/2 = PI/6. With one child the step is multiplied by index 0, so its value
		// does not move the pod.
		double angle = (visibleButtonNum > 1)
				? ((Math.PI - 2.0 * angleOffset) / (visibleButtonNum - 1)) : (1.0 + 0.1415926535897931D); // PI - 2

		double degree = mArcLandscape ? Math.PI : Math.PI / 2.0;  // portrait for PI/2
		double radius = mArcRadius;

		int count = getChildCount();
		int visIndex = 0; // index across only the visible children
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// avoid the invisible child
			if (child.getVisibility() == View.VISIBLE) {

				// For three portrait children the angles are PI/6, 0 and -PI/6, so the first pod
				// sits above the center line and the last below it.
				double childAngle = degree
						- (angleOffset) // the first and last angle parts are blank
						- ((visIndex) * angle);
				double dx = Math.cos(childAngle) * radius;
				double dy = Math.sin(childAngle) * radius;

				double x;
				double y;
				if (mArcLandscape) {
					x = mCenter.x + dx;
					// dy is positive for angles between 0 and PI, so pods rise above a bottom
					// center or hang below a top center when flipped.
					y = mCenter.y + (shouldFlipHorizontally ? dy : -dy);
				} else {
					x = mCenter.x + (shouldFlipHorizontally ? -dx : dx); // if flipped, plot to left of center
					y = mCenter.y - dy;
				}
				childLayout(x, y, child);
				visIndex++;
			}
		}
	}

	private void childLayout(double x, double y, View view) {
		int size = mPodSize;
		// Centers a podSize square on the point; size / 2 is integer division and the cast
		// truncates, so a size of 41 puts 20 pixels before the point and 21 after.
		int l = (int) (x - size / 2);
		int t = (int) (y - size / 2);
		int r = l + size;
		int b = t + size;
		view.layout(l, t, r, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d(TAG, "onDraw: " + this);
		super.onDraw(canvas);
		canvas.drawCircle(mCenter.x, mCenter.y, mArcRadius, mArcPaint);

		// Walks up and logs each ancestor's class until getParent returns null.
		ViewParent parent = getParent();
		while (parent != null) {
			Log.d(TAG, "    parent " + parent.getClass());
			parent = parent.getParent();
		}
	}

	/**
	 * Uses the same VISIBLE test as onLayout, so INVISIBLE and GONE children both count as absent
	 * and onLayout's visible index runs from 0 to this count minus one.
	 */
	public int getVisibleChildCount() {
		int visButtonNum = 0;
		final int N = getChildCount();
		for (int i = 0; i < N; i++) {
			if (getChildAt(i).getVisibility() == View.VISIBLE) {
				visButtonNum++;
			}
		}
		return visButtonNum;
	}
}
