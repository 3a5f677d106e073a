/*
 * Stand-in for the Realm database API (Realm for Android cannot run on the JVM): only the members
 * this app calls. Objects live in memory for the life of the process; see Realm.java.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** A query over the stored objects of one class. */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> notNullFields = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        Realm.field(clazz, fieldName);
        notNullFields.add(fieldName);
        return this;
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, find());
    }

    private List<E> find() {
        List<E> found = new ArrayList<>();
        for (E object : realm.stored(clazz)) {
            boolean matches = true;
            for (String name : notNullFields) {
                matches &= Realm.read(Realm.field(clazz, name), object) != null;
            }
            if (matches) {
                found.add(object);
            }
        }
        return found;
    }
}
