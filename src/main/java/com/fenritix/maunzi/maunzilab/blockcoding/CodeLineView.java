package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

/**
 * One line of the code view: a line number, or a line of code given as HTML.
 */
public class CodeLineView extends RelativeLayout {
    public TextView lineText;

    public CodeLineView(Context context) {
        super(context);
        inflate(context, R.layout.view_code_line, this);
        lineText = (TextView) findViewById(R.id.txt_code_line);
    }

    public void setTxt(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lineText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            lineText.setText(Html.fromHtml(html));
        }
    }
}
