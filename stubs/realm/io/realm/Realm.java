/*
 * Stand-in for the Realm database API (Realm for Android cannot run on the JVM): only the members
 * this app calls. Objects of each class live in memory for the life of the process. Queries hand out
 * the stored objects themselves; copyFromRealm hands out detached copies (nested RealmLists and
 * RealmObjects copied too), and copyToRealmOrUpdate stores a copy, replacing the stored object with
 * the same @PrimaryKey, so a change to a detached object changes nothing stored until it is copied back.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {
    /**
     * Objects are kept in this static map for the life of the process and shared by every
     * instance, not written to a database file as in Realm.
     */
    private static final Map<Class<?>, List<RealmModel>> STORE = new HashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private boolean inTransaction;
    private boolean closed;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        // Throws until setDefaultConfiguration has been called, whereas Realm.init already sets a
        // default configuration.
        if (applicationContext == null || defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and set a default configuration first.");
        }
        // Each call gives a new instance, unlike Realm, which gives repeated calls on one thread
        // the same cached, reference-counted instance.
        return new Realm();
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    @Override
    public void close() {
        inTransaction = false;
        closed = true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        E copy = copy(object);
        synchronized (STORE) {
            // The copy is put into the shared store at once, so other instances see it before
            // commitTransaction; Realm makes writes visible to them only after a commit.
            List<RealmModel> objects = STORE.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            for (int i = 0; i < objects.size(); i++) {
                if (Objects.equals(read(key, objects.get(i)), read(key, copy))) {
                    objects.set(i, copy);
                    return copy;
                }
            }
            objects.add(copy);
        }
        return copy;
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        // Any object is copied, managed or not, whereas Realm refuses to detach an object it does
        // not manage.
        return copy(object);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        synchronized (STORE) {
            STORE.remove(clazz);
        }
    }

    @SuppressWarnings("unchecked")
    <E extends RealmModel> List<E> stored(Class<E> clazz) {
        synchronized (STORE) {
            return new ArrayList<>((List<E>) STORE.getOrDefault(clazz, new ArrayList<>()));
        }
    }

    void remove(Class<?> clazz, List<? extends RealmModel> objects) {
        synchronized (STORE) {
            List<RealmModel> stored = STORE.get(clazz);
            if (stored != null) {
                stored.removeIf(object -> objects.stream().anyMatch(o -> o == object));
            }
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    /** A deep copy: RealmObjects and RealmLists are copied, @Ignore fields keep their defaults. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<Object>) value) {
                list.add(copy(item));
            }
            return (T) list;
        }
        if (!(value instanceof RealmModel)) {
            return value;
        }
        try {
            T copy = (T) value.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> c = value.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(copy, copy(field.get(value)));
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + value.getClass(), e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }
}
