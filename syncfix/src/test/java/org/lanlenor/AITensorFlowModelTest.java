/*
 * Checks the fixed scores that AITensorFlowModel gives the methods and fields of the private
 * Sample class, which exists only to be reflected over. The method-score test runs only on
 * amd64/x86_64. It first initializes the model and expects the model's startup log line. The other
 * gated test covers every other architecture, where analyzeMethod stays at zero. Field and
 * synchronization scores are checked with no gate and no initialization, so they must not depend
 * on TensorFlow having loaded.
 */
package org.lanlenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.tensorflow.TensorFlow;

class AITensorFlowModelTest {
    private final AITensorFlowModel model = new AITensorFlowModel();

    /**
     * The members are never called, only inspected through reflection, so the unused warnings are
     * silenced.
     */
    @SuppressWarnings("unused")
    private static class Sample {
        volatile int tickCount;
        Object position;

        int getHealth() { return 0; }
        boolean isAlive() { return true; }
        void setHealth(int health) { }
        void tick() { }
        void moveTo(double x, double y, double z, float yaw) { }
        void setPos(double x, double y, double z, float yaw) { }
        synchronized int getCount() { return 0; }
        synchronized void syncAll() { }
    }

    /**
     * Returns the first declared method with this name, which would be ambiguous for overloads,
     * but Sample has none. An unknown name fails the test at once rather than passing null into
     * the model.
     */
    private static Method method(String name) {
        for (Method method : Sample.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    void startUpCheckAndMethodScores() {
        assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"), "TensorFlow 1.15 runs on x86_64 only");
        // The capture must be open before initialize runs, because the version line is logged
        // during that call.
        try (LogCapture log = new LogCapture()) {
            model.initialize();
            assertTrue(log.contains("AI model initialized with TensorFlow " + TensorFlow.version()));
        }

        assertEquals(0.2, model.analyzeMethod(method("getHealth")), 1e-9);
        assertEquals(0.2, model.analyzeMethod(method("isAlive")), 1e-9);
        assertEquals(0.4, model.analyzeMethod(method("setHealth")), 1e-9);
        assertEquals(0.6, model.analyzeMethod(method("tick")), 1e-9);
        assertEquals(0.8, model.analyzeMethod(method("moveTo")), 1e-9);
        assertEquals(0.6, model.analyzeMethod(method("setPos")), 1e-9);
        assertEquals(0.6, model.analyzeMethod(method("tick")), 1e-9);
        // A null method scores 0.0 instead of throwing.
        assertEquals(0.0, model.analyzeMethod(null));
    }

    @Test
    void scoresZeroWithoutTensorFlow() {
        // This uses the same pattern as the assumeTrue gate above, so exactly one of the two
        // method-score tests runs on any machine.
        assumeFalse(System.getProperty("os.arch").matches("amd64|x86_64"), "TensorFlow 1.15 loads here");
        // The model is never initialized here, so this checks the score with no TensorFlow loaded.
        assertEquals(0.0, model.analyzeMethod(method("tick")));
    }

    @Test
    void fieldAndSynchronizationScores() throws Exception {
        // The volatile tickCount scores higher on volatility and lower on contention than the
        // plain position field.
        assertEquals(0.8, model.analyzeFieldVolatility(Sample.class.getDeclaredField("tickCount")));
        assertEquals(0.0, model.analyzeFieldVolatility(Sample.class.getDeclaredField("position")));
        assertEquals(0.3, model.analyzeFieldContention(Sample.class.getDeclaredField("tickCount")));
        assertEquals(0.7, model.analyzeFieldContention(Sample.class.getDeclaredField("position")));
        // getCount and syncAll are both synchronized yet score differently, while the
        // unsynchronized tick scores 0.0.
        assertEquals(0.2, model.analyzeSynchronization(method("getCount")));
        assertEquals(0.7, model.analyzeSynchronization(method("syncAll")));
        assertEquals(0.0, model.analyzeSynchronization(method("tick")));
        assertEquals(0.0, model.analyzeFieldVolatility(null));
    }
}
