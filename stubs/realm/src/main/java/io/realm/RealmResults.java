// Stand-in for Realm's io.realm API: an in-memory object store for the JVM/Robolectric; the served
// Realm needs Android-native libraries and a bytecode transformer.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** A sorted snapshot of stored objects. */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> elements) {
        super(elements);
    }
}
