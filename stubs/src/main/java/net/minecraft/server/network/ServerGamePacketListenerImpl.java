// Stand-in for the server end of a player's connection; bytes travel in-process to the client's listener.
package net.minecraft.server.network;

import java.util.*;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private final ClientPacketListener client;
    private final Queue<byte[]> inbound = new ArrayDeque<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, ClientPacketListener client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        client.receive(Connection.encode(GameProtocols.CLIENTBOUND, (Packet<Object>) packet));
    }

    public void receive(byte[] bytes) {
        inbound.add(bytes);
    }

    /**
     * Queued bytes are decoded only when the server tick calls this; Minecraft decodes packets on
     * its network thread as they arrive.
     */
    public void handleIncoming() {
        for (byte[] b; (b = inbound.poll()) != null; ) Connection.decode(GameProtocols.SERVERBOUND, b).handle(this);
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.payload(), false, IPayloadContext.of(player, server::execute));
    }
}
