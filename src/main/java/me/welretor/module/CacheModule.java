/*
 * Supplies the app's messaging manager, its cache manager and its SquiDB database to Dagger, and
 * declares the UI classes and DAOs that may have them injected. The module keeps the context given
 * at construction and uses it in two of the three providers. Each provider is @Singleton, so the
 * object graph calls it at most once and hands the same instance to every class that asks for it.
 */
package me.welretor.module;

import android.content.Context;

import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.cache.channels.MessagingManager;
import me.welretor.cache.service.CacheManager;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.dao.CollateralDao;
import me.welretor.db.dao.MeetingDAO;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.dao.TargetedOfferDAO;
import me.welretor.ui.channels.BaseChatAdapter;
import me.welretor.ui.channels.ChannelAdapter;
import me.welretor.ui.channels.ChannelJoinButton;
import me.welretor.ui.channels.ChannelMessagingFragment;
import me.welretor.ui.channels.ChannelRoomNetworkAdapter;
import me.welretor.ui.channels.ChannelsRoomListFragment;
import me.welretor.ui.channels.DirectMessagingFragment;
import me.welretor.ui.channels.MessagingActivity;
import me.welretor.ui.channels.SessionMessagingFragment;
import me.welretor.views.SocialAutoCompleteTextView;
import me.welretor.views.activityfeed.FavoriteActivityInfoView;

/**
 * The caches and stores: the chat's MessagingManager, the CacheManager of background cache tasks
 * and the SquiDB database, and the classes that get them (or the job manager) injected. A class
 * added to injects needs its "members/" key in the adapter's INJECTS too.
 */
@dagger.Module(complete = false, injects = {
        MessagingManager.class,
        MessagingActivity.class,
        ChannelRoomNetworkAdapter.class,
        ChannelMessagingFragment.class,
        SessionMessagingFragment.class,
        DirectMessagingFragment.class,
        ChannelsRoomListFragment.class,
        ChannelJoinButton.class,
        ChannelAdapter.class,
        BaseChatAdapter.class,
        SocialAutoCompleteTextView.class,
        FavoriteActivityInfoView.class,
        MeetingDAO.class,
        SessionNoteDAO.class,
        AttendeeScanDAO.class,
        CollateralDao.class,
        ProductDao.class,
        TargetedOfferDAO.class
        }, library = true)
public class CacheModule {
    // Kept for the later provider calls, which may run long after construction, whenever a binding
    // is first requested.
    private final Context context;

    public CacheModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    MessagingManager provideMessagingManager() {
        // The instance comes from MessagingManager's own factory, not from a constructor.
        // @Singleton still caches whatever the factory returns on the first call.
        return MessagingManager.getInstance(context);
    }

    @Provides
    @Singleton
    CacheManager provideCacheManager() {
        // It needs no context. @Singleton ensures that every injected class shares this single
        // instance.
        return new CacheManager();
    }

    @Provides
    @Singleton
    DDSquidDatabase provideDDSquidDatabase() {
        // It is opened with the module's stored context. Because of @Singleton, one database
        // object serves the whole graph instead of one per DAO.
        return new DDSquidDatabase(context);
    }
}
