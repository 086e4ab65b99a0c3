/*
 * Writes timestamped debug lines to the SLF4J logger and appends them to a log file in the Fabric
 * config directory, optionally echoing them to the player's chat. The log, logWarn and logError
 * methods each build one line, pass the step and message to the logger, then hand the line to
 * writeToFile. writeToFile echoes the line to chat when enabled and then appends it to the file.
 * The chat flag is shared static state that toggleChat flips.
 */
package org.evretra.wynnpluslanguages.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class DebugLogger {
    public static final String MOD_ID = "wynnpluslanguages";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Millisecond-precision timestamp used as the bracketed prefix of every file line.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Resolved once when the class loads, so the config directory must already be known to the
     * loader by then.
     */
    private static final Path LOG_FILE = FabricLoader.getInstance().getConfigDir().resolve("wynnpluslanguages_debug.log");
    /**
     * Starts false and changes only through toggleChat. While true, each logged line also goes to
     * the player's chat; it does not gate the file or logger output.
     */
    private static boolean chatEnabled = false;

    public static void log(String step, String message) {
        // The file line has the form "[timestamp] [step] message"; the logger call below gets only
        // step and message.
        String line = "[" + LocalDateTime.now().format(TIMESTAMP) + "] [" + step + "] " + message;
        LOGGER.info("[{}] {}", step, message);
        writeToFile(line);
    }

    public static void logError(String step, String message, Throwable throwable) {
        String line = "[" + LocalDateTime.now().format(TIMESTAMP) + "] [" + step + "] ERROR: " + message;
        // With two placeholders filled, SLF4J treats the trailing throwable as the exception and
        // logs its stack trace; the file only gets its message text.
        LOGGER.error("[{}] {}", step, message, throwable);
        writeToFile(line + " - " + throwable.getMessage());
    }

    public static void logWarn(String step, String message) {
        String line = "[" + LocalDateTime.now().format(TIMESTAMP) + "] [" + step + "] WARN: " + message;
        LOGGER.warn("[{}] {}", step, message);
        writeToFile(line);
    }

    public static void toggleChat() {
        chatEnabled = !chatEnabled;
        // Logged after the flip, so enabling echoes this line to chat while disabling does not.
        log("DEBUG", "Chat logging " + (chatEnabled ? "enabled" : "disabled"));
    }

    public static boolean isChatEnabled() {
        return chatEnabled;
    }

    private static void writeToFile(String line) {
        // The chat echo comes before the file write, so it still happens when the write fails.
        if (chatEnabled) sendToChat(line);
        try {
            // Creates the config directory on first use; if it already exists, this does nothing.
            Files.createDirectories(LOG_FILE.getParent());
            // CREATE with APPEND makes the file if missing and otherwise adds to its end; each
            // call opens and closes it.
            Files.writeString(LOG_FILE, line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ioException) {
            // I/O failures are reported and swallowed, so logging never throws to callers.
            LOGGER.warn("Failed to write debug log", ioException);
        }
    }

    /**
     * Posts the line to the game thread; nothing is sent while there is no client or player.
     */
    private static void sendToChat(String line) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        client.execute(() -> {
            // Checked again because the player may be gone by the time the game thread runs the
            // task.
            if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(line), false);
        });
    }
}
