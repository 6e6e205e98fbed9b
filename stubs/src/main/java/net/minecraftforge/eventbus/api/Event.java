// Stand-in for Forge's event base class (the host is not rebuilt here).
package net.minecraftforge.eventbus.api;

public class Event {
}
