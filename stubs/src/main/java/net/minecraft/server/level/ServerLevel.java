// Stand-in for Minecraft's ServerLevel (the game is not rebuilt here): an empty class.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
