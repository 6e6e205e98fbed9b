/*
 * Scans classes under net.minecraft with ClassGraph, loads each top-level class by reflection and
 * scores its methods through AITensorFlowModel.analyzeMethod. Methods scoring above 0.5 are
 * collected per class in a ClassOptimization, whose applyOptimizations is then called.
 * processedClasses persists between calls, so a second analyzeAndOptimize skips classes already
 * seen, while optimizedClasses keeps its earlier entries and applies them again.
 */
package org.lanlenor;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OptimizationEngine {
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final AITensorFlowModel aiModel;
    private final Map<String, ClassOptimization> optimizedClasses = new HashMap<>();
    private final Set<String> processedClasses = new HashSet<>();
    
    public OptimizationEngine(AITensorFlowModel aiModel) {
        this.aiModel = aiModel;
    }
    
    public void initialize() {
        LOGGER.info("Initializing optimization engine");
        aiModel.initialize();
    }
    
    public void analyzeAndOptimize() {
        LOGGER.info("Starting AI-powered analysis of Minecraft classes");

        // enableAllInfo makes method information available to processClass; the scan result is
        // closed only after applyOptimizations has run inside the block.
        try (ScanResult scanResult = new ClassGraph()
                .enableAllInfo()
                .acceptPackages("net.minecraft") // Analyze Minecraft classes
                .scan()) {

            for (ClassInfo classInfo : scanResult.getAllClasses()) {
                if (shouldProcessClass(classInfo)) {
                    processClass(classInfo);
                }
            }

            applyOptimizations();
        } catch (Exception e) {
            LOGGER.error("Error during class analysis:", e);
        }
    }
    
    private boolean shouldProcessClass(ClassInfo classInfo) {
        // Skip synthetic or inner classes
        if (classInfo.isSynthetic() || classInfo.isAnonymousInnerClass() || classInfo.isInnerClass()) {
            return false;
        }
        
        // Skip already processed classes
        return !processedClasses.contains(classInfo.getName());
    }
    
    private void processClass(ClassInfo classInfo) {
        String className = classInfo.getName();
        // The class is marked before loading, so a class that fails to load is not retried on
        // later scans.
        processedClasses.add(className);

        try {
            // Class.forName also initializes the class; initializer and missing-class failures are
            // LinkageErrors and are caught below.
            Class<?> clazz = Class.forName(className);
            ClassOptimization classOpt = new ClassOptimization(clazz);

            // Analyze all methods
            for (MethodInfo methodInfo : classInfo.getMethodAndConstructorInfo()) {
                if (!methodInfo.isConstructor()) { // Constructors cannot be loaded as methods
                    try {
                        // Each method is caught on its own, so a method that cannot be loaded
                        // drops only that method, not the class.
                        Method method = methodInfo.loadClassAndGetMethod();
                        double optimizationScore = aiModel.analyzeMethod(method);

                        // Under the current rules, getters score 0.2 and setters 0.4 unless they
                        // take more than three parameters; other methods score 0.6 or 0.8. An
                        // uninitialized model returns 0.0, so nothing is kept.
                        if (optimizationScore > 0.5) { // Only optimize high scores
                            classOpt.addMethodOptimization(method, optimizationScore);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Failed to load method: " + methodInfo.getName(), e);
                    }
                }
            }

            // Keep classes that have optimizations
            if (classOpt.hasOptimizations()) {
                optimizedClasses.put(className, classOpt);
            }
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Failed to process class: " + className, e);
        }
    }
    
    private void applyOptimizations() {
        LOGGER.info("Applying optimizations to " + optimizedClasses.size() + " classes");

        for (Map.Entry<String, ClassOptimization> entry : optimizedClasses.entrySet()) {
            // Each class has its own catch, so one failure does not stop the remaining classes.
            try {
                entry.getValue().applyOptimizations();

                LOGGER.debug("Applied optimizations to: " + entry.getKey());
            } catch (Exception e) {
                LOGGER.error("Failed to apply optimizations to: " + entry.getKey(), e);
            }
        }
    }
}
