// Stand-in for Realm's io.realm API: an in-memory object store for the JVM/Robolectric; the served
// Realm needs Android-native libraries and a bytecode transformer.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One shared store. Stored objects are the managed ones; links and lists are the objects' own
 * fields, copied in and out by reflection over the persisted fields (not static, transient or
 * {@link Ignore}). Transactions are not enforced; a commit fires the stored lists' and the objects'
 * listeners.
 */
public class Realm {

    private static final Realm DEFAULT = new Realm();

    private final List<Object> objects = new ArrayList<>();
    private final Map<Object, List<RealmChangeListener<?>>> objectListeners = new IdentityHashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Empties the store, so each start (and each test) begins with no data. */
    public static void init(Context context) {
        DEFAULT.objects.clear();
        DEFAULT.objectListeners.clear();
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    /** Nothing to release: the store lives in memory for the whole process. */
    public void close() {
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
        for (Object o : new ArrayList<>(objects)) {
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o);
                if (v instanceof RealmList) ((RealmList<?>) v).notifyListeners();
            }
        }
        for (Map.Entry<Object, List<RealmChangeListener<?>>> e : new ArrayList<>(objectListeners.entrySet())) {
            for (RealmChangeListener<?> listener : new ArrayList<>(e.getValue())) {
                @SuppressWarnings("unchecked") RealmChangeListener<Object> l = (RealmChangeListener<Object>) listener;
                l.onChange(e.getKey());
            }
        }
    }

    /** An object's listeners, called after each commit. */
    void addListener(Object object, RealmChangeListener<?> listener) {
        objectListeners.computeIfAbsent(object, o -> new ArrayList<>()).add(listener);
    }

    void removeListener(Object object, RealmChangeListener<?> listener) {
        List<RealmChangeListener<?>> listeners = objectListeners.get(object);
        if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) objectListeners.remove(object);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        List<Object> all = new ArrayList<>();
        for (Object o : objects) if (o.getClass() == clazz) all.add(o);
        return new RealmQuery<>(all);
    }

    /** Stores a deep copy; an object whose primary key is stored already updates that object. */
    public <E extends RealmModel> E copyToRealm(E object) {
        return copyToRealmOrUpdate(object);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return (E) copy(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    /** A detached deep copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return (E) copy(realmObject, false, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E e : realmObjects) copies.add((E) copy(e, false, done));
        return copies;
    }

    boolean isManaged(Object object) {
        for (Object o : objects) if (o == object) return true;
        return false;
    }

    /** Removes the object and unlinks it from every link and list of the stored objects. */
    void delete(Object object) {
        objects.removeIf(o -> o == object);
        for (Object o : objects) {
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o);
                if (v == object) set(f, o, null);
                else if (v instanceof RealmList) ((RealmList<?>) v).removeIf(e -> e == object);
            }
        }
    }

    private Object copy(Object src, boolean toStore, Map<Object, Object> done) {
        if (src == null || (toStore && isManaged(src))) return src;
        if (done.containsKey(src)) return done.get(src);
        List<Field> fields = fields(src.getClass());
        Object dst = null;
        for (Field f : fields) {
            if (toStore && f.isAnnotationPresent(PrimaryKey.class)) {
                for (Object o : objects) {
                    if (o.getClass() == src.getClass() && Objects.equals(get(f, o), get(f, src))) dst = o;
                }
            }
        }
        if (dst == null) {
            try {
                Constructor<?> c = src.getClass().getDeclaredConstructor();
                c.setAccessible(true);
                dst = c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (toStore) objects.add(dst);
        }
        done.put(src, dst);
        for (Field f : fields) {
            Object v = get(f, src);
            if (v instanceof RealmModel) {
                v = copy(v, toStore, done);
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                // The target keeps its own list (and its listeners); a null list becomes empty.
                List<Object> items = v == null ? new ArrayList<>() : new ArrayList<>((List<?>) v);
                @SuppressWarnings("unchecked") RealmList<Object> list = (RealmList<Object>) get(f, dst);
                if (list == null) list = new RealmList<>();
                list.clear();
                for (Object item : items) list.add(item instanceof RealmModel ? copy(item, toStore, done) : item);
                v = list;
            }
            set(f, dst, v);
        }
        return dst;
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Ignore.class)) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    static Object value(Object object, String fieldName) {
        for (Field f : fields(object.getClass())) if (f.getName().equals(fieldName)) return get(f, object);
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
