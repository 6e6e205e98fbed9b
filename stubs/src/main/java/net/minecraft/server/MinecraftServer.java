// Stand-in for Minecraft's MinecraftServer (the game is not rebuilt here): an empty class.
package net.minecraft.server;

public class MinecraftServer {
}
