// Stand-in for Forge's common setup event (the host is not rebuilt here), posted on a mod's bus.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
