/*
 * Drives the whole mod through the host: commands typed as the player or the console, server
 * ticks, and payloads sent either way. After each step it checks server state, the client's portal
 * registry and the client's cached copies of the far dimension. The client PortalManager, the
 * cached-level map and a tick-slowing listener are static and outlive each server, so clear() and
 * the try/finally around slow keep them from leaking between tests. Most scenarios start from
 * pair(), and many expected numbers are derived from its fixed coordinates.
 */
package neoportals;

import static org.junit.jupiter.api.Assertions.*;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.config.SeamlessPortalsConfig;
import com.milelor.seamlessportals.network.*;
import com.milelor.seamlessportals.network.ModPayloads.*;
import com.milelor.seamlessportals.portal.*;

import host.Host;

import java.nio.file.*;
import java.util.*;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction.Axis;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;
import velretix.imm_ptl.core.render.context_management.RenderStates;

class PortalsTest extends HostTest {
    /**
     * OW and NE are the origins, the minimum corners, of the two openings pair() fills: x 8 in the
     * overworld and x 1 in the nether.
     */
    static final BlockPos OW = new BlockPos(8, 64, 0), NE = new BlockPos(1, 64, 0);
    /**
     * The client-side manager, fetched once for the whole class; its portals survive server
     * restarts, hence clear().
     */
    static final PortalManager CM = PortalManager.getClientInstance();
    /**
     * IN prefixes a command so that it runs in the nether; NONE is the status text for an empty
     * registry.
     */
    static final String IN = "/execute in minecraft:the_nether run ", NONE = "Portals: §f0\n§7Links: §f0";
    /**
     * Volatile so the tick listener sees each change even if server ticks run on another thread.
     */
    static volatile boolean slow;

    static {
        // Registered once per class load and never removed, the listener does nothing unless slow
        // is set. Then each server tick spins for 60,000,000 ns, which is 60 ms and longer than
        // the 50 ms of a 20-per-second tick, so the server falls behind.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            for (long t = System.nanoTime(); slow && System.nanoTime() - t < 60_000_000; ) Thread.onSpinWait();
        });
    }

    /** The client's registry and cached levels outlive servers: empty them. */
    @BeforeEach
    void clear() {
        // Runs after HostTest.startHost, because JUnit calls a superclass's @BeforeEach first; a
        // range of 1e9 around OW reaches every tracked portal.
        for (var d : List.of(Level.OVERWORLD, Level.NETHER)) CM.getTracker(d).getPortalsInRange(OW, 1e9).forEach(CM::unregisterPortal);
        // Once the cached levels are dropped, far() and the renderer lookups only see levels this
        // test created.
        RemoteChunkManager.cachedWorlds().clear();
    }

    /** Linked 2x3 openings at OW and NE, the player beside the first. */
    void pair() {
        // Fills x 8..9 and y 64..66 at z 0, giving a 2-wide, 3-tall opening along X whose origin
        // is OW.
        run("/fill 8 64 0 9 66 0 nether_portal");
        // The matching nether opening at x 1..2, origin NE.
        run(IN + "fill 1 64 0 2 66 0 nether_portal");
        // Puts the player three blocks off the opening along z, outside it.
        run("/tp 8 64 3");
        // One tick is enough for detection and linking: the status check right after pair() reads
        // both links ready.
        Host.tick(1);
    }

    static void toClient(CustomPacketPayload... payloads) {
        // Every payload is sent before the single tick, and callers assert on client state right
        // after that tick.
        for (var p : payloads) PlatformHelper.getInstance().sendToClient(Host.player, p);
        Host.tick(1);
    }

    static Level nether() {
        return Host.server.getLevel(Level.NETHER);
    }

    static ClientLevel far() {
        // Throws a NullPointerException when no nether level is cached, because get returns null.
        return RemoteChunkManager.cachedWorlds().get(Level.NETHER).level();
    }

    Entity pig(int x) {
        String r = run("/summon pig " + x + " 64 0");
        // Treats everything after the first '#' of the summon reply as the entity id, so the reply
        // must end with that number.
        return Host.server.overworld().getEntity(Integer.parseInt(r.substring(r.indexOf('#') + 1)));
    }

    @Test
    void detectsOpeningsAndLinksThemBothWaysOnTicks() {
        var pm = PortalManager.getServerInstance();
        run("/fill 8 64 0 9 66 0 nether_portal");
        Host.tick(1);
        // A lone opening with no counterpart gets no link.
        assertTrue(pm.getAllLinksSnapshot().isEmpty());
        // x is fixed at 1, y runs 60..63 and z runs 3..5, so the opening lies along Z, 3 wide and
        // 4 tall, with origin (1, 60, 3).
        run(IN + "fill 1 60 3 1 63 5 nether_portal");
        Host.tick(20);
        // Looked up by the opposite corners, (9, 66, 0) and (1, 63, 5), to show that any block of
        // an opening finds it.
        PortalInfo ow = pm.getTracker(Level.OVERWORLD).getPortalAt(new BlockPos(9, 66, 0)).orElseThrow(),
                ne = pm.getTracker(Level.NETHER).getPortalAt(new BlockPos(1, 63, 5)).orElseThrow();
        assertEquals(List.of(OW, Axis.X, 2, 3, new BlockPos(1, 60, 3), Axis.Z, 3, 4), List.of(ow.getOrigin(), ow.getAxis(),
                ow.getWidth(), ow.getHeight(), ne.getOrigin(), ne.getAxis(), ne.getWidth(), ne.getHeight()));
        // assertSame: each link points at the very PortalInfo the other dimension's tracker holds,
        // with one link per direction.
        assertSame(ne, pm.getLinkBySource(Level.OVERWORLD, OW).getDestination());
        assertSame(ow, pm.getLinkBySource(Level.NETHER, ne.getOrigin()).getDestination());
    }

    @Test
    void commandsAndServerStop() {
        // The expected text calls getDebugStats before the command runs, so the stats must read
        // the same before and after it.
        assertEquals("§6=== Remote Chunk Cache ===\n§7" + RemoteChunkManager.getDebugStats(), run("/neoportals chunks"));
        // The console (asPlayer false) is refused.
        assertEquals("Must be run by a player.", run("/neoportals reload", false));
        pair();
        // Two portals and two links, one for each direction, and both are ready after pair()'s
        // single tick.
        assertTrue(run("/neoportals status").contains("Portals: §f2\n§7Links: §f2 (§a2 ready§f, §c0 pending§f)"));
        assertTrue(run("/neoportals portals").contains("minecraft:the_nether:\n  §7X 2x3 at §f(1, 64, 0)"));
        assertTrue(run("/neoportals links").contains("overworld (8,64,0) §8-> §7nether (1,64,0)"));
        // reload works on the player's dimension, the overworld, which holds one of the two
        // portals.
        assertEquals("§aForcing portal re-scan for minecraft:overworld (1 portals tracked)", run("/neoportals reload"));
        // The server-side registry does not survive a restart, unlike the client one that clear()
        // has to empty.
        Host.stopServer();
        Host.startServer();
        assertTrue(run("/neoportals status").contains(NONE));
    }

    @Test
    void breakNearbyBreaksBothSidesAndUnregistersThem() {
        pair();
        // At level 1 the subcommand is hidden entirely, so the reply is the unknown-command text
        // rather than a permission message.
        Host.player.permissionLevel = 1;
        assertEquals("Unknown or incomplete command: neoportals breaknearby", run("/neoportals breaknearby"));
        Host.player.permissionLevel = 2;
        assertEquals("Must be run by a player.", run("/neoportals breaknearby", false));
        // The nearest portal block, (8, 64, 0), is three blocks from the player at (8, 64, 3),
        // which is outside radius 2.
        assertEquals("§7No portals found within 2 blocks.", run("/neoportals breaknearby 2"));
        // Without an argument the radius is 64; one portal is counted, while its 12 blocks are the
        // two 2x3 sides, 6 + 6.
        assertEquals("§aBroke 1 portal(s) (12 blocks) within 64 blocks.", run("/neoportals breaknearby"));
        // OW is the bottom corner on one side; NE + (1, 2, 0) = (2, 66, 0) is the top corner on
        // the other.
        assertTrue(Host.server.overworld().getBlockState(OW).isAir() && nether().getBlockState(NE.offset(1, 2, 0)).isAir());
        // The server registry is empty at once.
        assertTrue(run("/neoportals status").contains(NONE));
        // The client only loses the link after a tick.
        Host.tick(1);
        assertTrue(CM.getAllLinksSnapshot().isEmpty());
    }

    @Test
    void settingsFileTurnsSeamlessOffAndVanillaPortalsOn(@TempDir Path dir) throws Exception {
        // An opening at x 200 with no nether counterpart, so no link exists for it.
        run("/fill 200 64 0 201 66 0 nether_portal");
        var pig = pig(200);
        Host.tick(2);
        // With the default settings, a pig standing in an unlinked opening stays where it is for
        // two ticks.
        assertSame(Host.server.overworld(), pig.level());
        // Loads a file with both keys false; in the tick that follows, the pig crosses by the
        // vanilla route.
        var off = SeamlessPortalsConfig.load(Files.writeString(dir.resolve("p"), "seamlessTeleportation=false\nvoxyLodsInPortalViews=false"));
        Host.tick(1);
        // A path that does not exist yields the defaults, with both settings on; it is loaded only
        // after the crossing tick.
        var on = SeamlessPortalsConfig.load(dir.resolve("absent"));
        assertFalse(off.isSeamlessTeleportation() || off.voxyLodsInPortalViews || !on.isSeamlessTeleportation() || !on.voxyLodsInPortalViews);
        // The pig stood at x 200.5, so the 8:1 vanilla scale puts it at 200.5 / 8 = 25.0625 in the
        // nether.
        assertEquals(List.of(Level.NETHER, 200.5 / 8), List.of(pig.level().dimension(), pig.getX()));
    }

    @Test
    void everyCodecRoundTripsEveryField() {
        var u = UUID.randomUUID();
        // The values include negatives, fractions, a byte array and a wrapped vanilla packet, so
        // signs, decimals and nested encoding all get exercised.
        for (var v : List.of(new PortalSyncPayload("a"), new RemoteChunkDataPayload("b", -3, 4, new byte[] {1, 2}),
                new RemoteChunkUnloadPayload("c", 5, -6), new PortalLinkPayload(new PortalInfo(u, Level.OVERWORLD, OW, Axis.Z, 3, 4),
                new PortalInfo(u, Level.NETHER, NE, Axis.X, 2, 5), true),
                new ClientboundSeamlessMovePayload("d", 1.5, -2.5, 3.5, 45f), new RemoteBlockUpdatePayload("e", 8L, 7),
                new RemoteEntityAddPayload("f", 11, "pig", 1.5, 2.5, 3.5, 90f), new RemoteEntityMovePayload("g", 12, 4.5, 5.5, 6.5, -30f),
                new RemoteEntityRemovePayload("h", 13), new RemoteEntityDataPayload("i", 14, "Bob"),
                new RemoteEntityEquipmentPayload("j", 15, "sword"), new PortalUnregisterPayload("k", OW),
                new LinkReadinessPayload("l", NE, true), new PortalTeleportPayload(u), new RequestPortalDataPayload("m"),
                new ClientPortalCrossingPayload(u), new SeamlessPacketRedirection.Payload("n", new ClientboundSetTimePacket(100, 200)))) {
            // PAYLOAD_CODEC writes the type id ahead of each body, so every payload type here must
            // already be registered, or encoding throws.
            byte[] b = Connection.encode(NetworkRegistry.PAYLOAD_CODEC, v);
            // Compares the bytes of the first encoding with those of the re-encoded decoded value,
            // which needs no equals on payloads, some of which hold arrays.
            assertArrayEquals(b, Connection.encode(NetworkRegistry.PAYLOAD_CODEC, Connection.decode(NetworkRegistry.PAYLOAD_CODEC, b)));
        }
    }

    @Test
    void requestAnswersWithThatDimensionsLinksAndUnknownOriginsAreIgnored() {
        pair();
        // Empties the client registry and cache while the server keeps both links, so only answers
        // to the requests below can fill it again.
        clear();
        // A dimension id that names no level gets no answer.
        PlatformHelper.getInstance().sendToServer(new RequestPortalDataPayload("x:y"));
        PlatformHelper.getInstance().sendToServer(new RequestPortalDataPayload("minecraft:the_nether"));
        Host.tick(1);
        // The overworld has no client portal at NE, so both payloads are ignored and leave the
        // single link in place.
        toClient(new PortalUnregisterPayload("minecraft:overworld", NE), new LinkReadinessPayload("minecraft:overworld", NE, true));
        // Only the nether's own link, NE to OW, came back, because the overworld's links were
        // never requested.
        assertEquals(List.of(List.of(NE, OW)), CM.getAllLinksSnapshot().stream().map(l -> List.of(l.getSource().getOrigin(),
                l.getDestination().getOrigin())).toList());
    }

    @Test
    void entityCrossesAfterItsCooldownAndBackOnlyAfterLeaving() {
        pair();
        // The pig stands at x 9.5, inside the opening, whose blocks span x 8..9.
        var pig = pig(9);
        // A two-tick cooldown: the pig is still in the overworld after the first tick and across
        // after the second.
        pig.setPortalCooldown(2);
        Host.tick(1);
        assertSame(Host.server.overworld(), pig.level());
        Host.tick(1);
        // The same Entity object moved: the nether returns it by id and the overworld no longer
        // does.
        assertTrue(nether().getEntity(pig.getId()) == pig && Host.server.overworld().getEntity(pig.getId()) == null);
        // The offset inside the opening is kept, not scaled: 9.5 is 1.5 past x 8, so 1 + 1.5 = 2.5
        // in the nether, and z stays 0.5.
        assertEquals(new Vec3(2.5, 64, 0.5), pig.position());
        // Five ticks standing in the destination opening; the level check after stepping out shows
        // the pig did not go back in the meantime.
        Host.tick(5);
        // Steps out to z 3.5, away from the opening.
        pig.setPos(2.5, 64, 3.5);
        Host.tick(1);
        assertSame(nether(), pig.level());
        // Only after it has left and re-entered does the pig go back, to 9.5, 64, 0.5, which is
        // the inverse of the offset mapping.
        pig.setPos(2.5, 64, 0.5);
        Host.tick(1);
        assertEquals(new Vec3(9.5, 64, 0.5), pig.position());
    }

    @Test
    void clientCrossingOnlyAtThatPortalAndTheClientPromotesTheCachedLevel() {
        pair();
        // The crossing payload names the overworld opening's portal id, read from the client's
        // copy of the link.
        var id = CM.getLinkBySource(Level.OVERWORLD, OW).getSource().getPortalId();
        // A 100-tick cooldown outlasts the test, so the tick-based crossing seen for the pig
        // cannot be what moves the player here.
        Host.player.setPortalCooldown(100);
        // The client's level and renderer before the crossing, compared later with the cached
        // overworld.
        var old = List.of(Host.client.level, Host.client.levelRenderer);
        var told = new ArrayList<LevelRenderer>();
        // Records the renderers passed to the promotion hook; the default invoker is put back
        // after the loop.
        VoxyInterface.invoker = new VoxyInterface.Invoker() {
            @Override
            public void onPlayerDimensionChangePromoted(LevelRenderer p, ClientLevel to, LevelRenderer d) { told.addAll(List.of(p, d)); }
        };
        // First from (8, 64, 2), outside the opening, which must leave the player in the
        // overworld, as the next iteration's first assertion checks; then from (8, 64, 0), inside
        // it.
        for (var at : List.of("8 64 2", "8 64 0")) {
            assertSame(Host.server.overworld(), Host.player.level());
            run("/tp " + at);
            PlatformHelper.getInstance().sendToServer(new ClientPortalCrossingPayload(id));
            Host.tick(1);
        }
        VoxyInterface.invoker = new VoxyInterface.Invoker();
        // The client keeps the level it left as the cached overworld, and the cached nether has
        // become its main level.
        var cached = RemoteChunkManager.cachedWorlds().get(Level.OVERWORLD);
        assertSame(nether(), Host.player.level());
        // The client player was added to the new main level.
        assertSame(Host.client.player, Host.client.level.getEntity(Host.client.player.getId()));
        assertEquals(List.of(Level.NETHER, Host.player.position()), List.of(Host.client.level.dimension(), Host.client.player.position()));
        assertEquals(old, List.of(cached.level(), cached.renderer()));
        // The hook received the new main renderer first and the old one second.
        assertEquals(List.of(Host.client.levelRenderer, old.get(1)), told);
    }

    @Test
    void watchedChunksArriveFewerWhileBehindThenUpdateAndUnload() {
        // While slow is set, every server tick takes over 60 ms, so the server falls behind during
        // these 20 ticks and pair().
        slow = true;
        try {
            Host.tick(20);
            pair();
        } finally {
            slow = false;
        }
        // Only 2 chunks of the far side arrived while the server was behind.
        assertEquals(2, far().getChunkCount());
        // One obsidian block at NE + (2, 0, 0) = (3, 64, 0), beside the nether opening.
        run(IN + "fill 3 64 0 3 64 0 obsidian");
        Host.tick(20);
        // With the server keeping up again, all 25 chunks are cached.
        assertEquals(25, far().getChunkCount());
        // Both the portal block and the newly placed obsidian show up in the client's copy.
        assertTrue(far().getBlockState(NE).is(Blocks.NETHER_PORTAL) && far().getBlockState(NE.offset(2, 0, 0)).is(Blocks.OBSIDIAN));
        // Moving far from the opening leaves nothing to watch, so every cached chunk is unloaded
        // after one tick.
        run("/tp 500 64 500");
        Host.tick(1);
        assertEquals(0, far().getChunkCount());
    }

    @Test
    void ticketLoadsTheFarSideItsTimeArrivesAndReadinessFollowsIt() {
        pair();
        // A distinctive game time, used to check that the cached level copies the far dimension's
        // time.
        nether().setGameTime(100000);
        Host.tick(20);
        // Nether chunk (2, 2), blocks 32..47 on x and z, stays loaded while the player is by the
        // opening, and the link reads as ready.
        assertTrue(nether().hasChunk(2, 2) && CM.getLinkBySource(Level.OVERWORLD, OW).isLinkReady());
        assertEquals(nether().getGameTime(), far().getGameTime());
        // A time packet for the End, which has no cached level, is redirected to the client.
        toClient(new SeamlessPacketRedirection.Payload("minecraft:the_end", new ClientboundSetTimePacket(99, 0)));
        // It must neither reach the main level, whose time stays below 99, nor create an End entry
        // in the cache.
        assertTrue(Host.client.level.getGameTime() < 99 && !RemoteChunkManager.cachedWorlds().containsKey(Level.END));
        run("/tp 500 64 500");
        // 300 ticks, which is 15 seconds at 20 per second, for the far chunk to unload and
        // readiness to drop.
        Host.tick(300);
        assertFalse(nether().hasChunk(2, 2) || CM.getLinkBySource(Level.OVERWORLD, OW).isLinkReady());
    }

    @Test
    void farEntitiesArriveAndTheClientTickAdvancesCachedLevels() {
        pair();
        var r = RemoteChunkManager.cachedWorlds().get(Level.NETHER).renderer();
        // Section y 4 spans blocks 64..79 and holds the portal at y 64..66, so it is compiled; y 5
        // above it is not, and no light work is left pending.
        assertTrue(r.isSectionCompiled(0, 4, 0) && !r.isSectionCompiled(0, 5, 0) && !far().getLightEngine().hasLightWork());
        run(IN + "summon pig 3 64 2");
        // This second pig is far from the opening; the far level's entity count of 1 shows it was
        // not sent.
        run(IN + "summon pig 100 64 100");
        // The test takes the first nether entity to be the pig by the opening.
        var pig = nether().getEntities().get(0);
        pig.setCustomName(Component.literal("Bob"));
        // Day time is set on the main client level, and the cached level's day time is expected to
        // follow it.
        Host.client.level.setDayTime(6000);
        int frame = RenderStates.frameIndex;
        Host.tick(1);
        var seen = far().getEntity(pig.getId());
        // After one tick the copy matches the pig's position and name and has ticked once; the
        // cached level shows day time 6000; the renderer has ticked twice, counting pair()'s tick;
        // and one frame was rendered.
        assertEquals(List.of(pig.position(), "Bob", 1, 1, 6000L, 2, frame + 1), List.of(seen.position(), seen.getCustomName().getString(),
                far().getEntities().size(), seen.tickCount, far().getDayTime(), r.getTicks(), RenderStates.frameIndex));
        pig.setPos(5, 64, 6);
        pig.setMainHandItem("minecraft:golden_sword");
        Host.tick(1);
        // The same seen object is updated in place rather than replaced.
        assertEquals(List.of(new Vec3(5, 64, 6), "minecraft:golden_sword"), List.of(seen.position(), seen.getMainHandItem()));
        pig.discard();
        Host.tick(1);
        // Discarding the pig removes its copy after one tick.
        assertNull(far().getEntity(pig.getId()));
    }
}
