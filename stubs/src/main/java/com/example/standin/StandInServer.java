// Stand-in for the Paper server: the host's part that this plug-in needs, and no more.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.ansi.ANSIComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: a folder with plugins/ and spigot.yml, the worlds {@code world} and
 * {@code world_nether}, and a console on standard input (see {@link #HELP}).
 */
public final class StandInServer implements Server {
    static final String HELP = "Commands: spawn <type> <x> <y> <z> [world] [name=<name>] [tamed] [noai] [meta=<key>]"
            + " | player <name> <x> <y> <z> [world] [op] [perm=<permission>,...] | tps <value> | tick [n]"
            + " | interact|interact-at|hit|shoot <player|#mob> <#mob> | kill <#mob> | unload|load <world> <chunk-x> <chunk-z>"
            + " | mobs | as <player> <command> | <plug-in command> | stop";

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commandOwners = new HashMap<>();
    private final Map<String, String> commandUsages = new HashMap<>();
    private final CommandSender console = new ConsoleSender();
    private double tps = 20.0;
    private int nextEntityId = 1;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder.getAbsoluteFile();
        this.out = out;
        worlds.put("world", new StandInWorld("world"));
        worlds.put("world_nether", new StandInWorld("world_nether"));
        HandlerList.unregisterAll();
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.WARNING ? "WARN" : record.getLevel().getName();
                out.printf("[%s %s]: %s%n", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                        level, record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    out.print(trace);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
            }
            if (!server.dispatch(line)) {
                return;
            }
        }
        server.stop();
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            sendMessage(Component.text(message));
        }

        @Override
        public void sendMessage(Component message) {
            print("", message);
        }
    }

    private static final class Arrow extends StandInEntity implements Projectile {
        private final ProjectileSource shooter;

        private Arrow(int id, StandInEntity shooter) {
            super(id, EntityType.ARROW, shooter.getWorld(), shooter.getLocation().getX(),
                    shooter.getLocation().getY(), shooter.getLocation().getZ());
            this.shooter = shooter instanceof ProjectileSource source ? source : null;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    void print(String prefix, Component message) {
        out.println(prefix + ANSIComponentSerializer.ansi().serialize(message));
    }

    // ---- the host's part: plug-ins ----

    /** Loads and enables each jar in plugins/, each in a class loader of its own. */
    public void loadPlugins() throws IOException {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Each jar is enabled right after it loads, in the order the folder lists them; Paper
        // first loads every plug-in, orders them by their declared dependencies, and only then
        // enables them.
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            URL description = loader.findResource("plugin.yml");
            if (description == null) {
                Logger.getLogger("").severe("Could not load '" + jar + "': no plugin.yml");
                continue;
            }
            loadPlugin(loader, description);
        }
    }

    /** Creates the plug-in from its plugin.yml, gives it its data folder and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader, URL description) throws IOException {
        Map<String, Object> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the main class of " + name, e);
        }
        plugin.init(name, new File(new File(folder, "plugins"), name));
        // Only each command's name and usage are read; aliases and the other command keys, which
        // Paper honours, are ignored.
        if (yml.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((command, options) -> {
                commandOwners.put(String.valueOf(command).toLowerCase(Locale.ROOT), plugin);
                if (options instanceof Map<?, ?> map && map.get("usage") != null) {
                    commandUsages.put(String.valueOf(command).toLowerCase(Locale.ROOT), String.valueOf(map.get("usage")));
                }
            });
        }
        plugins.add(plugin);
        Logger.getLogger("").info("Enabling " + name + " v" + yml.get("version"));
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            Logger.getLogger("").log(Level.SEVERE, "Error occurred while enabling " + name, e);
            plugin.setEnabled(false);
        }
        return plugin;
    }

    /** Disables every plug-in, last loaded first. */
    public void stop() {
        Logger.getLogger("").info("Stopping server");
        for (int i = plugins.size() - 1; i >= 0; i--) {
            // The plug-in is disabled through setEnabled alone, not through a plug-in manager,
            // which in Paper also cancels its tasks and unregisters its listeners.
            plugins.get(i).setEnabled(false);
        }
    }

    public void performCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        JavaPlugin owner = commandOwners.get(label);
        if (owner == null || !owner.isEnabled()) {
            sender.sendMessage("Unknown command. " + HELP);
            return;
        }
        try {
            // The command runs without any permission check, whereas Paper refuses a sender who
            // lacks the permission declared for the command.
            if (!owner.onCommand(sender, new Command(label), label, Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage(commandUsages.getOrDefault(label, "/" + label).replace("<command>", label));
            }
        } catch (RuntimeException e) {
            Logger.getLogger("").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    // ---- the host's part: the game ----

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // A tick here only runs scheduled tasks: no entity moves, no AI runs, and the reported
            // TPS does not follow the ticks.
            scheduler.tick();
        }
    }

    public void setTps(double value) {
        tps = value;
    }

    public StandInWorld world(String name) {
        return worlds.get(name);
    }

    /** Spawns a mob set up as given, loading its chunk; a cancelled spawn takes it away again. */
    public StandInMob spawn(EntityType type, String worldName, double x, double y, double z, Consumer<StandInMob> setup) {
        StandInWorld world = worlds.get(worldName);
        StandInMob mob = world == null ? null : StandInMob.create(nextEntityId, type, world, x, y, z);
        if (mob == null) {
            throw new IllegalArgumentException("cannot spawn " + type + " in " + worldName);
        }
        nextEntityId++;
        setup.accept(mob);
        // The mob joins the world before the spawn event and leaves it again if the event is
        // cancelled, so listeners see it already added; in Paper the event fires before the entity
        // is added.
        world.add(mob);
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob);
        HandlerList.call(event);
        if (event.isCancelled()) {
            world.remove(mob);
        }
        return mob;
    }

    /** Joins a new player, or moves one who is online; either way sets op and permissions. */
    public StandInPlayer player(String name, String worldName, double x, double y, double z, boolean op, Set<String> permissions) {
        StandInWorld world = worlds.get(worldName);
        if (world == null) {
            throw new IllegalArgumentException("no world " + worldName);
        }
        StandInPlayer player = players.get(name);
        if (player == null) {
            player = new StandInPlayer(this, nextEntityId++, name, world, x, y, z);
            players.put(name, player);
        } else {
            player.getWorld().remove(player);
            player.moveTo(world, x, y, z);
        }
        // No join event fires for a new player and no teleport event fires for a moved one, as
        // Paper would.
        world.add(player);
        player.setOp(op);
        player.setPermissions(permissions);
        return player;
    }

    public StandInPlayer player(String name) {
        return players.get(name);
    }

    public void interact(StandInPlayer player, StandInMob mob, boolean at) {
        HandlerList.call(at ? new PlayerInteractAtEntityEvent(player, mob) : new PlayerInteractEntityEvent(player, mob));
    }

    /** The attacker hits the mob, or shoots it with an arrow. */
    public void damage(StandInEntity attacker, StandInMob mob, boolean shoot) {
        Entity damager = shoot ? new Arrow(nextEntityId++, attacker) : attacker;
        // Only the event fires: no damage is dealt even when it is not cancelled, and the arrow
        // never joins a world.
        HandlerList.call(new EntityDamageByEntityEvent(damager, mob));
    }

    public void kill(StandInMob mob) {
        HandlerList.call(new EntityDeathEvent(mob));
        mob.die();
        mob.getWorld().remove(mob);
    }

    /** The mob with this entity id, loaded or not; null once it died. */
    public StandInMob mob(int entityId) {
        for (StandInWorld world : worlds.values()) {
            for (StandInEntity entity : world.entities()) {
                if (entity instanceof StandInMob mob && mob.getEntityId() == entityId) {
                    return mob;
                }
            }
        }
        return null;
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** The server folder itself, so that its parent file is the server folder. */
    @Override
    public File getWorldContainer() {
        return new File(folder, ".");
    }

    @Override
    public List<World> getWorlds() {
        // An immutable copy, where Paper returns a mutable list of its worlds.
        return List.copyOf(worlds.values());
    }

    /** Only a valid entity is found. */
    @Override
    public Entity getEntity(UUID uuid) {
        for (StandInWorld world : worlds.values()) {
            StandInEntity entity = world.entity(uuid);
            if (entity != null && entity.isValid()) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // A snapshot copy, where Paper gives an unmodifiable view that follows players as they
        // join and leave.
        return List.copyOf(players.values());
    }

    @Override
    public double[] getTPS() {
        // Paper reports three averages, over one, five and fifteen minutes; here all three are the
        // value last set, 20 until setTps changes it.
        return new double[] {tps, tps, tps};
    }

    // ---- the console ----

    /** Carries out one console line; false once the server stopped. */
    public boolean dispatch(String line) {
        String[] args = line.trim().split("\\s+");
        if (line.isBlank() || line.startsWith("#")) {
            return true;
        }
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "spawn" -> spawnCommand(args);
                case "player" -> playerCommand(args);
                case "tps" -> {
                    setTps(Double.parseDouble(args[1]));
                    out.println("TPS set to " + tps);
                }
                case "tick" -> {
                    int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 1;
                    tick(ticks);
                    out.println("Advanced " + ticks + " tick(s)");
                }
                case "interact", "interact-at" -> interact(onlinePlayer(args[1]), mobArg(args[2]), args[0].equals("interact-at"));
                case "hit", "shoot" -> damage(args[1].startsWith("#") ? mobArg(args[1]) : onlinePlayer(args[1]),
                        mobArg(args[2]), args[0].equals("shoot"));
                case "kill" -> kill(mobArg(args[1]));
                case "unload" -> worldArg(args[1]).unloadChunk(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                case "load" -> worldArg(args[1]).getChunkAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                case "mobs" -> listMobs();
                case "as" -> performCommand(onlinePlayer(args[1]), line.trim().split("\\s+", 3)[2]);
                default -> {
                    if (commandOwners.containsKey(args[0].toLowerCase(Locale.ROOT))) {
                        performCommand(console, line);
                    } else {
                        out.println(HELP);
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("Cannot do that (" + (e instanceof IndexOutOfBoundsException ? "missing argument" : e.getMessage())
                    + "). " + HELP);
        }
        return true;
    }

    private void spawnCommand(String[] args) {
        String worldName = "world";
        List<String> options = new ArrayList<>();
        for (int i = 5; i < args.length; i++) {
            if (args[i].contains("=") || args[i].equals("tamed") || args[i].equals("noai")) {
                options.add(args[i]);
            } else {
                worldName = args[i];
            }
        }
        StandInMob mob = spawn(EntityType.valueOf(args[1].toUpperCase(Locale.ROOT)), worldName,
                Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]), created -> {
                    for (String option : options) {
                        if (option.startsWith("name=")) {
                            created.customName(Component.text(option.substring(5)));
                        } else if (option.startsWith("meta=")) {
                            created.addMetadata(option.substring(5));
                        } else if (option.equals("tamed")) {
                            created.setTamed(true);
                        } else if (option.equals("noai")) {
                            created.setAI(false);
                        }
                    }
                });
        out.println("Spawned " + describe(mob));
    }

    private void playerCommand(String[] args) {
        String worldName = "world";
        boolean op = false;
        Set<String> permissions = Set.of();
        for (int i = 5; i < args.length; i++) {
            if (args[i].equals("op")) {
                op = true;
            } else if (args[i].startsWith("perm=")) {
                permissions = Set.of(args[i].substring(5).split(","));
            } else {
                worldName = args[i];
            }
        }
        StandInPlayer player = player(args[1], worldName, Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                Double.parseDouble(args[4]), op, permissions);
        out.println("Player " + player.getName() + " at " + player.getLocation() + (op ? " (op)" : ""));
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private StandInMob mobArg(String raw) {
        StandInMob mob = mob(Integer.parseInt(raw.startsWith("#") ? raw.substring(1) : raw));
        if (mob == null) {
            throw new IllegalArgumentException("no mob " + raw);
        }
        return mob;
    }

    private StandInWorld worldArg(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private void listMobs() {
        int count = 0;
        for (StandInWorld world : worlds.values()) {
            for (StandInEntity entity : world.entities()) {
                if (entity instanceof StandInMob mob) {
                    out.println(describe(mob));
                    count++;
                }
            }
        }
        out.println(count + " mob(s)");
    }

    private static String describe(StandInMob mob) {
        StringBuilder text = new StringBuilder("#" + mob.getEntityId() + " "
                + mob.getType().getKey().getKey() + " " + mob.getLocation()
                + " ai=" + mob.hasAI() + " aware=" + mob.isAware() + " collidable=" + mob.isCollidable()
                + " breed=" + (mob instanceof org.bukkit.entity.Breedable ? mob.canBreed() : "-")
                + " wander=" + mob.hasWanderGoal());
        if (mob.getTarget() instanceof StandInEntity target) {
            text.append(" target=#").append(target.getEntityId());
        }
        if (mob.customName() != null) {
            text.append(" name=").append(ANSIComponentSerializer.ansi().serialize(mob.customName()));
        }
        if (mob.isTamed()) {
            text.append(" tamed");
        }
        mob.metadataKeys().forEach(key -> text.append(" meta=").append(key));
        if (!mob.isValid()) {
            text.append(" (unloaded)");
        }
        return text.toString();
    }
}
