// Part of the stand-in game (not NeoForge): starts the mod as NeoForge would and sets up one JVM holding the
// server and the local client, then hands over to the Console.
package standin;

import com.hom_raidsystem.HomRaidSystem;
import com.hom_wargate.HomWarGate;
import com.raiiiden.tacztf.TaczTF;
import com.tacz.guns.standin.TaczStandIn;
import net.coreprotect.CoreProtect;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.bukkit.Bukkit;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Game {
    public static final String MOD_TOML = "META-INF/neoforge.mods.toml";

    public final Path runDir;
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft minecraft;
    public final ServerPlayer player;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Map<Path, ModConfigSpec> configs = new LinkedHashMap<>();
    /** The Bukkit plugins of the server, loaded and enabled at start. */
    public final Map<String, StandInPlugin> plugins = new LinkedHashMap<>();
    private final Map<Path, Long> configStamps = new LinkedHashMap<>();
    public IEventBus modBus;
    public Object mod;

    /** Starts the server side, the local client with player Steve, and the mod; prints what it loaded. */
    public Game(Path runDir) throws Exception {
        this.runDir = runDir.toAbsolutePath().normalize();
        FMLPaths.setGameDir(this.runDir);
        ServerLifecycleHooks.setCurrentServer(server);
        minecraft = new Minecraft(this.runDir.toFile());
        TaczStandIn.load(this.runDir);
        ModList.get().ids().add("tacz");
        ModList.get().ids().add("taczexpands");
        for (StandInPlugin plugin : List.of(new HomWarGate(), new HomRaidSystem(), new CoreProtect())) {
            plugins.put(plugin.getName(), plugin);
            Bukkit.getPluginManager().load(plugin);
        }
        loadMod();
        player = addPlayer("Steve");
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer(minecraft.level, player);
        minecraft.setConnection(player.connection);
    }

    public ServerPlayer addPlayer(String name) {
        ServerPlayer added = new ServerPlayer(server, server.overworld(), name);
        server.getPlayerList().getPlayers().add(added);
        return added;
    }

    private void loadMod() throws Exception {
        URL toml = Game.class.getClassLoader().getResource(MOD_TOML);
        if (toml == null) throw new IllegalStateException("No " + MOD_TOML + " on the class path");
        List<String[]> annotated = scan(toml);
        String modClass = annotated.stream().filter(a -> a[1].equals(Mod.class.getName())).map(a -> a[0]).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod class beside " + toml));
        Class<?> type = Class.forName(modClass);
        String modId = type.getAnnotation(Mod.class).value();
        ModList.get().ids().add(modId);
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId);
        mod = type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (String[] a : annotated) {
            if (!a[1].equals(EventBusSubscriber.class.getName())) continue;
            Class<?> subscriber = Class.forName(a[0]);
            EventBusSubscriber info = subscriber.getAnnotation(EventBusSubscriber.class);
            // One JVM plays single player, where the side is the client.
            if (!List.of(info.value()).contains(Dist.CLIENT)) continue;
            (info.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
        }
        modBus.start();
        RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
        TaczStandIn.registerPayloads(payloads.registrar("tacz"));
        TaczTF.register(payloads.registrar(TaczTF.MODID));
        int before = NetworkRegistry.PAYLOADS.size();
        modBus.post(payloads);
        keyMappings.addAll(TaczStandIn.keyMappings());
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        System.out.println("Loaded mod " + modId + " (" + modClass + ")");
        NetworkRegistry.PAYLOADS.entrySet().stream().skip(before).forEach(e -> System.out.println("  payload "
                + e.getKey() + (e.getValue().toServer() ? " client-to-server" : " server-to-client")));
        container.configs().forEach((file, spec) -> {
            // Server configs are written to serverconfig under the run folder here and loaded at
            // start. NeoForge instead keeps them in the world save's serverconfig folder and loads
            // them when a server starts.
            Path path = runDir.resolve(container.configType(file) == ModConfig.Type.SERVER ? "serverconfig" : "config").resolve(file);
            configs.put(path, spec);
            System.out.println("  config " + path);
        });
        reloadConfigs();
    }

    /** Loads each config whose file is new or changed since the last load, as NeoForge's file watcher would. */
    public void reloadConfigs() throws IOException {
        for (Map.Entry<Path, ModConfigSpec> e : configs.entrySet()) {
            Path path = e.getKey();
            long stamp = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1;
            if (Long.valueOf(stamp).equals(configStamps.get(path))) continue;
            Files.createDirectories(path.getParent());
            e.getValue().load(path);
            configStamps.put(path, Files.getLastModifiedTime(path).toMillis());
            System.out.println((stamp == -1 ? "[config] wrote the defaults to " : "[config] loaded ") + path);
        }
    }

    /** The classes beside the mod's toml (a folder or a jar) that carry @Mod or @EventBusSubscriber: [class, annotation]. */
    private static List<String[]> scan(URL toml) throws Exception {
        List<String[]> found = new ArrayList<>();
        String url = toml.toString();
        Path root;
        FileSystem jar = null;
        if (url.startsWith("jar:")) {
            jar = FileSystems.newFileSystem(Path.of(new java.net.URI(url.substring(4, url.indexOf("!/")))));
            root = jar.getPath("/");
        } else {
            root = Path.of(toml.toURI()).getParent().getParent();
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            String annotation = Type.getType(descriptor).getClassName();
                            if (annotation.equals(Mod.class.getName()) || annotation.equals(EventBusSubscriber.class.getName())) {
                                found.add(new String[]{name, annotation});
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
        return found;
    }

    public static void main(String[] args) throws Exception {
        Path runDir = Path.of(args.length > 1 ? args[1] : System.getProperty("standin.run", "stubs/run"));
        Game game = new Game(runDir);
        Console console = new Console(game);
        if (args.length > 0 && !args[0].equals("-")) {
            try (var in = Files.newBufferedReader(Path.of(args[0]))) {
                console.run(in);
            }
        } else {
            console.run(new java.io.BufferedReader(new java.io.InputStreamReader(System.in)));
        }
    }
}
