package me.welretor.api;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.recommendations.Recommendation;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.api.websocket.WebSocketManager;
import me.welretor.api.websocket.WebSocketRequest;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.events.WebSocketEvent;
import me.welretor.model.Admin;
import me.welretor.model.CheckinComment;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.Lead;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.model.MeetingModel;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.SyncStatusUpdaterFragment;
import stubserver.StandInServer;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ServerApi calls of the screens and jobs, each answered by the stand-in platform: the parsed
 * value reaches the callback, or the receiver hears that the answer was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiCallsTest {

    /**
     * One server serves every test in the class; it is started before the first test and stopped
     * after the last.
     */
    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StandInServer.start();
        // The property has to be set before any ServiceFactory is built, or the calls would go to
        // the URL from the app's own settings.
        System.setProperty(ServiceFactory.SERVER_URL_PROPERTY, sServer.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void signInAndPickTheFirstEvent() throws Exception {
        // The callback runs later and on another path, so the credential is carried out through an
        // AtomicReference, and the latch marks when it has arrived.
        final AtomicReference<IdentityCredential> credential = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ServerApi.authenticateIdentity("lena.holm@example.com", "secret", new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onResponse(IdentityCredential response) {
                credential.set(response);
                done.countDown();
            }
        });
        await(done);
        // The credential is stored before linking, so every later call is made after it is in
        // place.
        new SharedPrefIdentityCrendentialStore(RuntimeEnvironment.getApplication()).store(credential.get());
        List<User> linked = answer(new Call<List<User>>() {
            public void run(NetworkRequestCallBack<List<User>> cb) {
                ServerApi.linkUser("1001", cb);
            }
        });
        assertEquals("11", linked.get(0).getId());
        // As DataManager does once the user is linked to the event.
        WelreTorApplication app = (WelreTorApplication) RuntimeEnvironment.getApplication();
        // The linked user and its password token are marked as signed in, as the app itself does
        // after linking.
        app.setLoggedIn(app, linked.get(0), linked.get(0).getPasswordToken());
    }

    @Test
    public void accountCalls() throws Exception {
        List<Admin> config = answer(new Call<List<Admin>>() {
            public void run(NetworkRequestCallBack<List<Admin>> cb) {
                ServerApi.getAppConfigV2("1001", cb);
            }
        });
        assertEquals("1001", config.get(0).getId());
        final CurrentUserSettings settings = answer(new Call<CurrentUserSettings>() {
            public void run(NetworkRequestCallBack<CurrentUserSettings> cb) {
                ServerApi.getCurrentUserSettings(cb);
            }
        });
        // The setting is flipped locally and sent back; the check on the platform confirms that
        // event 1001's Settings collection now holds false.
        settings.setSendToFollowers(false);
        assertTrue(answer(new Call<Boolean>() {
            public void run(NetworkRequestCallBack<Boolean> cb) {
                ServerApi.updateCurrentUserSettings(settings, cb);
            }
        }));
        assertTrue(sServer.getPlatform().collectionJson("1001", "Settings").contains("\"SendToFollowers\":false"));

        final User me = new User();
        me.setId("11");
        me.setTitle("Harbour Engineer");
        assertEquals("Harbour Engineer", answer(new Call<User>() {
            public void run(NetworkRequestCallBack<User> cb) {
                ServerApi.updateUser(me, cb);
            }
        }).getTitle());
        // The returned user carries exactly the group ids that were sent, in the same order.
        assertEquals(Arrays.asList(1, 3), answer(new Call<User>() {
            public void run(NetworkRequestCallBack<User> cb) {
                ServerApi.createUserGroup(Arrays.asList(1, 3), cb);
            }
        }).getUserGroups());
        final OAuthTokenRequest token = new OAuthTokenRequest();
        token.setToken("fb-token");
        token.setFacebookUserId("fb-11");
        assertTrue(answer(new Call<User>() {
            public void run(NetworkRequestCallBack<User> cb) {
                ServerApi.updateOAuthToken(OAuthPartner.FACEBOOK, token, cb);
            }
        }).isOAuthConnectedToFacebook());
        assertNotNull(answer(new Call<me.welretor.model.Image>() {
            public void run(NetworkRequestCallBack<me.welretor.model.Image> cb) {
                ServerApi.uploadProfileImage(new byte[]{1, 2, 3}, cb);
            }
        }).getUrl());
        answer(new Call<Void>() {
            public void run(NetworkRequestCallBack<Void> cb) {
                ServerApi.registerForPushNotifications("push-11", cb);
            }
        });
        answer(new Call<Void>() {
            public void run(NetworkRequestCallBack<Void> cb) {
                ServerApi.markAllNotificationsAsRead(cb);
            }
        });
        answer(new Call<Boolean>() {
            public void run(NetworkRequestCallBack<Boolean> cb) {
                ServerApi.emailSessionNote("11", "Talk to Ada about buoys", cb);
            }
        });
        assertTrue(sServer.getPlatform().outboxJson().contains("Talk to Ada about buoys"));
        // signWithOauth makes no request: it returns the given URL with an oauth_signature
        // parameter added.
        assertTrue(ServerApi.signWithOauth("https://example.com/add-event").contains("oauth_signature"));

        final AtomicInteger dumps = new AtomicInteger();
        // One count for each of the two fetchers; onError also counts down, so a failed dump ends
        // the wait at once and then shows up as a count of dumps below 2.
        final CountDownLatch stored = new CountDownLatch(2);
        SyncStatusUpdaterFragment.OnFinishedCallback countDumps = new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle resultData) {
                dumps.incrementAndGet();
                stored.countDown();
            }

            @Override
            public void onRunning() {
            }

            @Override
            public void onError(Bundle resultData) {
                stored.countDown();
            }
        };
        DataDumpFetcher.fetchDump(countDumps);
        UserDumpFetcher.fetchDump(countDumps);
        await(stored);
        // Both fetchers must have reported success, not only have finished.
        assertEquals(2, dumps.get());
    }

    @Test
    public void peopleAndItemCalls() throws Exception {
        // The stored helper expects the receiver to hear result code 1 and then code 3, and
        // nothing else.
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getUserById("12", r);
            }
        });
        assertEquals("12", answer(new Call<me.welretor.model.FollowLink>() {
            public void run(NetworkRequestCallBack<me.welretor.model.FollowLink> cb) {
                ServerApi.follow("12", true, cb);
            }
        }).getUser().getId());
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getUserFollowing("11", r);
            }
        });
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getUserFollowedBy("12", r);
            }
        });
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.searchUsersByName("omar", r);
            }
        });
        assertEquals(1, answer(new Call<List<me.welretor.model.Badge>>() {
            public void run(NetworkRequestCallBack<List<me.welretor.model.Badge>> cb) {
                ServerApi.getStickers("11", cb);
            }
        }).size());
        assertFalse(answer(new Call<List<me.welretor.model.Mention>>() {
            public void run(NetworkRequestCallBack<List<me.welretor.model.Mention>> cb) {
                ServerApi.getMentions("om", cb);
            }
        }).isEmpty());
        assertEquals(1, answer(new Call<List<me.welretor.model.Hashtag>>() {
            public void run(NetworkRequestCallBack<List<me.welretor.model.Hashtag>> cb) {
                ServerApi.getHashtags("har", cb);
            }
        }).size());
        List<Recommendation> people = answer(new Call<List<Recommendation>>() {
            public void run(NetworkRequestCallBack<List<Recommendation>> cb) {
                ServerApi.getPeopleRecommendations("11", cb);
            }
        });
        assertFalse(people.isEmpty());

        // The returned rating repeats the 4 that was sent.
        assertEquals(4, answer(new Call<me.welretor.model.ItemRating>() {
            public void run(NetworkRequestCallBack<me.welretor.model.ItemRating> cb) {
                ServerApi.rateItem("101", 4, "Clear and short", cb);
            }
        }).getRating());
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getItemRatings("101", r);
            }
        });
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getItemById("101", r);
            }
        });
        assertNotNull(answer(new Call<me.welretor.model.Showup>() {
            public void run(NetworkRequestCallBack<me.welretor.model.Showup> cb) {
                ServerApi.createShowup("101", cb);
            }
        }));
        // Sending the request gives a list of one lead, and cancelling it right after gives an
        // empty list.
        assertEquals(1, answer(new Call<List<Lead>>() {
            public void run(NetworkRequestCallBack<List<Lead>> cb) {
                ServerApi.sendInformationRequest("121", null, cb);
            }
        }).size());
        assertTrue(answer(new Call<List<Lead>>() {
            public void run(NetworkRequestCallBack<List<Lead>> cb) {
                ServerApi.cancelInformationRequest("121", cb);
            }
        }).isEmpty());
        final Lead lead = new Lead();
        // The lead only has a temporary id here; a non-null id in the answer shows the server gave
        // it one.
        lead.setTempId("t1");
        lead.setScannedData("12");
        lead.setCreated(new Date());
        assertNotNull(answer(new Call<Lead>() {
            public void run(NetworkRequestCallBack<Lead> cb) {
                ServerApi.saveLead(lead, cb);
            }
        }).getId());
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getLeads(r);
            }
        });
        assertEquals("12", answer(new Call<me.welretor.model.AttendeeScan>() {
            public void run(NetworkRequestCallBack<me.welretor.model.AttendeeScan> cb) {
                // The scan answer names the scanned user by the id that was passed in, 12.
                ServerApi.createSessionAttendance("101", "scanner-1", "12", System.currentTimeMillis(), cb);
            }
        }).getScannedUser().getUserId());
        assertFalse(answer(new Call<List<Recommendation>>() {
            public void run(NetworkRequestCallBack<List<Recommendation>> cb) {
                ServerApi.getSessionRecommendations(cb);
            }
        }).isEmpty());
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getPollsByItemId("101", r);
            }
        });
        assertNotNull(answer(new Call<me.welretor.model.SinglePollResponse>() {
            public void run(NetworkRequestCallBack<me.welretor.model.SinglePollResponse> cb) {
                ServerApi.answerPoll("1611", "161", cb);
            }
        }));
        // The answer is stored on the platform under its option id, 1611.
        assertTrue(sServer.getPlatform().collectionJson("1001", "PollAnswers").contains("\"OptionId\":\"1611\""));
    }

    @Test
    public void exhibitorAndMeetingCalls() throws Exception {
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getBoothStaffByItemId("121", r);
            }
        });
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getCollateralByItemId("121", r);
            }
        });
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getProductsByItemId("121", r);
            }
        });
        stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getAllTargetedOffers(r);
            }
        });
        answer(new Call<Void>() {
            public void run(NetworkRequestCallBack<Void> cb) {
                // Only the absence of an error is checked here; the returned value is not used.
                ServerApi.sendCollateralEmailById("x121", "181", cb);
            }
        });
        assertTrue(answer(new Call<Boolean>() {
            public void run(NetworkRequestCallBack<Boolean> cb) {
                ServerApi.redeemTargetedOffer("183", "x121", "181", cb);
            }
        }));
        // The event data holds 7 exhibitor booths.
        assertEquals(7, answer(new Call<List<me.welretor.ui.map.ExhibitorBooth>>() {
            public void run(NetworkRequestCallBack<List<me.welretor.ui.map.ExhibitorBooth>> cb) {
                ServerApi.getExhibitorBooths(cb);
            }
        }).size());

        // The first free slot offered for a 30-minute meeting with user 12 is the one requested
        // next, so the request fits the availability.
        final List<Date> free = answer(new Call<me.welretor.model.MeetingRequestResponse>() {
            public void run(NetworkRequestCallBack<me.welretor.model.MeetingRequestResponse> cb) {
                ServerApi.getMeetingAvailability("12", 30, cb);
            }
        }).getValue();
        final Meeting request = new Meeting();
        User omar = new User();
        omar.setUserId("12");
        request.setMeetingRequestee(omar);
        request.setTime(free.get(0));
        request.setMinutes(30);
        final MeetingModel meeting = answer(new Call<MeetingModel>() {
            public void run(NetworkRequestCallBack<MeetingModel> cb) {
                ServerApi.requestMeeting(request, cb);
            }
        });
        answer(new Call<Void>() {
            public void run(NetworkRequestCallBack<Void> cb) {
                ServerApi.requestMeeting("121", "About the buoys", cb);
            }
        });
        final AtomicReference<Object> meetings = new AtomicReference<>();
        meetings.set(answer(new Call<MeetingListResponse>() {
            public void run(NetworkRequestCallBack<MeetingListResponse> cb) {
                ServerApi.getAllMeetings(cb);
            }
        }));
        // the event data's three and the two just asked for
        assertEquals(5, ((List<?>) meetings.get()).size());
        assertNotNull(answer(new Call<MeetingModel>() {
            public void run(NetworkRequestCallBack<MeetingModel> cb) {
                ServerApi.getMeeting(meeting.getMeetingID(), cb);
            }
        }));
        assertTrue(answer(new Call<Boolean>() {
            public void run(NetworkRequestCallBack<Boolean> cb) {
                // The meeting just created is cancelled, with a reason, by the id the server gave
                // it.
                ServerApi.cancelMeeting(meeting.getMeetingID(), "Ship came in", false, cb);
            }
        }));
    }

    @Test
    public void activityFeedCalls() throws Exception {
        // The loop variable is final so the anonymous receiver can use it; each round checks one
        // of the four feed kinds through stored.
        for (final String feed : new String[]{"event", "user", "item", "hashtag"}) {
            stored(new ReceiverCall() {
                public void run(ResultReceiver r) {
                    if ("event".equals(feed)) {
                        ServerApi.getActivityFeedGroups(null, r);
                    } else if ("user".equals(feed)) {
                        ServerApi.getActivityFeedForUser(null, "12", r);
                    } else if ("item".equals(feed)) {
                        ServerApi.getActivityFeedForItem(null, "101", r);
                    } else {
                        ServerApi.getActivityFeedForHashTag(null, "harbourtech", r);
                    }
                }
            });
        }
        final ActivityFeedItem posted = answer(new Call<ActivityFeedItem>() {
            public void run(NetworkRequestCallBack<ActivityFeedItem> cb) {
                ServerApi.createCheckin(new CheckinPost("102", "Seabed sensors! #harbourtech", null), cb);
            }
        });
        assertNotNull(answer(new Call<me.welretor.model.Image>() {
            public void run(NetworkRequestCallBack<me.welretor.model.Image> cb) {
                // The image is attached to the check-in just posted, using the activity id from
                // its answer.
                ServerApi.uploadImage(posted.getActivityId(), new byte[]{4, 5, 6}, cb);
            }
        }));
        Bundle page = stored(new ReceiverCall() {
            public void run(ResultReceiver r) {
                ServerApi.getPhotoFeedImages(0, r);
            }
        });
        assertTrue(page.getBoolean("PAGE_END"));
        ActivityFeedGroup group = answer(new Call<ActivityFeedGroup>() {
            public void run(NetworkRequestCallBack<ActivityFeedGroup> cb) {
                // CHK-171 is a check-in in the event data; the group returned for it lists that
                // activity first.
                ServerApi.getActivity("CHK-171", cb);
            }
        });
        assertEquals("CHK-171", group.getActivities().get(0).getActivityId());
        final CheckinComment comment = new CheckinComment();
        comment.setComment("Agreed");
        assertNotNull(answer(new Call<CheckinComment>() {
            public void run(NetworkRequestCallBack<CheckinComment> cb) {
                ServerApi.createComment("CHK-171", comment, cb);
            }
        }));
        assertNotNull(answer(new Call<me.welretor.model.LikeCheckIn>() {
            public void run(NetworkRequestCallBack<me.welretor.model.LikeCheckIn> cb) {
                ServerApi.likeCheckin("CHK-171", true, cb);
            }
        }));
        // Unliking after the like; only the absence of an error is checked.
        answer(new Call<me.welretor.model.LikeCheckIn>() {
            public void run(NetworkRequestCallBack<me.welretor.model.LikeCheckIn> cb) {
                ServerApi.likeCheckin("CHK-171", false, cb);
            }
        });
        answer(new Call<Void>() {
            public void run(NetworkRequestCallBack<Void> cb) {
                ServerApi.sendMetrics("[{\"Identifier\":\"feed\"}]", cb);
            }
        });
        // The metrics JSON that was sent ends up in event 1001's Metrics collection.
        assertTrue(sServer.getPlatform().collectionJson("1001", "Metrics").contains("feed"));
    }

    @Test
    public void chatMessagesComeOverTheSocketIntoTheDatabase() throws Exception {
        Properties properties = new Properties();
        // The service info is built from the same properties asset the app uses, so the socket and
        // the channel calls reach the server set above.
        properties.load(RuntimeEnvironment.getApplication().getAssets().open(WelreTorApplication.PROPERTY_FILE));
        ServiceInfo serviceInfo = new ServiceFactory(properties).getServiceInfo();
        SocketListener listener = new SocketListener();
        // The listener is registered before subscribing, so the opened event cannot be posted
        // before anyone listens for it.
        EventBus.getDefault().register(listener);
        WebSocketManager socket = new WebSocketManager(serviceInfo);
        WebSocketRequest request = new WebSocketRequest();
        request.mType = WebSocketManager.WebSocketSubscriptionType.CHAT;
        request.args = 196;
        socket.subscribe(request);
        await(listener.opened);
        // The message is sent only after the socket has opened and after a short pause.
        Thread.sleep(200);

        final JSONObject message = new JSONObject("{\"Type\":\"TEXT\",\"Data\":{\"body\":\"See you at the buoy\"}}");
        final ChannelService channels = new ChannelService(serviceInfo);
        assertEquals(1, answer(new Call<JsonObject>() {
            public void run(NetworkRequestCallBack<JsonObject> cb) {
                channels.sendChatMessage(196, message, cb);
            }
        }).get("Index").getAsInt());
        // The message reaches the database over the socket with no callback to wait for, so the
        // content provider is polled every 50 ms for up to 10 seconds until exactly one row holds
        // the text.
        long end = System.currentTimeMillis() + 10000;
        boolean stored = false;
        while (!stored && System.currentTimeMillis() < end) {
            Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MessageTable.CONTENT_URI, null, "data = ?", new String[]{"See you at the buoy"}, null);
            stored = cursor != null && cursor.getCount() == 1;
            if (cursor != null) {
                cursor.close();
            }
            Thread.sleep(50);
        }
        // The socket is closed and the listener unregistered before the assertion, so a missing
        // row still leaves the socket closed and the bus without this listener.
        socket.closeSocket();
        EventBus.getDefault().unregister(listener);
        assertTrue(stored);
    }

    /**
     * EventBus finds the public onEvent method on a registered object, so this class and its
     * method are public; the latch opens on the first event that reports the socket as opened.
     */
    public static class SocketListener {
        final CountDownLatch opened = new CountDownLatch(1);

        public void onEvent(WebSocketEvent event) {
            if (event.getState() == WebSocketManager.WebSocketEvents.WEB_SOCKET_OPENED) {
                opened.countDown();
            }
        }
    }

    // ---- helpers

    interface Call<T> {
        /**
         * Starts one ServerApi call that reports to the given callback; used by answer.
         */
        void run(NetworkRequestCallBack<T> callBack);
    }

    /**
     * Starts one ServerApi call that reports to the given receiver; used by stored.
     */
    interface ReceiverCall {
        void run(ResultReceiver receiver);
    }

    /**
     * Each of the three outcomes counts down the same latch, so the wait ends on the first one. A
     * server error or a missing network fails the test with the error's message; otherwise the
     * parsed value is returned, which can be null for calls typed Void.
     */
    private static <T> T answer(Call<T> call) throws Exception {
        final AtomicReference<ApiResponse<T>> answer = new AtomicReference<>();
        final AtomicReference<VolleyError> error = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        call.run(new NetworkRequestCallBack<T>() {
            @Override
            protected void handleResponse(ApiResponse<T> response) {
                answer.set(response);
                done.countDown();
            }

            @Override
            protected void handleServerError(ResponseException e) {
                error.set(e);
                done.countDown();
            }

            @Override
            protected void handleNoNetwork(ResponseException e) {
                error.set(e);
                done.countDown();
            }
        });
        await(done);
        if (error.get() != null) {
            fail("refused: " + error.get().getMessage());
        }
        return answer.get().getValue();
    }

    /**
     * A ResultReceiver with no handler gets onReceiveResult on the thread that sends the result.
     * Code 1 is only recorded, and the wait ends on the first other code, keeping its bundle. The
     * test then needs the codes to be exactly [1, 3]; for example [1, 2] fails, and the message
     * shows the codes and the bundle.
     */
    private static Bundle stored(ReceiverCall call) throws Exception {
        final List<Integer> codes = new ArrayList<>();
        final AtomicReference<Bundle> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        call.run(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                if (resultCode != 1) {
                    result.set(resultData);
                    done.countDown();
                }
            }
        });
        await(done);
        assertEquals("receiver results " + codes + " " + result.get(), Arrays.asList(1, 3), codes);
        return result.get();
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Robolectric runs posted main-thread work only when the looper is idled, so the looper is
        // run between 20 ms waits for up to 15 seconds. A last idle runs whatever was posted just
        // before the latch reached zero, and the assertion fails the test if the latch never
        // reached zero.
        long end = System.currentTimeMillis() + 15000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no answer from the server", 0, latch.getCount());
    }
}
