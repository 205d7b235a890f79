// Stand-in for Minecraft's server-side packet listener interface.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public interface ServerGamePacketListener {
    void handleCustomPayload(ServerboundCustomPayloadPacket packet);
}
