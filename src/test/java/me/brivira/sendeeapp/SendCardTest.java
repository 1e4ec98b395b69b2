/*
 * Checks the card selector's send flows against the in-process StubServer. member() signs a user
 * up and creates card items, and optionally a photo, through the app's own requests; openSelector
 * launches CardSelectorActivity with the given extras and, in the e-mail flow, types the address
 * first; send() holds the send image long enough to trigger a send. Results are read from the
 * server's outbox of mails, its received transfers and pushes, and from the texts the selector
 * shows. member, view, send, shows and find are static so other tests such as PushTest reuse them.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import me.brivira.sendeeapp.activity.CardSelectorActivity;
import me.brivira.sendeeapp.activity.CardsSettingsActivity;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.CreateCardItem;
import me.brivira.sendeeapp.network.request.SaveImage;
import me.brivira.sendeeapp.network.request.SendEmail;
import me.brivira.sendeeapp.widget.FontTextView;
import stubs.server.StubServer;

/**
 * Sending an own card: by e-mail (send_type 1) and to a scanned user (send_type 2), through the
 * card selector screen, against the in-process server.
 */
public class SendCardTest extends AppTest {

    @Test
    public void emailSendsTheVCardOfCardAWithThePhoto() {
        // A photo is requested here, so the vCard must carry a PHOTO entry.
        member("ann@example.com", "Ann", "Archer", true);

        // An empty extras intent selects the e-mail flow, which needs the typed address.
        CardSelectorActivity selector = openSelector(new Intent(), "bob@example.com");
        send(selector);

        waitFor("the e-mail", () -> server.outbox().size() == 1);
        StubServer.Mail mail = server.outbox().get(0);
        assertEquals("ann@example.com", mail.from);
        assertEquals("bob@example.com", mail.to);
        // The vCard is passed as the failure message, so a failing check prints the whole card.
        assertTrue(mail.vcf, mail.vcf.contains("FN:Ann Archer"));
        assertTrue(mail.vcf, mail.vcf.contains("\nN:Archer;Ann"));
        assertTrue(mail.vcf, mail.vcf.contains("ann.work@example.com"));
        assertTrue(mail.vcf, mail.vcf.contains("+1 555 0100"));
        // The address item was stored as street, city, postcode, region, country, but the vCard
        // lists street;city;region;postcode;country, e.g. "1 Main St;Springfield;IL;12345;US".
        assertTrue(mail.vcf, mail.vcf.contains("1 Main St;Springfield;IL;12345;US"));
        assertTrue(mail.vcf, mail.vcf.contains("PHOTO;ENCODING=B;TYPE=JPEG:/9j/")); // the JPEG's base64

        // Polling the CARD_SENT preference waits until the send finished before the home intent is
        // checked.
        waitFor("home", () -> PreferencesManager.getPreferences(selector)
                .getBoolean(PreferencesManager.PreferenceKey.CARD_SENT.toString(), false));
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to the existing home screen instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void emailWhosePhotoCannotBeFetchedShowsTheError() {
        member("ann@example.com", "Ann", "Archer", true);
        CardSelectorActivity selector = openSelector(new Intent(), "bob@example.com");
        // Stopped only after the selector has loaded the own cards, so the failure hits the send
        // and its photo fetch.
        server.stop(); // the network is gone

        send(selector);

        waitFor("the message", () -> shows(selector, R.string.something_went_wrong));
    }

    @Test
    public void emailOfAUserWithoutPhotoGoesOutWithoutPhotoAndTheNextSendHasThePhoneAgain() {
        member("ann@example.com", "Ann", "Archer", false);

        CardSelectorActivity selector = openSelector(new Intent(), "bob@example.com");
        // Turns the phone toggle off for this send only.
        view(selector, R.id.ivQuickPhone).performClick();
        send(selector);

        waitFor("the e-mail", () -> server.outbox().size() == 1);
        assertTrue(server.outbox().get(0).vcf.contains("FN:Ann Archer"));
        assertFalse(server.outbox().get(0).vcf.contains("PHOTO"));
        assertFalse(server.outbox().get(0).vcf.contains("+1 555 0100"));

        // the quick toggles of a new send start on again
        send(openSelector(new Intent(), "bob@example.com"));
        waitFor("the second e-mail", () -> server.outbox().size() == 2);
        assertTrue(server.outbox().get(1).vcf.contains("+1 555 0100"));
    }

    @Test
    public void emailNamesTheSenderByTheNameItemsTheCardHolds() {
        // a last name alone: the card's first-name item is empty
        member("ann@example.com", "", "Archer", false);
        send(openSelector(new Intent(), "bob@example.com"));
        waitFor("the e-mail", () -> server.outbox().size() == 1);
        // With an empty first-name item, FN holds the last name alone.
        assertTrue(server.outbox().get(0).vcf, server.outbox().get(0).vcf.contains("FN:Archer"));

        // names in the second name group only
        User cy = member("cy@example.com", null, null, false);
        ArrayList<CardItem> names = new ArrayList<>();
        names.add(item(6, "Cy"));
        names.add(item(11, "Cole"));
        new CreateCardItem(cy, names).makeRequest(null);
        // Two items from member() plus the two names added here give the expected count of 4.
        waitFor("the names", () -> server.account("cy@example.com").items.size() == 4);
        send(openSelector(new Intent(), "bob@example.com"));
        waitFor("the second e-mail", () -> server.outbox().size() == 2);
        // The N line puts the last name before the first, e.g. "Cole;Cy".
        assertTrue(server.outbox().get(1).vcf, server.outbox().get(1).vcf.contains("\nN:Cole;Cy"));
    }

    @Test
    public void twoEmailsSentTogetherBothGoOut() {
        User ann = member("ann@example.com", "Ann", "Archer", false);
        // Both requests are fired back to back without waiting, so the second starts while the
        // first runs.
        new SendEmail(ann, "bob@example.com", "BEGIN:VCARD\nEND:VCARD").makeRequest(null);
        new SendEmail(ann, "cy@example.com", "BEGIN:VCARD\nEND:VCARD").makeRequest(null);

        waitFor("both e-mails", () -> server.outbox().size() == 2);
        // Compared as sets because the two mails may arrive in either order.
        assertEquals(java.util.Set.of("bob@example.com", "cy@example.com"),
                java.util.Set.of(server.outbox().get(0).to, server.outbox().get(1).to));
    }

    @Test
    public void emailIsRefusedForABadAddressAndForACardWithNothingVisible() {
        member("ann@example.com", null, null, false); // only the e-mail and the phone
        // "bob@example" is refused with wrong_email_format and nothing is sent.
        CardSelectorActivity selector = openSelector(new Intent(), "bob@example");
        send(selector);
        assertTrue(shows(selector, R.string.wrong_email_format));

        // With a valid address, but the e-mail and phone toggles both off, nothing visible is
        // left, so select_data is shown.
        typeAddress(selector, "bob@example.com");
        view(selector, R.id.ivQuickMail).performClick();
        view(selector, R.id.ivQuickPhone).performClick();
        send(selector);
        assertTrue(shows(selector, R.string.select_data));

        // Idling lets any pending send run before the outbox is checked.
        idle();
        assertTrue(server.outbox().isEmpty());
    }

    @Test
    public void aHoldThatIsCancelledSendsNothing() {
        member("ann@example.com", null, null, false);
        CardSelectorActivity selector = openSelector(new Intent(), "bob@example");
        View text = view(selector, R.id.ivSelectedText);
        // A press that is cancelled before the hold time passes must not trigger the send.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With the invalid address a send would have shown wrong_email_format, so its absence
        // proves no send was checked.
        assertFalse("the send was checked", shows(selector, R.string.wrong_email_format));
    }

    @Test
    public void aUserWithoutCardsIsSentToTheCardEditor() {
        // signUp alone creates no card items, which leads to the cards_empty message.
        signUp("ann@example.com", "secret12");
        CardSelectorActivity selector = openSelector(new Intent(), "bob@example.com");
        send(selector);

        // The action is found by its visible edit_cards text in the whole window, as shown with
        // the cards_empty message.
        View action = find(selector.getWindow().getDecorView(),
                selector.getString(R.string.edit_cards));
        assertNotNull("no cards_empty message with its action", action);
        assertTrue(shows(selector, R.string.cards_empty));
        action.performClick();
        Intent next = nextStarted();
        assertEquals(CardsSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.outbox().isEmpty());
    }

    @Test
    public void cardGoesToAScannedUserWithAPushForThem() {
        User bob = member("bob@example.com", "Bob", "Baker", false);
        User ann = member("ann@example.com", "Ann", "Archer", false);

        // The send_type 2 extras carry Bob's id and his server secret, as a scan would.
        CardSelectorActivity selector = openSelector(scanned(bob.getUserId(),
                server.account("bob@example.com").secretNumber), null);
        FontTextView name = (FontTextView) view(selector, R.id.tvName);
        // The name is loaded from the server, so the test waits until it shows before sending.
        waitFor("the scanned user", () -> "Bob Baker".equals(name.getText().toString()));
        send(selector);

        waitFor("the card at Bob's", () -> server.received("bob@example.com").size() == 1);
        StubServer.Transfer transfer = server.received("bob@example.com").get(0);
        assertEquals(ann.getUserId(), transfer.fromUserId);
        assertEquals("A", transfer.letter);
        assertEquals(5, transfer.items.size());
        List<java.util.Map<String, String>> pushes = server.pushes(server.account("bob@example.com").pushId);
        assertEquals(1, pushes.size());
        // The push names the transfer's card id as a string and the sender's first name.
        assertEquals(String.valueOf(transfer.cardId), pushes.get(0).get("cardId"));
        assertEquals("Ann", pushes.get(0).get("firstName"));
        waitFor("the screen to close", selector::isFinishing);
    }

    @Test
    public void anOutdatedScanTellsTheUserDoesNotExist() {
        User bob = member("bob@example.com", "Bob", "Baker", false);
        member("ann@example.com", "Ann", "Archer", false);

        CardSelectorActivity selector = openSelector(scanned(bob.getUserId(),
                server.account("bob@example.com").secretNumber + 1), null);
        waitFor("the message", () -> shows(selector, R.string.user_not_exist));
        // Pressing the message's OK closes the selector without sending.
        find(selector.getWindow().getDecorView(), selector.getString(R.string.ok)).performClick();
        assertTrue(selector.isFinishing());
        assertTrue(server.received("bob@example.com").isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Signs a user up and gives card A an e-mail and a mobile number and, when a first name is
     * given, the name (through the first-run name form) and a home address and, if asked, a photo;
     * the user stays the app's current one.
     */
    static User member(AppTest test, String email, String first, String last, boolean photo) {
        // Every member uses the same password; the new user is returned for later requests.
        User user = test.signUp(email, "secret12");
        ArrayList<CardItem> items = new ArrayList<>();
        items.add(item(60, email.replace("@", ".work@")));
        items.add(item(35, "+1 555 0100"));
        if (first != null) {
            test.nameForm(first, last);
            items.add(item(80, "1 Main St%%Springfield%%12345%%IL%%US")); // a home address
        }
        // The target count is taken before the request: the items the server already holds after
        // sign-up and the name form, plus the ones sent here.
        int count = test.server.account(email).items.size() + items.size();
        new CreateCardItem(user, items).makeRequest(null);
        if (photo) {
            // The photo is uploaded as base64 JPEG text from jpeg().
            new SaveImage(user, jpeg()).makeRequest(null);
        }
        // With a photo, the wait also needs the user's 500 px image URL to be set, so the upload
        // must finish too.
        test.waitFor("the card of " + email, () -> test.server.account(email).items.size() == count
                && (!photo || user.getImage500Url() != null));
        return user;
    }

    private User member(String email, String first, String last, boolean photo) {
        return member(this, email, first, last, photo);
    }

    private static CardItem item(int dataType, String value) {
        CardItem item = new CardItem();
        item.setDataType(dataType);
        item.setValue(value);
        // Every item is put on card A, the card the tests send.
        item.setExistInCardA(true);
        return item;
    }

    private static String jpeg() {
        try {
            // A 40 by 40 RGB image starts all black; only its being a valid JPEG matters.
            BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            // The MIME encoder breaks the base64 text into lines.
            return Base64.getMimeEncoder().encodeToString(out.toByteArray());
        } catch (java.io.IOException e) {
            // ImageIO's checked IOException is rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** The extras QRScannerActivity hands on for an accepted code. */
    private static Intent scanned(long userId, long secretNumber) {
        return new Intent().putExtra("send_type", 2).putExtra("secret_number", secretNumber)
                .putExtra("user_id", userId);
    }

    /**
     * Opens the card selector with the given extras; in the e-mail flow the address is typed
     * first, since the selector shows only then. Returns once the own cards have arrived.
     */
    private CardSelectorActivity openSelector(Intent extras, String address) {
        // An explicit component plus the copied extras, so the same helper serves the e-mail and
        // scanned flows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardSelectorActivity.class)
                .putExtras(extras);
        CardSelectorActivity selector = launch(CardSelectorActivity.class, intent);
        if (address != null) {
            typeAddress(selector, address);
        }
        View cardSelector = view(selector, R.id.cardSelector);
        // Returns only once the own cards are visible, so callers can send at once.
        waitFor("own cards", () -> cardSelector.getVisibility() == View.VISIBLE);
        return selector;
    }

    static View view(Activity activity, int id) {
        // The selector's views live inside the fragment with id R.id.fragment, so lookups go
        // through its view; the cast requires a FragmentActivity.
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment).getView().findViewById(id);
    }

    private void typeAddress(CardSelectorActivity selector, String address) {
        // The address field carries the id etCurrentPassword; IME_ACTION_DONE submits it, and idle
        // runs the work that follows.
        TextView email = (TextView) view(selector, R.id.etCurrentPassword);
        email.setText(address);
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Holds the card selector's "send" image, as a user does to send the chosen card. */
    static void send(Activity selector) {
        View text = view(selector, R.id.ivSelectedText);
        // Only ACTION_DOWN is dispatched with no ACTION_UP, and the looper is advanced 1100 ms so
        // the press counts as held.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static boolean shows(Activity activity, int text) {
        // True only when a shown view in the window has exactly the resource's text.
        return find(activity.getWindow().getDecorView(), activity.getString(text)) != null;
    }

    static View find(View view, String text) {
        // contentEquals compares the text as a CharSequence, and isShown also requires every
        // ancestor to be visible, so hidden views with the same text do not count.
        return findText(view, shown -> text.contentEquals(shown.getText()) && shown.isShown());
    }
}
