/*
 * Drives the app's push path end to end against the in-process StubServer. A helper signs up Ann
 * and Bob, has Ann send card A to Bob and makes Bob the app's user, and each test then feeds the
 * push map the server recorded for Bob into MessagingService.onMessageReceived. With no screen
 * open the push posts a notification whose content intent relaunches ThemeLoaderActivity; with a
 * screen open it starts CardSelectorActivity at once. The tests then work the reply screen's
 * photo, note, send, save and later actions. The ann and bob fields are set only by
 * annSendsCardAToBob, so each test calls it first, and results are read back from Robolectric
 * shadows, Realm and the stub server.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.realm.Realm;
import me.brivira.sendeeapp.activity.CardSelectorActivity;
import me.brivira.sendeeapp.activity.NoteActivity;
import me.brivira.sendeeapp.activity.ReceivedCardActivity;
import me.brivira.sendeeapp.activity.SettingsActivity;
import me.brivira.sendeeapp.activity.ThemeLoaderActivity;
import me.brivira.sendeeapp.firebase.MessagingService;
import me.brivira.sendeeapp.firebase.NotificationHelper;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.PushReceivedCard;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.GetOwnCards;
import me.brivira.sendeeapp.network.request.SendCard;
import stubs.server.StubServer;

/**
 * Receiving a card by push (as FCM would hand it over) and the reply flow it opens (send_type 3):
 * show the sender's card, note, reply, save to contacts, later.
 */
public class PushTest extends AppTest {

    /**
     * Reassigned in every test by annSendsCardAToBob: ann is the sender of the pushed card, bob
     * its recipient.
     */
    private User ann;
    private User bob;

    @Test
    public void aPushedCardNotifiesAndItsTapLeadsToTheReplyWhichReachesTheSender() {
        // The id is the one the server gave Bob's received transfer, so it can be matched against
        // intent extras and Realm.
        long cardId = annSendsCardAToBob();

        // FCM delivers the push kept for Bob's push id while no screen of the app is open
        receive(server.pushes(server.account("bob@example.com").pushId).get(0));
        // The shadow's notification list is copied, so later notifications do not change what this
        // test inspects.
        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(NotificationHelper.CH_ID_API, notification.getChannelId());
        // The sender's full name is joined directly to the card_received string with no separator,
        // e.g. "Ann Archer" followed by that resource's text.
        assertEquals("Ann Archer" + getString(R.string.card_received),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap starts the app, which opens the reply screen over its destination
        ThemeLoaderActivity start = launch(ThemeLoaderActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent());
        // The start screen asks for permissions first; until they are granted it does not go on to
        // its next screen.
        grantRequestedPermissions(start);
        // A one-slot array, because the polling lambda can only capture effectively final locals
        // but must keep the found intent.
        Intent[] reply = new Intent[1];
        waitFor("the reply screen", () -> {
            // Each nextStarted call consumes one started intent, so intents for other screens,
            // such as the start screen's destination, are skipped until the selector appears.
            Intent next = nextStarted();
            if (next != null && next.getComponent().getClassName().equals(CardSelectorActivity.class.getName())) {
                reply[0] = next;
            }
            return reply[0] != null;
        });
        // send_type 3 selects the reply flow; card_id and user_id name Ann's card and Ann, so the
        // reply can be routed back to her.
        assertEquals(3, reply[0].getIntExtra("send_type", 0));
        assertEquals(cardId, reply[0].getLongExtra("card_id", 0));
        assertEquals(ann.getUserId(), reply[0].getLongExtra("user_id", 0));

        // openReply returns only once both the sender panel and Bob's own cards are visible.
        CardSelectorActivity selector = openReply(reply[0]);
        assertEquals("Ann Archer", ((TextView) SendCardTest.view(selector, R.id.tvName)).getText().toString());
        // A fresh default Realm instance reads what the push path stored: the card must exist
        // locally, be flagged received and carry Ann's work e-mail, which member() derives from
        // her address.
        Card received = Realm.getDefaultInstance().where(Card.class).equalTo("cardId", cardId).findFirst();
        assertNotNull(received);
        assertTrue(received.isReceived());
        assertEquals("ann.work@example.com", received.getFirstItem(me.brivira.sendeeapp.model.CardFieldMainType.EMAIL).getValue());

        // the sender's photo opens the received card, the note icon the note screen
        SendCardTest.view(selector, R.id.ivImage).performClick();
        // The photo starts its screen directly, while the note screen is started for a result, so
        // it is read through lastForResult instead.
        assertOpened(ReceivedCardActivity.class, cardId, nextStarted());
        SendCardTest.view(selector, R.id.ivNote).performClick();
        assertOpened(NoteActivity.class, cardId, lastForResult(selector).intent);

        // Bob answers with his card A
        SendCardTest.send(selector);
        // Polled because the send runs asynchronously; exactly one transfer must reach Ann.
        waitFor("Bob's card at Ann's", () -> server.received("ann@example.com").size() == 1);
        StubServer.Transfer answer = server.received("ann@example.com").get(0);
        assertEquals(bob.getUserId(), answer.fromUserId);
        // replyTo ties the answer to Ann's original card id, and Bob's received transfer is then
        // flagged replied.
        assertEquals(cardId, answer.replyTo);
        assertTrue(server.received("bob@example.com").get(0).replied);
        View save = SendCardTest.view(selector, R.id.ivSave);
        // The save and later buttons appear only after the reply went through.
        waitFor("save and later", () -> save.getVisibility() == View.VISIBLE);

        // saving opens the contacts editor; its result marks the stored card saved
        save.performClick();
        ShadowActivity.IntentForResult[] editor = new ShadowActivity.IntentForResult[1];
        // The assignment inside the lambda keeps the request once it exists; lastForResult also
        // drops the earlier permission request.
        waitFor("the contacts editor", () -> (editor[0] = lastForResult(selector)) != null);
        assertEquals(Intent.ACTION_INSERT, editor[0].intent.getAction());
        assertEquals(187, editor[0].requestCode);
        assertEquals("Ann Archer", editor[0].intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // Picks the first data row whose MIME type is the structured postal one; get() throws if
        // no address row is present, which fails the test.
        ContentValues address = editor[0].intent.<ContentValues>getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA)
                .stream().filter(row -> StructuredPostal.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE)))
                .findFirst().get();
        // member() stored the address as "1 Main St%%Springfield%%12345%%IL%%US", so the street,
        // postcode and region come from its first, third and fourth parts.
        assertEquals("1 Main St", address.getAsString(StructuredPostal.STREET));
        assertEquals("12345", address.getAsString(StructuredPostal.POSTCODE));
        assertEquals("IL", address.getAsString(StructuredPostal.REGION));
        assertEquals(StructuredPostal.TYPE_HOME, (int) address.getAsInteger(StructuredPostal.TYPE));
        // SavedContacts is registered under the contacts authority before the result arrives, so
        // contacts lookups made while the result is handled reach it.
        Robolectric.setupContentProvider(SavedContacts.class, ContactsContract.AUTHORITY);
        // The editor's result is RESULT_OK with a contact URI ending in id 7, as the system would
        // return for a newly inserted contact.
        shadowOf(selector).receiveResult(editor[0].intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        // Read again from Realm: handling the result must mark the stored card saved and close the
        // reply screen.
        assertTrue(Realm.getDefaultInstance().where(Card.class).equalTo("cardId", cardId).findFirst().isSaved());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void eachOfTwoNotifiedCardsOpensItsOwnCard() {
        long first = annSendsCardAToBob();
        String pushId = server.account("bob@example.com").pushId;
        // the app drops a request while the same one runs, so Ann's second send goes once her first is answered
        waitFor("the second push", () -> {
            new SendCard(ann, bob.getUserId(), ann.getCardA()).makeRequest(null);
            return server.pushes(pushId).size() > 1;
        });
        // Both pushes arrive with no screen open, so each one posts its own notification.
        receive(server.pushes(pushId).get(0));
        receive(server.pushes(pushId).get(1));

        // Collected into a set: if both notifications carried the same card id, the set would hold
        // one element and the comparison would fail.
        Set<Long> opened = new HashSet<>();
        for (Notification notification : notifications()) {
            // Each content intent carries a PushReceivedCard under "card_received", and its
            // received card id decides which card the tap opens.
            opened.add(((PushReceivedCard) shadowOf(notification.contentIntent).getSavedIntent()
                    .getSerializableExtra("card_received")).getReceivedCardId());
        }
        // The second id is taken from Bob's second received transfer on the server.
        assertEquals(Set.of(first, server.received("bob@example.com").get(1).cardId), opened);
    }

    @Test
    public void aPushWhileAScreenIsOpenOpensTheReplyThereAndLaterClosesIt() {
        long cardId = annSendsCardAToBob();
        // An open screen switches the push from a notification to starting the reply screen
        // directly.
        launch(SettingsActivity.class);

        receive(server.pushes(server.account("bob@example.com").pushId).get(0));
        assertTrue(notifications().isEmpty());
        Intent reply = nextStarted();
        assertNotNull("no reply screen", reply);
        assertEquals(CardSelectorActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(cardId, reply.getLongExtra("card_id", 0));

        CardSelectorActivity selector = openReply(reply);
        // "Later" closes the reply screen without sending anything, so Ann's inbox on the server
        // stays empty.
        SendCardTest.view(selector, R.id.ivLater).performClick();
        assertTrue(selector.isFinishing());
        assertTrue(server.received("ann@example.com").isEmpty());
    }

    @Test
    public void aReplyToACardGoneFromTheListKeepsItsPhotoAndNoteHarmless() {
        annSendsCardAToBob();
        // Flagging the stub transfer makes the server treat Bob's received card as already deleted
        // by him.
        server.received("bob@example.com").get(0).deletedByRecipient = true; // Bob deleted it elsewhere
        launch(SettingsActivity.class);
        receive(server.pushes(server.account("bob@example.com").pushId).get(0));
        CardSelectorActivity selector = openReply(nextStarted());

        SendCardTest.view(selector, R.id.ivImage).performClick();
        // With the card gone, the photo tap must start no screen rather than open a missing card.
        assertNull(nextStarted());
        SendCardTest.view(selector, R.id.ivNote).performClick();
        ShadowActivity.IntentForResult forNote = lastForResult(selector);
        // The note intent is launched for real, so the note screen's own save and close path runs.
        NoteActivity note = launch(NoteActivity.class, forNote.intent);
        ((EditText) note.findViewById(R.id.etNote)).setText("Met at the fair");
        note.findViewById(R.id.btnClose).performClick();
        waitFor("the note screen closed", note::isFinishing);
        // The note's result code and intent are handed back to the selector as the system would
        // deliver them.
        shadowOf(selector).receiveResult(forNote.intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        idle();
        // The selector must survive the note's result even though the card it belongs to is gone.
        assertFalse(selector.isFinishing());
    }

    @Test
    public void testPushesAndPushesWithoutASignedInUserShowNothing() {
        annSendsCardAToBob();
        // Copied into a new map so the added key leaves the push the server stores unchanged.
        Map<String, String> push = new HashMap<>(server.pushes(server.account("bob@example.com").pushId).get(0));
        // A push flagged test=true must be ignored and must not produce a notification.
        push.put("test", "true");
        receive(push);
        assertTrue(notifications().isEmpty());

        // signed out, as the app does when the session ends
        QPApp.getApp().setUser(null);
        // Both the in-memory user and the stored CURRENT_USER_ID are cleared; commit writes
        // synchronously, so the next push sees the signed-out state.
        PreferencesManager.getEditor(RuntimeEnvironment.getApplication())
                .remove(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString()).commit();
        receive(server.pushes(server.account("bob@example.com").pushId).get(0));
        assertTrue(notifications().isEmpty());
        // Without a user the push must neither notify nor open a screen.
        assertNull(nextStarted());
    }

    // ------------------------------------------------------------------ helpers

    /** Ann sends her card A to Bob; Bob is the app's user afterwards. Returns the card's id. */
    private long annSendsCardAToBob() {
        // Bob is signed up first and Ann last, so Ann is the current user while her cards load and
        // her card is sent; she also gets a photo.
        bob = SendCardTest.member(this, "bob@example.com", "Bob", "Baker", false);
        ann = SendCardTest.member(this, "ann@example.com", "Ann", "Archer", true);
        // Loads Ann's own cards, since getCardA stays null until this request has completed.
        new GetOwnCards(ann).makeRequest(null);
        waitFor("Ann's cards", () -> ann.getCardA() != null);
        new SendCard(ann, bob.getUserId(), ann.getCardA()).makeRequest(null);
        // Waits for exactly one push for Bob's push id, the one each test later receives.
        waitFor("the push for Bob", () -> server.pushes(server.account("bob@example.com").pushId).size() == 1);
        // From here the app acts as Bob, the recipient of the push.
        QPApp.getApp().setUser(bob);
        return server.received("bob@example.com").get(0).cardId;
    }

    private void receive(Map<String, String> push) {
        // setupService creates the service through its lifecycle; the RemoteMessage wraps the
        // push's data map, and idle runs the work the handler posts to the main looper.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(push));
        idle();
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A copy of the shadow's current notifications, so the caller's list does not change as
        // more arrive.
        return new ArrayList<>(shadowOf(manager).getAllNotifications());
    }

    private CardSelectorActivity openReply(Intent reply) {
        CardSelectorActivity selector = launch(CardSelectorActivity.class, reply);
        // The container id is spelled as the layout declares it.
        View user = SendCardTest.view(selector, R.id.userConatiner);
        View cardSelector = SendCardTest.view(selector, R.id.cardSelector);
        // The reply is usable only when both the received sender and the own cards have loaded.
        waitFor("the received card and own cards", () -> user.getVisibility() == View.VISIBLE
                && cardSelector.getVisibility() == View.VISIBLE);
        return selector;
    }

    /** The activity started for a result last; older ones (the permission dialog) are dropped. */
    private static ShadowActivity.IntentForResult lastForResult(Activity activity) {
        // The first request handed out is kept, and the loop then discards the rest, so later
        // calls see only requests started afterwards.
        ShadowActivity.IntentForResult last = shadowOf(activity).getNextStartedActivityForResult();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // Robolectric hands out the latest first
        }
        return last;
    }

    private static void assertOpened(Class<?> type, long cardId, Intent intent) {
        // A missing card_id extra reads as 0 and fails the comparison against the real card id.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(cardId, intent.getLongExtra("card_id", 0));
    }

    private static String getString(int id) {
        // Resolves the string through the application's resources, the same ones the app uses for
        // its notification text.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
