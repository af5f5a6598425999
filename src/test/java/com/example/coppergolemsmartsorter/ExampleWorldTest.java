/*
 * Runs the example world named by the example.world system property with the mod loaded, capturing
 * all printed output. It then checks that the last five lines list the final chest contents and
 * the golem in mode 2 with an empty hand.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.WorldLauncher;

class ExampleWorldTest {
    @Test
    void theExampleWorldEndsSorted() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the decoding below, so everything printed is read back intact.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            WorldLauncher launcher = new WorldLauncher();
            launcher.loadMod();
            launcher.run(Files.readAllLines(Path.of(System.getProperty("example.world"))));
        } finally {
            // Restored in finally so a failed run still leaves System.out working for later tests.
            System.setOut(console);
        }
        List<String> lines = printed.toString(StandardCharsets.UTF_8).lines().toList();
        assertEquals(List.of(
                "chest 0 64 0 copper_chest:",
                "chest 3 64 0 chest: minecraft:cobblestone*45",
                "chest 5 64 0 chest: minecraft:bread*12",
                "chest 7 64 0 chest: minecraft:iron_pickaxe*1 minecraft:string*20",
                "golem 1 at 2 64 2 mode 2 hand empty"), lines.subList(lines.size() - 5, lines.size()));
    }
}
