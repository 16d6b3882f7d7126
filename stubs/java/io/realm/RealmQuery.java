// Stand-in for Realm (io.realm), whose native library does not load on the JVM: see Realm.java.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** A query over one class: the objects whose named fields equal the given values. */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new String[]{fieldName, value});
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (RealmObject object : Realm.objects(clazz)) {
            if (matches(object)) {
                results.add((E) object);
            }
        }
        return results;
    }

    private boolean matches(RealmObject object) {
        try {
            for (String[] condition : conditions) {
                Object value = clazz.getField(condition[0]).get(object);
                if (value == null ? condition[1] != null : !value.equals(condition[1])) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + e.getMessage(), e);
        }
    }
}
