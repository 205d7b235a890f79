package com.milelor.seamlessportals.portal;

import com.milelor.seamlessportals.SeamlessPortalsConstants;
import com.milelor.seamlessportals.chunk.SeamlessLoadingTicket;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Finds nether-portal openings on the server, registers and links them; on the client, registers the links sent. */
public final class PortalDetector {

    /** Half-size of the area searched around the matching place in the paired dimension. */
    private static final int SEARCH_XZ = 8, SEARCH_Y = 16;

    private PortalDetector() {}

    /** Client: registers both portals of a link the server sent, and the link. */
    public static void handlePortalLinkFromServer(ModPayloads.PortalLinkPayload payload) {
        PortalManager cm = PortalManager.getClientInstance();
        cm.registerPortal(payload.source());
        cm.registerPortal(payload.destination());
        cm.registerLink(new PortalLink(payload.source(), payload.destination(), payload.ready()));
    }

    /** Server: registers the openings holding these nether_portal blocks once, and links those still without a link. */
    public static void detect(ServerLevel level, Collection<BlockPos> portalBlocks) {
        PortalManager pm = PortalManager.getServerInstance();
        Set<PortalInfo> found = new LinkedHashSet<>();
        for (BlockPos pos : portalBlocks) {
            found.add(pm.getTracker(level.dimension()).getPortalAt(pos).orElseGet(() -> register(level, pos)));
        }
        for (PortalInfo p : found) {
            if (pm.getLinkBySource(p.getDimension(), p.getOrigin()) == null) link(level.getServer(), p);
        }
    }

    private static boolean isPortal(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.NETHER_PORTAL);
    }

    /** Walks the opening holding pos to its lowest corner and registers it. */
    private static PortalInfo register(ServerLevel level, BlockPos pos) {
        Direction.Axis axis = isPortal(level, pos.offset(1, 0, 0)) || isPortal(level, pos.offset(-1, 0, 0))
                ? Direction.Axis.X : Direction.Axis.Z;
        int dx = axis == Direction.Axis.X ? 1 : 0, dz = 1 - dx;
        BlockPos o = pos;
        while (isPortal(level, o.offset(-dx, 0, -dz))) o = o.offset(-dx, 0, -dz);
        while (isPortal(level, o.below())) o = o.below();
        int w = 1, h = 1;
        while (isPortal(level, o.offset(dx * w, 0, dz * w))) w++;
        while (isPortal(level, o.offset(0, h, 0))) h++;
        PortalInfo p = new PortalInfo(UUID.randomUUID(), level.dimension(), o, axis, w, h);
        PortalManager.getServerInstance().registerPortal(p);
        return p;
    }

    /** Links src both ways to the opening nearest the matching place in the paired dimension, when there is one. */
    private static void link(MinecraftServer server, PortalInfo src) {
        boolean toNether = src.getDimension().equals(Level.OVERWORLD);
        if (!toNether && !src.getDimension().equals(Level.NETHER)) return;
        ServerLevel target = server.getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        BlockPos o = src.getOrigin();
        BlockPos c = toNether ? new BlockPos(Math.floorDiv(o.getX(), 8), o.getY(), Math.floorDiv(o.getZ(), 8))
                : new BlockPos(o.getX() * 8, o.getY(), o.getZ() * 8);
        BlockPos best = null;
        for (int cx = (c.getX() - SEARCH_XZ) >> 4; cx <= (c.getX() + SEARCH_XZ) >> 4; cx++) {
            for (int cz = (c.getZ() - SEARCH_XZ) >> 4; cz <= (c.getZ() + SEARCH_XZ) >> 4; cz++) {
                SeamlessLoadingTicket.addTicketIfNotLoaded(target, new ChunkPos(cx, cz));
                for (Map.Entry<BlockPos, BlockState> e : target.getChunk(cx, cz).getBlocks().entrySet()) {
                    BlockPos p = e.getKey();
                    if (e.getValue().is(Blocks.NETHER_PORTAL) && Math.abs(p.getX() - c.getX()) <= SEARCH_XZ
                            && Math.abs(p.getZ() - c.getZ()) <= SEARCH_XZ && Math.abs(p.getY() - c.getY()) <= SEARCH_Y
                            && (best == null || p.distSqr(c) < best.distSqr(c))) {
                        best = p;
                    }
                }
            }
        }
        if (best == null) return;
        BlockPos at = best;
        PortalManager pm = PortalManager.getServerInstance();
        PortalInfo dst = pm.getTracker(target.dimension()).getPortalAt(at).orElseGet(() -> register(target, at));
        PortalLink there = new PortalLink(src, dst, false);
        PortalLink back = pm.getLinkBySource(dst.getDimension(), dst.getOrigin()) == null ? new PortalLink(dst, src, false) : null;
        for (PortalLink l : back == null ? List.of(there) : List.of(there, back)) {
            pm.registerLink(l);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PlatformHelper.getInstance().sendToClient(player, new ModPayloads.PortalLinkPayload(l.getSource(), l.getDestination(), false));
            }
        }
        SeamlessPortalsConstants.LOGGER.info("Linked portal {} in {} to {} in {}", o, src.getDimension().identifier(),
                dst.getOrigin(), dst.getDimension().identifier());
    }
}
