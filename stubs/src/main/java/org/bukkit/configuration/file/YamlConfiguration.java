// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** A file that is missing reads as empty, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            // Malformed YAML throws here, while Bukkit logs it.
            Map<String, Object> loaded = new Yaml().load(in);
            if (loaded != null) {
                config.root = loaded;
            }
        } catch (IOException e) {
            // stays empty
        }
        return config;
    }
}
