package me.welretor.ui.onboarding;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import me.welretor.AppRun;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.linkedinprofileimporter.LinkedInProfileActivity;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Starting the app and signing in to an event, from the launcher, as a new user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String EMAIL = "lena.holm@example.com";
    private static StandInServer sServer;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        sServer = AppRun.server();
    }

    @Before
    public void setUp() {
        BuildFlags.ON.clear();
    }

    @Test
    public void signsInPicksTheSecondEventAndLandsOnItsMainScreen() {
        AppRun run = AppRun.launch();
        run.current(SigninEnterEmailActivity.class);

        run.signIn(EMAIL, "any password", "Northern Design Week 2030");
        // New at this event, the person sets up a profile first.
        run.current(LinkedInProfileActivity.class);
        run.createProfile("Lena", "Holm");

        BaseNavigationDrawerFragmentActivity main = run.current(BaseNavigationDrawerFragmentActivity.class);
        assertEquals("Northern Design Week 2030", EventConfigManager.getInstance(main).getEventConfig().getName());
        // It opens on the event's first menu entry, with that event's sessions.
        assertEquals("Agenda", main.getSupportActionBar().getTitle());
        assertTrue(run.shows("Keynote: Light in Winter"));

        // Started again, the app goes straight to the event's main screen.
        AppRun.launch().current(BaseNavigationDrawerFragmentActivity.class);
    }

    @Test
    public void anEmptyEmailCannotBeSubmitted() {
        AppRun run = AppRun.launch().click(R.id.submit_button);
        run.current(SigninEnterEmailActivity.class);
        assertFalse(run.view(R.id.submit_button).isEnabled());
        assertNull(StateManager.getUsername(mApp));
    }

    @Test
    public void theKeyboardsDoneKeySendsNoEmptyPassword() {
        AppRun run = AppRun.launch().type(R.id.emailAddress, EMAIL).click(R.id.submit_button);
        run.current(SigninEnterPasswordActivity.class);
        // The keyboard's Done key follows the submit button's rule: an empty password is not sent.
        run.pressDone(R.id.password);
        run.current(SigninEnterPasswordActivity.class);
        assertEquals("", ((TextView) run.view(R.id.error_message)).getText().toString());
        assertNull(StateManager.getGlobalUser(mApp));
        // A typed one is.
        run.type(R.id.password, "any password").pressDone(R.id.password);
        assertNotNull(StateManager.getGlobalUser(mApp));
    }

    @Test
    @Config(shadows = BuildFlags.class)
    public void aMagicLinkSignsIn() {
        BuildFlags.ON.add(R.bool.automatic_login_enabled);
        AppRun run = AppRun.launch().type(R.id.emailAddress, "new.reader@example.com").click(R.id.submit_button);
        run.current(AutomaticLoginActivity.class);
        run.click(R.id.submit_button).current(OpenEmailActivity.class);

        // A mistyped link signs no one in.
        run.open(new Intent(Intent.ACTION_VIEW, Uri.parse("welretor://signin?code=mistyped")));
        assertEquals(mApp.getString(R.string.magic_link_error), ShadowToast.getTextOfLatestToast());
        assertNull(StateManager.getGlobalUser(mApp));

        // The link of the mail, opened from the mail app, signs in.
        JsonArray outbox = new JsonParser().parse(sServer.getPlatform().outboxJson()).getAsJsonArray();
        String mail = outbox.get(outbox.size() - 1).getAsJsonObject().get("Body").getAsString();
        String link = mail.substring(mail.indexOf("welretor://"));
        run.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).current(SignInEventPickerActivity.class);
        assertEquals("new.reader@example.com", StateManager.getGlobalUser(mApp).getUserName());
    }

    @Test
    @Config(shadows = BuildFlags.class)
    public void singleSignOnSwitchedOnSignsInThroughTheIdentityPage() throws Exception {
        BuildFlags.ON.add(R.bool.sso_login_enabled);
        AppRun run = AppRun.launch();
        run.current(SSOLoginActivity.class);
        run.click(R.id.submit_button);

        // The person signs in on the identity server's page, which sends the browser back to the
        // app's callback with a code.
        WebView page = (WebView) run.view(R.id.webOAuthView);
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&login_hint=" + EMAIL).openConnection();
        signIn.setInstanceFollowRedirects(false);
        String callback = signIn.getHeaderField("Location");
        shadowOf(page).getWebViewClient().onPageFinished(page, callback);
        run.idle().current(SignInEventPickerActivity.class);
        assertEquals(EMAIL, StateManager.getGlobalUser(mApp).getUserName());
    }

    /**
     * The app's build flags (bool resources), switched on for a test; a build for an event sets
     * them in its resources.
     */
    @Implements(Resources.class)
    public static class BuildFlags extends ShadowResources {
        static final Set<Integer> ON = new HashSet<>();
        @RealObject
        private Resources mResources;

        @Implementation
        protected boolean getBoolean(int id) {
            return ON.contains(id) || reflector(DirectResources.class, mResources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface DirectResources {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
