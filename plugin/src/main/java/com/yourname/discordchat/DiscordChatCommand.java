/*
 * Handles the /discordchat command and its tab completion: the first argument selects reload,
 * help, status or toggle, each gated by its own permission, and most replies are MessageManager
 * templates filled from placeholder maps. Toggle flips a boolean feature key in the plugin config,
 * saves it at once, and for the topic feature stops, reconfigures and possibly restarts the topic
 * updater. Status reads the same feature keys with the same defaults as toggle, so both agree on
 * what a missing key means. The message manager is taken from the plugin once, at construction, so
 * it must already be available then.
 */
package com.yourname.discordchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DiscordChatCommand implements CommandExecutor, TabCompleter {

    private final DiscordChat plugin;
    private final MessageManager messageManager;

    public DiscordChatCommand(DiscordChat plugin) {
        this.plugin = plugin;
        // Captured once; if the plugin later hands out a different manager, this command keeps
        // using this one.
        this.messageManager = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command shows help; every branch returns true, so Bukkit never prints the
        // plugin.yml usage text.
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload":
                if (!sender.hasPermission("discordchat.reload")) {
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.no_permission", new HashMap<>()));
                    return true;
                }
                
                // Any exception from the reload is caught, and its message fills the error
                // placeholder of the reload_error template instead of propagating to the server.
                try {
                    plugin.reloadDiscordBot();
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.reload_success", new HashMap<>()));
                } catch (Exception e) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("error", e.getMessage());
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.reload_error", placeholders));
                }
                return true;

            case "help":
                sendHelpMessage(sender);
                return true;

            case "status":
                if (!sender.hasPermission("discordchat.status")) {
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.no_permission", new HashMap<>()));
                    return true;
                }
                sendStatusMessage(sender);
                return true;
                
            case "toggle":
                if (!sender.hasPermission("discordchat.admin")) {
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.no_permission", new HashMap<>()));
                    return true;
                }
                
                // The feature name is required; any arguments after it are ignored.
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /discordchat toggle <deaths|advancements|playercount|topic>");
                    return true;
                }
                
                return handleToggleCommand(sender, args[1]);

            default:
                sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.unknown_command", new HashMap<>()));
                return true;
        }
    }

    /**
     * Each case reads the current flag with a default, writes its negation, saves the config to
     * disk and reports the new state; singular aliases are accepted alongside the plural names.
     * Example: with features.send_death_messages absent, the default false is read, so the first
     * toggle writes true and reports enabled.
     */
    private boolean handleToggleCommand(CommandSender sender, String feature) {
        switch (feature.toLowerCase()) {
            case "deaths":
            case "death":
                boolean currentDeath = plugin.getConfig().getBoolean("features.send_death_messages", false);
                plugin.getConfig().set("features.send_death_messages", !currentDeath);
                plugin.saveConfig();
                sender.sendMessage("§eDeath messages " + (!currentDeath ? "§aenabled" : "§cdisabled"));
                return true;
                
            case "advancements":
            case "advancement":
                boolean currentAdv = plugin.getConfig().getBoolean("features.send_advancement_messages", false);
                plugin.getConfig().set("features.send_advancement_messages", !currentAdv);
                plugin.saveConfig();
                sender.sendMessage("§eAdvancement messages " + (!currentAdv ? "§aenabled" : "§cdisabled"));
                return true;
                
            case "playercount":
            case "count":
                // Unlike deaths and advancements this defaults to true, so toggling a missing key
                // writes false and reports disabled.
                boolean currentCount = plugin.getConfig().getBoolean("features.show_player_count", true);
                plugin.getConfig().set("features.show_player_count", !currentCount);
                plugin.saveConfig();
                sender.sendMessage("§ePlayer count display " + (!currentCount ? "§aenabled" : "§cdisabled"));
                return true;
                
            case "topic":
                boolean currentTopic = plugin.getConfig().getBoolean("features.channel_topic.enabled", true);
                plugin.getConfig().set("features.channel_topic.enabled", !currentTopic);
                plugin.saveConfig();
                
                // Update the topic updater if it exists
                if (plugin.getTopicUpdater() != null) {
                    // Stopping first lets loadConfig reread the flag just saved; the updater is
                    // started again only when the flag went from false to true, so disabling
                    // leaves it stopped.
                    plugin.getTopicUpdater().stop();
                    plugin.getTopicUpdater().loadConfig();
                    if (!currentTopic) {
                        plugin.getTopicUpdater().start();
                    }
                }
                
                // The reported state is the negated old value, which is the value just written.
                sender.sendMessage("§eChannel topic updates " + (!currentTopic ? "§aenabled" : "§cdisabled"));
                return true;
                
            default:
                sender.sendMessage("§cUnknown feature. Available: deaths, advancements, playercount, topic");
                return true;
        }
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_header", new HashMap<>()));
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_command", new HashMap<>()));
        
        // Each help line appears only with the same permission that onCommand checks for that
        // subcommand; the toggle line is a fixed string rather than a template.
        if (sender.hasPermission("discordchat.reload")) {
            sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_reload", new HashMap<>()));
        }
        if (sender.hasPermission("discordchat.status")) {
            sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_status", new HashMap<>()));
        }
        
        if (sender.hasPermission("discordchat.admin")) {
            sender.sendMessage("§e/discordchat toggle <feature> §f- Toggle features on/off");
        }
    }

    private void sendStatusMessage(CommandSender sender) {
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_header", new HashMap<>()));
        
        Map<String, String> enabledPlaceholders = new HashMap<>();
        // No explicit default is passed, so a missing key falls back to the config defaults or
        // false.
        boolean enabled = plugin.getConfig().getBoolean("discord.enabled");
        enabledPlaceholders.put("status", enabled ? messageManager.getMessage("commands.status_yes") : messageManager.getMessage("commands.status_no"));
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_enabled", enabledPlaceholders));
        
        Map<String, String> channelPlaceholders = new HashMap<>();
        String channelId = plugin.getConfig().getString("discord.channel-id", "");
        // An empty id or the literal placeholder text left in the config both count as not
        // configured, so the raw placeholder is never shown as a channel.
        channelPlaceholders.put("channel_id", channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE") ? messageManager.getMessage("commands.status_not_configured") : channelId);
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_channel", channelPlaceholders));
        
        Map<String, String> botPlaceholders = new HashMap<>();
        botPlaceholders.put("status", plugin.isBotConnected() ? messageManager.getMessage("commands.status_connected") : messageManager.getMessage("commands.status_disconnected"));
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_bot_connected", botPlaceholders));
        
        // The topic line is omitted when no updater exists; a disabled updater reads as disabled
        // even if it is running, and an enabled but stopped one gets its own yellow state.
        if (plugin.getTopicUpdater() != null) {
            Map<String, String> topicPlaceholders = new HashMap<>();
            boolean topicEnabled = plugin.getTopicUpdater().isEnabled();
            boolean topicRunning = plugin.getTopicUpdater().isRunning();
            String topicStatus;
            if (!topicEnabled) {
                topicStatus = "§cDisabled";
            } else if (topicRunning) {
                topicStatus = "§aRunning";
            } else {
                topicStatus = "§eEnabled but not running";
            }
            topicPlaceholders.put("status", topicStatus);
            sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_topic_updater", topicPlaceholders));
        }
        
        sender.sendMessage("§6=== Features ===");
        
        // Defaults match those in handleToggleCommand, so a missing key shows the same state the
        // first toggle flips from.
        boolean deathEnabled = plugin.getConfig().getBoolean("features.send_death_messages", false);
        sender.sendMessage("§eDeath Messages: " + (deathEnabled ? "§aEnabled" : "§cDisabled"));
        
        boolean advancementEnabled = plugin.getConfig().getBoolean("features.send_advancement_messages", false);
        sender.sendMessage("§eAdvancement Messages: " + (advancementEnabled ? "§aEnabled" : "§cDisabled"));
        
        boolean playerCountEnabled = plugin.getConfig().getBoolean("features.show_player_count", true);
        sender.sendMessage("§ePlayer Count Display: " + (playerCountEnabled ? "§aEnabled" : "§cDisabled"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // help is always offered and the rest only with their permissions, then filtered by prefix
        // of the lowercased typed text; typing "re" yields "reload" when permitted, and an empty
        // argument yields every allowed entry.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("help");
            if (sender.hasPermission("discordchat.reload")) {
                completions.add("reload");
            }
            if (sender.hasPermission("discordchat.status")) {
                completions.add("status");
            }
            if (sender.hasPermission("discordchat.admin")) {
                completions.add("toggle");
            }
            
            return completions.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        // Second-position completions come only after toggle, and only the plural feature names
        // are offered although handleToggleCommand also accepts the singular aliases.
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            List<String> features = new ArrayList<>();
            features.add("deaths");
            features.add("advancements");
            features.add("playercount");
            features.add("topic");
            
            return features.stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        // Returning an empty list rather than null stops Bukkit from falling back to online player
        // names.
        return new ArrayList<>();
    }
}
