/*
 * Defines each custom payload of the mod as a record with a type id and a codec built by
 * reflection from its components. codec writes each component through write, which picks the
 * buffer call by the value's runtime class. It reads them back through read, which picks by the
 * declared component class, then calls the canonical constructor with the values in order. Any
 * value that matches none of the listed types is treated as a PortalInfo and written as six
 * fields. A component of a new type needs write and read extended together.
 */
package com.milelor.seamlessportals.network;

import com.milelor.seamlessportals.portal.PortalInfo;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The mod's payloads; each codec writes every field and reads them back in the same order. */
public final class ModPayloads {

    private ModPayloads() {}

    /**
     * All ids share the neoportals namespace, so each payload needs its own path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neoportals", path));
    }

    /** Writes each record component in order, by its type, and reads them back into the record. */
    private static <T extends Record> StreamCodec<FriendlyByteBuf, T> codec(Class<T> type) {
        // Components come in declaration order, which is also the canonical constructor's
        // parameter order, so the types array both finds the constructor and orders the reads.
        RecordComponent[] parts = type.getRecordComponents();
        Class<?>[] types = Arrays.stream(parts).map(RecordComponent::getType).toArray(Class[]::new);
        return StreamCodec.of((buf, value) -> {
            try {
                // The accessor returns boxed values, which is why write tests Integer, Long and
                // the other wrapper types.
                for (RecordComponent part : parts) write(buf, part.getAccessor().invoke(value));
            } catch (ReflectiveOperationException e) {
                // Reflective failures are wrapped as unchecked exceptions so they can be thrown
                // from the codec's lambda.
                throw new IllegalStateException(e);
            }
        }, buf -> {
            Object[] args = new Object[types.length];
            // Reading in the same order as writing keeps the fields aligned; a mismatch would
            // shift every later field.
            for (int i = 0; i < types.length; i++) args[i] = read(buf, types[i]);
            try {
                return type.getDeclaredConstructor(types).newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void write(FriendlyByteBuf buf, Object v) {
        // Each branch goes by runtime class. Strings and byte arrays carry a length prefix, while
        // the number types use fixed widths: 4 bytes for int and float, 8 for long and double.
        if (v instanceof String s) buf.writeUtf(s);
        else if (v instanceof Integer i) buf.writeInt(i);
        else if (v instanceof Long l) buf.writeLong(l);
        else if (v instanceof Double d) buf.writeDouble(d);
        else if (v instanceof Float f) buf.writeFloat(f);
        else if (v instanceof Boolean b) buf.writeBoolean(b);
        else if (v instanceof byte[] a) buf.writeByteArray(a);
        else if (v instanceof UUID u) buf.writeUUID(u);
        else if (v instanceof BlockPos p) buf.writeBlockPos(p);
        else {
            // Every other value falls through to this cast; a type that is not a PortalInfo fails
            // here with a ClassCastException.
            PortalInfo p = (PortalInfo) v;
            buf.writeUUID(p.getPortalId());
            buf.writeUtf(p.getDimension().identifier().toString());
            buf.writeBlockPos(p.getOrigin());
            // The axis goes by ordinal and is read back by indexing Direction.Axis.values(), so
            // both sides must share that enum order.
            buf.writeInt(p.getAxis().ordinal());
            buf.writeInt(p.getWidth());
            buf.writeInt(p.getHeight());
        }
    }

    private static Object read(FriendlyByteBuf buf, Class<?> t) {
        if (t == String.class) return buf.readUtf();
        if (t == int.class) return buf.readInt();
        if (t == long.class) return buf.readLong();
        if (t == double.class) return buf.readDouble();
        if (t == float.class) return buf.readFloat();
        if (t == boolean.class) return buf.readBoolean();
        if (t == byte[].class) return buf.readByteArray();
        if (t == UUID.class) return buf.readUUID();
        if (t == BlockPos.class) return buf.readBlockPos();
        // Reads the fields in the order write wrote them: id, dimension, origin, axis, width,
        // height. Java evaluates arguments left to right, which keeps the buffer reads in that
        // order.
        return new PortalInfo(buf.readUUID(), ResourceKey.create(Registries.DIMENSION, Identifier.parse(buf.readUtf())),
                buf.readBlockPos(), Direction.Axis.values()[buf.readInt()], buf.readInt(), buf.readInt());
    }

    /**
     * Carries only a dimension id, written as one string.
     */
    public record PortalSyncPayload(String dimensionId) implements CustomPacketPayload {
        public static final Type<PortalSyncPayload> TYPE = id("portal_sync");
        public static final StreamCodec<FriendlyByteBuf, PortalSyncPayload> STREAM_CODEC = codec(PortalSyncPayload.class);
        @Override public Type<PortalSyncPayload> type() { return TYPE; }
    }

    /** A far-side chunk's blocks, encoded by SeamlessChunkDataSync. */
    public record RemoteChunkDataPayload(String dimensionId, int chunkX, int chunkZ, byte[] chunkData) implements CustomPacketPayload {
        /**
         * chunkData holds the count-then-entries layout that RemoteChunkManager.drainPending
         * reads, and the codec sends it with a length prefix.
         */
        public static final Type<RemoteChunkDataPayload> TYPE = id("remote_chunk_data");
        public static final StreamCodec<FriendlyByteBuf, RemoteChunkDataPayload> STREAM_CODEC = codec(RemoteChunkDataPayload.class);
        @Override public Type<RemoteChunkDataPayload> type() { return TYPE; }
    }

    /**
     * Sent when a player stops watching a chunk; the client drops both the queued copy and the
     * cached chunk.
     */
    public record RemoteChunkUnloadPayload(String dimensionId, int chunkX, int chunkZ) implements CustomPacketPayload {
        public static final Type<RemoteChunkUnloadPayload> TYPE = id("remote_chunk_unload");
        public static final StreamCodec<FriendlyByteBuf, RemoteChunkUnloadPayload> STREAM_CODEC = codec(RemoteChunkUnloadPayload.class);
        @Override public Type<RemoteChunkUnloadPayload> type() { return TYPE; }
    }

    /**
     * Each PortalInfo takes the fallback branch of write, and the ready flag follows as one
     * boolean.
     */
    public record PortalLinkPayload(PortalInfo source, PortalInfo destination, boolean ready) implements CustomPacketPayload {
        public static final Type<PortalLinkPayload> TYPE = id("portal_link");
        public static final StreamCodec<FriendlyByteBuf, PortalLinkPayload> STREAM_CODEC = codec(PortalLinkPayload.class);
        @Override public Type<PortalLinkPayload> type() { return TYPE; }
    }

    /** Where the server put the player after a seamless teleport. */
    public record ClientboundSeamlessMovePayload(String dimensionId, double x, double y, double z, float yRot) implements CustomPacketPayload {
        /**
         * Its dimension decides whether the client swaps levels before setting position and yaw.
         */
        public static final Type<ClientboundSeamlessMovePayload> TYPE = id("seamless_move");
        public static final StreamCodec<FriendlyByteBuf, ClientboundSeamlessMovePayload> STREAM_CODEC = codec(ClientboundSeamlessMovePayload.class);
        @Override public Type<ClientboundSeamlessMovePayload> type() { return TYPE; }
    }

    /**
     * packedPos comes from BlockPos.asLong and is unpacked with BlockPos.of; the state id comes
     * from Block.getId.
     */
    public record RemoteBlockUpdatePayload(String dimensionId, long packedPos, int blockStateId) implements CustomPacketPayload {
        public static final Type<RemoteBlockUpdatePayload> TYPE = id("remote_block_update");
        public static final StreamCodec<FriendlyByteBuf, RemoteBlockUpdatePayload> STREAM_CODEC = codec(RemoteBlockUpdatePayload.class);
        @Override public Type<RemoteBlockUpdatePayload> type() { return TYPE; }
    }

    /**
     * Carries the type as a string for EntityType.byString, plus the starting position and yaw, so
     * no move payload is sent with it.
     */
    public record RemoteEntityAddPayload(String dimensionId, int entityId, String entityType, double x, double y, double z, float yRot)
            implements CustomPacketPayload {
        public static final Type<RemoteEntityAddPayload> TYPE = id("remote_entity_add");
        public static final StreamCodec<FriendlyByteBuf, RemoteEntityAddPayload> STREAM_CODEC = codec(RemoteEntityAddPayload.class);
        @Override public Type<RemoteEntityAddPayload> type() { return TYPE; }
    }

    /**
     * Compared by record equality from one tick to the next, so any change in position or yaw
     * resends it.
     */
    public record RemoteEntityMovePayload(String dimensionId, int entityId, double x, double y, double z, float yRot) implements CustomPacketPayload {
        public static final Type<RemoteEntityMovePayload> TYPE = id("remote_entity_move");
        public static final StreamCodec<FriendlyByteBuf, RemoteEntityMovePayload> STREAM_CODEC = codec(RemoteEntityMovePayload.class);
        @Override public Type<RemoteEntityMovePayload> type() { return TYPE; }
    }

    /**
     * Built every tick for each near entity, but sent only once the entity leaves range.
     */
    public record RemoteEntityRemovePayload(String dimensionId, int entityId) implements CustomPacketPayload {
        public static final Type<RemoteEntityRemovePayload> TYPE = id("remote_entity_remove");
        public static final StreamCodec<FriendlyByteBuf, RemoteEntityRemovePayload> STREAM_CODEC = codec(RemoteEntityRemovePayload.class);
        @Override public Type<RemoteEntityRemovePayload> type() { return TYPE; }
    }

    /** The entity's synced data: its custom name, empty for none. */
    public record RemoteEntityDataPayload(String dimensionId, int entityId, String customName) implements CustomPacketPayload {
        /**
         * Resent only when the name string differs from the previous tick's.
         */
        public static final Type<RemoteEntityDataPayload> TYPE = id("remote_entity_data");
        public static final StreamCodec<FriendlyByteBuf, RemoteEntityDataPayload> STREAM_CODEC = codec(RemoteEntityDataPayload.class);
        @Override public Type<RemoteEntityDataPayload> type() { return TYPE; }
    }

    /** The entity's equipment: the item id in its main hand. */
    public record RemoteEntityEquipmentPayload(String dimensionId, int entityId, String mainHandItem) implements CustomPacketPayload {
        /**
         * Resent only when its value differs from the previous tick's record.
         */
        public static final Type<RemoteEntityEquipmentPayload> TYPE = id("remote_entity_equipment");
        public static final StreamCodec<FriendlyByteBuf, RemoteEntityEquipmentPayload> STREAM_CODEC = codec(RemoteEntityEquipmentPayload.class);
        @Override public Type<RemoteEntityEquipmentPayload> type() { return TYPE; }
    }

    /**
     * Identifies a portal by dimension and origin block rather than by id.
     */
    public record PortalUnregisterPayload(String dimensionId, BlockPos origin) implements CustomPacketPayload {
        public static final Type<PortalUnregisterPayload> TYPE = id("portal_unregister");
        public static final StreamCodec<FriendlyByteBuf, PortalUnregisterPayload> STREAM_CODEC = codec(PortalUnregisterPayload.class);
        @Override public Type<PortalUnregisterPayload> type() { return TYPE; }
    }

    /**
     * Keyed by the source's dimension and origin, as SeamlessLinkReadinessTracker builds it.
     */
    public record LinkReadinessPayload(String srcDimensionId, BlockPos srcOrigin, boolean ready) implements CustomPacketPayload {
        public static final Type<LinkReadinessPayload> TYPE = id("link_readiness");
        public static final StreamCodec<FriendlyByteBuf, LinkReadinessPayload> STREAM_CODEC = codec(LinkReadinessPayload.class);
        @Override public Type<LinkReadinessPayload> type() { return TYPE; }
    }

    /**
     * Holds only a portal UUID.
     */
    public record PortalTeleportPayload(UUID portalId) implements CustomPacketPayload {
        public static final Type<PortalTeleportPayload> TYPE = id("portal_teleport");
        public static final StreamCodec<FriendlyByteBuf, PortalTeleportPayload> STREAM_CODEC = codec(PortalTeleportPayload.class);
        @Override public Type<PortalTeleportPayload> type() { return TYPE; }
    }

    /**
     * Like PortalSyncPayload, this carries only a dimension id.
     */
    public record RequestPortalDataPayload(String dimensionId) implements CustomPacketPayload {
        public static final Type<RequestPortalDataPayload> TYPE = id("request_portal_data");
        public static final StreamCodec<FriendlyByteBuf, RequestPortalDataPayload> STREAM_CODEC = codec(RequestPortalDataPayload.class);
        @Override public Type<RequestPortalDataPayload> type() { return TYPE; }
    }

    /**
     * SeamlessServerTeleport matches this id against link source ids and checks the player's
     * position before acting.
     */
    public record ClientPortalCrossingPayload(UUID portalId) implements CustomPacketPayload {
        public static final Type<ClientPortalCrossingPayload> TYPE = id("client_portal_crossing");
        public static final StreamCodec<FriendlyByteBuf, ClientPortalCrossingPayload> STREAM_CODEC = codec(ClientPortalCrossingPayload.class);
        @Override public Type<ClientPortalCrossingPayload> type() { return TYPE; }
    }
}
