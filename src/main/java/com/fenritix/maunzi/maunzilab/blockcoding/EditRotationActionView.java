/*
 * One constructor serves both the rotation editor and the angle editor. The public constructor
 * picks the rotation layout and seek bar, and a subclass passes its own. Both editors share
 * tv_edit_value and the two buttons. OK reports the progress less 90, with "-1" as the unused
 * second value.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Editor of a rotation block: a seek bar of 0..180 whose progress is the value + 90, so the
 * value stays within -90..90. The activity sets the progress from the block before showing it.
 */
public class EditRotationActionView extends RelativeLayout {
    private EditActionCallbacks.ActionListener listener;
    private SeekBar seekBar;

    public EditRotationActionView(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.view_edit_rotation, R.id.seekbar_rotation);
    }

    /**
     * The layout must contain seekBarId, tv_edit_value, btn_edit_cancel and btn_edit_confirm,
     * since the views found are used without null checks.
     */
    EditRotationActionView(Context context, AttributeSet attrs, int layoutId, int seekBarId) {
        super(context, attrs);
        inflate(context, layoutId, this);
        seekBar = EditMotorActionView.bindSeekBar(this, seekBarId, R.id.tv_edit_value, 90);
        findViewById(R.id.btn_edit_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(EditRotationActionView.this);
            }
        });
        findViewById(R.id.btn_edit_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: progress 120 gives "30", and progress 0 gives "-90".
                listener.onConfirm(EditRotationActionView.this, String.valueOf(seekBar.getProgress() - 90), "-1");
            }
        });
    }

    public void setListener(EditActionCallbacks.ActionListener listener) {
        this.listener = listener;
    }
}
