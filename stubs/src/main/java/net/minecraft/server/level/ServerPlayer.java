// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection to the client.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    /**
     * Every player gets level 4 here, while Minecraft takes it from the server's operator list.
     */
    public int permissionLevel = 4;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }
}
