/*
 * Keeps a sorter mode number for each golem object in a map and advances it through the four
 * MODE_NAMES when a player interaction passes the checks in handleForgeInteract, clearing the
 * router's unreachable cache each time. The other static methods do one of two things. Some cast
 * untyped arguments to game types. The rest forward stack and container queries to private methods
 * of RoutingV2, looked up once by reflection when the class loads. A failed lookup stops the class
 * from loading, and a failed call is rethrown as IllegalStateException.
 */
package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Keeps each golem's sorter mode (0 Normal, 1 Rebalance, 2 Category, 3 Mod) and the small host
 * helpers that RebalanceRouter looks up by name.
 */
public final class SorterModeManager {
    /**
     * Indexed by mode number, so its length of four sets where the cycle in handleForgeInteract
     * wraps: mode 3 steps to (3 + 1) % 4 = 0.
     */
    private static final String[] MODE_NAMES = {"Normal", "Rebalance", "Category", "Mod"};
    /**
     * Keyed by the entity object; an entity with no entry reads as mode 0, and setMode stores any
     * int without checking it against MODE_NAMES.
     */
    private static final Map<Object, Integer> MODES = new WeakIdentityHashMap<>();

    /** Stack and container helpers already in RoutingV2, looked up once as StableHomeRouter does. */
    private static final Method IS_EMPTY = routing("isEmpty", Object.class);
    private static final Method CONTAINER_SIZE = routing("containerSize", Object.class);
    private static final Method CONTAINER_GET = routing("containerGet", Object.class, int.class);
    private static final Method STACK_COUNT = routing("stackCount", Object.class);
    private static final Method CAN_ACCEPT = routing("canAccept", Object.class, Object.class);

    private SorterModeManager() {
    }

    public static int getMode(Object entity) {
        Integer mode = MODES.get(entity);
        return mode == null ? 0 : mode;
    }

    public static void setMode(Object entity, int mode) {
        MODES.put(entity, mode);
    }

    /**
     * Sneak + right-click with an empty main hand steps the golem to its next mode; every other
     * interaction is left to the golem.
     */
    public static void handleForgeInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the main-hand event for a copper golem goes on, so an off-hand event for the same
        // click returns here and cannot step the mode a second time.
        if (!(event.getTarget() instanceof CopperGolemEntity golem) || event.getHand() != InteractionHand.MAIN_HAND) return;
        Player player = event.getEntity();
        // Either check failing returns before anything is cancelled, so the event keeps its normal
        // outcome.
        if (!player.m_6144_() || !event.getItemStack().m_41619_()) return;
        // Cancelled with SUCCESS before the level check below, so the interaction is consumed even
        // on the side where that check returns without changing the mode.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel().m_5776_()) return;
        // Wraps from the last mode back to the first, e.g. Mod (3) gives 4 % 4 = 0, Normal.
        int mode = (getMode(golem) + 1) % MODE_NAMES.length;
        setMode(golem, mode);
        // Drops RebalanceRouter's static unreachable marks, which the router tests also clear
        // after each case, so the new mode routes without marks recorded before the change.
        RebalanceRouter.clearUnreachableCache();
        player.m_5661_(Component.m_237113_("Sorter mode: " + MODE_NAMES[mode]), true);
    }

    /** 0 block, 1 food, 2 tool, weapon or armour, 3 anything else, -1 no stack. */
    public static int categoryIndex(Object stack) {
        // Anything that is not an ItemStack, null included, and an empty stack both give -1.
        if (!(stack instanceof ItemStack itemStack) || itemStack.m_41619_()) return -1;
        // The checks run in order, so an item passing more than one takes the first index: a
        // BlockItem is 0 even if the later checks would also hold.
        if (itemStack.m_41720_() instanceof BlockItem) return 0;
        if (itemStack.m_41720_().m_41472_()) return 1;
        if (itemStack.m_41763_()) return 2;
        return 3;
    }

    /**
     * These helpers take Object and cast to the game type, so callers that look them up by name
     * can pass untyped values; anything of another type throws ClassCastException.
     */
    public static Object blockState(Object blockEntity) {
        return ((BlockEntity) blockEntity).m_58900_();
    }

    public static Object createTarget(Object blockEntity, Object level) {
        return TransportItemsBetweenContainers.TransportItemTarget.tryCreatePossibleTarget((BlockEntity) blockEntity, (Level) level);
    }

    public static Object targetContainer(Object target) {
        return ((TransportItemsBetweenContainers.TransportItemTarget) target).container();
    }

    public static Object targetPos(Object target) {
        return ((TransportItemsBetweenContainers.TransportItemTarget) target).pos();
    }

    /** The target's position as "x,y,z". */
    public static String targetKey(Object target) {
        BlockPos pos = ((TransportItemsBetweenContainers.TransportItemTarget) target).pos();
        // Plain concatenation, e.g. (3, 64, 0) gives "3,64,0"; compared as strings these keys
        // order by characters, so "10,64,0" sorts before "9,64,0".
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    public static boolean inside(Object area, Object pos) {
        BlockPos p = (BlockPos) pos;
        // Passes the block's integer coordinates, widened to double, to the box test.
        return ((AABB) area).m_82393_(p.m_123341_(), p.m_123342_(), p.m_123343_());
    }

    public static boolean isStackEmpty(Object stack) {
        // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(call(IS_EMPTY, stack));
    }

    public static int containerSize(Object container) {
        // The reflected result is read through Number, so any numeric return type is accepted.
        return ((Number) call(CONTAINER_SIZE, container)).intValue();
    }

    public static Object containerGet(Object container, int slot) {
        return call(CONTAINER_GET, container, slot);
    }

    public static int stackCount(Object stack) {
        return ((Number) call(STACK_COUNT, stack)).intValue();
    }

    /** The third argument is not used. */
    public static boolean canAccept(Object container, Object stack, Object ignored) {
        return Boolean.TRUE.equals(call(CAN_ACCEPT, container, stack));
    }

    /**
     * Resolves a private RoutingV2 method by exact name and parameter types and opens it for
     * reflective calls. This runs during static initialisation, so a missing method stops the
     * class from loading with ExceptionInInitializerError.
     */
    private static Method routing(String name, Class<?>... types) {
        try {
            Method out = RoutingV2.class.getDeclaredMethod(name, types);
            out.setAccessible(true);
            return out;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Object call(Method method, Object... args) {
        try {
            // Invoked with a null receiver, which works only for static methods. An exception
            // thrown inside the target arrives as InvocationTargetException, itself a
            // ReflectiveOperationException, and is rethrown wrapped in IllegalStateException.
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
