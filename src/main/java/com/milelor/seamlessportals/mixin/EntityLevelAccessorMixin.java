package com.milelor.seamlessportals.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessors for Entity's {@code setLevel} and {@code unsetRemoved} methods.
 *
 * <p>{@code unsetRemoved()} clears the entity's removed state.</p>
 *
 * <p>{@code setLevel()} swaps the entity's internal level reference.</p>
 */
@Mixin(Entity.class)
public interface EntityLevelAccessorMixin {

    /**
     * Cast an Entity to this interface to call these methods; the invokers are generated when the
     * mixin is applied.
     */
    @Invoker("setLevel")
    void neoportals$invokeSetLevel(Level level);

    @Invoker("unsetRemoved")
    void neoportals$invokeUnsetRemoved();
}
