/*
 * Robolectric tests of the current user's received and sent card lists. exchangeCards() signs up
 * two accounts, gives each a card A, has each send it to the other and leaves BOB logged in, using
 * the app's request classes against the stub server. Every request goes through request(), which
 * waits on an EventBus counter until the app posts a reply, so the steps run strictly in order.
 * The tests then open the lists screen and check its rows, the intents that taps start, what the
 * server recorded and what the stored user holds. The host field is set while signing up, so
 * exchangeCards() must run before any other request is made.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.MyCardsPagerActivity;
import me.brivira.sendeeapp.activity.NoteActivity;
import me.brivira.sendeeapp.activity.ReceivedCardActivity;
import me.brivira.sendeeapp.fragment.ReceivedCardsFragment;
import me.brivira.sendeeapp.fragment.SentCardsFragment;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.BaseRequest;
import me.brivira.sendeeapp.network.request.CreateCardItem;
import me.brivira.sendeeapp.network.request.GetOwnCards;
import me.brivira.sendeeapp.network.request.GetReceivedCards;
import me.brivira.sendeeapp.network.request.GetSentCards;
import me.brivira.sendeeapp.network.request.Login;
import me.brivira.sendeeapp.network.request.SaveImage;
import me.brivira.sendeeapp.network.request.SendCard;
import me.brivira.sendeeapp.network.request.SendEmail;
import me.brivira.sendeeapp.network.request.SetComment;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

/**
 * The received and sent cards: Bob and Ann, two users signed up through the app, send their
 * card A to each other; the tests look at Bob's lists.
 */
public class MyCardsTest extends AppTest {

    private static final String ANN = "ann@example.test";
    private static final String BOB = "bob@example.test";
    /**
     * The screen every request is made from; it is replaced by each sign-up and is null until the
     * first one.
     */
    private AuthPagerActivity host;
    /**
     * This counter is registered with EventBus in exchangeCards(), before any request waits on it.
     */
    private final Replies replies = new Replies();

    @Test
    public void receivedAndSentTabsListTheOtherUserAndCloseGoesHome() {
        exchangeCards();
        // An e-mail send to an address that has no account adds a second entry to the sent list.
        request(new SendEmail(QPApp.getApp().getCurrentUser(), "carol@example.test", "BEGIN:VCARD\r\nEND:VCARD\r\n"));
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        // The received row shows the letter of card A.
        assertEquals("A", letter(row(cards, ReceivedCardsFragment.class, "annlee")));
        assertEquals(1, QPApp.getApp().getCurrentUser().getReceivedCards().size());

        cards.findViewById(R.id.btnSent).performClick();
        // The sent button moves the pager to its second page, index 1.
        assertEquals(1, ((ViewPager) cards.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("A", letter(row(cards, SentCardsFragment.class, "annlee")));
        // an e-mail send is listed by its address and has no card to open
        row(cards, SentCardsFragment.class, "carol@example.test").findViewById(R.id.llSurface).performClick();
        assertNull(nextStarted());
        assertEquals(2, QPApp.getApp().getCurrentUser().getSentCards().size());

        cards.findViewById(R.id.btnClose).performClick();
        // Close opens home with CLEAR_TOP and does not just finish this screen.
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aReceivedCardOpensWithItsFieldsAndANoteIsSavedOnIt() {
        exchangeCards();
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        row(cards, ReceivedCardsFragment.class, "annlee").findViewById(R.id.llSurface).performClick();
        ReceivedCardActivity card = follow(ReceivedCardActivity.class);
        String shown = shown(card.findViewById(R.id.container));
        assertTrue(shown, shown.contains("|annlee|") && shown.contains("|5550100|")
                && shown.contains("|ann@work.test|"));
        // row sizes are scaled points at any density: 18 for a phone number, 11 for its label
        float sp = card.getResources().getDisplayMetrics().scaledDensity;
        // For example, 18 sp at xhdpi is 36 px, with half a pixel allowed either way.
        assertEquals(18 * sp, findText(card.findViewById(R.id.container), text -> text.getText().toString().startsWith("555")).getTextSize(), 0.5);
        assertEquals(11 * sp, findText(card.findViewById(R.id.container), text -> text.getText().toString().startsWith("MOBILE")).getTextSize(), 0.5);

        card.findViewById(R.id.ivNote).performClick();
        // The note screen is started for a result, and the test keeps its intent so the result can
        // be handed back later.
        ShadowActivity.IntentForResult forNote = startedForResult(card, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(NoteActivity.class.getName()));
        NoteActivity note = follow(NoteActivity.class);
        ((EditText) note.findViewById(R.id.etNote)).setText("Met at the fair");
        // Closing the note screen saves the comment on the server first and only then finishes
        // with RESULT_OK.
        note.findViewById(R.id.btnClose).performClick();
        waitFor("note saved", note::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertEquals("Met at the fair", shadowOf(note).getResultIntent().getStringExtra("comment"));
        assertEquals("Met at the fair", server.received(BOB).get(0).recipientComment);
        Card stored = QPApp.getApp().getCurrentUser().getReceivedCards().first();
        assertEquals("Met at the fair", stored.getComment());

        // Robolectric does not pass a result back on its own, so the note's result intent is
        // handed to the card screen here.
        shadowOf(card).receiveResult(forNote.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        assertTrue(noteRowShows(card, "Met at the fair"));
    }

    @Test
    public void aShownReceivedCardFollowsTheStoredCard() {
        exchangeCards();
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        row(cards, ReceivedCardsFragment.class, "annlee").findViewById(R.id.llSurface).performClick();
        ReceivedCardActivity card = follow(ReceivedCardActivity.class);
        // the stored card gets a note while it is shown
        request(new SetComment(QPApp.getApp().getCurrentUser(),
                QPApp.getApp().getCurrentUser().getReceivedCards().first().getId(), "Met at the fair"));
        // The card that is already shown picks up the note without being reopened.
        assertTrue(noteRowShows(card, "Met at the fair"));
    }

    @Test
    public void twoReceivedCardsDeletedTogetherAreBothDeletedOnTheServer() {
        exchangeCards();
        logIn(ANN); // Ann sends her card A once more
        request(new GetOwnCards(QPApp.getApp().getCurrentUser()));
        request(new SendCard(QPApp.getApp().getCurrentUser(), server.account(BOB).userId, QPApp.getApp().getCurrentUser().getCardA()));
        logIn(BOB);
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        // This waits for the first matching row, so that rows() below sees the list already
        // filled.
        row(cards, ReceivedCardsFragment.class, "annlee");
        List<View> rows = rows(cards, ReceivedCardsFragment.class, "annlee");
        assertEquals(2, rows.size());

        // Both deletes are tapped before either reply arrives.
        rows.get(0).findViewById(R.id.btnDelete).performClick();
        rows.get(1).findViewById(R.id.btnDelete).performClick();
        // The wait needs both server flags set and no call still in flight.
        waitFor("both deleted", () -> server.received(BOB).stream().allMatch(transfer -> transfer.deletedByRecipient)
                && inProgressCalls().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000)); // the list handles both replies
        // The spinner is hidden once both replies have been handled.
        assertEquals(View.GONE, fragment(cards, ReceivedCardsFragment.class).getView()
                .findViewById(R.id.progressbarContainer).getVisibility());
    }

    @Test
    public void eachListRedrawsOncePerChangeAndNoMoreOnceClosed() {
        exchangeCards();
        // A controller is used here because it lets the screen be stopped and destroyed later.
        ActivityController<MyCardsPagerActivity> controller = Robolectric.buildActivity(MyCardsPagerActivity.class).setup();
        MyCardsPagerActivity cards = controller.get();
        row(cards, ReceivedCardsFragment.class, "annlee");
        row(cards, SentCardsFragment.class, "annlee");
        // both lists are refreshed once more while they are shown
        request(new GetReceivedCards(QPApp.getApp().getCurrentUser()));
        request(new GetSentCards(QPApp.getApp().getCurrentUser()));
        // Idling 1100 ms lets work that those refreshes delayed finish before counting starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int[] redraws = new int[1];
        RecyclerView.AdapterDataObserver counter = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        };
        // One counter is shared by both adapters, so the total sums both lists.
        for (Class<? extends Fragment> tab : Arrays.asList(ReceivedCardsFragment.class, SentCardsFragment.class)) {
            ((RecyclerView) fragment(cards, tab).getView().findViewById(R.id.list)).getAdapter().registerAdapterDataObserver(counter);
        }

        request(new GetReceivedCards(QPApp.getApp().getCurrentUser())); // the stored lists change
        // One refresh of the received cards is expected to redraw each of the two lists once.
        assertEquals(2, redraws[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        controller.pause().stop().destroy();
        redraws[0] = 0;
        request(new GetReceivedCards(QPApp.getApp().getCurrentUser()));
        // Once the screen is destroyed, a further refresh must not reach either adapter.
        assertEquals(0, redraws[0]);
    }

    @Test
    public void deletingAReceivedAndASentCardRemovesThemOnTheServerAndFromTheLists() {
        exchangeCards();
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        row(cards, ReceivedCardsFragment.class, "annlee").findViewById(R.id.btnDelete).performClick();
        // The server's flag and the row's removal are checked together, since the list updates
        // after the reply.
        waitFor("received card deleted", () -> server.received(BOB).get(0).deletedByRecipient
                && findRow(cards, ReceivedCardsFragment.class, "annlee") == null);
        assertTrue(QPApp.getApp().getCurrentUser().getReceivedCards().isEmpty());

        cards.findViewById(R.id.btnSent).performClick();
        row(cards, SentCardsFragment.class, "annlee").findViewById(R.id.btnDelete).performClick();
        waitFor("sent card deleted", () -> server.sent(BOB).get(0).deletedBySender
                && findRow(cards, SentCardsFragment.class, "annlee") == null);
        assertTrue(QPApp.getApp().getCurrentUser().getSentCards().isEmpty());
        assertFalse(server.received(ANN).get(0).deletedByRecipient); // Ann keeps what Bob sent her
    }

    @Test
    public void aSentCardDeleteThatFailsHidesTheSpinnerAndKeepsTheRow() throws Exception {
        exchangeCards();
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        cards.findViewById(R.id.btnSent).performClick();
        View sent = row(cards, SentCardsFragment.class, "annlee");
        server.stop();
        // Pointing the property at a loopback port where the stopped server no longer listens
        // makes the delete unable to reach a server.
        System.setProperty("sendee.server.url", "http://127.0.0.1:1/");
        sent.findViewById(R.id.btnDelete).performClick();
        View progress = fragment(cards, SentCardsFragment.class).getView().findViewById(R.id.progressbarContainer);
        // The spinner shows first, then the error text appears, and only then is the spinner
        // checked as hidden.
        waitFor("request sent", () -> progress.getVisibility() == View.VISIBLE);
        waitFor("error shown", () -> texts(cards.getWindow().getDecorView())
                .contains(cards.getString(R.string.something_went_wrong)));
        assertEquals(View.GONE, progress.getVisibility());
        // After the failure, both the row and the stored sent card are kept.
        assertNotNull(findRow(cards, SentCardsFragment.class, "annlee"));
        assertEquals(1, QPApp.getApp().getCurrentUser().getSentCards().size());
    }

    @Test
    public void saveToContactsHandsTheEditorTheCardAndItsResultMarksTheCardSaved() {
        exchangeCards();
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        row(cards, ReceivedCardsFragment.class, "annlee").findViewById(R.id.btnSave).performClick();
        ShadowActivity.IntentForResult editor = startedForResult(cards, intent -> intent.getAction() != null);
        // The editor is expected under request code 187.
        assertEquals(187, editor.requestCode);
        assertEquals(Intent.ACTION_INSERT, editor.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.intent.getData());
        // The contact name is the first and last name joined by a space.
        assertEquals("Ann Lee", editor.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        List<String> data = new ArrayList<>();
        for (ContentValues values : editor.intent.<ContentValues>getParcelableArrayListExtra(
                ContactsContract.Intents.Insert.DATA)) {
            // String.valueOf turns a missing value into "null", and trim drops padding before the
            // comparison.
            data.add(values.getAsString(ContactsContract.Data.MIMETYPE) + "=" + String.valueOf(values.getAsString(ContactsContract.Data.DATA1)).trim());
        }
        assertTrue(data.toString(), data.contains(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "=555 0100"));
        assertTrue(data.toString(), data.contains(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "=ann@work.test"));
        // The card is not marked saved before the contacts app answers.
        assertFalse(QPApp.getApp().getCurrentUser().getReceivedCards().first().isSaved());

        // the contacts app saves the contact and answers with its uri
        contactsAppSaves(cards, editor.intent);
        assertTrue(QPApp.getApp().getCurrentUser().getReceivedCards().first().isSaved());
    }

    @Test
    public void theContactsResultReachesAScreenRecreatedMeanwhile() {
        exchangeCards();
        MyCardsPagerActivity cards = launch(MyCardsPagerActivity.class);
        row(cards, ReceivedCardsFragment.class, "annlee").findViewById(R.id.btnSave).performClick();
        ShadowActivity.IntentForResult editor = startedForResult(cards, intent -> intent.getAction() != null);

        // the system recreates the screen while the contacts app is open
        MyCardsPagerActivity recreated = recreate();
        // The result is handed to the new screen instance, and it must still mark the card saved.
        contactsAppSaves(recreated, editor.intent);
        assertTrue(QPApp.getApp().getCurrentUser().getReceivedCards().first().isSaved());
    }


    /**
     * Bob and Ann sign up and fill card A (Ann also sets a photo); Bob sends his card to Ann, then
     * Ann logs in and sends hers to Bob; Bob logs in again and is the current user.
     */
    private void exchangeCards() {
        // The counter must be listening before the first request waits on it.
        EventBus.getDefault().register(replies);
        User bob = signUpWithCardA(BOB, "Bob", "Stone", "555 0200", "bob@work.test");
        User ann = signUpWithCardA(ANN, "Ann", "Lee", "555 0100", "ann@work.test");
        // Only the second account gets a profile photo.
        request(new SaveImage(ann, jpeg()));
        logIn(BOB);
        // Own cards are fetched first so that getCardA() has the card to send.
        request(new GetOwnCards(QPApp.getApp().getCurrentUser()));
        request(new SendCard(QPApp.getApp().getCurrentUser(), ann.getUserId(), QPApp.getApp().getCurrentUser().getCardA()));
        logIn(ANN);
        request(new GetOwnCards(QPApp.getApp().getCurrentUser()));
        request(new SendCard(QPApp.getApp().getCurrentUser(), bob.getUserId(), QPApp.getApp().getCurrentUser().getCardA()));
        logIn(BOB);
    }

    private User signUpWithCardA(String email, String first, String last, String phone, String mail) {
        // The password here matches the one logIn() sends.
        User user = signUp(email, "secret1");
        nameForm(first, last);
        // A fresh screen hosts the requests for this account.
        host = launch(AuthPagerActivity.class);
        ArrayList<CardItem> items = new ArrayList<>();
        items.add(item(CardFieldSubType.MOBILE, phone));
        items.add(item(CardFieldSubType.WORK_EMAIL, mail));
        // One request adds both items, each marked as part of card A.
        request(new CreateCardItem(user, items));
        return user;
    }

    private static CardItem item(CardFieldSubType type, String value) {
        CardItem item = new CardItem(0, type.getId(), value);
        // Without this mark the item would not belong to card A.
        item.setExistInCardA(true);
        return item;
    }

    private void logIn(String email) {
        // request() waits for the log-in reply; the loop below then drops every screen the log-in
        // opened.
        request(new Login(email, "secret1", "push-" + email));
        while (nextStarted() != null) {
            // drop the screens the log-in page opened
        }
    }

    /** Sends the request as a screen of the app does and waits until the app has handled its reply. */
    private void request(BaseRequest<?> request) {
        // Any reply, success or failure, raises the count, so a failing request also ends the
        // wait.
        int before = replies.count;
        request.makeRequest(host);
        waitFor(request.getClass().getSimpleName(), () -> replies.count > before);
    }

    /** Counts the replies that the app's requests post once they have handled them. */
    public static class Replies {
        /**
         * Raised once per reply event, through either subscriber method.
         */
        int count;

        @Subscribe
        public void on(EventBusResponse<?> reply) {
            count++;
        }

        @Subscribe
        public void on(EventBusFailure<?> failure) {
            count++;
        }
    }

    private static String jpeg() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A 40 × 40 RGB image, encoded as JPEG and then as MIME base64 text for the photo
            // request.
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
            return Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the app has started for a result and the test waits for, once it is started. */
    private ShadowActivity.IntentForResult startedForResult(Activity activity, Predicate<Intent> which) {
        // A one-slot array lets the lambda hand out the match it found.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor("a screen started for a result", () -> {
            ShadowActivity.IntentForResult next;
            // Every for-result intent is drained; the last one that matches is kept.
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (which.test(next.intent)) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Scrolls the shown card down to its note row and tells whether the row shows the note. */
    private boolean noteRowShows(ReceivedCardActivity card, String note) {
        RecyclerView list = card.findViewById(R.id.list);
        // The list lays out only rows in view, so the last row is scrolled in before its text is
        // searched.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        return texts(list).contains(note);
    }

    private static Fragment fragment(MyCardsPagerActivity cards, Class<? extends Fragment> type) {
        // This returns the first attached fragment of that type, or null if none is attached.
        for (Fragment fragment : cards.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private static String letter(View row) {
        return ((TextView) row.findViewById(R.id.tvLetter)).getText().toString();
    }

    /** Waits for the list of the given tab to show a row with that text, and returns the row. */
    private View row(MyCardsPagerActivity cards, Class<? extends Fragment> tab, String text) {
        View[] row = new View[1];
        // The lookup repeats on each poll until a row with that text shows up.
        waitFor("row " + text, () -> (row[0] = findRow(cards, tab, text)) != null);
        return row[0];
    }

    /** The contacts app saves the contact it was handed and answers the screen with its uri. */
    private void contactsAppSaves(Activity screen, Intent editor) {
        // Registering the SavedContacts provider under the contacts authority lets the app's
        // lookup of the returned uri succeed.
        Robolectric.setupContentProvider(SavedContacts.class, ContactsContract.AUTHORITY);
        shadowOf(screen).receiveResult(editor, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        idle();
    }

    private static View findRow(MyCardsPagerActivity cards, Class<? extends Fragment> tab, String text) {
        List<View> rows = rows(cards, tab, text);
        // Returns the first matching row, or null when none is shown.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The shown rows of the tab's list that show the text, in list order. */
    private static List<View> rows(MyCardsPagerActivity cards, Class<? extends Fragment> tab, String text) {
        // Only the child views currently attached to the list are searched.
        ViewGroup list = fragment(cards, tab).getView().findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The text must match a whole bar-enclosed entry, so "annlee" does not match inside a
            // longer text.
            if (shown(list.getChildAt(i)).contains("|" + text + "|")) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }
}
