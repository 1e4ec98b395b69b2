/*
 * Runs the card pager and the card settings screen against StubServer for a user whose card A is
 * built by signUpWithCardA: names through the first-run form plus a phone and an e-mail through
 * CreateCardItem, four server items in all. openPager waits until loading ends and the phone
 * digits appear; openSettings taps the settings button and follows into
 * CardItemVisibilitySettingsActivity. The failure tests swap the shared server field: serverGone
 * points the URL at an unreachable port, and the refusal test moves the URL to a fresh StubServer.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.realm.Realm;

import java.util.ArrayList;

import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.CardItemVisibilitySettingsActivity;
import me.brivira.sendeeapp.activity.CardPagerActivity;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.CreateCardItem;
import stubs.server.StubServer;

/** The own public card (card A): the card pager and the card's settings, where it is renamed. */
public class CardPagerTest extends AppTest {

    private static final String EMAIL = "ann@example.test";

    @Test
    @Config(qualifiers = "xhdpi")
    public void pagerShowsCardAWithItsItemsAndNameAndCloses() {
        signUpWithCardA();
        CardPagerActivity pager = openPager();
        // row sizes are scaled points at any density: 18 for a phone number, 11 for its label
        float sp = pager.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(18 * sp, findText(pager.findViewById(R.id.pager), text -> text.getText().toString().startsWith("555")).getTextSize(), 0.5);
        assertEquals(11 * sp, findText(pager.findViewById(R.id.pager), text -> text.getText().toString().startsWith("Mobile")).getTextSize(), 0.5);

        // the name items make one name row; values are shown as the card's rows format them
        String shown = shown(pager.findViewById(R.id.pager));
        assertTrue(shown, shown.contains("|annlee|") && shown.contains("|5550100|")
                && shown.contains("|ann@work.test|"));
        // The card stored locally has the id the server gave card A.
        Card stored = QPApp.getApp().getCurrentUser().getCardA();
        assertEquals(server.account(EMAIL).cards.get("A").cardId, stored.getId());
        // Four items: the two names from the form plus the phone and the e-mail.
        assertEquals(4, stored.getItems().size());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.btnSettings).getVisibility());

        pager.findViewById(R.id.btnClose).performClick();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void pagerThatCannotReachTheServerShowsTheStoredCardAndTheError() throws Exception {
        signUpWithCardA();
        // The first pager run stores card A locally before the server goes away.
        openPager().finish(); // card A is stored now
        serverGone();
        CardPagerActivity pager = launch(CardPagerActivity.class);
        // A failed load also hides the progress container.
        waitFor("failure", () -> pager.findViewById(R.id.progressbarContainer).getVisibility() == View.GONE);

        // The stored card is still shown beside the error.
        assertTrue(shown(pager.findViewById(R.id.pager)).contains("5550100"));
        assertTrue(texts(pager.getWindow().getDecorView()).contains(
                pager.getString(R.string.something_went_wrong)));
    }

    @Test
    public void renameInTheCardSettingsClosesThemAndStoresTheName() {
        signUpWithCardA();
        CardItemVisibilitySettingsActivity settings = openSettings(openPager());
        ((EditText) settings.findViewById(R.id.etCardName)).setText("Work");
        settings.findViewById(R.id.btnSave).performClick();
        waitFor("settings closed", settings::isFinishing);

        assertEquals("Work", server.account(EMAIL).cards.get("A").name);
        // The new name also reaches the card held by the current User.
        assertEquals("Work", QPApp.getApp().getCurrentUser().getCardA().getCardName());
    }

    @Test
    public void cardSettingsRebuiltAfterARotationStillRename() {
        signUpWithCardA();
        openPager().findViewById(R.id.btnSettings).performClick();
        ActivityController<CardItemVisibilitySettingsActivity> rotated =
                Robolectric.buildActivity(CardItemVisibilitySettingsActivity.class, nextStarted()).setup();
        idle();
        rotated.recreate();
        idle();
        CardItemVisibilitySettingsActivity settings = rotated.get();
        ((EditText) settings.findViewById(R.id.etCardName)).setText("Work");
        settings.findViewById(R.id.btnSave).performClick();
        waitFor("settings closed", settings::isFinishing);
        // Runs the rest of the lifecycle so the rebuilt activity is torn down.
        rotated.pause().stop().destroy();

        assertEquals("Work", server.account(EMAIL).cards.get("A").name);
    }

    @Test
    public void renameRefusedByTheServerKeepsTheSettingsOpenWithTheError() throws Exception {
        signUpWithCardA();
        CardItemVisibilitySettingsActivity settings = openSettings(openPager());
        // Read before the server swap, for the Realm lookup at the end.
        long cardId = QPApp.getApp().getCurrentUser().getCardA().getId();
        // a server that has lost the session answers the rename with a failure reply
        StubServer old = server;
        server = new StubServer();
        server.start();
        // Requests go to the new server from here on.
        System.setProperty("sendee.server.url", server.baseUrl());
        old.stop();
        ((EditText) settings.findViewById(R.id.etCardName)).setText("Work");
        settings.findViewById(R.id.btnSave).performClick();
        waitFor("error", () -> texts(settings.getWindow().getDecorView())
                .contains(settings.getString(R.string.something_went_wrong)));

        assertFalse(settings.isFinishing());
        assertEquals(View.GONE, settings.findViewById(R.id.progressbarContainer).getVisibility());
        // the stored card keeps the name the server still has
        assertNotEquals("Work", Realm.getDefaultInstance().where(Card.class)
                .equalTo("cardId", cardId).findFirst().getCardName());
    }

    /**
     * A signed-up user whose card A holds a name, given in the first-run name form, and a phone and
     * an e-mail, created by the app's request.
     */
    private User signUpWithCardA() {
        User user = signUp(EMAIL, "secret1");
        nameForm("Ann", "Lee");
        ArrayList<CardItem> items = new ArrayList<>();
        items.add(item(CardFieldSubType.MOBILE, "555 0100"));
        items.add(item(CardFieldSubType.WORK_EMAIL, "ann@work.test"));
        new CreateCardItem(user, items).makeRequest(launch(AuthPagerActivity.class));
        // Four items: two names from nameForm and the two created here.
        waitFor("items created", () -> server.account(EMAIL).items.size() == 4);
        return user;
    }

    private static CardItem item(CardFieldSubType type, String value) {
        // The subtype's id is used as the item's dataType.
        CardItem item = new CardItem(0, type.getId(), value);
        item.setExistInCardA(true);
        return item;
    }

    private CardPagerActivity openPager() {
        CardPagerActivity pager = launch(CardPagerActivity.class);
        waitFor("card shown", () -> pager.findViewById(R.id.progressbarContainer).getVisibility() == View.GONE
                && shown(pager.findViewById(R.id.pager)).contains("5550100"));
        return pager;
    }

    private CardItemVisibilitySettingsActivity openSettings(CardPagerActivity pager) {
        pager.findViewById(R.id.btnSettings).performClick();
        CardItemVisibilitySettingsActivity settings = follow(CardItemVisibilitySettingsActivity.class);
        // Waits until the settings screen has its name field before a test types into it.
        waitFor("name field", () -> settings.findViewById(R.id.etCardName) != null);
        return settings;
    }

    private void serverGone() throws Exception {
        server.stop();
        server = new StubServer();
        // Port 1 on the loopback address has no listener, so every later request fails to connect.
        System.setProperty("sendee.server.url", "http://127.0.0.1:1/");
    }
}
