package org.evretra.wynnpluslanguages.client.api.translation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.hud.TranslationHud;

/**
 * Manages real-time translation tick loop
 * Each area is processed on its own individual timer based on realtimeIntervalSeconds
 */
@Environment(EnvType.CLIENT)
public class RealTimeTranslationManager {
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Both maps are keyed by area id. They are written on the tick thread and also from completion
     * callbacks on other threads.
     */
    private static final Map<String, Boolean> isProcessingPerArea = new ConcurrentHashMap<>();
    private static final Map<String, Long> lastCapturePerArea = new ConcurrentHashMap<>();
    private static TranslationService translationService;
    private static ScrollingAreaProcessor scrollingProcessor;

    /**
     * Initialize the real-time translation system
     */
    public static void initialize() {
        DebugLogger.log("RT", "Initializing RealTimeTranslationManager");

        translationService = new TranslationService();
        scrollingProcessor = new ScrollingAreaProcessor();

        // Register tick listener
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!isRunning.get()) return;

            // Check if player exists (in-game)
            if (client.field_1724 == null) return;

            ModConfig config = ModConfig.getInstance();
            // An interval of 0 or less makes every timed area eligible on every tick, limited only
            // by its processing flag.
            long intervalMs = config.realtimeIntervalSeconds * 1000L;
            long now = System.currentTimeMillis();
            List<ModConfig.SelectionArea> enabledAreas = config.getEnabledAreas();

            // Process each area on its own timer
            for (int i = 0; i < enabledAreas.size(); i++) {
                ModConfig.SelectionArea area = enabledAreas.get(i);
                if (!area.enabled) continue;

                if (area.areaType == ModConfig.AreaType.SCROLLING) {
                    // Scrolling areas are processed every tick
                    scrollingProcessor.processArea(area);
                } else {
                    // Other areas: check individual timer
                    Long lastCapture = lastCapturePerArea.get(area.id);

                    // The first time an area is seen, it is scheduled rather than captured: area i
                    // of n first fires i/n of an interval later. E.g. with 5000 ms and 4 areas,
                    // area 0 fires next tick and area 2 after 2500 ms.
                    if (lastCapture == null) {
                        // First run: stagger start times to avoid all captures firing on the same tick
                        lastCapturePerArea.put(area.id, now - intervalMs + (intervalMs * i / Math.max(1, enabledAreas.size())));
                    } else if (now - lastCapture >= intervalMs) {
                        // An area still waiting on its previous result is skipped without
                        // resetting its timer, so it fires on the first tick after that result
                        // arrives.
                        if (!Boolean.TRUE.equals(isProcessingPerArea.get(area.id))) {
                            // The timestamp is taken at dispatch, so the interval counts from the
                            // start of the request, not its completion.
                            lastCapturePerArea.put(area.id, now);
                            isProcessingPerArea.put(area.id, true);

                            DebugLogger.log("RT", "Processing area: " + area.name + " [" + area.id + "]");

                            // Sync HUD state from area config before processing
                            TranslationHud.syncFromConfig(area);

                            // Refresh translator before processing
                            translationService.refreshTranslator();

                            String areaId = area.id;

                            // The flag is cleared on both paths. exceptionally also catches
                            // exceptions thrown inside the thenAccept callback, so one bad result
                            // cannot leave the area stuck as processing. A result whose dispatch
                            // time is no longer the area's (real-time was switched off and on, or
                            // the area was cleared) is dropped, as a newer request owns the flag.
                            translationService.captureAndTranslate(area).thenAccept(result -> {
                                if (!Long.valueOf(now).equals(lastCapturePerArea.get(areaId))) return;
                                if (result.success) {
                                    TranslationHud.setTranslation(areaId, result.translatedText);
                                    TranslationHud.setOriginalText(areaId, result.originalText);
                                } else {
                                    TranslationHud.setError(areaId, result.error);
                                }
                                isProcessingPerArea.put(areaId, false);
                            }).exceptionally(ex -> {
                                if (!Long.valueOf(now).equals(lastCapturePerArea.get(areaId))) return null;
                                // Every exceptional completion is shown with the network error
                                // key, whatever its cause.
                                TranslationHud.setError(areaId, "ocr.error.network");
                                isProcessingPerArea.put(areaId, false);
                                return null;
                            });
                        }
                    }
                }
            }
        });

        DebugLogger.log("RT", "RealTimeTranslationManager initialized");
    }

    /**
     * Toggle real-time translation on/off
     */
    public static void toggle() {
        setRunning(!isRunning.get());
    }

    /**
     * Set real-time translation running state
     */
    public static void setRunning(boolean running) {
        // scrollingProcessor is used below in both branches, so initialize must run before this.
        isRunning.set(running);
        DebugLogger.log("RT", "Real-time translation " + (running ? "enabled" : "disabled"));

        if (running) {
            // Clearing the timers makes areas re-stagger on the next ticks. Clearing the flags
            // lets areas that were still in flight be dispatched again.
            lastCapturePerArea.clear();
            isProcessingPerArea.clear();
            scrollingProcessor.clearAll();
        } else {
            // Clean up scrolling processor
            scrollingProcessor.clearAll();

            // Clear all translation displays
            ModConfig config = ModConfig.getInstance();
            // Deactivates the display for every configured area, not only the enabled ones.
            for (ModConfig.SelectionArea area : config.selectionAreas) {
                TranslationHud.setActive(area.id, false);
            }
        }

        // Show action bar message (overlay=true for action bar style)
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            class_2561 message = class_2561.method_43471(
                running ? "chat.wynnpluslanguages.realtime_enabled" : "chat.wynnpluslanguages.realtime_disabled"
            );
            client.field_1724.method_7353(message, true);
        }

        // Save state to config
        ModConfig config = ModConfig.getInstance();
        // The config is saved on every call, even when the state did not change.
        config.realtimeEnabled = running;
        config.save();
    }

    /**
     * Check if real-time translation is running
     */
    public static boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Check if a specific area is currently processing
     */
    public static boolean isProcessing(String areaId) {
        return Boolean.TRUE.equals(isProcessingPerArea.get(areaId));
    }

    /**
     * Clear processing state for an area
     */
    public static void clearAreaState(String areaId) {
        // Removing the timer means the area is re-staggered as if new the next time it is seen.
        scrollingProcessor.clearArea(areaId);
        lastCapturePerArea.remove(areaId);
        isProcessingPerArea.remove(areaId);
    }
}
