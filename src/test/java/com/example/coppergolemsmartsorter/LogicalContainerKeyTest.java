/*
 * Checks LogicalContainerKey.canonical, which asks its first argument's
 * coppergolemsmartsorter$canonicalKey method for a key and falls back to the key it was given
 * whenever that answer is unusable.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LogicalContainerKeyTest {
    static class Answering {
        private final String answer;

        Answering(String answer) {
            this.answer = answer;
        }

        /**
         * Private and named like the mixin's unique method, so canonical has to find it by name on
         * an arbitrary object; the answer "throw" makes it fail.
         */
        private String coppergolemsmartsorter$canonicalKey(Object target) {
            if ("throw".equals(answer)) throw new IllegalStateException();
            return answer;
        }
    }

    @Test
    void aMissingThrowingNullOrBlankHookKeepsTheKeyAndANullKeyStaysNull() {
        Object target = new Object();
        assertEquals("0,2,3", LogicalContainerKey.canonical(new Answering("0,2,3"), target, "1,2,3"));
        // An object without the method, a thrown exception, a null answer and a blank answer all
        // keep "1,2,3".
        assertEquals("1,2,3", LogicalContainerKey.canonical(new Object(), target, "1,2,3"));
        assertEquals("1,2,3", LogicalContainerKey.canonical(new Answering("throw"), target, "1,2,3"));
        assertEquals("1,2,3", LogicalContainerKey.canonical(new Answering(null), target, "1,2,3"));
        assertEquals("1,2,3", LogicalContainerKey.canonical(new Answering("  "), target, "1,2,3"));
        // A null key stays null even when the hook would answer.
        assertNull(LogicalContainerKey.canonical(new Answering("0,2,3"), target, null));
    }
}
