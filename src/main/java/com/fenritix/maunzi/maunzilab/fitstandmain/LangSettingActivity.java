/*
 * Lets the user pick English, Korean or Japanese from three tappable rows and previews the title
 * and button labels in that language before anything is applied. onCreate binds the views,
 * highlights the row for the current default locale through highlightCurrentLanguage, then seeds
 * selectedLocale with that default. A row tap changes only the highlight, the preview and
 * selectedLocale. Confirm hands selectedLocale to setLocale and closes the screen, while cancel
 * closes it without applying anything.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

import java.util.Locale;

public class LangSettingActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout langEnglishLayout;
    private RelativeLayout langKoreanLayout;
    private RelativeLayout langJapaneseLayout;
    private TextView titleText;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Locale applied on confirm; it holds the device default until a row is tapped, so confirming
     * with no tap reapplies the current locale.
     */
    private Locale selectedLocale;

    private void applyLocale(Locale deviceLocale) {
        // Builds Resources for the given locale so the three labels show that language; the
        // activity's locale itself changes only through setLocale on confirm.
        Resources resources = createLocaleResources(this, deviceLocale);
        titleText.setText(resources.getText(R.string.language));
        confirmButton.setText(resources.getText(R.string.confirm));
        cancelButton.setText(resources.getText(R.string.cancel));
    }

    public void highlightCurrentLanguage() {
        // All rows are reset to the plain background first, so only the matched row ends up with
        // the flag highlight.
        langEnglishLayout.setBackgroundResource(R.color.deep_blue);
        langKoreanLayout.setBackgroundResource(R.color.deep_blue);
        langJapaneseLayout.setBackgroundResource(R.color.deep_blue);

        String currentLanguage = Locale.getDefault().getLanguage();
        RelativeLayout highlight;
        switch (currentLanguage) {
            case "ko":
                langKoreanLayout.setSelected(true);
                highlight = langKoreanLayout;
                applyLocale(Locale.KOREA);
                break;
            case "ja":
                langJapaneseLayout.setSelected(true);
                highlight = langJapaneseLayout;
                applyLocale(Locale.JAPAN);
                break;
            // default sits before "en", so any other language code, for example "fr" or "de",
            // falls through to the English row and preview.
            default:
            case "en":
                langEnglishLayout.setSelected(true);
                highlight = langEnglishLayout;
                applyLocale(Locale.ENGLISH);
                break;
        }

        // highlight is assigned on every branch of the switch, so it is never null here.
        highlight.setBackgroundResource(R.drawable.bg_lang_flag);
    }

    @Override
    public void onBackPressed() {
        // back is ignored; the screen is left through cancel or confirm
    }

    @Override
    public void onClick(View v) {
        // Cleared on every click, including cancel and unmatched ids, before the tapped row puts
        // the flag background back.
        langEnglishLayout.setBackgroundResource(R.color.deep_blue);
        langKoreanLayout.setBackgroundResource(R.color.deep_blue);
        langJapaneseLayout.setBackgroundResource(R.color.deep_blue);

        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel closes without calling setLocale, so a previewed language is dropped.
                finish();
                return;

            case R.id.rel_en:
                langEnglishLayout.setBackgroundResource(R.drawable.bg_lang_flag);
                applyLocale(selectedLocale = Locale.ENGLISH);
                return;

            case R.id.rel_jp:
                langJapaneseLayout.setBackgroundResource(R.drawable.bg_lang_flag);
                applyLocale(selectedLocale = Locale.JAPAN);
                return;

            case R.id.rel_ko:
                langKoreanLayout.setBackgroundResource(R.drawable.bg_lang_flag);
                applyLocale(selectedLocale = Locale.KOREA);
                return;

            case R.id.btn_confirm:
                setLocale(selectedLocale);
                finish();
                return;

            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang_setting);
        setCustomFont(getWindow().getDecorView());

        langEnglishLayout = (RelativeLayout) findViewById(R.id.rel_en);
        langKoreanLayout = (RelativeLayout) findViewById(R.id.rel_ko);
        langJapaneseLayout = (RelativeLayout) findViewById(R.id.rel_jp);

        langEnglishLayout.setOnClickListener(this);
        langKoreanLayout.setOnClickListener(this);
        langJapaneseLayout.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.setting_title);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Must run after the views are bound, since it writes to the rows and labels; it leaves
        // selectedLocale alone, which the next line sets.
        highlightCurrentLanguage();
        selectedLocale = Locale.getDefault();
    }

}
