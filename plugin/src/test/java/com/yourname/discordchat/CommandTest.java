package com.yourname.discordchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of /discordchat with the config as shipped, so with Discord switched off. */
class CommandTest extends StandInTest {
    @BeforeEach
    void start() throws Exception {
        startServer();
    }

    @Test
    void startWritesTheSettingsAndLogsWhyDiscordIsOff() throws Exception {
        assertTrue(new File(root, "plugins/DiscordChat/config.yml").isFile());
        assertTrue(new File(root, "plugins/DiscordChat/messages.yml").isFile());
        String log = printed();
        int token = log.indexOf("[SEVERE] [DiscordChat] No bot token");
        int channel = log.indexOf("[SEVERE] [DiscordChat] No channel id");
        int off = log.indexOf("[WARNING] [DiscordChat] Discord is switched off");
        int enabled = log.indexOf("[INFO] [DiscordChat] DiscordChat enabled.");
        // indexOf gives -1 for a missing line, so the chain needs every line to be present and in
        // this order; the whole log is the failure message.
        assertTrue(0 <= token && token < channel && channel < off && off < enabled, log);
        assertTrue(run("/discordchat").startsWith("§6=== DiscordChat ==="));
    }

    @Test
    void helpShowsOnlyWhatTheSenderMayRun() throws Exception {
        // The console holds every permission, so all four subcommands are listed.
        assertEquals("""
                §6=== DiscordChat ===
                §e/discordchat help §f- Show this help
                §e/discordchat reload §f- Reload the config, the messages and the bot
                §e/discordchat status §f- Show the status
                §e/discordchat toggle <feature> §f- Toggle features on/off
                """, run("/discordchat help"));
        assertEquals("""
                [to Steve] §6=== DiscordChat ===
                [to Steve] §e/discordchat help §f- Show this help
                """, run("as Steve /discordchat"));
    }

    @Test
    void statusShowsTheSettingsAndFeatures() throws Exception {
        // With no channel id the bot never connects, so the topic updater is enabled but not
        // running; deaths and advancements are off and the player count on, as shipped.
        assertEquals("""
                §6=== DiscordChat Status ===
                §eEnabled: §aYes
                §eChannel: §f§cnot configured
                §eBot: §cdisconnected
                §eTopic updater: §eEnabled but not running
                §6=== Features ===
                §eDeath Messages: §cDisabled
                §eAdvancement Messages: §cDisabled
                §ePlayer Count Display: §aEnabled
                """, run("/discordchat status"));
    }

    @Test
    void toggleFlipsEachFeatureAndKeepsItAcrossARestart() throws Exception {
        // Each toggle flips the shipped value; short forms such as "advancement", "count" and
        // later "death" are accepted as well as the listed names.
        assertEquals("§eDeath messages §aenabled\n", run("/discordchat toggle deaths"));
        assertEquals("§eAdvancement messages §aenabled\n", run("/discordchat toggle advancement"));
        assertEquals("§ePlayer count display §cdisabled\n", run("/discordchat toggle count"));
        assertEquals("§eChannel topic updates §cdisabled\n", run("/discordchat toggle topic"));
        assertEquals("§cUsage: /discordchat toggle <deaths|advancements|playercount|topic>\n", run("/discordchat toggle"));
        assertEquals("§cUnknown feature. Available: deaths, advancements, playercount, topic\n", run("/discordchat toggle sound"));

        // The restart rereads config.yml from disk, so all four flips must have been saved there.
        stop();
        startServer();
        String status = run("/discordchat status");
        assertTrue(status.contains("§eTopic updater: §cDisabled\n") && status.contains("§eDeath Messages: §aEnabled\n")
                && status.contains("§eAdvancement Messages: §aEnabled\n") && status.contains("§ePlayer Count Display: §cDisabled\n"), status);
        assertEquals("§eDeath messages §cdisabled\n", run("/discordchat toggle death"));
    }

    @Test
    void reloadRereadsConfigAndMessages() throws Exception {
        edit("messages.yml", "=== DiscordChat ===", "=== Edited ===");
        edit("config.yml", "send_death_messages: false", "send_death_messages: true");
        // endsWith, since other lines may be printed before the confirmation.
        assertTrue(run("/discordchat reload").endsWith("§aDiscordChat reloaded.\n"));
        assertTrue(run("/discordchat").startsWith("§6=== Edited ==="));
        assertTrue(run("/discordchat status").contains("§eDeath Messages: §aEnabled\n"));
    }

    @Test
    void playersLackThePermissionsAndUnknownSubcommandsAreSaidToBe() throws Exception {
        // The permission check comes first: toggle with no feature gets the refusal, not the usage
        // line.
        assertEquals("[to Steve] §cYou don't have permission to do that.\n".repeat(3),
                run("as Steve /discordchat reload", "as Steve /discordchat status", "as Steve /discordchat toggle"));
        assertEquals("[to Steve] §cUnknown subcommand. Type /discordchat help.\n", run("as Steve /discordchat nope"));
    }

    @Test
    void tabCompletesByPermissionAndPrefix() throws Exception {
        // Completion matches by prefix ignoring case ("RE" gives reload) and offers only
        // subcommands the sender may run, yet toggle's feature names reach Steve too; after the
        // feature nothing more completes.
        assertEquals("Completions: help, reload, status, toggle\n", run("tab /discordchat "));
        assertEquals("Completions: reload\n", run("tab /discordchat RE"));
        assertEquals("Completions: help\n", run("tab as Steve /discordchat "));
        assertEquals("Completions: deaths, advancements, playercount, topic\n", run("tab as Steve /discordchat toggle "));
        assertEquals("Completions: playercount\n", run("tab /discordchat toggle p"));
        assertEquals("Completions: \n", run("tab /discordchat toggle deaths "));
    }

    @Test
    void stopLogsTheDisableMessage() throws Exception {
        // stop() marks the server stopped, so tearDown does not stop it a second time.
        stop();
        assertTrue(printed().endsWith("[INFO] [DiscordChat] DiscordChat disabled.\n"));
    }
}
