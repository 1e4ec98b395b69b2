/*
 * Describes an app theme with its name, description, purchase flag, dark/light availability and
 * image data. Gson fills it from JSON using the keys in the @SerializedName annotations, and Realm
 * stores it. It also acts as a list entry and can be serialized. Two fields marked @Ignore track
 * which theme and sub-theme are currently picked.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.io.Serializable;

public class Theme extends RealmObject implements ListItem , Serializable{

    @SerializedName("themeId")
    private long themeId;

    @SerializedName("name")
    private String name;

    @SerializedName("inAppAndroid")
    private String inAppAndroid;

    @SerializedName("description")
    private String description;

    @SerializedName("purchased")
    private boolean purchased;

    /**
     * The JSON object under the key image is parsed into a separate ThemeImage, which Realm stores
     * as a linked object.
     */
    @SerializedName("image")
    private ThemeImage themeImage;

    @SerializedName("url")
    private String url;

    @SerializedName("darkTheme")
    private boolean darkTheme;

    @SerializedName("lightTheme")
    private boolean lightTheme;

    //just for local use:
    @Ignore private boolean isSelected;
    @Ignore private String selectedSubTheme;

    //needed for realm:
    public Theme() {
    }

    /**
     * Sets only the id, the name and the dark/light flags; JSON-backed fields such as url and
     * themeImage stay null.
     */
    public Theme(long themeId, String name, boolean darkTheme, boolean lightTheme) {
        this.themeId = themeId;
        this.name = name;
        this.darkTheme = darkTheme;
        this.lightTheme = lightTheme;
    }

    public long getThemeId() {
        return themeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInAppAndroid() {
        return inAppAndroid;
    }

    public void setInAppAndroid(String inAppAndroid) {
        this.inAppAndroid = inAppAndroid;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public ThemeImage getThemeImage() {
        return themeImage;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasDarkTheme() {
        return darkTheme;
    }

    public boolean hasLightTheme() {
        return lightTheme;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getSelectedSubTheme() {
        return selectedSubTheme;
    }

    public void setSelectedSubTheme(String selectedSubTheme) {
        this.selectedSubTheme = selectedSubTheme;
    }

    @Override
    public int getType() {
        return THEME;
    }
}
