/*
 * Gives the mod one fixed NeoForge-backed helper that registers its payloads and sends them to one
 * player or to the server. INSTANCE is built when the interface initialises, and getInstance
 * always returns that same object.
 */
package com.milelor.seamlessportals.network;

import com.milelor.seamlessportals.neoforge.network.NeoForgePlatformHelper;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends the mod's payloads through the platform's network layer. */
public interface PlatformHelper {

    PlatformHelper INSTANCE = new NeoForgePlatformHelper();

    static PlatformHelper getInstance() {
        return INSTANCE;
    }

    void sendToClient(ServerPlayer player, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);

    void registerPayloads();
}
