/*
 * A compound alert view with an image, a title and subtitle, and three buttons. Each button's
 * click maps its view id to the string "left", "right" or "center" and passes that to the single
 * registered AlertListener. showAlert fills in the content and background, and the setButton
 * methods change the three buttons' visibility or labels. onClick calls the listener directly, so
 * setListener is expected to be called before any button can be tapped.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Built only through the XML-inflation constructor; there is no constructor taking just a Context.
 */
public class AlertView extends RelativeLayout {
    // 回调
    AlertListener listener;

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Each button gets its own ButtonClickListener instance, but they are interchangeable because
     * every one switches on the clicked view's id.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added by hand, so the layout's root becomes
        // this view's single child with its own layout params.
        addView(inflater.inflate(R.layout.view_alert, this, false));
        ((Button) findViewById(R.id.btn_alter_left)).setOnClickListener(new ButtonClickListener());
        ((Button) findViewById(R.id.btn_alter_right)).setOnClickListener(new ButtonClickListener());
        ((Button) findViewById(R.id.btn_alter_center)).setOnClickListener(new ButtonClickListener());
    }

    // 设置回调
    public void setListener(AlertListener listener) {
        this.listener = listener;
    }

    /**
     * drawableId is set as the ImageView's background resource, not its image source.
     */
    public void showAlert(int drawableId, String title, String subtitle, int backgroundColor) {
        ((ImageView)findViewById(R.id.iv_alert)).setBackgroundResource(drawableId);
        ((TextView)findViewById(R.id.tv_alert_title)).setText(title);
        ((TextView)findViewById(R.id.tv_alert_subtitle)).setText(subtitle);
        // backgroundColor is a color int passed to setBackgroundColor, not a resource id.
        this.setBackgroundColor(backgroundColor);
    }

    /**
     * Each argument is passed straight to setVisibility, so it should be View.VISIBLE, INVISIBLE
     * or GONE.
     */
    public void setButtonVisibility(int left, int right, int center) {
        ((Button)findViewById(R.id.btn_alter_left)).setVisibility(left);
        ((Button)findViewById(R.id.btn_alter_right)).setVisibility(right);
        ((Button)findViewById(R.id.btn_alter_center)).setVisibility(center);
    }

    public void setButtonTexts(String left, String right, String center) {
        ((Button)findViewById(R.id.btn_alter_left)).setText(left);
        ((Button)findViewById(R.id.btn_alter_right)).setText(right);
        ((Button)findViewById(R.id.btn_alter_center)).setText(center);
    }

    //回调 onButtonSelected 的执行是在 AlertView 类，触发事件
    public static interface AlertListener {
        /**
         * value is "left", "right" or "center" according to the button clicked.
         */
        void onButtonSelected(String value);
    }

    class ButtonClickListener implements OnClickListener{
        @Override
        public void onClick(View view) {
            // Stays empty only if the id matches none of the three buttons, which cannot happen
            // while this listener is attached to just those three.
            String value = "";
            //判断view的id的种类（因为用了同一个监听）
            switch (view.getId()) {
                case R.id.btn_alter_left:
                    value = "left";
                    break;
                case R.id.btn_alter_right:
                    value = "right";
                    break;
                case R.id.btn_alter_center:
                    value = "center";
                    break;
            }
            //触发回调
            listener.onButtonSelected(value);
        }
    }
}
