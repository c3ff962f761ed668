/*
 * Draws a month grid as a square of 7×7 cells: row 0 holds the week-day letters and rows 1–6 hold
 * 42 days starting on the Sunday on or before the 1st. month is the month shown. firstMonth is the
 * earliest month the user can go back to. availableDays holds "yyyy-MM-dd" strings, and the
 * drawing matches days against them as text. A tap on a day of the shown month selects it and
 * tells the listener. A tap on a grey day only asks the listener to change month; that change is
 * made through previousMonth or nextMonth.
 */
package com.car.control.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.car.control.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A month grid: a row of week days over six weeks, Sunday first. Days with data are marked, the
 * tapped day is ringed, and days of the neighbouring months are grey; tapping one of those asks
 * the listener to move to that month.
 */
public class CalendarView extends View {
	public interface DateSelectListener {
		/**
		 * previous is the day tapped before (or null); current and next are both the selected day.
		 */
		void onDateSelected(Date previous, Date current, Date next);
		void onNextMonth();
		void onPreviousMonth();
	}

	/**
	 * Sunday first, matching the column order that gridStart produces.
	 */
	private static final String[] WEEK_DAYS = {"S", "M", "T", "W", "T", "F", "S"};
	/**
	 * Locale.US keeps the digits ASCII, so the formatted days compare equal to the strings given
	 * to setAvailableDay.
	 */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * month and firstMonth are always kept at midnight on the 1st, so before and after compare
	 * whole months.
	 */
	private final Calendar month = Calendar.getInstance();
	private final Calendar firstMonth = Calendar.getInstance();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<String> availableDays = new ArrayList<String>();
	/**
	 * selected and downDate are always set together to the same day in onDayTapped.
	 */
	private Date selected;
	private Date downDate;
	private DateSelectListener listener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		toMonthStart(month);
		toMonthStart(firstMonth);
		textPaint.setTextAlign(Paint.Align.CENTER);
		markPaint.setColor(context.getResources().getColor(R.color.photo_color));
	}

	private static void toMonthStart(Calendar c) {
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/** The track page picks one day at a time (false), which is all this calendar selects. */
	public void setSelectMore(boolean selectMore) {
	}

	/** The calendar starts at the month of date and shows the current month. */
	public void setCalendarData(Date date) {
		firstMonth.setTime(date);
		toMonthStart(firstMonth);
		// The shown month is pulled forward when it falls before the new first month, so it never
		// stays earlier than firstMonth.
		if (month.before(firstMonth)) {
			month.setTime(firstMonth.getTime());
		}
		invalidate();
	}

	/** The month shown, as "yyyy-M". */
	public String getYearAndMonth() {
		// MONTH is zero-based and nothing is padded, so the third month of a year gives "year-3".
		return month.get(Calendar.YEAR) + "-" + (month.get(Calendar.MONTH) + 1);
	}

	public String previousMonth() {
		// The month does not move past firstMonth; at the bound the label comes back unchanged.
		if (month.after(firstMonth)) {
			month.add(Calendar.MONTH, -1);
			invalidate();
		}
		return getYearAndMonth();
	}

	public String nextMonth() {
		// There is no upper bound going forward.
		month.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndMonth();
	}

	public void setDateSelectListener(DateSelectListener listener) {
		this.listener = listener;
	}

	/** Forgets the selection and the tapped day. */
	public void resetCalendar() {
		selected = downDate = null;
		invalidate();
	}

	public void clearAvailableDays() {
		availableDays.clear();
		invalidate();
	}

	/** Marks these days ("yyyy-MM-dd"). */
	public void setAvailableDay(ArrayList<String> days) {
		availableDays.clear();
		availableDays.addAll(days);
		invalidate();
	}

	/** The day last tapped, or null. */
	public Date getDownDate() {
		return downDate;
	}

	private Calendar gridStart() {
		Calendar c = (Calendar) month.clone();
		// Steps back to the Sunday of the first week. For example, when the 1st is a Wednesday
		// (DAY_OF_WEEK 4), 1 − 4 = −3 days. When the 1st is a Sunday, it steps back 0 days and the
		// grid opens on the 1st.
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		return c;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Square, so each of the seven rows is as tall as a column is wide.
		setMeasuredDimension(width, width);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 7f;
		float cellHeight = getHeight() / 7f;
		textPaint.setTextSize(cellHeight * 0.4f);
		// ascent is negative, so subtracting half of descent + ascent centres the glyphs
		// vertically in a cell.
		float baseline = cellHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
		textPaint.setColor(Color.GRAY);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK_DAYS[i], cellWidth * i + cellWidth / 2, baseline, textPaint);
		}
		Calendar c = gridStart();
		String today = dayFormat.format(new Date());
		for (int i = 0; i < 42; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
			float x = cellWidth * (i % 7) + cellWidth / 2;
			float top = cellHeight * (i / 7 + 1);
			String day = dayFormat.format(c.getTime());
			boolean inMonth = c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
			float radius = Math.min(cellWidth, cellHeight) * 0.4f;
			// Only days of the shown month are filled, even when a grey day is listed as
			// available.
			if (inMonth && availableDays.contains(day)) {
				markPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, top + cellHeight / 2, radius, markPaint);
			}
			if (isSelected(c.getTime())) {
				markPaint.setStyle(Paint.Style.STROKE);
				markPaint.setStrokeWidth(radius / 6);
				canvas.drawCircle(x, top + cellHeight / 2, radius, markPaint);
			}
			textPaint.setColor(inMonth ? Color.BLACK : Color.LTGRAY);
			// Today is bold. The flag is reset after the loop because the same paint draws the
			// header on the next pass.
			textPaint.setFakeBoldText(day.equals(today));
			canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), x, top + baseline, textPaint);
		}
		textPaint.setFakeBoldText(false);
	}

	private boolean isSelected(Date date) {
		// Date.equals compares milliseconds. Grid days stay at midnight, so a day matches only the
		// same grid day stored by onDayTapped; a null selection matches nothing.
		return date.equals(selected);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture is consumed from ACTION_DOWN on, so the ACTION_UP arrives here. Only the up
		// position picks the cell.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// For example, on a 700-pixel-wide view, x = 250 gives 250·7/700 = 2.5, which is
			// column 2. Row 0 is the header and is ignored.
			int column = (int) (event.getX() * 7 / getWidth());
			int row = (int) (event.getY() * 7 / getHeight());
			if (row >= 1 && row <= 6 && column >= 0 && column < 7) {
				Calendar c = gridStart();
				c.add(Calendar.DAY_OF_MONTH, (row - 1) * 7 + column);
				onDayTapped(c);
			}
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// onTouchEvent calls this after each release, so taps go through the standard click
		// handling as well.
		return super.performClick();
	}

	private void onDayTapped(Calendar day) {
		// A day before the 1st can only be a grey day of the earlier month.
		if (day.before(month)) {
			if (listener != null) {
				listener.onPreviousMonth();
			}
			return;
		}
		// A grid spans at most three months, so any other month reached here is the following one.
		if (day.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
			if (listener != null) {
				listener.onNextMonth();
			}
			return;
		}
		Date previous = downDate;
		Date date = day.getTime();
		downDate = date;
		selected = date;
		invalidate();
		if (listener != null) {
			// previous is the day tapped before this one, or null after resetCalendar.
			listener.onDateSelected(previous, date, date);
		}
	}
}
