// Stand-in for Minecraft's EntityType: an id and a box size.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.world.level.Level;

public record EntityType(String id, float width, float height) {
    public static final EntityType PLAYER = new EntityType("minecraft:player", 0.6f, 1.8f);
    public static final EntityType PIG = new EntityType("minecraft:pig", 0.9f, 0.9f);
    public static final EntityType ZOMBIE = new EntityType("minecraft:zombie", 0.6f, 1.95f);

    public static Optional<EntityType> byString(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        // Only these three types are known, so any other id, even a real Minecraft one, gives
        // empty.
        return Stream.of(PLAYER, PIG, ZOMBIE).filter(t -> t.id.equals(full)).findFirst();
    }

    public Entity create(Level level) {
        return new Entity(this, level);
    }
}
