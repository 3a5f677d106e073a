/*
 * Stand-in for the Realm database API (Realm for Android cannot run on the JVM): only the members
 * this app calls. Objects live in memory for the life of the process; see Realm.java.
 */
package io.realm;

/** The configuration that Realm.setDefaultConfiguration takes. */
public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        /** Every store here lives in memory only, so there is never an old schema to migrate. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
