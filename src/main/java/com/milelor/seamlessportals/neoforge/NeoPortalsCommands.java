/*
 * Builds the server-side /neoportals command tree and answers each subcommand by reading shared
 * portal state, mostly from the PortalManager server instance. The listing commands only read that
 * state, format it into one colour-coded chat message and return a count as the command result.
 * The breaknearby subcommand changes the world. It clears portal blocks around the calling player
 * and also at each linked destination. It sends unregister packets to every online player and
 * removes both portals from the manager. The helpers at the end turn mod-detection flags and
 * dimension keys into short display text.
 */
package com.milelor.seamlessportals.neoforge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.milelor.seamlessportals.SeamlessPortalsConstants;
import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.chunk.SeamlessLoadingTicket;
import com.milelor.seamlessportals.compat.ModCompat;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.portal.PortalInfo;
import com.milelor.seamlessportals.portal.PortalLink;
import com.milelor.seamlessportals.portal.PortalManager;
import com.milelor.seamlessportals.portal.PortalTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers NeoPortals-specific diagnostic commands: {@code /neoportals}.
 * <p>
 * Subcommands:
 * <ul>
 *   <li>{@code status} — overview of all registered portals and links</li>
 *   <li>{@code portals} — list all portals in the overworld, nether and end</li>
 *   <li>{@code links} — list all active portal links</li>
 *   <li>{@code chunks} — remote chunk cache statistics</li>
 *   <li>{@code compat} — detected mod compatibility info</li>
 *   <li>{@code reload} — report the number of portals tracked in the player's dimension</li>
 *   <li>{@code breaknearby [radius]} — break and unregister portals near the player</li>
 * </ul>
 */
public final class NeoPortalsCommands {

    private NeoPortalsCommands() {}

    /**
     * Only breaknearby is gated, at permission level 2, and every other subcommand can be run by
     * any source. Brigadier rejects a radius outside 1 to 256 before the handler runs, and running
     * the command with no radius uses 64.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("neoportals")
                        .then(Commands.literal("status")
                                .executes(NeoPortalsCommands::status))
                        .then(Commands.literal("portals")
                                .executes(NeoPortalsCommands::portals))
                        .then(Commands.literal("links")
                                .executes(NeoPortalsCommands::links))
                        .then(Commands.literal("chunks")
                                .executes(NeoPortalsCommands::chunks))
                        .then(Commands.literal("compat")
                                .executes(NeoPortalsCommands::compat))
                        .then(Commands.literal("reload")
                                .executes(NeoPortalsCommands::reload))
                        .then(Commands.literal("breaknearby")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> breakNearby(ctx, 64))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 256))
                                        .executes(ctx -> breakNearby(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
        );
    }

    // ========== Subcommand implementations ==========

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Counts links from one snapshot, so the totals agree with each other. For example, 5
        // links with 3 ready print as 3 ready and 2 pending.
        PortalManager pm = PortalManager.getServerInstance();
        Collection<PortalLink> allLinks = pm.getAllLinksSnapshot();
        int linkCount = allLinks.size();
        long readyCount = allLinks.stream().filter(PortalLink::isLinkReady).count();

        // Count portals across all known dimensions
        int totalPortals = 0;
        // Only the three vanilla dimensions are summed, so portals tracked in any other dimension
        // are left out of this total.
        for (ResourceKey<Level> dim : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            totalPortals += pm.getTracker(dim).getPortalCount();
        }
        // The lambda passed to sendSuccess can only capture effectively final locals, and
        // totalPortals is reassigned in the loop, so its value is copied here first.
        final int portalCount = totalPortals;

        ctx.getSource().sendSuccess(() -> Component.literal(
                "§6=== NeoPortals Status ===\n" +
                "§7Portals: §f" + portalCount + "\n" +
                "§7Links: §f" + linkCount + " (§a" + readyCount + " ready§f, §c" + (linkCount - readyCount) + " pending§f)\n" +
                "§7Compat mods: §f" + compatSummary()
        ), false);
        // The command result is always 1, whatever the counts are.
        return 1;
    }

    /**
     * Returns the number of portals listed, which is 0 when nothing is registered in the three
     * vanilla dimensions.
     */
    private static int portals(CommandContext<CommandSourceStack> ctx) {
        PortalManager pm = PortalManager.getServerInstance();
        StringBuilder sb = new StringBuilder("§6=== Registered Portals ===\n");
        int total = 0;

        for (ResourceKey<Level> dim : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            PortalTracker tracker = pm.getTracker(dim);
            // A range of Double.MAX_VALUE around the world origin is used so that every tracked
            // portal in the dimension falls inside it.
            List<PortalInfo> list = tracker.getPortalsInRange(BlockPos.ZERO, Double.MAX_VALUE);
            if (list.isEmpty()) continue;

            sb.append("§e").append(dim.identifier()).append(":\n");
            for (PortalInfo p : list) {
                BlockPos o = p.getOrigin();
                // Each line shows axis, width by height, origin, and only the first eight
                // characters of the portal id's string form.
                sb.append("  §7").append(p.getAxis())
                        .append(" ").append(p.getWidth()).append("x").append(p.getHeight())
                        .append(" at §f(").append(o.getX()).append(", ").append(o.getY()).append(", ").append(o.getZ()).append(")")
                        .append(" §8[").append(p.getPortalId().toString().substring(0, 8)).append("]\n");
                total++;
            }
        }

        // Dimensions with no portals are skipped without a heading, so this note only appears when
        // all three are empty.
        if (total == 0) sb.append("§7No portals registered.");
        String result = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(result), false);
        return total;
    }

    private static int links(CommandContext<CommandSourceStack> ctx) {
        PortalManager pm = PortalManager.getServerInstance();
        Collection<PortalLink> allLinks = pm.getAllLinksSnapshot();

        StringBuilder sb = new StringBuilder("§6=== Portal Links ===\n");
        // Each link is listed from source to destination with its readiness, and vanilla
        // dimensions are shown by the short names from dimShort.
        if (allLinks.isEmpty()) {
            sb.append("§7No active links.");
        } else {
            for (PortalLink link : allLinks) {
                PortalInfo src = link.getSource();
                PortalInfo dst = link.getDestination();
                String ready = link.isLinkReady() ? "§aREADY" : "§cPENDING";
                sb.append("  ").append(ready)
                        .append(" §7").append(dimShort(src.getDimension()))
                        .append(" (").append(src.getOrigin().getX()).append(",").append(src.getOrigin().getY()).append(",").append(src.getOrigin().getZ()).append(")")
                        .append(" §8-> §7").append(dimShort(dst.getDimension()))
                        .append(" (").append(dst.getOrigin().getX()).append(",").append(dst.getOrigin().getY()).append(",").append(dst.getOrigin().getZ()).append(")\n");
            }
        }

        String result = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(result), false);
        // The result is the link count, so an empty snapshot returns 0.
        return allLinks.size();
    }

    private static int chunks(CommandContext<CommandSourceStack> ctx) {
        // Formatting of the statistics is left entirely to RemoteChunkManager, and this command
        // only adds a heading.
        String stats = RemoteChunkManager.getDebugStats();
        ctx.getSource().sendSuccess(() -> Component.literal("§6=== Remote Chunk Cache ===\n§7" + stats), false);
        return 1;
    }

    private static int compat(CommandContext<CommandSourceStack> ctx) {
        StringBuilder sb = new StringBuilder("§6=== Mod Compatibility ===\n");
        // Every known mod gets a line whether or not it is loaded, and the description is shown
        // only when the mod is present.
        appendCompat(sb, "Sodium", ModCompat.isSodiumLoaded(), "Render pipeline compat");
        appendCompat(sb, "Entity Culling", ModCompat.isEntityCullingLoaded(), "Culling disabled during portal render");
        appendCompat(sb, "Iris/Oculus", ModCompat.isIrisLoaded(), "Clip plane shader compat");
        appendCompat(sb, "Create", ModCompat.isCreateLoaded(), "Contraption awareness");
        appendCompat(sb, "Xaero's Minimap", ModCompat.isXaerosMinimapLoaded(), "Map display compat");
        appendCompat(sb, "Distant Horizons", ModCompat.isDistantHorizonsLoaded(), "LOD render-through");

        String result = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(result), false);
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // getPlayer returns null when the source is not a player, such as the console or a command
        // block, so the command stops here with result 0.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Must be run by a player."));
            return 0;
        }

        PortalManager pm = PortalManager.getServerInstance();
        ResourceKey<Level> dim = player.level().dimension();
        PortalTracker tracker = pm.getTracker(dim);
        int before = tracker.getPortalCount();

        // Only reports the current state; no re-scan is triggered here.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "§aForcing portal re-scan for " + dim.identifier() + " (" + before + " portals tracked)"
        ), true);

        // Passing true to sendSuccess above lets the message be broadcast to operators and logged,
        // unlike the false used by the listing commands.
        return 1;
    }

    /**
     * Breaks all portal blocks within {@code radius} blocks of the player,
     * unregisters them from the portal tracker, and cleans up linked destinations.
     */
    private static int breakNearby(CommandContext<CommandSourceStack> ctx, int radius) {
        // Like reload, this needs a player, because the search centre and the dimension both come
        // from that player.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        ResourceKey<Level> dim = level.dimension();
        BlockPos playerPos = player.blockPosition();

        // 1. Find all tracked portals within radius
        PortalManager pm = PortalManager.getServerInstance();
        PortalTracker tracker = pm.getTracker(dim);
        // The search is limited to the player's current dimension and uses the player's block
        // position as its centre.
        List<PortalInfo> nearby = tracker.getPortalsInRange(playerPos, radius);

        // When nothing is found the result is 0 and no blocks, packets or tracker state are
        // touched.
        if (nearby.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§7No portals found within " + radius + " blocks."), false);
            return 0;
        }

        int portalsRemoved = 0;
        int blocksRemoved = 0;

        // The loop walks a copy of the list, so it does not depend on whether unregisterPortal
        // changes the list the tracker returned.
        for (PortalInfo portal : new ArrayList<>(nearby)) {
            // 2. Break all nether portal blocks in the frame
            BlockPos origin = portal.getOrigin();
            int w = portal.getWidth();
            int h = portal.getHeight();
            for (int dx = 0; dx < w; dx++) {
                for (int dy = 0; dy < h; dy++) {
                    BlockPos blockPos;
                    // An X-axis portal extends along x, and any other axis extends along z. For
                    // example, a 2x3 Z-axis portal at (10,64,5) covers z 5 to 6 and y 64 to 66.
                    if (portal.getAxis() == Direction.Axis.X) {
                        blockPos = origin.offset(dx, dy, 0);
                    } else {
                        blockPos = origin.offset(0, dy, dx);
                    }
                    // Only cells that still hold a nether portal block are cleared and counted, so
                    // blocksRemoved can be smaller than width times height.
                    if (level.getBlockState(blockPos).is(Blocks.NETHER_PORTAL)) {
                        // Flag 3 sends the change to clients and also gives neighbouring blocks an
                        // update.
                        level.setBlock(blockPos, Blocks.AIR.defaultBlockState(), 3);
                        blocksRemoved++;
                    }
                }
            }

            // 3. Unregister from portal tracker
            // Find linked destination before unregistering
            PortalInfo linkedDest = null;
            Optional<PortalLink> linkOpt = pm.getLinkAt(dim, portal.getOrigin());
            if (linkOpt.isPresent()) {
                linkedDest = linkOpt.get().getDestination();
            }

            // Send unregister packet to clients before removing from tracker
            ModPayloads.PortalUnregisterPayload unregPayload =
                    new ModPayloads.PortalUnregisterPayload(
                            dim.identifier().toString(), portal.getOrigin());
            // The packet goes to every player on the server, not only to players in this
            // dimension.
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                PlatformHelper.getInstance().sendToClient(p, unregPayload);
            }

            // The link was already read above, so unregistering here does not lose track of the
            // destination.
            pm.unregisterPortal(portal);

            // 4. Clean up linked portal (break blocks + unregister)
            if (linkedDest != null) {
                ServerLevel destLevel =
                        level.getServer().getLevel(linkedDest.getDimension());
                // getLevel can return null for the destination dimension. In that case its blocks
                // are left in place, but the portal is still unregistered and clients are still
                // told.
                if (destLevel != null) {
                    // Make sure the destination chunk is loaded before touching its blocks
                    ChunkPos destChunk =
                            ChunkPos.containing(linkedDest.getOrigin());
                    // Only the chunk containing the destination origin is requested before the
                    // destination blocks are read and changed.
                    SeamlessLoadingTicket.addTicketIfNotLoaded(
                            destLevel, destChunk);

                    // Break linked portal blocks
                    for (int ddx = 0; ddx < linkedDest.getWidth(); ddx++) {
                        for (int ddy = 0; ddy < linkedDest.getHeight(); ddy++) {
                            BlockPos bp;
                            if (linkedDest.getAxis() == Direction.Axis.X) {
                                bp = linkedDest.getOrigin().offset(ddx, ddy, 0);
                            } else {
                                bp = linkedDest.getOrigin().offset(0, ddy, ddx);
                            }
                            // These blocks add to the same blocksRemoved total as the source
                            // blocks, but the destination portal is not added to portalsRemoved.
                            if (destLevel.getBlockState(bp).is(Blocks.NETHER_PORTAL)) {
                                // Flag 18 = send to clients, no neighbor updates
                                destLevel.setBlock(bp, Blocks.AIR.defaultBlockState(), 18);
                                blocksRemoved++;
                            }
                        }
                    }
                }

                // Unregister linked portal
                String destDimId = linkedDest.getDimension().identifier().toString();
                // A new payload is created for each player, with the destination dimension id and
                // origin, not the source's.
                for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                    PlatformHelper.getInstance().sendToClient(p,
                            new ModPayloads.PortalUnregisterPayload(
                                    destDimId, linkedDest.getOrigin()));
                }
                pm.unregisterPortal(linkedDest);
            }

            // This counts only portals found near the player, one per loop pass, whatever happened
            // at the linked end.
            portalsRemoved++;
        }

        // The counters are reassigned in the loop, so final copies are made for the message
        // lambda.
        final int removedPortals = portalsRemoved;
        final int removedBlocks = blocksRemoved;
        ctx.getSource().sendSuccess(() -> Component.literal(
                "§aBroke " + removedPortals + " portal(s) (" + removedBlocks + " blocks) within " + radius + " blocks."
        ), true);

        // The server log records the same totals together with the search centre and dimension.
        SeamlessPortalsConstants.LOGGER.info(
                "[NEOPORTALS CMD] breaknearby: removed {} portals ({} blocks) within {} of {} in {}",
                removedPortals, removedBlocks, radius, playerPos, dim.identifier());

        // The command result is the number of nearby portals handled, so it is at least 1 on this
        // path.
        return portalsRemoved;
    }

    // ========== Helpers ==========

    private static void appendCompat(StringBuilder sb, String name, boolean loaded, String desc) {
        // A loaded mod gets a green tick and its description, and a missing one gets a grey cross
        // and "(not loaded)".
        if (loaded) {
            sb.append("  §a✔ ").append(name).append(" §8— ").append(desc).append("\n");
        } else {
            sb.append("  §8✘ ").append(name).append(" (not loaded)\n");
        }
    }

    /**
     * Collects the loaded mods as space-separated names, and trim drops the trailing space. For
     * example, Sodium and Iris give "Sodium Iris", and no mods gives "none".
     */
    private static String compatSummary() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        if (ModCompat.isSodiumLoaded()) { count++; sb.append("Sodium "); }
        if (ModCompat.isEntityCullingLoaded()) { count++; sb.append("EntityCulling "); }
        if (ModCompat.isIrisLoaded()) { count++; sb.append("Iris "); }
        if (ModCompat.isCreateLoaded()) { count++; sb.append("Create "); }
        if (ModCompat.isXaerosMinimapLoaded()) { count++; sb.append("Xaero's "); }
        if (ModCompat.isDistantHorizonsLoaded()) { count++; sb.append("DH "); }
        return count == 0 ? "none" : sb.toString().trim();
    }

    /**
     * The three vanilla ids map to short names, and any other dimension id is returned in full.
     */
    private static String dimShort(ResourceKey<Level> dim) {
        String id = dim.identifier().toString();
        return switch (id) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> id;
        };
    }
}
