// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console) and where replies go.
package net.minecraft.commands;

import java.util.function.*;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, Consumer<String> output) {
        this(server, player, player != null ? player.level() : server.overworld(), output);
    }

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, ServerLevel level, Consumer<String> output) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.output = output;
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, player, level, output);
    }

    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }
    public ServerLevel getLevel() { return level; }
    public boolean hasPermission(int level) { return player == null || player.permissionLevel >= level; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored, whereas Minecraft can also relay the message to operators
        // when it is true.
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
