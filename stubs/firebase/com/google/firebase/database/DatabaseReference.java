// Stand-in for Firebase Realtime Database, which no registry here serves: an in-process tree of
// values keyed by path, held in a static field. A node is either a leaf value or a map of child
// nodes; writing a map replaces the node, writing null removes it, and a map left empty is removed.
// Listeners get the value at their path right away and again after each write that changes it,
// always posted to the main thread. At start the tree holds what a real database holds before the
// app reads it: the live-song node wlkode/1 as a closed live screen leaves it (play "", urut "0",
// comm "0", next "", indx "0"), with no vote state ("Open") until a vote's owner sets one.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference {
    private static final Object LOCK = new Object();
    /** The whole tree: null, a leaf value, or a Map<String, Object> of child nodes. */
    private static Object tree = startTree();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
    }

    /** A reference to a node below this one; "a/b" goes two levels down. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // Any segment is taken here; the library throws a DatabaseException for a path containing
        // '.', '#', '$', '[' or ']'.
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(childPath);
    }

    /** Replaces the value at this path (null removes it) and tells the listeners whose value changed. */
    public void setValue(Object value) {
        // This returns nothing and never fails; the library's setValue returns a Task, which can
        // fail when a rule refuses the write.
        synchronized (LOCK) {
            List<Object> before = new ArrayList<>();
            for (Registration registration : REGISTRATIONS) {
                before.add(read(registration.path));
            }
            tree = write(tree, path, 0, copyIn(value));
            for (int i = 0; i < REGISTRATIONS.size(); i++) {
                Registration registration = REGISTRATIONS.get(i);
                Object after = read(registration.path);
                if (!Objects.equals(before.get(i), after)) {
                    deliver(registration.listener, after);
                }
            }
        }
    }

    /** Sends the current value at this path to the listener now, and again after every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (LOCK) {
            REGISTRATIONS.add(new Registration(path, listener));
            deliver(listener, read(path));
        }
        return listener;
    }

    /** The tree as the database holds it at start. */
    private static Object startTree() {
        Map<String, Object> live = new HashMap<>();
        live.put("play", "");
        live.put("urut", "0");
        live.put("comm", "0");
        live.put("next", "");
        live.put("indx", "0");
        return copyIn(Collections.singletonMap("wlkode", Collections.singletonMap("1", live)));
    }

    private static void deliver(final ValueEventListener listener, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Object write(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        String key = path.get(index);
        Object child = write(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A copy of the value at the path, so callers never hold the stored maps. */
    private static Object read(List<String> path) {
        Object node = tree;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copyOut(node);
    }

    /** Maps become nested HashMaps (null children dropped), texts become Strings, other values are kept. */
    private static Object copyIn(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copyIn(entry.getValue());
                if (child != null) {
                    copy.put(String.valueOf(entry.getKey()), child);
                }
            }
            return copy.isEmpty() ? null : copy;
        }
        if (value instanceof CharSequence) {
            // An Editable would go on changing after the write; store the text it holds now.
            return value.toString();
        }
        // Numbers are read back as the type written; the library reads whole numbers back as Long
        // and others as Double.
        return value;
    }

    private static Object copyOut(Object node) {
        if (node instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), copyOut(entry.getValue()));
            }
            return copy;
        }
        return node;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
