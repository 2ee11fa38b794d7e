/*
 * Plays a frame-by-frame animation on an ImageView from drawable resources whose names a subclass
 * supplies through frameName. After setup, startTimer or playOnce sends a task to the app's
 * background executor, which loads the frames and starts a java.util.Timer. Each tick posts the
 * current frame to the view and advances. Frames loop while running is false; when running is
 * true, the timer stops after the last frame.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FrameAnimator {
	protected Context context;
	protected ImageView imageView;
	protected int startDelayMs, periodMs;
	protected int frameCount, currentFrame=0;
	protected Drawable[] frameDrawables;
	/**
	 * loadFrames fills this array when useResIds is true and frameDrawables otherwise;
	 * showNextFrame draws from this one.
	 */
	protected int[] frameResIds;
	protected Timer timer;
	protected boolean running;
	protected boolean useResIds=true;

	public abstract boolean isFrozen();	// 애니메이션 정지

	/**
	 * Gives "drawable/name", the form getIdentifier accepts with a null type; for SplashActivity,
	 * index 0 yields "drawable/splash0001".
	 */
	protected String frameResourcePath(int ix) {
		return "drawable/"+frameName(ix);
	}

	public abstract String frameName(int ix);

	public void setup(Context context, ImageView imageView, int frameCount, int startDelayMs, int periodMs) {
		this.context = context;
		this.imageView = imageView;
		this.frameCount = frameCount;
		this.startDelayMs = startDelayMs;
		this.periodMs = periodMs;
	}

	public void startTimer() {
		if (context == null) return;
		if (timer == null) {
			ApplicationManuziLAB.getExecutor().execute(new StartTimerTask());
		}
	}
	
	public void playOnce() {
		// a play-once animation that has ended starts again from its first frame
		if (currentFrame >= frameCount) currentFrame = 0;
		running = true;
		startTimer();
	}
	
	public void stopTimer() {
		if ( timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	/**
	 * With frameCount 10, the tick after frame 9 makes currentFrame 10. A play-once run stops the
	 * timer there, while a looping run wraps to 0.
	 */
	public void advanceFrame() {
		currentFrame++;
		if (currentFrame >= frameCount) {
			if (running)
				stopTimer();
			else
				currentFrame=0;
		}
	}
	/**
	 * Loads only while both arrays are null; a missing name gets id 0 from getIdentifier.
	 */
	public void loadFrames() {
		if(frameDrawables==null && frameResIds==null){
			if(useResIds){
				frameResIds = new int[frameCount];
				for (int ix = 0; ix < frameCount; ix++) {
					frameResIds[ix] = context.getResources().getIdentifier( frameResourcePath(ix), null, context.getPackageName());
				}
			}else {
				frameDrawables = new Drawable[frameCount];
				for (int ix = 0; ix < frameCount; ix++) {
					frameDrawables[ix] = context.getResources().getDrawable(context.getResources().getIdentifier(
							frameResourcePath(ix), null, context.getPackageName()
					), context.getTheme());
				}
			}
		}
	}

	public void showNextFrame() {
		if (isFrozen()) return;
		// Timer ticks run off the UI thread, so the image is set through post, with the frame
		// taken before advanceFrame moves on; the bound check skips a frame past the last one.
		final int frame = currentFrame;
		imageView.post(new Runnable() {
			public void run() {
				if (frame < frameCount)
					imageView.setImageResource(frameResIds[frame]);
			}
		});
		advanceFrame();
	}

	 private class StartTimerTask implements Runnable {
	 	@Override
		 public void run() {
			loadFrames();
			FrameTickTask task = new FrameTickTask();
			timer = new Timer();
			timer.schedule(task,startDelayMs,periodMs);
		}
	 }
	private class FrameTickTask extends TimerTask {
		@Override
		public void run() {
			try {
				showNextFrame();
			}
			catch (Exception ex) {
				// An exception on a tick cancels the timer, which ends the animation.
				timer.cancel();
				ex.printStackTrace();
			}
		}
	}

}
