// Stand-in for Realm's io.realm API: an in-memory object store for the JVM/Robolectric; the served
// Realm needs Android-native libraries and a bytecode transformer.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** A plain list; a stored object's list calls its listeners after each commit. */
public class RealmList<E> extends ArrayList<E> {

    private final transient List<RealmChangeListener<RealmList<E>>> listeners = new ArrayList<>();

    public RealmList() {
    }

    public E first() {
        return get(0);
    }

    /** Sorted by the named field; nulls come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> results = new RealmResults<>(this);
        results.sort((a, b) -> {
            Comparable x = (Comparable) Realm.value(a, fieldName), y = (Comparable) Realm.value(b, fieldName);
            int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            return sortOrder == Sort.DESCENDING ? -c : c;
        });
        return results;
    }

    public void addChangeListener(RealmChangeListener<RealmList<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmList<E>> listener : new ArrayList<>(listeners)) listener.onChange(this);
    }
}
