/*
 * Checks ChannelUnreadMessageHandler against the per-room indexes that ChannelStateManager stores
 * for the application context. Running on a plain Application keeps the app's own start-up out of
 * the test.
 */
package me.welretor.util;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.welretor.ChannelStateManager;

import static org.junit.Assert.assertEquals;

/**
 * A room's unread count: the last message known in it minus the last one the user has seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelUnreadMessageHandlerTest {

    @Test
    public void pushesRaiseTheCountAndViewingTheRoomClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        ChannelUnreadMessageHandler handler = new ChannelUnreadMessageHandler(context);
        ChannelStateManager.setLatestMessageForRoomId(context, "12", 5);
        ChannelStateManager.setLastReceivedMessageForRoomId(context, "12", 5);
        // Both indexes at 5 give 5 − 5 = 0.
        assertEquals(0, handler.getUnreadMessage("12"));

        // A push with index 8 against the stored 5 gives 8 − 5 = 3.
        handler.updateRoomMessageCount("12", 8);
        assertEquals(3, handler.getUnreadMessage("12"));
        // An older push does not lower the count.
        handler.updateRoomMessageCount("12", 6);
        assertEquals(3, handler.getUnreadMessage("12"));

        // Raising the other index to 8 brings the count to 8 − 8 = 0.
        ChannelStateManager.setLatestMessageForRoomId(context, "12", 8);
        assertEquals(0, handler.getUnreadMessage("12"));

        ChannelStateManager.clearRoomState(context, "12");
        // After clearing, the room's received index reads back as 0.
        assertEquals(0, ChannelStateManager.getLastReceivedMessageForRoomId(context, "12"));
    }
}
