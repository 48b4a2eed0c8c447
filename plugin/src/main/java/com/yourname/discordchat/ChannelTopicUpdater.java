/*
 * Keeps the Discord channel's topic showing live server figures: online players, maximum players
 * and a server name. loadConfig reads the on/off switch, the interval and the template. start
 * cancels any earlier task through stop, then runs updateChannelTopic on a repeating asynchronous
 * Bukkit timer; forceUpdate queues one extra run. Each run builds the text with
 * generateChannelTopic, skips it when it equals lastTopic, and otherwise asks JDA to set it,
 * recording the text only once Discord accepts it. The JDA instance and channel id are fetched
 * from the plugin on every run, so a rebuilt bot is picked up by the same task.
 */
package com.yourname.discordchat;

import java.util.HashMap;
import java.util.Map;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ChannelTopicUpdater {
    
    private final DiscordChat plugin;
    private final MessageManager messageManager;
    private BukkitTask updateTask;
    private boolean enabled;
    private int updateInterval;
    private String topicFormat;
    /**
     * Holds the last topic Discord confirmed. Starting empty means the first non-empty topic that
     * reaches the comparison is sent.
     */
    private String lastTopic = "";
    
    public ChannelTopicUpdater(DiscordChat plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        loadConfig();
    }
    
    public void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        this.enabled = config.getBoolean("features.channel_topic.enabled", true);
        // The interval is in seconds and clamped to at least 5. A configured 2 becomes 5, which
        // start turns into a period of 100 ticks.
        this.updateInterval = Math.max(5, config.getInt("features.channel_topic.update_interval", 5));
        this.topicFormat = config.getString("features.channel_topic.format", 
            "🎮 Minecraft Server | Online: {online_players}/{max_players} | Server: {server_name}");
    }
    
    public void start() {
        if (!enabled) {
            plugin.getLogger().info(messageManager.getMessage("console.channel_topic_disabled"));
            return;
        }
        
        // Cancelling first means a second call to start, as after a reload, leaves one timer
        // rather than two.
        stop();
        
        // The first run comes after 20 ticks, about one second, then one every updateInterval × 20
        // ticks, all off the main server thread.
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                updateChannelTopic();
            }
        }.runTaskTimerAsynchronously(plugin, 20L, updateInterval * 20L);
    }
    
    public void stop() {
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
            updateTask = null;
        }
    }
    
    private void updateChannelTopic() {
        JDA jda = plugin.getJDA();
        // Runs before the bot is connected, or after it has shut down, end here quietly and wait
        // for the next tick.
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            return;
        }
        
        FileConfiguration config = plugin.getConfig();
        String channelId = config.getString("discord.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            return;
        }
        
        String newTopic = generateChannelTopic();
        
        // Skipping an unchanged topic avoids a Discord request every interval while the player
        // count stays the same.
        if (newTopic.equals(lastTopic)) {
            return;
        }
        
        channel.getManager().setTopic(newTopic)
            .queue(
                success -> {
                    // Only a success updates lastTopic, so a rejected change is tried again on the
                    // next run.
                    lastTopic = newTopic;
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        plugin.getLogger().info(messageManager.getMessage("console.channel_topic_updated"));
                    }
                },
                error -> {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("error", error.getMessage());
                    plugin.getLogger().warning(messageManager.getFormattedMessage("console.channel_topic_error", placeholders));
                    
                    // The hints match lowercase fragments of the error text. Any message
                    // containing "permission" takes the first branch, so only other messages can
                    // reach the rate-limit or access hints.
                    if (error.getMessage() != null) {
                        if (error.getMessage().toLowerCase().contains("missing permissions") || 
                            error.getMessage().toLowerCase().contains("permission")) {
                            plugin.getLogger().warning("Missing permissions to update channel topic. Bot needs 'Manage Channels' permission.");
                        } else if (error.getMessage().toLowerCase().contains("rate limit")) {
                            plugin.getLogger().warning("Rate limited while updating channel topic. Consider increasing update interval.");
                        } else if (error.getMessage().toLowerCase().contains("missing access")) {
                            plugin.getLogger().warning("Bot doesn't have access to update the channel topic.");
                        }
                    }
                }
            );
    }
    
    private String generateChannelTopic() {
        Map<String, String> placeholders = new HashMap<>();
        
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        
        FileConfiguration config = plugin.getConfig();
        String serverName = config.getString("server.name", "");
        
        // An empty server.name falls back to the Bukkit server's name. "Minecraft Server" is used
        // when that name is missing, empty, equals "Unknown Server" or its lookup throws.
        if (serverName == null || serverName.isEmpty()) {
            try {
                serverName = Bukkit.getServer().getName();
            } catch (Exception ignored) {
                serverName = "Minecraft Server";
            }
            
            if (serverName == null || serverName.isEmpty() || serverName.equals("Unknown Server")) {
                serverName = "Minecraft Server";
            }
        }
        
        placeholders.put("online_players", String.valueOf(onlinePlayers));
        placeholders.put("max_players", String.valueOf(maxPlayers));
        placeholders.put("server_name", serverName);
        
        // The keys match the {online_players}, {max_players} and {server_name} tokens of the
        // default format. The template is topicFormat itself, so the message key is passed empty.
        return messageManager.getFormattedMessage("", placeholders, topicFormat);
    }
    
    public void forceUpdate() {
        if (enabled) {
            // Only the enabled flag is checked here. The run itself still stops early when the bot
            // is not connected or the topic is unchanged.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::updateChannelTopic);
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isRunning() {
        return updateTask != null && !updateTask.isCancelled();
    }
}
