/*
 * Checks that the Robolectric application has started with itself as the shared instance, an
 * object graph able to supply a ServiceProvider, and a default EventBus, and that a job added to
 * ApiJobManager runs. The server URL property is set once before the tests, so the services can be
 * built with an address even though no request is sent.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServiceFactory;
import me.welretor.api.impl.ServiceProvider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The application starts with its Dagger graph, EventBus and job manager, and a job added to the
 * job manager runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiJobManagerTest {

    @BeforeClass
    public static void pointAtThisMachine() {
        // No request is made; the services only need an address to be built.
        System.setProperty(ServiceFactory.SERVER_URL_PROPERTY, "http://127.0.0.1:1");
    }

    @Test
    public void applicationStartsAndAnAddedJobRuns() throws Exception {
        WelreTorApplication app = (WelreTorApplication) RuntimeEnvironment.getApplication();
        assertSame(app, WelreTorApplication.getInstance());
        assertNotNull(app.getObjectGraph().get(ServiceProvider.class));
        assertNotNull(EventBus.getDefault());

        CountingJob job = new CountingJob();
        // Returns without waiting for the job; the test then waits up to 10 seconds on the latch
        // that onRun counts down, and the assertion fails if the wait times out.
        ApiJobManager.getInstance(app).addJobInBackground(job);
        assertTrue(CountingJob.sRan.await(10, TimeUnit.SECONDS));
    }

    static class CountingJob extends Job {
        /**
         * Static with a count of one, so the first run of any CountingJob in the class releases
         * it.
         */
        static final CountDownLatch sRan = new CountDownLatch(1);

        CountingJob() {
            super(new Params(Priority.HIGH));
        }

        @Override
        public void onAdded() {
        }

        @Override
        public void onRun() {
            sRan.countDown();
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected boolean shouldReRunOnThrowable(Throwable throwable) {
            // A throw from onRun is not retried, which would leave the latch up and make the wait
            // fail.
            return false;
        }
    }
}
