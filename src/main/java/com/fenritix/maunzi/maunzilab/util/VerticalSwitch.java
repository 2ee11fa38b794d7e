/*
 * Draws a vertical on/off switch: a click toggles the state, swaps the track and thumb drawables
 * and slides the thumb along the Y axis. When checked the thumb rests at the top, and when
 * unchecked at the bottom; the travel comes from the view and thumb heights after layout. The
 * listener hears every click and every setChecked call.
 */
package com.fenritix.maunzi.maunzilab.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.fenritix.maunzi.maunzilab.R;

public class VerticalSwitch extends RelativeLayout {

    private Context context;
    private boolean checked = false;
    private View thumb;
    private RelativeLayout track;


	/**
	 * Start and end translationY for the thumb animation, refreshed by setThumbAniFromTo from the
	 * current heights.
	 */
	float thumbFrom = 0, thumbTo = 0;

	private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public VerticalSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void updateViews() {
        if (checked) {
            track.setBackgroundResource(R.drawable.switch_track_on_vertical);
            thumb.setBackgroundResource(R.drawable.switch_thumb_on);

        } else {
            track.setBackgroundResource(R.drawable.switch_track_off_vertical);
            thumb.setBackgroundResource(R.drawable.switch_thumb_off);
        }

	    // Before the first layout both heights read 0, so there is no travel yet: onLayout places
	    // the thumb once they are known.
	    if (getHeight() == 0) return;
	    setThumbAniFromTo(checked);

	    // AnimatorSet.setDuration overrides each child's duration, so the slide runs for 200 ms.
	    AnimatorSet set = new AnimatorSet();
	    set.playTogether(
			    Glider.glide(Skill.Linear, 100,
					    ObjectAnimator.ofFloat(thumb, "translationY", thumbFrom, thumbTo))
	    );
	    set.setDuration(200);
	    set.start();
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs only when the bounds change, snapping the thumb to its resting end without
		// animation, as after the first layout.
		if (changed) {
			setThumbAniFromTo(checked);
			thumb.setTranslationY(thumbTo);
		}
	}

	/**
	 * The int cast truncates, so 24 dp at density 1.5 gives 36 pixels, and any fractional result
	 * rounds down.
	 */
	public int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}


	public void init(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.vertical_switch_view, this, true);

        thumb = findViewById(R.id.thumb);
        track = (RelativeLayout) findViewById(R.id.track);

        // Sets the off drawables; the height is still 0 here, so no animation runs.
        updateViews();

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checked = !checked;
				updateViews();
				if(listener != null)
					listener.onCheckedChanged(checked);
			}
		});

    }

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Notifies the listener even when the value is unchanged, and also for calls made from code.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		updateViews();
		if(listener != null)
			listener.onCheckedChanged(checked);
	}

	/**
	 * Travel is the view height minus the thumb height minus 24 dp: a 300-pixel view with a
	 * 60-pixel thumb at density 2 gives 300 − 60 − 48 = 192. Checked animates from 192 up to 0,
	 * and unchecked from 0 down to 192.
	 */
	public void setThumbAniFromTo(boolean _checked) {
		if(_checked) {
			thumbTo = 0;
			thumbFrom = getHeight() - thumb.getHeight() -  dpToPx(context, 24);


		} else {
			thumbFrom = 0;
			thumbTo =  getHeight() - thumb.getHeight() -  dpToPx(context, 24);
		}
		MaunziLogger.logInfo("setThumbAniFromTo thumbFrom:"+thumbFrom +", thumbTo:"+thumbTo);
	}


	public void setVerticalSwitchListener(OnCheckedChangeListener _listener) {
			this.listener = _listener;
	}

}
