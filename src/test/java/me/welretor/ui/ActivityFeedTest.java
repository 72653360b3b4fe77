package me.welretor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.image.CropActivity;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.image.GalleryImageFragmentActivity;
import me.welretor.ui.image.swipeable.SwipeableImageGalleryActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.SocialAutoCompleteTextView;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start: the activity feed, a check-in with a hashtag and a mention, a
 * like and a comment, a hashtag's feed, a photo picked, cropped, uploaded and seen in the photo
 * feed, a swipe to the next photo of a gallery, and a mention taken out whole when it is edited.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {

    private static StandInServer sServer;

    @BeforeClass
    public static void server() throws Exception {
        // Kept so that posts can read what the app sent to the server.
        sServer = AppRun.server();
    }

    private static AppRun signedIn() {
        // Every test launches afresh and signs in with the same account and event.
        AppRun run = AppRun.launch();
        run.signIn("lena.holm@example.com", "secret", "Harbour Tech Summit 2030");
        return run;
    }

    /**
     * Opens a menu entry that may lie below the drawer's fold.
     */
    private static AppRun menu(AppRun run, String title) {
        ListView menu = (ListView) run.view(R.id.navigation_microapps_list);
        // Each row is built with getView and its name compared with the title; a match is selected
        // so it scrolls into view, and with no break the last match wins.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(text(menu.getAdapter().getView(i, null, menu), R.id.microapp_name_textView).getText().toString())) {
                menu.setSelection(i);
            }
        }
        // openMenu then opens the entry by its title.
        return run.openMenu(title);
    }

    private static String posts() {
        return sServer.getPlatform().collectionJson("1001", "ActivityGroups");
    }

    /**
     * The feed card whose author or note is this text, or null.
     */
    private static View card(AppRun run, String text) {
        AbsListView list = (AbsListView) run.view(R.id.base_list_list);
        // Positions run up to count minus one, so the adapter's last position is never compared.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View card = list.getAdapter().getView(i, null, list);
            if (text.equals(text(card, R.id.activity_info_user_name_txt).getText().toString())
                    || text.equals(text(card, R.id.activity_info_userNote).getText().toString())) {
                list.setSelection(i);
                run.idle();
                // Rows built for the comparison are detached, so after scrolling and idling the
                // live child is returned at its offset from the first visible position; a match at
                // position 5 with position 3 first visible gives child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Types the update and picks the first attendee suggested for its last word.
     */
    private static SocialAutoCompleteTextView write(AppRun run, String text) {
        SocialAutoCompleteTextView update = (SocialAutoCompleteTextView) run.view(R.id.update_text);
        // The text is appended with focus in the field and the looper idled so suggestions can
        // load; then the dropdown is shown and its first row completed.
        update.requestFocus();
        update.append(text);
        run.idle();
        update.showDropDown();
        run.idle();
        update.setListSelection(0);
        update.performCompletion();
        return update;
    }

    @Test
    public void postsACheckInNamingAHashtagAndAnAttendee() {
        // The floating action button opens the update composer.
        AppRun run = menu(signedIn(), "Activity").click(R.id.button_floating_action);
        // The update ends in a partial name after an at sign, which the completion replaces with
        // the full name.
        write(run, "Ferry talk #harbourtech with @Mi");
        run.clickMenu(R.id.menu_post_update);

        TextView note = text(card(run, "Ferry talk #harbourtech with @Mia Strand"), R.id.activity_info_userNote);
        // One clickable span for the hashtag and one for the mention.
        assertEquals(2, ((Spanned) note.getText()).getSpans(0, note.length(), ClickableSpan.class).length);
        // Offsets count characters of the posted text: the hashtag starts after the 11 characters
        // before it and is 12 long with its hash sign, so the mention starts at 11 + 12 + 6 = 29
        // and covers the at sign and the full name, 11 characters.
        assertTrue(posts().contains("[{\"Type\":\"Mention\",\"Value\":\"13\",\"StartIndex\":29,\"Length\":11},"
                + "{\"Type\":\"Hashtag\",\"Value\":\"harbourtech\",\"StartIndex\":11,\"Length\":12}]"));
    }

    @Test
    public void deletingIntoAPickedAttendeeTakesOutTheWholeMention() {
        SocialAutoCompleteTextView update = write(menu(signedIn(), "Activity").click(R.id.button_floating_action), "Coffee with @Mi");
        // Completion also adds a trailing space after the name.
        assertEquals("Coffee with @Mia Strand ", update.getText().toString());
        Editable text = update.getText();
        // Deletes one character, the mention's last letter, which sits just before the trailing
        // space.
        text.delete(text.length() - 2, text.length() - 1);
        // All 11 characters of the mention go, leaving the space before it and the one after it.
        assertEquals("Coffee with  ", update.getText().toString());
        assertTrue(update.getMetadataTags().isEmpty());
    }

    @Test
    public void likesAndCommentsOnAnotherPost() {
        AppRun run = menu(signedIn(), "Activity");
        TextView like = text(card(run, "Omar Haddad"), R.id.checkin_like_button);
        run.click(like);
        // A liked post shows its like button in the app's primary colour.
        assertEquals(UIUtils.getPrimaryColor(run.current()), like.getCurrentTextColor());

        // The card is looked up again after the like, and its comment button opens the comments
        // screen.
        run.click(card(run, "Omar Haddad").findViewById(R.id.checkin_comment_button));
        run.current(CheckinCommentsFragmentActivity.class);
        run.type(R.id.checkin_comment_edit_text, "See you on the ferry").click(R.id.checkin_comment_send_button);
        assertEquals("See you on the ferry", ((TextView) run.view(R.id.comment_text)).getText().toString());
        assertTrue(posts().contains("\"Comment\":\"See you on the ferry\""));
        // The stored comment names the check-in it belongs to and the user who wrote it.
        assertTrue(posts().contains("\"CheckInId\":\"171\",\"User\":{\"Id\":\"11\""));
    }

    @Test
    public void opensTheFeedOfAHashtag() {
        AppRun run = menu(signedIn(), "Activity");
        assertNotNull(card(run, "Mia Strand"));
        TextView note = text(card(run, "Omar Haddad"), R.id.activity_info_userNote);
        ((Spanned) note.getText()).getSpans(0, note.length(), ClickableSpan.class)[0].onClick(note);
        run.idle().current(HashtagFeedFragmentActivity.class);
        assertNotNull(card(run, "Omar Haddad"));
        // The hashtag feed holds only posts carrying the tag, so the other author's card is not
        // there.
        assertNull(card(run, "Mia Strand"));
    }

    @Test
    public void uploadsAPhotoAndSeesItInThePhotoFeed() throws Exception {
        AppRun run = signedIn();
        Uri photo = Uri.parse(MediaStore.Images.Media.insertImage(mediaStore(), bitmap(), "dusk", null));
        menu(run, "Photos");
        // Row count before the upload, compared once the feed is opened again.
        int shown = ((AbsListView) run.view(R.id.base_list_list)).getCount();
        pick(run.click(R.id.photo_feed_add_photo).type(R.id.update_text, "Harbour at dusk"), photo);
        // Picking the image leads to the crop screen, and finishing the crop returns to the
        // composer with a preview.
        run.current(CropActivity.class);
        run.clickMenu(R.id.crop_done_menu_item);
        assertTrue(run.view(R.id.update_photo_preview).isShown());
        run.clickMenu(R.id.menu_post_update);
        assertEquals(run.current().getString(R.string.photo_uploaded), ShadowToast.getTextOfLatestToast());
        // The posted JSON must hold the caption as Notes, followed by an Images array whose first
        // object begins with an Id.
        assertTrue(posts().matches(".*\"Notes\":\"Harbour at dusk\".*\"Images\":\\[\\{\"Id\".*"));

        menu(run, "Photos");
        AbsListView photos = (AbsListView) run.view(R.id.base_list_list);
        assertEquals(shown + 1, photos.getCount());
        // The new photo is at position 0; opening it, then its image, shows the caption in the
        // gallery.
        photos.performItemClick(photos.getChildAt(0), 0, photos.getItemIdAtPosition(0));
        run.idle().current(CheckinCommentsFragmentActivity.class);
        run.click(R.id.activity_info_image).current(GalleryImageFragmentActivity.class);
        assertEquals("Harbour at dusk", ((TextView) run.view(R.id.gallery_image_comment)).getText().toString());
    }

    @Test
    public void swipesToTheNextPhotoOfAProduct() {
        AppRun run = menu(signedIn(), "Exhibitors").clickText("Tidewater Labs").clickText("TW-7 Sensor Buoy");
        // Tapping the first page of the product's image pager opens the swipeable gallery.
        run.click(((ViewPager) run.view(R.id.product_details_image_pager)).getChildAt(0));
        AppCompatActivity gallery = run.current(SwipeableImageGalleryActivity.class);
        assertEquals("1 of 2", gallery.getSupportActionBar().getTitle());
        ((ViewPager) run.view(R.id.image_gallery_view_pager)).setCurrentItem(1, true);
        run.idle();
        assertEquals("2 of 2", gallery.getSupportActionBar().getTitle());
    }

    /**
     * Adds a photo through the gallery: the app asks another app for an image, which hands this
     * one back.
     */
    private static void pick(AppRun run, Uri image) {
        run.click(R.id.update_add_photo);
        // The second entry of the add-photo dialog is taken; the assertion below checks that it
        // asked for content from another app.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        run.idle();
        // otherApps records intents sent outside the app, and the request is the last of them.
        Intent gallery = run.otherApps.get(run.otherApps.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The image comes back as the data of an OK result, as a picker app would return it.
        shadowOf(run.current()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        run.idle();
    }

    private static Bitmap bitmap() {
        // A solid 400 by 300 bitmap, enough for insertImage to compress and store.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /**
     * The device's media store, with the app allowed to read it.
     */
    private static ContentResolver mediaStore() {
        Application app = RuntimeEnvironment.getApplication();
        // Read permission is granted so that the app may open the stored image.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registered under the authority that MediaStore URIs use, so insertImage and the app's
        // reads reach this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        return app.getContentResolver();
    }

    /**
     * Stand-in for the device's media store: each image is a file, read by its id.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A file's index in this list is its row id, so ids start at 0 and grow by one per insert.
         */
        private final List<File> mFiles = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The file is named by the current count, so the first insert writes media0 and gets
            // id 0.
            final File file = new File(getContext().getCacheDir(), "media" + mFiles.size());
            mFiles.add(file);
            Uri added = ContentUris.withAppendedId(uri, mFiles.size() - 1);
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // The output supplier lets insertImage write the compressed bitmap; the input supplier
            // lets the app read it back.
            resolver.registerOutputStreamSupplier(added, new Supplier<OutputStream>() {
                @Override
                public OutputStream get() {
                    try {
                        return new FileOutputStream(file);
                    } catch (IOException e) {
                        // Supplier.get cannot throw a checked exception, so a file that cannot be
                        // opened surfaces as an unchecked one.
                        throw new IllegalStateException(e);
                    }
                }
            });
            resolver.registerInputStreamSupplier(added, new Supplier<InputStream>() {
                @Override
                public InputStream get() {
                    try {
                        return new FileInputStream(file);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            return added;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // A single DATA column with the file path for the id in the URI; an id that was never
            // inserted throws IndexOutOfBoundsException.
            cursor.addRow(new Object[] {mFiles.get((int) ContentUris.parseId(uri)).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row updated without changing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG whatever it points to.
            return "image/jpeg";
        }
    }
}
