/*
 * A title input that draws a clear icon at its right end and empties the field when a touch on
 * that icon is released.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Edit text view for project title edit menu
 */
public class ProjectTitleEditText extends AppCompatEditText implements View.OnTouchListener {
    private Drawable clearIcon;
    private View.OnTouchListener touchListener;

    public ProjectTitleEditText(Context context, AttributeSet set) {
        super(context, set);
        setupClearIcon();
    }



    /**
     * The icon is tinted with the text colors and set as the right compound drawable; the view
     * registers itself through super.setOnTouchListener so that its own onTouch runs.
     */
    void setupClearIcon() {
        clearIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.btn_delete_title));
        DrawableCompat.setTintList(clearIcon, getTextColors());
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        clearIcon.setVisible(true, false);
        setCompoundDrawables(null, null, clearIcon, null);
        super.setOnTouchListener(this);
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch hits the icon when x lies within the icon's width left of the right padding; for
        // example, width 500, padding 20 and icon 48 mean x above 432. Such touches are consumed,
        // and only ACTION_UP clears the text and the error; other touches go to touchListener when
        // one is set.
        int x = (int) event.getX();

        if(clearIcon.isVisible()
                && x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                setError(null);
                setText("");
            }
            return true;
        } else {
            if(touchListener != null) return touchListener.onTouch(v, event);
            else return false;
        }
    }

}
