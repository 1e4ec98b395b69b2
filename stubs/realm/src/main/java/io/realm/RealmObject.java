// Stand-in for Realm's io.realm API: an in-memory object store for the JVM/Robolectric; the served
// Realm needs Android-native libraries and a bytecode transformer.
package io.realm;

/**
 * Base of the stored classes. It has no instance fields, since Gson serialises the subclasses;
 * the store itself knows which objects are managed.
 */
public abstract class RealmObject implements RealmModel {

    public final boolean isManaged() {
        return Realm.getDefaultInstance().isManaged(this);
    }

    /** Removes this object from the store and from every link and list that holds it. */
    public final void deleteFromRealm() {
        Realm.getDefaultInstance().delete(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        Realm.getDefaultInstance().delete(object);
    }

    /** The listener is called after each commit, as long as it is added. */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Realm.getDefaultInstance().addListener(this, listener);
    }

    public final void removeChangeListener(RealmChangeListener<?> listener) {
        Realm.getDefaultInstance().removeListener(this, listener);
    }
}
