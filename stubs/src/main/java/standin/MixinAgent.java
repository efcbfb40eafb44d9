// Part of the stand-in game (a stand-in, not the real NeoForge/Mixin launcher):
// a Java agent that boots the real Mixin library and applies the mod's Mixins to classes
// of the app class loader as they load.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.mixin.transformer.throwables.ReEntrantTransformerError;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinAgent {
    public static final String CONFIG = "melon_tacz_additions.mixins.json";
    private static IMixinTransformerFactory factory;
    private static IMixinTransformer transformer;
    private static final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
    private static volatile boolean started, stuck;

    public static synchronized void premain(String args, Instrumentation inst) {
        if (started) return; // both -javaagent and Launcher-Agent-Class may name this agent
        started = true;
        try {
            MixinBootstrap.init();
            Mixins.addConfiguration(CONFIG);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            // gotoPhase is not public, so it is called by reflection. The environment jumps
            // straight to DEFAULT instead of a launcher stepping it through its phases.
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            if (factory == null) throw new IllegalStateException("Mixin offered no transformer factory (is " + Service.class.getName() + " the Mixin service?)");
            transformer = factory.createTransformer();
        } catch (Throwable t) {
            System.err.println("[MixinAgent] Mixin could not start, no mixins will apply:");
            t.printStackTrace();
            return;
        }
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                // Only the first load of a class by the system class loader reaches Mixin.
                // Returning null leaves redefined classes, other loaders and skipped packages
                // unchanged.
                return redefined == null && loader == ClassLoader.getSystemClassLoader() && name != null && !skipped(name) ? apply(name.replace('/', '.'), bytes) : null;
            }
        });
    }

    public static void agentmain(String args, Instrumentation inst) {
        premain(args, inst);
    }

    private static boolean skipped(String name) {
        for (String p : new String[] {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "standin/MixinAgent"})
            if (name.startsWith(p)) return true;
        return false;
    }

    private static byte[] apply(String name, byte[] bytes) {
        if (busy.get() || stuck) return null; // busy: a class loaded by Mixin itself while it transforms another
        busy.set(true);
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == null || out == bytes || Arrays.equals(out, bytes) ? null : out;
        } catch (Throwable t) { // the JVM would swallow it silently: say it
            if (t instanceof ReEntrantTransformerError) { // Mixin stays locked after an earlier error: stop asking it
                stuck = true;
                System.err.println("[MixinAgent] Mixin is stuck after the error above; classes from " + name + " on load unchanged");
                return null;
            }
            System.err.println("[MixinAgent] Mixin failed on " + name + ", loading it unchanged:");
            t.printStackTrace();
            return null;
        } finally {
            busy.set(false);
        }
    }

    private static ClassLoader loader() {
        ClassLoader l = Thread.currentThread().getContextClassLoader();
        return l != null ? l : ClassLoader.getSystemClassLoader();
    }

    /** The Mixin service of the stand-in game: classes and bytes come from the app class loader. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override public String getName() { return "StandInGame"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        /**
         * These null returns mean the service offers Mixin no transformer provider, class tracker
         * or audit trail, which is less than a full launcher service supplies.
         */
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(ClientSide.class.getName()); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
        @Override protected ILogger createLogger(String name) { return new Log(name); }

        @Override public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory f) factory = f;
            super.offer(internal);
        }

        /**
         * The empty class path gives Mixin nothing to scan, so configs and classes are found only
         * through the resource and class lookups below.
         */
        @Deprecated @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, MixinAgent.class.getClassLoader()); }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean transformers) throws ClassNotFoundException, IOException { return getClassNode(name, transformers, 0); }
        @Override public ClassNode getClassNode(String name, boolean transformers, int flags) throws ClassNotFoundException, IOException {
            String res = name.replace('.', '/') + ".class";
            InputStream found = loader().getResourceAsStream(res);
            // The system class loader is tried when the context loader does not have the class
            // file. A ClassNotFoundException is thrown only when neither has it.
            try (InputStream in = found != null ? found : ClassLoader.getSystemResourceAsStream(res)) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, flags);
                return node;
            }
        }
    }

    /** Tells Mixin the side: one JVM holds both server and client, so "client" mixins apply too. */
    public static final class ClientSide extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override public void init() {}
        @Override public String getSideName() { return MixinEnvironment.Side.CLIENT.name(); }
        /**
         * No mixin containers come from this agent, so the only config is the one added in
         * premain.
         */
        @Override public Collection<IContainerHandle> getMixinContainers() { return null; }
    }

    /** Mixin's global properties: a plain map. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> map = new ConcurrentHashMap<>();
        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public void setProperty(IPropertyKey key, Object value) { if (value == null) map.remove(key); else map.put(key, value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) map.get(key); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T def) { return (T) map.getOrDefault(key, def); }
        @Override public String getPropertyString(IPropertyKey key, String def) { Object v = map.get(key); return v != null ? v.toString() : def; }
    }

    /** Mixin's logger: WARN, ERROR and FATAL go to stderr, the rest is dropped. */
    static final class Log extends LoggerAdapterAbstract {
        Log(String id) { super(id); }
        @Override public String getType() { return "StandInGame"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public <T extends Throwable> T throwing(T t) { return t; }
        @Override public void log(Level level, String message, Object... params) {
            FormattedMessage m = new FormattedMessage(message, params);
            log(level, m.getMessage(), m.getThrowable());
        }
        @Override public void log(Level level, String message, Throwable t) {
            if (level.compareTo(Level.WARN) > 0) return;
            System.err.println("[" + getId() + "/" + level + "] " + message);
            if (t != null) t.printStackTrace();
        }
    }
}
