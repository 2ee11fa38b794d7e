/*
 * Plays a frame animation once, then opens ProjectListActivity and finishes itself. SplashLoadTask
 * starts the animation and notes the start time on the UI thread. It then sleeps in the background
 * until at least 4.5 seconds have passed, stops the timer, and hands over in onPostExecute.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class SplashActivity extends BaseActivity {
    private ImageView splashImage;
    private SplashFrameAnimator frameAnimator;

    private long startTime=0;

    private class SplashFrameAnimator extends FrameAnimator {
        @Override
        public String frameName(int ix) {
            // Index 0 gives "splash0001", and index 41 gives "splash0042".
            return String.format(Locale.ENGLISH,"splash%04d", ix+1);
        }

        @Override
        public boolean isFrozen() { return false; }
    }

    private void startProjectList(){
        final Intent mainIntent = new Intent(SplashActivity.this, ProjectListActivity.class);
        SplashActivity.this.startActivity(mainIntent);

        // Finishing keeps the back button on the project list from returning here.
        SplashActivity.this.finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaunziLogger.logInfo("11111111");
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);


        setContentView(R.layout.activity_splash);

        splashImage = (ImageView) findViewById(R.id.imageSplash);

        int fc = getResources().getInteger(R.integer.splash_frame);
        frameAnimator = new SplashFrameAnimator();
        // Frames spread over about 4 seconds after a 500 ms delay: with 80 frames, the period is
        // 4000/80 = 50 ms. A zero frame count would throw ArithmeticException here.
        frameAnimator.setup(getApplicationContext(),splashImage,fc,500,4000/fc);

        new SplashLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SplashLoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); }
            long currentTime = System.currentTimeMillis();

            if ( (currentTime - startTime) < 4500) { // 적어도 4.5초는 보여준다.
                // If 300 ms have passed since onPreExecute, it sleeps the remaining 4200 ms.
                try { Thread.sleep(4500 - (currentTime - startTime)); }
                catch (InterruptedException e) { e.printStackTrace(); }
            }

            frameAnimator.stopTimer();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            startProjectList();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Loading here on the UI thread fills the arrays first, so the load in the timer task
            // finds them set and skips.
            frameAnimator.loadFrames();
            frameAnimator.playOnce();
            startTime = System.currentTimeMillis();
        }

    }
}
