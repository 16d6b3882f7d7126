// Stand-in for Realm (io.realm): Realm's Android library loads a native library built for Android
// devices, which does not load on the JVM that runs the app here. This keeps the objects in memory
// and writes them, at the end of each transaction, as JSON to default.realm in the app's files
// folder, which Realm.init reads back in a new process.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> store = new LinkedHashMap<>();
    private static File file;

    /** Opens the store of this app's files folder, reading what an earlier process left there. */
    public static synchronized void init(Context context) {
        File dbFile = new File(context.getFilesDir(), "default.realm");
        if (dbFile.equals(file)) {
            return;
        }
        file = dbFile;
        store.clear();
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = saved.keys(); names.hasNext(); ) {
                String name = names.next();
                Class<?> clazz = Class.forName(name);
                JSONArray rows = saved.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    RealmObject object = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                    JSONObject row = rows.getJSONObject(i);
                    for (Field field : fields(clazz)) {
                        field.set(object, row.isNull(field.getName()) ? null : row.getString(field.getName()));
                    }
                    objects(clazz).add(object);
                }
            }
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public static Realm getDefaultInstance() {
        if (file == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return getDefaultInstance();
    }

    static synchronized List<RealmObject> objects(Class<?> clazz) {
        return store.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            objects(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
            save();
        }
    }

    /** Each transaction writes the whole file and leaves nothing open, so there is nothing to release. */
    public void close() {
    }

    private static void save() {
        try {
            JSONObject saved = new JSONObject();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : store.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field field : fields(entry.getKey())) {
                        row.put(field.getName(), field.get(object)); // a null leaves the key out: read back as null
                    }
                    rows.put(row);
                }
                saved.put(entry.getKey().getName(), rows);
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                fields.add(field);
            }
        }
        return fields;
    }
}
