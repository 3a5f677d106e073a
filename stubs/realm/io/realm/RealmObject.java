/*
 * Stand-in for the Realm database API (Realm for Android cannot run on the JVM): only the members
 * this app calls. Objects live in memory for the life of the process; see Realm.java.
 */
package io.realm;

/** Base class of the stored classes. */
public abstract class RealmObject implements RealmModel {
}
