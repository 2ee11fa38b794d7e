/*
 * Robolectric tests of the settings screen and the language picker, opened in sequence from the
 * project list through recorded intents. Tapping a language in the picker only previews it on the
 * picker's own texts. Confirm stores the language code under "locale" and finishes, while cancel
 * stores nothing. Screens that were sent to the background show the new language when they come
 * back. Because the app changes the JVM default locale, each test restores it afterwards, and the
 * second test runs under a Japanese (Japan) configuration.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Read when the test instance is created, before any test code can change the default locale.
     */
    private final Locale before = Locale.getDefault();

    @Before
    public void policyAccepted() {
        // Stored with commit so that the project list shows no policy dialog.
        prefs.edit().putBoolean("permission_chk_pop", true).commit();
    }

    @After
    public void restoreDefaultLocale() {
        // The app sets the JVM default locale, which outlives the test.
        Locale.setDefault(before);
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Starts the screen the tap on {@code v} opens, the opener going to the background. */
    private static <T extends Activity> ActivityController<T> openFrom(ActivityController<?> opener, View v, Class<T> screen) {
        click(v);
        // Asserts that the click targeted the expected screen. The opener is paused and stopped as
        // it would be on a device, and the new screen is built from the recorded intent.
        Intent intent = shadowOf(opener.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        opener.pause().stop();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void comeBack(ActivityController<?> screen) {
        // Brings a stopped screen back through restart, start and resume, then runs the work that
        // was posted, which is how it picks up a language chosen in the meantime.
        screen.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowTheLanguageAndConfirmedKoreanComesBackOnTheOpenScreens() {
        ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class).setup();
        ActivityController<SettingActivity> settings = openFrom(list, list.get().findViewById(R.id.btn_setting), SettingActivity.class);
        // With no stored locale, the default en_US is shown with its language and its country.
        assertEquals("English (United States)", text(settings.get(), R.id.txt_set_lang));

        LangSettingActivity picker = openFrom(settings, settings.get().findViewById(R.id.li_lang_setting), LangSettingActivity.class).get();
        assertEquals("Language", text(picker, R.id.setting_title));
        // Choosing Korean changes the picker's own texts at once, but "locale" stays unset until
        // confirm.
        click(picker.findViewById(R.id.rel_ko));
        assertEquals("언어", text(picker, R.id.setting_title));
        assertEquals("확인", text(picker, R.id.btn_confirm));
        assertEquals("취소", text(picker, R.id.btn_cancel));
        assertNull(prefs.getString("locale", null));

        click(picker.findViewById(R.id.btn_confirm));
        // Locale.KOREA (ko_KR) is stored as its language code.
        assertEquals("ko", prefs.getString("locale", null));
        // Confirm also finishes the picker.
        assertTrue(picker.isFinishing());

        // The settings screen that was sent to the background shows the Korean name and row label
        // after it comes back.
        comeBack(settings);
        assertEquals("한국어", text(settings.get(), R.id.txt_set_lang));
        ViewGroup row = settings.get().findViewById(R.id.li_lang_setting);
        assertEquals("언어", ((TextView) row.getChildAt(0)).getText().toString());

        // Navigating up finishes the settings screen; the list that comes back then shows the
        // Korean text on its add button.
        settings.get().onSupportNavigateUp();
        assertTrue(settings.get().isFinishing());
        comeBack(list);
        assertEquals("새 프로젝트", text(list.get(), R.id.btn_project_add));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void thePickerStartsOnTheCurrentLanguageCancelKeepsItConfirmStoresItsCode() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity shown = settings.get();
        // With no stored locale, the current ja_JP is shown with its language and its country.
        assertEquals("日本語 (日本)", text(shown, R.id.txt_set_lang));

        // Opened on Japanese; a preview of Korean then cancel changes nothing.
        LangSettingActivity picker = openFrom(settings, shown.findViewById(R.id.li_lang_setting), LangSettingActivity.class).get();
        // The row of the current language opens marked with bg_lang_flag.
        assertEquals(R.drawable.bg_lang_flag, shadowOf(picker.findViewById(R.id.rel_jp).getBackground()).getCreatedFromResId());
        click(picker.findViewById(R.id.rel_ko));
        click(picker.findViewById(R.id.btn_cancel));
        assertTrue(picker.isFinishing());
        assertNull(prefs.getString("locale", null));
        comeBack(settings);
        // The same settings instance comes back, and nothing was recreated or changed by the
        // cancelled preview.
        assertSame(shown, settings.get());
        assertEquals("日本語 (日本)", text(shown, R.id.txt_set_lang));

        // Confirm without a choice stores the current language, ja_JP, as "ja".
        picker = openFrom(settings, shown.findViewById(R.id.li_lang_setting), LangSettingActivity.class).get();
        click(picker.findViewById(R.id.btn_confirm));
        assertEquals("ja", prefs.getString("locale", null));
        comeBack(settings);
        // The stored "ja" has no country, so the name shown changes from "日本語 (日本)" to just "日本語".
        assertEquals("日本語", text(settings.get(), R.id.txt_set_lang));
    }
}
