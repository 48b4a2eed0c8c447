/*
 * Bridges Minecraft and one Discord text channel through a JDA bot. onEnable creates
 * MessageManager first, because both the topic updater's constructor and the config checks use it.
 * It then validates the token and channel id, registers itself as the Bukkit listener and connects
 * the bot. Bukkit events (chat, join, leave, and optionally deaths and advancements) are formatted
 * through MessageManager and queued to the channel, while the inner DiscordListener relays human
 * messages from that channel back into the game on the main thread. The enabled flag is the shared
 * gate: failed validation or a failed connection clears it, and each Bukkit event handler checks
 * it first.
 */
package com.yourname.discordchat;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordChat extends JavaPlugin implements Listener {
    
    /**
     * Assigned as soon as the builder returns and before awaitReady, so it can refer to an
     * instance that never became ready.
     */
    private JDA jda;
    private String channelId;
    private String token;
    private boolean enabled;
    private MessageManager messageManager;
    private ChannelTopicUpdater topicUpdater;
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        
        messageManager = new MessageManager(this);
        
        // Created before loadConfig but started only by initializeBot once the bot is ready, so no
        // timer runs while the bridge is off.
        topicUpdater = new ChannelTopicUpdater(this);
        
        loadConfig();
        
        getServer().getPluginManager().registerEvents(this, this);
        
        if (enabled) {
            initializeBot();
        } else {
            getLogger().warning(messageManager.getMessage("console.plugin_disabled_config"));
        }
        
        // The command is registered whether or not the bot connected.
        getCommand("discordchat").setExecutor(new DiscordChatCommand(this));
        
        getLogger().info(messageManager.getMessage("console.plugin_enabled"));
    }
    
    @Override
    public void onDisable() {
        // The topic timer stops before the bot does, so no update runs against a closing
        // connection.
        if (topicUpdater != null) {
            topicUpdater.stop();
        }
        
        if (jda != null) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                String shutdownMessage = messageManager.getMessage("discord.server_stop");
                // The farewell is queued before jda.shutdown() is called, while the connection is
                // still open.
                channel.sendMessage(shutdownMessage).queue();
            }
            jda.shutdown();
        }
        getLogger().info(messageManager.getMessage("console.plugin_disabled"));
    }
    
    private void loadConfig() {
        FileConfiguration config = getConfig();
        
        // channelId is used by every send method and by DiscordListener to filter incoming
        // messages.
        token = config.getString("discord.token", "");
        channelId = config.getString("discord.channel-id", "");
        enabled = config.getBoolean("discord.enabled", true);
        
        // The two checks run independently, so a config missing both values logs two errors before
        // the bridge is switched off. The literal YOUR_BOT_TOKEN_HERE and YOUR_CHANNEL_ID_HERE
        // values count as unset.
        if (enabled) {
            if (token.isEmpty() || token.equals("YOUR_BOT_TOKEN_HERE")) {
                getLogger().severe(messageManager.getMessage("errors.token_missing"));
                enabled = false;
            }
            
            if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
                getLogger().severe(messageManager.getMessage("errors.channel_id_missing"));
                enabled = false;
            }
        }
    }
    
    /**
     * Teardown comes first: the timer stops and the bot shuts down. Config, messages and updater
     * settings are then reloaded, and only after that do loadConfig and initializeBot run, so the
     * new bot and timer see the fresh values. If the reloaded config disables the bridge, nothing
     * restarts and jda keeps the shut-down instance, for which isBotConnected reports false.
     */
    public void reloadDiscordBot() {
        if (topicUpdater != null) {
            topicUpdater.stop();
        }
        
        if (jda != null) {
            jda.shutdown();
        }
        
        reloadConfig();
        messageManager.reloadMessages();
        
        if (topicUpdater != null) {
            topicUpdater.loadConfig();
        }
        
        loadConfig();
        if (enabled) {
            initializeBot();
        }
    }
    
    private void initializeBot() {
        try {
            getLogger().info(messageManager.getMessage("console.bot_connecting"));
            
            // Every gateway intent is requested, message content among them, which DiscordListener
            // needs in order to read message text.
            JDABuilder builder = JDABuilder.createDefault(token, EnumSet.allOf(GatewayIntent.class))
                    .addEventListeners(new DiscordListener());
            
            // Both are empty as shipped, so the bot talks to Discord itself; set, they point it at
            // another server. JDA asks no one for the gateway, so a session controller gives it.
            String apiUrl = getConfig().getString("discord.api-url", "");
            String gatewayUrl = getConfig().getString("discord.gateway-url", "");
            if (!apiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
            }
            if (!gatewayUrl.isEmpty()) {
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }
            jda = builder.build();
            
            // awaitReady blocks the calling thread until the bot is ready, so the channel lookup
            // below can find the channel in JDA's cache.
            jda.awaitReady();
            getLogger().info(messageManager.getMessage("console.bot_connected"));
            
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                String startupMessage = messageManager.getMessage("discord.server_start");
                channel.sendMessage(startupMessage).queue();
            } else {
                getLogger().warning(messageManager.getFormattedMessage("errors.channel_not_found", "channel_id", channelId));
            }
            
            // The topic task starts only after a successful connection, so a failed login leaves
            // no timer running.
            if (topicUpdater != null) {
                topicUpdater.start();
            }
            
        } catch (InterruptedException e) {
            getLogger().severe("Bot initialization was interrupted");
            enabled = false;
            // Restoring the interrupt flag lets code further up this thread still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            String errorMessage = messageManager.getFormattedMessage("errors.bot_initialization_failed", "error", e.getMessage());
            getLogger().severe(errorMessage);
            e.printStackTrace();
            // Clearing enabled turns every Bukkit event handler into a no-op until a reload
            // succeeds.
            enabled = false;
        }
    }
    
    /**
     * MONITOR runs after every other priority, so the cancelled check sees the final decision of
     * other plugins and blocked messages are not relayed. The event fires off the main thread, and
     * sending only queues a JDA request.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!enabled || event.isCancelled()) return;
        
        Player player = event.getPlayer();
        String message = event.getMessage();
        
        sendMessageToDiscord(player.getName(), message);
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        
        Player player = event.getPlayer();
        sendJoinMessageToDiscord(player.getName());
        
        if (topicUpdater != null && topicUpdater.isEnabled()) {
            // The topic refresh is delayed by 20 ticks, one second. forceUpdate then schedules its
            // own asynchronous run, which does not resend an unchanged topic.
            Bukkit.getScheduler().runTaskLater(this, () -> topicUpdater.forceUpdate(), 20L);
        }
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!enabled) return;
        
        FileConfiguration config = getConfig();
        // Death and advancement relays are opt-in, defaulting to false. The flag is read from the
        // live config on each event.
        if (!config.getBoolean("features.send_death_messages", false)) return;
        
        Player player = event.getEntity();
        String deathMessage = event.getDeathMessage();
        
        // Nothing is sent when the death message has been cleared to null or empty.
        if (deathMessage != null && !deathMessage.isEmpty()) {
            sendDeathMessageToDiscord(player.getName(), deathMessage);
        }
    }
    
    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        if (!enabled) return;
        
        FileConfiguration config = getConfig();
        if (!config.getBoolean("features.send_advancement_messages", false)) return;
        
        Player player = event.getPlayer();
        Advancement advancement = event.getAdvancement();
        
        // Only vanilla advancements that have a display are relayed. Recipe unlocks under keys
        // starting with recipes/ are filtered next, and a blank title or description also stops
        // the message.
        if (!advancement.getKey().getNamespace().equals("minecraft") || advancement.getDisplay() == null) {
            return;
        }
        
        String keyPath = advancement.getKey().getKey();
        if (keyPath.startsWith("recipes/")) {
            return;
        }
        
        AdvancementDisplay display = advancement.getDisplay();
        String advancementTitle = display.getTitle();
        String advancementDescription = display.getDescription();
        
        if (advancementTitle == null || advancementTitle.trim().isEmpty() || 
            advancementDescription == null || advancementDescription.trim().isEmpty()) {
            return;
        }
        
        sendAdvancementMessageToDiscord(player.getName(), advancementTitle, advancementDescription);
    }
    
    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        if (!enabled) return;
        
        Player player = event.getPlayer();
        sendLeaveMessageToDiscord(player.getName());
        
        if (topicUpdater != null && topicUpdater.isEnabled()) {
            // The topic refresh runs after this event, when the topic's count comes from
            // Bukkit.getOnlinePlayers() at that later time rather than from the adjusted figure in
            // the leave message.
            Bukkit.getScheduler().runTaskLater(this, () -> topicUpdater.forceUpdate(), 20L);
        }
    }
    
    /**
     * Each send method returns quietly when no bot was built or the channel is not in JDA's cache.
     * sendMessage only queues the request, so delivery failures are not reported here.
     */
    private void sendMessageToDiscord(String username, String message) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("username", username);
            placeholders.put("message", message);
            
            String formattedMessage = messageManager.getDiscordMessage("discord.player_chat", placeholders);
            channel.sendMessage(formattedMessage).queue();
        }
    }
    
    private void sendJoinMessageToDiscord(String username) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("username", username);
            placeholders.put("player_count", String.valueOf(Bukkit.getOnlinePlayers().size()));
            placeholders.put("max_players", String.valueOf(Bukkit.getMaxPlayers()));
            
            // The count goes out only while features.show_player_count is on.
            String path = getConfig().getBoolean("features.show_player_count", true) ? "discord.player_join" : "discord.player_join_no_count";
            String joinMessage = messageManager.getDiscordMessage(path, placeholders);
            channel.sendMessage(joinMessage).queue();
        }
    }
    
    private void sendLeaveMessageToDiscord(String username) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("username", username);
            // The leaving player is still counted as online during the quit event
            placeholders.put("player_count", String.valueOf(Bukkit.getOnlinePlayers().size() - 1));
            placeholders.put("max_players", String.valueOf(Bukkit.getMaxPlayers()));
            
            // The count goes out only while features.show_player_count is on.
            String path = getConfig().getBoolean("features.show_player_count", true) ? "discord.player_leave" : "discord.player_leave_no_count";
            String leaveMessage = messageManager.getDiscordMessage(path, placeholders);
            channel.sendMessage(leaveMessage).queue();
        }
    }
    
    private void sendDeathMessageToDiscord(String username, String deathMessage) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("username", username);
            placeholders.put("death_message", deathMessage);
            
            String formattedMessage = messageManager.getDiscordMessage("discord.player_death", placeholders);
            channel.sendMessage(formattedMessage).queue();
        }
    }
    
    private void sendAdvancementMessageToDiscord(String username, String advancementTitle, String advancementDescription) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("username", username);
            placeholders.put("advancement_title", advancementTitle);
            placeholders.put("advancement_description", advancementDescription);
            
            String formattedMessage = messageManager.getDiscordMessage("discord.player_advancement", placeholders);
            channel.sendMessage(formattedMessage).queue();
        }
    }
    
    /**
     * Called by DiscordListener through runTask, so Bukkit.broadcastMessage runs on the main
     * server thread.
     */
    public void sendMessageToMinecraft(String username, String message) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("username", username);
        placeholders.put("message", message);
        
        String formattedMessage = messageManager.getFormattedMinecraftMessage("minecraft.discord_message", placeholders);
        Bukkit.broadcastMessage(formattedMessage);
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public boolean isBotConnected() {
        // Only status CONNECTED counts, so a bot still logging in, reconnecting or shut down
        // reports false.
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }
    
    public JDA getJDA() {
        return jda;
    }
    
    public ChannelTopicUpdater getTopicUpdater() {
        return topicUpdater;
    }
    
    private class DiscordListener extends ListenerAdapter {
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            // Bot authors are ignored, including this bot's own relays of Minecraft chat into the
            // same channel, which would otherwise be echoed back into the game.
            if (event.getAuthor().isBot()) return;
            
            // Only the configured channel is bridged, compared by its string id.
            if (!event.getChannel().getId().equals(channelId)) return;
            
            String username = event.getAuthor().getName();
            // getContentDisplay renders mentions as readable names instead of raw ids.
            String message = event.getMessage().getContentDisplay();
            
            // Broadcasting must happen on the main server thread
            Bukkit.getScheduler().runTask(DiscordChat.this, () -> {
                sendMessageToMinecraft(username, message);
            });
        }
    }
}
