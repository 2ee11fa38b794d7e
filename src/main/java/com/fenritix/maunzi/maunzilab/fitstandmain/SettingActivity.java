/*
 * Settings screen with a toolbar whose up arrow closes it and a language row that opens
 * LangSettingActivity. onResume refreshes the language label, so it shows the new language on
 * return from that screen. The app bar cannot be dragged, and the system back button does nothing,
 * which leaves the up arrow as the way to close the screen.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.fenritix.maunzi.maunzilab.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Locale;

public class SettingActivity extends BaseActivity {
    Toolbar toolbar;
    ImageButton langButton;
    AppBarLayout appBar;
    TextView langText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        // Runs after setContentView, so the inflated views exist, and after super.onCreate, which
        // loaded the typeface.
        setCustomFont(this.getWindow().getDecorView());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        langButton = (ImageButton) findViewById(R.id.btn_lang_setting);
        langText = (TextView) findViewById(R.id.txt_set_lang);
        langButton.setOnClickListener(new LangButtonListener());
        // The whole language row and its button both open the same screen.
        findViewById(R.id.li_lang_setting).setOnClickListener(new LangButtonListener());

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");

            if(appBar.getLayoutParams() !=null) {
                // Assumes the app bar's parent is a CoordinatorLayout; a drag callback returning
                // false stops touches on the app bar from scrolling it.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                        appBar.getLayoutParams();
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                layoutParams.setBehavior(behavior);
            }
        }
    }

    private class LangButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this,LangSettingActivity.class);
            SettingActivity.this.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the default locale set by applySavedLocale, named in that same locale.
        langText.setText(Locale.getDefault().getDisplayName());

    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
    }


}
