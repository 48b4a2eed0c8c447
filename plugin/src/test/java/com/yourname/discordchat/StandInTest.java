package com.yourname.discordchat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;
import standin.ServerStandIn;

/** Runs the plug-in as the server stand-in loads it, in a new folder, and keeps what is printed. */
abstract class StandInTest {
    @TempDir
    File root;
    ServerStandIn server;
    DiscordStandIn discord;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private boolean stopped;

    /** Starts the Discord stand-in and points the shipped config.yml at it with this token. */
    void startDiscord(String token) throws Exception {
        // Always created with "test-token", so the token written to config.yml decides whether
        // login succeeds.
        discord = new DiscordStandIn("test-token", 0, 0);
        discord.begin();
        Path config = root.toPath().resolve("plugins/DiscordChat/config.yml");
        Files.createDirectories(config.getParent());
        Files.write(config, getClass().getResourceAsStream("/config.yml").readAllBytes());
        edit("config.yml", "YOUR_BOT_TOKEN_HERE", token);
        edit("config.yml", "YOUR_CHANNEL_ID_HERE", DiscordStandIn.RELAY_CHANNEL);
        edit("config.yml", "api-url: \"\"", "api-url: \"" + discord.apiUrl() + "\"");
        edit("config.yml", "gateway-url: \"\"", "gateway-url: \"" + discord.gatewayUrl() + "\"");
    }

    void startServer() throws Exception {
        // Redirected before the server starts so startup logs are caught; a restart writes on into
        // the same buffer.
        System.setOut(new PrintStream(printed, true, UTF_8));
        server = new ServerStandIn();
        server.start(root);
        stopped = false;
    }

    void stop() throws Exception {
        // Set first, so tearDown skips a second stop even if this one throws.
        stopped = true;
        server.stop();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (server != null && !stopped) {
            server.stop();
        }
        if (discord != null) {
            discord.close();
        }
        System.setOut(console);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) throws Exception {
        // An offset into all output so far; anything printed after the last line returns is left
        // out.
        int from = printed().length();
        for (String line : lines) {
            server.console(line);
        }
        return printed().substring(from);
    }

    String printed() {
        return printed.toString(UTF_8);
    }

    /** Replaces text in a file of the plug-in's data folder, as an admin would. */
    void edit(String file, String from, String to) throws Exception {
        Path path = root.toPath().resolve("plugins/DiscordChat/" + file);
        // Replaces every occurrence; when from is absent, the file is written back unchanged.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        await(15000, condition);
    }

    static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a true result passes even late;
            // polling repeats every 50 ms until the time runs out.
            assertTrue(System.currentTimeMillis() < end, "not within " + millis + " ms");
            Thread.sleep(50);
        }
    }
}
