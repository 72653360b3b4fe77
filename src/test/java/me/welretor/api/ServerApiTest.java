package me.welretor.api;

import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.android.volley.VolleyError;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.ItemFavorite;
import me.welretor.model.User;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's server calls against the stand-in platform: sign-in, the answer envelope and its
 * errors, the backoff the server asks for, the token refresh, and what the app posts being kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    /**
     * Account used by signIn, and compared with the global user's name after the token refresh.
     */
    private static final String EMAIL = "lena.holm@example.com";
    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StandInServer.start();
        System.setProperty(ServiceFactory.SERVER_URL_PROPERTY, sServer.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private WelreTorApplication mApp;

    @Before
    public void setUp() {
        // Used for string resources, the do-not-call manager and the credential store.
        mApp = (WelreTorApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void signInRefusesAnEmptyPasswordAndTakesAnyOther() throws Exception {
        final AtomicReference<VolleyError> error = new AtomicReference<>();
        // Only onErrorResponse counts this down, so a successful sign-in leaves it at one and
        // await fails when its deadline passes.
        final CountDownLatch refused = new CountDownLatch(1);
        ServerApi.authenticateIdentity(EMAIL, "", new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onErrorResponse(VolleyError e) {
                error.set(e);
                refused.countDown();
            }
        });
        await(refused);
        assertEquals(400, error.get().networkResponse.statusCode);
        // The error body is decoded as UTF-8 and searched for the grant error name, not parsed.
        assertTrue(new String(error.get().networkResponse.data, "UTF-8").contains("invalid_grant"));

        // The same account with any non-empty password then succeeds and yields both tokens.
        IdentityCredential credential = signIn();
        assertNotNull(credential.getAccessToken());
        assertNotNull(credential.getRefreshToken());
    }

    @Test
    public void aMagicLinkSignsInWithTheCodeOfItsMail() throws Exception {
        final AtomicReference<String> sent = new AtomicReference<>();
        final CountDownLatch asked = new CountDownLatch(1);
        ServerApi.requestMagicLinkEmail("new.reader@example.com", "device-7", "android", new IdentityRequestCallback<String>() {
            @Override
            public void onResponse(String response) {
                sent.set(response);
                asked.countDown();
            }
        });
        // Only onResponse counts down, so an error answer makes await fail.
        await(asked);
        // AutomaticLoginActivity takes the answer as sent when it reads as its "ok" string.
        assertEquals(mApp.getString(me.welretor.R.string.ok), sent.get());

        String code = sServer.getPlatform().magicLinkCode("new.reader@example.com");
        final AtomicReference<IdentityCredential> credential = new AtomicReference<>();
        final CountDownLatch signedIn = new CountDownLatch(1);
        // Passes the same device id that the link was requested for.
        ServerApi.authenticateMagicLinkCode(code, "device-7", new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onResponse(IdentityCredential response) {
                credential.set(response);
                signedIn.countDown();
            }
        });
        await(signedIn);
        assertNotNull(credential.get().getAccessToken());
    }

    @Test
    public void answersComeInTheirEnvelopeAndErrorsWithTheServersMessage() throws Exception {
        signIn();
        final AtomicReference<List<Admin>> events = new AtomicReference<>();
        final CountDownLatch listed = new CountDownLatch(1);
        // The events come back as Admin values taken out of the answer envelope by getValue.
        ServerApi.listApplicationsV2(new NetworkRequestCallBack<List<Admin>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Admin>> response) {
                events.set(response.getValue());
                listed.countDown();
            }
        });
        await(listed);
        assertEquals(2, events.get().size());
        assertEquals("Harbour Tech Summit 2030", events.get().get(0).getName());

        // linkToEvent returns the first user of the link answer, which must carry an id and a
        // password token.
        User me = linkToEvent("1001");
        assertEquals("11", me.getId());
        assertNotNull(me.getPasswordToken());

        // Another attendee's user name is refused with the server's message and code.
        User changed = new User();
        changed.setId(me.getId());
        changed.setUserName("omar.haddad@example.com");
        final AtomicReference<ResponseException> refusal = new AtomicReference<>();
        final CountDownLatch refused = new CountDownLatch(1);
        // An empty handleResponse leaves the latch up, so an unexpected success fails in await
        // rather than passing.
        ServerApi.updateUser(changed, new NetworkRequestCallBack<User>() {
            @Override
            protected void handleResponse(ApiResponse<User> response) {
            }

            @Override
            protected void handleServerError(ResponseException e) {
                refusal.set(e);
                refused.countDown();
            }
        });
        await(refused);
        // Code and message come from the server's error answer by way of the ResponseException
        // given to handleServerError.
        assertEquals(316, refusal.get().getErrorCode());
        assertEquals("This user name is registered to another account.", refusal.get().getMessage());
    }

    @Test
    public void aPollReadRecordsTheBackoffTheServerAsksFor() throws Exception {
        signIn();
        linkToEvent("1001");
        ApiDoNotCallManager doNotCall = mApp.getApiDoNotCallManager();
        // Before any call the key has no backoff time left.
        assertEquals(0, doNotCall.getDoNotCallTimeLeft("polls/161"));

        final AtomicInteger result = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        // With a null handler the receiver's onReceiveResult runs on whichever thread sends the
        // result.
        ServerApi.getPollById("161", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Results with code 1 are skipped, so the latch waits for the first result with
                // any other code.
                if (resultCode != 1) {
                    result.set(resultCode);
                    done.countDown();
                }
            }
        });
        await(done);
        assertEquals(3, result.get());
        assertTrue(doNotCall.getDoNotCallTimeLeft("polls/161") > 0);
        // While the backoff lasts canCallAPi answers false; the listener is empty because the test
        // does not wait for it.
        assertFalse(doNotCall.canCallAPi("polls/161", new ApiDoNotCallManager.CanCallListener() {
            @Override
            public void onSafeToCall() {
            }
        }));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallGoesThrough() throws Exception {
        IdentityCredential first = signIn();
        // Every access token issued so far is made stale, so the next call meets an expired token.
        sServer.getPlatform().expireAccessTokens();

        final AtomicReference<GlobalUser> user = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only in handleResponse, so the call has to succeed after the
        // refresh.
        ServerApi.getGlobalUser(new NetworkRequestCallBack<GlobalUser>() {
            @Override
            protected void handleResponse(ApiResponse<GlobalUser> response) {
                user.set(response.getValue());
                done.countDown();
            }
        });
        await(done);
        assertEquals(EMAIL, user.get().getUserName());
        // A new store instance reads the stored credential; a token different from the first shows
        // that the refreshed credential was stored.
        String refreshed = new SharedPrefIdentityCrendentialStore(mApp).get().getAccessToken();
        assertNotEquals(first.getAccessToken(), refreshed);
    }

    @Test
    public void aBookmarkIsKeptByTheServerAndCanBeTakenBack() throws Exception {
        signIn();
        linkToEvent("1001");
        ItemFavorite added = bookmark("102", true);
        assertFalse(added.isDisabled());
        // The server's Favorites collection for the event is searched as raw JSON text for the
        // item id.
        assertTrue(sServer.getPlatform().collectionJson("1001", "Favorites").contains("\"ItemId\":\"102\""));

        // Sending false takes the bookmark back: the answer comes back disabled and the item id
        // leaves the collection.
        ItemFavorite removed = bookmark("102", false);
        assertTrue(removed.isDisabled());
        assertFalse(sServer.getPlatform().collectionJson("1001", "Favorites").contains("\"ItemId\":\"102\""));
    }

    /**
     * Returns the ItemFavorite from the answer envelope, whether the item was added or removed.
     */
    private ItemFavorite bookmark(String itemId, boolean add) throws Exception {
        final AtomicReference<ItemFavorite> favorite = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ServerApi.bookmark(itemId, add, new NetworkRequestCallBack<ItemFavorite>() {
            @Override
            protected void handleResponse(ApiResponse<ItemFavorite> response) {
                favorite.set(response.getValue());
                done.countDown();
            }
        });
        await(done);
        return favorite.get();
    }

    /**
     * Signs in with a password and keeps the credential, as IdentityAuthenticator does.
     */
    private IdentityCredential signIn() throws Exception {
        final AtomicReference<IdentityCredential> credential = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ServerApi.authenticateIdentity(EMAIL, "any password", new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onResponse(IdentityCredential response) {
                credential.set(response);
                done.countDown();
            }
        });
        await(done);
        // Stored as the app's authenticator would store it, so later calls find a credential and
        // the refresh test has a token to compare against.
        new SharedPrefIdentityCrendentialStore(mApp).store(credential.get());
        return credential.get();
    }

    /**
     * Links the signed-in user to the event; handleResponse takes the first user of the answer
     * list, so an empty list would throw there.
     */
    private User linkToEvent(String eventId) throws Exception {
        final AtomicReference<User> user = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ServerApi.linkUser(eventId, new NetworkRequestCallBack<List<User>>() {
            @Override
            protected void handleResponse(ApiResponse<List<User>> response) {
                user.set(response.getValue().get(0));
                done.countDown();
            }
        });
        await(done);
        return user.get();
    }

    /**
     * Answers come on the main looper, which Robolectric runs only when the test lets it.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        // A deadline of 15 seconds; each pass runs the main looper's queued work and then waits up
        // to 20 ms on the latch.
        long end = System.currentTimeMillis() + 15000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        // A last idle runs anything posted together with the answer before the caller asserts on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // If the deadline passes with the latch still above zero, the test fails with this
        // message.
        assertEquals("no answer from the server", 0, latch.getCount());
    }
}
