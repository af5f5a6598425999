// Stand-in launcher: plays Forge's part (finds the mod through META-INF/mods.toml, constructs it,
// registers its event subscribers) and the world's part (runs a world file, one command a line).
package standin;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class WorldLauncher {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private final ServerLevel level = new ServerLevel();
    private final List<Method> listeners = new ArrayList<>();
    private final List<CopperGolemEntity> golems = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: WorldLauncher <world file>");
            System.exit(2);
        }
        WorldLauncher launcher = new WorldLauncher();
        launcher.loadMod();
        launcher.run(Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8));
    }

    /** Forge's part: mods.toml gives the mod id; class bytes, read with ASM, give the mod and its subscribers. */
    public void loadMod() throws Exception {
        URL toml = ClassLoader.getSystemResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/mods.toml on the class path");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes only the first modId in mods.toml, while Forge loads every [[mods]] entry.
        Matcher id = Pattern.compile("\\[\\[mods]]\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
        if (!id.find()) throw new IllegalStateException("mods.toml names no mod");
        String modId = id.group(1);
        List<String> modClasses = new ArrayList<>();
        for (String entry : classEntries(toml)) {
            ClassNode node = new ClassNode();
            try (InputStream in = ClassLoader.getSystemResourceAsStream(entry)) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            if (node.visibleAnnotations == null) continue;
            for (AnnotationNode annotation : node.visibleAnnotations) {
                String name = node.name.replace('/', '.');
                // Puts the @Mod class at index 0, which is the one constructed below, and adds
                // each subscriber class after it.
                if (annotation.desc.equals(MOD) && modId.equals(value(annotation, "value"))) modClasses.add(0, name);
                if (annotation.desc.equals(SUBSCRIBER) && modId.equals(value(annotation, "modid"))) modClasses.add(name);
            }
        }
        if (modClasses.isEmpty()) throw new IllegalStateException("no class is annotated @Mod(\"" + modId + "\")");
        Class.forName(modClasses.get(0)).getConstructor().newInstance();
        for (String subscriber : modClasses.subList(1, modClasses.size())) {
            for (Method method : Class.forName(subscriber).getMethods()) {
                // Takes public static one-argument methods from subscriber classes whatever their
                // bus, while Forge puts Bus.MOD subscribers on the mod's own bus.
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                        && method.isAnnotationPresent(net.minecraftforge.eventbus.api.SubscribeEvent.class)) listeners.add(method);
            }
        }
        System.out.println("loaded mod " + modId + " (" + modClasses.get(0) + ", " + listeners.size() + " listener(s))");
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }

    /** The class files beside mods.toml, in its jar or its folder. */
    private static List<String> classEntries(URL toml) throws Exception {
        List<String> out = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry entry : jar.stream().toList()) if (entry.getName().endsWith(".class")) out.add(entry.getName());
            }
            return out;
        }
        Path root = Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(f -> f.toString().endsWith(".class")).forEach(f -> out.add(root.relativize(f).toString().replace('\\', '/')));
        }
        return out;
    }

    private void post(Object event) throws Exception {
        for (Method listener : listeners) {
            // Calls the matching listeners in registration order, even after one cancels the
            // event, while Forge orders them by priority and skips cancelled events for listeners
            // that don't ask to receive them.
            if (listener.getParameterTypes()[0].isInstance(event)) listener.invoke(null, event);
        }
    }

    /** The world's part: each line a command, each result printed. */
    public void run(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).replaceFirst("#.*", "").trim();
            if (line.isEmpty()) continue;
            try {
                System.out.println(command(line.split("\\s+")));
            } catch (Exception e) {
                System.out.println("line " + (i + 1) + ": skipped, " + (e.getMessage() == null ? e : e.getMessage()));
            }
        }
    }

    private String command(String[] a) throws Exception {
        switch (a[0]) {
            case "item" -> {
                int max = a.length > 3 ? Integer.parseInt(a[3]) : 64;
                Item item = switch (a[2]) {
                    case "block" -> new BlockItem(max);
                    case "food" -> new Item(max, true, 0);
                    case "tool" -> new Item(1, false, 250);
                    case "misc" -> new Item(max, false, 0);
                    default -> throw new IllegalArgumentException("unknown item kind " + a[2]);
                };
                ForgeRegistries.ITEMS.register(new ResourceLocation(a[1]), item);
                return "item " + a[1] + " (" + a[2] + ")";
            }
            case "chest", "double" -> {
                boolean isDouble = a[0].equals("double");
                BlockPos pos = pos(a, 1);
                BlockState state = new BlockState(switch (a[4]) {
                    case "copper" -> "copper_chest";
                    case "plain" -> "chest";
                    default -> throw new IllegalArgumentException("unknown chest kind " + a[4]);
                });
                SimpleContainer container = new SimpleContainer(isDouble ? 54 : 27);
                for (int i = 5, slot = 0; i < a.length; i++) {
                    String[] spec = a[i].split("\\*");
                    Item item = item(spec[0]);
                    for (int left = spec.length > 1 ? Integer.parseInt(spec[1]) : 1; left > 0; left -= item.getMaxStackSize()) {
                        container.m_6836_(slot++, new ItemStack(item, Math.min(left, item.getMaxStackSize())));
                    }
                }
                // The second half always sits one block east (x+1) here, while Minecraft joins
                // chests along either horizontal axis.
                BlockPos other = new BlockPos(pos.m_123341_() + 1, pos.m_123342_(), pos.m_123343_());
                level.setBlockEntity(new ChestBlockEntity(pos, state, container, isDouble ? other : null));
                if (isDouble) level.setBlockEntity(new ChestBlockEntity(other, state, container, pos));
                return a[0] + " at " + pos + " (" + a[4] + ")";
            }
            case "golem" -> {
                CopperGolemEntity golem = new CopperGolemEntity(level);
                golem.setPos(pos(a, 1));
                level.entities().add(golem);
                golems.add(golem);
                return "golem " + golems.size() + " at " + golem.m_20183_();
            }
            case "mob" -> {
                PathfinderMob mob = new PathfinderMob(level);
                mob.setPos(pos(a, 1));
                level.entities().add(mob);
                return "mob at " + mob.m_20183_();
            }
            case "config" -> {
                Object value = a[2].matches("-?\\d+") ? (Object) Integer.valueOf(a[2]) : a[2];
                // Sets the value without the range check, while Forge replaces an out-of-range
                // value from the file with its default.
                if (!ModLoadingContext.get().setConfigValue(a[1], value)) throw new IllegalArgumentException("no config value " + a[1]);
                return "config " + a[1] + " = " + a[2];
            }
            case "use" -> {
                int n = Integer.parseInt(a[1]);
                CopperGolemEntity golem = golems.get(n - 1);
                Player player = new Player(level);
                player.setPos(golem.m_20183_());
                for (int i = 2; i < a.length; i++) {
                    if (a[i].equals("sneak")) player.setSneaking(true);
                    else player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item(a[i]), 1));
                }
                PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, golem);
                post(event);
                if (!player.messages().isEmpty()) return "golem " + n + ": " + String.join(", ", player.messages());
                return "golem " + n + ": " + (event.isCanceled() ? "interaction cancelled" : "the interaction went on to the golem");
            }
            case "tick" -> {
                int n = Integer.parseInt(a[1]);
                for (int t = 0; t < n; t++) for (Entity entity : new ArrayList<>(level.entities())) entity.tick();
                return "ticked " + n;
            }
            case "reload" -> {
                for (int i = 0; i < golems.size(); i++) {
                    CopperGolemEntity old = golems.get(i);
                    CompoundTag tag = new CompoundTag();
                    old.m_7380_(tag);
                    CopperGolemEntity loaded = new CopperGolemEntity(level);
                    loaded.m_7378_(tag);
                    // The tag stand-in holds ints only, so position and hand carry over directly.
                    loaded.setPos(old.m_20183_());
                    loaded.m_8061_(EquipmentSlot.MAINHAND, old.m_21205_());
                    level.entities().set(level.entities().indexOf(old), loaded);
                    golems.set(i, loaded);
                }
                return "reloaded " + golems.size() + " golem(s)";
            }
            case "show" -> {
                return show();
            }
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    private String show() throws Exception {
        StringBuilder out = new StringBuilder();
        List<Container> shown = new ArrayList<>();
        for (BlockEntity be : level.blockEntities()) {
            if (!(be instanceof ChestBlockEntity chest) || shown.contains(chest.getContainer())) continue;
            shown.add(chest.getContainer());
            out.append(chest.getOtherHalf() == null ? "chest " : "double ").append(be.m_58899_()).append(' ')
                    .append(be.m_58900_()).append(':');
            for (int slot = 0; slot < chest.getContainer().m_6643_(); slot++) {
                ItemStack stack = chest.getContainer().m_8020_(slot);
                if (!stack.m_41619_()) out.append(' ').append(stack);
            }
            out.append('\n');
        }
        Method getMode = Class.forName("com.example.coppergolemsmartsorter.SorterModeManager").getMethod("getMode", Object.class);
        for (Entity entity : level.entities()) {
            if (entity instanceof CopperGolemEntity golem) {
                out.append("golem ").append(golems.indexOf(golem) + 1).append(" at ").append(golem.m_20183_())
                        .append(" mode ").append(getMode.invoke(null, golem)).append(" hand ").append(golem.m_21205_()).append('\n');
            } else {
                out.append("mob at ").append(entity.m_20183_()).append('\n');
            }
        }
        return out.toString().stripTrailing();
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        return item;
    }
}
