package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.util.AttributeSet;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Editor of an angle block: the rotation editor on its own layout and seek bar, seekbar_angle.
 */
public class EditAngleActionView extends EditRotationActionView {
    public EditAngleActionView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_edit_angle, R.id.seekbar_angle);
    }
}
