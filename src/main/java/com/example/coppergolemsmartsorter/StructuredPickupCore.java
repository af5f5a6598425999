/*
 * Takes over a mob's arrival at a source container in every sorter mode except 0. It equips the
 * stack that RebalanceRouter planned for that mob and source in the mob's main hand, then ends the
 * pickup attempt. tryHandle drives the sequence: fetch the planned stack, equip it, mark the
 * source changed, clear the behavior's target memory and cancel navigation. Every reflective
 * lookup walks declared and public methods and accepts any listed name. Errors inside the helpers
 * are swallowed and treated as a missing method.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pickup execution adapter.
 *
 * Equips the exact planned pickup stack on the mob instead of letting the
 * original pickup path choose its own take amount.
 */
public final class StructuredPickupCore {
    private StructuredPickupCore() {
    }

    /** @return whether this mob's movement has been consumed by Smart Sorter. */
    public static boolean tryHandle(Object behavior, Object mob, Object source,
                                    Object navigation) {
        // Returns false only for null arguments or mode 0, which leaves the caller's own pickup
        // path to run. Every other outcome, including a caught error, returns true.
        try {
            if (mob == null || source == null || navigation == null) return false;
            // Mode 0 keeps the original pickup behaviour.
            if (SorterModeManager.getMode(mob) == 0) {
                return false;
            }

            Object planned = RebalanceRouter.takePlannedPickupFor(mob, source);
            if (planned == null || isStackEmpty(planned)) {
                // Nothing planned: stop this arrival without taking anything.
                stopTargeting(behavior, mob);
                cancel(navigation);
                return true;
            }
            // On equip failure PickupSafety.restore runs instead of clear, and the source is not
            // marked changed.
            if (!setMainHand(mob, planned)) {
                PickupSafety.restore(mob);
                stopTargeting(behavior, mob);
                cancel(navigation);
                logOnce("EQUIP-FAILED", mob, null);
                return true;
            }
            PickupSafety.clear(mob);
            markChanged(source);
            // Clear the previous target memory so it is not retried.
            clearMemories(behavior, mob);
            cancel(navigation);
            logOnce("EXACT-PICK", mob, planned);
            return true;
        } catch (Throwable t) {
            // The cleanup calls are wrapped one by one, so a failure while stopping the target
            // still lets navigation be cancelled.
            try { stopTargeting(behavior, mob); } catch (Throwable ignored) {}
            try { cancel(navigation); } catch (Throwable ignored) {}
            logOnce("ERROR-" + t.getClass().getSimpleName(), mob, null);
            return true;
        }
    }

    /**
     * A stack type with neither method, or any reflective failure, counts as not empty, so
     * tryHandle goes on to equip it.
     */
    private static boolean isStackEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method m = findNamed(stack.getClass(), new String[] {"isEmpty", "m_41619_"}, 0);
            if (m == null) return false;
            m.setAccessible(true);
            Object v = m.invoke(stack);
            return Boolean.TRUE.equals(v);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gets EquipmentSlot.MAINHAND by name and sets the stack through the setter it finds. It then
     * calls setGuaranteedDrop for that slot if the mob type has it; a missing setGuaranteedDrop
     * does not fail the equip. Any exception returns false.
     */
    private static boolean setMainHand(Object mob, Object stack) {
        try {
            Class<?> slotClass = Class.forName("net.minecraft.world.entity.EquipmentSlot");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Enum mainHand = Enum.valueOf(slotClass.asSubclass(Enum.class), "MAINHAND");

            Method set = findEquipmentSetter(
                    mob.getClass(), slotClass, stack.getClass());
            if (set == null) return false;
            set.setAccessible(true);
            set.invoke(mob, mainHand, stack);

            Method guaranteed = findNamedAssignable(
                    mob.getClass(), new String[] {"setGuaranteedDrop", "m_21508_"}, slotClass);
            if (guaranteed != null) {
                guaranteed.setAccessible(true);
                guaranteed.invoke(mob, mainHand);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * First looks for a setter by name whose parameters accept the slot and stack types. Failing
     * that, it takes the first two-parameter void method with compatible types in allMethods
     * order, whatever its name.
     */
    private static Method findEquipmentSetter(
            Class<?> type, Class<?> slotClass, Class<?> stackClass) {
        for (Method m : allMethods(type)) {
            String name = m.getName();
            if (!name.equals("setItemSlot") && !name.equals("m_8061_")) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 2
                    && params[0].isAssignableFrom(slotClass)
                    && params[1].isAssignableFrom(stackClass)) {
                return m;
            }
        }
        for (Method m : allMethods(type)) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 2
                    && params[0].isAssignableFrom(slotClass)
                    && params[1].isAssignableFrom(stackClass)
                    && m.getReturnType() == void.class) {
                return m;
            }
        }
        return null;
    }

    private static void markChanged(Object container) {
        try {
            Method m = findNamed(container.getClass(), new String[] {"setChanged", "m_6596_"}, 0);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(container);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void clearMemories(Object behavior, Object mob) {
        invokeBehaviorOneArg(behavior, "clearMemoriesAfterMatchingTargetFound", mob);
    }

    private static void stopTargeting(Object behavior, Object mob) {
        invokeBehaviorOneArg(behavior, "stopTargetingCurrentTarget", mob);
    }

    private static void invokeBehaviorOneArg(Object behavior, String methodName, Object mob) {
        if (behavior == null) return;
        try {
            Method m = findNamedAssignable(
                    behavior.getClass(), new String[] {methodName},
                    mob == null ? null : mob.getClass());
            if (m != null) {
                m.setAccessible(true);
                m.invoke(behavior, mob);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void cancel(Object navigation) {
        if (navigation == null) return;
        try {
            Method m = findNamed(navigation.getClass(), new String[] {"cancel"}, 0);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(navigation);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only one-parameter methods match. With a null argType, the first method with a listed name
     * is returned.
     */
    private static Method findNamedAssignable(Class<?> type, String[] names, Class<?> argType) {
        for (Method m : allMethods(type)) {
            boolean named = false;
            for (String name : names) {
                if (m.getName().equals(name)) {
                    named = true;
                    break;
                }
            }
            if (!named || m.getParameterCount() != 1) continue;
            if (argType == null || m.getParameterTypes()[0].isAssignableFrom(argType)) {
                return m;
            }
        }
        return null;
    }

    private static Method findNamed(Class<?> type, String[] names, int paramCount) {
        for (Method m : allMethods(type)) {
            if (m.getParameterCount() != paramCount) continue;
            for (String name : names) {
                if (m.getName().equals(name)) return m;
            }
        }
        return null;
    }

    /**
     * Walks the class and its superclasses, taking declared methods of any visibility, then adds
     * public methods such as interface defaults. The name-plus-parameter-types key keeps the first
     * one seen, so a subclass override hides the superclass version.
     */
    private static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String key = m.getName() + Arrays.toString(m.getParameterTypes());
                if (seen.add(key)) out.add(m);
            }
        }
        for (Method m : type.getMethods()) {
            String key = m.getName() + Arrays.toString(m.getParameterTypes());
            if (seen.add(key)) out.add(m);
        }
        return out;
    }

    private static final Set<String> LAST = Collections.synchronizedSet(new HashSet<>());

    private static void logOnce(String tag, Object mob, Object stack) {
    }
}
