/*
 * Shows the signed-in user's home screen: name labels, the user's QR code, and buttons that open
 * the drawer, card pages, the QR scanner and email sending. On creation it fills the names, either
 * shows the stored QR bitmap or requests a new one, applies the theme, and uses preference flags
 * to choose an onboarding or settings screen; a profile-photo reminder may also appear. A new QR
 * code comes from a request whose JSON holds the AES-encrypted user id and the secret number. The
 * PNG response is written to the temp folder, decoded with Glide, recoloured and saved on the
 * current user in a Realm transaction. EventBus handlers, registered between onStart and onStop,
 * refresh the names, regenerate the QR code or report settings results.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.util.Base64Utils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.brivira.sendeeapp.FolderManager;
import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.CardPagerActivity;
import me.brivira.sendeeapp.activity.CardSelectorActivity;
import me.brivira.sendeeapp.activity.CardsSettingsActivity;
import me.brivira.sendeeapp.activity.DrawerActivity;
import me.brivira.sendeeapp.activity.MyCardsPagerActivity;
import me.brivira.sendeeapp.activity.QRScannerActivity;
import me.brivira.sendeeapp.activity.TutorialPagerActivity;
import me.brivira.sendeeapp.activity.TutorialPagerThreeActivity;
import me.brivira.sendeeapp.activity.TutorialPagerTwoActivity;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.request.RegenerateQR;
import me.brivira.sendeeapp.network.request.SaveCardItemsData;
import me.brivira.sendeeapp.network.request.SetSettings;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.AESUtil;
import me.brivira.sendeeapp.util.ImageUtil;
import me.brivira.sendeeapp.util.Util;
import me.brivira.sendeeapp.widget.FontTextView;
import me.brivira.sendeeapp.widget.LongSnackBar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener, so the five tappable views share one onClick that dispatches on
 * view id.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener{

    private ImageView ivMenu, ivMenu2, ivRedCircle, ivQR, ivViaEmail;
    private FontTextView tvFirstName, tvMiddleName;
    private ConstraintLayout llName;
    private View root;
    /**
     * Set only when the no-name branch opens CardsSettingsActivity; in that same onCreateView pass
     * it suppresses the profile-photo reminder.
     */
    private boolean settingsDialogShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        root = inflater.inflate(R.layout.fragment_main_4, container, false);

        ivMenu = root.findViewById(R.id.ivMenu);
        ivMenu2 = root.findViewById(R.id.ivMenu2);
        ivRedCircle = root.findViewById(R.id.ivQRBackground);
        ivQR = root.findViewById(R.id.ivQR);
        ivViaEmail = root.findViewById(R.id.ivViaEmail);

        llName = root.findViewById(R.id.llName);

        tvFirstName = root.findViewById(R.id.tvFirstName);
        tvMiddleName = root.findViewById(R.id.tvMiddleName);

        ivMenu.setOnClickListener(this);
        ivMenu2.setOnClickListener(this);
        llName.setOnClickListener(this);
        ivQR.setOnClickListener(this);
        ivViaEmail.setOnClickListener(this);

        tvFirstName.setFit(true);
        tvMiddleName.setFit(true);

        setNames();

        // A stored bitmap is reused when qrIsValid passes; otherwise the QR code is fetched
        // asynchronously and ivQR changes only when the download has been decoded.
        if (QPApp.getApp().getCurrentUser().qrIsValid())
            ivQR.setImageBitmap(QPApp.getApp().getCurrentUser().getQRBitmap());
        else
            generateAndShowQR();

        loadTheme();

        // With a name set, the flags are checked in the order tutorial two, tutorial three,
        // profile settings, and only the first true one opens a screen; none of these flags is
        // cleared here.
        if (QPApp.getApp().getCurrentUser().hasName()){
            if (PreferencesManager.getPreferences(getContext()).getBoolean("NEED_TO_SHOW_TUTORIAL_TWO", false))
                startActivity(new Intent(getActivity(), TutorialPagerTwoActivity.class));
            else if (PreferencesManager.getPreferences(getContext()).getBoolean("NEED_TO_SHOW_TUTORIAL_THREE", false))
                startActivity(new Intent(getActivity(), TutorialPagerThreeActivity.class));
            else if (PreferencesManager.getPreferences(getContext()).getBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", false)){
                Intent intent = new Intent(getActivity(), CardsSettingsActivity.class);
                intent.putExtra("hide_settings", false);
                intent.putExtra("show_tutorial", true);
                startActivity(intent);
            }
        }
        else{
            // Without a name, tutorial one opens if flagged; otherwise settings open with
            // hide_settings true and settingsDialogShown is set.
            if (PreferencesManager.getPreferences(getContext()).getBoolean("NEED_TO_SHOW_TUTORIAL_ONE", false)){
                startActivity(new Intent(getActivity(), TutorialPagerActivity.class));
            }
            else{
                Intent intent = new Intent(getActivity(), CardsSettingsActivity.class);
                intent.putExtra("hide_settings", true);
                startActivity(intent);
                settingsDialogShown = true;
            }
        }

        // The first run stores the current time as the reminder's reference point, so the photo
        // reminder cannot appear until three days after that.
        long time = PreferencesManager.getPreferences(getContext()).getLong(PreferencesManager.PreferenceKey.PHOTO_ALERT_TIME.toString(), 0);
        if (time == 0){
            time = System.currentTimeMillis();
            PreferencesManager.getEditor(getContext()).putLong(PreferencesManager.PreferenceKey.PHOTO_ALERT_TIME.toString(), time).commit();
        }
        // Integer division truncates to whole days, e.g. 3.5 days = 302,400,000 ms becomes 302,400
        // s, 5,040 min, 84 h and then 3 days.
        int daysPassed = (int)(((System.currentTimeMillis() - time)/1000)/60/60/24);
        if (QPApp.getApp().getCurrentUser().getImage500Url() == null || QPApp.getApp().getCurrentUser().getImage500Url().length() == 0){
            // The reference time is reset before the dialog shows, so after a dismissal it returns
            // only after another three days, and only while the 500 image URL is null or empty.
            if (settingsDialogShown == false && daysPassed >= 3) {
                PreferencesManager.getEditor(getContext()).putLong(PreferencesManager.PreferenceKey.PHOTO_ALERT_TIME.toString(), System.currentTimeMillis()).commit();
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.no_profile_image)
                        .setMessage(R.string.add_profile_image)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                startActivity(new Intent(getActivity(), CardsSettingsActivity.class));
                            })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                alertDialog.show();
            }
        }
        // This check is separate from the branches above, so a registration extra can start
        // tutorial one in addition to a screen already started there.
        if (getActivity().getIntent().getBooleanExtra("registration", false))
            startActivity(new Intent(getContext(), TutorialPagerActivity.class));

        return root;
    }

    @Override
    public void onStart(){
        super.onStart();

        // The isRegistered check keeps a repeated onStart from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // CARD_SENT works as a one-shot flag: the dialog shows and the flag is committed back to
        // false, so it appears once each time the flag is set true.
        if (PreferencesManager.getPreferences(getContext()).getBoolean(PreferencesManager.PreferenceKey.CARD_SENT.toString(), false)){
            showSentCardDialog();
            PreferencesManager.getEditor(getContext()).putBoolean(PreferencesManager.PreferenceKey.CARD_SENT.toString(), false).commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reads the names again on every resume, so the labels show the current user's values
        // after returning from other activities.
        setNames();
    }

    @Override
    public void onStop(){
        // Unregistering here pairs with onStart, so events posted while the fragment is stopped do
        // not reach these handlers.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SetSettings.ResponseEvent event){
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Success!")
                .setMessage("You have successfully enabled notifications. Now you can send or receive VCards.")
                .setPositiveButton("Close", null)
                .create();
        alertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SetSettings.FailedEvent event){
        showErrorSnackBar(root, event.getThrowable());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusEvent(CloseDrawerEvent event){
        setNames();
    }

    private void showSentCardDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Card sent.")
                .setPositiveButton(R.string.ok, null)
                .create();
        alertDialog.show();
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.llName:
                startActivity(new Intent(getContext(), CardPagerActivity.class));
                break;

            case R.id.ivMenu:
                // The drawer opens only when the host is a DrawerActivity; otherwise the tap does
                // nothing.
                if (getActivity() instanceof DrawerActivity)
                    ((DrawerActivity)getActivity()).openRightDrawer();
                break;

            case R.id.ivMenu2:
                startActivity(new Intent(getContext(), MyCardsPagerActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_from_top, R.anim.fade_out);
                break;

            case R.id.ivQR:
                // Opening the scanner or email sending first checks Util.isOnline; when offline,
                // only a snackbar appears and no activity starts.
                if (Util.isOnline(getContext())) {
                    startActivity(new Intent(getContext(), QRScannerActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.fade_out);
                }
                else{
                    Snackbar.make(root, R.string.need_internet, Snackbar.LENGTH_LONG).show();
                }
                break;

            case R.id.ivViaEmail:
                if (Util.isOnline(getContext())) {
                    Intent intent = new Intent(getActivity(), CardSelectorActivity.class);
                    // The send_type extra makes CardSelectorActivity use its email mode.
                    intent.putExtra("send_type", CardSelectorActivity.SEND_TYPE_EMAIL);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.fade_out);
                }
                else{
                    Snackbar.make(root, R.string.need_internet, Snackbar.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(RegenerateQR.ResponseEvent event){
        BaseResponse baseResponse = event.getResponse().body();
        // A new QR code is generated only when the response body reports no error.
        if (!baseResponse.hasError()){
            generateAndShowQR();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SaveCardItemsData.ResponseEvent event){
        BaseResponse baseResponse = event.getResponse().body();
        // Names are refreshed only after a save that reports no error.
        if (!baseResponse.hasError()){
            setNames();
        }
    }

    /**
     * Each label shows its name uppercased and trimmed only when its show flag is on and the name
     * is non-empty, e.g. "lee " shows as "LEE". A hidden first name keeps its visibility with
     * empty text, while a hidden second name is also set GONE.
     */
    private void setNames(){
        tvFirstName.setFit(true);
        tvMiddleName.setFit(true);

        String firstName = QPApp.getApp().getCurrentUser().getFirstName();
        String secondName = QPApp.getApp().getCurrentUser().getSecondName();
        if (QPApp.getApp().getCurrentUser().isShowFirstNameOnMainPage() && firstName != null && firstName.length() > 0) {
            tvFirstName.setVisibility(View.VISIBLE);
            tvFirstName.setText(firstName.toUpperCase().trim());
        }
        else{
            tvFirstName.setText("");
        }

        if (QPApp.getApp().getCurrentUser().isShowLastNameOnMainPage() && secondName != null && secondName.length() > 0) {
            tvMiddleName.setVisibility(View.VISIBLE);
            tvMiddleName.setText(secondName.toUpperCase().trim());
        }
        else {
            tvMiddleName.setText("");
            tvMiddleName.setVisibility(View.GONE);
        }
    }

    private void generateAndShowQR(){
        // The id and secret number are captured once, so the value sent and the pair saved with
        // the bitmap in the Realm write are the same.
        final long userId = QPApp.getApp().getCurrentUser().getUserId();
        final long secretNumber = QPApp.getApp().getCurrentUser().getSecretNumber();

        JSONObject requestObject = new JSONObject();
        try {
            // The data field is the encrypted id, an underscore, and the secret number in plain
            // text, e.g. secret 42 gives "<ciphertext>_42".
            requestObject.put("data", encrypt(userId) + "_" + secretNumber);
            requestObject.put("size", 600);
            requestObject.put("file", "png");
            requestObject.put("download", "true");

            JSONObject configObject = new JSONObject();
            configObject.put("body", "round");
            configObject.put("eye", "frame13");
            configObject.put("eyeBall", "ball14");
            // The body and all six eye colours come from the theme background, with a white
            // bgColor.
            configObject.put("bodyColor", QPApp.getApp().getThemeDescriber().background);
            configObject.put("eye1Color", QPApp.getApp().getThemeDescriber().background);
            configObject.put("eye2Color", QPApp.getApp().getThemeDescriber().background);
            configObject.put("eye3Color", QPApp.getApp().getThemeDescriber().background);
            configObject.put("eyeBall1Color", QPApp.getApp().getThemeDescriber().background);
            configObject.put("eyeBall2Color", QPApp.getApp().getThemeDescriber().background);
            configObject.put("eyeBall3Color", QPApp.getApp().getThemeDescriber().background);
            configObject.put("bgColor", "#FFFFFF");

            requestObject.put("config", configObject);
        }
        catch (JSONException e){
        }

        // The JSON is sent as a text/plain body; because a JSONException above is ignored, the
        // body would then hold only the fields put before it.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), requestObject.toString());
        ApiCall.getInstance().getApi().downloadQR(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String tempDir = FolderManager.getTempFolderPath(getContext());
                    File dirFile = new File(tempDir);
                    if (dirFile.exists() == false)
                        dirFile.mkdirs();

                    // A timestamped name gives each download its own file in the temp folder.
                    File newFile = new File(dirFile, System.currentTimeMillis() + ".png");

                    // writeAll streams the response bytes into the file, and close flushes the
                    // buffer before Glide reads the file.
                    BufferedSink sink = Okio.buffer(Okio.sink(newFile));
                    sink.writeAll(response.body().source());
                    sink.close();

                    Glide.with(MainFragment.this)
                            .asBitmap()
                            .load(newFile)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(Drawable placeholder) {}

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The decoded bitmap goes through
                                    // ImageUtil.replaceIntervalColor, and the altered bitmap is
                                    // the one both displayed and stored.
                                    Bitmap changedBitmap = ImageUtil.replaceIntervalColor(resource,
                                            90, 256,
                                            90, 256,
                                            90, 256,
                                            0);

                                    ivQR.setImageBitmap(changedBitmap);

                                    // The bitmap is stored on the current user together with the
                                    // captured id and secret number inside a write transaction on
                                    // the default Realm; onCreateView later reads it through
                                    // getQRBitmap.
                                    Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            QPApp.getApp().getCurrentUser().setQRBitmap(changedBitmap, userId, secretNumber);
                                        }
                                    });
                                }
                            });
                }
                catch (Exception e) {
                    // An error while writing or loading the file is only logged, and ivQR keeps
                    // whatever image it already had.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // An unknown host or a timeout shows an indefinite snackbar whose retry calls
                // generateAndShowQR again; any other failure shows a long snackbar with no retry.
                if (t instanceof UnknownHostException) {
                    LongSnackBar.make(getView(), R.string.qr_generation_failed_check_internet, BaseTransientBottomBar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            generateAndShowQR();
                        }
                    }).show();
                }else if (t instanceof SocketTimeoutException) {
                    LongSnackBar.make(getView(), R.string.qr_generation_failed, BaseTransientBottomBar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            generateAndShowQR();
                        }
                    }).show();
                } else {
                    LongSnackBar.make(getView(), R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Encrypts the decimal text of the id with AES/CBC/PKCS5Padding, using a key from
     * AESUtil.decrypt and a fixed 16-byte IV, and returns the result as Base64; any exception is
     * logged and null is returned.
     */
    private String encrypt(long data){
        try {
            String keyStr = AESUtil.decrypt("7IVPy7rALicOaufV/rfK5ac2po6ju74j5kYyNFQtCWo=");

            // The key is the UTF-8 bytes of the decrypted string, and AES accepts only 16, 24 or
            // 32 of them; any other length makes init throw.
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(StandardCharsets.UTF_8), "AES");

            byte[] ivByte = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            IvParameterSpec iv = new IvParameterSpec(ivByte);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // For example, id 1234 becomes the 4 bytes "1234", padded to one 16-byte block, which
            // Base64-encodes to 24 characters.
            byte[] encrypted = cipher.doFinal(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
            return Base64Utils.encode(encrypted);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void loadTheme(){
        super.loadTheme();

        tvFirstName.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_2);
        tvMiddleName.setTextColor(QPApp.getApp().getThemeDescriber().color_name_2);

        Theme.load("qr_background.png", ivRedCircle);
        Theme.load("ic_menu_left.png", ivMenu);
        Theme.load("ic_menu_right.png", ivMenu2);
        Theme.load("via_email.png", ivViaEmail);
    }
}
