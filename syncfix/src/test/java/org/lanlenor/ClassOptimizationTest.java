/*
 * Checks that ClassOptimization, built for the Fields holder, swaps a static collection added as
 * synchronized for a concurrent copy with the same contents. It leaves other types untouched and
 * can later write the recorded copy back. A second test shows that only method scores above zero
 * register an optimization. Both tests share Fields' static state, which the first test changes
 * and does not restore.
 */
package org.lanlenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ClassOptimizationTest {
    private final ClassOptimization optimization = new ClassOptimization(Fields.class);

    private static class Fields {
        static Map<String, Integer> map = new HashMap<>(Map.of("a", 1));
        static Set<String> set = new HashSet<>(Set.of("b"));
        static List<String> list = new ArrayList<>(List.of("c"));
        static Object other = "d";
    }

    private void addSynchronizedField(String name) throws Exception {
        optimization.addSynchronizedField(Fields.class.getDeclaredField(name));
    }

    @Test
    void synchronizedFieldsBecomeConcurrentCopies() throws Exception {
        // The original references are kept so the test can tell a replaced field from one changed
        // in place.
        List<String> list = Fields.list;
        Object other = Fields.other;
        addSynchronizedField("map");
        addSynchronizedField("set");
        addSynchronizedField("list");
        addSynchronizedField("other");

        assertInstanceOf(ConcurrentHashMap.class, Fields.map);
        assertEquals(Map.of("a", 1), Fields.map);
        // A set becomes a ConcurrentHashMap key-set view rather than a set class of its own.
        assertInstanceOf(ConcurrentHashMap.KeySetView.class, Fields.set);
        assertEquals(Set.of("b"), Fields.set);
        assertNotSame(list, Fields.list);
        assertInstanceOf(CopyOnWriteArrayList.class, Fields.list);
        assertEquals(List.of("c"), Fields.list);
        // A field whose value is not a collection keeps the very same object.
        assertSame(other, Fields.other);

        Map<String, Integer> recorded = Fields.map;
        // Overwriting the field by hand shows that applyOptimizations reinstalls the copy recorded
        // when the field was added, not a fresh conversion.
        Fields.map = new HashMap<>();
        optimization.applyOptimizations();
        assertSame(recorded, Fields.map);
    }

    @Test
    void onlyPositiveMethodScoresCount() throws Exception {
        // A null method, a zero score and a negative score all leave the optimization empty; the
        // first positive score flips hasOptimizations.
        optimization.addMethodOptimization(null, 0.9);
        optimization.addMethodOptimization(Object.class.getMethod("hashCode"), 0.0);
        optimization.addMethodOptimization(Object.class.getMethod("hashCode"), -0.5);
        assertFalse(optimization.hasOptimizations());

        optimization.addMethodOptimization(Object.class.getMethod("hashCode"), 0.6);
        assertTrue(optimization.hasOptimizations());
    }
}
