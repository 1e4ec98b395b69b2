// Stand-in for Realm's io.realm API: an in-memory object store for the JVM/Robolectric; the served
// Realm needs Android-native libraries and a bytecode transformer.
package io.realm.internal;

/** The type of Realm's generated managed subclasses; the in-memory store makes none. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
