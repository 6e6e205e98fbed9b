// Stand-in for Forge's server starting event (the host is not rebuilt here).
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
}
