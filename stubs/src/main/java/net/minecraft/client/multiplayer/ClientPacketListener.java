// Stand-in for the client end of the connection: decodes what the server sent and handles it on the client tick.
package net.minecraft.client.multiplayer;

import java.util.*;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.*;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    public ServerGamePacketListenerImpl server;
    private final Queue<byte[]> inbound = new ArrayDeque<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        server.receive(Connection.encode(GameProtocols.SERVERBOUND, (Packet<Object>) packet));
    }

    public void receive(byte[] bytes) {
        inbound.add(bytes);
    }

    public void handleIncoming() {
        // Server packets wait here until the client tick, whereas in the game they arrive on the
        // network thread and most are handed over to the client thread.
        for (byte[] b; (b = inbound.poll()) != null; ) Connection.decode(GameProtocols.CLIENTBOUND, b).handle(this);
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.payload(), true, IPayloadContext.of(minecraft.player, minecraft::execute));
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        if (minecraft.level != null) {
            minecraft.level.setGameTime(packet.gameTime());
            minecraft.level.setDayTime(packet.dayTime());
        }
    }
}
