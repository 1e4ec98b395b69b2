/*
 * Drives CardsSettingsActivity through Robolectric the way a user would, by typing into rows,
 * tapping add, delete and type buttons and answering dialogs, then checks what the StubServer
 * account and the current User hold. Each test first builds an account with signUp or namedUser,
 * then calls open, which launches the screen, waits for its progress container to go GONE and
 * caches the RecyclerView. The row, add, pick and text helpers all read that cached screen and
 * list, so open must run before them and again after every relaunch. A save is confirmed by
 * waiting for the screen to finish or for the next activity to start.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.CardsSettingsActivity;
import me.brivira.sendeeapp.activity.ImageCropActivity;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.TutorialPagerThreeActivity;
import me.brivira.sendeeapp.activity.TutorialPagerTwoActivity;
import me.brivira.sendeeapp.fragment.CardsSettingsFragment;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.CardSettingsFooterButton;
import me.brivira.sendeeapp.model.CardSettingsHeader;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.CreateCardItem;
import me.brivira.sendeeapp.network.request.SaveCardItemsData;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;
import stubs.server.StubServer;

/**
 * Editing the own cards (CardsSettingsActivity): fields, names, photo and save, against the
 * stand-in server.
 */
public class CardEditTest extends AppTest {

    /**
     * Every test signs up with this address and reads its results back through
     * server.account(EMAIL).
     */
    private static final String EMAIL = "ann@example.com";
    /**
     * Set by each call to open; the view, text and click helpers look up views in this activity's
     * window.
     */
    private CardsSettingsActivity screen;
    /**
     * Set by open once loading ends; data, rowAt and row read its adapter, so they see the most
     * recently opened screen.
     */
    private RecyclerView list;

    @Test
    public void firstRunSavesTheNamesAndOpensTutorialTwo() {
        signUp(EMAIL, "secret1");
        // With hide_settings the save leads to TutorialPagerTwoActivity; with a plain Intent the
        // tests below see the screen finish instead.
        open(new Intent().putExtra("hide_settings", true));
        text(R.id.etFirstName, "Ann");
        text(R.id.etSecondName, "Lee");
        click(R.id.btnSave);
        waitFor("tutorial two", () -> started(TutorialPagerTwoActivity.class));
        StubServer.Account account = server.account(EMAIL);
        assertEquals("Ann", account.firstName);
        assertEquals("Lee", account.lastName);
        // The saved names reach the in-memory current User as well as the server account.
        assertEquals("Lee", QPApp.getApp().getCurrentUser().getSecondName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addedPhoneEmailAndAddressAreSavedOnCardAAndLoadAgain() {
        namedUser();
        // The show_tutorial extra pairs the save with the tutorial-three launch and with clearing
        // the profile-settings preference checked below.
        open(new Intent().putExtra("show_tutorial", true));
        add(CardFieldMainType.PHONE_NUMBERS);
        pick(0); // mobile
        // row(35) returns the phone row that pick(0) just created; its number is split over three
        // fields.
        View phone = row(35);
        text(phone, R.id.etValue, "+1");
        text(phone, R.id.etValue2, "555");
        text(phone, R.id.etValue3, "1234567");
        add(CardFieldMainType.EMAIL);
        pick(1); // work e-mail
        text(row(60), R.id.etValue, "ann@work.example");
        // The e-mail row's field is configured for e-mail input, not plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                this.<TextView>view(row(60), R.id.etValue).getInputType()); // the e-mail keyboard
        add(CardFieldMainType.ADDRESS);
        pick(0); // home address, typed as the hints ask
        View address = row(80);
        // Fields are found by their hint rather than by id, so the test holds whichever etValue
        // field a part lives in.
        hinted(address, R.string.address_street, "1 Main St");
        hinted(address, R.string.address_city, "Springfield");
        hinted(address, R.string.address_zip, "12345");
        hinted(address, R.string.address_state, "IL");
        hinted(address, R.string.address_country, "US");
        click(R.id.btnSave);
        waitFor("tutorial three", () -> started(TutorialPagerThreeActivity.class));

        List<StubServer.Item> items = server.account(EMAIL).items;
        // namedUser saved two name items first, so the fields added here begin at index 2.
        assertEquals(5, items.size()); // the two names of the name form first
        // The three phone fields are joined in field order with "%%" between them.
        assertItem(items.get(2), 35, "+1%%555%%1234567", true);
        assertItem(items.get(3), 60, "ann@work.example", true);
        assertItem(items.get(4), 80, "1 Main St%%Springfield%%12345%%IL%%US", true); // as ContactUtil reads it
        assertFalse(PreferencesManager.getPreferences(screen).getBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", true));

        // Reopening reloads from the server, which checks that values round-trip and that the tvAc
        // toggle of an item on card A shows the primary_2 colour.
        open(new Intent());
        assertEquals("Ann", this.<TextView>view(R.id.etFirstName).getText().toString());
        View loaded = row(35);
        assertEquals("555", this.<TextView>view(loaded, R.id.etValue2).getText().toString());
        assertEquals(color(R.color.primary_2), this.<TextView>view(loaded, R.id.tvAc).getCurrentTextColor());
        assertEquals("ann@work.example", this.<TextView>view(row(60), R.id.etValue).getText().toString());
    }

    @Test
    public void clearedCityLeavesTheAddressOnCardA() {
        namedUser(item(80, "1 Main St%%Springfield%%12345%%IL%%US", true));
        open(new Intent());
        View address = row(80);
        // Empties only the city part; the other four address parts stay filled.
        hinted(address, R.string.address_city, "");
        // An address with an empty part can still be toggled on card A.
        assertTrue(view(address, R.id.tvAc).isEnabled());
        click(R.id.btnSave);
        waitFor("saved", screen::isFinishing);
        // namedUser creates the given items before saving the names, so the address is server item
        // 0.
        assertTrue(server.account(EMAIL).items.get(0).a);
    }

    @Test
    public void namesAndTheirMainPageSwitchesAreSaved() {
        User user = namedUser();
        open(new Intent());
        text(R.id.etFirstName, "Anna");
        // namedUser saved both main-page switches as on, so one tap turns the last name off while
        // the first name stays on.
        tap(view(R.id.swSecondName));
        click(R.id.btnSave);
        waitFor("saved", screen::isFinishing);
        StubServer.Account account = server.account(EMAIL);
        assertEquals("Anna", account.firstName);
        assertTrue(account.showFirstNameOnMainPage);
        assertFalse(account.showLastNameOnMainPage);
        // The same User object returned by namedUser is updated in place after the save.
        assertEquals("Anna", user.getFirstName());
        assertFalse(user.isShowLastNameOnMainPage());
    }

    @Test
    public void deletedFieldAndNameGroupAreRemovedOnTheServer() {
        namedUser(item(35, "+1%%555%%1234567", true), item(55, "ann@home.example", true),
                item(6, "Anna", false), item(11, "Lee", false));
        open(new Intent());
        // Removes the e-mail row.
        view(row(55), R.id.btnDelete).performClick();
        idle();
        // Deleting the header takes that group's items with it, which the size check below
        // confirms.
        deleteNameGroup2();
        idle();
        click(R.id.btnSave);
        waitFor("saved", screen::isFinishing);
        List<StubServer.Item> items = server.account(EMAIL).items;
        // Of the four created items only the phone stays, followed by the two names namedUser
        // saved.
        assertEquals(3, items.size()); // with the two names of group 1
        assertEquals(35, items.get(0).dataType);
    }

    @Test
    public void deletedNameGroupGivesTheNextGroupItsAddButton() {
        namedUser(item(6, "Anna", false), item(11, "Lee", false), item(7, "Annie", false), item(12, "Lea", false));
        open(new Intent());
        deleteNameGroup2();
        idle();
        add(CardFieldMainType.NAME_GROUP_3); // group 2 comes back before group 3
        // After group 2 was deleted, adding group 3 first fills the gap, so the headers run 1, 2,
        // 3 again.
        assertEquals(CardFieldMainType.NAME_GROUP_2, headerAfter(CardFieldMainType.NAME_GROUP_1));
        assertEquals(CardFieldMainType.NAME_GROUP_3, headerAfter(CardFieldMainType.NAME_GROUP_2));
    }

    @Test
    public void fieldIsRetyped() {
        namedUser(item(35, "+1%%555%%1234567", true));
        open(new Intent());
        // ivDown opens the same "Pick one" type list as adding a field, now without the type
        // already in use.
        view(row(35), R.id.ivDown).performClick();
        idle();
        pick(1); // mobile is taken: work, home
        click(R.id.btnSave);
        waitFor("saved", screen::isFinishing);
        // The item stays the only created item, at index 0, but now carries the dataType of the
        // type picked.
        assertEquals(45, server.account(EMAIL).items.get(0).dataType);
    }

    @Test
    public void cardAIsToggledWhileBAndCOnlyShowThePlusAlert() {
        namedUser(item(55, "ann@home.example", true));
        open(new Intent());
        View email = row(55);
        // The item starts on card A, so this tap takes it off; the final check expects a, b and c
        // all false.
        view(email, R.id.tvAc).performClick();
        // Cards B and C are not toggled; each tap only raises the available_in_plus alert.
        view(email, R.id.tvBc).performClick();
        idle();
        assertEquals(screen.getString(R.string.available_in_plus), message(dialog()));
        // Dismissed so the tvCc tap below must raise its own dialog.
        dialog().dismiss();
        view(email, R.id.tvCc).performClick();
        idle();
        assertEquals(screen.getString(R.string.available_in_plus), message(dialog()));
        click(R.id.btnSave);
        waitFor("saved", screen::isFinishing);
        StubServer.Item item = server.account(EMAIL).items.get(0);
        assertFalse(item.a || item.b || item.c);
    }

    @Test
    public void cancelAsksToDiscardAndCloseAsksToSave() {
        namedUser();
        open(new Intent());
        text(R.id.etFirstName, "Anne");
        click(R.id.btnCancel);
        assertEquals(screen.getString(R.string.discard_changes), message(dialog()));
        // The negative answer keeps the edit open with the typed name, so closing below still has
        // a change to save.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(R.id.btnClose);
        assertEquals(screen.getString(R.string.save_changes), message(dialog()));
        // Saving from the close prompt sends the name and returns to MainActivity.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("back to the main screen", () -> started(MainActivity.class));
        assertEquals("Anne", server.account(EMAIL).firstName);
    }

    @Test
    public void aRecreatedEditorKeepsOneForm() {
        namedUser();
        open(new Intent());
        CardsSettingsActivity recreated = recreate();
        // Counts CardsSettingsFragment instances after recreation; a second fragment added on
        // restore would make the count 2.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof CardsSettingsFragment).count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedCameraPhotoIsSaved() throws Exception {
        User user = namedUser();
        open(new Intent());
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Without an activity registered for ACTION_IMAGE_CAPTURE the camera intent would not
        // resolve.
        packages.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.ivImg);
        // The photo button first asks for permissions; granting them lets the chooser start.
        grantRequestedPermissions(screen);
        idle();
        Intent chooser = nextStarted();
        // The chooser wraps the capture intent in EXTRA_INTENT, and that intent names the output
        // file.
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes a 300 x 200 picture into the file shared with it (<external>/.QuickPass/temp)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A solid 300 x 200 picture stands in for what the camera would write.
        photo.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                ".QuickPass/temp/" + output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the chooser with RESULT_OK and no data means the photo is read from the output
        // file.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        // The screen next starts ImageCropActivity with the photo.
        Intent cropRequest = nextStarted();
        ImageCropActivity crop = launch(ImageCropActivity.class, cropRequest);
        crop.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Uri cropped = shadowOf(crop).getResultIntent().getData();
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        // The crop is square at the shorter side: a 300 x 200 photo becomes 200 x 200.
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        // Hands the cropper's result back to the editor, as the system would.
        shadowOf(screen).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        idle();
        click(R.id.btnSave);
        waitFor("photo saved", screen::isFinishing);
        StubServer.Account account = server.account(EMAIL);
        assertNotNull(account.image500);
        // The server's image URL is also stored on the local User.
        assertEquals(account.image500, user.getImage500Url());
    }

    @Test
    public void photoPickedFromAProviderWithoutFilePathGoesToTheCropper() {
        namedUser();
        open(new Intent());
        // a gallery app, whose images carry no file path (its rows have only an _ID column)
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        // Registers the provider at the picked URI's authority so the screen's query of that URI
        // is answered.
        Robolectric.setupContentProvider(SavedContacts.class, "com.example.gallery");
        click(R.id.ivImg);
        grantRequestedPermissions(screen);
        idle();
        Intent chooser = nextStarted();
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        // The gallery answers with a content URI only, no file.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        Intent cropRequest = nextStarted();
        assertEquals(ImageCropActivity.class.getName(), cropRequest.getComponent().getClassName());
        // The cropper receives the content URI itself.
        assertEquals(picked, cropRequest.getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fingerDraggedOffThePhotoFrameOpensNothing() {
        namedUser();
        open(new Intent());
        View frame = view(R.id.ivFrame);
        // pressed on the frame's ring (opaque), then dragged off to the left and lifted there
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 6, 60, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -40, 60, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, -40, 60, 0));
        idle();
        // Nothing is started, neither a chooser nor a permission request.
        assertNull(nextStarted());
    }

    @Test
    public void refusedCameraIsAskedForAgainWhenStorageAndContactsAreGranted() {
        namedUser();
        // Only the camera is left ungranted, so the request below asks for it alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        open(new Intent());
        // With the rationale flag set, the denial leads to the explanation dialog rather than the
        // app-settings route.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(R.id.ivImg);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Answers the screen's own request with a denial of the camera.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(screen.getString(R.string.grant_permission_camera), message(dialog()));
        // Empties the started-intent queue so the null check below sees only what the dialog's
        // button starts.
        while (nextStarted() != null) {
            // the system's permission dialog
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull("sent to the app settings", nextStarted());
        // A different request object proves a new request was made, not the first one re-read.
        assertTrue(shadowOf(screen).getLastRequestedPermission() != request);
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void emptyNamesGiveTheirMessagesAndSendNothing() {
        signUp(EMAIL, "secret1");
        open(new Intent());
        // Without names the first add is refused: the fill_name message appears and no CardItem
        // enters the list.
        add(CardFieldMainType.PHONE_NUMBERS);
        assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.fill_name)));
        assertFalse(data().stream().anyMatch(o -> o instanceof CardItem));

        // Reopened in first-run mode, where saving without names is refused.
        open(new Intent().putExtra("hide_settings", true));
        click(R.id.btnSave);
        assertEquals(screen.getString(R.string.fill_name_to_save), message(dialog()));
        // Lets any request run, so the null first name proves nothing was sent.
        idle();
        assertNull(server.account(EMAIL).firstName);
        // The screen stays open for the names to be filled in.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void freeLimitsAndUniqueTypesShapeTheTypePicker() {
        namedUser();
        open(new Intent());
        add(CardFieldMainType.PHONE_NUMBERS);
        // The free picker offers three phone types.
        assertEquals(3, dialog().getListView().getCount()); // mobile, work, home; "other" is paid
        pick(0);
        add(CardFieldMainType.PHONE_NUMBERS);
        pick(0);
        // With two free types used, the third is added directly, with no dialog.
        add(CardFieldMainType.PHONE_NUMBERS); // the last free phone type is added without asking
        assertEquals(5, data().stream().filter(o -> o instanceof CardItem).count()); // two names, three phones
        // A category whose free types are all used loses its footer add button.
        assertFalse("add button of a full category", data().stream().anyMatch(o -> o instanceof CardSettingsFooterButton
                && ((CardSettingsFooterButton) o).getCardFieldMainType() == CardFieldMainType.PHONE_NUMBERS));

        add(CardFieldMainType.URL);
        // A named link asks for its name in a second dialog.
        pick(1); // a named link
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.etText)).setText("Portfolio");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        View link = row(75);
        assertEquals("Portfolio", this.<TextView>view(link, R.id.tvSubCategory).getText().toString());
        text(link, R.id.etValue, "ann.example");
        click(R.id.btnSave);
        waitFor("saved", screen::isFinishing);
        // Index 5 follows the two names (0 to 1) and three phones (2 to 4).
        StubServer.Item saved = server.account(EMAIL).items.get(5);
        assertEquals("Portfolio", saved.parameter);
        assertEquals("ann.example", saved.value);
    }

    @Test
    public void nameOfAnotherGroupCannotJoinCardATwice() {
        // The first name item is on card A; the second is not.
        namedUser(item(5, "Ann", true), item(6, "Anna", false));
        open(new Intent());
        view(row(6), R.id.tvAc).performClick();
        idle();
        // While the first name is on card A, the second cannot join it.
        assertTrue(message(dialog()).startsWith("Only one such data can appear on one card"));
        dialog().dismiss();
        // Takes the first name off card A, which frees the place.
        view(row(5), R.id.tvAc).performClick();
        idle();
        // Now the second name joins card A.
        view(row(6), R.id.tvAc).performClick();
        idle();
        click(R.id.btnSave);
        waitFor("saved", screen::isFinishing);
        List<StubServer.Item> items = server.account(EMAIL).items;
        assertFalse(items.get(0).a);
        assertTrue(items.get(1).a);
    }

    // ------------------------------------------------------------------ helpers
    private static CardItem item(int dataType, String value, boolean onA) {
        // Id 0 marks an item not yet created; the server gives each its id when namedUser creates
        // them.
        CardItem item = new CardItem(0, dataType, value);
        item.setExistInCardA(onA);
        return item;
    }

    /** A user's tap on a switch (pressed while it toggles). */
    private void tap(View view) {
        // Holding the pressed state around performClick makes the switch see a user's touch rather
        // than a programmatic change.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    private String message(AlertDialog dialog) {
        // Fails when the latest dialog was already dismissed, not just when none was ever shown.
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }


    private void assertItem(StubServer.Item item, int dataType, String value, boolean onA) {
        assertEquals(dataType, item.dataType);
        assertEquals(value, item.value);
        assertEquals(onA, item.a);
        // No test here sets cards B or C, so both must stay off.
        assertFalse(item.b || item.c);
    }

    /** A signed-up user whose names and the given items were saved by the app's own requests. */
    private User namedUser(CardItem... items) {
        User user = signUp(EMAIL, "secret1");
        // Launched only as the context the requests run in.
        AuthPagerActivity host = launch(AuthPagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AuthPagerActivity.class).putExtra("mode", 0));
        ArrayList<CardItem> list = new ArrayList<>(Arrays.asList(items));
        // With no items, the creation request is skipped, and names are the only server items.
        if (items.length > 0) {
            new CreateCardItem(user, list).makeRequest(host);
            // Waits until all items exist on the server before the names are saved after them.
            waitFor("items", () -> server.account(EMAIL).items.size() == items.length);
        }
        // Saves the names Ann and Lee with both main-page switches on, which the switch test
        // relies on.
        new SaveCardItemsData(user, list, "Ann", "Lee", true, true).makeRequest(host);
        waitFor("names", () -> "Ann".equals(server.account(EMAIL).firstName) && user.hasName());
        // Empties the started-intent queue, so started and nextStarted later see only what the
        // screen under test starts.
        while (nextStarted() != null) {
            // forget what the host started
        }
        return user;
    }

    private void open(Intent extras) {
        screen = launch(CardsSettingsActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), CardsSettingsActivity.class));
        View progress = screen.findViewById(R.id.progressbarContainer);
        // Waits until the card data has loaded; rows read earlier would be missing.
        waitFor("card data", () -> progress.getVisibility() == View.GONE);
        list = screen.findViewById(R.id.list);
    }

    private List<?> data() {
        return ((BaseRecyclerViewAdapter) list.getAdapter()).getData();
    }

    /** The row bound to a data index, scrolled into view. */
    private View rowAt(int index) {
        // Adapter positions run one ahead of data indices: data index 3 is at position 4.
        // Scrolling first makes the RecyclerView bind that row, since
        // findViewHolderForAdapterPosition gives null for rows not laid out.
        list.scrollToPosition(index + 1);
        idle();
        return list.findViewHolderForAdapterPosition(index + 1).itemView;
    }

    /** The row of the last item of that data type. */
    private View row(int dataType) {
        int found = -1;
        for (int i = 0; i < data().size(); i++) {
            if (data().get(i) instanceof CardItem && ((CardItem) data().get(i)).getDataType() == dataType) {
                // Keeps overwriting, so with two items of one type the later index wins.
                found = i;
            }
        }
        assertTrue("no row of type " + dataType, found >= 0);
        return rowAt(found);
    }

    /** The category of the header that follows the given one. */
    /** Taps the delete button on name group 2's header. */
    private void deleteNameGroup2() {
        for (int i = 0; i < data().size(); i++) {
            // Only the first NAME_GROUP_2 header is used; the loop stops after one click because
            // the delete changes the list.
            if (data().get(i) instanceof CardSettingsHeader
                    && ((CardSettingsHeader) data().get(i)).getCardFieldMainType() == CardFieldMainType.NAME_GROUP_2) {
                view(rowAt(i), R.id.btnDelete).performClick();
                break;
            }
        }
    }

    /**
     * Returns the category of the first header after the one of that type, e.g. headers G1, G2, G3
     * give G2 for G1; null when the type is absent or its header is the last one.
     */
    private CardFieldMainType headerAfter(CardFieldMainType type) {
        boolean found = false;
        for (Object o : data()) {
            if (o instanceof CardSettingsHeader) {
                if (found) {
                    return ((CardSettingsHeader) o).getCardFieldMainType();
                }
                found = ((CardSettingsHeader) o).getCardFieldMainType() == type;
            }
        }
        return null;
    }

    private void add(CardFieldMainType type) {
        for (int i = 0; i < data().size(); i++) {
            if (data().get(i) instanceof CardSettingsFooterButton
                    && ((CardSettingsFooterButton) data().get(i)).getCardFieldMainType() == type) {
                // Clicks the add button inside the footer row of that category.
                rowAt(i).findViewById(R.id.btnAdd).performClick();
                idle();
                return;
            }
        }
        // Fails when the category has no footer, as for a full category.
        throw new AssertionError("no add button for " + type);
    }

    private AlertDialog dialog() {
        // The latest dialog may already be dismissed; message checks that it is showing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the "Pick one" list. */
    private void pick(int position) {
        AlertDialog dialog = dialog();
        // Clicks the list entry at that position of the latest dialog, the way a tap would.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private <T extends View> T view(int id) {
        return view(screen.getWindow().getDecorView(), id);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(View parent, int id) {
        T view = (T) parent.findViewById(id);
        // Fails with the id, rather than a later NullPointerException, when a row lacks the view.
        assertNotNull("no view " + id, view);
        return view;
    }

    private void text(int id, String text) {
        text(screen.getWindow().getDecorView(), id, text);
    }

    private void text(View parent, int id, String text) {
        this.<TextView>view(parent, id).setText(text);
        // Runs the main looper after typing so work posted by text watchers completes before the
        // next step.
        idle();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Types into the row's field whose hint is that text, as a user reads the hints. */
    private void hinted(View row, int hint, String text) {
        for (int id : new int[] {R.id.etValue, R.id.etValue2, R.id.etValue3, R.id.etValue4, R.id.etValue5}) {
            // String.valueOf turns a null hint into "null", so fields without a hint never match.
            if (screen.getString(hint).equals(String.valueOf(this.<TextView>view(row, id).getHint()))) {
                text(row, id, text);
                return;
            }
        }
        throw new AssertionError("no field hinted " + screen.getString(hint));
    }

    private int color(int id) {
        return screen.getColor(id);
    }

    private boolean started(Class<?> type) {
        Intent next = nextStarted();
        // False when nothing was started or the intent has no explicit component.
        return next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(type.getName());
    }

    /** True when a TextView showing that text is on the screen (snackbars included). */
    private boolean shows(View view, String text) {
        // Searches the view tree depth first and returns true on the first TextView whose text is
        // exactly that text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
