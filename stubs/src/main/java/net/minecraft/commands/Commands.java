// Stand-in for Minecraft's Commands: the dispatcher, and vanilla fill, tp, summon and "execute in ... run".
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.*;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.block.*;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String[] w = command.trim().replaceFirst("^/", "").split("\\s+");
        try {
            // Unlike Minecraft, which parses everything through Brigadier, execute, fill, tp and
            // summon are read by hand: every plain integer word goes into n in order, so ~ and ^
            // coordinates and selectors are not read. For example, "fill 0 64 0 2 64 0 stone"
            // gives n = {0,64,0,2,64,0} and w[7] = "stone", so it sets the 3 blocks from x 0 to 2
            // at y 64, z 0.
            int[] n = Arrays.stream(w).filter(s -> s.matches("-?\\d+")).mapToInt(Integer::parseInt).toArray();
            ServerLevel level = source.getLevel();
            switch (w[0]) {
                case "execute" -> {
                    ServerLevel in = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(w[2])));
                    performPrefixedCommand(source.withLevel(in), String.join(" ", Arrays.copyOfRange(w, 4, w.length)));
                }
                case "fill" -> {
                    var state = ((Block) Blocks.class.getField(w[7].replace("minecraft:", "").toUpperCase()).get(null)).defaultBlockState();
                    int count = 0;
                    for (int x = Math.min(n[0], n[3]); x <= Math.max(n[0], n[3]); x++)
                        for (int y = Math.min(n[1], n[4]); y <= Math.max(n[1], n[4]); y++)
                            for (int z = Math.min(n[2], n[5]); z <= Math.max(n[2], n[5]); z++)
                                if (level.setBlock(new BlockPos(x, y, z), state, 2)) count++;
                    reply(source, "Successfully filled " + count + " block(s)");
                }
                case "tp" -> {
                    source.getPlayer().setPos(n[0] + 0.5, n[1], n[2] + 0.5);
                    reply(source, "Teleported to " + source.getPlayer().position());
                }
                case "summon" -> {
                    Entity e = EntityType.byString(w[1]).orElseThrow().create(level);
                    e.setPos(n[0] + 0.5, n[1], n[2] + 0.5);
                    level.addFreshEntity(e);
                    reply(source, "Summoned new " + e.getType().id() + " #" + e.getId());
                }
                default -> dispatcher.execute(String.join(" ", w), source);
            }
        } catch (Exception e) {
            source.sendFailure(Component.literal(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private static void reply(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), true);
    }
}
