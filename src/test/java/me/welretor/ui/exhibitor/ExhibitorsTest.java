/*
 * Runs the exhibitor screens end to end. openExhibitor launches the app, signs in as one attendee,
 * opens Exhibitors from the drawer and taps an exhibitor by name, and each test continues from
 * that details screen. Results are read from views and, for emails and leads, from the outbox and
 * collections of the shared server held in sServer.
 */
package me.welretor.ui.exhibitor;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.ui.exhibitor.product.ProductDetailsViewPagerFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start: the exhibitors, one exhibitor, its products, its collateral, its
 * booth staff and its information request.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

    private static StandInServer sServer;

    @BeforeClass
    public static void server() throws Exception {
        sServer = AppRun.server();
    }

    /**
     * Every test starts from a fresh launch signed in as the same attendee.
     */
    private static AppRun openExhibitor(String name) {
        AppRun run = AppRun.launch();
        run.signIn("lena.holm@example.com", "secret", "Harbour Tech Summit 2030");
        return run.openMenu("Exhibitors").clickText(name);
    }

    private static String text(AppRun run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    @Test
    public void opensAnExhibitorFromTheExhibitorsAndItsSecondProduct() {
        AppRun run = openExhibitor("Tidewater Labs");
        run.current(ItemDetailsFragmentActivity.class);
        assertEquals("Tidewater Labs", text(run, R.id.exhibitor_header_name));
        assertEquals("Booth B12", text(run, R.id.exhibitor_profile_card_booth_button));

        // TideCloud is the second product, so the pager must open at index 1, the tapped product,
        // not at the first.
        run.clickText("TideCloud").current(ProductDetailsViewPagerFragmentActivity.class);
        assertEquals(1, ((ViewPager) run.view(R.id.product_details_view_pager)).getCurrentItem());
    }

    @Test
    public void emailsACollateralFile() {
        openExhibitor("Tidewater Labs").clickText("Email me");
        // Tapping 'Email me' on the collateral should leave a mail with that file's subject in the
        // server outbox.
        assertTrue(sServer.getPlatform().outboxJson().contains("\"Subject\":\"Buoy brochure\""));
    }

    @Test
    public void opensABoothStaffMember() {
        AppRun run = openExhibitor("Tidewater Labs").clickText("Mia Strand");
        run.current(ProfileDisplayFragmentActivity.class);
    }

    @Test
    public void anExhibitorWithoutProductsShowsItsEmptyState() {
        AppRun run = openExhibitor("Quayside Robotics");
        // With no products, the empty view shows and the product list is hidden.
        assertTrue(run.view(R.id.product_list_card_empty).isShown());
        assertFalse(run.view(R.id.product_list_card_products).isShown());
    }

    @Test
    public void aCancelledInformationRequestIsNotShownAsSentWhenTheExhibitorIsOpenedAgain() {
        AppRun run = openExhibitor("Tidewater Labs").click(R.id.exhibitor_profile_card_request_information_button);
        // The first tap sends the request, and the button's text turns to the sent label.
        assertEquals(run.current().getString(R.string.request_sent), text(run, R.id.exhibitor_profile_card_request_information_button));
        // The sent button's listener cancels the request.
        assertTrue(run.view(R.id.exhibitor_profile_card_request_information_button).isClickable());
        // Tapping the sent button cancels, so the Leads collection must no longer hold item 121
        // for user 11.
        run.click(R.id.exhibitor_profile_card_request_information_button);
        assertFalse(sServer.getPlatform().collectionJson("1001", "Leads").contains("\"ItemId\":\"121\",\"UserId\":\"11\""));

        // Going back and reopening the exhibitor checks that the card shows the cancelled state,
        // not the earlier sent label.
        run.current().onBackPressed();
        run.idle().clickText("Tidewater Labs");
        assertEquals(run.current().getString(R.string.request_information), text(run, R.id.exhibitor_profile_card_request_information_button));
    }
}
