package net.minecraft.world.entity;

/**
 * A game class of the tests' own, for the mod's two scans to find.
 */
public class FixtureMob {
    public static volatile Object target = "none";

    public void tick() {
    }

    public void updateState() {
    }

    public void sendPacket(Object packet) {
    }

    public int getHealth() {
        return 1;
    }

    public void setHealth(int health) {
    }
}
