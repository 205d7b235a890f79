// Stand-in for Minecraft's Commands: the server's dispatcher, the node helpers and a few vanilla commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;

public class Commands {
    private static final IntegerArgumentType COORD = IntegerArgumentType.integer(-30000000, 30000000);
    private static final ArgumentType<String> WORD = word -> word;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The few vanilla commands a player needs to build a portal, walk to it and add an entity. */
    public Commands() {
        dispatcher.register(literal("fill").then(xy("a", argument("az", COORD).then(xy("b", argument("bz", COORD)
                .then(argument("block", WORD).executes(Commands::fill)))))));
        dispatcher.register(literal("tp").then(xy("", argument("z", COORD).executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayer();
            p.setPos(getInteger(ctx, "x") + 0.5, getInteger(ctx, "y"), getInteger(ctx, "z") + 0.5);
            ctx.getSource().sendSuccess(() -> Component.literal("Teleported " + p.getName().getString() + " to " + p.position()), true);
            return 1;
        }))));
        dispatcher.register(literal("summon").then(argument("entity", WORD).then(xy("", argument("z", COORD).executes(ctx -> {
            Entity e = EntityType.byString(ctx.getArgument("entity", String.class))
                    .orElseThrow(() -> new CommandSyntaxException("Unknown entity")).create(level(ctx.getSource()));
            e.setPos(getInteger(ctx, "x") + 0.5, getInteger(ctx, "y"), getInteger(ctx, "z") + 0.5);
            e.level().addFreshEntity(e);
            ctx.getSource().sendSuccess(() -> Component.literal("Summoned new " + e.getType().id() + " #" + e.getId()), true);
            return 1;
        })))));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> xy(String prefix, ArgumentBuilder<CommandSourceStack, ?> z) {
        return argument(prefix + "x", COORD).then(argument(prefix + "y", COORD).then(z));
    }

    private static Level level(CommandSourceStack source) {
        return source.getLevel();
    }

    private static int fill(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BlockState state;
        try {
            state = ((Block) Blocks.class.getField(ctx.getArgument("block", String.class).replace("minecraft:", "")
                    .toUpperCase()).get(null)).defaultBlockState();
        } catch (ReflectiveOperationException e) {
            throw new CommandSyntaxException("Unknown block");
        }
        int n = 0;
        for (int x = Math.min(getInteger(ctx, "ax"), getInteger(ctx, "bx")); x <= Math.max(getInteger(ctx, "ax"), getInteger(ctx, "bx")); x++)
            for (int y = Math.min(getInteger(ctx, "ay"), getInteger(ctx, "by")); y <= Math.max(getInteger(ctx, "ay"), getInteger(ctx, "by")); y++)
                for (int z = Math.min(getInteger(ctx, "az"), getInteger(ctx, "bz")); z <= Math.max(getInteger(ctx, "az"), getInteger(ctx, "bz")); z++)
                    if (level(ctx.getSource()).setBlock(new BlockPos(x, y, z), state, 2)) n++;
        int filled = n;
        ctx.getSource().sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
        return n;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed command; a syntax error or a failure inside the command is reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        Matcher in = Pattern.compile("/?execute in (\\S+) run (.*)").matcher(command);
        if (in.matches()) {
            ServerLevel level = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(in.group(1))));
            if (level == null) source.sendFailure(Component.literal("Unknown dimension " + in.group(1)));
            else performPrefixedCommand(source.withLevel(level), in.group(2));
            return;
        }
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (Exception e) {
            source.sendFailure(Component.literal(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }
}
