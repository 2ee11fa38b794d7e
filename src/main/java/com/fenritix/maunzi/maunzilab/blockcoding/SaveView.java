package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Overlay shown while the project is saved; saveProject shows it and the activity closes under it.
 */
public class SaveView extends RelativeLayout {
    public SaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_save, this);
    }
}
