/*
 * Checks the order in which ModRoutingFix.resolveNamespace derives a stack's namespace: the
 * registry id first, then the description id, then minecraft.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class ModRoutingFixTest {
    /** An item whose description id is given, so the registry can be told apart from it. */
    static class Described extends Item {
        private final String description;

        Described(String description) {
            super(64, false, 0);
            this.description = description;
        }

        /**
         * Returns the given text from m_5524_, so each case sets the description id independently
         * of any registration.
         */
        @Override public String m_5524_() { return description; }
    }

    private static String namespace(Item item) {
        return ModRoutingFix.resolveNamespace(new ItemStack(item, 1));
    }

    @Test
    void theRegistryIdComesFirstThenTheDescriptionIdLowercasedElseMinecraft() {
        // Registered as Gears:widget with a description naming another namespace; the answer gears
        // shows that the registry id wins and comes back lowercased.
        Item registered = new Described("item.wrong.widget");
        ForgeRegistries.ITEMS.register(new ResourceLocation("Gears:widget"), registered);
        assertEquals("gears", namespace(registered));
        // Unregistered items use the second dot-separated part of the description id, lowercased,
        // so item.OtherMod.widget gives othermod. widget, with no dots, gives minecraft.
        assertEquals("othermod", namespace(new Described("item.OtherMod.widget")));
        assertEquals("minecraft", namespace(new Described("widget")));
    }
}
