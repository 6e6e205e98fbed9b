package org.lanlenor;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This value matches MOD_ID.
 */
@Mod("syncfix")
public class SyncFix {
	public static final String MOD_ID = "syncfix";
    private static final Logger LOGGER = LogManager.getLogger();
    private final AITensorFlowModel aiModel;
    private final OptimizationEngine optimizationEngine;

    public SyncFix() {
        LOGGER.info("Initializing SyncFix AI Optimization Mod");
        aiModel = new AITensorFlowModel();
        optimizationEngine = new OptimizationEngine(aiModel);

        // setup is called by Forge on the mod event bus during common setup, after this
        // constructor.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
    }

    private void setup(final FMLCommonSetupEvent event) {
        LOGGER.info("Setting up SyncFix optimizations");
        // The model is initialized on the setup thread before the scan thread starts. The scan
        // therefore begins with initialization already attempted.
        optimizationEngine.initialize();

        // Run optimizations in a separate thread to avoid blocking the main thread
        new Thread(() -> {
            try {
                optimizationEngine.analyzeAndOptimize();
            } catch (Exception e) {
                LOGGER.error("Error during optimization:", e);
            }
        }, "SyncFix-Optimization-Thread").start();
    }
}
