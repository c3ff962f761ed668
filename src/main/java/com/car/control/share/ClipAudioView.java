/*
 * Compound view that plays an audio file in a loop with MediaPlayer and lets the user pick a range
 * on its ClipAudioBar. Preparing the file starts playback, passes the duration to the bar and
 * starts a once-per-second handler loop that keeps playback inside the range and moves the bar's
 * marker. Bar callbacks store the range, update the start label and seek the player when a handle
 * is released. releasePlayer frees the player and ends the loop.
 */
package com.car.control.share;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.control.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class ClipAudioView extends RelativeLayout implements ClipAudioBar.OnTimeChangeListener {

	private TextView startTimeView;
	private TextView totalTimeView;
	private ClipAudioBar clipBar;
	
	private File audioFile;
	
	private long startTime = 0;
	private long endTime = 0;
	
	private long duration;
	private MediaPlayer player;
	
	/**
	 * Message 0x110 reposts itself every 1000 ms until removed, even while the player is null or
	 * paused; the range check runs only once endTime is non-zero.
	 */
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x110:
				if (null != player) {
					if (player.isPlaying()) {
						if (endTime != 0) {
							long time = player.getCurrentPosition();
							// Playback before startTime or past endTime jumps back to startTime,
							// so the chosen range repeats.
							if (time < startTime) {
								player.seekTo((int) startTime);
								time = startTime;
							}
							if (time > endTime) {
								player.seekTo((int) startTime);
								time = startTime;
							}
							clipBar.setProgressTime(time);
						}
					}
				}
				// Removing first keeps a single pending tick however many times the message was
				// sent.
				removeMessages(0x110);
				sendEmptyMessageDelayed(0x110, 1000);
				break;
			}
		}
	};
	
	public ClipAudioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	public ClipAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public ClipAudioView(Context context) {
		super(context);
		initViews();
	}
	
	/**
	 * The player and its listeners are created once; later calls reset it to the idle state that
	 * setDataSource requires, and each call prepares asynchronously, so nothing plays until
	 * onPrepared.
	 */
	public void setClipAudioFile(File file) {
		audioFile = file;
		if (null == player) {
			player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Restarts the tick loop with an immediate tick.
					player.start();
					progressHandler.removeMessages(0x110);
					progressHandler.sendEmptyMessage(0x110);
					// 获取时长
					duration = player.getDuration();
					// The bar derives its span limits from this duration and resets its range.
					clipBar.setTimeLength(duration);
					
					DecimalFormat decimalFormat=new DecimalFormat();
					decimalFormat.applyPattern("0.0");
					String audioTimeString = getContext().getString(R.string.clip_audio_duration);
					String secondString = getContext().getString(R.string.short_second);
					// One decimal place: a duration of 12345 ms shows as 12.3 followed by the
					// short-second text.
					audioTimeString += ": " + decimalFormat.format(duration / 1000.0f) + secondString;
					totalTimeView.setText(audioTimeString);
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (null != player) {
						// After completion playback restarts from the selected start, not from 0.
						player.seekTo((int) startTime);
						player.start();
					}
				}
			});
		} else {
			player.reset();
		}
		// Failures are only printed; the player is then not prepared for this file and onPrepared
		// does not run.
		try {
			player.setDataSource(audioFile.getAbsolutePath());
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Nulling the player makes the tick and the handle callbacks skip it, and removing the message
	 * ends the loop.
	 */
	public void releasePlayer() {
		if (null != player) {
			player.reset();
			player.release();
			player = null;
		}
		progressHandler.removeMessages(0x110);
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	@Override
	public void onRangeChanged(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		DecimalFormat decimalFormat=new DecimalFormat();
		decimalFormat.applyPattern("0.0");
		String clipTimeString = getContext().getString(R.string.clip_audio_startpos);
		String secondString = getContext().getString(R.string.short_second);
		clipTimeString += ": " + decimalFormat.format(startTime / 1000.0f) + secondString;
		startTimeView.setText(clipTimeString);
	}

	@Override
	public void onStartHandleUp() {
		if (null != player) {
			// Seeks and moves the marker at once instead of waiting for the next tick.
			player.seekTo((int) startTime);
			clipBar.setProgressTime(startTime);
		}
	}

	@Override
	public void onEndHandleUp() {
		if (null != player) {
			player.seekTo((int) endTime);
			clipBar.setProgressTime(endTime);
		}
	}
	
	/**
	 * Inflates clip_audio_view into this layout, so the three ids must exist there, and registers
	 * this view as the bar's listener.
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.clip_audio_view, this);
		startTimeView = (TextView) findViewById(R.id.clip_audio_time);
		totalTimeView = (TextView) findViewById(R.id.total_audio_time);
		clipBar = (ClipAudioBar) findViewById(R.id.clip_audio_bar);
		clipBar.setOnTimeChangeListener(this);
	}
}
