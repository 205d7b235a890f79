// Stand-in for Minecraft's TicketType: a named chunk-ticket kind; a timeout above 0 makes its tickets expire.
package net.minecraft.server.level;

public record TicketType(String name, long timeout, int flags) {
    public static final TicketType PLAYER = register("player", 0, 2);

    private static TicketType register(String name, long timeout, int flags) {
        return new TicketType(name, timeout, flags);
    }
}
