/*
 * Tests TranslationCache's image hashing and its ordered store, which is saved to and reloaded
 * from disk.
 */
package org.evretra.wynnpluslanguages.client.cache;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TranslationCacheTest {
    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void hashSkipsTinyImagesAndSeparatesLengths() {
        // A 99-byte image and a null image get no hash, so they cannot be cached.
        assertNull(TranslationCache.hashImage(new byte[99]));
        assertNull(TranslationCache.hashImage(null));
        byte[] image = new byte[6400];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        assertEquals(TranslationCache.hashImage(image), TranslationCache.hashImage(image.clone()));
        // Adding a single byte changes the hash, so the image length is part of it.
        byte[] longer = java.util.Arrays.copyOf(image, 6401);
        assertNotEquals(TranslationCache.hashImage(image), TranslationCache.hashImage(longer));
        String before = TranslationCache.hashImage(image);
        // A change at index 150 leaves the hash unchanged, while one at index 100 alters it, so
        // not every byte is sampled.
        image[150] = 42;
        assertEquals(before, TranslationCache.hashImage(image));
        image[100] = 42;
        assertNotEquals(before, TranslationCache.hashImage(image));
    }

    @Test
    void readsMoveEntriesToTheEndAndSurviveAReload() {
        TranslationCache cache = TranslationCache.getInstance();
        cache.put("a", "one", "um", "pt-br");
        cache.put("b", "two", "dois", "pt-br");
        // An entry whose original text is only whitespace does not appear among the entries
        // afterwards.
        cache.put("blank", "  ", "x", "pt-br");
        assertEquals("um", cache.get("a").translatedText);
        // Reading a moved it after b.
        assertEquals(List.of("b", "a"), cache.entrySet().stream().map(Map.Entry::getKey).toList());

        cache.save();
        // Clearing the singleton makes getInstance load what save wrote, and the order from the
        // read survives.
        setStatic(TranslationCache.class, "instance", null);
        TranslationCache reloaded = TranslationCache.getInstance();
        assertEquals(List.of("b", "a"), reloaded.entrySet().stream().map(Map.Entry::getKey).toList());
        // remove reports whether the key was present.
        assertTrue(reloaded.remove("a"));
        assertFalse(reloaded.remove("a"));
        assertEquals(1, reloaded.size());
    }
}
