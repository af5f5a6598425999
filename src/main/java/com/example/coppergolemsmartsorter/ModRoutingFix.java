/*
 * Picks a destination container reference for an item stack so that items from one namespace
 * gather in a "home" container, with extra containers used as overflow. The router and each ref
 * are reached only through reflection: the router's modHomes map (namespace to ref key), each
 * ref's key and container fields, and static helper methods on RebalanceRouter that are looked up
 * by name and cached in volatile fields. The namespace comes from registry ids, then the
 * description id, then the class package, and is cached per item. Errors are swallowed and produce
 * null or "minecraft". destinationForMod writes new homes into the router's map.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class ModRoutingFix {
    /**
     * Maps an item object to its lowercase namespace. Weak keys let an entry vanish once the item
     * is no longer strongly referenced, and the synchronized wrapper allows routing calls from
     * several threads.
     */
    private static final Map<Object, String> NS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());
    /**
     * These RebalanceRouter helpers are resolved lazily. The fields are volatile so a method found
     * by one thread is seen by the others; a race only repeats the lookup.
     */
    private static volatile Method CAN_ACCEPT;
    private static volatile Method CONTAINER_EMPTY;
    private static volatile Method CONTAINER_SIZE;
    private static volatile Method CONTAINER_GET;
    private static volatile Method STACK_EMPTY;

    private ModRoutingFix() {
    }

    /**
     * Tries four options in order. First, the namespace's recorded home, if it accepts the stack.
     * Second, when a home exists, an unclaimed ref that holds only this namespace, used as
     * overflow. Third, when no home exists, such a ref, which is adopted as the new home. Last,
     * any unclaimed empty ref. A ref is unclaimed when its key is not any namespace's home.
     * Returns null when nothing fits or on any error.
     */
    public static Object destinationForMod(Object router, Object stack, List<?> refs) {
        try {
            if (router == null || stack == null || refs == null || refs.isEmpty()) return null;
            String ns = resolveNamespace(stack);
            if (ns == null || ns.isBlank()) ns = "minecraft";
            Map<String, String> modHomes = (Map<String, String>) field(router, "modHomes").get(router);
            String home = modHomes.get(ns);
            // Null when there is no home yet or when no ref in this list carries the home key.
            Object homeRef = findRef(refs, home);
            if (homeRef != null && canAccept(refContainer(homeRef), stack)) return homeRef;

            // Copies every key already claimed as a home, including this namespace's own. Because
            // it is a copy, homes written later in this call do not change it.
            Set<String> taken = new HashSet<>(modHomes.values());

            for (Object ref : refs) {
                // The home ref was already tried above; its key is also in taken.
                if (ref == null || ref == homeRef) continue;
                String key = refKey(ref);
                if (taken.contains(key)) continue;
                Object container = refContainer(ref);
                // containsOnlyNamespace is false for empty containers, so partly filled containers
                // of this namespace are reused before any empty one is opened.
                if (home != null && containsOnlyNamespace(container, ns) && canAccept(container, stack)) {
                    logOnce("overflow-reuse:" + ns + ":" + key, "[CGSS-V10.3] MOD-OVERFLOW-REUSE ns=" + ns + " -> " + key);
                    return ref;
                }
            }

            // The previous loop never returns when home is null, so this pass adopts a container
            // already holding only this namespace as the home and records it in modHomes.
            if (home == null) {
                for (Object ref : refs) {
                    if (ref == null) continue;
                    String key = refKey(ref);
                    if (taken.contains(key)) continue;
                    Object container = refContainer(ref);
                    if (containsOnlyNamespace(container, ns) && canAccept(container, stack)) {
                        modHomes.put(ns, key);
                        logOnce("home-existing:" + ns + ":" + key, "[CGSS-V10.3] MOD-HOME ns=" + ns + " -> " + key);
                        return ref;
                    }
                }
            }

            // Last resort: the first unclaimed empty container that accepts the stack. Example:
            // namespace "examplemod" has no home, ref A is the home of "minecraft" and ref B is
            // empty. A is skipped as taken, B becomes examplemod's home and is returned.
            for (Object ref : refs) {
                if (ref == null) continue;
                String key = refKey(ref);
                if (taken.contains(key)) continue;
                Object container = refContainer(ref);
                if (containerEmpty(container) && canAccept(container, stack)) {
                    if (home == null) {
                        modHomes.put(ns, key);
                        logOnce("home-new:" + ns + ":" + key, "[CGSS-V10.3] MOD-HOME ns=" + ns + " -> " + key);
                    } else {
                        logOnce("overflow-new:" + ns + ":" + key, "[CGSS-V10.3] MOD-OVERFLOW ns=" + ns + " primary=" + home + " -> " + key);
                    }
                    return ref;
                }
            }
            return null;
        } catch (Throwable t) {
            logOnce("route-error:" + t.getClass().getName(), "[CGSS-V10.3] MOD-ROUTE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Returns the lowercase namespace of the stack's item. It defaults to "minecraft" when no item
     * is found, no source yields a namespace, or anything throws. Results are cached per item
     * object, so only the first call for an item runs the reflective lookups.
     */
    public static String resolveNamespace(Object stack) {
        try {
            Object item = stackItem(stack);
            if (item == null) return "minecraft";
            String cached = NS_CACHE.get(item);
            if (cached != null) return cached;

            String ns = registryNamespace(item);
            if (ns == null) ns = descriptionNamespace(item);
            if (ns == null) ns = packageNamespace(item);
            if (ns == null || ns.isBlank()) ns = "minecraft";
            // Lowercasing before caching makes modHomes keys and the comparisons in
            // containsOnlyNamespace ignore case.
            ns = ns.toLowerCase(Locale.ROOT);
            NS_CACHE.put(item, ns);
            return ns;
        } catch (Throwable ignored) {
            return "minecraft";
        }
    }

    /**
     * Prefers a no-arg getItem or m_41720_. If that is missing or returns null, it tries every
     * no-arg method whose return type is net.minecraft.world.item.Item or any class ending in
     * ".Item", and takes the first non-null result. Failing candidates are skipped.
     */
    private static Object stackItem(Object stack) throws Exception {
        if (stack == null) return null;
        Method getItem = findNamedNoArg(stack.getClass(), "getItem", "m_41720_");
        if (getItem != null) {
            getItem.setAccessible(true);
            Object result = getItem.invoke(stack);
            if (result != null) return result;
        }
        for (Method method : allMethods(stack.getClass())) {
            if (method.getParameterCount() != 0) continue;
            String returnName = method.getReturnType().getName();
            if (!returnName.equals("net.minecraft.world.item.Item") && !returnName.endsWith(".Item")) continue;
            try {
                method.setAccessible(true);
                Object result = method.invoke(stack);
                if (result != null) return result;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Resolves the item's registry id through Forge's item registry, then the built-in ITEM
     * registry, then each static field of BuiltInRegistries. Classes load through the item's class
     * loader without being initialized. Each failure falls through to the next source, and null is
     * returned when none gives an id with a namespace.
     */
    private static String registryNamespace(Object item) {
        ClassLoader loader = item.getClass().getClassLoader();
        try {
            Class<?> forge = Class.forName("net.minecraftforge.registries.ForgeRegistries", false, loader);
            Object registry = forge.getField("ITEMS").get(null);
            Object key = registryKey(registry, item);
            String ns = namespaceFromId(key);
            if (ns != null) return ns;
        } catch (Throwable ignored) {
        }
        try {
            Class<?> builtIn = Class.forName("net.minecraft.core.registries.BuiltInRegistries", false, loader);
            try {
                Object registry = builtIn.getField("ITEM").get(null);
                String ns = namespaceFromId(registryKey(registry, item));
                if (ns != null) return ns;
            } catch (Throwable ignored) {
            }
            // Tries every static registry field; the first one whose key lookup gives a namespace
            // wins.
            for (Field field : builtIn.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                try {
                    String ns = namespaceFromId(registryKey(field.get(null), item));
                    if (ns != null) return ns;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Chooses a one-argument getKey or m_7981_ whose parameter accepts the item. A method
     * returning a type whose name ends in ResourceLocation wins at once; otherwise the first match
     * is kept. Invocation errors give null.
     */
    private static Object registryKey(Object registry, Object item) {
        if (registry == null || item == null) return null;
        Method best = null;
        for (Method method : allMethods(registry.getClass())) {
            if (method.getParameterCount() != 1) continue;
            String name = method.getName();
            if (!name.equals("getKey") && !name.equals("m_7981_")) continue;
            Class<?> p = method.getParameterTypes()[0];
            // An Object parameter is accepted so that erased generic lookup methods qualify.
            if (p != Object.class && !p.isInstance(item) && !p.isAssignableFrom(item.getClass())) continue;
            if (method.getReturnType().getName().endsWith("ResourceLocation")) {
                best = method;
                break;
            }
            if (best == null) best = method;
        }
        if (best == null) return null;
        try {
            best.setAccessible(true);
            return best.invoke(registry, item);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses getNamespace or m_135827_ when present and non-blank. Otherwise it takes the text
     * before the first colon of the id's string form: "examplemod:widget" gives "examplemod". A
     * leading colon or no colon gives null.
     */
    private static String namespaceFromId(Object id) {
        if (id == null) return null;
        try {
            Method getNamespace = findNamedNoArg(id.getClass(), "getNamespace", "m_135827_");
            if (getNamespace != null) {
                getNamespace.setAccessible(true);
                Object ns = getNamespace.invoke(id);
                if (ns != null && !String.valueOf(ns).isBlank()) return String.valueOf(ns);
            }
        } catch (Throwable ignored) {
        }
        String text = String.valueOf(id);
        int colon = text.indexOf(':');
        if (colon > 0) return text.substring(0, colon);
        return null;
    }

    /**
     * Takes the second dot-separated segment when there are at least three segments:
     * "item.examplemod.widget" gives "examplemod". Shorter ids, or a blank second segment, give
     * null.
     */
    private static String descriptionNamespace(Object item) {
        try {
            Method getDescription = findNamedNoArg(item.getClass(), "getDescriptionId", "m_5524_");
            if (getDescription == null) return null;
            getDescription.setAccessible(true);
            Object value = getDescription.invoke(item);
            if (value == null) return null;
            String[] parts = String.valueOf(value).split("\\.");
            if (parts.length >= 3 && !parts[1].isBlank()) return parts[1];
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Guesses from the lowercased class name. Classes under net.minecraft count as "minecraft".
     * Otherwise the first package segment is used, unless it is java, javax, net, com or org.
     * "examplemod.items.Widget" gives "examplemod"; "com.example.Widget" gives null.
     */
    private static String packageNamespace(Object item) {
        String className = item.getClass().getName().toLowerCase(Locale.ROOT);
        if (className.startsWith("net.minecraft.")) return "minecraft";
        String[] parts = className.split("\\.");
        if (parts.length >= 2) {
            String first = parts[0];
            if (!first.equals("java") && !first.equals("javax") && !first.equals("net") && !first.equals("com") && !first.equals("org")) {
                return first;
            }
        }
        return null;
    }

    /**
     * True only when the container has at least one non-empty stack and every non-empty stack
     * resolves to ns. It stops at the first foreign stack. An empty container returns false, which
     * leaves empty containers to the final pass of destinationForMod.
     */
    private static boolean containsOnlyNamespace(Object container, String ns) throws Exception {
        int size = containerSize(container);
        boolean nonEmpty = false;
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (stack == null || stackEmpty(stack)) continue;
            nonEmpty = true;
            if (!Objects.equals(ns, resolveNamespace(stack))) return false;
        }
        return nonEmpty;
    }

    /**
     * A null key gives null; otherwise it returns the first ref whose key string equals it.
     */
    private static Object findRef(List<?> refs, String key) throws Exception {
        if (key == null) return null;
        for (Object ref : refs) {
            if (ref != null && Objects.equals(key, refKey(ref))) return ref;
        }
        return null;
    }

    /**
     * The key field is converted with String.valueOf so it compares directly with the string
     * values stored in modHomes.
     */
    private static String refKey(Object ref) throws Exception {
        Object key = field(ref, "key").get(ref);
        return key == null ? null : String.valueOf(key);
    }

    private static Object refContainer(Object ref) throws Exception {
        return field(ref, "container").get(ref);
    }

    /**
     * The RebalanceRouter helpers are static, hence the null receiver. A null or non-Boolean
     * result counts as false.
     */
    private static boolean canAccept(Object container, Object stack) throws Exception {
        Method method = CAN_ACCEPT;
        if (method == null) {
            method = routerMethod("canAccept", 2);
            CAN_ACCEPT = method;
        }
        Object result = method.invoke(null, container, stack);
        return Boolean.TRUE.equals(result);
    }

    private static boolean containerEmpty(Object container) throws Exception {
        Method method = CONTAINER_EMPTY;
        if (method == null) {
            method = routerMethod("containerEmpty", 1);
            CONTAINER_EMPTY = method;
        }
        Object result = method.invoke(null, container);
        return Boolean.TRUE.equals(result);
    }

    private static int containerSize(Object container) throws Exception {
        Method method = CONTAINER_SIZE;
        if (method == null) {
            method = routerMethod("containerSize", 1);
            CONTAINER_SIZE = method;
        }
        Object result = method.invoke(null, container);
        // A null or non-numeric result throws here, which ends routing through the catch in
        // destinationForMod.
        return ((Number) result).intValue();
    }

    private static Object containerGet(Object container, int slot) throws Exception {
        Method method = CONTAINER_GET;
        if (method == null) {
            method = routerMethod("containerGet", 2);
            CONTAINER_GET = method;
        }
        return method.invoke(null, container, slot);
    }

    private static boolean stackEmpty(Object stack) throws Exception {
        Method method = STACK_EMPTY;
        if (method == null) {
            method = routerMethod("stackEmpty", 1);
            STACK_EMPTY = method;
        }
        Object result = method.invoke(null, stack);
        return Boolean.TRUE.equals(result);
    }

    /**
     * Loads RebalanceRouter without initializing it and returns the first declared method with the
     * given name and parameter count; overloads with the same count are not told apart. A missing
     * method throws NoSuchMethodException, which routing turns into null.
     */
    private static Method routerMethod(String name, int paramCount) throws Exception {
        Class<?> type = Class.forName("com.example.coppergolemsmartsorter.RebalanceRouter", false, ModRoutingFix.class.getClassLoader());
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Climbs superclasses until one declares the field, including private ones, and throws
     * NoSuchFieldException when none does.
     */
    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Returns the first no-arg declared method matching any of the names, searching the nearest
     * class first. Within one class, getDeclaredMethods gives no guaranteed order.
     */
    private static Method findNamedNoArg(Class<?> type, String... names) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != 0) continue;
                for (String name : names) {
                    if (method.getName().equals(name)) return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Collects declared methods from the class up through its superclasses. It keeps the first one
     * seen for each name and parameter list, so subclass overrides hide the superclass versions.
     * Interface methods are not scanned.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                if (seen.add(key)) result.add(method);
            }
            current = current.getSuperclass();
        }
        return result;
    }

    private static void logOnce(String key, String message) {
    }
}
