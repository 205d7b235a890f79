package neoportals;

import static org.junit.jupiter.api.Assertions.*;

import com.milelor.seamlessportals.chunk.RemoteChunkManager;
import com.milelor.seamlessportals.network.ModPayloads.*;
import com.milelor.seamlessportals.network.PlatformHelper;
import com.milelor.seamlessportals.network.SeamlessPacketRedirection;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/** The client's far side: cached levels fed by the server's payloads and advanced on the client tick. */
class RemoteWorldTest extends HostTest {
    static final String NETHER = "minecraft:the_nether", END = "minecraft:the_end";
    static final BlockPos A = new BlockPos(20, 64, 35), B = new BlockPos(21, 90, 36);

    @BeforeEach
    void clearCache() {
        RemoteChunkManager.cachedWorlds().clear();
    }

    static void queue(CustomPacketPayload p) {
        PlatformHelper.getInstance().sendToClient(Host.player, p);
    }

    static void send(CustomPacketPayload p) {
        queue(p);
        Host.tick(1);
    }

    static RemoteChunkDataPayload chunk(BlockPos pos, Block block) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeLong(pos.asLong());
        out.writeInt(Block.getId(block.defaultBlockState()));
        return new RemoteChunkDataPayload(NETHER, 1, 2, bytes.toByteArray());
    }

    static ClientLevel nether() {
        return RemoteChunkManager.cachedWorlds().get(Level.NETHER).level();
    }

    @Test
    void chunkDataReplacesTheCachedChunkAndUnloadDropsIt() throws IOException {
        send(chunk(A, Blocks.STONE));
        RemoteChunkManager.CachedWorld w = RemoteChunkManager.cachedWorlds().get(Level.NETHER);
        assertTrue(w.level().getBlockState(A).is(Blocks.STONE));
        assertSame(w.level(), w.renderer().getLevel());
        assertNotSame(Host.client.levelRenderer, w.renderer());
        assertFalse(ClientWorldLoader.creatingClientWorld);
        send(chunk(B, Blocks.NETHERRACK));
        assertTrue(nether().getBlockState(A).isAir());
        assertTrue(nether().getBlockState(B).is(Blocks.NETHERRACK));
        send(new RemoteChunkUnloadPayload(NETHER, 1, 2));
        assertFalse(nether().hasChunk(1, 2));
        queue(chunk(A, Blocks.STONE));
        send(new RemoteChunkUnloadPayload(NETHER, 1, 2));
        assertFalse(nether().hasChunk(1, 2));
    }

    @Test
    void blockUpdateLandsAfterItsQueuedChunkAndNeedsACachedLevel() throws IOException {
        queue(chunk(A, Blocks.STONE));
        send(new RemoteBlockUpdatePayload(NETHER, B.asLong(), Block.getId(Blocks.OBSIDIAN.defaultBlockState())));
        assertTrue(nether().getBlockState(A).is(Blocks.STONE));
        assertTrue(nether().getBlockState(B).is(Blocks.OBSIDIAN));
        send(new RemoteBlockUpdatePayload(END, A.asLong(), 1));
        assertFalse(RemoteChunkManager.cachedWorlds().containsKey(Level.END));
    }

    @Test
    void entityPayloadsKeepTheCachedEntities() {
        send(new RemoteEntityAddPayload(NETHER, 9001, "minecraft:pig", 1, 65, 2, 90));
        Entity pig = nether().getEntity(9001);
        assertEquals(EntityType.PIG, pig.getType());
        assertEquals(new Vec3(1, 65, 2), pig.position());
        send(new RemoteEntityMovePayload(NETHER, 9001, 3, 66, 4, 180));
        assertEquals(new Vec3(3, 66, 4), pig.position());
        assertEquals(180f, pig.getYRot());
        send(new RemoteEntityDataPayload(NETHER, 9001, "Bob"));
        assertEquals("Bob", pig.getCustomName().getString());
        send(new RemoteEntityDataPayload(NETHER, 9001, ""));
        assertNull(pig.getCustomName());
        send(new RemoteEntityEquipmentPayload(NETHER, 9001, "minecraft:golden_sword"));
        assertEquals("minecraft:golden_sword", pig.getMainHandItem());
        send(new RemoteEntityRemovePayload(NETHER, 9001));
        assertNull(nether().getEntity(9001));
        send(new RemoteEntityAddPayload(NETHER, 9002, "minecraft:no_such_mob", 0, 0, 0, 0));
        assertTrue(nether().getEntities().isEmpty());
    }

    @Test
    void redirectedPacketIsHandledInItsCachedLevelOnly() throws IOException {
        send(chunk(A, Blocks.STONE));
        ClientLevel main = Host.client.level;
        long mainTime = main.getGameTime();
        send(new SeamlessPacketRedirection.Payload(NETHER, new ClientboundSetTimePacket(1234, 0)));
        assertEquals(1234, nether().getGameTime());
        send(new SeamlessPacketRedirection.Payload(END, new ClientboundSetTimePacket(99, 0)));
        assertFalse(RemoteChunkManager.cachedWorlds().containsKey(Level.END));
        assertSame(main, Host.client.level);
        assertEquals(mainTime, main.getGameTime());
        assertFalse(ClientWorldLoader.worldSwitched);
    }

    @Test
    void clientTickAdvancesEachCachedLevelAndRenderer() throws IOException {
        int frame = RenderStates.frameIndex;
        queue(chunk(A, Blocks.STONE));
        send(new RemoteEntityAddPayload(END, 7, "minecraft:zombie", 0, 64, 0, 0));
        LevelRenderer r = RemoteChunkManager.cachedWorlds().get(Level.NETHER).renderer();
        assertTrue(r.isSectionCompiled(1, 4, 2));
        assertFalse(r.isSectionCompiled(1, 5, 2));
        assertFalse(nether().getLightEngine().hasLightWork());
        Host.client.level.setDayTime(6000);
        Host.tick(1);
        assertEquals(6000, nether().getDayTime());
        assertEquals(2, RemoteChunkManager.cachedWorlds().get(Level.END).level().getEntity(7).tickCount);
        assertEquals(2, r.getTicks());
        assertEquals(frame + 2, RenderStates.frameIndex);
    }
}
