package neoportals;

import static org.junit.jupiter.api.Assertions.*;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.compat.ModCompat;
import com.milelor.seamlessportals.config.SeamlessPortalsConfig;
import com.milelor.seamlessportals.network.ModPayloads.*;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.network.SeamlessPacketRedirection;
import com.milelor.seamlessportals.portal.*;

import host.Host;
import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.nio.file.*;
import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction.Axis;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Portals found and linked on ticks, /neoportals commands, settings, payload codecs and handlers. */
class PortalsTest extends HostTest {
    static final BlockPos OW = new BlockPos(8, 64, 0), NE = new BlockPos(1, 64, 0), NONE = new BlockPos(50, 64, 50);
    static final PortalInfo A = new PortalInfo(UUID.randomUUID(), Level.OVERWORLD, new BlockPos(-9, 70, 33), Axis.Z, 3, 4);
    static final PortalInfo B = new PortalInfo(UUID.randomUUID(), Level.NETHER, new BlockPos(-2, 71, 4), Axis.X, 2, 5);
    static final PortalManager CM = PortalManager.getClientInstance();
    static final String IN_NETHER = "/execute in minecraft:the_nether run fill ", FILL_OW = "/fill 8 64 0 9 66 0 nether_portal",
            OVER = "minecraft:overworld";
    PortalManager pm;

    /** The client registry outlives servers: empty it. */
    @BeforeEach
    void clearClient() {
        pm = PortalManager.getServerInstance();
        for (var d : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            CM.getTracker(d).getPortalsInRange(BlockPos.ZERO, Double.MAX_VALUE).forEach(CM::unregisterPortal);
        }
    }

    /** A 2x3 opening in each dimension, ticked once. */
    void pair() {
        run(FILL_OW);
        run(IN_NETHER + "1 64 0 2 66 0 nether_portal");
        Host.tick(1);
    }

    static List<Object> shape(PortalInfo p) {
        return List.of(p.getPortalId(), p.getDimension(), p.getOrigin(), p.getAxis(), p.getWidth(), p.getHeight());
    }

    static int count(PortalManager pm) {
        return pm.getTracker(Level.OVERWORLD).getPortalCount() + pm.getTracker(Level.NETHER).getPortalCount();
    }

    @Test
    void detectsOpeningsOnceAndLinksThemBothWaysOnTicks() {
        run(FILL_OW);
        Host.tick(1);
        PortalInfo ow = pm.getTracker(Level.OVERWORLD).getPortalAt(new BlockPos(9, 66, 0)).orElseThrow();
        assertEquals(List.of(OW, Axis.X, 2, 3), shape(ow).subList(2, 6));
        assertTrue(pm.getAllLinksSnapshot().isEmpty());
        run(IN_NETHER + "1 60 3 1 63 5 nether_portal");
        run(IN_NETHER + "5 64 -7 5 66 -6 nether_portal");
        Host.tick(20);
        assertEquals(2, count(pm));
        PortalInfo ne = pm.getTracker(Level.NETHER).getPortalAt(new BlockPos(1, 63, 5)).orElseThrow();
        assertEquals(List.of(new BlockPos(1, 60, 3), Axis.Z, 3, 4), shape(ne).subList(2, 6));
        assertSame(ne, pm.getLinkBySource(Level.OVERWORLD, OW).getDestination());
        assertSame(ow, pm.getLinkBySource(Level.NETHER, ne.getOrigin()).getDestination());
        assertEquals(shape(ne), shape(CM.getLinkBySource(Level.OVERWORLD, OW).getDestination()));
        assertEquals(shape(ow), shape(CM.getLinkBySource(Level.NETHER, ne.getOrigin()).getDestination()));
    }

    @Test
    void status() {
        pair();
        assertTrue(run("/neoportals status").contains("Portals: §f2\n§7Links: §f2 (§a2 ready§f, §c0 pending§f)\n§7Compat mods: §f"));
    }

    @Test
    void portals() {
        assertTrue(run("/neoportals portals").endsWith("No portals registered."));
        pair();
        String out = run("/neoportals portals");
        assertTrue(out.contains("minecraft:overworld:\n  §7X 2x3 at §f(8, 64, 0)"));
        assertTrue(out.contains("minecraft:the_nether:\n  §7X 2x3 at §f(1, 64, 0)"));
    }

    @Test
    void links() {
        assertTrue(run("/neoportals links").endsWith("No active links."));
        pair();
        String out = run("/neoportals links");
        assertTrue(out.contains("overworld (8,64,0) §8-> §7nether (1,64,0)"));
        assertTrue(out.contains("nether (1,64,0) §8-> §7overworld (8,64,0)"));
    }

    @Test
    void chunks() {
        assertEquals("§6=== Remote Chunk Cache ===\n§7" + RemoteChunkManager.getDebugStats(), run("/neoportals chunks"));
    }

    @Test
    void compat() {
        String out = run("/neoportals compat");
        assertEquals(7, out.strip().lines().count());
        assertTrue(out.contains(ModCompat.isSodiumLoaded() ? "✔ Sodium" : "✘ Sodium (not loaded)"));
    }

    @Test
    void reload() {
        pair();
        assertEquals("§aForcing portal re-scan for minecraft:overworld (1 portals tracked)", run("/neoportals reload"));
        assertEquals("Must be run by a player.", run("/neoportals reload", false));
    }

    @Test
    void breakNearbyBreaksBothSidesAndUnregistersThem() {
        pair();
        assertEquals("Must be run by a player.", run("/neoportals breaknearby 70", false));
        assertEquals("§7No portals found within 64 blocks.", run("/neoportals breaknearby"));
        assertEquals("§aBroke 1 portal(s) (12 blocks) within 70 blocks.", run("/neoportals breaknearby 70"));
        assertTrue(Host.server.overworld().getBlockState(OW).isAir());
        assertTrue(Host.server.getLevel(Level.NETHER).getBlockState(NE.offset(1, 2, 0)).isAir());
        assertEquals(0, count(pm) + pm.getAllLinksSnapshot().size());
        assertEquals(2, count(CM));
        Host.tick(1);
        assertEquals(0, count(CM));
    }

    @Test
    void serverStopResetsTheManager() {
        pair();
        Host.stopServer();
        Host.startServer();
        assertTrue(run("/neoportals status").contains("Portals: §f0\n§7Links: §f0"));
    }

    @Test
    void settingsFileValuesAndDefaults(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("neoportals.properties"), "seamlessTeleportation=false\nvoxyLodsInPortalViews=false");
        SeamlessPortalsConfig c = SeamlessPortalsConfig.load(file), d = SeamlessPortalsConfig.load(dir.resolve("absent"));
        assertFalse(c.isSeamlessTeleportation() || c.voxyLodsInPortalViews);
        assertTrue(d.isSeamlessTeleportation() && d.voxyLodsInPortalViews);
    }

    @SuppressWarnings("unchecked")
    static void roundTrip(CustomPacketPayload... payloads) throws Exception {
        for (CustomPacketPayload v : payloads) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            var codec = (StreamCodec<Object, Object>) Arrays.stream(v.getClass().getFields())
                    .filter(f -> f.getType() == StreamCodec.class).findFirst().orElseThrow().get(null);
            codec.encode(buf, v);
            same(v, codec.decode(buf));
            assertEquals(0, buf.unwrap().readableBytes());
            assertEquals("neoportals", v.type().id().namespace());
        }
    }

    static void same(Object a, Object b) throws Exception {
        if (a instanceof PortalInfo p) {
            assertEquals(shape(p), shape((PortalInfo) b));
        } else if (a instanceof Record) {
            for (RecordComponent c : a.getClass().getRecordComponents()) same(c.getAccessor().invoke(a), c.getAccessor().invoke(b));
        } else {
            assertTrue(Objects.deepEquals(a, b), a + "");
        }
    }

    @Test
    void everyCodecRoundTripsEveryField() throws Exception {
        UUID u = UUID.randomUUID();
        roundTrip(new PortalSyncPayload("a"), new RemoteChunkDataPayload("b", -3, 4, new byte[] {1, 2, 3}),
                new RemoteChunkUnloadPayload("c", 5, -6), new PortalLinkPayload(A, B, true),
                new ClientboundSeamlessMovePayload("d", 1.5, -2.25, 3.125, 45f),
                new RemoteBlockUpdatePayload("e", OW.asLong(), 7), new RemoteEntityAddPayload("f", 11, "pig", 1.5, 2.5, 3.5, 90f),
                new RemoteEntityMovePayload("g", 12, 4.5, 5.5, 6.5, -30f), new RemoteEntityRemovePayload("h", 13),
                new RemoteEntityDataPayload("i", 14, "Bob"), new RemoteEntityEquipmentPayload("j", 15, "sword"),
                new PortalUnregisterPayload("k", A.getOrigin()), new LinkReadinessPayload("l", A.getOrigin(), true),
                new PortalTeleportPayload(u), new RequestPortalDataPayload("m"), new ClientPortalCrossingPayload(u),
                new SeamlessPacketRedirection.Payload("n", new ClientboundSetTimePacket(100, 200)));
    }

    static void toClient(CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : payloads) PlatformHelper.getInstance().sendToClient(Host.player, p);
        Host.tick(1);
    }

    @Test
    void requestPortalDataAnswersWithThatDimensionsLinks() {
        pair();
        clearClient();
        PlatformHelper.getInstance().sendToServer(new RequestPortalDataPayload("x:y"));
        Host.tick(1);
        assertTrue(CM.getAllLinksSnapshot().isEmpty());
        PlatformHelper.getInstance().sendToServer(new RequestPortalDataPayload("minecraft:the_nether"));
        Host.tick(1);
        PortalLink link = CM.getAllLinksSnapshot().iterator().next();
        assertEquals(1, CM.getAllLinksSnapshot().size());
        assertEquals(List.of(NE, OW), List.of(link.getSource().getOrigin(), link.getDestination().getOrigin()));
        assertTrue(CM.getTracker(Level.NETHER).getPortalAt(NE).isPresent());
    }

    @Test
    void portalLinkRegistersBothPortalsAndTheLink() {
        toClient(new PortalLinkPayload(A, B, true));
        assertTrue(CM.getLinkBySource(Level.OVERWORLD, A.getOrigin()).isLinkReady());
        assertEquals(shape(A), shape(CM.getTracker(Level.OVERWORLD).getPortalAt(A.getOrigin()).orElseThrow()));
        assertEquals(shape(B), shape(CM.getTracker(Level.NETHER).getPortalAt(B.getOrigin()).orElseThrow()));
    }

    @Test
    void portalUnregisterDropsThePortalAndItsLinksBothWays() {
        toClient(new PortalLinkPayload(A, B, false), new PortalLinkPayload(B, A, false), new PortalUnregisterPayload(OVER, NONE));
        assertEquals(2, CM.getAllLinksSnapshot().size());
        toClient(new PortalUnregisterPayload(OVER, A.getOrigin()));
        assertTrue(CM.getAllLinksSnapshot().isEmpty());
        assertEquals(List.of(0, 1), List.of(CM.getTracker(Level.OVERWORLD).getPortalCount(), CM.getTracker(Level.NETHER).getPortalCount()));
    }

    @Test
    void linkReadinessSetsAKnownLinkAndDropsAnUnknownOne() {
        toClient(new PortalLinkPayload(A, B, false), new LinkReadinessPayload(OVER, A.getOrigin(), true),
                new LinkReadinessPayload(OVER, NONE, true));
        assertTrue(CM.getLinkBySource(Level.OVERWORLD, A.getOrigin()).isLinkReady());
        assertEquals(1, CM.getAllLinksSnapshot().size());
    }
}
