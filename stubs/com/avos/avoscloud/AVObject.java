// Stand-in for the LeanCloud SDK and its server (none can be had here): a row of a class (table). The
// "server" is the in-memory store below, one table per class name, kept for the life of the process.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AVObject {
    /** class name -> objectId -> stored fields, in the order the rows were saved */
    static final Map<String, LinkedHashMap<String, Map<String, Object>>> STORE = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static long nextId = 1;

    private final String className;
    private String objectId;
    final Map<String, Object> data = new HashMap<>();
    private final Map<String, Object> changed = new HashMap<>();
    private final Map<String, Integer> increments = new HashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    static AVObject copyOf(String className, String objectId, Map<String, Object> fields) {
        AVObject o = "_User".equals(className) ? new AVUser() : new AVObject(className);
        o.objectId = objectId;
        o.data.putAll(fields);
        return o;
    }

    static LinkedHashMap<String, Map<String, Object>> table(String className) {
        LinkedHashMap<String, Map<String, Object>> t = STORE.get(className);
        if (t == null) {
            t = new LinkedHashMap<>();
            STORE.put(className, t);
        }
        return t;
    }

    /** Delivers a callback later on the main thread, never inside the call. */
    static void deliver(Runnable r) {
        MAIN.post(r);
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        changed.put(key, value);
        increments.remove(key);
    }

    public Object get(String key) {
        return "objectId".equals(key) ? objectId : data.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public void increment(String key) {
        Integer by = increments.get(key);
        increments.put(key, by == null ? 1 : by + 1);
        data.put(key, getInt(key) + 1);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Here the row is written and a new row gets its objectId before this returns, and only the
     * callback waits for the main thread; LeanCloud saves off the calling thread and sets the
     * objectId when the server answers.
     */
    public void saveInBackground(final SaveCallback callback) {
        final AVException e = save();
        if (callback != null) {
            deliver(new Runnable() {
                public void run() {
                    callback.done(e);
                }
            });
        }
    }

    AVException save() {
        LinkedHashMap<String, Map<String, Object>> t = table(className);
        Map<String, Object> stored;
        if (objectId == null) {
            objectId = Long.toHexString(System.currentTimeMillis()) + String.format("%08x", nextId++);
            stored = new HashMap<>();
            t.put(objectId, stored);
        } else {
            stored = t.get(objectId);
            if (stored == null) {
                return new AVException(AVException.OBJECT_NOT_FOUND, "Could not find object " + objectId);
            }
        }
        stored.putAll(changed);
        for (Map.Entry<String, Integer> inc : increments.entrySet()) {
            Object old = stored.get(inc.getKey());
            int base = old instanceof Number ? ((Number) old).intValue() : 0;
            stored.put(inc.getKey(), base + inc.getValue());
            data.put(inc.getKey(), base + inc.getValue());
        }
        changed.clear();
        increments.clear();
        return null;
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    /**
     * Deleting is likewise done within the call here, not off the calling thread as in LeanCloud.
     */
    public void deleteInBackground(final DeleteCallback callback) {
        final boolean found = objectId != null && table(className).remove(objectId) != null;
        if (callback != null) {
            deliver(new Runnable() {
                public void run() {
                    callback.done(found ? null
                            : new AVException(AVException.OBJECT_NOT_FOUND, "Could not find object " + objectId));
                }
            });
        }
    }
}
