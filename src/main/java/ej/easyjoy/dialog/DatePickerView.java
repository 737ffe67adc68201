/*
 * Draws a vertical wheel of integers from minNumber to maxNumber, with one row between two lines
 * marking the selection, and lets the user scroll it by dragging or pick a row by tapping. All
 * scrolling is held in moveDistance, the pixel shift of the list. onTouch and selectDate change
 * it, preventOffset snaps it to a whole row, and getCurrentNum turns it back into the selected
 * number. setInitDate stores the range and start value, and onMeasure applies them once row
 * heights are known. init starts a HandlerThread that quit ends.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ej.easyjoy.easysender.Tools;
import ej.easyjoy.easysender.cn.R;

public class DatePickerView extends View implements View.OnTouchListener {
	private int maxNumber = 2017;
	private int minNumber = 1950;

	/**
	 * Rows visible at once; the view height is split into this many rows.
	 */
	private final int MAX_ITEM_NUM = 7;

	// 滑动的规则
	private float moveDistance = 0;
	/**
	 * Baseline shift inside a row, two thirds of the row height, so text is drawn within its row
	 * rather than above its top edge.
	 */
	private float offset = 0;
	/**
	 * Largest upward shift, the one that brings maxNumber into the selection row.
	 */
	private float maxMoveDistance;
	/**
	 * Row, counted from 0 at the top, that holds the selected number.
	 */
	private int selectIndex = 2;
	/**
	 * -1 means setInitDate has not supplied a start value yet.
	 */
	private int selectNumber = -1;
	private float eachHeight;
	private Paint textPaint;
	private int width;
	private int height;
	private int downY;
	private int moveY;
	private Handler handler;
	private OffsetThread offsetThread;
	private int selectColor;
	private int lineColor;
	private String unit = "";
	private boolean isUP = true;
	private float speed = 0;

	public DatePickerView(Context context) {
		super(context);
		init(context);
	}

	public DatePickerView(Context context, int maxDate, int minDate) {
		super(context);
		maxNumber = maxDate;
		minNumber = minDate;
		init(context);
	}
	
	public DatePickerView(Context context, AttributeSet attr){
		super(context, attr);
		init(context);
	}
	
	private void init(Context context) {
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.GRAY);
		// Text size scales with screen width: 20 px on a 480 px wide screen.
		textPaint.setTextSize(Tools.getScreenWidth(context) * 20 / 480f);
		textPaint.setStrokeWidth(1);
		textPaint.setTextAlign(Paint.Align.CENTER);
		lineColor = context.getResources().getColor(R.color.white);
		selectColor = Color.BLACK;
		setOnTouchListener(this);
		
		offsetThread = new OffsetThread();
		offsetThread.start();
		// getLooper waits until the thread has prepared its looper, so the handler can be built
		// right after start.
		handler = new Handler(offsetThread.getLooper());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = measureDimension(200, widthMeasureSpec);
		height = measureDimension(200, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// height and MAX_ITEM_NUM are ints, so the division truncates: 705 px gives rows of 100.
		eachHeight = height / MAX_ITEM_NUM;
		offset = eachHeight * 2 / 3;
		// For a 1 to 12 wheel with selectIndex 2 and 100 px rows this is 900, so moveDistance can
		// reach -900, where 12 sits in the selection row.
		maxMoveDistance = (maxNumber - minNumber - selectIndex) * eachHeight;
		if (selectNumber >= 0) {
			setSelectNumber(selectNumber);
		}
	}

	/**
	 * EXACTLY takes the given size, AT_MOST caps the default at the limit, and an unspecified spec
	 * yields the default.
	 */
	public int measureDimension(int defaultSize, int measureSpec) {
		int result = defaultSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		textPaint.setColor(Color.GRAY);
		for (int i = minNumber; i < maxNumber + 1; i++) {
			// With 100 px rows and moveDistance 0 the minimum's baseline is at 66.7; it enters the
			// selection band, 200 to 300, only when moveDistance is 200.
			float move = eachHeight * (i - minNumber) + offset +moveDistance;
			if (getCurrentNum() == i) {
				textPaint.setColor(selectColor);
				canvas.drawText(String.valueOf(i)+unit, width / 2, move, textPaint);
				textPaint.setColor(Color.GRAY);
			} else {
				canvas.drawText(String.valueOf(i)+unit, width / 2, move, textPaint);
			}
		} 
		textPaint.setColor(lineColor);
		// The two lines bound row selectIndex, from its top edge to one row below.
		canvas.drawLine(0, eachHeight * selectIndex, width, eachHeight * selectIndex, textPaint);
		canvas.drawLine(0, eachHeight * (selectIndex +1), width, eachHeight * (selectIndex +1), textPaint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Clamping runs at the start of each event, so a drag may overshoot and is pulled back on
		// the next event: at most selectIndex rows down (minimum selected) and at least
		// -maxMoveDistance (maximum selected).
		if (moveDistance > eachHeight * selectIndex) {
			moveDistance = eachHeight * selectIndex;
		} 
		if (moveDistance < -maxMoveDistance) {
			moveDistance = -maxMoveDistance;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) event.getY();
			isUP = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (moveDistance <= eachHeight * selectIndex && moveDistance >= -maxMoveDistance) {
				moveY = (int) event.getY();
				// downY is not updated during a move, so each event adds a fifteenth of the whole
				// drag so far, in integer steps: holding 150 px below the touch point adds 10 px
				// per event.
				moveDistance += (moveY - downY) / 15;
				invalidate();
			}
			isUP = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			long dur = event.getEventTime() - event.getDownTime();
			float upY = event.getY();
			isUP = true;
			// A release within 500 ms that moved less than a tenth of a row counts as a tap;
			// anything else just snaps to the nearest row.
			if (dur < 500 && Math.abs(upY - downY) < eachHeight / 10) {
				selectDate(event);
			} else {
				preventOffset();
				invalidate();
			}
			break;
		}
		return true;
	}

	private void selectDate(MotionEvent event) {
		// Tapped row minus the selection row: a tap at y 450 with 100 px rows gives 4 - 2 = 2, the
		// number two below the current one.
		int wantSelect = (int) (event.getY() / eachHeight) - selectIndex;
		// The two checks keep the target between minNumber and maxNumber.
		if (getCurrentNum() + wantSelect > maxNumber) {
			wantSelect = maxNumber - getCurrentNum();
		}
		if (getCurrentNum() + wantSelect < minNumber) {
			wantSelect = minNumber - getCurrentNum();
		}
		// Shifting up by wantSelect rows brings the tapped number into the selection row.
		moveDistance -= wantSelect * eachHeight;
		preventOffset();
		invalidate();
	}

	private void preventOffset() {
		// The remainder keeps the sign of moveDistance, and the branches round to the nearest
		// whole row: 130 becomes 100, 170 becomes 200, -430 becomes -400 and -470 becomes -500.
		int eachOffsetValue = (int) (moveDistance % eachHeight);
		if (eachOffsetValue >= eachHeight / 2f) {
			moveDistance += eachHeight - eachOffsetValue;
		} else if (eachOffsetValue <= eachHeight / 2f && eachOffsetValue > 0) {
			moveDistance -= eachOffsetValue;
		} else if (eachOffsetValue <= -eachHeight / 2f) {
			moveDistance -= eachHeight + eachOffsetValue;
		} else if (eachOffsetValue >= -eachHeight / 2f && eachOffsetValue < 0) {
			moveDistance -= eachOffsetValue;
		}
	}

	public void setSelectNumber(int number) {
		if (number >= minNumber && number <= maxNumber) {
			// Uses the measured row height, as onMeasure calls this before the first layout. For
			// 2000 with min 1950, selectIndex 2 and 100 px rows this gives -4800.
			moveDistance = -(number - minNumber - selectIndex) * eachHeight;
			invalidate();
		}
	}
	
	/**
	 * Ends the offset thread that init starts, once the view is no longer used.
	 */
	public void quit() {
		offsetThread.quit();
	}

	public void setSelectTextColor(int selectColor) {
		this.selectColor = selectColor;
		invalidate();
	}
	
	public void setSelectIndex(int index) {
		// Accepts 0 to MAX_ITEM_NUM inclusive.
		if (index >= 0 && index <= MAX_ITEM_NUM) {
			this.selectIndex = index;
			invalidate();
		}
	}

	public int getCurrentNum() {
		// Each full row of positive shift moves one number toward the minimum: 200 with 100 px
		// rows gives minNumber.
		if(moveDistance > 0){
			return minNumber + selectIndex - (int) (moveDistance / eachHeight);
		}else{
			// Otherwise offset is subtracted before the truncating division: 0 gives minNumber +
			// 2, and -900 gives (int) -9.67 = -9, so minNumber + 11, which is 12 on a 1 to 12
			// wheel.
			return minNumber - (int) ((moveDistance-offset) / eachHeight) + selectIndex;
		}
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
		invalidate();
	}
	
	public String getData() {
		return String.valueOf(getCurrentNum());
	}
	
	/**
	 * Only stores values and redraws; the next onMeasure recomputes maxMoveDistance for the new
	 * range and scrolls to the start value.
	 */
	public void setInitDate(int maxNum, int minNum, String unit, int selectNumber) {
		this.maxNumber = maxNum;
		this.minNumber = minNum;
		this.selectNumber = selectNumber;
		this.unit = unit;
		invalidate();
	}

	private Runnable offsetRunnable = new Runnable() {
		@Override
		public void run() {
			while (true) {
				if (speed >= 0) {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Runs a looper under the name "offset" until quit is called.
	 */
	private class OffsetThread extends HandlerThread {

		public OffsetThread() {
			super("offset");
		}

		@Override
		public void run() {
			super.run();
		}
	}
}
