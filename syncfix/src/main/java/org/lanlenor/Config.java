/*
 * Declares the mod's common configuration. A static block builds the spec and its holder of value
 * handles from one builder, so each handle in COMMON reads the value that COMMON_SPEC loads once
 * SyncFix registers it with Forge. All keys sit in one "general" section.
 */
package org.lanlenor;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;

import org.apache.commons.lang3.tuple.Pair;

@Mod.EventBusSubscriber
public class Config {
    public static final CommonConfig COMMON;
    public static final ForgeConfigSpec COMMON_SPEC;

    static {
        // configure passes the builder to the CommonConfig constructor, then returns that instance
        // together with the finished spec. Both static fields therefore come from the same build
        // and refer to the same set of keys.
        final Pair<CommonConfig, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder()
                .configure(CommonConfig::new);
        COMMON_SPEC = specPair.getRight();
        COMMON = specPair.getLeft();
    }

    /**
     * Each field is a handle whose current value is read with get(), as SyncFix.setup does for
     * enableOptimizations. Declaring a handle only defines a key; the value comes from the spec
     * that Forge loads.
     */
    public static class CommonConfig {
        // General Settings
        public final ForgeConfigSpec.BooleanValue enableOptimizations;
        public final ForgeConfigSpec.BooleanValue optimizeNetworkPackets;
        public final ForgeConfigSpec.BooleanValue optimizeEntityTicks;
        public final ForgeConfigSpec.BooleanValue optimizeTileEntityTicks;
        public final ForgeConfigSpec.BooleanValue optimizeChunkLoading;
        
        // Advanced Settings
        public final ForgeConfigSpec.IntValue optimizationThresholdMs;
        public final ForgeConfigSpec.BooleanValue logOptimizations;
        public final ForgeConfigSpec.BooleanValue aggressiveOptimizations;
        
        public CommonConfig(ForgeConfigSpec.Builder builder) {
            // push opens the "general" section, and every key defined below lands in it. The pop
            // at the end of the constructor must pair with this push.
            builder.comment("SyncFix Configuration")
                   .push("general");
            
            enableOptimizations = builder
                .comment("Enable all optimizations")
                .define("enableOptimizations", true);
                
            optimizeNetworkPackets = builder
                .comment("Optimize network packet handling")
                .define("optimizeNetworkPackets", true);
                
            optimizeEntityTicks = builder
                .comment("Optimize entity ticking")
                .define("optimizeEntityTicks", true);
                
            optimizeTileEntityTicks = builder
                .comment("Optimize tile entity ticking")
                .define("optimizeTileEntityTicks", true);
                
            optimizeChunkLoading = builder
                .comment("Optimize chunk loading and unloading")
                .define("optimizeChunkLoading", true);
                
            // Defaults to 5, with 1 to 100 inclusive as the accepted range.
            optimizationThresholdMs = builder
                .comment("Threshold in milliseconds for method optimization (methods taking longer will be optimized)")
                .defineInRange("optimizationThresholdMs", 5, 1, 100);
                
            logOptimizations = builder
                .comment("Log optimization details to console")
                .define("logOptimizations", false);
                
            aggressiveOptimizations = builder
                .comment("Enable more aggressive optimizations (may cause instability)")
                .define("aggressiveOptimizations", false);
                
            // Closes the "general" section, so any key added after this line would sit at the top
            // level.
            builder.pop();
        }
    }
}
