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

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.MobRenderer;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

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
        for (String name : classNames(entrypoints.getAsJsonArray("client"))) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        // Commands are registered once per process with the integrated selection. The game raises
        // this callback again each time a server starts and on reload, so a second start here does
        // not register them again.
        CommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new CommandBuildContext(),
                Commands.CommandSelection.INTEGRATED);
    }

    private static Iterable<String> classNames(JsonArray array) {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                // Each entry is read as a plain class name and built with its no-argument
                // constructor. The adapter of an object entry is ignored, and the Class::member
                // references that Fabric accepts are not resolved.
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

    /** The first join puts the player at the spawn; a rejoin after !leave finds it where it was left (or !tp put it). */
    public void join() {
        if (player == null) {
            player = new ServerPlayer(server, server.overworld(), playerName,
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)));
            // A new player always appears at this fixed spot, unlike the game, which places a new
            // player at the level's spawn point.
            player.setPos(0.5, Level.SURFACE_Y + 1, 0.5);
        }
        server.getPlayerList().addPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), server);
        // The client (single player, same process) plays as this player and sees its level, with no screen open.
        Minecraft.getInstance().gui.setScreen(null);
        Minecraft.getInstance().player = new LocalPlayer(player);
        Minecraft.getInstance().level = new ClientLevel(player);
        // The join notice only goes to standard output, while the game broadcasts a join message
        // to every player in chat.
        System.out.println("[host] " + playerName + " joined the game");
    }

    public void leave() {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), server);
        server.getPlayerList().removePlayer(player);
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.serverPlayer() == player) {
            client.gui.setScreen(null);
            client.player = null;
            client.level = null;
        }
        System.out.println("[host] " + playerName + " left the game");
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            // Stopping saves without the player leaving first, so no disconnect event fires,
            // unlike the game, which disconnects its players when the server stops.
            server.saveAll();
            System.out.println("[host] saved and stopped");
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Server and client tick one after the other on the calling thread. In the game, the
            // single-player server ticks on its own thread.
            server.tickServer();
            Minecraft.getInstance().tick();
            if (tickMillis > 0) {
                try {
                    // The full tickMillis is slept after every tick, however long the tick took.
                    // The game instead waits only for what remains of each 50 ms slot.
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
            // After the allow check, the line goes out as a system message, and no chat-message
            // event follows. The game sends signed player chat and then raises Fabric's
            // chat-message event.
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
            case "drop" -> {
                // The held stack is tossed a couple of blocks ahead; the player can't pick it up for 40 ticks.
                ItemStack held = player.getMainHandItem();
                player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
                Vec3 look = player.getLookAngle();
                ItemEntity dropped = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), held);
                dropped.setDeltaMovement(look.x * 0.3, 0.1, look.z * 0.3);
                dropped.setPickUpDelay(40);
                player.level().addFreshEntity(dropped);
                System.out.println("[host] " + playerName + " drops " + held.getCount() + " " + held.getItem());
            }
            case "use" -> {
                ItemStack held = player.getMainHandItem();
                player.setShiftKeyDown(words.length > 1 && words[1].equals("sneak"));
                System.out.println("[host] use " + (held.isEmpty() ? "empty hand" : held.getItem()) + ": "
                        + held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
                player.setShiftKeyDown(false);
            }
            case "interact" -> {
                // An optional entity type picks the nearest of that type: !interact aibuddy:buddy_family_dog.
                String type = words[words.length - 1].contains(":") ? words[words.length - 1] : null;
                Entity target = nearestModEntity(type);
                if (target == null) {
                    System.out.println("[host] no " + (type == null ? "mod entity" : type) + " nearby");
                    return;
                }
                player.setShiftKeyDown(words.length > 1 && words[1].equals("sneak"));
                System.out.println("[host] interact with " + target.getName().getString() + ": "
                        + target.interact(player, InteractionHand.MAIN_HAND));
                player.setShiftKeyDown(false);
            }
            case "look" -> {
                Entity target = nearestModEntity();
                if (target == null) {
                    System.out.println("[host] no mod entity nearby");
                    return;
                }
                // Turns the head and body toward the target's middle: yaw 0 faces +Z, positive pitch looks down.
                Vec3 to = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
                player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
                player.yHeadRot = player.getYRot();
                player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
                System.out.println("[host] " + playerName + " looks at " + target.getName().getString());
            }
            case "summon" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(words[1]));
                Entity mob = type == null ? null : type.create(player.level());
                if (mob == null) {
                    System.out.println("[host] no entity type " + words[1]);
                    return;
                }
                // Three blocks east of the player, on the same ground.
                mob.setPos(player.getX() + 3.0, player.getY(), player.getZ());
                player.level().addFreshEntity(mob);
                System.out.printf("[host] summoned %s at %.1f %.1f %.1f%n", words[1], mob.getX(), mob.getY(), mob.getZ());
            }
            case "near" -> {
                // What the player would see around: the mod's entities within 48 blocks, nearest first.
                player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(48.0),
                                e -> e != player && isModEntity(e))
                        .stream().sorted(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                        .forEach(e -> System.out.printf("[host] %s at %.1f %.1f %.1f, %.1f blocks away%n",
                                e.getName().getString(), e.getX(), e.getY(), e.getZ(), e.distanceTo(player)));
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
            case "key", "release" -> {
                KeyMapping key = keyMapping(words.length > 1 ? words[1] : "");
                if (key != null && words[0].equals("key")) {
                    key.press();
                } else if (key != null) {
                    key.release();
                }
            }
            case "click" -> click(String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)));
            case "type" -> type(String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)));
            case "render" -> render();
            case "mic" -> {
                // The WAV file the client's microphone hears from now on (SoundDevice).
                try {
                    System.out.printf(java.util.Locale.ROOT, "[host] the microphone hears %s (%.2f s)%n", words[1],
                            SoundDevice.microphone(new java.io.File(words[1])));
                } catch (IOException | javax.sound.sampled.UnsupportedAudioFileException | IllegalArgumentException e) {
                    System.out.println("[host] can't hear " + words[1] + ": " + e.getMessage());
                }
            }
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
        // The player always lands at this fixed spot in the new level, and no Fabric world-change
        // event is raised, as the game would raise one.
        player.setPos(0.5, Level.SURFACE_Y + 1, 0.5);
        server.getPlayerList().addPlayer(player);
        System.out.println("[host] " + playerName + " is in " + name);
    }

    /** The nearest entity of the mod's own types within 16 blocks of the player. */
    private Entity nearestModEntity() {
        return nearestModEntity(null);
    }

    /** The nearest entity of the given type id (any of the mod's types when null) within 16 blocks. */
    private Entity nearestModEntity(String typeId) {
        return player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(16.0),
                        e -> e != player && e.isAlive() && (typeId == null
                                ? isModEntity(e) : typeId.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString())))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
    }

    private static boolean isModEntity(Entity entity) {
        return "aibuddy".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace());
    }

    /** The mod's key mapping whose name ends with the word: settings (B), talk (V). */
    private static KeyMapping keyMapping(String word) {
        for (KeyMapping key : KeyMappingHelper.registered()) {
            if (!word.isEmpty() && key.getName().endsWith(word)) {
                return key;
            }
        }
        System.out.println("[host] no key " + word);
        return null;
    }

    /** Presses the open screen's button labelled LABEL or "LABEL: value"; "ROW +" presses the + in the row of ROW. */
    private static void click(String label) {
        Screen screen = Minecraft.getInstance().gui.screen();
        Button button = screen == null ? null : findButton(screen, label);
        if (button == null) {
            System.out.println("[host] no button " + label);
        } else if (!button.active) {
            System.out.println("[host] " + button.getMessage().getString() + " is disabled");
        } else {
            System.out.println("[host] click " + button.getMessage().getString());
            button.onPress();
        }
    }

    private static Button findButton(Screen screen, String label) {
        for (AbstractWidget widget : screen.widgets()) {
            String text = widget.getMessage().getString();
            if (widget instanceof Button button && (text.equals(label) || text.startsWith(label + ": "))) {
                return button;
            }
        }
        int split = label.lastIndexOf(' ');
        for (AbstractWidget row : screen.widgets()) {
            if (split > 0 && row.getMessage().getString().startsWith(label.substring(0, split))) {
                for (AbstractWidget widget : screen.widgets()) {
                    if (widget instanceof Button button && widget.getY() == row.getY()
                            && widget.getMessage().getString().equals(label.substring(split + 1))) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    /** Fills the open screen's text box. */
    private static void type(String text) {
        Screen screen = Minecraft.getInstance().gui.screen();
        EditBox box = screen == null ? null : (EditBox) screen.widgets().stream()
                .filter(w -> w instanceof EditBox).findFirst().orElse(null);
        if (box == null) {
            System.out.println("[host] no text box");
            return;
        }
        box.setValue(text);
        System.out.println("[host] typed " + box.getValue());
    }

    /** One frame of the mod's mobs within 16 blocks, nearest first: each renderer's texture and the parts it posed. */
    private void render() {
        java.util.List<Mob> mobs = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16.0),
                        e -> e.isAlive() && isModEntity(e))
                .stream().sorted(Comparator.comparingDouble(e -> e.distanceToSqr(player))).toList();
        if (mobs.isEmpty()) {
            System.out.println("[host] no mod entity nearby");
        }
        for (Mob mob : mobs) {
            MobRenderer<?, ?, ?> renderer = EntityRenderers.renderer(mob.getType());
            String name = "[render] " + mob.getName().getString() + " (" + BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()) + ")";
            if (renderer == null) {
                System.out.println(name + ": no renderer");
                continue;
            }
            java.util.List<String> lines = renderer.renderFrame(mob, 0.0F);
            System.out.println(name + ": " + lines.get(0));
            lines.subList(1, lines.size()).forEach(line -> System.out.println("[render]   " + line));
        }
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
