// Stand-in for Minecraft's integrated server: three levels, a player list, a task queue and a measured tick.
package net.minecraft.server;

import java.util.*;

import net.minecraft.commands.Commands;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.*;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /**
     * The average always divides by 20, so 5 ticks of 1 ms each read 0.25 ms; Minecraft samples
     * 100 ticks.
     */
    private final long[] tickTimes = new long[20];
    private int tickCount;

    public MinecraftServer() {
        for (ResourceKey<Level> key : new ResourceKey[] {Level.OVERWORLD, Level.NETHER, Level.END}) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long t : tickTimes) sum += t;
        return sum / tickTimes.length;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tickServer() {
        long start = System.nanoTime();
        for (ServerPlayer p : playerList.getPlayers()) p.connection.handleIncoming();
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        for (ServerLevel level : levels.values()) level.tick();
        if (tickCount % 20 == 0) {
            for (ServerPlayer p : playerList.getPlayers()) {
                p.connection.send(new ClientboundSetTimePacket(p.level().getGameTime(), p.level().getDayTime()));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimes[tickCount++ % tickTimes.length] = System.nanoTime() - start;
    }
}
