/*
 * Robolectric tests of ContactInfoActivity for partners in the OdooTestServer data. They cover the
 * details tab with its phone and opportunities actions, dashes and toasts for empty fields, and
 * the messages tab with its paging, detail view, error and refresh. Each test logs in, then open
 * builds the activity with a partner id extra and waits until the details and the opportunity
 * count are shown. Waits reuse the list test's waitFor, which advances the clock, and the @After
 * hook lets background loads end.
 */
package es.cylevel.odoocrm.contact.info;

import static es.cylevel.odoocrm.contact.contactslist.ContactsListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.contact.messages.ContactMessagesFragment;
import es.cylevel.odoocrm.models.MailMessage;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.opportunity.opportunitieslist.OpportunityListContact;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

/** The contact sheet's details and messages tabs. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {

    /**
     * Pending loads would otherwise post into the next test's activity.
     */
    @After
    public void settle() {
        OdooTestServer.settle();
    }

    private Context context;
    private AppPreferences session;
    private ContactInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        session = OdooTestServer.logIn(context);
    }

    /** Opened as a row of the contacts list does; waits for the details. */
    private void open(int partnerId) {
        Intent intent = new Intent(context, ContactInfoActivity.class).putExtra("PARTNER_ID_SHEET", partnerId);
        activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        // Waiting on both views means the fields and the opportunity count are filled in before
        // any test reads them.
        waitFor(() -> view(R.id.scrollViewContactInfo).getVisibility() == View.VISIBLE
                && view(R.id.numberOpportunitiesContactInfo).getVisibility() == View.VISIBLE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView messages() {
        return (RecyclerView) view(R.id.recycler_view_messages_contact);
    }

    private int messageCount() {
        // Returning -1 tells the messages tab not being built yet (its view not found) apart from
        // an empty list.
        return messages() == null ? -1 : messages().getAdapter().getItemCount();
    }

    private View message(int position) {
        messages().scrollToPosition(position);
        // Scrolls first and waits for binding, since only rows near the viewport have view
        // holders.
        waitFor(() -> messages().findViewHolderForAdapterPosition(position) != null);
        return messages().findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void detailsOfAContactWithItsPhoneAndOpportunities() {
        open(1);
        assertEquals("Bodegas Rioja Alta S.A.", text(R.id.nameContactInfo));
        assertEquals("Avenida de Burgos 12, 26006, Logroño, La Rioja", text(R.id.streetContactInfo));
        assertEquals("info@riojaalta.es", text(R.id.emailContactInfo));
        assertEquals("http://www.riojaalta.es", text(R.id.webContactInfo));
        assertEquals("Vinos y bodegas", text(R.id.industryContactInfo));
        assertEquals("7", text(R.id.numberOpportunitiesContactInfo));   // its own and its contacts'

        view(R.id.phoneContactInfo).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone tap opens the dialer with the number as a tel: URI and places no call itself.
        assertEquals("tel:941201122", dial.getData().toString());

        view(R.id.containerNumberOpportunitiesContactInfo).performClick();
        Intent opportunities = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpportunityListContact.class.getName(), opportunities.getComponent().getClassName());
        // The opportunities container passes the whole Partner as a parcelable extra, checked here
        // by its id.
        assertEquals(1, ((Partner) opportunities.getParcelableExtra("partnerFromSheet")).getId());
    }

    @Test
    public void anArchivedContactShowsNoCount() {
        // Not opened with open, which also waits for the scroll view; only the count is waited for
        // here.
        Intent intent = new Intent(context, ContactInfoActivity.class).putExtra("PARTNER_ID_SHEET", 48);
        activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        waitFor(() -> view(R.id.numberOpportunitiesContactInfo).getVisibility() == View.VISIBLE);
        // The archived partner shows a dash instead of a count.
        assertEquals("-", text(R.id.numberOpportunitiesContactInfo));
    }

    @Test
    public void emptyValuesShowADashAndTheirMessages() {
        open(49);
        assertEquals("Luis Prieto Martín", text(R.id.nameContactInfo));
        assertEquals("-", text(R.id.phoneContactInfo));
        assertEquals("-", text(R.id.webContactInfo));
        assertEquals("-", text(R.id.industryContactInfo));
        // An empty count shows 0, unlike the other empty fields, which show a dash.
        assertEquals("0", text(R.id.numberOpportunitiesContactInfo));

        view(R.id.phoneContactInfo).performClick();
        // Taps on empty fields show toasts instead of starting activities, which the null next
        // activity confirms.
        assertEquals(context.getString(R.string.partner_without_phone), ShadowToast.getTextOfLatestToast());
        view(R.id.containerNumberOpportunitiesContactInfo).performClick();
        assertEquals(context.getString(R.string.partner_without_opportunities), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void messagesInPagesOfTenNewestFirstWithTheirDetail() {
        open(1);
        ((ViewPager) view(R.id.viewPagerContactInfo)).setCurrentItem(1);
        waitFor(() -> messageCount() == 10);
        assertEquals("Firma prevista para final de mes.",
                ((TextView) message(0).findViewById(R.id.content_message_contact)).getText().toString().trim());

        message(9);
        waitFor(() -> messageCount() == 13);   // the empty-bodied one is left out
        messages().scrollBy(0, 10_000);   // the short page was the last: no more requests
        assertEquals(View.GONE, view(R.id.progressbar_messages_contact).getVisibility());

        message(0).performClick();   // by Marta Ruiz, whose avatar the server sends (8 x 8)
        waitFor(() -> view(R.id.author_name_full_message_contact_textview) != null);
        assertEquals("Marta Ruiz", text(R.id.author_name_full_message_contact_textview));
        assertEquals("Firma prevista para final de mes.", text(R.id.content_full_message_contact_textview).trim());
        // The intrinsic width of the shown drawable tells the server's decoded avatar apart from
        // the default icon.
        assertEquals(8, avatarWidth());
        // Matches a year as a whole word of either four or two digits, so the check holds whatever
        // date format the device locale uses.
        assertTrue(text(R.id.date_full_message_contact_textview).matches(".*\\b(2019|19)\\b.*"));

        activity.onBackPressed();   // back to the list, kept as it was
        // Waits for the list to come back with its 13 rows rather than being reloaded from the
        // first page.
        waitFor(() -> messages() != null && messageCount() == 13);
        message(9).performClick();   // by Javier Ochoa, no avatar, with bold text
        waitFor(() -> view(R.id.author_name_full_message_contact_textview) != null);
        assertEquals("Javier Ochoa", text(R.id.author_name_full_message_contact_textview));
        TextView body = (TextView) view(R.id.content_full_message_contact_textview);
        assertEquals("Reunión con Carmen Martínez: quieren tienda en línea.", body.getText().toString().trim());
        // A single StyleSpan shows the HTML body was rendered, with the bold markup kept as a span
        // rather than as tags.
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), StyleSpan.class).length);
        assertEquals(48, avatarWidth());   // the default icon

        activity.onBackPressed();   // a message whose author the server sends as false
        waitFor(() -> messages() != null && messageCount() == 13);
        // Calls the click handler with a message parsed by the app's own Gson, so the false author
        // fields go through the same deserialization as server data.
        messagesFragment().onMessageClick(MyJSONUtils.gson.fromJson("{\"id\": 99, \"body\": \"<p>Aviso</p>\","
                + " \"date\": \"2019-06-01 10:00:00\", \"author_id\": false, \"author_avatar\": false}", MailMessage.class));
        waitFor(() -> view(R.id.author_name_full_message_contact_textview) != null);
        assertEquals(context.getString(R.string.author_not_defined_in_message_of_contact),
                text(R.id.author_name_full_message_contact_textview));
        // The paragraph tags are stripped, leaving only the text.
        assertEquals("Aviso", text(R.id.content_full_message_contact_textview).trim());
    }

    /**
     * Finds the messages fragment among those attached to the activity; returns null until the tab
     * exists.
     */
    private ContactMessagesFragment messagesFragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactMessagesFragment) {
                return (ContactMessagesFragment) f;
            }
        }
        return null;
    }

    private int avatarWidth() {
        return ((ImageView) view(R.id.image_author_full_message_contact)).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void emptyErrorAndRefreshOfTheMessages() {
        open(2);   // a contact without messages
        waitFor(() -> view(R.id.contact_messages_not_found).getVisibility() == View.VISIBLE);

        // open replaces the activity field, so later view lookups go to partner 1's sheet.
        open(1);
        waitFor(() -> messageCount() == 10);
        ContactMessagesFragment fragment = null;
        // Keeps the last ContactMessagesFragment found, whereas messagesFragment returns the
        // first.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            fragment = f instanceof ContactMessagesFragment ? (ContactMessagesFragment) f : fragment;
        }
        // A wrong stored password makes the refresh fail and show the error layout.
        session.setPasswordLogin("wrong");
        fragment.onRefresh();
        View error = view(R.id.errorLayoutContactMessagesList);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The error empties the list as well as showing its message.
        assertEquals(0, messageCount());
        assertEquals(context.getString(R.string.error_warning_loading_contact_messages),
                ((TextView) error.findViewById(R.id.errorLoadData)).getText().toString());

        session.setPasswordLogin(OdooTestServer.PASSWORD);
        // Reload brings back the first page of ten and hides the error.
        error.findViewById(R.id.btReloadData).performClick();
        waitFor(() -> messageCount() == 10);
        assertEquals(View.GONE, error.getVisibility());
        fragment.onRefresh();   // from the first page again, not appended
        waitFor(() -> view(R.id.progressbar_messages_contact).getVisibility() == View.GONE);
        // Still 10, which shows the refresh replaced the rows rather than appending to them.
        assertEquals(10, messageCount());
    }
}
