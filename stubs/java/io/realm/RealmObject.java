// Stand-in for Realm (io.realm), whose native library does not load on the JVM: see Realm.java.
package io.realm;

/** Base class of stored objects: their public String fields are what is stored. */
public abstract class RealmObject {
}
