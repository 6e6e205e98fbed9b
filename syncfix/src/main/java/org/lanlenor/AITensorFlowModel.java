/*
 * Scores reflected methods and fields on a 0 to 1 scale with fixed rules, to judge which may need
 * synchronization work. initialize builds and runs a one-constant TensorFlow graph under modelLock
 * to check that the native library works. analyzeMethod scores nothing until that check has
 * passed, and returns 0.0 while it fails. Method scores are cached under a key of class, name and
 * parameter count. The field and synchronization scorers keep no state and do not depend on
 * initialization.
 */
package org.lanlenor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tensorflow.DataType;
import org.tensorflow.Graph;
import org.tensorflow.Output;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.TensorFlow;

public class AITensorFlowModel {
    private static final Logger LOGGER = LogManager.getLogger(AITensorFlowModel.class);
    
    /**
     * Volatile so that the unlocked check in analyzeMethod sees a true value set by another
     * thread; it is only written while modelLock is held.
     */
    private volatile boolean isInitialized = false;
    /**
     * Serializes initialize so that concurrent first calls build the test graph only once, because
     * the flag is checked again inside the lock.
     */
    private final Object modelLock = new Object();
    private final Map<String, float[]> methodFeatures = new ConcurrentHashMap<>();
    /**
     * analyzeMethod reads and writes this without a lock, so two threads may compute the same key
     * at once; both store the same value, because the score depends only on the method.
     */
    private final Map<String, Double> methodScores = new ConcurrentHashMap<>();
    
    /**
     * Only the first 14 slots are filled from the method: seven modifier and count values, five
     * parameter flags, then the return-type and exception flags.
     */
    private static final int FEATURE_VECTOR_SIZE = 32;
    private static final float LEARNING_RATE = 0.001f;
    
    public void initialize() {
        synchronized (modelLock) {
            if (isInitialized) {
                return;
            }
            
            // Try-with-resources closes the tensor, session and graph in reverse order, even when
            // building or running the op throws.
            try (Graph graph = new Graph();
                 Session session = new Session(graph);
                 Tensor<Float> input = Tensor.create(1.0f, Float.class)) {
                
                // Simple test operation
                Output<?> output = graph.opBuilder("Const", "test")
                    .setAttr("dtype", DataType.FLOAT)
                    .setAttr("value", input)
                    .build()
                    .output(0);
                
                // Run the session
                session.runner().fetch(output).run();
                
                // Set only after the run returns, so a failure while loading the library or
                // building the op leaves the model uninitialized.
                isInitialized = true;
                LOGGER.info("AI model initialized with TensorFlow " + TensorFlow.version());
            } catch (Exception | LinkageError e) {
                LOGGER.error("Failed to initialize AI model", e);
                isInitialized = false;
            }
        }
    }
    
    public double analyzeMethod(Method method) {
        if (method == null) return 0.0;
        
        // Quick check if model is available
        if (!isInitialized) {
            // Try to initialize if not already done
            initialize();
            // While initialization keeps failing, every call retries it and returns 0.0 without
            // caching anything.
            if (!isInitialized) {
                LOGGER.warn("AI model not initialized, using default score");
                return 0.0;
            }
        }
        
        String methodKey = getMethodKey(method);
        // Entries are never removed, so a key that is present still maps to its score when get
        // runs.
        if (methodScores.containsKey(methodKey)) {
            return methodScores.get(methodKey);
        }
        
        // Analysis based on method characteristics
        double score = 0.0;
        
        // Basic heuristics
        if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
            // This is a prefix match only, so any name that begins with these letters gets this
            // score.
            score = 0.2; // Getters usually don't need synchronization
        } else if (method.getName().startsWith("set")) {
            score = 0.4;
        } else {
            score = 0.6; // Other methods might need synchronization
        }
        
        // Consider parameters
        int paramCount = method.getParameterCount();
        // Worked example: process(a, b, c, d) gives 0.6 + 0.2 = 0.8, and setAll with four
        // parameters gives 0.4 + 0.2 = 0.6.
        if (paramCount > 3) {
            score = Math.min(1.0, score + 0.2); // More parameters might indicate complexity
        }
        
        methodScores.put(methodKey, score);
        return score;
    }
    
    public double analyzeFieldVolatility(Field field) {
        if (field == null) return 0.0;
        
        // Fields marked volatile are more likely to need synchronization
        return Modifier.isVolatile(field.getModifiers()) ? 0.8 : 0.0;
    }
    
    public double analyzeFieldContention(Field field) {
        if (field == null) return 0.0;
        
        // Simple heuristic based on field type
        return field.getType().isPrimitive() ? 0.3 : 0.7;
    }
    
    public double analyzeSynchronization(Method method) {
        if (method == null) return 0.0;
        
        // Methods marked as synchronized are candidates for optimization
        if (Modifier.isSynchronized(method.getModifiers())) {
            // Only synchronized methods score: 0.2 if the name starts with get, 0.7 otherwise; any
            // method that is not synchronized scores 0.0.
            return method.getName().startsWith("get") ? 0.2 : 0.7;
        }
        
        return 0.0;
    }
    
    private float[] extractMethodFeatures(Method method) {
        // A null method yields an all-zero vector of the same length.
        if (method == null) return new float[FEATURE_VECTOR_SIZE];
        
        float[] features = new float[FEATURE_VECTOR_SIZE];
        
        try {
            // Basic method characteristics
            int index = 0;
            // The parameter count is scaled by ten and capped, so 3 parameters give 0.3 and 12
            // give 1.0.
            features[index++] = Math.min(1.0f, method.getParameterCount() / 10.0f);
            features[index++] = Modifier.isSynchronized(method.getModifiers()) ? 1.0f : 0.0f;
            // Inverted compared with the other flags: instance methods get 1.0.
            features[index++] = Modifier.isStatic(method.getModifiers()) ? 0.0f : 1.0f;
            features[index++] = Modifier.isPublic(method.getModifiers()) ? 1.0f : 0.0f;
            features[index++] = Modifier.isPrivate(method.getModifiers()) ? 1.0f : 0.0f;
            features[index++] = Modifier.isProtected(method.getModifiers()) ? 1.0f : 0.0f;
            features[index++] = Modifier.isFinal(method.getModifiers()) ? 1.0f : 0.0f;
            
            // Parameter types
            Class<?>[] paramTypes = method.getParameterTypes();
            // Slots 7 to 11 flag primitive types for up to five parameters, and unused slots stay
            // zero; index then moves past all five, so the return flag is always at 12 and the
            // exception flag at 13.
            for (int i = 0; i < 5 && i < paramTypes.length; i++) {
                features[index + i] = paramTypes[i].isPrimitive() ? 1.0f : 0.0f;
            }
            index += 5;
            
            // Return type and declared exceptions
            features[index++] = method.getReturnType().isPrimitive() ? 1.0f : 0.0f;
            features[index++] = method.getExceptionTypes().length > 0 ? 1.0f : 0.0f;
            
            // Pad the remaining features with zeros
            while (index < FEATURE_VECTOR_SIZE) {
                features[index++] = 0.0f;
            }
            
            return features;
            
        } catch (Exception e) {
            LOGGER.warn("Error extracting features for method: " + method, e);
            return new float[FEATURE_VECTOR_SIZE];
        }
    }
    
    /**
     * Reads features[1] (synchronized) and features[3] (public), so it needs a vector of at least
     * four slots. A public synchronized tickAll scores 0.4 + 0.3 + 0.3 = 1.0, and a public render
     * scores 0.6.
     */
    private double calculateHeuristicScore(Method method, float[] features) {
        // Simple heuristic-based scoring
        double score = 0.0;
        
        // Synchronized methods are good candidates
        score += features[1] * 0.4;
        
        // Public methods might need synchronization
        score += features[3] * 0.3;
        
        // Methods with 'tick', 'update', 'sync' or 'render' in name might need synchronization
        String name = method.getName().toLowerCase();
        if (name.contains("tick") || name.contains("update") || 
            name.contains("sync") || name.contains("render")) {
            score += 0.3;
        }
        
        return Math.max(0.0, Math.min(1.0, score));
    }
    
    private String getMethodKey(Method method) {
        if (method == null) return "unknown#unknown";
        // Keys count the parameters but ignore their types, so foo(int) and foo(String) share one
        // key and the first score cached for it.
        return method.getDeclaringClass().getName() + "#" + method.getName() + "_" + method.getParameterTypes().length;
    }
}
