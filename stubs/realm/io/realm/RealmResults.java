/*
 * Stand-in for the Realm database API (Realm for Android cannot run on the JVM): only the members
 * this app calls. Objects live in memory for the life of the process; see Realm.java.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** The stored objects a query found. */
public class RealmResults<E extends RealmModel> extends ArrayList<E> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz, List<E> found) {
        super(found);
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Deletes these objects from the store; true when there were any. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        boolean any = !isEmpty();
        realm.remove(clazz, this);
        clear();
        return any;
    }
}
