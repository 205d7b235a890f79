package com.milelor.seamlessportals.mixin;

import net.minecraft.server.level.TicketType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the {@code TicketType.register(String name, long timeout, int flags)}
 * factory method. This lets us create custom forced-chunk ticket types without
 * AT entries.
 */
@Mixin(TicketType.class)
public interface TicketTypeInvoker {

    @Invoker("register")
    static TicketType neoportals$invokeRegister(String name, long lifespan, int flags) {
        // Mixin replaces this body at runtime, so the error is thrown only if the mixin was not
        // applied.
        throw new AssertionError();
    }
}
