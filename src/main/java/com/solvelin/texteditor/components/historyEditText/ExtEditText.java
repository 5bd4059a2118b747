/*
 * Extends an AppCompat edit text with its own scrollbar thumbs, thumb dragging, one-axis panning
 * with fling, an optional line-number gutter and a cached measure pass. onMeasure treats an exact
 * width of at least VERY_WIDE as unwrapped text with horizontal scrolling. While the specs are
 * unchanged and no full measure is pending, it skips text measuring. updateLayoutData turns the
 * current Layout and the parent's size into text size, visible size, scroll limits and thumb
 * lengths, which dispatchTouchEvent, computeScroll and onDraw then read. Scrolling done by the
 * class goes through _scrollTo so the thumb bounds follow the offset.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;


public class ExtEditText extends androidx.appcompat.widget.AppCompatEditText {

	public static final boolean DEBUG_FUNCTIONS = false;
	public static final boolean DEBUG_SLOW_FUNCTIONS = false;
	public static final String DEBUG_SLOW_FUNCTIONS_WARNING = DEBUG_SLOW_FUNCTIONS? "Using DEBUG_SLOW_FUNCTIONS" : null;

	/**
	 * 2^20 = 1048576, the same value as VERY_WIDE.
	 */
	public static final int WIDTH_UNWRAPPED_PX = (int)Math.pow(2, 20);

	/**
	 * Stays null until the first measure with an EXACTLY width, then holds whether that width
	 * reached VERY_WIDE.
	 */
	Boolean horScrollEnabled = null;

	/**
	 * Specs of the last measure that ran, compared against the incoming specs to decide whether
	 * measuring can be skipped.
	 */
	private int cachedWidthMeasureSpec, cachedHeightMeasureSpec;
	private boolean invalidatedMeasure = true;
	private static final boolean useMeasureCache = true;

	static final int VERY_WIDE = 1024 * 1024;

	/**
	 * Thumb drawables and scroll geometry, recomputed by updateLayoutData and repositioned on
	 * every _scrollTo.
	 */
	Drawable verThumb, horThumb;
	int scrollBarThickness, touchThickness;
	int minScrollBarLength;
	int textWidth, textHeight;
	int visibleWidth, visibleHeight;
	int verScrollbarHeight, horScrollbarWidth;

	int maxScrollX, maxScrollY;

	/**
	 * Finger position (I) and scroll offset (IS) captured at ACTION_DOWN; later moves are measured
	 * against them.
	 */
	float scrollingIX, scrollingIY;
	float scrollingISX, scrollingISY;

	/**
	 * computeScroll follows the fling on this axis only: true for horizontal, false for vertical.
	 */
	boolean flingHorizontally;
	/**
	 * fast means the finger is dragging a thumb strip; slow means the content is being panned
	 * after passing the touch slop.
	 */
	boolean fastScrollingX, fastScrollingY;
	boolean slowScrollingX, slowScrollingY;
	boolean canScrollHor, canScrollVer;

	/**
	 * Set by onTextChanged and cleared by updateLayoutData, so geometry is refreshed lazily on the
	 * next touch.
	 */
	boolean textDimensionsChanged;

	private int mTouchSlop;
	private OverScroller mScroller;
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private VelocityTracker mVelocityTracker;

	public boolean fullMeasureNeeded;

	boolean isDarkTheme;


	/**
	 * Running maximum of measure and draw times in ms; each new maximum also updates rlaDelay and
	 * rlaSleep.
	 */
	public long maxProcessMs;
	/**
	 * Run after a full measure fails with OutOfMemoryError.
	 */
	Runnable onOomRunnable;

	public void setOnOomRunnable(Runnable onOomRunnable) {
		this.onOomRunnable = onOomRunnable;
	}



	/**
	 * Non-null only while line numbers are shown; onDraw draws the gutter only in that case.
	 */
	Paint lineNoPaint;
	/**
	 * Gap between the right edge of the numbers and the text, set to a tenth of the gutter width.
	 */
	int lnPadR;



	public ExtEditText(Context context) { super(context); init(); }
	public ExtEditText(Context context, AttributeSet attrs) { super(context, attrs); init(); }
	public ExtEditText(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When the specs match the last pass and no full measure is pending, re-report the previous
		// size and skip text measuring entirely.
		boolean skipMeasure = (useMeasureCache && !invalidatedMeasure && !fullMeasureNeeded) && (widthMeasureSpec == cachedWidthMeasureSpec && heightMeasureSpec == cachedHeightMeasureSpec);
		// onMeasure must still call setMeasuredDimension, so the previous measured size is
		// reported again.
		if (skipMeasure) {
			int ww = getMeasuredWidth();
			int hh = getMeasuredHeight();
			setMeasuredDimension(ww, hh);
			return;
		}

		cachedWidthMeasureSpec = widthMeasureSpec;
		cachedHeightMeasureSpec = heightMeasureSpec;
		invalidatedMeasure = false;

		long start = System.currentTimeMillis();


		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);


		// an exact, very wide width means the text is laid out unwrapped and scrolls horizontally
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			// For example, a width of 1048576 switches to unwrapped mode. On the first exact
			// measure only the wrapped case forces a full measure; after that, any switch between
			// modes forces one.
			boolean newllySet = measuredWidth >= ExtEditText.VERY_WIDE;
			if (horScrollEnabled == null) {
				horScrollEnabled = newllySet;
				if (newllySet == false)
					setFullMeasureNeeded(true);
			}
			else if (newllySet != horScrollEnabled) {
				horScrollEnabled = newllySet;
				setFullMeasureNeeded(true);
			}
		}
		// Without a full measure, the view takes the spec sizes as they are and the base class
		// does no text layout work.
		if (fullMeasureNeeded == false)
			setMeasuredDimension(measuredWidth, measuredHeight);
		else {
			// The flag is cleared before measuring, so one request gives one full pass even if
			// that pass throws.
			fullMeasureNeeded = false;
			try {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			catch (OutOfMemoryError oome) {
				oome.printStackTrace();
				D.e("OOM: will setMeasuredDimension(" + measuredWidth + ", " + measuredHeight + ")");
				setMeasuredDimension(measuredWidth, measuredHeight);
				if (onOomRunnable != null)
					onOomRunnable.run();
			}
		}
		long end = System.currentTimeMillis();
		long measureMs = end - start;
		// A slow measure raises the recorded maximum.
		if (measureMs > maxProcessMs)
			setMaxProcessMs(measureMs);
	}


	@Override
	public boolean bringPointIntoView(int offset, boolean forceScroll)
	{
		boolean returned;


		// While a layout is pending and the offset is valid, the next measure is flagged as full
		// so the text layout is rebuilt.
		if (isLayoutRequested() && offset >= 0)
		{
			fullMeasureNeeded = true;
			returned = super.bringPointIntoView(offset, forceScroll);
		}
		else
		{
			returned = super.bringPointIntoView(offset, forceScroll);
		}

		return returned;
	}

	/**
	 * For example, a measure of 40 ms gives rlaDelay 40 and rlaSleep 10.
	 */
	private void setMaxProcessMs(long measureMs)
	{
		maxProcessMs = measureMs;
		rlaDelay = maxProcessMs;
		rlaSleep = maxProcessMs / 4;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	private void init() {
		isDarkTheme = AH.isDarkTheme(getContext());

		setEditableFactory(Editable.Factory.getInstance());

		// Thumb drawable getters exist from API 29. If either getter returns null, or on older
		// releases, both thumbs become half-transparent grey.
		if (Build.VERSION.SDK_INT >= 29) {
			horThumb = getHorizontalScrollbarThumbDrawable();
			verThumb = getVerticalScrollbarThumbDrawable();
		}
		if (horThumb == null || verThumb == null) {
			int color = Color.argb(0x80, 0x80, 0x80, 0x80);
			horThumb = new ColorDrawable(color);
			verThumb = new ColorDrawable(color);
		}
		if(horThumb == null) throw new Error("Invalid horThumb=" + horThumb);
		if(verThumb == null) throw new Error("Invalid verThumb=" + verThumb);
		// The platform scrollbars are turned off because onDraw paints the thumbs itself.
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		// touchThickness is the width of the grab strips along the bottom and right edges; the
		// shortest thumb is twice that.
		touchThickness = DIM.px(24f);
		minScrollBarLength = 2 * touchThickness;
		scrollBarThickness = getScrollBarSize();

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mScroller = new OverScroller(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}


	private int mActivePointerId = -1;
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {


		// Brings the geometry up to date before the first touch after a text change.
		if (textDimensionsChanged)
		{
			updateLayoutData();
		}
		float x = e.getX();
		float y = e.getY();
		final int width = visibleWidth;
		final int height = visibleHeight;
		int action = e.getAction();

		switch(action) {

			case MotionEvent.ACTION_DOWN: {

				initOrResetVelocityTracker();
				mVelocityTracker.addMovement(e);

				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}


				scrollingIX = x;
				scrollingISX = getScrollX();
				scrollingIY = y;
				scrollingISY = getScrollY();

				// touches on the scrollbar strips drag the thumbs directly
				if (canScrollHor && y > height - touchThickness) {
					fastScrollingX = true;
					scrollX(x);
					return true;
				}
				if (canScrollVer && x > width - touchThickness) {
					fastScrollingY = true;
					scrollY(y);
					return true;
				}

				return super.dispatchTouchEvent(e);
			}

			case MotionEvent.ACTION_MOVE: {
				mVelocityTracker.addMovement(e);

				// Once a thumb drag has started, every move goes to it until up or cancel.
				if (fastScrollingX) {
					scrollX(x);
					return true;
				}

				if (fastScrollingY) {
					scrollY(y);
					return true;
				}

				if (!canScrollHor && !canScrollVer) return super.dispatchTouchEvent(e);
				int dx = (int) (x - scrollingIX);
				int dy = (int) (y - scrollingIY);

				// The vertical pan is claimed first once past the slop. Horizontal is claimed only
				// if vertical was not, so a pan locks to one axis. Sending the event to super as
				// CANCEL ends the base class's own gesture.
				if (canScrollVer && dy != 0 && !slowScrollingY && Math.abs(dy) > mTouchSlop) {
					slowScrollingY = true;
					e.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(e);
				}
				if (canScrollHor && dx != 0 && !slowScrollingX && !slowScrollingY && Math.abs(dx) > mTouchSlop) {
					slowScrollingX = true;
					e.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(e);
				}

				if (slowScrollingX) {
					// Dragging right (dx > 0) lowers scrollX. The target is passed to MH.cap with
					// bounds 0 and maxScrollX.
					_scrollTo(getCappedScrollX(scrollingISX - dx), getScrollY());
					return true;
				}
				if (slowScrollingY) {
					_scrollTo(getScrollX(), getCappedScrollY(scrollingISY - dy));
					return true;
				}


				return super.dispatchTouchEvent(e);
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {

				// A thumb drag ends without a fling and is not passed on.
				if (fastScrollingX || fastScrollingY) {
					fastScrollingX = fastScrollingY = false;
					return true;
				}

				if (slowScrollingX || slowScrollingY) {


					flingHorizontally = slowScrollingX;
					mActivePointerId = e.getPointerId(0);

					// Velocity is in px per second, limited by the maximum fling velocity. The
					// axis that was not panned is zeroed, so the fling runs along one axis.
					mVelocityTracker.computeCurrentVelocity(1000 , mMaximumVelocity);
					int initialVelocityX = slowScrollingX ? ((int) mVelocityTracker.getXVelocity(mActivePointerId)) : 0;
					int initialVelocityY = slowScrollingY ? ((int) mVelocityTracker.getYVelocity(mActivePointerId)) : 0;

					// The fling bounds are left open; computeScroll stops the fling at 0 or the
					// max scroll. Below the minimum velocity the pan simply stops.
					if ((Math.abs(initialVelocityX) >= mMinimumVelocity) || (Math.abs(initialVelocityY) >= mMinimumVelocity)) {
						mScroller.fling(
								getScrollX(), getScrollY(),
								-initialVelocityX, -initialVelocityY,
								Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE,
								0, 0
						);
					}
					ViewCompat.postInvalidateOnAnimation(this);

					slowScrollingX = slowScrollingY = false;
					return true;
				}

				// Up or cancel with no scroll in progress reaches the base class through the call
				// after the switch.
				break;

			}
		}

		return super.dispatchTouchEvent(e);
	}

	private int getCappedScrollX(float v) {
		return (int) MH.cap(0f, v, maxScrollX);
	}

	private int getCappedScrollY(float v) {
		return (int) MH.cap(0f, v, maxScrollY);
	}

	/**
	 * Applies the scroller's position on the fling axis only, aborting at either limit. It
	 * re-posts invalidation while unfinished, which drives one frame per step.
	 */
	@Override
	public void computeScroll() {
		if (!mScroller.isFinished()) {
			mScroller.computeScrollOffset();
			int newX = getScrollX();
			int newY = getScrollY();
			if (flingHorizontally) {
				newX = mScroller.getCurrX();
				if (newX < 0) {
					mScroller.abortAnimation();
					newX = 0;
				}
				if (newX > maxScrollX) {
					mScroller.abortAnimation();
					newX = maxScrollX;
				}
			}
			else {
				newY = mScroller.getCurrY();
				if (newY < 0) {
					mScroller.abortAnimation();
					newY = 0;
				}
				if (newY > maxScrollY) {
					mScroller.abortAnimation();
					newY = maxScrollY;
				}
			}
			_scrollTo(newX, newY);
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * One tracker is reused across gestures and cleared at each ACTION_DOWN.
	 */
	private void initOrResetVelocityTracker() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

	private void scrollX(float x) {
		// Maps the finger's x on the bottom strip to a scroll offset with getScroll.
		int newX = (int) (getScroll(x, scrollingIX, scrollingISX, visibleWidth, maxScrollX, horScrollbarWidth));
		_scrollTo(newX, (int) getScrollY());
	}

	private void scrollY(float y) {
		int newY = (int) (getScroll(y, scrollingIY, scrollingISY, visibleHeight, maxScrollY, verScrollbarHeight));
		_scrollTo((int) getScrollX(), newY);
	}

	// maps a touch position on the scrollbar strip to a scroll offset, keeping the grab point inside the thumb
	private float getScroll(float x, float scrollingIX, float scrollingISX, float visibleSize, float maxScrollNow, float bulletLength) {
		// Returns 0 when there is nothing to scroll, which also avoids dividing by zero below.
		if(maxScrollNow <= 0) return 0;

		// scrollableSize is the track length the thumb can travel. bulletPos is the grab point
		// inside the thumb: for a 1000 px view, a 200 px thumb and maxScroll 4000, an offset of
		// 1000 puts the thumb edge at 200, so a touch at 500 gives 300.
		float scrollableSize = visibleSize - bulletLength;
		float bulletPos = scrollingIX - scrollingISX * scrollableSize / maxScrollNow;
		bulletPos = MH.cap(0f, bulletPos, bulletLength);
		float delta = (x - bulletPos);
		float scrollDelta = delta * maxScrollNow / scrollableSize;
		float scroll = MH.cap(0f, scrollDelta, maxScrollNow);
		return scroll;
	}

	void updateHorScrollbarPosition() {
		if(!canScrollHor) return;
		// The early return keeps the division defined: canScrollHor needs textWidth > visibleWidth
		// + 1, so maxScrollX is at least 2. For example, a scrollX of 500 out of 1000 puts the
		// thumb halfway along the track.
		float scrollCoeff = (float) getScrollX() / maxScrollX;

		int left = (int) (scrollCoeff * (visibleWidth - horScrollbarWidth));
		horThumb.setBounds(left,
				visibleHeight - scrollBarThickness,
				horScrollbarWidth + left,
				visibleHeight);
	}

	private void updateVerScrollbarPosition() {
		if(!canScrollVer) return;
		float scrollCoeff = (float) getScrollY() / maxScrollY;

		// Same mapping for the vertical thumb, placed against the right edge.
		int top = (int) (scrollCoeff * (visibleHeight - verScrollbarHeight));
		verThumb.setBounds(visibleWidth - scrollBarThickness,
				top,
				visibleWidth,
				top + verScrollbarHeight);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// Geometry is not recomputed here; the next touch does it.
		textDimensionsChanged = true;
	}

    @Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);

		// New text gets its geometry at once instead of waiting for a touch.
		updateLayoutData();
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateLayoutData();
	}

	@Override
	public void layout(int i, int top, int r, int bottom) {
		if (DEBUG_SLOW_FUNCTIONS_WARNING != null) D.w(DEBUG_SLOW_FUNCTIONS_WARNING);
		super.layout(i, top, r, bottom);
	}

	/**
	 * Scans every line for its widest extent, so cost grows with the line count.
	 */
	float getMaxLineRight(Layout l) {

		if (DEBUG_SLOW_FUNCTIONS_WARNING != null) D.w(DEBUG_SLOW_FUNCTIONS_WARNING);

		int lines = l.getLineCount();
		float maxWidth = 0;
		for (int i = 0; i < lines; i++) {
			float lw = l.getLineMax(i);
			if (lw > maxWidth) maxWidth = lw;
		}

		return maxWidth;
	}

	/**
	 * Without a Layout it returns early and leaves textDimensionsChanged set, so a later touch
	 * tries again.
	 */
	public void updateLayoutData() {


		Layout textLayout = getLayout();
		if (textLayout == null) return;

		textDimensionsChanged = false;

		// Unwrapped width is the widest line plus padding, and wrapped width is the layout width.
		// touchThickness is added to both sizes so the grab strips do not cover the last column or
		// line.
		textWidth = horScrollEnabled==true? (int) getMaxLineRight(textLayout) + getPaddingLeft() + getPaddingRight() : textLayout.getWidth();
		textWidth += touchThickness;

		textHeight = textLayout.getHeight() + touchThickness;


		{
			// The visible width is the parent's content width, so the parent must be a View.
			View container = (View) getParent();
			visibleWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
		}
		visibleHeight = getHeight();

		if (horScrollEnabled) {
			maxScrollX = textWidth - visibleWidth;
			// The thumb length is visible squared over text size, but never less than
			// minScrollBarLength. For example, a visible width of 1000 with a text width of 4000
			// gives 250.
			horScrollbarWidth = (int) Math.max(minScrollBarLength, (textWidth == 0 ? 0 : visibleWidth * visibleWidth / textWidth));
		}
		maxScrollY = textHeight - visibleHeight;
		verScrollbarHeight = (int) Math.max(minScrollBarLength, textHeight == 0 ? 0 : visibleHeight * visibleHeight / textHeight);


		// The +1 margin keeps one-pixel differences from enabling scrolling.
		if (horScrollEnabled && textWidth > visibleWidth + 1) {
			canScrollHor = true;
		}
		else
			canScrollHor = false;

		if (textHeight > visibleHeight + 1) {
			canScrollVer = true;
		}
		else
			canScrollVer = false;

		// Resets a stale offset through super.scrollTo, which bypasses the caret-following
		// override.
		if (!canScrollHor && getScrollX() > 0) super.scrollTo(0, getScrollY());
		if (!canScrollVer && getScrollY() > 0) super.scrollTo(getScrollX(), 0);

		updateHorScrollbarPosition();
		updateVerScrollbarPosition();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long measureStart = System.currentTimeMillis();
		super.onDraw(canvas);

		long measureEnd = System.currentTimeMillis();
		long measureMs = measureEnd - measureStart;
		if (measureMs > maxProcessMs)
			setMaxProcessMs(measureMs);





		if (canScrollHor || canScrollVer) {

			canvas.save();

			int x = getScrollX();
			int y = getScrollY();
			// Thumb bounds are in view coordinates, so translating by the scroll offset keeps them
			// fixed on screen.
			canvas.translate(x, y);


			if (canScrollHor) {
				horThumb.draw(canvas);
			}
			if (canScrollVer) {
				verThumb.draw(canvas);
			}

			canvas.restore();
		}


		if (lineNoPaint != null) {
			final Layout l = getLayout();
			int S = 1;
			int L = l.getLineCount();
			// Number i is drawn on the baseline of layout line i-1: the top of line i is that
			// line's bottom, minus its descent. It is right-aligned at the gutter and shifted by
			// scrollX so the gutter does not pan sideways. Every line is drawn, visible or not.
			for (int i = S; i <= L; i++) {
				String lineNo = String.valueOf(i);
				float lineY = l.getLineTop(i);
				canvas.drawText(lineNo, getPaddingLeft() - lnPadR + getScrollX(), lineY - l.getLineDescent(i - 1), lineNoPaint);
			}
		}

	}


	@Override
	public void scrollTo(int x, int y) {
		// With horizontal scrolling, scroll requests from the base class become caret following.
		// The request is dropped when the caret's x and a point two lines below the caret's top
		// are both visible. Otherwise x brings the caret into view with a DIM.px(8f) margin at the
		// near edge, and y is used as given.
		if (horScrollEnabled) {
			int offsetX = getOffsetPositionX(getSelectionStart());
			int offsetY = getOffsetPositionY(getSelectionStart());
			boolean xVisible = isXVisible(offsetX);
			boolean yVisible = isYVisible(offsetY + getLineHeight() * 2);
			if (xVisible && yVisible) return;
			int dx = getScrollX();
			if (!xVisible) x = MH.cap(0, offsetX + (offsetX < dx ? -DIM.px(8f) : -visibleWidth + DIM.px(8f)), maxScrollX);
			else x = dx;
		}
		_scrollTo(x, y);
	}

	/**
	 * Scrolls without caret logic and moves both thumbs to match the new offset.
	 */
	public void _scrollTo(int x, int y) {
		super.scrollTo(x, y);
		updateHorScrollbarPosition();
		updateVerScrollbarPosition();
	}


	/**
	 * The caret's x and y are in layout coordinates, before scrolling is applied.
	 */
	int getOffsetPositionX(int offset) {
		Layout r = getLayout();
		return (int) r.getPrimaryHorizontal(offset);
	}

	int getOffsetPositionY(int offset) {
		Layout r = getLayout();
		int line = r.getLineForOffset(offset);
		int y = r.getLineTop(line);
		return y;
	}

	/**
	 * A coordinate counts as visible within [scroll, scroll + visible size], both ends included.
	 */
	boolean isXVisible(int x) {
		x -= getScrollX();
		return x >= 0 && x <= visibleWidth;
	}

	boolean isYVisible(int y) {
		y -= getScrollY();
		return y >= 0 && y <= visibleHeight;
	}








	public void setFullMeasureNeeded(boolean fullMeasureNeeded) {
		this.fullMeasureNeeded = fullMeasureNeeded;
	}

	public void setLineNumbers(boolean show) {
		if (show) {
			// The colour follows the theme. Right alignment makes numbers of any length end at the
			// same x.
			lineNoPaint = new Paint();
			lineNoPaint.setColor(isDarkTheme ? 0xff444444 : 0xffcccccc);
			lineNoPaint.setTextSize(getTextSize());
			lineNoPaint.setTextAlign(Paint.Align.RIGHT);
		}
		else
		{
			lineNoPaint = null;
		}
	}


	public void setLineNumbersBarWidth(int width)
	{
		// The gutter is the left padding; the other paddings are set to 0.
		setPadding(width, 0, 0, 0);
		lnPadR = width / 10;
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		// Keeps the gutter's numbers the same size as the editor text.
		if (lineNoPaint != null)
			lineNoPaint.setTextSize(getTextSize());
	}

	/**
	 * Derived in setMaxProcessMs from the slowest measured measure or draw: delay equals it and
	 * sleep is a quarter of it.
	 */
	public long rlaDelay;
	public long rlaSleep = 0;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
