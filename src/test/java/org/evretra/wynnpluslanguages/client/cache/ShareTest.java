/*
 * Covers sharing areas and cache entries through a key-value store held in the map kv, which is
 * cleared before each test along with reset(). Stored keys are the SHA-256 hex of a prefix, the
 * share code and two user-name parts, so a code resolves only for the same pair of names. The
 * tests recompute that hash with sha256 to check where data landed.
 */
package org.evretra.wynnpluslanguages.client.cache;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShareTest {
    @BeforeEach
    void setUp() {
        reset();
        kv.clear();
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes, the same form as the keys the tests expect the store to
     * hold.
     */
    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void areaIsStoredUnderHashedKeyAndFoundOnlyWithTheSameUser() throws Exception {
        ModConfig.SelectionArea area = ModConfig.getInstance().addSelectionArea("Quest", 5, 6, 70, 80);
        area.overlay.bgColor = 0x12345678;
        String code = AreaShare.share(area, "Bob", "Bob_wpl").get();
        // The key is the hash of wpl_area_, then the code, then both names, joined by underscores.
        assertTrue(kv.containsKey(sha256("wpl_area_" + code + "_Bob_Bob_wpl")));

        AreaShare.SharedArea shared = AreaShare.fetch(code, "Bob", "Bob_wpl").get().orElseThrow();
        assertEquals("Quest", shared.name);
        assertEquals(70, shared.width);
        assertEquals(0x12345678, shared.overlay.bgColor);
        // Another user with the same code builds a different key and finds nothing.
        assertTrue(AreaShare.fetch(code, "Eve", "Eve_wpl").get().isEmpty());

        // delete reports success, and later fetches find nothing.
        assertTrue(AreaShare.delete(code, "Bob", "Bob_wpl").get());
        assertTrue(AreaShare.fetch(code, "Bob", "Bob_wpl").get().isEmpty());
    }

    @Test
    void singleCacheShareRoundTripsAndReadsAsAOneEntryBulk() throws Exception {
        String code = CacheShare.share("Hello", "Olá", "pt-br", "Bob", "Bob_wpl").get();
        // A single cache share uses the prefix wpl_, without area_.
        assertTrue(kv.containsKey(sha256("wpl_" + code + "_Bob_Bob_wpl")));
        assertEquals("Olá", CacheShare.fetch(code, "Bob", "Bob_wpl").get().orElseThrow().translatedText);
        // fetchAll also accepts a single-entry share and returns it as a list of one.
        List<CacheShare.SharedEntry> all = CacheShare.fetchAll(code, "Bob", "Bob_wpl").get().orElseThrow();
        assertEquals(1, all.size());
        assertEquals("Hello", all.get(0).originalText);
    }

    @Test
    void sharesThatTheStoreRefusesOrDropsGiveNoCode() throws Exception {
        ModConfig.SelectionArea area = ModConfig.getInstance().addSelectionArea("Quest", 5, 6, 70, 80);
        List<TranslationCache.CacheEntry> entries = List.of(new TranslationCache.CacheEntry("Hello", "Olá", "pt-br", 1));
        // Both a 503 and a status of 0 are tried. Every share call must return null instead of a
        // code, and kv must stay empty.
        for (int status : new int[] {503, 0}) {
            storeStatus = status;
            assertNull(AreaShare.share(area, "Bob", "Bob_wpl").get());
            assertNull(CacheShare.share("Hello", "Olá", "pt-br", "Bob", "Bob_wpl").get());
            assertNull(CacheShare.shareAll(entries, "Bob", "Bob_wpl").get());
        }
        assertTrue(kv.isEmpty());
    }

    @Test
    void bulkShareStopsAtTheCharacterCap() throws Exception {
        List<TranslationCache.CacheEntry> entries = new ArrayList<>();
        // 300 entries of 500 plus 500 characters are far above the character cap.
        for (int i = 0; i < 300; i++) entries.add(new TranslationCache.CacheEntry("o".repeat(500), "t".repeat(500), "es", i));
        String code = CacheShare.shareAll(entries, "Bob", "Bob_wpl").get();
        List<CacheShare.SharedEntry> fetched = CacheShare.fetchAll(code, "Bob", "Bob_wpl").get().orElseThrow();
        // Only 225 entries come back, and each original is cut to 400 characters, so both the
        // count and the field lengths are limited.
        assertEquals(225, fetched.size());
        assertEquals(400, fetched.get(0).originalText.length());
        // An unknown code gives an empty Optional, not an error.
        assertTrue(CacheShare.fetchAll("111111", "Bob", "Bob_wpl").get().isEmpty());
    }
}
