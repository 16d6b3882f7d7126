// Stand-in for Realm (io.realm), whose native library does not load on the JVM: see Realm.java.
package io.realm;

/** The stand-in has one schema-free store, so a configuration changes nothing. */
public class RealmConfiguration {

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
