/*
 * Shows a full-screen splash image and resets stored menu state, then after a short wait opens the
 * onboarding flow and closes itself. Each onResume starts a background thread that waits on
 * semaphor for up to TIMEOUT milliseconds. Under the same lock, that thread checks and sets
 * isAwake, so startOnboarding is posted to the main thread at most once per activity instance,
 * even if onResume runs again.
 */
package me.welretor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import me.welretor.image.Utils;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

@SuppressLint("Registered")
public class SplashScreenActivity extends Activity {

    /**
     * Splash delay in milliseconds.
     */
    public static final long TIMEOUT = 300;
    private ImageView mSplashImageView;
    /**
     * Lock the timer thread waits on; it also serializes access to isAwake.
     */
    protected final Object semaphor = new Object();
    private boolean isAwake = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);

        mSplashImageView = (ImageView) findViewById(R.id.splash_view_image);
        // Scales the splash drawable to fit inside the screen size without cropping.
        Picasso.with(this)
                .load(R.drawable.splash_screen)
                .resize((int)Utils.getScreenWidthInPixels(this),(int)Utils.getScreenHeightInPixels(this))
                .centerInside()
                .into(mSplashImageView);

        // On each launch, resets the saved menu scroll position and offset to 0 and the selected
        // item to -1.
        StateManager.setMenuScrollPosition(this, 0);
        StateManager.setMenuScrollPositionOffset(this, 0);
        StateManager.setMenuSelectedItem(this, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        long startTime = System.currentTimeMillis();

        // Measured right after startTime, so delta is about 0 and diff is about TIMEOUT: 300 - 0 =
        // 300 ms.
        long delta = System.currentTimeMillis() - startTime;

        long diff = TIMEOUT - delta;

        performTimeout(diff);
    }

    protected void performTimeout(long timeout) {

        final long diff = timeout;

        Thread t = new Thread(new Runnable(){

            @Override
            public void run(){
                try{
                    synchronized(semaphor) {

                        semaphor.wait(diff);

                        if((!isAwake)){

                            // Set before posting, so a timer thread started by a later onResume
                            // sees it and does nothing.
                            isAwake = true;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startOnboarding();
                                }
                            });

                        }

                    }
                }catch(InterruptedException e){
                    // On interruption the flow is not started and isAwake stays false.
                    DDLog.e(LogUtils.getTag(SplashScreenActivity.class), e.getLocalizedMessage(), e);
                }
            }

        });

        t.start();
    }

    protected void startOnboarding() {

        // Opened from a sign-in link of the mail, the hub signs in with the link's code.
        Uri link = getIntent().getData();
        Intent intent = link == null ? new Intent(this, OnboardingFlowActivity.class)
                : OnboardingFlowActivity.createIntent(this, link.getQueryParameter("code"));
        startActivity(intent);

        // Removes the splash from the back stack so Back does not return to it.
        finish();

    }

}
