// Stand-in for Forge's mod config (the host is not rebuilt here): only its types.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }
}
