package com.example.aitpscontrol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.example.standin.StandInMob;
import com.example.standin.StandInServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/** The stand-in server in a temporary folder, with the plug-in loaded from the test class path as the server loads a jar. */
final class TestServer {
    static final String SPIGOT = """
            world-settings:
              default:
                entity-activation-range:
                  animals: 32
                  monsters: 32
                  raiders: 64
                  misc: 16
                  water: 16
                  villagers: 32
                  flying-monsters: 32
            """;

    final Path folder;
    final StandInServer server;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    AITPSControlPlugin plugin;

    TestServer(File folder, String spigotYml, String configYml) {
        this.folder = folder.toPath();
        try {
            if (spigotYml != null) {
                Files.writeString(this.folder.resolve("spigot.yml"), spigotYml);
            }
            if (configYml != null) {
                writeConfig(configYml);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new StandInServer(folder, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    /** Enabled with this config.yml (null: the bundled one) and the sample spigot.yml. */
    static TestServer start(File folder, String configYml) {
        TestServer test = new TestServer(folder, SPIGOT, configYml);
        test.enable();
        return test;
    }

    Path configFile() {
        return folder.resolve("plugins/AITPSControl/config.yml");
    }

    void writeConfig(String yaml) throws IOException {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), yaml);
    }

    void enable() {
        try {
            ClassLoader loader = getClass().getClassLoader();
            plugin = (AITPSControlPlugin) server.loadPlugin(loader, loader.getResource("plugin.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Settings read from this YAML, as the plug-in reads its config.yml. */
    PluginSettings settings(String yaml) throws IOException {
        Path file = Files.createTempFile(folder, "config", ".yml");
        Files.writeString(file, yaml);
        return PluginSettings.fromConfig(YamlConfiguration.loadConfiguration(file.toFile()));
    }

    /** Console lines; returns what the server printed meanwhile, without colours. */
    String run(String... lines) {
        bytes.reset();
        for (String line : lines) {
            server.dispatch(line);
        }
        return output();
    }

    String output() {
        return bytes.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[;\\d]*m", "");
    }

    /** One throttle cycle and the ticks after it that a staggered AI restore needs. */
    void cycle() {
        server.tick(30);
    }

    StandInMob spawn(EntityType type, double x) {
        return server.spawn(type, "world", x, 64, 0, mob -> { });
    }

    StandInMob spawnWithoutAi(EntityType type, double x) {
        return server.spawn(type, "world", x, 64, 0, mob -> mob.setAI(false));
    }

    void player(String name, double x) {
        server.player(name, "world", x, 64, 0, true, java.util.Set.of());
    }
}
