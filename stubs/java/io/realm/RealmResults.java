// Stand-in for Realm (io.realm), whose native library does not load on the JVM: see Realm.java.
package io.realm;

import java.util.ArrayList;

/** The objects a query found. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    /** Removes these objects from the store; kept on disk when the transaction ends. */
    public void deleteAllFromRealm() {
        for (E object : this) {
            Realm.objects(object.getClass()).remove(object);
        }
        clear();
    }
}
