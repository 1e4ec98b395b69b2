/*
 * Lets the user pick among the themes they own and applies the choice. onCreateView sets up the
 * list, requests the server's themes and shows the progress overlay. A successful reply goes
 * through getInventory, which rewrites the user's owned themes in Realm from the server's purchase
 * flags and the billing purchases; showOwnedThemes then lists them behind the default theme, while
 * a failed request lists whatever Realm already holds. A ThemeSelectedEvent moves the checkmarks,
 * then applies the theme at once for id 0, or else after its files validate or have been
 * downloaded and unzipped. Each applied theme is written to the user by updateUserTheme and
 * followed by a ReloadUIEvent.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.FolderManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.adapter.ThemeSelectorAdapter;
import me.brivira.sendeeapp.adapter.viewholder.ThemeSelectorHolder;
import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.model.events.ReloadUIEvent;
import me.brivira.sendeeapp.model.events.ThemeSelectedEvent;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.request.GetThemeList;
import me.brivira.sendeeapp.themes.ThemeFileValidator;
import me.brivira.sendeeapp.util.ZipUtil;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class ThemeSelectorFragment extends InAppBillingFragment {
    private View root;
    private ImageView btnClose;
    private ThemeSelectorAdapter adapter;

    private FrameLayout progressbarContainer;
    private RecyclerView list;

    private List<Theme> themesFromService;
    private ArrayList<String> skusFromServer;
    private boolean themesLoaded = false;

    /**
     * The theme marked as current by the last showOwnedThemes call; a failed download re-selects
     * it.
     */
    private Theme selectedTheme;
    /**
     * The sub-theme name recorded together with selectedTheme.
     */
    private String selectedSubTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_theme_selector, container, false);
        root = view;
        btnClose = view.findViewById(R.id.btnClose);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        list = view.findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ThemeSelectorAdapter();

        list.setAdapter(adapter);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        // Called after this fragment's views and listeners are set up; its return value is
        // ignored.
        super.onCreateView(inflater, container, savedInstanceState);

        // Replies come back as GetThemeList events, which onEventBusMessage and onEventBusFailure
        // handle.
        new GetThemeList(QPApp.getApp().getCurrentUser()).makeRequest((BaseActivity) getActivity());

        loadTheme();

        progressbarContainer.setVisibility(View.VISIBLE);

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetThemeList.ResponseEvent busMessage) {
        // ThreadMode.MAIN makes these handlers run on the main thread, so the view updates and the
        // Realm transaction in getInventory happen there.
        if(busMessage.getResponse().body().hasError()==false) {
            themesLoaded = true;
            themesFromService =  busMessage.getResponse().body().getData();
            skusFromServer = new ArrayList<>();
            // A null or empty list still reaches getInventory, which then empties the owned themes
            // and lists only the default theme.
            if (themesFromService != null && themesFromService.size() > 0) {
                for (Theme theme: themesFromService) {
                    skusFromServer.add(theme.getInAppAndroid());
                }
            } else {
                progressbarContainer.setVisibility(View.GONE);
            }

            getInventory();

        } else {
            // An error body only hides the progress and leaves the list as it was.
            progressbarContainer.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetThemeList.FailedEvent busMessage) {
        progressbarContainer.setVisibility(View.GONE);
        // Shows the owned themes stored by an earlier successful reply, so the selector still
        // lists something when the request fails.
        showOwnedThemes();
        showErrorSnackBar(root, busMessage.getThrowable());
    }

    /**
     * Lists the themes the user owns, the default theme first, with the current one marked.
     */
    private void showOwnedThemes() {
        // copyFromRealm returns unmanaged copies, so the list can take the extra default entry,
        // and selection flags can be set outside a Realm transaction without touching stored data.
        List<Theme> ownedThemes = Realm.getDefaultInstance().copyFromRealm(QPApp.getApp().getCurrentUser().getOwnedThemes());
        // The default theme sits at index 0 and is the same shared instance on every call;
        // checkSelectedTheme sets its flag like the others.
        ownedThemes.add(0, me.brivira.sendeeapp.themes.Theme.DEFAULT_THEME);

        checkSelectedTheme(ownedThemes);

        adapter.setData(ownedThemes);
    }

    private void checkSelectedTheme(List<Theme> ownedThemes) {
        for (Theme theme : ownedThemes) {
            // Matches on theme id against the user's stored selection: each matching theme gets
            // the stored sub-theme and is recorded for the download fallback, and every other
            // theme has its flag cleared.
            if (theme.getThemeId() == QPApp.getApp().getCurrentUser().getSelectedTheme().getThemeId()) {
                selectedTheme = theme;
                selectedSubTheme = QPApp.getApp().getCurrentUser().getSelectedSubThemeName();
                theme.setSelected(true);
                theme.setSelectedSubTheme(QPApp.getApp().getCurrentUser().getSelectedSubThemeName());
            } else {
                theme.setSelected(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeSelected(final ThemeSelectedEvent event) {
        //Remove checkboxes from previous selected theme
        List<Theme> themes = adapter.getData();
        // The loop changes the same objects the adapter holds, so any row that is rebound shows
        // the new flags.
        for (int i=0;i < themes.size(); i++) {
            if (themes.get(i) instanceof Theme) {
                Theme theme = themes.get(i);
                ThemeSelectorHolder holder = (ThemeSelectorHolder) list.findViewHolderForAdapterPosition(i);
                if (holder == null) {
                    // A row that is off screen or not laid out yet is bound again from the flags
                    // set below.
                    adapter.notifyItemChanged(i);
                }
                // Every row whose id differs has both switches cleared if it is on screen, and its
                // flag cleared either way.
                if (event.getTheme().getThemeId() != theme.getThemeId()) {
                    if (holder != null) {
                        holder.swDark.setChecked(false);
                        holder.swLight.setChecked(false);
                    }
                    theme.setSelected(false);
                } else {
                    theme.setSelected(true);
                    theme.setSelectedSubTheme(event.getSubTheme());
                    // Any sub-theme other than "dark" ticks the light switch, and a null sub-theme
                    // throws here when the row is shown.
                    if (holder != null) {
                        if(event.getSubTheme().equals("dark")) {
                            holder.swDark.setChecked(true);
                        } else {
                            holder.swLight.setChecked(true);
                        }
                    }
                }
            }
        }
        // Id 0 needs no files, so it is written to the user and the UI is reloaded without showing
        // progress.
        if (event.getTheme().getThemeId() == 0) {
            updateUserTheme(event.getTheme(), event.getSubTheme());
            EventBus.getDefault().post(new ReloadUIEvent());
        } else {
            // The progress stays up until validation succeeds, or until the download finishes or
            // fails.
            progressbarContainer.setVisibility(View.VISIBLE);
            // Use the theme files if they are already present, otherwise download them
            ThemeFileValidator.getInstance(getContext(), event.getTheme().getThemeId(), event.getSubTheme()).setThemeFileValidatorListener(new ThemeFileValidator.ThemeValidatorListener() {
                @Override
                public void onThemeValidatingFinished(boolean valid) {
                    if (valid == true) {
                        updateUserTheme(event.getTheme(), event.getSubTheme());
                        progressbarContainer.setVisibility(View.GONE);
                        EventBus.getDefault().post(new ReloadUIEvent());
                    } else {
                        downloadTheme(event.getTheme(), event.getSubTheme(), event.getTheme().getUrl());
                    }
                }
            }).start();
        }
    }


    @Override
    public void loadTheme() {
        super.loadTheme();

        me.brivira.sendeeapp.themes.Theme.load("ic_back.png", btnClose);
    }

    private void downloadTheme(final Theme theme, final String subTheme, String url) {
        // Retrofit returns an Rx stream here. The doOnNext step sits before observeOn, so writing
        // and unzipping run on the io scheduler, and the two subscribe consumers run on the main
        // thread.
        ApiCall.getInstance().getApi().downloadFile(url)
                .doOnNext(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> responseBodyResponse) throws Exception {
                        // The archive goes to the temp folder as the theme id plus ".zip" (theme 7
                        // is written to 7.zip) and is unpacked into that theme's folder; the
                        // sub-theme is part of neither path.
                        String tempDir = FolderManager.getTempFolderPath(getContext());
                        File tempDirFile = new File(tempDir);
                        if (!tempDirFile.exists()) {
                            tempDirFile.mkdirs();
                        }
                        File localFile = new File(tempDirFile, theme.getThemeId() + ".zip");
                        // writeAll copies the whole response body into the file before close
                        // flushes it; any exception thrown in this step reaches the error consumer
                        // below.
                        BufferedSink buffer = Okio.buffer(Okio.sink(localFile));
                        buffer.writeAll(responseBodyResponse.body().source());
                        buffer.close();
                        String path = FolderManager.getThemeFolderPath(getContext(), theme.getThemeId(), null);
                        ZipUtil.unzip(localFile.getAbsolutePath(), path);
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> responseBodyResponse) throws Exception {
                        // The theme is stored on the user and the UI reloaded only after the unzip
                        // has finished.
                        updateUserTheme(theme, subTheme);
                        progressbarContainer.setVisibility(View.GONE);
                        EventBus.getDefault().post(new ReloadUIEvent());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The fallback goes through onThemeSelected again, so for a non-default
                        // previous theme its files are validated, and downloaded if needed, once
                        // more.
                        progressbarContainer.setVisibility(View.GONE);
                        // Fall back to the previously selected theme
                        onThemeSelected(new ThemeSelectedEvent(selectedTheme, selectedSubTheme));
                        Snackbar.make(root, R.string.theme_downloading_theme, Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void updateUserTheme(final Theme theme, final String subTheme) {
        // executeTransaction runs the block synchronously on the calling thread and commits it, or
        // cancels it if the block throws.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                User user = QPApp.getApp().getCurrentUser();

                // The old selected theme object is deleted from Realm before the new one is
                // stored.
                Theme removeTheme = user.getSelectedTheme();
                removeTheme.deleteFromRealm();

                if (user != null) {

                    // copyToRealm stores the theme and returns its managed copy, and that copy
                    // becomes the user's selection.
                    user.setSelectedTheme(realm.copyToRealm(theme));
                    user.setSelectedSubThemeName(subTheme);

                    // Runs inside the same transaction, after the new theme and sub-theme have
                    // been written.
                    QPApp.getApp().initTheme();
                }
            }
        });
    }

    private Theme findTheme(String sku, List<Theme> list) {
        Theme theme = null;
        boolean found = false;
        int i=0;
        while (found == false && i< list.size()) {
            Theme th = list.get(i);
            if (th.getInAppAndroid().equals(sku) == true) {
                found = true;
                theme = th;
            }
            i++;
        }
        return theme;
    }

    /**
     * The user owns the themes the server counts as bought and those the store's billing holds a
     * purchase of; the default theme is listed apart from them.
     */
    private void getInventory() {
        // Billing purchases for the server's skus are looked up before the transaction starts.
        final List<String> purchasedItems = getPurchasedItems(skusFromServer);
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmList<Theme> ownedThemes = QPApp.getApp().getCurrentUser().getOwnedThemes();
                // Clearing first means that a theme missing from the new reply, or no longer
                // bought, drops out of the owned list.
                ownedThemes.clear();
                for (Theme theme : themesFromService != null ? themesFromService : new ArrayList<Theme>()) {
                    // Example: with theme A marked purchased, B unmarked but its sku among the
                    // purchased items, C neither, and the default theme also returned, the owned
                    // list becomes A and B.
                    if (theme.getThemeId() != me.brivira.sendeeapp.themes.Theme.DEFAULT_THEME.getThemeId()
                            && (theme.isPurchased() || purchasedItems.contains(theme.getInAppAndroid()))) {
                        ownedThemes.add(theme);
                    }
                }
            }
        });
        progressbarContainer.setVisibility(View.GONE);
        // Reads back the owned list just written in the transaction above and shows it.
        showOwnedThemes();
    }

    @Override
    public void onReloadUI(ReloadUIEvent event) {
    }
}
