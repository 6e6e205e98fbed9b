// Stand-in for Forge's mod loading context (the host is not rebuilt here): it keeps the configs
// that mods register, and reads no config file.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ForgeConfigSpec> commonConfigs = new CopyOnWriteArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (type == ModConfig.Type.COMMON) {
            commonConfigs.add(spec);
        }
    }

    public List<ForgeConfigSpec> getCommonConfigs() {
        return commonConfigs;
    }
}
