package me.brivira.sendeeapp.model;

import io.realm.RealmObject;

/**
 * A String that Realm can keep in a RealmList.
 */
public class RealmString extends RealmObject {

    private String value;

    public RealmString() {
    }
}
