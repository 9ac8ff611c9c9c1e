// Host stand-in for Minecraft itself: reads fabric.mod.json, starts the mod's entrypoints, runs a server with one player and takes console lines.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Host {
    /** Commands live as long as the game: the mod registers them once. */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static boolean modStarted;

    public final MinecraftServer server;
    public final String playerName;
    private ServerPlayer player;
    /** Real time per tick: 50 ms as in the game; tests may set 0. */
    public long tickMillis = 50;
    public int ticksPerLine = 10;
    private boolean stopped;

    private Host(MinecraftServer server, String playerName) {
        this.server = server;
        this.playerName = playerName;
    }

    /** Arguments: [world folder (run/world)] [player name (Steve)]; the config folder is run/config. */
    public static void main(String[] args) throws IOException {
        Host host = start(Path.of(args.length > 0 ? args[0] : "run/world"), Path.of("run/config"),
                args.length > 1 ? args[1] : "Steve");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            host.run(line);
        }
        host.stop();
    }

    public static Host start(Path worldDir, Path configDir, String playerName) {
        FabricLoader.setConfigDir(configDir);
        startMod();
        Host host = new Host(new MinecraftServer(worldDir), playerName);
        host.join();
        return host;
    }

    /** Once per game: the entrypoints that fabric.mod.json names, then command registration. */
    private static synchronized void startMod() {
        if (modStarted) {
            return;
        }
        modStarted = true;
        JsonObject entrypoints;
        try (InputStream in = Host.class.getResourceAsStream("/fabric.mod.json")) {
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("no readable fabric.mod.json on the class path", e);
        }
        for (String name : classNames(entrypoints.getAsJsonArray("main"))) {
            ((ModInitializer) create(name)).onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new CommandBuildContext(),
                Commands.CommandSelection.INTEGRATED);
    }

    private static Iterable<String> classNames(JsonArray array) {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return names;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + className, e);
        }
    }

    public ServerPlayer player() {
        return player;
    }

    public void join() {
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, playerName,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)));
        player.setPos(0.5, Level.SURFACE_Y + 1, 0.5);
        server.getPlayerList().addPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), server);
        System.out.println("[host] " + playerName + " joined the game");
    }

    public void leave() {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), server);
        server.getPlayerList().removePlayer(player);
        System.out.println("[host] " + playerName + " left the game");
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            server.saveAll();
            System.out.println("[host] saved and stopped");
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            if (tickMillis > 0) {
                try {
                    Thread.sleep(tickMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** One console line: a command, a host action, or chat; then a few ticks. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (line.startsWith("!")) {
            action(line.substring(1).split("\\s+"));
        } else {
            chat(line);
        }
        if (!stopped) {
            tick(ticksPerLine);
        }
    }

    public void command(String command) {
        try {
            DISPATCHER.execute(command, new CommandSourceStack(player));
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    public void chat(String message) {
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new PlayerChatMessage(message), player,
                new ChatType.Bound(player.getName()))) {
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + playerName + "> " + message), false);
        }
    }

    private void action(String[] words) {
        switch (words[0]) {
            case "wait" -> tick(intArg(words, 1, 20));
            case "quit" -> stop();
            case "leave" -> leave();
            case "join" -> join();
            case "tp" -> player.teleportTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "dim" -> changeDimension(words[1]);
            case "time" -> {
                for (ServerLevel level : server.getAllLevels()) {
                    level.setDayTime(Long.parseLong(words[1]));
                }
            }
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(words[1]));
                if (item == null) {
                    System.out.println("[host] no item " + words[1]);
                    return;
                }
                ItemStack stack = new ItemStack(item, intArg(words, 2, 1));
                // Into the hand, as picking it up from a creative menu would.
                player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
                System.out.println("[host] " + playerName + " holds " + stack.getCount() + " " + words[1]);
            }
            case "use" -> {
                ItemStack held = player.getMainHandItem();
                player.setShiftKeyDown(words.length > 1 && words[1].equals("sneak"));
                System.out.println("[host] use " + (held.isEmpty() ? "empty hand" : held.getItem()) + ": "
                        + held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
                player.setShiftKeyDown(false);
            }
            case "interact" -> {
                Entity target = nearestModEntity();
                if (target == null) {
                    System.out.println("[host] no mod entity nearby");
                    return;
                }
                player.setShiftKeyDown(words.length > 1 && words[1].equals("sneak"));
                System.out.println("[host] interact with " + target.getName().getString() + ": "
                        + target.interact(player, InteractionHand.MAIN_HAND));
                player.setShiftKeyDown(false);
            }
            case "hurt" -> {
                Entity target = nearestModEntity();
                if (target != null) {
                    target.hurtServer((ServerLevel) target.level(), new DamageSource("generic", null), intArg(words, 1, 1));
                    System.out.println("[host] hurt " + target.getName().getString() + ", health "
                            + (target instanceof LivingEntity living ? living.getHealth() : 0));
                }
            }
            case "input" -> player.setLastClientInput(new Input(has(words, "forward"), has(words, "back"),
                    has(words, "left"), has(words, "right"), has(words, "jump"), has(words, "sneak"), has(words, "sprint")));
            default -> System.out.println("[host] unknown action !" + words[0]);
        }
    }

    private void changeDimension(String name) {
        ServerLevel target = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(name)));
        if (target == null) {
            System.out.println("[host] no level " + name);
            return;
        }
        server.getPlayerList().removePlayer(player);
        player.setLevel(target);
        player.setPos(0.5, Level.SURFACE_Y + 1, 0.5);
        server.getPlayerList().addPlayer(player);
        System.out.println("[host] " + playerName + " is in " + name);
    }

    /** The nearest entity of the mod's own types within 16 blocks of the player. */
    private Entity nearestModEntity() {
        return player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(16.0),
                        e -> e != player && e.isAlive()
                                && "aibuddy".equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace()))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
    }

    private static boolean has(String[] words, String key) {
        for (int i = 1; i < words.length; i++) {
            if (words[i].equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static int intArg(String[] words, int index, int fallback) {
        return words.length > index ? Integer.parseInt(words[index]) : fallback;
    }
}
