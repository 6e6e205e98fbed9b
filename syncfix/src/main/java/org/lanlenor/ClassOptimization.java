package org.lanlenor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents optimization metadata for a single class.
 * Holds positive scores for one class and routes each entry to at most one category handler. The
 * handlers only log at debug level.
 */
public class ClassOptimization {
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final Class<?> targetClass;
    private final List<Field> volatileFields = new ArrayList<>();
    private final List<Field> synchronizedFields = new ArrayList<>();
    private final List<Method> criticalMethods = new ArrayList<>();
    private final List<Method> synchronizedMethods = new ArrayList<>();
    /**
     * Keyed by the original method. A later put for the same method replaces the earlier wrapper,
     * and applyOptimizations walks these entries.
     */
    private final Map<Method, Method> methodWrappers = new ConcurrentHashMap<>();
    /**
     * Holds the value already written into each field, so applyOptimizations can write the same
     * value again.
     */
    private final Map<Field, Object> fieldOptimizations = new ConcurrentHashMap<>();
    private final Map<Method, Double> methodScores = new ConcurrentHashMap<>();
    private final Map<Field, Double> fieldScores = new ConcurrentHashMap<>();
    
    public ClassOptimization(Class<?> targetClass) {
        this.targetClass = targetClass;
    }
    
    // Add a volatile field to optimize
    public void addVolatileField(Field field) {
        // Repeated adds of the same field are no-ops, so each field is handled at most once per
        // instance.
        if (!volatileFields.contains(field)) {
            volatileFields.add(field);
            optimizeVolatileField(field);
        }
    }
    
    // Add a synchronized field to optimize
    public void addSynchronizedField(Field field) {
        if (!synchronizedFields.contains(field)) {
            synchronizedFields.add(field);
            optimizeSynchronizedField(field);
        }
    }
    
    // Add a critical method to optimize
    public void addCriticalMethod(Method method) {
        if (!criticalMethods.contains(method)) {
            criticalMethods.add(method);
            optimizeMethod(method);
        }
    }
    
    // Add a synchronized method to optimize
    public void addSynchronizedMethod(Method method) {
        if (!synchronizedMethods.contains(method)) {
            synchronizedMethods.add(method);
            optimizeSynchronizedMethod(method);
        }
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
    
    // Optimize a volatile field
    private void optimizeVolatileField(Field field) {
        try {
            // Without this, get on a non-public field throws IllegalAccessException.
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            
            // The field keeps its value: a wrapper written into it would hand its readers the wrong
            // type, and a primitive field cannot hold one.
            field.get(null); // Assumes static fields for now
            
            LOGGER.debug("[SyncFix] Optimized volatile field: {}.{}", 
                       field.getDeclaringClass().getSimpleName(), field.getName());
        } catch (Exception e) {
            LOGGER.warn("Failed to optimize volatile field: " + field.getName(), e);
        }
    }
    
    // Optimize a synchronized field
    private void optimizeSynchronizedField(Field field) {
        try {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            
            Object currentValue = field.get(null); // Assumes static fields for now
            
            // Replace with optimized version based on type
            Object optimizedValue = optimizeSynchronizedObject(currentValue);
            // This is a reference comparison. Values other than List, Map or Set come back
            // unchanged, so the field is neither written nor recorded.
            if (optimizedValue != currentValue) {
                field.set(null, optimizedValue);
                fieldOptimizations.put(field, optimizedValue);
                LOGGER.debug("[SyncFix] Optimized synchronized field: {}.{}", 
                           field.getDeclaringClass().getSimpleName(), field.getName());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to optimize synchronized field: " + field.getName(), e);
        }
    }
    
    // Optimize synchronized objects based on their type
    private Object optimizeSynchronizedObject(Object obj) {
        // Each branch copies into a new collection and leaves the original untouched. A null value
        // fails every instanceof check and is returned as is.
        if (obj instanceof List) {
            return new CopyOnWriteArrayList<>((List<?>) obj);
        } else if (obj instanceof Map) {
            return new ConcurrentHashMap<>((Map<?, ?>) obj);
        } else if (obj instanceof Set) {
            Set<Object> concurrentSet = ConcurrentHashMap.newKeySet();
            concurrentSet.addAll((Set<?>) obj);
            return concurrentSet;
        }
        
        // For other types, return as-is for now
        return obj;
    }
    
    // Optimize a method using method handles
    private void optimizeMethod(Method method) {
        try {
            // Final and private methods return before any lookup, so they never get a wrapper
            // entry.
            if (Modifier.isFinal(method.getModifiers()) || Modifier.isPrivate(method.getModifiers())) {
                return; // Final and private methods are skipped
            }
            
            // Access is checked against this class. An IllegalAccessException lands in the catch
            // below and leaves no entry.
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle mh = lookup.unreflect(method);
            
            // Create an optimized version using method handles
            Method optimizedMethod = MethodHandles.reflectAs(Method.class, mh);
            
            // Store the optimized wrapper
            methodWrappers.put(method, optimizedMethod);
            
        } catch (Exception e) {
            LOGGER.warn("Failed to optimize method: " + method.getName(), e);
        }
    }
    
    // Optimize a synchronized method
    private void optimizeSynchronizedMethod(Method method) {
        try {
            // Methods not declared synchronized are skipped without any log line.
            if (Modifier.isSynchronized(method.getModifiers())) {
                MethodHandle mh = MethodHandles.lookup().unreflect(method);
                
                // Build a guarded handle around the original method
                MethodHandle guardedMh = MethodHandles.guardWithTest(
                    MethodHandles.identity(boolean.class),
                    MethodHandles.dropArguments(MethodHandles.constant(boolean.class, true), 0, method.getParameterTypes()),
                    mh
                );
                
                // Store the optimized wrapper
                Method optimizedMethod = MethodHandles.reflectAs(Method.class, guardedMh);
                // analyzeMethods calls addCriticalMethod first, so this put replaces that wrapper
                // for the same method.
                methodWrappers.put(method, optimizedMethod);
                
                LOGGER.debug("[SyncFix] Optimized synchronized method: {}.{}", 
                           method.getDeclaringClass().getSimpleName(), method.getName());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to optimize synchronized method: " + method.getName(), e);
        }
    }
    
    // Apply all optimizations
    public void applyOptimizations() {
        // Apply optimizations to methods
        for (Map.Entry<Method, Double> entry : methodScores.entrySet()) {
            applyMethodOptimization(entry.getKey(), entry.getValue());
        }
        
        // Apply optimizations to fields
        for (Map.Entry<Field, Double> entry : fieldScores.entrySet()) {
            applyFieldOptimization(entry.getKey(), entry.getValue());
        }
        
        // Apply field optimizations
        for (Field field : fieldOptimizations.keySet()) {
            // Each field is handled on its own, so one failure does not stop the remaining fields.
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                field.set(null, fieldOptimizations.get(field));
            } catch (Exception e) {
                LOGGER.warn("Failed to apply optimization to field: " + field.getName(), e);
            }
        }
        
        // Apply method optimizations
        for (Map.Entry<Method, Method> entry : methodWrappers.entrySet()) {
            try {
                Method original = entry.getKey();
                Method optimized = entry.getValue();
                
                // Replace the method implementation by copying its accessor via reflection
                Field methodAccessor = Method.class.getDeclaredField("methodAccessor");
                methodAccessor.setAccessible(true);
                methodAccessor.set(original, methodAccessor.get(optimized));
                
            } catch (Exception e) {
                LOGGER.warn("Failed to apply optimization to method: " + entry.getKey().getName(), e);
            }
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
    
    // Get the target class
    public Class<?> getTargetClass() {
        return targetClass;
    }
}
