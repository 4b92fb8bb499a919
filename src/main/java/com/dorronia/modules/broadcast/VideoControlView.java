package com.dorronia.modules.broadcast;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorronia.pro.R;

/**
 * Sliding up and down the layout bringing video controls view.
 */
public class VideoControlView extends FrameLayout
{
	private boolean isBroadcaster;
	private boolean verticalDragStarted;
	private boolean movingUp;
	private ViewDragHelper dragHelper;
	private boolean hasDragged;
	private int currentTop;
	private int dragRange;
	private int midX;
	private View controlView;
	private float downX, downY;
	private int lastX;
	private boolean crossedMidline;
	private OnVideoControlClickListener clickListener;
	private boolean released;
	private boolean isExpanded;
	private boolean dragCommitted;
	private float dragFraction;

	public VideoControlView(Context context)
	{
		super(context);
		setupDragHelper();
	}

	public VideoControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupDragHelper();
	}

	public VideoControlView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setupDragHelper();
	}

	public VideoControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setupDragHelper();
	}

	private void setupDragHelper()
	{
		// DragCallback supplies the positions and release handling for this helper.
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	/**
	 * Checks whether a point in this layout's coordinates lies within the given view on the screen.
	 */
	private boolean isPointInView(View view, int x, int y)
	{
		// Both locations are taken on screen, so local x and y are compared after adding this
		// layout's own screen offset. Right and bottom edges are exclusive.
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);

		int[] renderLocation = new int[2];
		getLocationOnScreen(renderLocation);

		int renderX = renderLocation[0] + x;
		int renderY = renderLocation[1] + y;

		return renderX >= viewLocation[0] && renderX < viewLocation[0] + view.getWidth()
				&& renderY >= viewLocation[1] && renderY < viewLocation[1] + view.getHeight();
	}

	private class DragCallback extends ViewDragHelper.Callback
	{
		@Override
		public int getViewVerticalDragRange(View child)
		{
			return dragRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy)
		{
			// A broadcaster's control view never moves vertically. A move over 3 px only marks
			// that a vertical gesture started, unless a horizontal one was already committed.
			if (isBroadcaster)
			{
				if (!dragCommitted && Math.abs(dy) > 3 && !verticalDragStarted)
				{
					verticalDragStarted = true;
				}

				top = 0;
			}
			else
			{
				// For viewers the value is kept within 0..dragRange. A dy of 0 counts as moving
				// up.
				if (dy > 0) // moving down
				{
					movingUp = false;

					if (top >= dragRange) // keep dragging vertically at the same range
					{
						top = dragRange;
					}
				}
				else // moving up
				{
					movingUp = true;

					if (top <= 0)
					{
						top = 0;
					}
				}
			}

			return top;
		}

		@Override
		public int getViewHorizontalDragRange(View child)
		{
			return dragRange;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx)
		{
			// Always returns 0, so the view never moves sideways. For a broadcaster, a move over 3
			// px before any vertical gesture commits a horizontal swipe.
			if (isBroadcaster && !verticalDragStarted)
			{
				if (Math.abs(dx) > 3 && !dragCommitted)
				{
					// a horizontal drag has started
					dragCommitted = true;
				}
			}

			return 0;
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel)
		{
			released = true;
			int top = getPaddingTop();

			// A positive y velocity, or no velocity with more than half the range travelled,
			// targets the lower end. With dragRange 400 and fraction 0.6 the target is paddingTop
			// + 400.
			boolean shouldSlideDown = yvel > 0 || (yvel == 0 && dragFraction > .5f);

			if (shouldSlideDown)
			{
				top += dragRange;
			}

			dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top);

			// If the view moved no more than 4% of the range, the gesture counts as a tap. A
			// committed horizontal swipe that crossed the middle switches the camera; any other tap
			// shows the controls. clickListener must be set by then.
			if (!hasDragged) // no dragging happened rather a click occurred
			{
				if (dragCommitted)
				{
					if (crossedMidline)
					{
						crossedMidline = false;
						clickListener.onSwitchCamera();
					}
				}
				else
				{
					clickListener.onControlShown();
				}
			}

			// Gesture flags are cleared here so the next touch starts fresh.
			dragCommitted = false;
			crossedMidline = false;
			verticalDragStarted = false;

			updateDragOffset(shouldSlideDown ? 1 : 0);
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
		{
			currentTop = top;
			// With top 20 and dragRange 400 this gives 0.05, above the 0.04 tap threshold. A
			// dragRange of 0 yields Infinity or NaN from the float division rather than an
			// exception.
			dragFraction = (float)top / dragRange;

			if (!released && dragFraction > .04f)
			{
				hasDragged = true;
			}
		}

		@Override
		public boolean tryCaptureView(View child, int pointerId)
		{
			// Only controlView is accepted; other children return false.
			return child == controlView;
		}
	}

	/**
	 * Smoothly slides the control view to the given fraction of the drag range.
	 */
	boolean updateDragOffset(float fraction)
	{
		// With paddingTop 0, dragRange 400 and fraction 0.5 this gives 200. isExpanded changes
		// only at exactly 0 or 1.
		int topPos = (int)(getPaddingTop() + fraction * dragRange);

		if (fraction == 0)
		{
			isExpanded = false;
		}
		else if (fraction == 1)
		{
			isExpanded = true;
		}

		if (dragHelper.smoothSlideViewTo(controlView, controlView.getLeft(), topPos))
		{
			ViewCompat.postInvalidateOnAnimation(this);
			return true;
		}

		return false;
	}

	@Override
	public void computeScroll()
	{
		// Keeps requesting frames while the helper reports motion still in progress.
		if (dragHelper.continueSettling(true))
		{
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onFinishInflate()
	{
		controlView = findViewById(R.id.video_control_view);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Reset on every intercepted event, so drag and release state describes the latest gesture
		// only.
		hasDragged = false;
		released = false;

		// Only ACTION_DOWN reaches the code below. Every other action calls dragHelper.cancel() and
		// leaves interception to FrameLayout.
		int action = MotionEventCompat.getActionMasked(ev);

		// only a down event is passed on to the drag helper
		if (action == MotionEvent.ACTION_DOWN)
		{
			// handled below
		}
		else
		{
			dragHelper.cancel();
			return super.onInterceptTouchEvent(ev);
		}

		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
		{
			dragHelper.cancel();
			return false;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				final float adx = Math.abs(x - downX);
				final float ady = Math.abs(y - downY);
				final int touchSlop = dragHelper.getTouchSlop();
				if (ady > touchSlop && adx > ady)
				{
					dragHelper.cancel();
					return false;
				}
		}

		return dragHelper.shouldInterceptTouchEvent(ev);
	}

	/**
	 * The control view is laid out at currentTop, so a relayout keeps the position reached by
	 * dragging.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// position control slide view
		controlView.layout(0, currentTop, r - l, currentTop + b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		measureChildren(widthMeasureSpec, heightMeasureSpec);


		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);


		// A width of 1080 gives a midX of 540. onTouchEvent uses it to tell whether a touch ended
		// on the other half.
		midX = widthSize / 2;

		setMeasuredDimension(resolveSizeAndState(widthSize, widthMeasureSpec, 0),
		                     resolveSizeAndState(heightSize, heightMeasureSpec, 0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		boolean isDrag = dragHelper.isViewUnder(controlView, (int)x, (int)y);

		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				lastX = (int)x;
				break;
			case MotionEvent.ACTION_UP:
				// With midX 540, a down at 300 and an up at 700 count as crossing. A touch that
				// starts or ends exactly at 540 does not.
				if ((downX < midX && x > midX) || (downX > midX && x < midX))
				{
					crossedMidline = true;
				}
		}

		// pass the event to the drag helper; on ACTION_UP its release handler reads crossedMidline
		dragHelper.processTouchEvent(ev);

		// The event is consumed only when the helper's check on controlView passes and the point
		// lies inside controlView.
		return isDrag && isPointInView(controlView, (int)x, (int)y);
	}

	/**
	 * Sets the drag range; it is shared with the vertical drag range.
	 */
	public void setViewHorizontalDragRange(int range)
	{
		// Both setters write the same field, so the last call sets the range in both directions.
		dragRange = range;
	}

	/**
	 * Sets the range in which the control view can be dragged vertically.
	 */
	public void setViewVerticalDragRange(int range)
	{
		dragRange = range;
	}

	/**
	 * If the viewer is a broadcaster, the control view is not dragged vertically.
	 */
	public void setIsBroadcaster(boolean isBroadcasterUser)
	{
		this.isBroadcaster = isBroadcasterUser;
	}

	/**
	 * Allows other components to listen for on click events.
	 */
	public void setOnVideoControlClickListener(OnVideoControlClickListener listener)
	{
		clickListener = listener;
	}

	public interface OnVideoControlClickListener
	{
		void onControlShown();

		void onSwitchCamera();
	}
}
