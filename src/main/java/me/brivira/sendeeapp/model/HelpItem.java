/*
 * Holds one help question's title and description plus a visibility flag that only
 * toggleDescriptionVisibility changes; getType returns HELP so code reading ListItem values can
 * tell this kind apart.
 */
package me.brivira.sendeeapp.model;

/**
 * One question of the help list. The description starts hidden.
 */
public class HelpItem implements ListItem {

    private String title;
    private String description;
    private boolean descriptionVisible = false;

    public HelpItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDescriptionVisible() {
        return descriptionVisible;
    }

    /**
     * Each call flips the flag, so two calls restore the previous state.
     */
    public void toggleDescriptionVisibility() {
        descriptionVisible = !descriptionVisible;
    }

    @Override
    public int getType() {
        return HELP;
    }
}
