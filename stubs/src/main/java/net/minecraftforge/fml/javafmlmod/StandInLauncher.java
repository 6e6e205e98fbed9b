// Stand-in for the game's part in loading mods (the host is not rebuilt here): finds each mod id
// of the META-INF/mods.toml files on the class path, constructs its @Mod class while that mod's
// loading context is current, posts the common setup on the mod's bus, starts the server and
// ticks it at 20 a second for about ten seconds, then returns.
package net.minecraftforge.fml.javafmlmod;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.Resource;
import io.github.classgraph.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandInLauncher {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final int TICKS = 200;

    public static void main(String[] args) throws Exception {
        List<IEventBus> modBuses = new ArrayList<>();
        try (ScanResult scanResult = new ClassGraph().enableAnnotationInfo().scan()) {
            for (Resource modsToml : scanResult.getResourcesWithPath("META-INF/mods.toml")) {
                Matcher matcher = MOD_ID.matcher(modsToml.getContentAsString());
                while (matcher.find()) {
                    modBuses.add(construct(matcher.group(1), scanResult));
                }
            }
        }

        for (IEventBus modBus : modBuses) {
            modBus.post(new FMLCommonSetupEvent());
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        for (int tick = 0; tick < TICKS; tick++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            Thread.sleep(50);
        }
        LOGGER.info("Stand-in server stopped after {} ticks", TICKS);
    }

    private static IEventBus construct(String modId, ScanResult scanResult) throws Exception {
        for (ClassInfo classInfo : scanResult.getClassesWithAnnotation(Mod.class)) {
            if (modId.equals(classInfo.getAnnotationInfo(Mod.class).getParameterValues().getValue("value"))) {
                LOGGER.info("Loading mod {} from {}", modId, classInfo.getName());
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
                FMLJavaModLoadingContext.current = context;
                try {
                    classInfo.loadClass().getDeclaredConstructor().newInstance();
                } finally {
                    FMLJavaModLoadingContext.current = null;
                }
                return context.getModEventBus();
            }
        }
        throw new IllegalStateException("mods.toml names mod " + modId + ", but no @Mod class has that id");
    }
}
