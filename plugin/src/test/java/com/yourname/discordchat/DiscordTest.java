package com.yourname.discordchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

import standin.DiscordStandIn;

/** The jobs that cross to Discord, with the Discord stand-in and the server stand-in in one run. */
class DiscordTest extends StandInTest {
    /**
     * The first relay line once the bot connects; the exact-list checks start with it.
     */
    static final String START = ":white_check_mark: The server has started.";

    void start(String token) throws Exception {
        startDiscord(token);
        startServer();
    }

    List<String> relay() {
        return discord.messages(DiscordStandIn.RELAY_CHANNEL);
    }

    static String topic(int online, String server) {
        return "🎮 Minecraft Server | Online: " + online + "/20 | Server: " + server;
    }

    @Test
    void startConnectsAnnouncesAndStartsTheTopicTimer() throws Exception {
        start("test-token");
        await(() -> relay().equals(List.of(START)));
        String status = run("/discordchat status");
        assertTrue(status.contains("§eBot: §aconnected\n") && status.contains("§eTopic updater: §aRunning\n"), status);
        await(() -> discord.topics().contains(topic(0, "Bukkit stand-in")));
    }

    @Test
    void chatIsRelayedUnlessCancelled() throws Exception {
        start("test-token");
        // Another plug-in cancels before MONITOR, where DiscordChat listens.
        server.registerEvents(new Listener() {
            @EventHandler
            public void onChat(AsyncPlayerChatEvent event) {
                event.setCancelled(event.getMessage().equals("secret"));
            }
        }, server.getPlugin());
        run("join Steve", "chat Steve secret", "chat Steve hello");
        await(() -> relay().contains("**Steve**: hello"));
        // Checked only after hello has arrived, because secret was chatted first.
        assertFalse(relay().contains("**Steve**: secret"));
    }

    @Test
    void joinAndQuitCarryTheCountWhileItIsOnAndTheTopicFollows() throws Exception {
        start("test-token");
        await(() -> discord.topics().contains(topic(0, "Bukkit stand-in")));
        // Counts go 1 after Steve joins, 2 after Alex joins, then 1 after Alex quits.
        run("join Steve", "join Alex", "quit Alex");
        await(() -> relay().contains(":arrow_left: **Alex** left the server (1/20)"));
        assertTrue(relay().contains(":arrow_right: **Alex** joined the server (2/20)"));
        // A second after the change, well before the next 5-second run of the timer.
        await(3000, () -> discord.topics().contains(topic(1, "Bukkit stand-in")));

        // With the count off, the same lines go out without "(n/20)"; contains() matches whole
        // lines, so a line that still carried the count would not pass.
        run("/discordchat toggle playercount", "join Alex", "quit Alex");
        await(() -> relay().contains(":arrow_left: **Alex** left the server"));
        assertTrue(relay().contains(":arrow_right: **Alex** joined the server"));
    }

    @Test
    void deathsGoOutOnlyWhileToggledOn() throws Exception {
        start("test-token");
        // Deaths start off as shipped, so the drowning is dropped and only the fall after the
        // toggle reaches Discord.
        run("death Steve Steve drowned", "/discordchat toggle deaths", "death Steve Steve fell from a high place");
        await(() -> relay().contains(":skull: Steve fell from a high place"));
        assertEquals(List.of(START, ":skull: Steve fell from a high place"), relay());
    }

    @Test
    void advancementsGoOutOnlyWhenShownVanillaOnesAndToggledOn() throws Exception {
        start("test-token");
        String ironAge = ":trophy: **Steve** has made the advancement **Acquire Hardware**: Smelt an iron ingot";
        // Only smelt_iron passes: mine_stone comes before the toggle, and the non-minecraft
        // namespace, the entry given no title or description, the recipe and the empty title are
        // all left out.
        run("advancement Steve minecraft:story/mine_stone Stone Age | Mine stone",
                "/discordchat toggle advancements",
                "advancement Steve custom:story/quest Quest | Not vanilla",
                "advancement Steve minecraft:story/root",
                "advancement Steve minecraft:recipes/misc/torch Torch | Unlocked",
                "advancement Steve minecraft:story/untitled  | No title",
                "advancement Steve minecraft:story/smelt_iron Acquire Hardware | Smelt an iron ingot");
        await(() -> relay().contains(ironAge));
        assertEquals(List.of(START, ironAge), relay());
    }

    @Test
    void discordLinesAreBroadcastButNotTheBotsNorOtherChannels() throws Exception {
        start("test-token");
        run("join Steve");
        // A line starting "#general" comes from another channel, so only Alice's line should be
        // broadcast.
        discord.console("#general Bob: elsewhere");
        // Colour codes and placeholders typed on Discord stay as typed.
        discord.console("Alice: &c{username}");
        // The broadcast reaches Steve, with his prefix, and the console as well.
        await(() -> printed().contains("[to Steve] §9[Discord] §bAlice§f: &c{username}\n"));
        assertTrue(printed().contains("\n§9[Discord] §bAlice§f: &c{username}\n"));
        assertFalse(printed().contains("§bBob") || printed().contains("§bDiscordChat"));
    }

    @Test
    void topicGoesOutOnlyWhenChangedAndFollowsTheToggle() throws Exception {
        startDiscord("test-token");
        // Set before startServer(), while config.yml already exists from startDiscord().
        edit("config.yml", "name: \"\"", "name: \"Survival\"");
        startServer();
        await(() -> discord.topics().equals(List.of(topic(0, "Survival"))));
        // The timer runs again at the 5-second floor, and sends nothing while the topic is unchanged.
        Thread.sleep(5500);
        assertEquals(List.of(topic(0, "Survival")), discord.topics());

        // Toggled off, the join moves the count to 1, yet no topic follows during the 1.5 s sleep.
        run("/discordchat toggle topic", "join Steve");
        assertTrue(run("/discordchat status").contains("§eTopic updater: §cDisabled\n"));
        Thread.sleep(1500);
        assertEquals(List.of(topic(0, "Survival")), discord.topics());
        run("/discordchat toggle topic");
        // Toggling back on sends the pending topic within 3 s, leaving exactly two topics.
        await(3000, () -> discord.topics().equals(List.of(topic(0, "Survival"), topic(1, "Survival"))));
    }

    @Test
    void reloadReconnectsWithTheRereadConfig() throws Exception {
        start("test-token");
        // Swaps the channel id, so reload must reconnect and announce in the new channel.
        edit("config.yml", DiscordStandIn.RELAY_CHANNEL, DiscordStandIn.OTHER_CHANNEL);
        assertTrue(run("/discordchat reload").endsWith("§aDiscordChat reloaded.\n"));
        await(() -> discord.messages(DiscordStandIn.OTHER_CHANNEL).equals(List.of(START)));
        assertTrue(run("/discordchat status").contains("§eBot: §aconnected\n"));
    }

    @Test
    void stopAnnouncesBeforeTheBotShutsDown() throws Exception {
        start("test-token");
        stop();
        // The stop line arriving after START shows it was sent before the bot shut down.
        await(() -> relay().equals(List.of(START, ":octagonal_sign: The server has stopped.")));
    }

    @Test
    void aWrongTokenIsLoggedAndThePluginStaysUp() throws Exception {
        start("wrong-token");
        assertTrue(printed().contains("[SEVERE] [DiscordChat] The Discord bot could not start: The provided token is invalid!\n"));
        assertTrue(run("/discordchat status").contains("§eBot: §cdisconnected\n"));
    }
}
