// Part of the stand-in game (not Minecraft): typed commands, one a line, each printing what it did.
package standin;

import com.hom_raidsystem.HomRaidSystem;
import com.hom_wargate.HomWarGate;
import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.network.message.ServerMessageRefreshRefitScreen;
import com.tacz.guns.standin.TaczStandIn;
import com.tacz.guns.util.block.ProjectileExplosion;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.lwjgl.glfw.GLFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Console {
    private static final Map<String, Integer> KEYS = Map.of("esc", GLFW.GLFW_KEY_ESCAPE, "backspace", GLFW.GLFW_KEY_BACKSPACE,
            "up", GLFW.GLFW_KEY_UP, "down", GLFW.GLFW_KEY_DOWN, "pageup", GLFW.GLFW_KEY_PAGE_UP, "pagedown", GLFW.GLFW_KEY_PAGE_DOWN);
    private final Game game;
    private ServerPlayer actor;

    public Console(Game game) {
        this.game = game;
        this.actor = game.player;
    }

    public void run(BufferedReader in) throws IOException {
        System.out.println("Type commands (help lists them).");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) return;
            try {
                System.out.println(command(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** One input line as the game loop takes it: config changes reloaded, a frame of the open screen, the command. */
    public String command(String line) throws IOException {
        game.reloadConfigs();
        if (Minecraft.getInstance().screen != null) ScreenDriver.render();
        return execute(line.strip().split("\\s+"));
    }

    /** Runs one command and returns what it did. */
    public String execute(String... a) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        ServerLevel overworld = game.server.overworld();
        switch (a[0]) {
            case "help":
                return String.join("\n", "mode survival|creative|spectator | give <slot> <id> [count] | clear <slot> | attach <slot> <attachment id>",
                        "hold <slot> | lock <slot> on|off | inventory | player <name> | as <name> <command> | charging on|off",
                        "kill <victim player|mob name> <killer player> | say <text>",
                        "setblock <x> <y> <z> <block> [nether|end] | fill <x1> <y1> <z1> <x2> <y2> <z2> <block> [nether|end]",
                        "explode <x> <y> <z> <radius> tacz|vanilla <player|none> [nether|end] | zone <cx> <cz> spawn|wilderness|war|raid|none",
                        "capture open|closed | plugin <HomWarGate|HomRaidSystem|CoreProtect> on|off|disabled",
                        "keys | bind <key mapping> <key code> | key refit|legacy|esc|backspace|up|down|pageup|pagedown|<code> | refresh",
                        "type <text> | click <x> <y> [left|right] | drag <x1> <y1> <x2> <y2> [left|right] | scroll <x> <y> <n>",
                        "move <x> <y> | wait <ms> | screen | screenshot <file.png> | quit");
            case "mode":
                actor.setGameMode(GameType.valueOf(a[1].toUpperCase(Locale.ROOT)));
                return actor.getName().getString() + " is now in " + a[1];
            case "give": {
                ItemStack stack = TaczStandIn.createStack(ResourceLocation.parse(a[2]));
                if (a.length > 3) stack.setCount(Integer.parseInt(a[3]));
                actor.getInventory().setItem(Integer.parseInt(a[1]), stack);
                return "slot " + a[1] + ": " + describe(stack);
            }
            case "clear":
                actor.getInventory().setItem(Integer.parseInt(a[1]), ItemStack.EMPTY);
                return "slot " + a[1] + ": nothing";
            case "attach": {
                ItemStack gun = actor.getInventory().getItem(Integer.parseInt(a[1]));
                IGun iGun = IGun.getIGunOrNull(gun);
                if (iGun == null) return "slot " + a[1] + " holds no gun";
                ItemStack attachment = TaczStandIn.createStack(ResourceLocation.parse(a[2]));
                if (!iGun.allowAttachment(gun, attachment)) return describe(gun) + " does not accept " + a[2];
                iGun.installAttachment(overworld.registryAccess(), gun, attachment);
                return "slot " + a[1] + ": " + describe(gun);
            }
            case "hold":
                actor.getInventory().selected = Integer.parseInt(a[1]);
                return actor.getName().getString() + " holds " + describe(actor.getMainHandItem());
            case "lock": {
                ItemStack gun = actor.getInventory().getItem(Integer.parseInt(a[1]));
                IGun iGun = IGun.getIGunOrNull(gun);
                if (iGun == null) return "slot " + a[1] + " holds no gun";
                iGun.setAttachmentLock(gun, a[2].equals("on"));
                return "slot " + a[1] + ": attachment lock " + a[2];
            }
            case "inventory": {
                StringBuilder out = new StringBuilder(actor.getName().getString() + " (" + actor.gameMode().name().toLowerCase(Locale.ROOT)
                        + "), holding slot " + actor.getInventory().selected);
                for (int i = 0; i < actor.getInventory().getContainerSize(); i++) {
                    ItemStack stack = actor.getInventory().getItem(i);
                    if (!stack.isEmpty()) out.append("\n  ").append(i).append(": ").append(describe(stack));
                }
                return out.toString();
            }
            case "player":
                if (game.server.getPlayerList().getPlayerByName(a[1]) != null) return "player " + a[1] + " is already here";
                game.addPlayer(a[1]);
                return "player " + a[1] + " joined";
            case "as": {
                ServerPlayer before = actor;
                actor = player(a[1]);
                try {
                    return execute(Arrays.copyOfRange(a, 2, a.length));
                } finally {
                    actor = before;
                }
            }
            case "charging":
                TaczStandIn.setCharging(a[1].equals("on"));
                return "charging " + a[1];
            case "kill":
                return kill(a[1], player(a[2]));
            case "say": {
                int[] seen = chatMark();
                game.server.getPlayerList().broadcastSystemMessage(Component.literal(String.join(" ", Arrays.copyOfRange(a, 1, a.length))), false);
                return chatOf(seen);
            }
            case "setblock":
            case "fill": {
                int n = a[0].equals("fill") ? 7 : 4;
                int[] c = new int[6];
                for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(a[1 + (n == 7 ? i : i % 3)]);
                Material material = Material.matchMaterial(a[n]);
                if (material == null) return "unknown block " + a[n] + "; blocks: " + Arrays.toString(Material.values());
                Level level = level(a, n + 1);
                int count = 0;
                for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
                    for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                        for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++, count++)
                            level.setBlock(new BlockPos(x, y, z), material.blockId());
                return count + " block(s) set to " + material.blockId() + " in " + level.dimension().location();
            }
            case "explode": {
                Level level = level(a, 7);
                LivingEntity source = a[6].equals("none") ? null : player(a[6]);
                if (source != null) source.setLevel(level); // the player fires in the explosion's dimension
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
                float radius = Float.parseFloat(a[4]);
                Explosion explosion = a[5].equals("tacz") ? new ProjectileExplosion(level, source, x, y, z, radius)
                        : new Explosion(level, source, x, y, z, radius);
                explosion.explode();
                List<BlockPos> affected = new ArrayList<>(explosion.getToBlow());
                explosion.finalizeExplosion(true);
                StringBuilder out = new StringBuilder(a[5] + " explosion: " + affected.size() + " block(s) in range, "
                        + affected.stream().filter(p -> level.getBlock(p).equals("minecraft:air")).count() + " destroyed");
                for (BlockPos pos : affected) {
                    out.append("\n  ").append(pos).append(" chunk ").append(pos.getX() >> 4).append(',').append(pos.getZ() >> 4)
                            .append(level.getBlock(pos).equals("minecraft:air") ? " destroyed" : " kept");
                }
                return out.toString();
            }
            case "zone": {
                int cx = Integer.parseInt(a[1]), cz = Integer.parseInt(a[2]);
                HomRaidSystem.setRaided(cx, cz, a[3].equals("raid"));
                HomWarGate.setZone(cx, cz, a[3].equals("raid") ? HomWarGate.Zone.NONE : HomWarGate.Zone.valueOf(a[3].toUpperCase(Locale.ROOT)));
                return "chunk " + cx + "," + cz + " is " + a[3];
            }
            case "capture":
                HomWarGate.setCaptureWindowOpen(a[1].equals("open"));
                return "capture window " + a[1];
            case "plugin": {
                StandInPlugin plugin = game.plugins.get(a[1]);
                if (plugin == null) return "unknown plugin " + a[1] + "; plugins: " + game.plugins.keySet();
                Bukkit.getPluginManager().unload(a[1]);
                plugin.setEnabled(a[2].equals("on"));
                if (!a[2].equals("off")) Bukkit.getPluginManager().load(plugin);
                return "plugin " + a[1] + " " + (a[2].equals("off") ? "not loaded" : a[2].equals("on") ? "enabled" : "loaded but disabled");
            }
            case "keys": {
                StringBuilder out = new StringBuilder("key mappings:");
                for (KeyMapping key : game.keyMappings) {
                    out.append("\n  ").append(Component.translatable(key.getName()).getString()).append(" (").append(key.getName())
                            .append(") in ").append(Component.translatable(key.getCategory()).getString()).append(": ")
                            .append(key.isUnbound() ? "unbound" : "key " + key.getKey().getValue());
                }
                return out.toString();
            }
            case "bind": {
                KeyMapping key = mapping(a[1]);
                key.setKey(InputConstants.getKey(Integer.parseInt(a[2]), -1));
                return key.getName() + " bound to key " + a[2];
            }
            case "key":
                return key(a[1]);
            case "refresh":
                PacketDistributor.sendToPlayer(game.player, new ServerMessageRefreshRefitScreen());
                return "refit refresh sent";
            case "type":
                return ScreenDriver.type(String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
            case "click":
                return ScreenDriver.click(Double.parseDouble(a[1]), Double.parseDouble(a[2]), button(a, 3));
            case "drag":
                return ScreenDriver.drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4]), button(a, 5));
            case "scroll":
                return ScreenDriver.scroll(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "move":
                return ScreenDriver.move(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "wait":
                try {
                    Thread.sleep(Long.parseLong(a[1]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return "waited " + a[1] + " ms";
            case "screen":
                return mc.screen == null ? "no screen open" : "screen: " + mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\"";
            case "screenshot":
                ScreenDriver.render();
                return ScreenDriver.screenshot(Path.of(a[1]));
            default:
                return "unknown command " + a[0] + " (help lists them)";
        }
    }

    private String kill(String victimName, ServerPlayer killer) {
        int[] seen = chatMark();
        // Minecraft builds a DamageSource from a damage-type holder, but this one takes the type
        // as a plain string id, with the killer as both the causing and the direct entity.
        DamageSource source = new DamageSource("tacz.bullet", killer, killer);
        ServerPlayer victimPlayer = game.server.getPlayerList().getPlayerByName(victimName);
        StringBuilder out = new StringBuilder();
        if (victimPlayer != null) {
            // Minecraft's connection has no such field. Here the connection keeps the last
            // death-screen text, so it is cleared first to tell this death's message from an
            // earlier one.
            victimPlayer.connection.deathScreenMessage = null;
            // Minecraft's die returns nothing, but here it returns false when the death event was
            // cancelled. That case returns before any chat is gathered.
            if (!victimPlayer.die(source)) return victimName + " did not die (death event cancelled)";
            out.append(victimName).append(" was killed by ").append(killer.getName().getString());
        } else {
            // Minecraft's Mob is abstract, while this one is concrete and takes a display name.
            // Any victim name that is not an online player therefore becomes a new mob in the
            // killer's level.
            Mob mob = new Mob(killer.level(), Component.literal(victimName));
            if (!mob.die(source)) return victimName + " did not die (death event cancelled)";
            out.append("mob ").append(victimName).append(" was killed by ").append(killer.getName().getString())
                    .append(" (mobs have no broadcast death message)");
        }
        out.append('\n').append(chatOf(seen));
        if (victimPlayer != null) {
            Component text = victimPlayer.connection.deathScreenMessage;
            out.append("\n  death screen of ").append(victimName).append(": ").append(text == null ? "(none)" : text.getString());
            if (Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.DeathScreen) {
                Minecraft.getInstance().setScreen(null);
                out.append(" (respawned)");
            }
        }
        return out.toString();
    }

    private int[] chatMark() {
        // A real connection sends packets and keeps no chat history. Here each connection lists
        // the chat lines it received, and these sizes mark where the new lines start.
        return game.server.getPlayerList().getPlayers().stream().mapToInt(p -> p.connection.chat.size()).toArray();
    }

    /** The chat lines each player got since chatMark() gave these counts. */
    private String chatOf(int[] seen) {
        List<ServerPlayer> players = game.server.getPlayerList().getPlayers();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < players.size(); i++) {
            List<Component> chat = players.get(i).connection.chat;
            // Counts are matched to players by list index. A player beyond the marked count, such
            // as one who joined after chatMark, has all of their lines shown from 0.
            for (Component line : chat.subList(i < seen.length ? seen[i] : 0, chat.size())) {
                if (out.length() > 0) out.append('\n');
                out.append("  chat of ").append(players.get(i).getName().getString()).append(": ").append(line.getString());
            }
        }
        return out.length() == 0 ? "  (no chat lines)" : out.toString();
    }

    private String key(String name) {
        int code;
        if (name.equals("refit") || name.equals("legacy")) {
            KeyMapping mapping = mapping(name.equals("refit") ? "key.tacz.refit.desc" : "key.melon_tacz_additions.legacy_refit");
            if (mapping.isUnbound()) return mapping.getName() + " is unbound: bind it first (bind " + mapping.getName() + " <code>)";
            code = mapping.getKey().getValue();
        } else {
            code = KEYS.containsKey(name) ? KEYS.get(name) : Integer.parseInt(name);
        }
        String screenResult = Minecraft.getInstance().screen != null ? ScreenDriver.key(code) + "; " : "";
        // Mods see the key only as an InputEvent.Key posted on the game bus, a press then a
        // release with scan code and modifiers 0. No keyboard handler is involved.
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW.GLFW_PRESS, 0));
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW.GLFW_RELEASE, 0));
        var screen = Minecraft.getInstance().screen;
        return screenResult + "pressed key " + code + "; screen: " + (screen == null ? "none" : screen.getClass().getSimpleName());
    }

    private KeyMapping mapping(String name) {
        return game.keyMappings.stream().filter(k -> k.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key mapping " + name));
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = game.server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " (add one with: player " + name + ")");
        return p;
    }

    private Level level(String[] a, int index) {
        if (a.length <= index) return game.server.overworld();
        return game.server.getLevel(a[index].equals("nether") ? Level.NETHER : a[index].equals("end") ? Level.END : Level.OVERWORLD);
    }

    private static int button(String[] a, int index) {
        return a.length > index && a[index].equals("right") ? 1 : 0;
    }

    static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        StringBuilder out = new StringBuilder(stack.toString());
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun != null) {
            out.append(" [").append(gun.getGunId(stack));
            for (AttachmentType type : AttachmentType.values()) {
                ResourceLocation id = type == AttachmentType.NONE ? null : gun.getAttachmentId(stack, type);
                if (id != null) out.append(", ").append(type.name().toLowerCase(Locale.ROOT)).append(": ").append(id);
            }
            if (gun.hasAttachmentLock(stack)) out.append(", locked");
            out.append(']');
        }
        return out.toString();
    }
}
