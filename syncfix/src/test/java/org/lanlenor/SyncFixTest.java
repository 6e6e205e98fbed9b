/*
 * Boots the mod through StandInLauncher and checks, from captured log lines, what it registers,
 * scans and optimizes. runServer returns only after joining the threads named "SyncFix-" that
 * exist when main returns, so the log checks see that background work. The second test turns
 * enableOptimizations off for one run and restores it in finally, because the config value is
 * shared with other tests.
 */
package org.lanlenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import net.minecraft.world.entity.FixtureMob;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.StandInLauncher;

import org.junit.jupiter.api.Test;

/**
 * The mod as the game runs it: found through mods.toml and @Mod, set up, started and ticked by the
 * stand-in host.
 */
class SyncFixTest {

    private static void runServer() throws Exception {
        StandInLauncher.main(new String[0]);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("SyncFix-")) {
                thread.join();
            }
        }
    }

    @Test
    void loadsSetsUpAndScans() throws Exception {
        // The run must log the TensorFlow initialization line, so it needs the same architecture
        // gate.
        assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"), "TensorFlow 1.15 runs on x86_64 only");
        try (LogCapture log = new LogCapture()) {
            runServer();

            // This shows the common config spec was registered with the loading context.
            assertTrue(ModLoadingContext.get().getCommonConfigs().contains(Config.COMMON_SPEC));
            assertTrue(log.contains("AI model initialized with TensorFlow"));
            assertTrue(log.contains("Optimizing synchronization for method: tick"));
            assertTrue(log.contains("Optimizing synchronization for method: updateState"));
            assertTrue(log.contains("Optimizing network calls in method: sendPacket"));
            // getHealth and setHealth exist on FixtureMob but must not be picked as targets.
            assertFalse(log.contains("method: getHealth"));
            assertFalse(log.contains("method: setHealth"));
            assertTrue(log.contains("[SyncFix] Optimized class: net.minecraft.world.entity.FixtureMob"));
            // The volatile static keeps its starting value, so optimizing the class did not
            // rewrite it.
            assertEquals("none", FixtureMob.target);
            assertTrue(log.contains("[SyncFix] Server starting"));
        }
    }

    @Test
    void masterSwitchOffStartsNothing() throws Exception {
        Config.COMMON.enableOptimizations.set(false);
        try (LogCapture log = new LogCapture()) {
            runServer();

            // With the switch off, only the disabled message appears; the engine, the AI analysis
            // and the classpath scan never start.
            assertTrue(log.contains("Optimizations are disabled"));
            assertFalse(log.contains("Initializing optimization engine"));
            assertFalse(log.contains("Starting AI-powered analysis"));
            assertFalse(log.contains("Starting classpath scan"));
        } finally {
            Config.COMMON.enableOptimizations.set(true);
        }
    }
}
