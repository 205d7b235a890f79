// Stand-in for NeoForge's payload registry: each payload type's codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.*;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.*;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class NetworkRegistry {
    record Entry(StreamCodec codec, IPayloadHandler handler, boolean toClient) {}

    private static final Map<Identifier, Entry> ENTRIES = new HashMap<>();

    public static final StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> PAYLOAD_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.type().id().toString());
                entry(p.type().id()).codec.encode(buf, p);
            },
            buf -> (CustomPacketPayload) entry(Identifier.parse(buf.readUtf())).codec.decode(buf));

    static void register(CustomPacketPayload.Type<?> type, StreamCodec codec, IPayloadHandler handler, boolean toClient) {
        // Re-registering an id silently replaces it; NeoForge rejects duplicates.
        ENTRIES.put(type.id(), new Entry(codec, handler, toClient));
    }

    private static Entry entry(Identifier id) {
        Entry e = ENTRIES.get(id);
        if (e == null) throw new IllegalStateException("Unregistered payload " + id);
        return e;
    }

    public static void handle(CustomPacketPayload payload, boolean onClient, IPayloadContext context) {
        Entry e = entry(payload.type().id());
        if (e.toClient != onClient) throw new IllegalStateException("Payload " + payload.type().id() + " received on the wrong side");
        e.handler.handle(payload, context);
    }
}
