/*
 * Holds a theme's images parsed from JSON: Realm stores the featured image in mainImage, while the
 * screenshot list is marked @Ignore and exists only on the parsed instance.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.io.Serializable;
import java.util.List;

public class ThemeImage extends RealmObject implements Serializable{

    @SerializedName("featured")
    private String mainImage;

    @SerializedName("screenshot")
    @Ignore
    private List<String> screenshots;

    //needed for realm:
    public ThemeImage() {
    }

    public String getMainImage() {
        return mainImage;
    }

    public List<String> getScreenshots() {
        return screenshots;
    }
}
