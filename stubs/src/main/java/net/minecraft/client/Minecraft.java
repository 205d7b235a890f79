// Stand-in for Minecraft's client: its level, player, renderer, a task queue and the client tick.
package net.minecraft.client;

import java.util.*;

import net.minecraft.client.multiplayer.*;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.*;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel level;
    public LocalPlayer player;
    public LevelRenderer levelRenderer = new LevelRenderer();
    public LevelExtractor levelExtractor = new LevelExtractor(levelRenderer);
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public void execute(Runnable task) {
        // The task is always queued until the next tick(), even on the client thread, whereas
        // Minecraft's execute runs it at once when called from that thread.
        tasks.add(task);
    }

    public void tick() {
        if (getConnection() != null) getConnection().handleIncoming();
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (level != null) level.tickEntities();
        levelRenderer.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
