package me.brivira.sendeeapp.model;

/**
 * One image of a list, given by its URL.
 */
public class Image implements ListItem {

    private String url;

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int getType() {
        return IMAGE;
    }
}
