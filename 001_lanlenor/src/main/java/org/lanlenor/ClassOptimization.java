package org.lanlenor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds positive scores for one class and routes each entry to at most one category handler. The
 * handlers only log at debug level.
 */
public class ClassOptimization {
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final Class<?> targetClass;
    private final Map<Method, Double> methodScores = new ConcurrentHashMap<>();
    private final Map<Field, Double> fieldScores = new ConcurrentHashMap<>();
    
    public ClassOptimization(Class<?> targetClass) {
        this.targetClass = targetClass;
    }
    
    /**
     * Null methods and scores of zero or less are dropped, so hasOptimizations counts only
     * positive scores.
     */
    public void addMethodOptimization(Method method, double score) {
        if (method != null && score > 0) {
            methodScores.put(method, score);
        }
    }
    
    public boolean hasOptimizations() {
        return !methodScores.isEmpty() || !fieldScores.isEmpty();
    }
    
    public void applyOptimizations() {
        // Apply optimizations to methods
        for (Map.Entry<Method, Double> entry : methodScores.entrySet()) {
            applyMethodOptimization(entry.getKey(), entry.getValue());
        }
        
        // Apply optimizations to fields
        for (Map.Entry<Field, Double> entry : fieldScores.entrySet()) {
            applyFieldOptimization(entry.getKey(), entry.getValue());
        }
    }
    
    private void applyMethodOptimization(Method method, double score) {
        try {
            if (method == null) return;
            
            // Only the first matching category is applied
            if (isSynchronizationCandidate(method)) {
                optimizeSynchronization(method, score);
            } else if (isNetworkMethod(method)) {
                optimizeNetworkCalls(method, score);
            } else if (isTickMethod(method)) {
                optimizeTickMethod(method, score);
            }
            
        } catch (Exception e) {
            LOGGER.warn("Failed to optimize method: " + method.getName(), e);
        }
    }
    
    private void applyFieldOptimization(Field field, double score) {
        try {
            if (field == null) return;
            
            if (isHighContentionField(field)) {
                optimizeFieldAccess(field, score);
            }
            
        } catch (Exception e) {
            LOGGER.warn("Failed to optimize field: " + field.getName(), e);
        }
    }
    
    /**
     * Matching is case-sensitive, so "onUpdate" does not contain "update".
     */
    private boolean isSynchronizationCandidate(Method method) {
        return method.getName().contains("tick") || 
               method.getName().contains("update") ||
               method.getName().contains("sync");
    }
    
    private boolean isNetworkMethod(Method method) {
        return method.getName().contains("send") || 
               method.getName().contains("receive") ||
               method.getName().contains("packet");
    }
    
    private boolean isTickMethod(Method method) {
        return method.getName().contains("tick") || 
               method.getName().contains("onUpdate");
    }
    
    /**
     * These are substring matches, so any field name containing "pos", "tick" or "time" counts,
     * for example "position".
     */
    private boolean isHighContentionField(Field field) {
        return field.getName().contains("pos") || 
               field.getName().contains("tick") ||
               field.getName().contains("time");
    }
    
    private void optimizeSynchronization(Method method, double score) {
        // Currently only logs the candidate
        LOGGER.debug("Optimizing synchronization for method: {}", method.getName());
    }
    
    private void optimizeNetworkCalls(Method method, double score) {
        // Currently only logs the candidate
        LOGGER.debug("Optimizing network calls in method: {}", method.getName());
    }
    
    private void optimizeTickMethod(Method method, double score) {
        // Currently only logs the candidate
        LOGGER.debug("Optimizing tick method: {}", method.getName());
    }
    
    private void optimizeFieldAccess(Field field, double score) {
        // Currently only logs the candidate
        LOGGER.debug("Optimizing field access: {}", field.getName());
    }
}
