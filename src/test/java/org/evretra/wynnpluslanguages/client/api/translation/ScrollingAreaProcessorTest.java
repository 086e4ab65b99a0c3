/*
 * Exercises the scrolling-area merger through its private mergeText method, and the capture loop
 * through processArea and clearArea. Each test starts from reset() and a fresh processor, so merge
 * history carries over only between calls within one test. The merge tests feed successive
 * snapshots for the same area id and compare the buffer that builds up.
 */
package org.evretra.wynnpluslanguages.client.api.translation;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScrollingAreaProcessorTest {
    private ScrollingAreaProcessor processor;

    @BeforeEach
    void setUp() {
        reset();
        processor = new ScrollingAreaProcessor();
    }

    /**
     * Calls the private mergeText reflectively under the fixed id "area", so every call in a test
     * builds on the same buffer.
     */
    private String merge(String text) {
        return (String) call(processor, "mergeText", "area", text);
    }

    @Test
    void linesSeenBeforeMergeVerticallyAndKeepTheLastTwenty() {
        merge("Line one\nLine two");
        // A repeat that differs only in letter case adds nothing, and the buffer keeps the
        // spelling it saw first.
        assertEquals("Line one\nLine two", merge("line ONE\nline two"));
        // Line two overlaps the buffer's last line, so only Line three is appended.
        assertEquals("Line one\nLine two\nLine three", merge("Line two\nLine three"));
        String many = IntStream.range(0, 25).mapToObj(i -> "Row " + i).collect(Collectors.joining("\n"));
        String merged = merge("Line three\n" + many);
        // Line three is already known, and the 25 rows bring the total to 27 lines. The result is
        // cut to the last twenty, ending at Row 24.
        assertEquals(20, merged.split("\n").length);
        assertTrue(merged.endsWith("Row 24"));
    }

    @Test
    void textWithoutWordOverlapStartsANewLine() {
        merge("alpha beta gamma");
        // With no shared words, the new text goes on its own line.
        assertEquals("alpha beta gamma\ndelta epsilon", merge("delta epsilon"));
        // delta epsilon zeta begins with the whole previous line, so it replaces that line instead
        // of adding another.
        assertEquals("alpha beta gamma\ndelta epsilon zeta", merge("delta epsilon zeta"));
        // beta gamma omega repeats words from an earlier line but does not continue the last one,
        // so it becomes a new line.
        assertEquals("alpha beta gamma\ndelta epsilon zeta\nbeta gamma omega", merge("beta gamma omega"));
        // gamma omega psi overlaps the tail of the last line, so only psi is added to that line.
        assertEquals("alpha beta gamma\ndelta epsilon zeta\nbeta gamma omega psi", merge("gamma omega psi"));
    }

    @Test
    void clearingAnAreaLeavesItsRunningCaptureAlone() throws Exception {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.SCROLLING);
        CountDownLatch release = new CountDownLatch(1);
        // The ocr handler blocks until release is counted down. This keeps the first capture in
        // flight while the area is cleared and processed again.
        ocr = form -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return ok("first capture");
        };
        processor.processArea(area);
        assertTrue(await(() -> ocrRequests.size() == 1));
        // Clearing the area while its request is running, then processing it again, must not start
        // a second OCR request. The first result must still reach the overlay.
        processor.clearArea(area.id);
        processor.processArea(area);
        // The sleeps give a second capture, if one were started, time to reach the handler before
        // the request count is checked.
        Thread.sleep(300);
        release.countDown();
        assertTrue(await(() -> "first capture".equals(overlay(area.id).translatedText)));
        Thread.sleep(300);
        assertEquals(1, ocrRequests.size());
    }

    @Test
    void bufferIsTrimmedToTwoThousandCharactersAtAWordStart() {
        // The 500 words w0 to w499 come to 2389 characters: 20 + 270 + 1600 letters plus 499
        // spaces. That is over the 2000 limit, so the buffer must be trimmed.
        String text = IntStream.range(0, 500).mapToObj(i -> "w" + i).collect(Collectors.joining(" "));
        String merged = merge(text);
        assertTrue(merged.length() <= 2000);
        assertTrue(merged.endsWith("w499"));
        // The kept text appears in the input right after a space, which shows the cut fell at the
        // start of a word and not inside one.
        assertTrue(text.contains(" " + merged.trim()));
    }
}
