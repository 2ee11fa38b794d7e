/*
 * Base for the app's screens. In onCreate it applies the saved locale, hides the navigation bar,
 * registers a RestartReceiver, starts keyboard tracking, arms a one-shot layout hook and loads the
 * app typeface. A language change runs through setLocale, which stores the language and broadcasts
 * a restart; every registered receiver then calls requestRestart, and each activity recreates at
 * its next onStart. The bleManager reference and the keyboard-tracking values are static, so all
 * live subclasses share them. Subclasses override onLayoutReady and call setCustomFont or
 * applyFontExcept after super.onCreate, since the typeface is loaded there.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.util.BleManager;
import com.fenritix.maunzi.maunzilab.util.LocaleUtils;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; applySavedLocale reads resources through it, so that method works
     * only once onCreate has run.
     */
    private Context activityContext;

    /**
     * Shared by every subclass and reassigned in each onCreate. It is kept at onDestroy, which may
     * run after the next screen's onCreate.
     */
    protected static BleManager bleManager;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives as long as the
     * activity.
     */
    protected RestartReceiver restartReceiver;
    /**
     * Fetched in onCreate; showKeyboard and hideKeyboard use it, including when the keyboard
     * layout listener calls them.
     */
    protected InputMethodManager imm;
    /**
     * Set by requestRestart when a restart broadcast arrives; onStart consumes it by recreating
     * the activity and clearing it.
     */
    protected boolean pendingRestart =false;

    /**
     * Request code sent with the API 29 runtime permission request in
     * onBackgroundLocationDialogClick; permission results come back tagged with it.
     */
    public   int permissionRequestCode = 6677;

    /**
     * Loaded at the end of onCreate; setCustomFont and applyFontExcept apply it, so they must run
     * after super.onCreate.
     */
    private Typeface appTypeface;

    /**
     * checkBackgroundLocation calls this only on API 29 and above and sets only a Yes button, so
     * the negative and neutral cases just log. On Yes, API 29 asks for all three location
     * permissions at runtime. Later versions instead open this app's own details page in system
     * settings, through a "package" URI built from this package name.
     */
    private void onBackgroundLocationDialogClick(Activity activity, final String[] requiredPermissions, DialogInterface dialog, int which){
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                MaunziLogger.logInfo("background location  POSITIVE222");
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) ActivityCompat.requestPermissions(activity, requiredPermissions,permissionRequestCode);
                else {
                    Intent intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // No button clicked
                MaunziLogger.logInfo("background location  NEGATIVE");
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                MaunziLogger.logInfo("background location  NEUTRAL");
                break;
        }
    }

    /**
     * On API 21 and above the task is also removed from the recent-apps list; older versions only
     * finish this activity.
     */
    public void finishTask(){
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }else{
            finish();
        }
    }


    /**
     * Does nothing below API 29. Otherwise it shows a one-button dialog while fine or background
     * location is missing, and the button's handler makes the actual request.
     */
    public void checkBackgroundLocation(final Activity activity) {

        MaunziLogger.logInfo("bgLocationChk SDK_INT:" + Build.VERSION.SDK_INT + ", R:30");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        final String[] requiredPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        };
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onBackgroundLocationDialogClick(activity, requiredPermissions, dialog, which);

        String strings = getResources().getString(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q?R.string.background_location_req:R.string.background_location_req2);
        // The dialog appears while fine or background location is not granted; its message
        // differs between API 29 and later.
        if (checkSelfPermission(requiredPermissions[0]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(requiredPermissions[2]) != PackageManager.PERMISSION_GRANTED) {
            // The dialog uses this activity as its context, while the permission request in the
            // click handler goes through the activity passed in.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(strings)
                    .setPositiveButton("Yes", dialogClickListener).show();
        }
    }


    /**
     * Reads app-wide preferences through the application context; setLocale writes the "locale"
     * key here and applySavedLocale reads it.
     */
    public SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    /**
     * Copies the current configuration before changing it, so the passed context keeps its own
     * locale. Only the returned Resources resolve in the given locale; for example, a Locale("ko")
     * configuration picks values-ko resources.
     */
    public Resources createLocaleResources(Context context, Locale locale) {
        Configuration currentConfiguration = context.getResources().getConfiguration();
        Configuration configuration = new Configuration(currentConfiguration);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }


    /**
     * Only the GPS provider is checked, so the dialog shows even when network location is on.
     */
    public void checkGpsEnabled() {
        // GPS가 Enable 되지 않았다면 관련 팝업창 띄움
        LocationManager locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(gpsOptionsIntent);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            String strings = getResources().getString(R.string.gps_on);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(strings)
                    .setPositiveButton("Yes", dialogClickListener).show();
        }
    }


    /**
     * Hides the keyboard using the focused view's window token; with no focused view, nothing is
     * hidden.
     */
    public void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Runs before onCreate, so LocaleUtils has already wrapped the base context when the first
     * resources load.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.applyLocale(base));
    }

    /**
     * Hook for subclasses, called once after the window's first global layout through
     * waitForLayout; views have their sizes by then.
     */
    protected void onLayoutReady() {}

    /**
     * The broadcast carries PERMISSION as the receiver permission, and RestartReceiver registers
     * with it as the sender permission, so it passes only where both sides hold it. Every live
     * BaseActivity receives it, the sender included.
     */
    public void sendRestartBroadcast() {
        Intent broadcastIntent = new Intent("com.fenritix.baselib.restart");
        sendBroadcast(broadcastIntent, RestartReceiver.PERMISSION);
    }

    /**
     * Walks the view tree and sets the app typeface on text views. A ViewGroup whose id equals
     * exceptId is not descended into, so its children keep their current typeface.
     */
    public void applyFontExcept(View tree, int exceptId) {
        if (tree instanceof ViewGroup && tree.getId() != exceptId) {
            ViewGroup group = (ViewGroup)tree;
            for (int i=0; i<group.getChildCount(); i++) {
                applyFontExcept(group.getChildAt(i), exceptId);
            }
        }
        else if ( tree instanceof TextView){
            ((TextView)tree).setTypeface(appTypeface);
        } else if ( tree instanceof Button){
            ((Button)tree).setTypeface(appTypeface);
        } else if ( tree instanceof View){
            try {
                ((TextView) tree).setTypeface(appTypeface);
            }catch (Exception e){
                MaunziLogger.logDebug("에러:",e.getMessage());
            }
            try {
                ((Button) tree).setTypeface(appTypeface);
            }catch (Exception e){
                MaunziLogger.logDebug("에러:",e.getMessage());
            }
        }
    }

    /**
     * ORs the flags into the current ones, so existing visibility flags stay set; the sticky flag
     * lets a swipe reveal the navigation bar briefly before it hides again.
     */
    protected void enableImmersiveMode() {
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * The stored value is a language code such as "ko", which becomes new Locale("ko"); with
     * nothing stored, the system locale is used. Both the JVM default and the activity's resource
     * configuration are changed in place, so strings loaded afterwards follow the saved locale.
     */
    public void applySavedLocale() {
        String locale = getDefaultPrefs().getString("locale", null);
        Locale defLocale = (locale == null)
                ? Resources.getSystem().getConfiguration().locale
                : new Locale(locale);

        Locale.setDefault(defLocale);

        Resources res = activityContext.getResources();
        Configuration config = res.getConfiguration();
        config.locale = defLocale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }


    /**
     * Only the language is stored, so Locale("pt", "BR") is saved as "pt". apply updates the
     * in-memory preferences at once, so activities recreated after the broadcast read the new
     * value before the disk write ends.
     */
    public void setLocale(Locale locale) {
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        MaunziLogger.logInfo("언어 setLocale:"+ locale);
        editor.putString("locale", locale.getLanguage());
        editor.apply();

        sendRestartBroadcast();
    }

    /**
     * Recreation waits for onStart, so an activity that is already started when the flag is set
     * recreates only on its next start.
     */
    public void requestRestart() {
        pendingRestart = true;
    }

    public void showKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            imm.showSoftInput(v,0);
        }
    }

    /**
     * Static, so the largest bottom seen is shared across all activities; it starts afresh when
     * the window's height changes.
     */
    private static int maxVisibleBottom, lastVisibleBottom, lastRootHeight;

    /**
     * Infers the keyboard from the visible frame: the largest bottom seen counts as keyboard
     * hidden, and any smaller bottom as keyboard shown. For example, with a maximum of 1920, a
     * layout with bottom 1100 calls showKeyboard, and a later return to 1920 calls hideKeyboard.
     */
    private void watchKeyboardVisibility() {
        final View rootView = this.getWindow().getDecorView();
        this.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    // a rotation or a smaller window gives a new height and a new maximum
                    if (rootView.getHeight() != lastRootHeight) {
                        lastRootHeight = rootView.getHeight();
                        maxVisibleBottom = r.bottom;
                    }
                    // 일단 키보드가 나타날 때 최대 bottom값을 찾는다
                    if (maxVisibleBottom < r.bottom) maxVisibleBottom = r.bottom;

                    // 키보드가 나타났다/사라졌다를 판단할 분기점을 결정한다
                    if (r.bottom != lastVisibleBottom) {
                        // Recording the bottom makes repeated layouts with the same frame skip
                        // show and hide.
                        lastVisibleBottom = r.bottom;

                        if (r.bottom < maxVisibleBottom) {
                            showKeyboard();
                        } else {
                            hideKeyboard();
                        }
                    }
                }
            });
    }

    /**
     * The listener removes itself on its first callback, so onLayoutReady runs once per onCreate;
     * below API 16 the older removal method name is used.
     */
    private void waitForLayout() {
        this.getWindow().getDecorView().getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        BaseActivity.this.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        BaseActivity.this.getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    onLayoutReady();
                }
            });
    }

    /**
     * Reapplying the saved locale stops the system locale carried by the new configuration from
     * replacing the chosen app language.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        applySavedLocale();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleManager = ApplicationManuziLAB.bleManager;

        activityContext = this;
        applySavedLocale();
        enableImmersiveMode();
        MaunziLogger.enabled = true;
        restartReceiver = new RestartReceiver(this);
        restartReceiver.register();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        watchKeyboardVisibility();
        waitForLayout();
        appTypeface = Typeface.createFromAsset(getAssets(),"Anton-Regular.ttf");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        restartReceiver.unregister();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (pendingRestart) {
            // recreate builds a new instance whose flag starts false; the flag on this instance is
            // cleared as well.
            recreate();
            pendingRestart = false;
        }
    }

    /**
     * Same walk as applyFontExcept, without an excluded subtree; SettingActivity calls it on the
     * decor view right after setContentView.
     */
    public void setCustomFont(View tree) {
        if (tree instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)tree;
            for (int i=0; i<group.getChildCount(); i++) {
                setCustomFont(group.getChildAt(i));
            }
        } else if ( tree instanceof TextView){
            ((TextView)tree).setTypeface(appTypeface);
        } else if ( tree instanceof Button){
            ((Button)tree).setTypeface(appTypeface);
        } else if ( tree instanceof View){
            try {
                ((TextView) tree).setTypeface(appTypeface);
            }catch (Exception e){
                MaunziLogger.logDebug("에러:",e.getMessage());
            }
            try {
                ((Button) tree).setTypeface(appTypeface);
            }catch (Exception e){
                MaunziLogger.logDebug("에러:",e.getMessage());
            }
        }
    }
}
