// Stand-in for Mixin's loader (Forge's ModLauncher plays it in the game): a java agent that boots
// Mixin with the configuration named by its argument and passes each class being loaded through
// Mixin's transformer, reading class bytes from the class path.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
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
    private static IMixinTransformerFactory factory;

    private MixinAgent() {
    }

    public static void premain(String config, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        // The phases are reached at once here, while under ModLauncher they follow the launch
        // steps.
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = factory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // A null return leaves the class as loaded, so this passes through every class
                // from a non-bootstrap loader except the JDK, Mixin and ASM.
                if (loader == null || name == null || name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                        || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")) return null;
                String dotted = name.replace('/', '.');
                return transformer.transformClassBytes(dotted, dotted, bytes);
            }
        });
    }

    /** The service Mixin finds through META-INF/services. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override public String getName() { return "StandIn"; }

        @Override public boolean isValid() { return true; }

        @Override public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory transformerFactory) factory = transformerFactory;
            super.offer(internal);
        }

        @Override public IClassProvider getClassProvider() { return this; }

        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }

        @Override public ITransformerProvider getTransformerProvider() { return null; }

        @Override public IClassTracker getClassTracker() { return null; }

        @Override public IMixinAuditTrail getAuditTrail() { return null; }

        @Override public Collection<String> getPlatformAgents() { return List.of(); }

        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

        @Override public InputStream getResourceAsStream(String name) { return ClassLoader.getSystemResourceAsStream(name); }

        @Override public URL[] getClassPath() { return new URL[0]; }

        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }

        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
        }

        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return findClass(name, initialize);
        }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        /**
         * Ignores runTransformers: it always reads the untransformed bytes from the system class
         * path.
         */
        @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }
    }

    /** Mixin's global properties: a plain map. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }

        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }

        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
            return String.valueOf(values.getOrDefault(((Key) key).name(), defaultValue));
        }
    }
}
