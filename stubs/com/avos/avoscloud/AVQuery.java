// Stand-in for the LeanCloud SDK and its server (none can be had here): a query on one class (table) of the
// in-memory store. Results are fresh copies of the stored rows, in the order they were saved.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    private interface Condition {
        boolean matches(Object value);
    }

    private final String className;
    private final List<String> keys = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private int skip;
    private int limit = 100;

    public AVQuery(String className) {
        this.className = className;
    }

    private AVQuery<T> where(String key, Condition condition) {
        keys.add(key);
        conditions.add(condition);
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, final Object value) {
        return where(key, new Condition() {
            public boolean matches(Object v) {
                return same(v, value);
            }
        });
    }

    public AVQuery<T> whereContainedIn(String key, final Collection<?> values) {
        return where(key, new Condition() {
            public boolean matches(Object v) {
                for (Object value : values) {
                    if (same(v, value)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public AVQuery<T> whereContains(String key, final String substring) {
        return where(key, new Condition() {
            public boolean matches(Object v) {
                return v != null && v.toString().contains(substring);
            }
        });
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    /**
     * This stub takes any limit as given, so one query can return more than 1000 rows, whereas the
     * LeanCloud server caps limit at 1000.
     */
    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        return limit(limit);
    }

    private List<String> matchingIds() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : AVObject.table(className).entrySet()) {
            boolean all = true;
            for (int i = 0; i < keys.size() && all; i++) {
                String key = keys.get(i);
                all = conditions.get(i).matches("objectId".equals(key) ? row.getKey() : row.getValue().get(key));
            }
            if (all) {
                ids.add(row.getKey());
            }
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        // The stub matches and copies rows at once on the calling thread, and only the callback is
        // delivered later, whereas the LeanCloud SDK runs the query itself in the background.
        List<String> ids = matchingIds();
        final List<T> found = new ArrayList<>();
        for (int i = skip; i < ids.size() && found.size() < limit; i++) {
            found.add((T) AVObject.copyOf(className, ids.get(i), AVObject.table(className).get(ids.get(i))));
        }
        AVObject.deliver(new Runnable() {
            public void run() {
                callback.done(found, null);
            }
        });
    }

    public void countInBackground(final CountCallback callback) {
        final int count = matchingIds().size();
        AVObject.deliver(new Runnable() {
            public void run() {
                callback.done(count, null);
            }
        });
    }

    public void deleteAllInBackground(final DeleteCallback callback) {
        for (String id : matchingIds()) {
            AVObject.table(className).remove(id);
        }
        AVObject.deliver(new Runnable() {
            public void run() {
                callback.done(null);
            }
        });
    }
}
