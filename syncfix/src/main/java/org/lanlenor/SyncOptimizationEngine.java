/*
 * Sorts a class's declared fields by modifier and its methods by name into a new
 * ClassOptimization, which acts on each entry as it is added, and caches one result per class.
 * Separately, it sums timings and call counts per method name through recordMethodCall. update,
 * called every server tick, checks these metrics at most once a minute and logs the methods with
 * the highest totals whose average exceeds one millisecond. The maps are concurrent;
 * lastOptimizationTime is a plain field written only by update.
 */
package org.lanlenor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Core engine for analyzing and optimizing synchronized code.
 * Uses reflection to find and register optimization candidates.
 */
public class SyncOptimizationEngine {
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Filled by analyzeClass and by applyOptimizations. A repeated analyzeClass call returns the
     * stored instance, so the add calls run once per class per engine.
     */
    private final Map<Class<?>, ClassOptimization> optimizedClasses = new ConcurrentHashMap<>();
    /**
     * Keyed by method name alone, so overloads share one total. Values are summed nanoseconds.
     */
    private final Map<String, Long> methodTimings = new ConcurrentHashMap<>();
    private final Map<String, Integer> callCounts = new ConcurrentHashMap<>();
    
    // How often to run optimization checks (in ms)
    private static final long OPTIMIZATION_INTERVAL = 60000; // 1 minute
    /**
     * Starting at 0 makes the first update call run the check at once, because the current time is
     * far above 60000.
     */
    private long lastOptimizationTime = 0;
    
    /**
     * Analyzes a class for optimization opportunities
     */
    public ClassOptimization analyzeClass(Class<?> clazz) {
        try {
            if (clazz == null) {
                LOGGER.warn("Attempted to analyze null class");
                return null;
            }
            
            // A class already cached returns its earlier result, and its fields and methods are
            // not scanned again.
            if (optimizedClasses.containsKey(clazz)) {
                return optimizedClasses.get(clazz);
            }
            
            LOGGER.debug("Analyzing class: {}", clazz.getName());
            ClassOptimization optimization = new ClassOptimization(clazz);
            
            // Analyze fields and methods
            analyzeFields(clazz, optimization);
            analyzeMethods(clazz, optimization);
            
            // Stored only after both passes finish. If either pass throws an Exception, the catch
            // returns null and nothing is cached, so a later call analyzes the class again.
            optimizedClasses.put(clazz, optimization);
            return optimization;
            
        } catch (Exception e) {
            LOGGER.error("Error analyzing class: " + (clazz != null ? clazz.getName() : "null"), e);
            return null;
        }
    }
    
    private void analyzeFields(Class<?> clazz, ClassOptimization optimization) {
        for (Field field : clazz.getDeclaredFields()) {
            // The else-if gives each field at most one of the two adds, with volatile checked
            // first.
            if (Modifier.isVolatile(field.getModifiers())) {
                // Handle volatile fields
                optimization.addVolatileField(field);
            } else if (Modifier.isSynchronized(field.getModifiers())) {
                // Handle synchronized fields
                optimization.addSynchronizedField(field);
            }
        }
    }
    
    private void analyzeMethods(Class<?> clazz, ClassOptimization optimization) {
        for (Method method : clazz.getDeclaredMethods()) {
            // A method is registered as critical once even when its name matches both tests, for
            // example "updateState". A synchronized method is registered only if its name also
            // matches here.
            if (isNetworkRelated(method) || isTickRelated(method)) {
                // Focus on performance-critical methods
                optimization.addCriticalMethod(method);
                
                if (Modifier.isSynchronized(method.getModifiers())) {
                    // Special handling for synchronized methods
                    optimization.addSynchronizedMethod(method);
                }
            }
        }
    }
    
    private boolean isNetworkRelated(Method method) {
        String methodName = method.getName().toLowerCase();
        // Matching runs on the lower-cased name, so "syncData" and "resync" both match.
        return methodName.contains("sync") || 
               methodName.contains("update") ||
               methodName.contains("write") ||
               methodName.contains("read") ||
               methodName.contains("packet") ||
               methodName.contains("network");
    }
    
    private boolean isTickRelated(Method method) {
        String methodName = method.getName().toLowerCase();
        return methodName.contains("tick") || 
               methodName.contains("update") ||
               methodName.startsWith("on") && methodName.endsWith("tick");
    }
    
    /**
     * Called every tick to perform optimization checks
     */
    public void update() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict, so runs are more than 60000 ms apart. Between runs, the
        // per-tick call costs one clock read and one comparison.
        if (currentTime - lastOptimizationTime > OPTIMIZATION_INTERVAL) {
            lastOptimizationTime = currentTime;
            optimizeBasedOnMetrics();
        }
    }
    
    private void optimizeBasedOnMetrics() {
        // Analyze method timings to find hotspots
        methodTimings.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(10)
            .forEach(entry -> {
                String methodName = entry.getKey();
                long totalTime = entry.getValue();
                // The default of 1 covers a name that has a timing but no count yet, since the two
                // maps are updated one after the other. It also prevents division by zero.
                int calls = callCounts.getOrDefault(methodName, 1);
                // Integer division truncates. For example, 30,000,000 ns over 10 calls gives
                // 3,000,000, which is above the threshold below and is logged.
                long avgTime = totalTime / calls;
                
                if (avgTime > 1_000_000) { // More than 1ms per call
                    LOGGER.info("[SyncFix] Potential optimization target: {} (avg {}ns/call, {} calls)", 
                              methodName, avgTime, calls);
                }
            });
    }
    
    /**
     * Records method execution time for performance analysis
     */
    public void recordMethodCall(String methodName, long durationNanos) {
        // merge adds to an existing total or inserts the first value; each map's update is atomic
        // per key.
        methodTimings.merge(methodName, durationNanos, Long::sum);
        callCounts.merge(methodName, 1, Integer::sum);
    }
    
    /**
     * Applies optimization to a class
     */
    public void applyOptimizations(ClassOptimization optimization) {
        try {
            optimization.applyOptimizations();
            // Runs only if applying did not throw, and overwrites any cached entry for the same
            // target class with this instance.
            optimizedClasses.put(optimization.getTargetClass(), optimization);
        } catch (Exception e) {
            LOGGER.error("Failed to apply optimizations for class: " + 
                        optimization.getTargetClass().getName(), e);
        }
    }
}
