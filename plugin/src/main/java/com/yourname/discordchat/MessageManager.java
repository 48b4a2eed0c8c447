package com.yourname.discordchat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the texts of messages.yml and fills their {name} placeholders; the file is saved to the
 * data folder on first start so an admin can edit it, and reloadMessages() picks the edits up.
 */
public class MessageManager {

    /**
     * Only lowercase letters and underscores name a placeholder, so {Online} or {max-players}
     * stays as typed.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z_]+)}");
    private static final Pattern COLOR_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private final DiscordChat plugin;
    private FileConfiguration messages;

    public MessageManager(DiscordChat plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // The bundled file is copied only when it is absent, so an admin's edits are never
        // overwritten.
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getMessage(String path) {
        return getFormattedMessage(path, new HashMap<>());
    }

    public String getFormattedMessage(String path, String name, String value) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put(name, value);
        return getFormattedMessage(path, placeholders);
    }

    /** A missing message shows its path, so the key to add to messages.yml is plain to see. */
    public String getFormattedMessage(String path, Map<String, String> placeholders) {
        return getFormattedMessage(path, placeholders, "Missing message: " + path);
    }

    /** The fallback is the template used when the path holds no text. */
    public String getFormattedMessage(String path, Map<String, String> placeholders, String fallback) {
        return fill(template(path, fallback), placeholders);
    }

    /**
     * Works like getFormattedMessage: & codes are not turned into §, so they reach Discord as
     * typed.
     */
    public String getDiscordMessage(String path, Map<String, String> placeholders) {
        return getFormattedMessage(path, placeholders);
    }

    /**
     * The template's & colour codes become § before the values go in, so text typed by players or
     * Discord users is never coloured.
     */
    public String getFormattedMinecraftMessage(String path, Map<String, String> placeholders) {
        String template = template(path, "Missing message: " + path);
        // For example, "&aHi {username}" with username "&cBob" becomes "§aHi &cBob".
        return fill(COLOR_CODE.matcher(template).replaceAll("§$1"), placeholders);
    }

    private String template(String path, String fallback) {
        Object text = messages.get(path);
        // Lists, numbers and sections count as missing and use the fallback.
        return text instanceof String ? (String) text : fallback;
    }

    /**
     * One pass over the template, so a value that holds "{name}" is left as typed; a placeholder
     * that is not given stays as it is, and a null value shows as "null".
     */
    private static String fill(String template, Map<String, String> placeholders) {
        return PLACEHOLDER.matcher(template).replaceAll(match -> Matcher.quoteReplacement(
                placeholders.containsKey(match.group(1)) ? String.valueOf(placeholders.get(match.group(1))) : match.group()));
    }
}
