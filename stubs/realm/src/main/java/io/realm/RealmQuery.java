// Stand-in for Realm's io.realm API: an in-memory object store for the JVM/Robolectric; the served
// Realm needs Android-native libraries and a bytecode transformer.
package io.realm;

import java.util.List;
import java.util.Objects;

/** A filter over the stored objects of one class. */
public class RealmQuery<E> {

    private final List<Object> matches;

    RealmQuery(List<Object> matches) {
        this.matches = matches;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        matches.removeIf(o -> !Objects.equals(Realm.value(o, fieldName), value));
        return this;
    }

    @SuppressWarnings("unchecked")
    public E findFirst() {
        return matches.isEmpty() ? null : (E) matches.get(0);
    }
}
