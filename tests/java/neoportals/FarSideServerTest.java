package neoportals;

import static org.junit.jupiter.api.Assertions.*;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.portal.PortalManager;

import host.Host;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The far side the server sends a player near a linked portal, seen on the client after server ticks. */
class FarSideServerTest extends HostTest {
    /** While set, each server tick takes over 50 ms. */
    private static volatile boolean slow;

    static {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (slow) {
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @BeforeEach
    void reset() {
        RemoteChunkManager.cachedWorlds().clear();
    }

    /** Overworld portal at x 80..81 and nether portal at x 10..11, y 64..66, z 0; the player stands by the first. */
    private void linkAndApproach() {
        run("/fill 80 64 0 81 66 0 nether_portal");
        run("/execute in minecraft:the_nether run fill 10 64 0 11 66 0 nether_portal");
        run("/tp 80 64 3");
    }

    private static ClientLevel far() {
        return RemoteChunkManager.cachedWorlds().get(Level.NETHER).level();
    }

    private static ServerLevel nether() {
        return Host.server.getLevel(Level.NETHER);
    }

    @Test
    void watchedChunksArriveWithTheirBlockUpdatesAndUnloadWhenLeft() {
        linkAndApproach();
        Host.tick(1);
        assertEquals(8, far().getChunkCount());
        assertTrue(far().getBlockState(new BlockPos(10, 65, 0)).is(Blocks.NETHER_PORTAL));
        Host.tick(3);
        assertEquals(25, far().getChunkCount(), "radius 2 around the destination");
        run("/execute in minecraft:the_nether run fill 3 64 0 3 64 0 obsidian");
        run("/execute in minecraft:the_nether run fill 100 64 100 100 64 100 obsidian");
        Host.tick(1);
        assertTrue(far().getBlockState(new BlockPos(3, 64, 0)).is(Blocks.OBSIDIAN));
        assertFalse(far().hasChunk(6, 6), "unwatched chunk");
        run("/tp 500 64 500");
        Host.tick(1);
        assertEquals(0, far().getChunkCount());
    }

    @Test
    void fewerChunksWhileTheServerIsBehind() {
        slow = true;
        try {
            Host.tick(20);
            linkAndApproach();
            Host.tick(1);
        } finally {
            slow = false;
        }
        assertEquals(2, far().getChunkCount());
        Host.tick(20); // the tick average recovers before the next test
    }

    @Test
    void ticketLoadsTheFarSideAndReadinessFollowsIt() {
        linkAndApproach();
        Host.tick(4);
        BlockPos src = new BlockPos(80, 64, 0);
        assertTrue(nether().hasChunk(2, 2), "loaded only by the far-side tickets");
        assertTrue(PortalManager.getClientInstance().getLinkBySource(Level.OVERWORLD, src).isLinkReady());
        run("/tp 500 64 500");
        Host.tick(300);
        assertFalse(nether().hasChunk(2, 2), "ticket expired");
        assertFalse(PortalManager.getClientInstance().getLinkBySource(Level.OVERWORLD, src).isLinkReady());
    }

    @Test
    void entitiesNearTheDestinationAreAddedChangedAndRemoved() {
        linkAndApproach();
        run("/execute in minecraft:the_nether run summon pig 3 64 2");
        run("/execute in minecraft:the_nether run summon pig 100 64 100");
        Entity pig = nether().getEntities().get(0);
        pig.setCustomName(Component.literal("Bob"));
        Host.tick(1);
        Entity seen = far().getEntity(pig.getId());
        assertEquals(pig.position(), seen.position());
        assertEquals("Bob", seen.getCustomName().getString());
        assertEquals(1, far().getEntities().size(), "the far pig is out of range");
        pig.setPos(5, 64, 6);
        pig.setMainHandItem("minecraft:golden_sword");
        pig.setCustomName(null);
        Host.tick(1);
        assertEquals(new Vec3(5, 64, 6), seen.position());
        assertEquals("minecraft:golden_sword", seen.getMainHandItem());
        assertNull(seen.getCustomName());
        pig.discard();
        Host.tick(1);
        assertNull(far().getEntity(pig.getId()));
    }

    @Test
    void farWorldTimeArrivesEverySecond() {
        linkAndApproach();
        nether().setGameTime(100000);
        Host.tick(21);
        assertEquals(nether().getGameTime(), far().getGameTime());
        assertNotEquals(Host.server.overworld().getGameTime(), far().getGameTime());
    }
}
