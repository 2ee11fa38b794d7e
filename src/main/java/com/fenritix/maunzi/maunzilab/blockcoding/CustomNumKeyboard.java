package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenritix.maunzi.maunzilab.R;

/**
 * The app's numeric keypad for the code view, whose fields have the soft keyboard turned off.
 * Digits and minus replace the selection of the input field; delete removes the selection or the
 * character before the cursor.
 */
public class CustomNumKeyboard extends LinearLayout implements View.OnClickListener {
    private EditText inputField;

    public CustomNumKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_custom_num_keyboard, this);
        int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
                R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_minus, R.id.key_delete};
        for (int key : keys) {
            findViewById(key).setOnClickListener(this);
        }
    }

    public void setInputField(EditText editText) {
        inputField = editText;
    }

    @Override
    public void onClick(View v) {
        if (inputField == null) return;
        Editable text = inputField.getText();
        int start = Math.min(inputField.getSelectionStart(), inputField.getSelectionEnd());
        int end = Math.max(inputField.getSelectionStart(), inputField.getSelectionEnd());
        // A field without a cursor is typed at its end.
        if (start < 0) start = end = text.length();
        if (v.getId() == R.id.key_delete) {
            if (start == end && start > 0) start--;
            text.delete(start, end);
        } else {
            text.replace(start, end, ((Button) v).getText());
        }
    }
}
