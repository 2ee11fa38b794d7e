package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Editor of a motor block: two signed speeds, each on a seek bar of 0..200 whose progress is the
 * speed + 100, so a speed stays within -100..100.
 */
public class EditMotorActionView extends RelativeLayout {
    private EditActionCallbacks.ActionListener listener;
    private SeekBar seekBar1, seekBar2;

    public EditMotorActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_edit_motor, this);
        seekBar1 = bindSeekBar(this, R.id.seekbar_motor_1, R.id.tv_motor_value_1, 100);
        seekBar2 = bindSeekBar(this, R.id.seekbar_motor_2, R.id.tv_motor_value_2, 100);
        findViewById(R.id.btn_edit_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(EditMotorActionView.this);
            }
        });
        findViewById(R.id.btn_edit_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(EditMotorActionView.this,
                        String.valueOf(seekBar1.getProgress() - 100), String.valueOf(seekBar2.getProgress() - 100));
            }
        });
    }

    /**
     * Shows the seek bar's value, its progress less offset, in the text view as it moves. The
     * rotation and angle editors use it too.
     */
    static SeekBar bindSeekBar(View editor, int seekBarId, int textId, final int offset) {
        SeekBar seekBar = (SeekBar) editor.findViewById(seekBarId);
        final TextView valueText = (TextView) editor.findViewById(textId);
        valueText.setText(String.valueOf(seekBar.getProgress() - offset));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress - offset));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        return seekBar;
    }

    public void setListener(EditActionCallbacks.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Signed speeds as the block shows them, e.g. "50" and "-20".
     */
    public void setValues(String value1, String value2) {
        seekBar1.setProgress(Integer.parseInt(value1) + 100);
        seekBar2.setProgress(Integer.parseInt(value2) + 100);
    }
}
