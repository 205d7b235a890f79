// Stand-in for NeoForge's IPayloadContext: the receiving player and that side's main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.Executor;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /**
     * NeoForge's enqueueWork returns a CompletableFuture; here nothing.
     */
    void enqueueWork(Runnable task);

    static IPayloadContext of(Player player, Executor mainThread) {
        return new IPayloadContext() {
            public Player player() { return player; }
            public void enqueueWork(Runnable task) { mainThread.execute(task); }
        };
    }
}
