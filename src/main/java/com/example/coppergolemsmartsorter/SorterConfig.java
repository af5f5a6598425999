/*
 * Reads the horizontal and vertical search ranges from a Forge COMMON config that is built and
 * registered entirely through reflection, and keeps default constants whenever a Forge class or
 * method is missing or any step throws. horizontal() and vertical() lazily run init once, then
 * read the cached config values through one cached get method and clamp the result. searchArea
 * builds a box around the mob's block position, inflated by those ranges or by 1 for passengers.
 * It uses reflection handles cached per mob class by ensureSearchReflection, and falls back to the
 * source's getTargetSearchArea when that fails. All shared state lives in volatile static fields;
 * init and ensureSearchReflection are synchronized.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Reads configured search bounds and provides passenger safe fallbacks. */
public final class SorterConfig {
    /**
     * These defaults and bounds are used twice: to declare the config entries and to clamp values
     * again in read.
     */
    public static final int DEFAULT_HORIZONTAL = 32;
    public static final int MIN_HORIZONTAL = 1;
    public static final int MAX_HORIZONTAL = 256;
    public static final int DEFAULT_VERTICAL = 8;
    public static final int MIN_VERTICAL = 1;
    public static final int MAX_VERTICAL = 128;

    /** True once config registration has been attempted. */
    private static volatile boolean initialized;
    /** Cached Forge config values, if config registration succeeded. */
    private static volatile Object horizontalValue;
    /**
     * Like horizontalValue, this is assigned only after every registration step succeeded, so null
     * here means read returns the default.
     */
    private static volatile Object verticalValue;
    /** Forge ConfigValue.get cached during registration. */
    private static volatile Method configGet;
    /** Entity reflection caches for search-area compatibility paths. */
    private static volatile Class<?> cachedMobClass;
    /**
     * These four handles are valid only for cachedMobClass and are replaced together at the end of
     * ensureSearchReflection.
     */
    private static volatile Method blockPositionMethod;
    private static volatile Constructor<?> aabbConstructor;
    private static volatile Method aabbInflateMethod;
    private static volatile Method passengerMethod;

    private SorterConfig() {}

    /** Registers config values if Forge is present, otherwise uses defaults. */
    public static synchronized void init() {
        // The finally block sets initialized even when registration fails, so a failed attempt is
        // never retried and the defaults stay in effect.
        if (initialized) return;
        try {
            ClassLoader loader = SorterConfig.class.getClassLoader();
            // The class is loaded without initializing it; without Forge this throws
            // ClassNotFoundException, which the Throwable catch below absorbs.
            Class<?> builderClass = Class.forName("net.minecraftforge.common.ForgeConfigSpec$Builder", false, loader);
            Object builder = builderClass.getDeclaredConstructor().newInstance();

            // Each comment is added before its defineInRange call so the builder attaches it to
            // the value defined next.
            addComment(builderClass, builder, "Horizontal search distance in blocks. Default: 32. Maximum: 256. Large values can increase server CPU usage because more loaded chunks are scanned.");
            Object horizontal = defineInRange(builderClass, builder, "horizontalSearchRange", DEFAULT_HORIZONTAL, MIN_HORIZONTAL, MAX_HORIZONTAL);
            addComment(builderClass, builder, "Vertical search distance in blocks. Default: 8. Maximum: 128.");
            Object vertical = defineInRange(builderClass, builder, "verticalSearchRange", DEFAULT_VERTICAL, MIN_VERTICAL, MAX_VERTICAL);

            Method buildMethod = findMethod(builderClass, "build", 0);
            if (buildMethod == null) throw new NoSuchMethodException("ForgeConfigSpec.Builder.build");
            buildMethod.setAccessible(true);
            Object spec = buildMethod.invoke(builder);

            Class<?> modLoadingContextClass = Class.forName("net.minecraftforge.fml.ModLoadingContext", false, loader);
            Method getContextMethod = findStaticMethod(modLoadingContextClass, "get", 0);
            if (getContextMethod == null) throw new NoSuchMethodException("ModLoadingContext.get");
            getContextMethod.setAccessible(true);
            Object context = getContextMethod.invoke(null);

            Class<?> modConfigTypeClass = Class.forName("net.minecraftforge.fml.config.ModConfig$Type", false, loader);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Enum commonType = Enum.valueOf(modConfigTypeClass.asSubclass(Enum.class), "COMMON");

            // Prefers a public two-argument registerConfig whose first parameter type is related
            // to ModConfig.Type in either direction; the next loop accepts any declared
            // two-argument overload.
            Method registerMethod = null;
            for (Method candidate : modLoadingContextClass.getMethods()) {
                if (!candidate.getName().equals("registerConfig") || candidate.getParameterCount() != 2) continue;
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters[0].isAssignableFrom(modConfigTypeClass) || modConfigTypeClass.isAssignableFrom(parameters[0])) {
                    registerMethod = candidate;
                    break;
                }
            }
            if (registerMethod == null) {
                for (Method candidate : modLoadingContextClass.getDeclaredMethods()) {
                    if (candidate.getName().equals("registerConfig") && candidate.getParameterCount() == 2) {
                        registerMethod = candidate;
                        break;
                    }
                }
            }
            if (registerMethod == null) throw new NoSuchMethodException("ModLoadingContext.registerConfig(Type, spec)");
            registerMethod.setAccessible(true);
            registerMethod.invoke(context, commonType, spec);

            // The get method is looked up on the runtime class of the horizontal value and is
            // reused for the vertical value as well.
            Method valueGet = findMethod(horizontal.getClass(), "get", 0);
            if (valueGet == null) throw new NoSuchMethodException("ForgeConfigSpec.ConfigValue.get");
            valueGet.setAccessible(true);

            // The values are published only after registration succeeded, so an exception at any
            // earlier step leaves them null.
            horizontalValue = horizontal;
            verticalValue = vertical;
            configGet = valueGet;
        } catch (Throwable ignored) {
        } finally {
            initialized = true;
        }
    }
    /** Returns the clamped configured horizontal range. */
    public static int horizontal() {
        // This unlocked check only skips the call; init itself is synchronized and checks the flag
        // again.
        if (!initialized) init();
        return read(horizontalValue, DEFAULT_HORIZONTAL, MIN_HORIZONTAL, MAX_HORIZONTAL);
    }

    /** Returns the clamped configured vertical range. */
    public static int vertical() {
        if (!initialized) init();
        return read(verticalValue, DEFAULT_VERTICAL, MIN_VERTICAL, MAX_VERTICAL);
    }

    /** Uses a one-block range for passengers. */
    public static int horizontal(Object originalSource, Object mob) {
        // originalSource is not used here; a passenger always gets 1 instead of the configured
        // range.
        return isPassenger(mob) ? 1 : horizontal();
    }

    /**
     * The vertical string argument is ignored and the call goes straight to the two-argument
     * overload.
     */
    public static Object searchArea(Object originalSource, Object mob, String vertical) {
        return searchArea(originalSource, mob);
    }

    /** Builds a centered AABB, falling back to the source's getTargetSearchArea if reflection fails. */
    public static Object searchArea(Object originalSource, Object mob) {
        if (mob == null) return null;
        try {
            ensureSearchReflection(mob);
            // The constructor and inflate handles were resolved for this mob's class by
            // ensureSearchReflection just above.
            Object center = blockPositionMethod.invoke(mob);
            Object area = aabbConstructor.newInstance(center);
            int horizontal = isPassenger(mob) ? 1 : horizontal();
            int vertical = isPassenger(mob) ? 1 : vertical();
            // The box grows by horizontal, vertical, horizontal along x, y, z: with the defaults
            // that is inflate(32.0, 8.0, 32.0), and for a passenger inflate(1.0, 1.0, 1.0).
            return aabbInflateMethod.invoke(area, (double) horizontal, (double) vertical, (double) horizontal);
        } catch (Throwable ignored) {
            // Any reflection failure above lands here; the result is null when there is no source,
            // no one-argument getTargetSearchArea, or that call also throws.
            try {
                if (originalSource == null) return null;
                Method searchArea = findMethod(originalSource.getClass(), "getTargetSearchArea", 1);
                if (searchArea == null) return null;
                searchArea.setAccessible(true);
                return searchArea.invoke(originalSource, mob);
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }

    /** Reads a Forge ConfigValue and clamps the number to the supported range. */
    private static int read(Object value, int fallback, int min, int max) {
        // Example: a raw 300 for horizontal clamps to 256, a raw 0 becomes 1, and a non-number
        // value returns the fallback.
        if (value == null || configGet == null) return fallback;
        try {
            Object raw = configGet.invoke(value);
            if (!(raw instanceof Number number)) return fallback;
            return Math.max(min, Math.min(max, number.intValue()));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** Checks the cached Mob.isPassenger method used by search-area calculations. */
    private static boolean isPassenger(Object mob) {
        if (mob == null) return false;
        try {
            Method method = passengerMethod;
            // The handles are rebuilt when the mob's class differs from the cached one, so
            // alternating mob classes reflect again on each switch.
            if (method == null || cachedMobClass != mob.getClass()) {
                ensureSearchReflection(mob);
                method = passengerMethod;
            }
            // A null handle means no isPassenger method was found, which is treated as not a
            // passenger.
            Object result = method == null ? null : method.invoke(mob);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Initializes all entity and AABB reflection handles for the mob class. */
    private static synchronized void ensureSearchReflection(Object mob) throws Exception {
        Class<?> type = mob.getClass();
        // Fast path: everything needed for searchArea is already resolved for this exact class.
        if (cachedMobClass == type && blockPositionMethod != null && aabbConstructor != null && aabbInflateMethod != null) return;

        // The readable name is tried first, then the second listed name.
        Method getBlockPos = findNamedNoArg(type, "blockPosition", "m_20183_");
        if (getBlockPos == null) throw new NoSuchMethodException("PathfinderMob.blockPosition");
        getBlockPos.setAccessible(true);

        // The method is invoked once so the constructor search below can match against the runtime
        // class of the returned position.
        Object center = getBlockPos.invoke(mob);
        if (center == null) throw new IllegalStateException("blockPosition returned null");

        // AABB is loaded through the mob class's loader without being initialized.
        Class<?> aabbClass = Class.forName("net.minecraft.world.phys.AABB", false, type.getClassLoader());
        Constructor<?> blockPosCtor = null;
        for (Constructor<?> candidate : aabbClass.getDeclaredConstructors()) {
            // Takes the first one-argument constructor whose parameter type accepts the position
            // object.
            if (candidate.getParameterCount() == 1 && candidate.getParameterTypes()[0].isAssignableFrom(center.getClass())) {
                blockPosCtor = candidate;
                break;
            }
        }
        if (blockPosCtor == null) throw new NoSuchMethodException("AABB(BlockPos)");
        blockPosCtor.setAccessible(true);

        Method inflate = null;
        // Only public methods with three double parameters and one of the two listed names are
        // accepted here.
        for (Method candidate : aabbClass.getMethods()) {
            if (candidate.getParameterCount() != 3) continue;
            Class<?>[] parameters = candidate.getParameterTypes();
            if (parameters[0] != double.class || parameters[1] != double.class || parameters[2] != double.class) continue;
            if (candidate.getName().equals("inflate") || candidate.getName().equals("m_82377_")) {
                inflate = candidate;
                break;
            }
        }
        if (inflate == null) {
            // The fallback accepts any declared three-double method returning an AABB type; it
            // takes the first such method in reflection order, and the JDK does not specify that
            // order.
            for (Method candidate : aabbClass.getDeclaredMethods()) {
                if (candidate.getParameterCount() != 3) continue;
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters[0] == double.class && parameters[1] == double.class && parameters[2] == double.class && aabbClass.isAssignableFrom(candidate.getReturnType())) {
                    inflate = candidate;
                    break;
                }
            }
        }
        if (inflate == null) throw new NoSuchMethodException("AABB.inflate");
        inflate.setAccessible(true);

        // The passenger handle is optional; if it is missing, isPassenger reports false.
        Method passenger = findNamedNoArg(type, "isPassenger", "m_20159_");
        if (passenger != null) passenger.setAccessible(true);

        // The handles are assigned only at the end, so an exception above leaves the previous
        // class's cache unchanged.
        cachedMobClass = type;
        blockPositionMethod = getBlockPos;
        aabbConstructor = blockPosCtor;
        aabbInflateMethod = inflate;
        passengerMethod = passenger;
    }

    /** Calls ForgeConfigSpec.Builder.defineInRange through reflection. */
    private static Object defineInRange(Class<?> builderClass, Object builder, String name, int value, int min, int max) throws Exception {
        // Keeps the last four-argument overload seen, but stops early at one whose first parameter
        // is String; the ints are boxed when invoked.
        Method target = null;
        for (Method candidate : builderClass.getMethods()) {
            if (!candidate.getName().equals("defineInRange") || candidate.getParameterCount() != 4) continue;
            target = candidate;
            if (candidate.getParameterTypes()[0] == String.class) break;
        }
        if (target == null) throw new NoSuchMethodException("ForgeConfigSpec.Builder.defineInRange");
        target.setAccessible(true);
        return target.invoke(builder, name, value, min, max);
    }

    /** Adds a comment using whichever Forge builder overload is available. */
    private static void addComment(Class<?> builderClass, Object builder, String comment) {
        try {
            // The first single-argument comment overload taking String[] or String wins; the array
            // is cast to Object so it is passed as one varargs argument. Failures are swallowed,
            // so a missing comment never stops registration.
            for (Method candidate : builderClass.getMethods()) {
                if (!candidate.getName().equals("comment") || candidate.getParameterCount() != 1) continue;
                Class<?> type = candidate.getParameterTypes()[0];
                candidate.setAccessible(true);
                if (type == String[].class) {
                    candidate.invoke(builder, (Object) new String[]{comment});
                    return;
                }
                if (type == String.class) {
                    candidate.invoke(builder, comment);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Searches a class hierarchy for a method by name and arity. */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        // Walks superclasses only, not interfaces, and returns the first method matching name and
        // parameter count whatever its parameter types.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) return method;
            }
        }
        return null;
    }

    private static Method findStaticMethod(Class<?> type, String name, int parameterCount) {
        Method method = findMethod(type, name, parameterCount);
        // If the first match found is not static, the result is null rather than a further search.
        return method != null && Modifier.isStatic(method.getModifiers()) ? method : null;
    }

    /** Finds the first no-argument method matching one of the given names. */
    private static Method findNamedNoArg(Class<?> type, String... names) {
        // Names are tried in the given order, so an earlier name wins even if a later one also
        // exists.
        for (String name : names) {
            Method method = findMethod(type, name, 0);
            if (method != null) return method;
        }
        return null;
    }
}
