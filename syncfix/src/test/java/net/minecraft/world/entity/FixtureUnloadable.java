package net.minecraft.world.entity;

/**
 * A game class whose static initializer fails, as one does outside the environment it was made for.
 */
public class FixtureUnloadable {
    static final int SIZE = Integer.parseInt("unset");

    public void tick() {
    }
}
