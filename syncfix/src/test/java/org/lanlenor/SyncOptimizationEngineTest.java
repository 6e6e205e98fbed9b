/*
 * Checks SyncOptimizationEngine's per-class cache of analysis results and its report on slow
 * methods. A method is reported when its average time per call is above 1,000,000 ns; 2,500,000 ns
 * is enough. A second update right after the first reports nothing.
 */
package org.lanlenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SyncOptimizationEngineTest {
    private final SyncOptimizationEngine engine = new SyncOptimizationEngine();

    @SuppressWarnings("unused")
    private static class Target {
        static volatile Object shared = "value";

        void tick() { }
    }

    @Test
    void analyzeClassKeepsVolatileStaticFieldValuesAndCaches() {
        // Analysis must leave the volatile static's value unchanged, a second call returns the
        // cached object, and a null class gives null.
        ClassOptimization optimization = engine.analyzeClass(Target.class);

        assertEquals("value", Target.shared);
        assertSame(optimization, engine.analyzeClass(Target.class));
        assertNull(engine.analyzeClass(null));
    }

    @Test
    void updateReportsSlowMethodsAtMostOnceAMinute() {
        // slowTick averages (2,000,000 + 3,000,000) / 2 = 2,500,000 ns over 2 calls, as the
        // expected line shows, while quickTick at 1,000,000 ns is not reported.
        engine.recordMethodCall("slowTick", 2_000_000);
        engine.recordMethodCall("slowTick", 3_000_000);
        engine.recordMethodCall("quickTick", 1_000_000);
        try (LogCapture log = new LogCapture()) {
            engine.update();
            assertTrue(log.contains("slowTick (avg 2500000ns/call, 2 calls)"));
            assertFalse(log.contains("quickTick"));
        }

        // Even this slower method is not reported by an update made straight after the first one.
        engine.recordMethodCall("laterTick", 9_000_000);
        try (LogCapture log = new LogCapture()) {
            engine.update();
            assertFalse(log.contains("Potential optimization target"));
        }
    }
}
