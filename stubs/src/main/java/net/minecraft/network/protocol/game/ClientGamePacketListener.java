// Stand-in for Minecraft's client-side packet listener interface.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public interface ClientGamePacketListener {
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);
}
