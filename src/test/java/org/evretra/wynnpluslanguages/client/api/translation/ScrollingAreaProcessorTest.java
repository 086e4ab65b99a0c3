package org.evretra.wynnpluslanguages.client.api.translation;

import static org.evretra.wynnpluslanguages.TestGame.call;
import static org.evretra.wynnpluslanguages.TestGame.reset;
import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScrollingAreaProcessorTest {
    private ScrollingAreaProcessor processor;

    @BeforeEach
    void setUp() {
        reset();
        processor = new ScrollingAreaProcessor();
    }

    private String merge(String text) {
        return (String) call(processor, "mergeText", "area", text);
    }

    @Test
    void linesSeenBeforeMergeVerticallyAndKeepTheLastTwenty() {
        merge("Line one\nLine two");
        assertEquals("Line one\nLine two", merge("line ONE\nline two"));
        assertEquals("Line one\nLine two\nLine three", merge("Line two\nLine three"));
        String many = IntStream.range(0, 25).mapToObj(i -> "Row " + i).collect(Collectors.joining("\n"));
        String merged = merge("Line three\n" + many);
        assertEquals(20, merged.split("\n").length);
        assertTrue(merged.endsWith("Row 24"));
    }

    @Test
    void textWithoutWordOverlapStartsANewLine() {
        merge("alpha beta gamma");
        assertEquals("alpha beta gamma\ndelta epsilon", merge("delta epsilon"));
        assertEquals("alpha beta gamma\ndelta epsilon zeta", merge("delta epsilon zeta"));
    }

    @Test
    void bufferIsTrimmedToTwoThousandCharactersAtAWordStart() {
        String text = IntStream.range(0, 500).mapToObj(i -> "w" + i).collect(Collectors.joining(" "));
        String merged = merge(text);
        assertTrue(merged.length() <= 2000);
        assertTrue(merged.endsWith("w499"));
        assertTrue(text.contains(" " + merged.trim()));
    }
}
