/*
 * The switch enables or disables the three bars, and any bar change repaints the preview swatch
 * from all three progress values. OK sends the switch state as "true" or "false" and the three
 * progress values joined by "&". setHSL loads a saved string and repaints the swatch. The listener
 * must be set before either button is tapped.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.graphics.ColorUtils;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.util.VerticalSwitch;

/**
 * Editor of a lighting block: on/off and the colour as hue (0..360), saturation and lightness
 * (0..100 %), kept as "h&s&l" in the block's controller.hsl, the form BluetoothView sends.
 */
public class EditLightingActionView extends RelativeLayout {
    public VerticalSwitch lightSwitch;
    private EditActionCallbacks.ActionListener listener;
    private SeekBar hueBar, saturationBar, lightnessBar;
    private View colorView;

    public EditLightingActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_edit_lighting, this);
        lightSwitch = (VerticalSwitch) findViewById(R.id.switch_light);
        hueBar = (SeekBar) findViewById(R.id.seekbar_hue);
        saturationBar = (SeekBar) findViewById(R.id.seekbar_saturation);
        lightnessBar = (SeekBar) findViewById(R.id.seekbar_lightness);
        colorView = findViewById(R.id.view_light_color);
        // The colour applies only to a light that is on.
        lightSwitch.setVerticalSwitchListener(new VerticalSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // Disabled bars keep their progress, so OK still sends the last colour for a light
                // that is off.
                hueBar.setEnabled(isChecked);
                saturationBar.setEnabled(isChecked);
                lightnessBar.setEnabled(isChecked);
            }
        });
        // One listener serves all three bars and ignores fromUser, so setProgress calls from
        // setHSL repaint the swatch too.
        SeekBar.OnSeekBarChangeListener colorListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        };
        hueBar.setOnSeekBarChangeListener(colorListener);
        saturationBar.setOnSeekBarChangeListener(colorListener);
        lightnessBar.setOnSeekBarChangeListener(colorListener);
        findViewById(R.id.btn_edit_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(EditLightingActionView.this);
            }
        });
        findViewById(R.id.btn_edit_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: switch on with bars at 200, 50 and 40 gives "true" and "200&50&40".
                listener.onConfirm(EditLightingActionView.this, String.valueOf(lightSwitch.isChecked()),
                        hueBar.getProgress() + "&" + saturationBar.getProgress() + "&" + lightnessBar.getProgress());
            }
        });
    }

    private void showColor() {
        // HSLToColor takes the hue in degrees and saturation and lightness as fractions of 1, so
        // 50 % becomes 0.5f.
        colorView.setBackgroundColor(ColorUtils.HSLToColor(new float[]{hueBar.getProgress(),
                saturationBar.getProgress() / 100f, lightnessBar.getProgress() / 100f}));
    }

    public void setListener(EditActionCallbacks.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Reads "h&s&l"; anything with fewer than three parts ("" for a new block) is black, 0&0&0,
     * as BluetoothView reads it.
     */
    public void setHSL(String hsl) {
        String[] parts = hsl.split("&");
        if (parts.length < 3) parts = new String[]{"0", "0", "0"};
        // Parsing as float and truncating turns "120.5" into 120, and SeekBar clamps a value past
        // its maximum. A part that is not a number throws NumberFormatException.
        hueBar.setProgress((int) Float.parseFloat(parts[0]));
        saturationBar.setProgress((int) Float.parseFloat(parts[1]));
        lightnessBar.setProgress((int) Float.parseFloat(parts[2]));
        // Called directly because setProgress fires no change when the value is unchanged, and the
        // swatch would then keep its old colour.
        showColor();
    }
}
