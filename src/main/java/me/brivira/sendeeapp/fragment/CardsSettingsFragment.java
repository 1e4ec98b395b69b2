/*
 * Edits the user's card: the name fields, the profile photo and a categorised list of card fields
 * in a RecyclerView, shown full screen or as a dialog. onCreateView sends GetCardData, and its
 * EventBus response builds mainCategoryLists and the flat adapter list through getSortedList.
 * Adding, removing, retyping and deleting a category change both structures together and queue
 * CardItems in cardItemsToInsert or cardItemsToDelete. Saving runs delete and create requests,
 * then saveCardItemsData, which sends the field data and, for a changed photo, a resize-and-upload
 * task; the screen moves on once both sides report back. Photos come from a gallery-or-camera
 * chooser, then ImageCropActivity.
 */
package me.brivira.sendeeapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import me.brivira.sendeeapp.CardsSettingsFocusChangeListener;
import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.activity.ImageCropActivity;
import me.brivira.sendeeapp.activity.TutorialPagerThreeActivity;
import me.brivira.sendeeapp.activity.TutorialPagerTwoActivity;
import me.brivira.sendeeapp.adapter.CardsSettingsAdapter;
import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsHolder;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardFieldType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.CardSettingsFooterButton;
import me.brivira.sendeeapp.model.CardSettingsHeader;
import me.brivira.sendeeapp.model.CardSettingsSpace;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.model.events.CardItemModified;
import me.brivira.sendeeapp.model.events.DeleteCardItemEvent;
import me.brivira.sendeeapp.model.events.DeleteCategoryEvent;
import me.brivira.sendeeapp.model.events.SelectCardItemTypeEvent;
import me.brivira.sendeeapp.network.request.CreateCardItem;
import me.brivira.sendeeapp.network.request.DeleteCardItem;
import me.brivira.sendeeapp.network.request.GetCardData;
import me.brivira.sendeeapp.network.request.SaveCardItemsData;
import me.brivira.sendeeapp.network.request.SaveImage;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.CardTypes;
import me.brivira.sendeeapp.util.FileUtil;
import me.brivira.sendeeapp.util.ImageUtil;
import me.brivira.sendeeapp.util.KeyboardUtils;
import me.brivira.sendeeapp.util.Util;
import me.brivira.sendeeapp.widget.CircleImageView;
import me.brivira.sendeeapp.widget.ColorSwitch;
import me.brivira.sendeeapp.widget.FontButton;
import me.brivira.sendeeapp.widget.FontEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardsSettingsFragment extends BaseFragment {
    /**
     * Request codes tie results back to this fragment. REQUEST_PERMISSION_CODE leads to a direct
     * camera capture when granted, and REQUEST_CAMERA_PERMISSION_CODE leads to the
     * gallery-or-camera chooser. REQUEST_PERMISSION_SETTING marks a return from the system app
     * settings screen. CREATE_OR_PICK_IMAGE_REQUEST_CODE is the pick or capture result, and
     * CROP_IMAGE_REQUEST_CODE is the result of ImageCropActivity.
     */
    private final int REQUEST_PERMISSION_CODE = 5;
    private final int REQUEST_CAMERA_PERMISSION_CODE = 6;
    private final int REQUEST_PERMISSION_SETTING = 10;
    private final int CREATE_OR_PICK_IMAGE_REQUEST_CODE = 15;
    private final int CROP_IMAGE_REQUEST_CODE = 20;
    private View root;
    private FontButton btnSave, btnCancel;
    private RecyclerView list;
    private CardsSettingsAdapter adapter;
    /**
     * Main-thread handler that runs the delayed keyboard check posted by the focus listener set up
     * in onCreateView.
     */
    private Handler focusHandler = new Handler();
    private FrameLayout progressbarContainer;
    /**
     * Holds the most recently posted keyboard check, so onDestroyView can remove it from
     * focusHandler.
     */
    private Runnable lostEditTextFocusRunnable;
    /**
     * Set in onDestroyView so that a keyboard check already queued does nothing once the views are
     * gone.
     */
    private boolean killRunnable = false;
    private ConstraintLayout llButtonContainer;
    private View headerView;
    private CircleImageView ivImg;
    private FontEditText etFirstName, etSecondName;
    private ColorSwitch swFirstName, swSecondName;
    private ImageView ivInfo, ivFrame, btnClose;
    /**
     * Adapter-data index where the next field or name block is inserted. onAddButtonClicked resets
     * it to -1 and recomputes it. insertCardField, createNameBlock and the delayed focus runnable
     * in insertCardField read it.
     */
    private int indexOfInsert = -1;
    /**
     * Set only after a successful crop. Together with lastSetImage, it decides whether
     * saveCardItemsData starts a photo upload or marks imageSaved straight away.
     */
    private boolean photoModified = false;
    /**
     * Per-category lists, each led by a CardSettingsHeader, then its CardItems, and sometimes
     * ending in a CardSettingsFooterButton (the add button). They hold the same objects as the
     * adapter list, so every structural edit must update both. canAddItemToCategory counts items
     * here.
     */
    private LinkedHashMap<CardFieldMainType, ArrayList<ListItem>> mainCategoryLists;
    /**
     * Completion flags for the two requests that must finish before saveCardItemsData runs. save()
     * resets them, and the response handlers set them.
     */
    private boolean deleteItemsFinished = false;
    private boolean createItemsFinished = false;
    /**
     * Sorted list from the last GetCardData response. When hideSettings holds, the adapter
     * receives it only after the first successful save.
     */
    private ArrayList<ListItem> listItems;
    /**
     * Completion flags for the field-data save and the image upload. Whichever response arrives
     * second decides where the screen goes, or shows the error.
     */
    private boolean dataSaved;
    private boolean imageSaved;
    /**
     * True once show() has opened the fragment as a dialog. Cancel, close and a successful save
     * then just dismiss it.
     */
    private boolean isDialog;
    /**
     * Pending server changes. New, unsaved items live in cardItemsToInsert. Removing one of them
     * drops it from that queue rather than adding it to cardItemsToDelete.
     */
    private ArrayList<CardItem> cardItemsToInsert = new ArrayList<>();
    private ArrayList<CardItem> cardItemsToDelete = new ArrayList<>();
    private CardItem cardItemToRemove;
    private CardItem cardItemToInsert;
    /**
     * The rows of the name group being built by createNameBlock. The same list object is stored in
     * mainCategoryLists for that group.
     */
    private ArrayList<ListItem> newCardItem;
    private View vShadow;
    /**
     * Current image file. getTempFile points it at the camera output file, a pick result or crop
     * result replaces it, and it is kept across recreation through onSaveInstanceState.
     */
    private File imageFile;
    /**
     * Set by any user edit. It decides whether cancel and close ask before leaving.
     */
    private boolean dataModified = false;
    /**
     * Set by the header close button and cleared when the save prompt is refused. After a
     * successful save it chooses backToMain over finishing the activity.
     */
    private boolean navigateBackToMain = false;
    /**
     * The cropped image file that saveCardItemsData hands to PhotoProcessorTask.
     */
    private File lastSetImage;
    private boolean needToShowTutorial = false;
    /**
     * When true, the fields list stays hidden and the close and cancel buttons are hidden until a
     * first successful save, which needs at least one name.
     */
    private boolean hideSettings;
    /**
     * When false, a GetCardData response with no 500-size image shows a prompt to add a profile
     * photo.
     */
    private boolean disablePhotoAlert;

    /**
     * Builds the full-screen variant. The photo prompt is off, and hideSettings and
     * needToShowTutorial pick the first-run flow and the exit path.
     */
    public static CardsSettingsFragment newInstance(boolean hideSettings, boolean needToShowTutorial) {
        CardsSettingsFragment fragment = new CardsSettingsFragment();
        fragment.hideSettings = hideSettings;
        fragment.needToShowTutorial = needToShowTutorial;
        fragment.disablePhotoAlert = true;
        return fragment;
    }

    /**
     * Builds an instance with only the photo prompt setting. hideSettings and needToShowTutorial
     * keep their false defaults, so exits use backToMain or finish.
     */
    public static CardsSettingsFragment getInstance(boolean disablePhotoAlert) {
        CardsSettingsFragment fragment = new CardsSettingsFragment();
        fragment.disablePhotoAlert = disablePhotoAlert;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards_settings, container, false);
        root = view.findViewById(R.id.root);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        list = view.findViewById(R.id.list);
        llButtonContainer = view.findViewById(R.id.llButtonContainer);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnSave = view.findViewById(R.id.btnSave);
        vShadow = view.findViewById(R.id.vShadow);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Restores the camera output file so that a capture result delivered after recreation can
        // still use the Uri.fromFile(imageFile) fallback in onActivityResult.
        if (savedInstanceState != null && savedInstanceState.containsKey("image_file")) {
            imageFile = (File) savedInstanceState.getSerializable("image_file");
        }
        headerView = initHeaderView();
        // The adapter starts with a single CardSettingsSpace row. This placeholder is replaced
        // when the GetCardData response arrives.
        adapter = new CardsSettingsAdapter();
        adapter.setHeaderView(headerView);
        list.setAdapter(adapter);
        ArrayList<ListItem> arrayList = new ArrayList<>();
        arrayList.add(new CardSettingsSpace());
        adapter.setData(arrayList);

        // In dialog mode cancel just dismisses. Otherwise unsaved edits need a confirmation, and
        // the exit then follows hideSettings, then needToShowTutorial, then backToMain.
        btnCancel.setOnClickListener(v -> {
            if (isDialog) {
                dismiss();
            } else {
                if (dataModified) {
                    // Discard changes?
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.something_changed)
                            .setMessage(R.string.discard_changes)
                            .setPositiveButton(R.string.yes, (dialog, which) -> {
                                if (hideSettings) {
                                    getActivity().finish();
                                } else if (needToShowTutorial) {
                                    // The flag is written with commit, synchronously, before
                                    // tutorial three starts and the activity finishes, so the
                                    // profile-settings step is stored as done first.
                                    PreferencesManager.getEditor(getContext()).putBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", false).commit();
                                    showTutorialThree();
                                    getActivity().finish();
                                } else {
                                    backToMain();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create()
                            .show();
                } else {
                    if (hideSettings) {
                        getActivity().finish();
                    } else if (needToShowTutorial) {
                        PreferencesManager.getEditor(getContext()).putBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", false).commit();
                        showTutorialThree();
                        getActivity().finish();
                    } else {
                        backToMain();
                    }

                }
            }
        });
        btnSave.setOnClickListener(v -> save());
        // Every focus change on a registered field posts a check 500 ms later. If focus is then
        // outside any EditText in the list, or nowhere in it, the keyboard is hidden, so moving
        // between fields does not make the keyboard flicker.
        CardsSettingsFocusChangeListener.getInstance().setFocusChangedListener(() -> {
            lostEditTextFocusRunnable = () -> {
                if (!killRunnable) {
                    View location = list.findFocus();
                    if (location == null) {
                        Util.hideKeyboard(getActivity().getWindow());
                    } else if (!(location instanceof EditText)) {
                        Util.hideKeyboard(getActivity().getWindow());
                    }
                }
            };
            focusHandler.postDelayed(lostEditTextFocusRunnable, 500);
        });
        // Load data
        progressbarContainer.setVisibility(View.VISIBLE);
        // The response arrives through the GetCardData event handlers below, which hide the
        // progress overlay again.
        new GetCardData(QPApp.getApp().getCurrentUser()).makeRequest((BaseActivity) getActivity());

        loadTheme();
        // Bottom padding equals the navigation bar height from getNavigationBarHeight, so the save
        // and cancel buttons are not drawn under the system bar. The height is 0 when no bar is
        // detected.
        llButtonContainer.setPadding(llButtonContainer.getPaddingLeft(),
                llButtonContainer.getPaddingTop(),
                llButtonContainer.getPaddingRight(),
                getNavigationBarHeight());
        return view;
    }

    @Override
    public void onResume() {
        // Applies only when the fragment is shown as a dialog. The window is stretched to full
        // width and height and dims what is behind it by half.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0.5f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            getDialog().getWindow().setAttributes(params);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The flag is set before the callback is removed, so a check already running or queued in
        // another path still sees it.
        killRunnable = true;
        if (lostEditTextFocusRunnable != null) {
            focusHandler.removeCallbacks(lostEditTextFocusRunnable);
        }
        super.onDestroyView();
    }

    public void onBackPressed() {
        close();
    }

    /**
     * Position 1 is passed to scrollToPosition when either name field in the header has focus.
     */
    public void scrollToBottomIfHeaderFocused() {
        if (etFirstName.hasFocus() || etSecondName.hasFocus()) {
            list.scrollToPosition(1);
        }
    }

    /**
     * Flags are reset first so that responses from an earlier save cannot complete this one. With
     * no deletes and no inserts both flags are set at once and saveCardItemsData runs here. For
     * example, with two queued deletes and no inserts, createItemsFinished is true now, and the
     * DeleteCardItem response sets the other flag and calls saveCardItemsData.
     */
    private void save() {
        imageSaved = false;
        dataSaved = false;
        deleteItemsFinished = false;
        createItemsFinished = false;
        // Applies only in the first-run flow: at least one of the two names must be filled before
        // anything is sent.
        if (hideSettings && etFirstName.getText().length() == 0 && etSecondName.getText().length() == 0) {
            navigateBackToMain = false;
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.fill_name_to_save)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        } else {
            if (cardItemsToDelete.size() > 0) {
                new DeleteCardItem(QPApp.getApp().getCurrentUser(), cardItemsToDelete).makeRequest(((BaseActivity) getActivity()));
            } else {
                deleteItemsFinished = true;
            }

            if (cardItemsToInsert.size() > 0) {
                new CreateCardItem(QPApp.getApp().getCurrentUser(), cardItemsToInsert).makeRequest(((BaseActivity) getActivity()));
            } else {
                createItemsFinished = true;
            }

            if (deleteItemsFinished && createItemsFinished) {
                saveCardItemsData();
            }
        }

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // The flag is set after super.show, and the button handlers and the save responses read it
        // to choose dismiss over finishing the activity.
        isDialog = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A gallery pick returns its URI in the intent. A camera capture written to EXTRA_OUTPUT
        // may return no data, so the file from getTempFile is used instead. Either URI goes to
        // ImageCropActivity. When the result is not OK on Android M or later, camera permission is
        // requested if it has not been granted.
        if (requestCode == CREATE_OR_PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imgData;
                if (intent != null && intent.getData() != null) {
                    imgData = intent.getData();
                } else {
                    imgData = Uri.fromFile(imageFile);
                }

                Intent cropperIntent = new Intent(getContext(), ImageCropActivity.class);
                cropperIntent.setData(imgData);
                startActivityForResult(cropperIntent, CROP_IMAGE_REQUEST_CODE);
                // imageFile is replaced by the resolved path of the chosen image, when the provider
                // gives one.
                String path = getRealPathFromURI(imgData);
                if (path != null)
                    imageFile = new File(path);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);// Code for permission
                    }
                }
            }
        }
        // On return from the app settings screen, camera permission is requested again through the
        // activity.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);
        }
        if (requestCode == CROP_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                photoModified = true;
                // The crop result URI is resolved to a file path. That file becomes both imageFile
                // and the upload source, and the frame switches to its empty version while Glide
                // shows the new image.
                imageFile = new File(getRealPathFromURI(intent.getData()));
                lastSetImage = imageFile;
                dataModified = true;
                ivFrame.setImageResource(R.drawable.profile_settings_img_frame_empty);
                Glide.with(this).load(intent.getData()).into(ivImg);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null imageFile is stored, under the same key that onCreateView reads back.
        if (imageFile != null) {
            outState.putSerializable("image_file", imageFile);
        }
    }

    /**
     * The navigation bar is taken to be present when the real display metrics exceed the usable
     * ones in width or height. For example, a real height of 2340 against a usable 2214 counts as
     * present. The value returned is the platform navigation_bar_height dimension in pixels, not
     * that difference. If the metrics throw or the resource is missing, the result is 0.
     */
    public static int getNavigationBarHeight() {
        boolean hasNavigationBar = false;
        try {
            Display display = ((WindowManager) QPApp.getApp().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;
            hasNavigationBar = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } catch (Exception ex) {
        }
        int navigationBarHeight = 0;
        if (hasNavigationBar) {
            int resourceId = QPApp.getApp().getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = QPApp.getApp().getContext().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return navigationBarHeight;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Any PERMISSION_DENIED entry counts as refusal. Once granted, the camera opens
            // directly, writing through FileProvider into a fresh temp file.
            boolean allPermissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra("return-data", true);
                // getTempFile also assigns imageFile, so the Uri.fromFile(imageFile) fallback in
                // onActivityResult points at this same capture file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "me.brivira.sendeeapp.lite", getTempFile()));
                startActivityForResult(takePictureIntent, CREATE_OR_PICK_IMAGE_REQUEST_CODE);
            } else {
                // Permission denied with check never ask again
                boolean neverAsk = false;
                // shouldShowRequestPermissionRationale returns false after "don't ask again" (and
                // for a permission never requested); then the user is sent to the app settings
                // screen instead of being asked again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    neverAsk = true;
                }
                // When the system may still show the prompt, the user is asked again with
                // REQUEST_PERMISSION_CODE. Otherwise the dialog opens the system settings page for
                // this package, and returning from it re-requests the permission in
                // onActivityResult.
                if (!neverAsk) {
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(R.string.grant_permission)
                            .setMessage(R.string.grant_permission_camera)
                            .setPositiveButton(R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE))
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setCancelable(false)
                            .setTitle(R.string.grant_permission)
                            .setMessage(R.string.grant_permission_camera)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Navigate to settings
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }
            }
        }

        // The same handling as above, except that a grant opens the gallery-or-camera chooser. A
        // second request from its dialog uses REQUEST_PERMISSION_CODE, so a later grant there goes
        // straight to the camera.
        if (requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
            boolean allPermissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                startActivityForResult(getPickImageIntent(getContext()), CREATE_OR_PICK_IMAGE_REQUEST_CODE);
            } else {
                // Permission denied with check never ask again
                boolean neverAsk = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    neverAsk = true;
                }
                if (!neverAsk) {
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(R.string.grant_permission)
                            .setMessage(R.string.grant_permission_camera)
                            .setPositiveButton(R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE))
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setCancelable(false)
                            .setTitle(R.string.grant_permission)
                            .setMessage(R.string.grant_permission_camera)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Navigate to settings
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Runs on the main thread. With an error body, a snackbar is shown. With a null data body, an
     * empty sorted list (headers and add buttons only) is shown. Otherwise the names, photo and
     * fields are filled in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetCardData.ResponseEvent event) {
        progressbarContainer.setVisibility(View.GONE);
        if (!event.getResponse().body().hasError()) {
            if (event.getResponse().body().getData() != null) {
                if (!disablePhotoAlert && (event.getResponse().body().getData().getImages() == null || event.getResponse().body().getData().getImages().getX500() == null)) {
                    // Profile photo is missing
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.no_profile_image)
                            .setMessage(R.string.add_profile_image)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                            && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);// Code for permission
                                    } else {
                                        startActivityForResult(getPickImageIntent(getContext()), CREATE_OR_PICK_IMAGE_REQUEST_CODE);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }


                // Caching on disk and in memory is disabled so that a photo just uploaded is
                // fetched fresh. onResourceReady returns true, so the listener sets the drawable
                // itself and swaps in the empty frame. onLoadFailed returns false, which leaves
                // failure handling to Glide.
                Glide.with(this)
                        .load(event.getResponse().body().getData().getImages() != null
                                ? event.getResponse().body().getData().getImages().getX500() : null)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                ivFrame.setImageResource(R.drawable.profile_settings_img_frame_empty);
                                ivImg.setImageDrawable(drawable);
                                return true;
                            }
                        })
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(ivImg);

                // setText from the response replaces the whole text at once. This reaches the
                // TextWatchers below with a change larger than one character in most cases, so
                // loading usually does not mark the screen as modified.
                etFirstName.setText(event.getResponse().body().getData().getFirstName());
                etSecondName.setText(event.getResponse().body().getData().getLastName());
                // getSortedList also rebuilds mainCategoryLists, so later edits work on the new
                // data. With hideSettings the list is built but shown only after the first save.
                listItems = getSortedList(event.getResponse().body().getData().getCardData());
                if (!hideSettings) {
                    adapter.setData(listItems);
                }
            } else {
                ArrayList<ListItem> arrayList = getSortedList(new ArrayList<CardItem>());
                adapter.setData(arrayList);
            }
        } else {
            Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetCardData.FailedEvent event) {
        // Only the load is affected. The screen keeps the placeholder row and cannot be retried
        // from here.
        Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
        progressbarContainer.setVisibility(View.GONE);
    }

    /**
     * Whichever of the create and delete responses arrives second starts saveCardItemsData. On
     * failure the flag stays false, so the data save never starts for that attempt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(CreateCardItem.ResponseEvent event) {
        createItemsFinished = true;
        if (deleteItemsFinished) {
            saveCardItemsData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(CreateCardItem.FailedEvent event) {
        progressbarContainer.setVisibility(View.GONE);
        super.showErrorSnackBar(root, event.getThrowable());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(DeleteCardItem.ResponseEvent event) {
        deleteItemsFinished = true;
        if (createItemsFinished) {
            saveCardItemsData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(DeleteCardItem.FailedEvent event) {
        progressbarContainer.setVisibility(View.GONE);
        super.showErrorSnackBar(root, event.getThrowable());
    }

    /**
     * The screen moves on only if the image side has already finished, otherwise the SaveImage
     * handler does it. Dialog mode dismisses. The first-run flow reveals the list and buttons,
     * clears the flags and opens tutorial two. The tutorial flow stores the flag and opens
     * tutorial three. Otherwise navigateBackToMain picks backToMain or finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SaveCardItemsData.ResponseEvent event) {
        dataSaved = true;
        if (!event.getResponse().body().hasError()) {
            if (imageSaved) {
                if (isDialog) {
                    dismiss();
                } else {
                    if (hideSettings) {
                        progressbarContainer.setVisibility(View.GONE);
                        btnClose.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                        adapter.setData(listItems);
                        hideSettings = false;
                        dataModified = false;
                        showTutorialTwo();
                    } else if (needToShowTutorial) {
                        PreferencesManager.getEditor(getContext()).putBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", false).commit();
                        showTutorialThree();
                        getActivity().finish();
                    } else {
                        if (navigateBackToMain) {
                            backToMain();
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            }
        } else {
            // On error the message and the hidden overlay wait for the image side, so they happen
            // once, in whichever handler finishes last.
            if (imageSaved) {
                progressbarContainer.setVisibility(View.GONE);
                Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the tutorial with a slide animation and finishes the host activity. showTutorialThree
     * leaves finishing to its callers.
     */
    private void showTutorialTwo() {
        Intent i = new Intent(llButtonContainer.getContext(), TutorialPagerTwoActivity.class);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        getActivity().finish();
    }

    private void showTutorialThree() {
        Intent i = new Intent(llButtonContainer.getContext(), TutorialPagerThreeActivity.class);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SaveCardItemsData.FailedEvent event) {
        Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
        // Marks the data side as done despite the failure, so a later image response can still
        // hide the overlay.
        dataSaved = true;
        if (imageSaved) {
            progressbarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of the SaveCardItemsData handler with the two flags swapped. Any change to the exit
     * branches must be made in both places, or the result depends on which response arrives last.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SaveImage.ResponseEvent event) {
        imageSaved = true;
        if (!event.getResponse().body().hasError()) {
            if (dataSaved) {
                if (isDialog) {
                    dismiss();
                } else {
                    if (hideSettings) {
                        progressbarContainer.setVisibility(View.GONE);
                        btnClose.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                        adapter.setData(listItems);
                        hideSettings = false;
                        dataModified = false;
                        showTutorialTwo();
                    } else if (needToShowTutorial) {
                        PreferencesManager.getEditor(getContext()).putBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", false).commit();
                        showTutorialThree();
                        getActivity().finish();
                    } else {
                        if (navigateBackToMain) {
                            backToMain();
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            }
        } else {
            if (dataSaved) {
                Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
                progressbarContainer.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SaveImage.FailedEvent event) {
        super.showErrorSnackBar(root, event.getThrowable());
        Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
        // Counted as finished so the data side is not left waiting. The overlay hides here only if
        // the data response already came in.
        imageSaved = true;
        if (dataSaved) {
            progressbarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The event asks to flip the item's membership in card A, B or C. For first names of groups 1
     * to 3, for second names of groups 1 to 3, and for job title and company, only one matching
     * item may be in a given card. Items of other data types are left unchanged here, and only
     * their row is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardDataChanged(CardItemModified event) {
        dataModified = true;
        if (event.getItem() != null) {
            CardItem cardItem = event.getItem();
            CardTypes cardTypes = event.getCardType();
            List list = adapter.getData();
            checkNames(cardItem, cardTypes, list, event, CardFieldSubType.FIRST_NAME_GROUP_1, CardFieldSubType.FIRST_NAME_GROUP_2, CardFieldSubType.FIRST_NAME_GROUP_3);
            checkNames(cardItem, cardTypes, list, event, CardFieldSubType.SECOND_NAME_GROUP_1, CardFieldSubType.SECOND_NAME_GROUP_2, CardFieldSubType.SECOND_NAME_GROUP_3);

            checkBySubItemType(cardItem, cardTypes, list, event, CardFieldSubType.JOB_TITLE);
            checkBySubItemType(cardItem, cardTypes, list, event, CardFieldSubType.COMPANY);
            adapter.notifyItemChanged(event.getAdapterPosition());
        }
    }

    /**
     * For example, two COMPANY items X and Y, with Y already in card B: a TypeB event for X sets
     * X's card B flag to false and turns on its duplication notice. With no conflict, the flag
     * flips and the notice clears. Comparing cardDataId keeps the item from conflicting with
     * itself.
     */
    private void checkBySubItemType(CardItem cardItem, CardTypes cardTypes, List list, CardItemModified event, CardFieldSubType subType) {
        if (cardItem.getDataType() == subType.getId()) {
            switch (cardTypes) {
                case TypeA:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType.getId() && cardItem.getCardDataId() != item.getCardDataId()) {
                                if (item.existInCardA()) {
                                    cardItem.setExistInCardA(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardA(!cardItem.existInCardA());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;
                case TypeB:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType.getId() && cardItem.getCardDataId() != item.getCardDataId()) {
                                if (item.existInCardB()) {
                                    cardItem.setExistInCardB(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardB(!cardItem.existInCardB());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;

                case TypeC:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType.getId() && cardItem.getCardDataId() != item.getCardDataId()) {
                                if (item.existInCardC()) {
                                    cardItem.setExistInCardC(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardC(!cardItem.existInCardC());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * The three name subtypes exclude one another per card, but the same subtype is not checked
     * against itself. Example: a FIRST_NAME_GROUP_2 item toggled for TypeA while a
     * FIRST_NAME_GROUP_1 item is in card A is forced out of card A and flagged. The three blocks
     * below differ only in which subtype is the edited one.
     */
    private void checkNames(CardItem cardItem, CardTypes cardTypes, List list, CardItemModified event, CardFieldSubType subType1, CardFieldSubType subType2, CardFieldSubType subType3) {
        if (cardItem.getDataType() == subType1.getId()) {
            switch (cardTypes) {
                case TypeA:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType2.getId()) {
                                if (item.existInCardA()) {
                                    cardItem.setExistInCardA(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType3.getId()) {
                                if (item.existInCardA()) {
                                    cardItem.setExistInCardA(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardA(!cardItem.existInCardA());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;

                case TypeB:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType2.getId()) {
                                if (item.existInCardB()) {
                                    cardItem.setExistInCardB(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType3.getId()) {
                                if (item.existInCardB()) {
                                    cardItem.setExistInCardB(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardB(!cardItem.existInCardB());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;

                case TypeC:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType2.getId()) {
                                if (item.existInCardC()) {
                                    cardItem.setExistInCardC(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType3.getId()) {
                                if (item.existInCardC()) {
                                    cardItem.setExistInCardC(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardC(!cardItem.existInCardC());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;
            }
        }

        if (cardItem.getDataType() == subType2.getId()) {
            switch (cardTypes) {
                case TypeA:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType1.getId()) {
                                if (item.existInCardA()) {
                                    cardItem.setExistInCardA(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType3.getId()) {
                                if (item.existInCardA()) {
                                    cardItem.setExistInCardA(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardA(!cardItem.existInCardA());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;

                case TypeB:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType1.getId()) {
                                if (item.existInCardB()) {
                                    cardItem.setExistInCardB(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType3.getId()) {
                                if (item.existInCardB()) {
                                    cardItem.setExistInCardB(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardB(!cardItem.existInCardB());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;

                case TypeC:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType1.getId()) {
                                if (item.existInCardC()) {
                                    cardItem.setExistInCardC(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType3.getId()) {
                                if (item.existInCardC()) {
                                    cardItem.setExistInCardC(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardC(!cardItem.existInCardC());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;
            }
        }

        if (cardItem.getDataType() == subType3.getId()) {
            switch (cardTypes) {
                case TypeA:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType1.getId()) {
                                if (item.existInCardA()) {
                                    cardItem.setExistInCardA(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType2.getId()) {
                                if (item.existInCardA()) {
                                    cardItem.setExistInCardA(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardA(!cardItem.existInCardA());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;

                case TypeB:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType1.getId()) {
                                if (item.existInCardB()) {
                                    cardItem.setExistInCardB(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType2.getId()) {
                                if (item.existInCardB()) {
                                    cardItem.setExistInCardB(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardB(!cardItem.existInCardB());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;

                case TypeC:
                    for (Object object : list) {
                        if (object instanceof CardItem) {
                            CardItem item = (CardItem) object;
                            if (item.getDataType() == subType1.getId()) {
                                if (item.existInCardC()) {
                                    cardItem.setExistInCardC(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            } else if (item.getDataType() == subType2.getId()) {
                                if (item.existInCardC()) {
                                    cardItem.setExistInCardC(false);
                                    cardItem.setNotifyUserAboutDuplication(true);

                                    adapter.notifyItemChanged(event.getAdapterPosition());
                                    return;
                                }
                            }
                        }
                    }
                    cardItem.setExistInCardC(!cardItem.existInCardC());
                    cardItem.setNotifyUserAboutDuplication(false);
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * Runs when an add button posts its category. The current user must have a name. indexOfInsert
     * becomes the first footer after the category header, or the list end. Name groups get a whole
     * new block from createNameBlock. Other categories offer subtypes still under their limit, and
     * nothing happens when none are left.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddButtonClicked(CardFieldMainType cardFieldMainType) {
        if (QPApp.getApp().getCurrentUser().hasName()) {
            List list = adapter.getData();
            indexOfInsert = -1;

            int categoryIndex = 0;
            for (int i = 0; i < list.size(); i++) {
                Object object = list.get(i);
                if (object instanceof CardSettingsHeader) {
                    CardSettingsHeader header = (CardSettingsHeader) object;
                    if (header.getCardFieldMainType().equals(cardFieldMainType)) {
                        categoryIndex = i;
                        break;
                    }
                }
            }

            if (categoryIndex != -1) {
                for (int i = categoryIndex + 1; i < list.size(); i++) {
                    Object object = list.get(i);
                    if (object instanceof CardSettingsFooterButton) {
                        indexOfInsert = i;
                        break;
                    }
                }
                if (indexOfInsert == -1) {
                    indexOfInsert = list.size();
                }
                if (indexOfInsert != -1) {
                    if (cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_1)
                            || cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_2)
                            || cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_3)) {
                        createNameBlock(cardFieldMainType);
                    } else {
                        ArrayList<ListItem> allItems = mainCategoryLists.get(cardFieldMainType);
                        if (allItems != null) {
                            List<CardFieldSubType> selectableSubTypes = getSelectableSubtypes(cardFieldMainType, allItems);
                            if (selectableSubTypes != null && selectableSubTypes.size() > 0) {
                                // With several candidates the user picks one. A single candidate
                                // is used directly. Unique subtypes ask for a field name before
                                // insertion, and the others insert with an empty name.
                                if (selectableSubTypes.size() > 1) {
                                    // Let the user pick one
                                    ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, selectableSubTypes);
                                    new AlertDialog.Builder(getContext())
                                            .setTitle("Pick one")
                                            .setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Insert item into the list
                                                    if (selectableSubTypes.get(which).isUnique()) {
                                                        showFieldNameDialog(selectableSubTypes.get(which), false, null, 0, 0);
                                                    } else {
                                                        insertCardField(selectableSubTypes.get(which), "");
                                                    }
                                                }
                                            })
                                            .create()
                                            .show();
                                } else {
                                    if (selectableSubTypes.get(0).isUnique()) {
                                        showFieldNameDialog(selectableSubTypes.get(0), false, null, 0, 0);
                                    } else {
                                        insertCardField(selectableSubTypes.get(0), "");
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } else {
            Snackbar.make(root, R.string.fill_name, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Retypes an existing item. The choices are subtypes of its main category still under their
     * limit, from getSelectableSubtypes. A unique subtype asks for a field name and replaces the
     * type and name together. Otherwise only the data type changes, and the row is redrawn from
     * the adapter position carried in the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypeSelectorClick(SelectCardItemTypeEvent selectTypeEvent) {
        CardFieldMainType cardFieldMainType = CardFieldMainType.get(selectTypeEvent.getCardItem().getDataType()).getCardFieldMainType();
        List<CardFieldSubType> selectableSubTypes = getSelectableSubtypes(cardFieldMainType, mainCategoryLists.get(cardFieldMainType));
        ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, selectableSubTypes);
        new AlertDialog.Builder(getContext())
                .setTitle("Pick one")
                .setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (selectableSubTypes.get(which).isUnique()) {
                            showFieldNameDialog(selectableSubTypes.get(which), true, selectTypeEvent.getCardItem(), selectableSubTypes.get(which).getId(), selectTypeEvent.getAdapterPosition());
                        } else {
                            selectTypeEvent.getCardItem().setDataType(selectableSubTypes.get(which).getId());
                            list.getAdapter().notifyItemChanged(selectTypeEvent.getAdapterPosition());
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Items are sent in the adapter's display order. Header, footer and space rows are skipped
     * because only CardItem instances are collected.
     */
    private void saveCardItemsData() {
        List list = adapter.getData();
        ArrayList<CardItem> cardItems = new ArrayList<>();
        if (list != null) {
            for (Object object : list) {
                if (object instanceof CardItem) {
                    cardItems.add((CardItem) object);
                }
            }
        }
        progressbarContainer.setVisibility(View.VISIBLE);

        // With no new photo, imageSaved is set before the data request is sent, so the data
        // response alone can complete the save. Otherwise the task's SaveImage response sets it.
        if (photoModified && lastSetImage != null) {
            PhotoProcessorTask task = new PhotoProcessorTask(lastSetImage, getActivity());
            task.execute();
        } else {
            imageSaved = true;
        }

        new SaveCardItemsData(QPApp.getApp().getCurrentUser(), cardItems, etFirstName.getText().toString(), etSecondName.getText().toString(), swFirstName.isChecked(), swSecondName.isChecked()).makeRequest(((BaseActivity) getActivity()));
    }

    /**
     * The new item starts in card A and is queued for creation on the next save. For data types
     * 15, 16 and 17 it is only queued and not placed in either list. The other types can change
     * their type when their main category has more than one subtype.
     */
    private void insertCardField(CardFieldSubType subType, String fieldName) {
        dataModified = true;
        CardItem cardItem = new CardItem();
        cardItem.setDataType(subType.getId());
        if (fieldName != null) {
            cardItem.setFieldName(fieldName);
        }

        // Make sure it is selected to exist in card by default
        cardItem.setExistInCardA(true);

        cardItemsToInsert.add(cardItem);
        if (cardItem.getDataType() != 15 && cardItem.getDataType() != 16 && cardItem.getDataType() != 17) {
            CardFieldMainType cardFieldMainType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType();
            if (cardFieldMainType.getCardFieldSubTypes().length > 1) {
                cardItem.setCanModifyDataType(true);
            }
            ArrayList<ListItem> allItems = mainCategoryLists.get(cardFieldMainType);
            // Goes into the category list just before its last element, which is the footer. For
            // example, [header, item, footer] has size 3, so the new item goes to index 2. In the
            // adapter list it takes the footer's index, which pushes the footer down by one.
            allItems.add(allItems.size() > 0 ? allItems.size() - 1 : 0, cardItem);
            adapter.getData().add(indexOfInsert, cardItem);
            Parcelable recyclerViewState;
            // The scroll state is saved before the notification and restored after it, so
            // inserting does not jump the list.
            recyclerViewState = list.getLayoutManager().onSaveInstanceState();

            // If the category is now full, its footer is removed from both lists: the last element
            // of the category list, and the adapter row right after the new item. Types are
            // refreshed and the whole list redrawn. Otherwise only the inserted row is announced,
            // with realDataPosition converting the data index to an adapter position.
            if (allItems.get(allItems.size() - 1) instanceof CardSettingsFooterButton) {
                if (!canAddItemToCategory(cardFieldMainType)) {
                    allItems.remove(allItems.size() - 1);
                    adapter.getData().remove(indexOfInsert + 1);
                    for (ListItem item : mainCategoryLists.get(cardFieldMainType)) {
                        if (item instanceof CardItem) {
                            if (cardFieldMainType.getCardFieldSubTypes().length > 1) {
                                ((CardItem) item).setCanModifyDataType(true);
                            } else {
                                ((CardItem) item).setCanModifyDataType(false);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemInserted(adapter.realDataPosition(indexOfInsert));
                }
            } else {
                adapter.notifyDataSetChanged();
            }

            list.getLayoutManager().onRestoreInstanceState(recyclerViewState);

            // Half a second later, once the row should be laid out, its value field takes focus
            // and the keyboard is shown. indexOfInsert is read at that time, so another insert
            // within the delay changes the target.
            new Handler().postDelayed(() -> {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(adapter.realDataPosition(indexOfInsert));
                if (holder != null && holder instanceof CardsSettingsHolder) {
                    EditText et = ((CardsSettingsHolder) holder).getEtValue();
                    et.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
        }
    }

    /**
     * In replace mode the given item gets dataId and the typed name and is redrawn at
     * adapterPosition. Otherwise a new field of cardFieldSubType is inserted with the typed name.
     * The cancel button just dismisses.
     */
    private void showFieldNameDialog(CardFieldSubType cardFieldSubType, boolean replace, CardItem cardItem, int dataId, int adapterPosition) {
        // Ask for a field name
        AlertDialog.Builder nameInputDialogBuilder = new AlertDialog.Builder(getContext());
        nameInputDialogBuilder.setTitle(R.string.field_name);
        View nameInputDialogView = LayoutInflater.from(getContext()).inflate(R.layout.view_edittext_dialog, null, false);
        EditText input = nameInputDialogView.findViewById(R.id.etText);
        input.setHint(R.string.field_name);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameInputDialogBuilder.setView(nameInputDialogView);
        nameInputDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (replace) {
                    dataModified = true;
                    cardItem.setDataType(dataId);
                    cardItem.setFieldName(input.getText().toString());
                    list.getAdapter().notifyItemChanged(adapterPosition);
                } else {
                    insertCardField(cardFieldSubType, input.getText().toString());
                }
            }
        });
        nameInputDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = nameInputDialogBuilder.create();
        // The soft input mode is set before show, so the keyboard opens with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveButtonClicked(DeleteCardItemEvent event) {
        // Removes the row from the lists first. An item that was never saved is just dropped from
        // the insert queue, so no delete request is sent for it.
        cardItemToRemove = event.cardItem;
        removeCardItem(cardItemToRemove);
        if (cardItemsToInsert.contains(cardItemToRemove)) {
            cardItemsToInsert.remove(cardItemToRemove);
        } else {
            cardItemsToDelete.add(cardItemToRemove);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCategoryRemove(DeleteCategoryEvent event) {
        // The scan finds the header of the category to remove, then queues its CardItems for
        // deletion, or drops them from the insert queue. It stops at the category's own footer,
        // which is the last row removed, or at the next header, with the row before it as the last
        // removed. For example, header at 5, items at 6 and 7, footer at 8: rows 5 to 8 are
        // removed.
        List list = adapter.getData();
        int headerItemIndexInsertFooter = -1;
        int indexToDeleteFromRecyclerViewIfMoreItemsInCategory = -1;
        for (int i = 0; i < list.size(); i++) {
            Object object = list.get(i);

            if (object instanceof CardSettingsHeader && ((CardSettingsHeader) object).getCardFieldMainType().equals(event.getCategoryToDelete())) {
                headerItemIndexInsertFooter = i;
            } else {
                if (object instanceof CardSettingsFooterButton && ((CardSettingsFooterButton) object).getCardFieldMainType().equals(event.getCategoryToDelete())
                        || object instanceof CardSettingsHeader && headerItemIndexInsertFooter != -1) {
                    if (object instanceof CardSettingsFooterButton) {
                        // In the category but last item
                        indexToDeleteFromRecyclerViewIfMoreItemsInCategory = i;
                    } else {
                        // Last in category
                        indexToDeleteFromRecyclerViewIfMoreItemsInCategory = i - 1;
                    }
                    break;
                } else if (headerItemIndexInsertFooter != -1 && object instanceof CardItem) {
                    CardItem cardItem = (CardItem) object;
                    if (cardItemsToInsert.contains(cardItem)) {
                        cardItemsToInsert.remove(cardItem);
                    } else {
                        cardItemsToDelete.add((CardItem) object);
                    }
                }
            }
        }

        // Removal runs from the end index down to the header, so the indices still to be removed
        // do not shift. The range notification covers end − start + 1 rows, which is 4 in the
        // example above.
        for (int i = indexToDeleteFromRecyclerViewIfMoreItemsInCategory; i >= headerItemIndexInsertFooter; i--) {
            adapter.getData().remove(i);
        }
        mainCategoryLists.remove(event.getCategoryToDelete());
        adapter.notifyItemRangeRemoved(adapter.realDataPosition(headerItemIndexInsertFooter), indexToDeleteFromRecyclerViewIfMoreItemsInCategory - headerItemIndexInsertFooter + 1);

        // Give the add button back to the remaining name group
        CardFieldMainType type = null;
        boolean shiftToNeeded = false;
        // After removal, headerItemIndexInsertFooter points at the row that followed the deleted
        // block. The remaining name groups get an add button back here. Deleting group 3 gives one
        // to group 2, and deleting group 2 gives one to group 1, or to group 3 four rows further
        // on when a group 3 header follows (where createNameBlock looks for it).
        if (event.getCategoryToDelete().equals(CardFieldMainType.NAME_GROUP_2)) {

            if (adapter.getData().get(headerItemIndexInsertFooter) instanceof CardSettingsHeader) {
                if (((CardSettingsHeader) adapter.getData().get(headerItemIndexInsertFooter)).getCardFieldMainType().equals(CardFieldMainType.NAME_GROUP_3)) {
                    type = CardFieldMainType.NAME_GROUP_3;
                    shiftToNeeded = true;
                } else {
                    type = CardFieldMainType.NAME_GROUP_1;
                }
            }
        } else if (event.getCategoryToDelete().equals(CardFieldMainType.NAME_GROUP_3)) {
            type = CardFieldMainType.NAME_GROUP_2;
        }

        // The restored footer is added to the adapter list, announced as one inserted row, and
        // appended to that group's category list, keeping both structures in step.
        if (type != null) {
            CardSettingsFooterButton footerButton = new CardSettingsFooterButton(type);
            adapter.getData().add(shiftToNeeded ? headerItemIndexInsertFooter + 4 : headerItemIndexInsertFooter, footerButton);
            adapter.notifyItemInserted(adapter.realDataPosition(shiftToNeeded ? headerItemIndexInsertFooter + 4 : headerItemIndexInsertFooter));
            Parcelable recyclerViewState;
            recyclerViewState = this.list.getLayoutManager().onSaveInstanceState();
            this.list.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            mainCategoryLists.get(type).add(footerButton);
        }
    }

    /**
     * Chooses the group to add from the headers present. If only group 2 exists, group 3 is added.
     * If only group 3 exists, group 2 is added. If neither or both exist, the group follows the
     * clicked category: group 1 gives group 2, and any other gives group 3. Both new name items
     * are queued with id 0 and empty values.
     */
    private void createNameBlock(CardFieldMainType cardFieldMainType) {
        newCardItem = new ArrayList<>();
        List list = adapter.getData();
        boolean existsName2 = false;
        boolean existsName3 = false;
        for (Object object : list) {
            if (object instanceof CardSettingsHeader) {
                switch (((CardSettingsHeader) object).getCardFieldMainType()) {
                    case NAME_GROUP_2:
                        existsName2 = true;
                        break;
                    case NAME_GROUP_3:
                        existsName3 = true;
                        break;
                }
            }
        }

        CardFieldMainType newNameGroup;
        if (cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_1)) {
            newNameGroup = CardFieldMainType.NAME_GROUP_2;
        } else {
            newNameGroup = CardFieldMainType.NAME_GROUP_3;
        }
        int firstNameSubType = CardFieldSubType.FIRST_NAME_GROUP_2.getId();
        int secondNameSubType = CardFieldSubType.SECOND_NAME_GROUP_2.getId();

        if (existsName2 && !existsName3) {
            newNameGroup = CardFieldMainType.NAME_GROUP_3;
            firstNameSubType = CardFieldSubType.FIRST_NAME_GROUP_3.getId();
            secondNameSubType = CardFieldSubType.SECOND_NAME_GROUP_3.getId();
        } else if (!existsName2 && existsName3) {
            newNameGroup = CardFieldMainType.NAME_GROUP_2;
            firstNameSubType = CardFieldSubType.FIRST_NAME_GROUP_2.getId();
            secondNameSubType = CardFieldSubType.SECOND_NAME_GROUP_2.getId();

            // We have to shift index of insert -> new group must come first
            indexOfInsert = indexOfInsert - 4;
        }

        CardItem firstNameItem = new CardItem(0L, firstNameSubType, "");
        CardItem secondNameItem = new CardItem(0L, secondNameSubType, "");
        newCardItem.add(new CardSettingsHeader(newNameGroup));
        newCardItem.add(firstNameItem);
        newCardItem.add(secondNameItem);
        // A footer is built unless group 2 is being added in front of an existing group 3.
        if (existsName2 || !existsName3) {
            newCardItem.add(new CardSettingsFooterButton(newNameGroup));
        }
        cardItemsToInsert.add(firstNameItem);
        cardItemsToInsert.add(secondNameItem);
        // The map holds the newCardItem list object itself, so trimming the footer from
        // newCardItem below also trims it from the category list.
        mainCategoryLists.put(newNameGroup, newCardItem);
        // The clicked add button is removed first. When the index was moved back, that button
        // still sits at indexOfInsert + 4.
        if (!existsName2 && existsName3) {
            adapter.getData().remove(indexOfInsert + 4);
            adapter.notifyItemRangeRemoved(adapter.realDataPosition(indexOfInsert + 4), 1);
        } else {
            adapter.getData().remove(indexOfInsert);
            adapter.notifyItemRangeRemoved(adapter.realDataPosition(indexOfInsert), 1);
        }
        adapter.getData().addAll(indexOfInsert, newCardItem);

        // Don't leave progressbar hanging
        progressbarContainer.setVisibility(View.GONE);
        // If it is type 3 - remove footer
        if (newNameGroup.equals(CardFieldMainType.NAME_GROUP_3)) {
            // addAll copied the row references into the adapter list, so the footer must be
            // removed there separately. After the trim, newCardItem has 3 rows, so the footer sits
            // at indexOfInsert + 3.
            newCardItem.remove(newCardItem.size() - 1);
            adapter.getData().remove(indexOfInsert + newCardItem.size());
        }
        // Announces exactly the rows left in newCardItem: 3 for group 3, or 4 when a footer
        // remains.
        adapter.notifyItemRangeInserted(adapter.realDataPosition(indexOfInsert), newCardItem.size());
    }

    /**
     * Back and the header close button end here. Unsaved edits trigger a save prompt: yes starts
     * save(), while no or cancel keeps the screen open and clears navigateBackToMain. With no
     * edits, the first-run flow finishes the whole task with finishAffinity, the tutorial flow
     * opens tutorial three, and otherwise backToMain runs.
     */
    private void close() {
        if (isDialog) {
            dismiss();
        } else {// Full screen
            if (dataModified) {
                KeyboardUtils.hideKeyboard(root);
                //Save changes!
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.something_changed)
                        .setMessage(R.string.save_changes)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                save();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                navigateBackToMain = false;
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navigateBackToMain = false;
                            }
                        })
                        .create()
                        .show();
            } else {
                if (hideSettings) {
                    getActivity().finishAffinity();
                } else if (needToShowTutorial) {
                    PreferencesManager.getEditor(getContext()).putBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", false).commit();
                    showTutorialThree();
                    getActivity().finish();
                } else {
                    backToMain();
                }
            }
        }
    }

    /**
     * Inflates the header row that the adapter shows above the data rows. It sets up the name
     * fields and their switches, the photo, and the close and info buttons, and shows or hides
     * close and cancel according to hideSettings.
     */
    private View initHeaderView() {
        View headerLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_cards_settings_header, list, false);
        btnClose = headerLayout.findViewById(R.id.btnClose);
        etFirstName = headerLayout.findViewById(R.id.etFirstName);
        etSecondName = headerLayout.findViewById(R.id.etSecondName);
        ivImg = headerLayout.findViewById(R.id.ivImg);
        ivInfo = headerLayout.findViewById(R.id.ivInfo);
        ivFrame = headerLayout.findViewById(R.id.ivFrame);
        swFirstName = headerLayout.findViewById(R.id.swFirstName);
        swSecondName = headerLayout.findViewById(R.id.swSecondName);
        etFirstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etSecondName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Marks a change only when the text grows or shrinks by one character, as with a
                // single keystroke or backspace. Loading "Anna" into an empty field gives before 0
                // and count 4, so it is not marked.
                if (Math.abs(before - count) == 1) {
                    dataModified = true;
                }

                // Any single inserted character turns the switch back on, wherever it is typed.
                // The switch listener below ignores this because the switch is not pressed.
                if (before == 0 && count == before + 1) {
                    // A single character was typed
                    swFirstName.setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etSecondName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Math.abs(before - count) == 1) {
                    dataModified = true;
                }

                if (before == 0 && count == before + 1) {
                    // A single character was typed
                    swSecondName.setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The switches take their state from the current user before their listeners are attached,
        // so this initial state does not count as an edit.
        swFirstName.setChecked(QPApp.getApp().getCurrentUser().isShowFirstNameOnMainPage());
        swSecondName.setChecked(QPApp.getApp().getCurrentUser().isShowLastNameOnMainPage());
        swFirstName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed separates a user tap from setChecked calls made in code, such as the
                // ones in the name TextWatchers.
                if (swFirstName.isPressed()) {
                    dataModified = true;
                }
            }
        });
        swSecondName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (swSecondName.isPressed()) {
                    dataModified = true;
                }
            }
        });
        etFirstName.setOnFocusChangeListener(CardsSettingsFocusChangeListener.getInstance());
        etSecondName.setOnFocusChangeListener(CardsSettingsFocusChangeListener.getInstance());
        // navigateBackToMain is set before close, so a save confirmed from the close prompt ends
        // with backToMain rather than finishing the activity.
        btnClose.setOnClickListener(v -> {
            navigateBackToMain = true;
            close();
        });
        ivInfo.setOnClickListener(v -> {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.information)
                    .setMessage(R.string.info_text)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        });
        ivImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission on Android M or later, permission is requested first,
                // and onRequestPermissionsResult opens the chooser once it is granted. Otherwise
                // the chooser opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);// Code for permission
                } else {
                    startActivityForResult(getPickImageIntent(getContext()), CREATE_OR_PICK_IMAGE_REQUEST_CODE);
                }
            }
        });
        // The drawing cache gives a bitmap of the frame as drawn, used below to test the pixel
        // under the finger.
        ivFrame.setDrawingCacheEnabled(true);
        ivFrame.setOnTouchListener(new View.OnTouchListener() {
            boolean touchOnNotTransparent = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A finger dragged off the frame is treated as a transparent pixel.
                if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
                    return false;
                }
                // A pixel value of 0 is fully transparent, so the event is left unconsumed. An
                // opaque pixel consumes the gesture, and lifting the finger opens the image
                // chooser. A new bitmap is copied from the cache for every touch event.
                int pixel = Bitmap.createBitmap(v.getDrawingCache()).getPixel(x, y);
                if (pixel == 0) {
                    return false;
                }

                touchOnNotTransparent = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchOnNotTransparent = false;
                    startActivityForResult(getPickImageIntent(getContext()), CREATE_OR_PICK_IMAGE_REQUEST_CODE);
                }
                return true;
            }
        });

        if (hideSettings) {
            btnClose.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.GONE);
        } else {
            btnClose.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }
        return headerLayout;
    }

    /**
     * The first row equal to the item is removed. For types other than 15, 16 and 17, the category
     * list is updated too. showFooter records whether the category was full, and so had no add
     * button, before removal. If there is room again and no footer, one is added after the
     * category's last row, and the whole list is redrawn.
     */
    private void removeCardItem(CardItem cardItem) {
        List list = adapter.getData();
        for (int i = 0; i < list.size(); i++) {
            Object object = list.get(i);
            if (object.equals(cardItem)) {
                list.remove(i);
                if (cardItem.getDataType() != 15 && cardItem.getDataType() != 16 && cardItem.getDataType() != 17) {
                    CardFieldMainType cardFieldMainType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType();
                    boolean showFooter = !canAddItemToCategory(cardFieldMainType);

                    mainCategoryLists.get(cardFieldMainType).remove(cardItem);
                    for (ListItem item : mainCategoryLists.get(cardFieldMainType)) {
                        if (item instanceof CardItem) {
                            if (cardFieldMainType.getCardFieldSubTypes().length > 1) {
                                ((CardItem) item).setCanModifyDataType(true);
                            } else {
                                ((CardItem) item).setCanModifyDataType(false);
                            }
                        }
                    }
                    if (canAddItemToCategory(cardFieldMainType)) {
                        ArrayList allItems = mainCategoryLists.get(cardFieldMainType);
                        if (!(allItems.get(allItems.size() - 1) instanceof CardSettingsFooterButton)) {
                            // The footer index follows the category's current last element in the
                            // adapter list, so it lands directly below the category's remaining
                            // rows.
                            int indexOfFooterInsert = list.indexOf(allItems.get(allItems.size() - 1)) + 1;
                            CardSettingsFooterButton footer = new CardSettingsFooterButton(cardFieldMainType);
                            allItems.add(footer);
                            list.add(indexOfFooterInsert, footer);
                            if (showFooter) {
                                adapter.notifyDataSetChanged();
                            } else {
                                // i + 1 is passed to the adapter as the position of the row just
                                // removed.
                                adapter.notifyItemChanged(i + 1);
                            }
                        } else {
                            if (showFooter) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyItemRemoved(i + 1);
                            }
                        }
                    } else {
                        if (showFooter) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemRemoved(i + 1);
                        }

                    }
                    break;
                }
            }
        }
    }

    /**
     * Groups items by main category, each list starting with its header, and drops items whose
     * data type has no CardFieldType. Categories with room have their items' type-change flag set.
     * Missing non-name categories get an empty header. Footers go to non-name categories with
     * room, to group 2 when group 3 is absent, and to group 3 when group 2 is absent but group 1
     * exists. Group 1 gets none here.
     */
    private ArrayList<ListItem> getSortedList(List<CardItem> listData) {
        mainCategoryLists = new LinkedHashMap<>();
        for (CardItem cardItem : listData) {
            CardFieldType cardFieldType = CardFieldMainType.get(cardItem.getDataType());
            if (cardFieldType != null) {
                CardFieldMainType cardFieldMainType = cardFieldType.getCardFieldMainType();
                ArrayList<ListItem> allItems = mainCategoryLists.get(cardFieldMainType);
                if (allItems == null) {
                    allItems = new ArrayList<>();
                    allItems.add(new CardSettingsHeader(cardFieldMainType));
                    mainCategoryLists.put(cardFieldMainType, allItems);
                }
                allItems.add(cardItem);
            }
        }

        for (CardFieldMainType cardFieldMainType : mainCategoryLists.keySet()) {
            if (canAddItemToCategory(cardFieldMainType)) {
                ArrayList<ListItem> allItems = mainCategoryLists.get(cardFieldMainType);
                for (int i = 0; i < allItems.size(); i++) {
                    if (allItems.get(i) instanceof CardItem) {
                        if (cardFieldMainType.getCardFieldSubTypes().length > 1) {
                            ((CardItem) allItems.get(i)).setCanModifyDataType(true);
                        } else {
                            ((CardItem) allItems.get(i)).setCanModifyDataType(false);
                        }
                    }
                }
            }
        }

        // Now add the empty categories
        for (CardFieldMainType cardFieldMainType : CardFieldMainType.values()) {
            // After this step every non-name category has an entry. sortListByMainCategory relies
            // on that when it adds them without null checks.
            if (mainCategoryLists.get(cardFieldMainType) == null) {
                // If type is name - don't add empty block
                if (!cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_1)
                        && !cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_2)
                        && !cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_3)) {
                    ArrayList<ListItem> sublist = new ArrayList<>();
                    sublist.add(new CardSettingsHeader(cardFieldMainType));
                    mainCategoryLists.put(cardFieldMainType, sublist);
                }
            }
        }

        for (CardFieldMainType key : mainCategoryLists.keySet()) {
            if (canAddItemToCategory(key)) {
                ArrayList<ListItem> allItems = mainCategoryLists.get(key);
                if (key.equals(CardFieldMainType.NAME_GROUP_1) && mainCategoryLists.get(CardFieldMainType.NAME_GROUP_2) == null) {
                    mainCategoryLists.get(CardFieldMainType.NAME_GROUP_3);
                }

                if ((key.equals(CardFieldMainType.NAME_GROUP_2) && mainCategoryLists.get(CardFieldMainType.NAME_GROUP_3) == null)
                        || (key.equals(CardFieldMainType.NAME_GROUP_3) && mainCategoryLists.get(CardFieldMainType.NAME_GROUP_2) == null && mainCategoryLists.get(CardFieldMainType.NAME_GROUP_1) != null)
                        || (!key.equals(CardFieldMainType.NAME_GROUP_1) && !key.equals(CardFieldMainType.NAME_GROUP_2) && !key.equals(CardFieldMainType.NAME_GROUP_3) && canAddItemToCategory(key))) {
                    allItems.add(new CardSettingsFooterButton(key));
                }
            }
        }
        return sortListByMainCategory(mainCategoryLists);
    }

    /**
     * Counts only CardItem rows, not the header or footer. For example, with a limit of 2 and
     * [header, item, footer], 1 < 2 gives true. The category must have an entry in
     * mainCategoryLists, because the list is read without a null check.
     */
    private boolean canAddItemToCategory(CardFieldMainType cardFieldMainType) {
        int maxPerCategory = cardFieldMainType.getMaxItemsInCategory();
        ArrayList<ListItem> allItems = mainCategoryLists.get(cardFieldMainType);
        int addedCount = 0;
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof CardItem) {
                addedCount++;
            }
        }
        return addedCount < maxPerCategory;
    }

    /**
     * Fixed display order: a leading space row, the name groups 1 to 3 if present, then job,
     * company, phone numbers, email, URL, address and social. The order of the LinkedHashMap is
     * not used.
     */
    private ArrayList<ListItem> sortListByMainCategory(LinkedHashMap<CardFieldMainType, ArrayList<ListItem>> mainCategoryLists) {
        ArrayList<ListItem> sortedData = new ArrayList<>();
        sortedData.add(new CardSettingsSpace());
        if (mainCategoryLists.get(CardFieldMainType.NAME_GROUP_1) != null) {
            sortedData.addAll(mainCategoryLists.get(CardFieldMainType.NAME_GROUP_1));
        }
        if (mainCategoryLists.get(CardFieldMainType.NAME_GROUP_2) != null) {
            sortedData.addAll(mainCategoryLists.get(CardFieldMainType.NAME_GROUP_2));
        }
        if (mainCategoryLists.get(CardFieldMainType.NAME_GROUP_3) != null) {
            sortedData.addAll(mainCategoryLists.get(CardFieldMainType.NAME_GROUP_3));
        }
        sortedData.addAll(mainCategoryLists.get(CardFieldMainType.JOB));
        sortedData.addAll(mainCategoryLists.get(CardFieldMainType.COMPANY));
        sortedData.addAll(mainCategoryLists.get(CardFieldMainType.PHONE_NUMBERS));
        sortedData.addAll(mainCategoryLists.get(CardFieldMainType.EMAIL));
        sortedData.addAll(mainCategoryLists.get(CardFieldMainType.URL));
        sortedData.addAll(mainCategoryLists.get(CardFieldMainType.ADDRESS));
        sortedData.addAll(mainCategoryLists.get(CardFieldMainType.SOCIAL));
        return sortedData;
    }

    /**
     * Counts existing items per subtype. A subtype stays selectable while its count is below
     * getFreeLimit. For example, with a limit of 2, one existing item keeps it selectable and two
     * remove it. A limit of 0 keeps a subtype out of the list. Results follow the order of
     * getCardFieldSubTypes, which is the order the pick dialogs show.
     */
    private List<CardFieldSubType> getSelectableSubtypes(CardFieldMainType cardFieldMainType, ArrayList<ListItem> allItems) {
        List<CardFieldSubType> list = new ArrayList<>();

        HashMap<CardFieldSubType, Integer> subItemTypeCount = new HashMap<>();
        CardFieldSubType[] cardFieldSubTypes = cardFieldMainType.getCardFieldSubTypes();
        // Count
        for (ListItem listItem : allItems) {
            if (listItem instanceof CardItem) {
                CardFieldSubType cardFieldSubType = CardFieldMainType.get(((CardItem) listItem).getDataType()).getCardFieldSubType();
                if (subItemTypeCount.get(cardFieldSubType) == null) {
                    subItemTypeCount.put(cardFieldSubType, new Integer(1));
                } else {
                    subItemTypeCount.put(cardFieldSubType, new Integer(subItemTypeCount.get(cardFieldSubType).intValue() + 1));
                }
            }
        }

        // Check count with limits
        for (CardFieldSubType subItem : cardFieldSubTypes) {
            Integer count = subItemTypeCount.get(subItem);
            if (count == null) {
                if (subItem.getFreeLimit() > 0) {
                    list.add(subItem);
                }
            } else {
                if (subItem.getFreeLimit() > count.intValue()) {
                    list.add(subItem);
                }
            }
        }
        return list;
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        // Tints the shadow view's background white and loads the close icon from the current theme
        // assets.
        vShadow.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        Theme.load("ic_close_light.png", btnClose);
    }

    /**
     * Builds one explicit intent per gallery app and per camera app. The last one in the list
     * becomes the chooser target, and the rest go in EXTRA_INITIAL_INTENTS. For example, two
     * gallery apps and one camera give [g1, g2, c1]: c1 is the target and g1 and g2 are extras.
     * Returns null when no activity matches.
     */
    private Intent getPickImageIntent(Context context) {
        Intent chooserIntent = null;

        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Creating the temp file URI also sets imageFile. Every camera app that can handle the
        // capture is granted read and write access to that URI so it can store the photo.
        Uri outputFileUri = FileProvider.getUriForFile(getContext(), "me.brivira.sendeeapp.lite", getTempFile());
        // Allow camera apps to write the file
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Prepare camera intent
        takePhotoIntent.putExtra("return-data", true);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);


        // Add pick intent
        intentList = addIntentsToList(context, intentList, pickIntent);

        // Add take photo intent
        intentList = addIntentsToList(context, intentList, takePhotoIntent);
        if (intentList.size() > 0) {
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), context.getString(R.string.pick_image_intent_text));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }

        return chooserIntent;
    }

    /**
     * Copies the intent once for each resolving activity's package, pins the copy to that package,
     * and appends it to the given list, which is also returned.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent newIntent = new Intent(intent);
            newIntent.setPackage(packageName);
            list.add(newIntent);
        }
        return list;
    }

    /**
     * Reads the MediaStore DATA column of the first row. A null cursor falls back to the URI's own
     * path. Any exception is printed and gives null. The CREATE_OR_PICK branch of onActivityResult
     * checks for null, but the crop branch passes the result straight to the File constructor.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String path = null;
        try {
            Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                path = contentUri.getPath();
            } else {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Creates the hidden temp folder under external storage if needed. Each call names a new file
     * after the current millisecond time and also stores it in imageFile.
     */
    private File getTempFile() {
        File file = new File(Environment.getExternalStorageDirectory() + "/.QuickPass/temp");
        file.mkdirs();
        return imageFile = new File(file, System.currentTimeMillis() + ".png");
    }

    /**
     * Resizes the image off the main thread with ImageUtil.resize at 1000, encodes it as Base64,
     * and posts SaveImage from onPostExecute on the main thread. The context must be a
     * BaseActivity because of that cast. The result reaches the fragment only through the
     * SaveImage events.
     */
    public static class PhotoProcessorTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private File file;

        public PhotoProcessorTask(File file, Context context) {
            this.file = file;
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Resize the file
            File compressedImage = ImageUtil.resize(context, file, 1000);
            return FileUtil.toBase64(compressedImage);
        }

        @Override
        protected void onPostExecute(String base64Image) {
            new SaveImage(QPApp.getApp().getCurrentUser(), base64Image).makeRequest(((BaseActivity) context));
        }
    }
}
