/*
 * On the server, detect gathers nether_portal blocks from loaded chunks in a box and resolves each
 * block to one registered opening through portalAt. Each opening with no outgoing link goes to
 * link, which scales its origin into the paired dimension, loads chunks there with the mod's
 * ticket and links the nearest opening through addLink, which also broadcasts each link. On the
 * client, the received payloads are only mirrored into the client PortalManager, portals first.
 */
package com.milelor.seamlessportals.portal;

import com.milelor.seamlessportals.SeamlessPortalsConstants;
import com.milelor.seamlessportals.chunk.SeamlessLoadingTicket;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Finds nether-portal openings on the server, registers and links them; on the client, registers the links sent. */
public final class PortalDetector {
    public static void handlePortalLinkFromServer(ModPayloads.PortalLinkPayload payload) {
        PortalManager cm = PortalManager.getClientInstance();
        cm.registerPortal(payload.source());
        cm.registerPortal(payload.destination());
        cm.registerLink(new PortalLink(payload.source(), payload.destination(), payload.ready()));
    }

    /** Server: registers the openings in the loaded chunks from block from to block to once, and links those without a link. */
    public static void detect(ServerLevel level, BlockPos from, BlockPos to) {
        // distinct removes repeats because portalAt returns the same registered object for every
        // block of one opening (PortalInfo keeps identity equals). For example, a 2-by-3 opening
        // gives six positions but one link attempt.
        portalBlocks(level, from, to, false).stream().map(pos -> portalAt(level, pos)).distinct()
                .filter(p -> PortalManager.getServerInstance().getLinkBySource(p.getDimension(), p.getOrigin()) == null).forEach(p -> link(level, p));
    }

    /** The nether_portal blocks in the chunks from block from to block to, loaded through the mod's ticket if load. */
    private static List<BlockPos> portalBlocks(ServerLevel level, BlockPos from, BlockPos to, boolean load) {
        List<BlockPos> found = new ArrayList<>();
        // >> 4 floors block coordinates to chunk coordinates, e.g. x=-1 is chunk -1 and x=31 is
        // chunk 1. from must hold the smaller x and z, or no chunk is scanned.
        for (int x = from.getX() >> 4; x <= to.getX() >> 4; x++) {
            for (int z = from.getZ() >> 4; z <= to.getZ() >> 4; z++) {
                if (load) SeamlessLoadingTicket.addTicketIfNotLoaded(level, new ChunkPos(x, z));
                else if (!level.hasChunk(x, z)) continue;
                level.getChunk(x, z).getBlocks().forEach((pos, state) -> {
                    if (state.is(Blocks.NETHER_PORTAL)) found.add(pos);
                });
            }
        }
        return found;
    }

    private static boolean isPortal(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.NETHER_PORTAL);
    }

    /** The opening holding pos; when not yet registered, walked to its lowest corner and registered. */
    private static PortalInfo portalAt(ServerLevel level, BlockPos pos) {
        return PortalManager.getServerInstance().getTracker(level.dimension()).getPortalAt(pos).orElseGet(() -> {
            int dx = isPortal(level, pos.offset(1, 0, 0)) || isPortal(level, pos.offset(-1, 0, 0)) ? 1 : 0, dz = 1 - dx, w = 1, h = 1;
            // The axis is x when either x neighbour is portal, so exactly one of dx and dz is 1.
            // The walk steps back along the axis, then down, to the lowest corner, then counts
            // width and height from there. E.g. starting at the top block with the largest x of a
            // 2-wide, 3-tall x opening, o ends at the bottom corner with w=2 and h=3.
            BlockPos o = pos;
            while (isPortal(level, o.offset(-dx, 0, -dz))) o = o.offset(-dx, 0, -dz);
            while (isPortal(level, o.below())) o = o.below();
            while (isPortal(level, o.offset(dx * w, 0, dz * w))) w++;
            while (isPortal(level, o.offset(0, h, 0))) h++;
            PortalInfo p = new PortalInfo(UUID.randomUUID(), level.dimension(), o, dx == 1 ? Direction.Axis.X : Direction.Axis.Z, w, h);
            // Registering at once lets later blocks of the same opening, still in detect's stream,
            // find this portal by position.
            PortalManager.getServerInstance().registerPortal(p);
            return p;
        });
    }

    /** Links src both ways to the opening nearest the matching place in the paired dimension (8 blocks across, 16 up or down). */
    private static void link(ServerLevel level, PortalInfo src) {
        boolean toNether = src.getDimension().equals(Level.OVERWORLD);
        if (!toNether && !src.getDimension().equals(Level.NETHER)) return;
        ServerLevel target = level.getServer().getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        // Overworld to nether divides x and z by 8 with >> 3, which floors, and nether to
        // overworld multiplies by 8; y is kept. E.g. overworld origin (100, 64, -20) becomes
        // nether (12, 64, -3).
        BlockPos o = src.getOrigin(), c = toNether ? new BlockPos(o.getX() >> 3, o.getY(), o.getZ() >> 3)
                : new BlockPos(o.getX() * 8, o.getY(), o.getZ() * 8);
        // The scan covers whole chunks, so the filter trims to 8 blocks on x and z and 16 on y.
        // min then takes the block closest to c. With none found, nothing is linked.
        portalBlocks(target, c.offset(-8, 0, -8), c.offset(8, 0, 8), true).stream()
                .filter(p -> Math.abs(p.getX() - c.getX()) <= 8 && Math.abs(p.getZ() - c.getZ()) <= 8 && Math.abs(p.getY() - c.getY()) <= 16)
                .min(Comparator.comparingDouble(p -> p.distSqr(c))).map(p -> portalAt(target, p)).ifPresent(dst -> {
                    // The forward link always replaces any earlier link from src. The reverse link
                    // is added only when dst has none yet, so a destination already linked
                    // elsewhere keeps its own link.
                    addLink(target, src, dst);
                    if (PortalManager.getServerInstance().getLinkBySource(dst.getDimension(), dst.getOrigin()) == null) addLink(target, dst, src);
                    SeamlessPortalsConstants.LOGGER.info("Linked portal {} in {} to {}", o, src.getDimension().identifier(), dst.getOrigin());
                });
    }

    private static void addLink(ServerLevel level, PortalInfo src, PortalInfo dst) {
        PortalManager.getServerInstance().registerLink(new PortalLink(src, dst, false));
        var payload = new ModPayloads.PortalLinkPayload(src, dst, false);
        level.getServer().getPlayerList().getPlayers().forEach(p -> PlatformHelper.getInstance().sendToClient(p, payload));
    }
}
