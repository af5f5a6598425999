/*
 * Remembers, for each entity, a copy of one container slot taken before a pickup, and can later
 * put that copy back. record takes the snapshot and clear discards it. restore consumes the point
 * and writes the copy back only if the slot is now empty, or holds the same item and tags with no
 * more items than the snapshot. Entities are weak keys, so a point disappears along with its
 * entity. Item and container calls go through methods found by name or alternate name, and every
 * failure is swallowed.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PickupSafety {
    private PickupSafety() {
    }

    /**
     * Holds a strong reference to the container together with the slot index and the copied stack.
     */
    private record RestorePoint(Object container, int slot, Object snapshot) {
    }

    private static final Map<Object, RestorePoint> POINTS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void record(Object entity, Object container, int slot) {
        // A negative slot is rejected. A new record replaces any earlier point for the same
        // entity.
        if (entity == null || container == null || slot < 0) return;
        try {
            Method getItem = find(container.getClass(), 1, "getItem", "m_8020_");
            if (getItem == null) return;
            getItem.setAccessible(true);
            Object stack = getItem.invoke(container, slot);
            if (stack == null) return;
            Object snapshot = copy(stack);
            // Only a copy is stored, so later changes to the live stack do not alter the snapshot.
            // If copying fails, nothing is recorded and any earlier point stays.
            if (snapshot != null) POINTS.put(entity, new RestorePoint(container, slot, snapshot));
        } catch (Throwable ignored) {
        }
    }

    public static void clear(Object entity) {
        if (entity != null) POINTS.remove(entity);
    }

    public static boolean restore(Object entity) {
        if (entity == null) return false;
        // Removed before any checks, so a refused or failed restore cannot be tried again.
        RestorePoint point = POINTS.remove(entity);
        if (point == null) return false;
        try {
            Method getItem = find(point.container.getClass(), 1, "getItem", "m_8020_");
            Method setItem = find(point.container.getClass(), 2, "setItem", "m_6836_");
            if (getItem == null || setItem == null) return false;

            getItem.setAccessible(true);
            setItem.setAccessible(true);

            Object current = getItem.invoke(point.container, point.slot);
            // Example: with a snapshot of 16 items, a current stack of 10 of the same item and
            // tags passes, 20 is refused, and a different item is refused. An empty slot is always
            // overwritten.
            if (current != null && !isEmpty(current)) {
                if (!RoutingV2.sameItemSameTags(current, point.snapshot)) return false;
                if (count(current) > count(point.snapshot)) return false;
            }

            // Writes a fresh copy so the stored snapshot object itself is not placed in the
            // container; the snapshot is used only if copying fails.
            Object restored = copy(point.snapshot);
            setItem.invoke(point.container, point.slot, restored == null ? point.snapshot : restored);
            // setChanged is called only when it is found; a missing one does not block the
            // restore.
            Method changed = find(point.container.getClass(), 0, "setChanged", "m_6596_");
            if (changed != null) {
                changed.setAccessible(true);
                changed.invoke(point.container);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object copy(Object stack) {
        if (stack == null) return null;
        try {
            Method copy = find(stack.getClass(), 0, "copy", "m_41777_");
            if (copy == null) return null;
            copy.setAccessible(true);
            return copy.invoke(stack);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses isEmpty when it exists and returns a Boolean; otherwise a count of 0 or less counts as
     * empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method isEmpty = find(stack.getClass(), 0, "isEmpty", "m_41619_");
            if (isEmpty != null) {
                isEmpty.setAccessible(true);
                Object value = isEmpty.invoke(stack);
                if (value instanceof Boolean b) return b;
            }
        } catch (Throwable ignored) {
        }
        return count(stack) <= 0;
    }

    /**
     * A missing getCount, a non-numeric result or an error all give 0.
     */
    private static int count(Object stack) {
        if (stack == null) return 0;
        try {
            Method getCount = find(stack.getClass(), 0, "getCount", "m_41613_");
            if (getCount == null) return 0;
            getCount.setAccessible(true);
            Object value = getCount.invoke(stack);
            return value instanceof Number n ? n.intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Searches declared methods up the class hierarchy first, which reaches non-public ones, then
     * the public methods from getMethods, which include interface methods. Only the name and
     * parameter count are matched, so an overload with other parameter types can be returned and
     * fail on invoke.
     */
    private static Method find(Class<?> type, int paramCount, String... names) {
        Class<?> cursor = type;
        while (cursor != null) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getParameterCount() != paramCount) continue;
                for (String name : names) {
                    if (method.getName().equals(name)) return method;
                }
            }
            cursor = cursor.getSuperclass();
        }
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() != paramCount) continue;
            for (String name : names) {
                if (method.getName().equals(name)) return method;
            }
        }
        return null;
    }
}
