// Stand-in for Minecraft's Entity: position, level, portal cooldown, and vanilla's portal step done plainly.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.*;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private Level level;
    private double x, y, z;
    private float yRot;
    private int portalCooldown, portalTime;
    private RemovalReason removalReason;
    private Component customName;
    private String mainHandItem = "minecraft:air";
    public int tickCount;

    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }

    public Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
    }

    public void tick() {
        tickCount++;
        // The portal cooldown is never counted down here, unlike Minecraft's tick, so once set it
        // stays until setPortalCooldown lowers it.
        handlePortal();
    }

    public void handlePortal() {
        if (!(level instanceof ServerLevel from)) return;
        if (portalCooldown > 0 || !level.getBlockState(blockPosition()).is(Blocks.NETHER_PORTAL)) {
            portalTime = 0;
            return;
        }
        if (++portalTime < (this instanceof Player ? 80 : 0)) return;
        ServerLevel to = from.getServer().getLevel(from.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        if (to == null) return;
        double scale = to.dimension() == Level.NETHER ? 0.125 : 8;
        portalTime = 0;
        portalCooldown = 300;
        from.removeEntity(id);
        level = to;
        // The entity lands at the scaled spot with no portal search or build, unlike Minecraft,
        // which finds or makes a portal there.
        setPos(x * scale, y, z * scale);
        to.addFreshEntity(this);
    }

    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public EntityType getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }

    public Component getName() {
        // Without a custom name this gives the raw id, e.g. "minecraft:pig", where Minecraft gives
        // the type's translated name.
        return customName != null ? customName : Component.literal(type.id());
    }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public String getMainHandItem() { return mainHandItem; }
    public void setMainHandItem(String itemId) { mainHandItem = itemId; }

    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public void setYRot(float r) { yRot = r; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public AABB getBoundingBox() {
        double w = type.width() / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    public int getPortalCooldown() { return portalCooldown; }
    public void setPortalCooldown(int c) { portalCooldown = c; }

    public boolean isRemoved() { return removalReason != null; }

    public void setRemoved(RemovalReason reason) {
        removalReason = reason;
        level.removeEntity(id);
    }

    public void discard() {
        setRemoved(RemovalReason.DISCARDED);
    }

    public void unsetRemoved() {
        removalReason = null;
    }
}
