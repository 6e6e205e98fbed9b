/*
 * Mod entry point. The constructor builds the engines, hooks setup onto the mod event bus,
 * registers itself on the Forge bus for server events and registers the config. On common setup,
 * if optimizations are enabled, it starts two background threads. One runs the model-driven
 * engine. The other waits five seconds, then scans net.minecraft classes; for each class that
 * passes the filter it asks SyncOptimizationEngine for a ClassOptimization, records it and applies
 * it. End-of-tick server events drive the same SyncOptimizationEngine's periodic metrics check, so
 * that engine is shared between the scan thread and the server thread.
 */
package org.lanlenor;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(SyncFix.MOD_ID)
public class SyncFix {
	public static final String MOD_ID = "syncfix";
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The model is handed to optimizationEngine in the constructor and kept here as a field.
     */
    private final AITensorFlowModel aiModel;
    private final OptimizationEngine optimizationEngine;
    
    // Core optimization engine
    private final SyncOptimizationEngine syncOptimizationEngine;
    
    // Classes that have been optimized
    private final Map<Class<?>, ClassOptimization> optimizedClasses = new HashMap<>();
    
    // Blacklist of classes that should not be optimized
    private final Set<Class<?>> blacklistedClasses = new HashSet<>();
    
    public SyncFix() {
        LOGGER.info("Initializing SyncFix AI Optimization Mod");
        aiModel = new AITensorFlowModel();
        optimizationEngine = new OptimizationEngine(aiModel);
        this.syncOptimizationEngine = new SyncOptimizationEngine();
        
        // Register event handlers
        // setup is called by Forge on the mod event bus during common setup, after this
        // constructor.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        MinecraftForge.EVENT_BUS.register(this);
        // Registering the spec as COMMON lets Forge load the values that setup reads through
        // Config.COMMON.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.COMMON_SPEC);
        
        // Initialize blacklist
        initializeBlacklist();
    }
    
    private void setup(final FMLCommonSetupEvent event) {
        // When this is false, neither background thread starts. onServerTick still calls update on
        // every server tick.
        if (!Config.COMMON.enableOptimizations.get()) {
            LOGGER.info("[SyncFix] Optimizations are disabled in the config");
            return;
        }
        
        LOGGER.info("Setting up SyncFix optimizations");
        // initialize finishes on the calling thread before the thread that runs analyzeAndOptimize
        // is started.
        optimizationEngine.initialize();

        // Run optimizations in a separate thread to avoid blocking the main thread
        new Thread(() -> {
            try {
                optimizationEngine.analyzeAndOptimize();
            } catch (Exception e) {
                LOGGER.error("Error during optimization:", e);
            }
        }, "SyncFix-Optimization-Thread").start();
        
        LOGGER.info("[SyncFix] Initializing optimization engine...");
        
        // Schedule the optimization scanning in a separate thread to avoid blocking
        try {
            // This thread and the optimization thread run with no ordering between them. The
            // five-second sleep is the only delay before scanning begins.
            new Thread(() -> {
                try {
                    Thread.sleep(5000); // Wait 5 seconds before scanning
                    scanAndOptimize();
                } catch (Exception e) {
                    LOGGER.error("[SyncFix] Error during initialization:", e);
                }
            }, "SyncFix-Init-Thread").start();
        } catch (Exception e) {
            LOGGER.error("[SyncFix] Failed to start initialization thread:", e);
        }
    }
    
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("[SyncFix] Server starting - applying optimizations...");
    }
    
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both the START and END phases. Filtering on END makes update
        // run once per tick.
        if (event.phase == TickEvent.Phase.END) {
            syncOptimizationEngine.update();
        }
    }
    
    /**
     * Runs in the constructor, so the set is filled before setup can start the scan thread that
     * reads it.
     */
    private void initializeBlacklist() {
        // Add core classes we don't want to optimize
        Collections.addAll(blacklistedClasses,
            MinecraftServer.class,
            Level.class,
            ServerLevel.class
        );
    }
    
    private void scanAndOptimize() {
        LOGGER.info("[SyncFix] Starting classpath scan for optimization opportunities...");
        
        // The scan is limited to classes under net.minecraft that the system class loader can see.
        try (ScanResult scanResult = new ClassGraph()
                .enableClassInfo()
                .enableMethodInfo()
                .enableAnnotationInfo()
                .ignoreClassVisibility()
                .disableModuleScanning()
                .overrideClassLoaders(ClassLoader.getSystemClassLoader())
                .acceptPackages("net.minecraft")
                .scan()) {
            
            // The count covers every class found by the scan, before any filtering.
            LOGGER.info("[SyncFix] Found {} classes in classpath", scanResult.getAllClasses().size());
            
            int optimized = 0;
            int failed = 0;
            int totalProcessed = 0;
            
            // Each class is loaded once in shouldOptimizeClass and again here. optimized is
            // incremented even when optimizeClass logs a failure, because optimizeClass catches
            // Exception. An Error escapes to the catch below, which increments failed and skips
            // totalProcessed. For example, with 2500 classes and none failing, progress is logged
            // at 1000 and 2000.
            for (ClassInfo classInfo : scanResult.getAllClasses()) {
                try {
                    if (shouldOptimizeClass(classInfo)) {
                        Class<?> clazz = classInfo.loadClass();
                        optimizeClass(clazz);
                        optimized++;
                    }
                    totalProcessed++;
                    if (totalProcessed % 1000 == 0) {
                        LOGGER.info("[SyncFix] Processed {} classes, optimized {}", totalProcessed, optimized);
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[SyncFix] Error processing class {}: {}", classInfo.getName(), t.toString());
                    failed++;
                }
            }
            
            LOGGER.info("[SyncFix] Optimization complete. Processed: {}, Optimized: {}, Failed: {}", 
                totalProcessed, optimized, failed);
                
        } catch (Throwable e) {
            LOGGER.error("[SyncFix] Critical error during class scanning:", e);
        }
    }
    
    private boolean shouldOptimizeClass(ClassInfo classInfo) {
        try {
            Class<?> clazz = classInfo.loadClass();
            
            // Skip unsuitable kinds of classes and blacklisted ones
            if (clazz.isPrimitive() || 
                clazz.isArray() || 
                clazz.isInterface() || 
                clazz.isAnnotation() || 
                clazz.isEnum() ||
                clazz.isAnonymousClass() ||
                clazz.isMemberClass() ||
                clazz.isLocalClass() ||
                blacklistedClasses.contains(clazz)) {
                // Interfaces, annotations, enums and member, local and anonymous classes are all
                // rejected, so only top-level concrete or abstract classes go on.
                return false;
            }
            
            // Only Minecraft classes outside the client, data and gametest packages qualify
            String packageName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
            // The trailing dot excludes classes sitting directly in net.minecraft. For example,
            // net.minecraft.world.entity passes and net.minecraft.client.renderer fails. A null
            // package becomes "" and fails the first test.
            return packageName.startsWith("net.minecraft.") && 
                !packageName.startsWith("net.minecraft.client.") && 
                !packageName.startsWith("net.minecraft.data.") &&
                !packageName.startsWith("net.minecraft.gametest.");
        } catch (Exception e) {
            // Only Exception is caught here. A LinkageError from loadClass reaches the Throwable
            // catch in scanAndOptimize and is counted as failed there.
            LOGGER.warn("[SyncFix] Error loading class {}: {}", classInfo.getName(), e.toString());
            return false;
        }
    }
    
    private void optimizeClass(Class<?> clazz) {
        try {
            // Returns the engine's cached instance for a class it has already seen. It returns
            // null for null input or for an Exception during analysis, and then nothing is
            // recorded.
            ClassOptimization optimization = syncOptimizationEngine.analyzeClass(clazz);
            if (optimization != null) {
                optimizedClasses.put(clazz, optimization);
                // The class is recorded before applying, so it stays in optimizedClasses even if
                // applyOptimizations throws.
                optimization.applyOptimizations();
                LOGGER.debug("[SyncFix] Optimized class: {}", clazz.getName());
            }
        } catch (Exception e) {
            LOGGER.warn("[SyncFix] Failed to optimize class: " + clazz.getName(), e);
        }
    }
}
