/*
 * Measures the soft keyboard's height through an invisible popup: a zero-width, full-height window
 * that resizes with the keyboard. On each layout pass it compares the screen height with the
 * bottom of the visible frame, then reports the difference and the current orientation to the
 * listener. show must run after the activity's content view is attached, and dismissPopup stops
 * the reports.
 */
package com.fenritix.maunzi.maunzilab.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fenritix.maunzi.maunzilab.R;

public class KeyboardPopupWindow extends PopupWindow {

    private Activity activity;
    private View anchorView, contentView;
    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;

    private KeyboardHeightListener keyboardListener;



    public KeyboardPopupWindow(Activity _activity) {
        super(_activity);
        this.activity = _activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwindow, null,false);

        setContentView(contentView);
        // Adjust-resize combined with input-method-needed makes the popup shrink above the
        // keyboard, and that shrinking is what the layout listener measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        anchorView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup off the activity's content, while full height lets the
        // visible frame reach the screen bottom when no keyboard is shown.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView != null) {
                    updateKeyboardHeight();
                }
            }
        });
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void updateKeyboardHeight() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int orientation = getOrientation();
        // Example: a 1920-pixel screen whose visible frame ends at 1100 reports 820. A result of 0
        // means the keyboard is hidden and leaves the stored per-orientation heights unchanged.
        int keyboardHeight = screenSize.y - rect.bottom;
        if (keyboardHeight == 0) {
            notifyKeyboardHeight(keyboardHeight, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitKeyboardHeight = keyboardHeight;
            notifyKeyboardHeight(keyboardHeight, orientation);
        } else {
            landscapeKeyboardHeight = keyboardHeight;
            notifyKeyboardHeight(keyboardHeight, orientation);

        }
    }

    private void notifyKeyboardHeight(int keyboardHeight, int orientation) {
        if (keyboardListener != null) {
            this.keyboardListener.onKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }

    public void dismissPopup() {
        // The listener is cleared first so that layout passes during dismissal no longer reach it.
        this.keyboardListener = null;
        dismiss();
    }

    public void setKeyboardListener(KeyboardHeightListener listener) {
        this.keyboardListener = listener;
    }

    public void show() {
        // showAtLocation needs the anchor's window token, so nothing is shown before the content
        // view is attached, and a popup that is already showing is not shown again.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
