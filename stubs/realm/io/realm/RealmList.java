/*
 * Stand-in for the Realm database API (Realm for Android cannot run on the JVM): only the members
 * this app calls. Objects live in memory for the life of the process; see Realm.java.
 */
package io.realm;

import java.util.ArrayList;

/** A list field of a stored object. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
        super();
    }
}
