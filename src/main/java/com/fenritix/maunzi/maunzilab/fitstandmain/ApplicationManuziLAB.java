/*
 * Publishes this Application and a BleManager through static fields in onCreate, lazily supplies a
 * shared BackgroundExecutor and a cached screen size, and installs a global RxJava error handler.
 * Static readers depend on onCreate having run first, while the executor and screen size are built
 * on first request and then reused. The handler passes programming errors to the current thread's
 * uncaught-exception handler and logs everything else.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilab.util.BleManager;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;

public class ApplicationManuziLAB extends Application {
    public static ApplicationManuziLAB application;
    public static BleManager bleManager;
    /**
     * Created on demand by ensureExecutor rather than in onCreate, so getExecutor does not depend
     * on the Application having started.
     */
    private static BackgroundExecutor executor;

    public static BackgroundExecutor getExecutor() {
        ensureExecutor();
        return executor;
    }

    public static void ensureExecutor() {
        if (null == executor) {
            executor = new BackgroundExecutor();
        }
    }

    public boolean hasLocationPermission() {
        // Runtime permissions exist only from API 23 (M); on older releases the permission is
        // granted at install, so the check short-circuits to true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null until initScreenSize first runs, then filled once and kept for the life of this
     * Application.
     */
    private Point screenSize;

    public int getScreenHeight() {
        initScreenSize();
        return screenSize.y;
    }

    public void initScreenSize() {
        if (screenSize == null) {
            screenSize = new Point();
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // getRealSize, available from API 17, includes areas taken by system decorations such
            // as the navigation bar; older releases fall back to getSize, which leaves them out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                display.getRealSize(screenSize);
            else
                display.getSize(screenSize);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // application and bleManager are only set here, so static readers must not run before
        // onCreate.
        application = this;
        bleManager = new BleManager(application);

        RxJavaPlugins.setErrorHandler(throwable -> {
            // A cause wrapped in UndeliverableException is unwrapped first so the type checks below see the inner
            // throwable.
            if (throwable instanceof UndeliverableException) {
                // Strip off the wrapper if needed
                throwable = throwable.getCause();
            }
            if (throwable instanceof IOException || throwable instanceof SocketException) {
                // no special handling; falls through to the checks below
            }
            if (throwable instanceof InterruptedException) {
                // no special handling; falls through to the checks below
            }

            // NullPointerException, IllegalArgumentException and, below, IllegalStateException end
            // in the uncaught-exception handler instead of the log; everything else, including the
            // IO and interrupt cases above, reaches the log line at the end.
            if (throwable instanceof NullPointerException || throwable instanceof IllegalArgumentException) {
                // crash immediately
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                return;
            }
            if (throwable instanceof IllegalStateException) {
                // crash immediately
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                return;
            }
            MaunziLogger.logErrorWithTag("RxJava_HOOK", "Undeliverable exception received, not sure what to do " + throwable.getMessage());
        });
    }
}
