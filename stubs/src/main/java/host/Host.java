// Stand-in for NeoForge's mod loading and the game's start: the mod, an integrated server, a client, one player.
package host;

import java.nio.file.*;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.*;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.*;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Host {
    private static boolean modLoaded;
    public static Minecraft client;
    public static MinecraftServer server;
    public static ServerPlayer player;

    /** Loads the mod once per process, as NeoForge does: its @Mod class with the mod bus, then the mod-bus setup events. */
    public static void loadMod(Set<String> otherMods) throws Exception {
        ModList.get().setLoadedMods(otherMods);
        if (modLoaded) return;
        modLoaded = true;
        Path toml = Paths.get(Host.class.getResource("/META-INF/neoforge.mods.toml").toURI()), dir = toml.getParent().getParent();
        String modId = Files.readString(toml).replaceAll("(?s).*modId\\s*=\\s*\"([^\"]+)\".*", "$1");
        IEventBus modBus = BusBuilder.builder().build();
        try (Stream<Path> files = Files.walk(dir)) {
            for (String name : files.map(f -> dir.relativize(f).toString()).filter(f -> f.endsWith(".class") && !f.contains("mixin"))
                    .map(f -> f.replace('/', '.').replace(".class", "")).toList()) {
                Mod mod = Class.forName(name, false, Host.class.getClassLoader()).getAnnotation(Mod.class);
                // Only a constructor that takes exactly one IEventBus is used here, whereas
                // NeoForge also passes ModContainer or Dist to @Mod constructors that ask for
                // them.
                if (mod != null && mod.value().equals(modId)) Class.forName(name).getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        new Minecraft();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLClientSetupEvent());
    }

    public static void startServer() {
        server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        player = new ServerPlayer(server.overworld(), "Dev");
        ClientPacketListener clientConnection = new ClientPacketListener(client = Minecraft.getInstance());
        player.connection = new ServerGamePacketListenerImpl(server, player, clientConnection);
        clientConnection.server = player.connection;
        server.getPlayerList().placeNewPlayer(player);
        client.level = new ClientLevel(player.level().dimension());
        client.player = new LocalPlayer(client.level, "Dev", clientConnection);
        client.player.setId(player.getId());
        client.level.addFreshEntity(client.player);
        client.levelRenderer.setLevel(client.level);
        client.levelExtractor = new LevelExtractor(client.levelRenderer);
    }

    public static void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            client.tick();
        }
    }

    public static void command(String line, boolean asPlayer, Consumer<String> output) {
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, asPlayer ? player : null, output), line);
    }
}
