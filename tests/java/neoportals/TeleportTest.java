package neoportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.config.SeamlessPortalsConfig;
import com.milelor.seamlessportals.network.ModPayloads;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.portal.PortalManager;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.compat.voxy_compatibility.VoxyInterface;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Seamless teleports: on server ticks, the client's reconcile, client-reported crossings, vanilla's portal step. */
class TeleportTest extends HostTest {
    private ServerLevel overworld, nether;

    /** Linked portals: overworld x 8..11 (4 wide), nether x 1..2 (2 wide), y 64..66 at z 0; a tick links them. */
    @BeforeEach
    void portals() {
        run("/fill 8 64 0 11 66 0 nether_portal");
        run("/execute in minecraft:the_nether run fill 1 64 0 2 66 0 nether_portal");
        Host.tick(1);
        overworld = Host.server.overworld();
        nether = Host.server.getLevel(Level.NETHER);
    }

    private Entity pig(int x, int y) {
        String r = run("/summon pig " + x + " " + y + " 0");
        return overworld.getEntity(Integer.parseInt(r.substring(r.indexOf('#') + 1)));
    }

    @Test
    void pigCrossesKeepingItsPlaceAndOnlyCrossesBackAfterLeaving() {
        Entity pig = pig(11, 65);
        Host.tick(1);
        assertSame(pig, nether.getEntity(pig.getId()));
        assertEquals(null, overworld.getEntity(pig.getId()));
        assertEquals(new Vec3(3.0, 65, 0.5), pig.position(), "offset 3.5 clamped into the 2-wide opening");
        Host.tick(5);
        assertSame(nether, pig.level());
        pig.setPos(2.5, 64, 3.5);
        Host.tick(1);
        pig.setPos(2.5, 64, 0.5);
        Host.tick(1);
        assertSame(overworld, pig.level());
        assertEquals(9.5, pig.getX());
    }

    @Test
    void cooldownCountsDownAndOneStillAllowsTheTeleport() {
        Entity pig = pig(8, 64);
        pig.setPortalCooldown(2);
        Host.tick(1);
        assertSame(overworld, pig.level());
        Host.tick(1);
        assertSame(nether, pig.level());
        pig.setPortalCooldown(5);
        Host.tick(2);
        assertEquals(3, pig.getPortalCooldown());
        assertSame(nether, pig.level());
    }

    @Test
    void vanillaPortalStepOnlyRunsWithSeamlessTeleportationOff() throws Exception {
        run("/fill 200 64 0 201 66 0 nether_portal");
        Entity pig = pig(200, 64);
        Host.tick(2);
        assertSame(overworld, pig.level());
        Path file = Files.createTempFile("neoportals", ".properties");
        Files.writeString(file, "seamlessTeleportation=false\n");
        SeamlessPortalsConfig.load(file);
        try {
            Host.tick(1);
            assertSame(nether, pig.level());
            assertEquals(200.5 / 8, pig.getX());
        } finally {
            SeamlessPortalsConfig.load(file.resolveSibling("absent.properties"));
        }
    }

    @Test
    void clientPromotesTheCachedLevelAndCachesTheOldOne() {
        ClientLevel oldLevel = Host.client.level;
        LevelRenderer oldRenderer = Host.client.levelRenderer;
        LevelRenderer[] told = new LevelRenderer[2];
        VoxyInterface.invoker = new VoxyInterface.Invoker() {
            @Override
            public void onPlayerDimensionChangePromoted(LevelRenderer promoted, ClientLevel to, LevelRenderer demoted) {
                told[0] = promoted;
                told[1] = demoted;
            }
        };
        try {
            run("/tp 9 64 0");
            Host.tick(1);
        } finally {
            VoxyInterface.invoker = new VoxyInterface.Invoker();
        }
        assertEquals(Level.NETHER, Host.client.level.dimension());
        assertSame(Host.client.level, Host.client.player.level());
        assertSame(Host.client.player, Host.client.level.getEntity(Host.client.player.getId()));
        assertEquals(null, oldLevel.getEntity(Host.client.player.getId()));
        assertEquals(Host.player.position(), Host.client.player.position());
        RemoteChunkManager.CachedWorld cached = RemoteChunkManager.cachedWorlds().get(Level.OVERWORLD);
        assertSame(oldLevel, cached.level());
        assertSame(oldRenderer, cached.renderer());
        assertSame(Host.client.levelRenderer, told[0]);
        assertSame(oldRenderer, told[1]);
    }

    @Test
    void clientCrossingIsCarriedOutOnlyAtThatPortal() {
        UUID id = PortalManager.getClientInstance().getLinkAt(Level.OVERWORLD, new BlockPos(8, 64, 0))
                .orElseThrow().getSource().getPortalId();
        Host.player.setPortalCooldown(100);
        run("/tp 8 64 2");
        PlatformHelper.getInstance().sendToServer(new ModPayloads.ClientPortalCrossingPayload(id));
        Host.tick(1);
        assertSame(overworld, Host.player.level());
        run("/tp 8 64 0");
        PlatformHelper.getInstance().sendToServer(new ModPayloads.ClientPortalCrossingPayload(id));
        Host.tick(1);
        assertSame(nether, Host.player.level());
    }
}
