/*
 * Draws a bar chart of satellite signal strengths, taken from the base view's SatelliteInfoManager
 * on each draw pass, plus two large count numbers. Entries with svid up to 32 go to a left group
 * drawn in green, and entries with svid 201 and above go to a right group drawn in red. Each group
 * is sorted and capped at 12 bars. selectBarPaint styles a bar as filled or outlined depending on
 * whether the manager reports the satellite as used in the fix. The count numbers come from
 * setSatCount and are painted on the next onDraw.
 */
package com.car.control.remotetest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.car.control.CarControlApplication;
import com.car.control.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SatelSignalChartView extends SatelliteBaseView {

	private Paint barPaint;
	private Paint outlinePaint;
	private Paint labelPaint;
	private Paint backgroundPaint;
	private Paint grayPaint;
	private Paint usedPaint;
	private Paint countPaint;

	private int leftCount;
	private int rightCount;

	private List<SatelliteEntry> leftSatellites = null;
	private List<SatelliteEntry> rightSatellites = null;
	private boolean singleChart = false;
	/**
	 * Filled in by the static block below from the application's default display. Java runs static
	 * initializers in textual order, so the dp-based constants declared after the block see the
	 * real density. If they were moved above it, they would be computed with 1.0.
	 */
	private static float density = 1.0f;
	static {
		WindowManager windowManager = (WindowManager) CarControlApplication
				.getInstance().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();

		windowManager.getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}

	private static final float topMargin = 7 * density;

	private static final float padding = 3 * density;

	/**
	 * Nothing in this class reads this array.
	 */
	private static final int[] signalLevels = new int[] { 15, 20, 25, 30, 35 };

	/**
	 * Horizontal start of the left (dual chart) and right bar groups, in pixels scaled by density.
	 * barGroupWidth is only used to centre the single chart.
	 */
	private static final float leftBarsX = 17 * density;
	private static final float rightBarsX = 215 * density;
	private static final float barGroupWidth = 128 * density;
	private static final float barWidth = 8 * density;

	public SatelSignalChartView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public SatelSignalChartView(Context context) {
		this(context, null, 0);
	}

	public SatelSignalChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initPaints() {
		barPaint = new Paint();
		barPaint.setAntiAlias(false);
		// Stroke width 2 governs the outline of STROKE-style bars, that is, satellites outside the
		// fix.
		barPaint.setStrokeWidth(2);

		outlinePaint = new Paint(barPaint);
		outlinePaint.setColor(getResources().getColor(R.color.bar_outline));
		outlinePaint.setStyle(Paint.Style.STROKE);

		// labelPaint should have a solid fill color
		labelPaint = new Paint();
		labelPaint.setTextAlign(Paint.Align.CENTER);
		// Text sizes here are raw pixels and are not scaled by density, unlike the layout
		// constants.
		labelPaint.setTextSize(15);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(getResources()
				.getColor(R.color.sigview_text_color));

		countPaint = new Paint();
		countPaint.setTextAlign(Paint.Align.CENTER);
		countPaint.setTextSize(60);
		countPaint.setAntiAlias(true);
		countPaint.setColor(getResources()
				.getColor(R.color.sigview_text_color));

		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(
				R.color.sigview_background));

		grayPaint = new Paint();
		grayPaint.setAntiAlias(false);
		grayPaint.setColor(getResources().getColor(R.color.gray));
		usedPaint = new Paint();
		usedPaint.setAntiAlias(false);
		usedPaint.setColor(getResources().getColor(R.color.bar_used));
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A fresh paint each frame means the STROKE/FILL style and colour that selectBarPaint left
		// on the previous frame's last bar do not carry over.
		barPaint = new Paint();
		barPaint.setAntiAlias(false);
		barPaint.setStrokeWidth(2);

		if (!singleChart) {
			drawDualChart(canvas);
		} else {

			drawSingleChart(canvas);
		}

		// Counts sit either side of the horizontal centre, 70 px above the bottom edge, in
		// countPaint's colour as set by setSatCount.
		canvas.drawText(String.valueOf(leftCount), getWidth() / 2 - 60,
				getHeight() - 70, countPaint);
		canvas.drawText(String.valueOf(rightCount), getWidth() / 2 + 50,
				getHeight() - 70, countPaint);

	}

	private void drawSingleChart(Canvas canvas) {
		leftSatellites = new ArrayList<SatelliteEntry>();
		float width = getWidth();

		// The chart uses 70% of the view height. For example, a 400 px view gives floor 280 and
		// scale (280-6)/50 = 5.48, so an snr of 25 draws a bar 137 px tall. Snr values above 50
		// would rise past the top of the gray slot.
		float floor = (float) Math.floor(getHeight() * .7f);

		float height = floor;
		float barHeight;
		float bottom = height + topMargin;

		// scale bar height for signal values up to 50
		float scale = (floor - 6) / 50;

		SatelliteInfoManager manager = getSatelliteInfoManager();
		if (manager != null) {
			List<SatelliteEntry> entries = manager.getSatellites();

			for (int i = 0; i < entries.size(); i++) {
				// Single mode shows only the svid ≤ 32 group, which also feeds the left count
				// slots.
				if (entries.get(i).svid <= 32) {
					leftSatellites.add(entries.get(i));
				}
			}
			// Sorting uses SatelliteEntry's natural ordering, and subList then keeps the first 12
			// in that order. If the manager is null, nothing but the counts is drawn in this mode.
			Collections.sort(leftSatellites);

			if (leftSatellites.size() > 12) {

				leftSatellites = leftSatellites.subList(0, 12);
			}

			for (int i = 0; i < 12; i++) {
				// Bars step by 1.3 bar widths, leaving a gap of 0.3 bar width. Twelve bars span
				// 11·1.3·8+8 = 122.4 dp, so centring on the 128 dp group width leaves about 2.8 dp
				// spare at each side.
				float left = barWidth * i * 1.3f + (width - barGroupWidth) / 2;
				canvas.drawRect(left, topMargin, left + barWidth, bottom,
						grayPaint);
				// Unfilled slots still get a gray background, with "0" printed as both the id
				// below and the signal value above.
				if (i >= leftSatellites.size()) {
					canvas.drawText(String.valueOf(0), left + barWidth / 2, topMargin
							+ height + 15, labelPaint);
					canvas.drawText(String.valueOf(0), left + barWidth / 2, topMargin
							- 8, labelPaint);
				}
			}

			for (int i = 0; i < leftSatellites.size(); i++) {
				SatelliteEntry entry = leftSatellites.get(i);
				barHeight = entry.snr * scale;
				float left = barWidth * i * 1.3f + (width - barGroupWidth) / 2;
				float top = bottom - barHeight;

				Paint paint = selectBarPaint(entry, manager);

				// Only filled bars get their colour set again here. Outlined bars keep the colour
				// selectBarPaint already chose.
				if (paint.getStyle() != Paint.Style.STROKE) {
					paint.setColor(getResources().getColor(R.color.bar_green));
				}
				canvas.drawRect(left, top, left + barWidth, bottom, paint);

				outlinePaint.setColor(entry.color);
				canvas.drawText(String.valueOf(entry.svid), left + barWidth / 2,
						topMargin + height + 15, labelPaint);

				// "%2.0f" rounds snr to a whole number, padded to at least two characters, printed
				// above the slot.
				canvas.drawText(String.format("%2.0f", entry.snr), left + barWidth / 2,
						topMargin - 8, labelPaint);
			}
		}

	}

	private void drawDualChart(Canvas canvas) {
		leftSatellites = new ArrayList<SatelliteEntry>();
		rightSatellites = new ArrayList<SatelliteEntry>();

		// Layout math is the same as in drawSingleChart. Here, though, the 24 gray slots are drawn
		// even when the manager is null, and then every slot shows "0".
		float floor = (float) Math.floor(getHeight() * .7f);

		float height = floor;
		float barHeight;
		float bottom = height + topMargin;

		// scale bar height for signal values up to 50
		float scale = (floor - 6) / 50;

		SatelliteInfoManager manager = getSatelliteInfoManager();
		if (manager != null) {
			List<SatelliteEntry> entries = manager
					.getSatellites();

			// An entry can land in at most one list. Svids from 33 to 200 are dropped from the
			// chart.
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).svid <= 32) {

					leftSatellites.add(entries.get(i));
				}
				if (entries.get(i).svid >= 201) {

					rightSatellites.add(entries.get(i));
				}
			}
			Collections.sort(leftSatellites);
			Collections.sort(rightSatellites);
			if (leftSatellites.size() > 12) {

				leftSatellites = leftSatellites.subList(0, 12);
			}
			if (rightSatellites.size() > 12) {

				rightSatellites = rightSatellites.subList(0, 12);
			}
		}

		for (int i = 0; i < 12; i++) {
			float left = leftBarsX + barWidth * i * 1.3f;
			canvas.drawRect(left, topMargin, left + barWidth, bottom,
					grayPaint);
			if (i >= leftSatellites.size()) {
				canvas.drawText(String.valueOf(0), left + barWidth / 2, topMargin
						+ height + 15, labelPaint);
				canvas.drawText(String.valueOf(0), left + barWidth / 2, topMargin
						- 8, labelPaint);
			}
		}

		// create the right hemisphere bars

		for (int i = 0; i < 12; i++) {
			float left = rightBarsX + barWidth * i * 1.3f;
			canvas.drawRect(left, topMargin, left + barWidth, bottom,
					grayPaint);
			if (i >= rightSatellites.size()) {
				// 12 + height + topMargin + 3 puts the label at the same height as the left
				// group's topMargin + height + 15.
				canvas.drawText(String.valueOf(0), left + barWidth / 2, 12 + height
						+ topMargin + 3, labelPaint);
				canvas.drawText(String.valueOf(0), left + barWidth / 2, topMargin
						- 8, labelPaint);
			}
		}

		// create the left hemisphere bars

		for (int i = 0; i < leftSatellites.size(); i++) {
			SatelliteEntry entry = leftSatellites.get(i);
			// A bar grows upward from the shared bottom line, so top = bottom − snr·scale.
			barHeight = entry.snr * scale;
			float left = leftBarsX + barWidth * i * 1.3f;
			float top = bottom - barHeight;

			Paint paint = selectBarPaint(entry, manager);

			if (paint.getStyle() != Paint.Style.STROKE) {
				paint.setColor(getResources().getColor(R.color.bar_green));
			}
			canvas.drawRect(left, top, left + barWidth, bottom, paint);

			outlinePaint.setColor(entry.color);
			canvas.drawText(String.valueOf(entry.svid), left + barWidth / 2,
					topMargin + height + 15, labelPaint);

			canvas.drawText(String.format("%2.0f", entry.snr), left + barWidth / 2,
					topMargin - 8, labelPaint);
		}

		for (int i = 0; i < rightSatellites.size(); i++) {

			SatelliteEntry entry = rightSatellites.get(i);
			barHeight = entry.snr * scale;
			float left = rightBarsX + barWidth * i * 1.3f;
			float top = bottom - barHeight;

			Paint paint = selectBarPaint(entry, manager);

			if (paint.getStyle() != Paint.Style.STROKE) {

				// Filled right-group bars are always coloured bar_red, whatever colour
				// selectBarPaint set.
				paint.setColor(getResources().getColor(R.color.bar_red));
			}
			canvas.drawRect(left, top, left + barWidth, bottom, paint);
			outlinePaint.setColor(entry.color);

			canvas.drawText(String.valueOf(entry.svid), left + barWidth / 2,
					topMargin + height + 15, labelPaint);

			canvas.drawText(String.format("%2.0f", entry.snr), left + barWidth / 2,
					topMargin - 8, labelPaint);
		}
	}

	// outlined bars for satellites outside the fix (all of them while there is none), filled
	// bars for satellites used in the fix
	private Paint selectBarPaint(SatelliteEntry entry, SatelliteInfoManager manager) {
		// Always returns the shared barPaint.
		if (!manager.isUsedInFix(entry.svid) && entry.svid <= 32) {
			// Each branch tests isUsedInFix again, so one call can query the manager up to four
			// times for the same svid. If an svid is in neither range, the paint is returned with
			// whatever style and colour it last had.
			barPaint.setColor(getResources().getColor(R.color.bar_green));
			barPaint.setStyle(Paint.Style.STROKE);
		} else if (!manager.isUsedInFix(entry.svid) && entry.svid >= 201) {
			barPaint.setColor(getResources().getColor(R.color.bar_red));
			barPaint.setStyle(Paint.Style.STROKE);
		} else if (manager.isUsedInFix(entry.svid) && entry.svid <= 32) {
			barPaint.setColor(getResources().getColor(R.color.bar_green));
			barPaint.setStyle(Paint.Style.FILL);
		} else if (manager.isUsedInFix(entry.svid) && entry.svid >= 201) {
			barPaint.setColor(getResources().getColor(R.color.bar_red));
			barPaint.setStyle(Paint.Style.FILL);
		}

		return barPaint;

	}

	/**
	 * used switches the count colour to Color.GREEN, otherwise back to the normal text colour. It
	 * changes only the fields, with no redraw requested, so the new numbers appear on the next
	 * onDraw.
	 */
	public void setSatCount(int leftCount, int rightCount, boolean used) {
		this.leftCount = leftCount;
		this.rightCount = rightCount;

		if (used) {
			countPaint.setColor(Color.GREEN);
		} else {
			countPaint.setColor(getResources().getColor(
					R.color.sigview_text_color));
		}

	}

	/**
	 * Both lifecycle overrides only call through to the base class.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	};
}
