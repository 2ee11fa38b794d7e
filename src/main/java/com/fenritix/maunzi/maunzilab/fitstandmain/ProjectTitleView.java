/*
 * Inflates the title editing panel, styles its buttons and label with an asset font, and reports
 * either button, with the trimmed text, to one TitleConfirmListener. The owning activity shows and
 * hides this panel and calls showKeyboard and hideKeyboard around it.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

/**
 * View for editing project title
 */
public class ProjectTitleView extends LinearLayout {
    ProjectTitleEditText editText;
    TitleConfirmListener listener;

    public ProjectTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }



    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // The layout is inflated without attaching, then added as a child of this view.
        View view = inflater.inflate(R.layout.view_project_title, this, false);
        addView(view);

        editText = (ProjectTitleEditText) findViewById(R.id.tv_project_title_edit);
        Button cancelBtn = (Button) findViewById(R.id.btn_project_title_cancel);
        cancelBtn.setOnClickListener(new TitleButtonListener());

        Button confirmBtn = (Button) findViewById(R.id.btn_project_title_confirm);
        confirmBtn.setOnClickListener(new TitleButtonListener());

        // The font is loaded from assets each time a panel is constructed.
        Typeface regVFont = Typeface.createFromAsset(getContext().getAssets(), "Anton-Regular.ttf");
        ((Button)findViewById(R.id.btn_project_title_cancel)).setTypeface(regVFont);
        ((Button)findViewById(R.id.btn_project_title_confirm)).setTypeface(regVFont);
        ((TextView)findViewById(R.id.tv_edit_project_name)).setTypeface(regVFont);
    }

    /**
     * Title confirm listener
     *
     * Listener to notify when title edit is confirmed or canceled
     */
    public interface TitleConfirmListener {
        void onTitleConfirmed(boolean changed, String newTitle);
    }

    /**
     * Hide title edit keyboard
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Set title edit confirm listener
     */
    public void setListener(TitleConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Show title edit keyboard
     */
    void showKeyboard() {
        // Focus is requested first so the keyboard targets this editor; SHOW_FORCED keeps the
        // keyboard open until it is hidden explicitly, which hideKeyboard does.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    private class TitleButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the cancel button reports changed as false; confirm reports true even if the
            // text is unchanged. A listener must be set before either button is tapped.
            boolean changed = v.getId() != R.id.btn_project_title_cancel;
            listener.onTitleConfirmed(changed, editText.getText().toString().trim());
        }
    }
}
