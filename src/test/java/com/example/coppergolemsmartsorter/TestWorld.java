/*
 * Builds test fixtures on a fresh ServerLevel: items registered in ForgeRegistries, chests placed
 * as ChestBlockEntity, and golems added as level entities with a sorter mode set. Chests sit in
 * one row at z 0 and golems at z 2, with x chosen by the test. tick drives every entity, and
 * contents turns a container into a comparable string. call reaches methods of the host's classes
 * by reflection so that tests can invoke their private steps directly.
 */
package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** A small world of chests and golems on a level of its own, so that no two tests share container keys. */
final class TestWorld {
    /**
     * The items are static, so they are registered once when the class loads and are shared by
     * every test and every world.
     */
    static final Item COBBLE = item("minecraft:cobblestone", new BlockItem(64));
    static final Item BREAD = item("minecraft:bread", new Item(64, true, 0));
    static final Item PICKAXE = item("minecraft:iron_pickaxe", new Item(1, false, 250));
    static final Item STRING = item("minecraft:string", new Item(64, false, 0));
    static final Item COG = item("create:cog", new Item(64, false, 0));
    static final Item SHAFT = item("create:shaft", new BlockItem(64));

    /**
     * Each new world moves 32 higher: the first gets y 1032 and the next 1064. Positions, and so
     * any keys built from them, therefore differ between worlds.
     */
    private static int nextY = 1000;

    final ServerLevel level = new ServerLevel();
    final int y = nextY += 32;

    private static Item item(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    /**
     * Stacks fill slots 0, 1, 2… in order. The copper flag picks the block state "copper_chest" or
     * "chest", which the stubbed golem's transport uses as its source and destination tests.
     */
    Container chest(int x, boolean copper, ItemStack... stacks) {
        SimpleContainer container = filled(27, stacks);
        level.setBlockEntity(new ChestBlockEntity(pos(x), state(copper), container, null));
        return container;
    }

    /** The halves stand at x and x + 1 and share one container. */
    Container doubleChest(int x, boolean copper, ItemStack... stacks) {
        // The last ChestBlockEntity argument is the other half's position, and each half points at
        // the other.
        SimpleContainer container = filled(54, stacks);
        level.setBlockEntity(new ChestBlockEntity(pos(x), state(copper), container, pos(x + 1)));
        level.setBlockEntity(new ChestBlockEntity(pos(x + 1), state(copper), container, pos(x)));
        return container;
    }

    /**
     * The golem stands at z 2, two blocks in front of the chest row, and is added to the entity
     * list so that tick reaches it.
     */
    CopperGolemEntity golem(int x, int mode) {
        CopperGolemEntity golem = new CopperGolemEntity(level);
        golem.setPos(new BlockPos(x, y, 2));
        level.entities().add(golem);
        SorterModeManager.setMode(golem, mode);
        return golem;
    }

    BlockPos pos(int x) {
        return new BlockPos(x, y, 0);
    }

    void tick(int n) {
        // Iterates over a copy of the entity list, so entities added or removed during a tick do
        // not disturb the loop.
        for (int i = 0; i < n; i++) for (Entity entity : new ArrayList<>(level.entities())) entity.tick();
    }

    /**
     * Non-empty slots are joined in slot order with single spaces. An empty container gives "",
     * which tests use to assert that a chest was emptied.
     */
    static String contents(Container container) {
        List<String> out = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) out.add(container.m_8020_(slot).toString());
        }
        return String.join(" ", out);
    }

    /** Calls a method of the host by name, private ones included, as the host itself would. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        // Searches from the runtime class up through its superclasses. The first method with a
        // matching name and parameter count wins, and argument types are not compared. An
        // exception thrown by the called method arrives wrapped in InvocationTargetException.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static SimpleContainer filled(int size, ItemStack... stacks) {
        SimpleContainer container = new SimpleContainer(size);
        // Slots beyond stacks.length stay as SimpleContainer created them.
        for (int slot = 0; slot < stacks.length; slot++) container.m_6836_(slot, stacks[slot]);
        return container;
    }

    private static BlockState state(boolean copper) {
        return new BlockState(copper ? "copper_chest" : "chest");
    }
}
