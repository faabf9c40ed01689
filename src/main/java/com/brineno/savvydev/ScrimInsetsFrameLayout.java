/*
 * Frame layout that, after its children draw, paints a drawable over four strips along its edges.
 * The strip sizes are the window insets last passed to fitSystemWindows. The drawable comes from
 * the insetForeground attribute, and drawing stays off until both insets and a drawable exist. The
 * layout consumes the insets.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable scrimDrawable;
	/**
	 * Null until the first fitSystemWindows call; draw paints no scrim before then.
	 */
	private Rect insets;
	/**
	 * Reused for every strip so draw allocates nothing per frame.
	 */
	private Rect scrimBounds;
	private OnInsetsCallback insetsCallback;

	//***************************************************************
	//  Interface Definition
	//***************************************************************

	public interface OnInsetsCallback
	{
	}

	//***************************************************************
	//  Overrides
	//***************************************************************

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scrimBounds = new Rect();
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scrimBounds = new Rect();
		initAttributes(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets != null && scrimDrawable != null)
		{
			int saveCount = canvas.save();
			// Translating by the scroll offset keeps the strips fixed to the visible bounds
			// instead of moving with scrolled content.
			canvas.translate(getScrollX(), getScrollY());

			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Side strips run only between the top and bottom strips, so each corner is painted
			// once; with height 1920, top 63 and bottom 126, the left strip covers rows 63 to
			// 1794.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);

		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// Returning true marks the insets as consumed by this view.
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrimDrawable != null)
		{
			// The callback lets an animated or stateful drawable request redraws of this view; it
			// is cleared on detach so the drawable stops referring to the view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}

	//***************************************************************
	//  Methods
	//***************************************************************

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray typedArray = context.obtainStyledAttributes(
		                attrs,
		                R.styleable.ScrimInsetsFrameLayout,
		                defStyle,
		                0
		);
		if (typedArray == null)
		{
			return;
		}

		scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		typedArray.recycle();

		setWillNotDraw(true);
	}

	public void setOnInsetsCallback(OnInsetsCallback callback)
	{
		insetsCallback = callback;
	}
}
