// Stand-in for Minecraft's Level (the game is not rebuilt here): an empty class.
package net.minecraft.world.level;

public class Level {
}
