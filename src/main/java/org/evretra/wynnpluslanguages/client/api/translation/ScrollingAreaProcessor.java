/*
 * Turns a screen area into a running text buffer. processArea captures the area's pixels and drops
 * frames that match the last image or come too soon. It then gets text from the shared cache or
 * from OCR and merges it into a per-area buffer that the HUD shows. All per-area state sits in
 * concurrent maps keyed by area id. The isProcessing flag lets only one pipeline run per area, and
 * each branch of a pipeline that completes sets it back to false. Merging first removes duplicate
 * lines and otherwise appends words after an overlap.
 */
package org.evretra.wynnpluslanguages.client.api.translation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.api.ocr.OcrService;
import org.evretra.wynnpluslanguages.client.cache.TranslationCache;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.hud.TranslationHud;
import org.evretra.wynnpluslanguages.client.utils.ImageChangeDetector;

/**
 * Handles scrolling translation areas by detecting when their content changes,
 * and merging overlapping text sequentially.
 */
@Environment(EnvType.CLIENT)
public class ScrollingAreaProcessor {
   /**
    * Minimum gap between OCR runs for one area; a changed frame inside this window is dropped, not
    * queued.
    */
   private static final long MIN_OCR_INTERVAL_MS = 3000;
   /**
    * Length cap used by trimAccumulated, which keeps only the last 2000 characters.
    */
   private static final int MAX_ACCUMULATED_CHARS = 2000;
   /**
    * Minimum gap between captures of one area, checked before any screen capture starts.
    */
   private static final int SCREENSHOT_COOLDOWN_MS = 1500;
   /**
    * Fewest leading new words that must match the buffer before findOverlap accepts a run.
    */
   private static final int MIN_OVERLAP_WORDS = 2;

   // Per-area state
   private final Map<String, class_1011> previousImages = new ConcurrentHashMap<>();
   private final Map<String, Long> lastOcrTime = new ConcurrentHashMap<>();
   private final Map<String, Long> lastScreenshotTime = new ConcurrentHashMap<>();
   /**
    * mergeHorizontal caps this buffer at MAX_ACCUMULATED_CHARS, and mergeVertical caps it at 20
    * lines.
    */
   private final Map<String, StringBuilder> accumulatedText = new ConcurrentHashMap<>();
   private final Map<String, String> previousCapture = new ConcurrentHashMap<>();
   /**
    * True while an area's pipeline runs; processArea returns at once for that area until it turns
    * false.
    */
   private final Map<String, Boolean> isProcessing = new ConcurrentHashMap<>();

   private final TranslationCache cache = TranslationCache.getInstance();

   /**
    * Starts one asynchronous capture and returns immediately. The checks run in order: first a
    * running pipeline, then the screenshot cooldown. Example: with captures called at t=0 and
    * t=1000 ms, the second returns early, and a call at t=1600 proceeds.
    */
   public void processArea(ModConfig.SelectionArea area) {
      if (Boolean.TRUE.equals(this.isProcessing.get(area.id))) {
         return;
      }

      long now = System.currentTimeMillis();
      Long lastScreenshot = this.lastScreenshotTime.get(area.id);
      if (lastScreenshot != null && now - lastScreenshot < SCREENSHOT_COOLDOWN_MS) {
         return;
      }

      // The cooldown is stamped before capturing, so an empty or failed capture still blocks the
      // next 1500 ms.
      this.lastScreenshotTime.put(area.id, now);
      this.isProcessing.put(area.id, true);
      TranslationHud.syncFromConfig(area);

      // Each stage may return an already-completed future with null to stop early, and the merge
      // stage ignores null.
      captureScreen(area).thenCompose(nativeImage -> {
         if (nativeImage == null) {
            this.isProcessing.put(area.id, false);
            return CompletableFuture.completedFuture(null);
         }

         // The old image is closed only after hasChanged has read it. The new image is stored even
         // when unchanged, so the next frame is compared against it.
         class_1011 prev = this.previousImages.get(area.id);
         boolean changed = ImageChangeDetector.hasChanged(prev, nativeImage);
         if (prev != null) {
            prev.close();
         }
         this.previousImages.put(area.id, nativeImage);

         if (!changed) {
            DebugLogger.log("SCROLL", "No visual change for: " + area.name);
            this.isProcessing.put(area.id, false);
            return CompletableFuture.completedFuture(null);
         }

         // Uses now, taken when processArea was called. Example: OCR started at t=0, a change seen
         // at t=2000 is skipped, and one seen at t=3200 runs. The throttled frame is already
         // stored, so it is retried only if a later frame differs from it.
         Long lastOcr = this.lastOcrTime.get(area.id);
         if (lastOcr != null && now - lastOcr < MIN_OCR_INTERVAL_MS) {
            DebugLogger.log("SCROLL", "OCR throttled for: " + area.name);
            this.isProcessing.put(area.id, false);
            return CompletableFuture.completedFuture(null);
         }

         this.lastOcrTime.put(area.id, System.currentTimeMillis());
         DebugLogger.log("SCROLL", "Content changed, OCR for: " + area.name);

         return imageToPng(nativeImage).thenCompose(bytes -> {
            // The key is a hash of the PNG bytes, so only identical bytes hit. A hit needs only a
            // matching target language. The entry is written back unchanged, and only its original
            // text is used, so this path reuses OCR text, not translations.
            String imageHash = TranslationCache.hashImage(bytes);
            ModConfig config = ModConfig.getInstance();
            TranslationCache.CacheEntry cached = this.cache.get(imageHash);
            if (cached != null && config.targetLanguage.equals(cached.targetLang)) {
               DebugLogger.log("SCROLL", "CACHE HIT for scroll area: " + area.name);
               this.cache.put(imageHash, cached.originalText, cached.translatedText, cached.targetLang);
               return CompletableFuture.completedFuture(cached.originalText);
            }

            DebugLogger.log("SCROLL", "CACHE MISS for scroll area: " + area.name);
            // On a miss the OCR text is cached with an empty translation. A failed or blank result
            // becomes null.
            return OcrService.recognizeText(bytes).thenApply(ocrResult -> {
               if (ocrResult.success && !ocrResult.text.isBlank()) {
                  this.cache.put(imageHash, ocrResult.text, "", config.targetLanguage);
                  return ocrResult.text;
               }
               return null;
            });
         });
      }).thenAccept(newText -> {
         // Both HUD fields get the same OCR-derived buffer; no translator is called on this path.
         if (newText != null && !newText.isBlank()) {
            String merged = mergeText(area.id, newText);
            if (merged != null) {
               TranslationHud.setTranslation(area.id, merged);
               TranslationHud.setOriginalText(area.id, merged);
               DebugLogger.log("SCROLL", "Merged text (" + merged.length() + " chars) for: " + area.name);
            }
         }
         this.isProcessing.put(area.id, false);
      }).exceptionally(e -> {
         DebugLogger.logError("SCROLL", "Error processing: " + area.name, e);
         this.isProcessing.put(area.id, false);
         return null;
      });
   }

   /**
    * Merges newly OCR'd text into the accumulated buffer.
    * Uses two strategies:
    * 1. Vertical merge: Combines lines when any line already appears in the accumulated text
    * 2. Sequential merge: Finds word overlap for traditional text blocks
    */
   private String mergeText(String areaId, String newText) {
      // The buffer is created on an area's first call and kept across calls until the area is
      // cleared.
      StringBuilder accumulated = this.accumulatedText.computeIfAbsent(areaId, k -> new StringBuilder());
      String prevCapture = this.previousCapture.getOrDefault(areaId, "");

      this.previousCapture.put(areaId, newText);

      // First capture — just store it
      if (accumulated.length() == 0) {
         // A first capture is stored trimmed and then cut by trimAccumulated if it exceeds 2000
         // chars.
         accumulated.append(newText.trim());
         trimAccumulated(accumulated);
         return accumulated.toString();
      }

      String accText = accumulated.toString().trim();
      String newTrimmed = newText.trim();

      // Text equal to the buffer, ignoring case, leaves the buffer unchanged.
      if (accText.equalsIgnoreCase(newTrimmed)) {
         return accText; // No change
      }

      // Split into lines (since vertical scrolling shows line-by-line text)
      String[] accLines = accText.split("\\n");
      String[] newLines = newTrimmed.split("\\n");

      // Check if new lines are already in accumulated text (vertical layout)
      boolean verticalOverlap = false;
      // Vertical mode is chosen as soon as any new line equals any buffered line, ignoring case
      // and surrounding spaces. Example: buffer "A\nB" and new "B\nC" match on "B".
      for (String nl : newLines) {
         for (String al : accLines) {
            if (al.trim().equalsIgnoreCase(nl.trim())) {
               verticalOverlap = true;
               break;
            }
         }
         if (verticalOverlap) break;
      }

      if (verticalOverlap) {
         // For vertical scrolling: merge by appending only new unique lines
         return mergeVertical(areaId, accLines, newLines, accumulated);
      }

      // Fall back to horizontal (word-based) merging for text blocks
      return mergeHorizontal(accText, newTrimmed, accumulated);
   }

   /**
    * Merges vertically-scrolling text by appending only unique new lines.
    */
   private String mergeVertical(String areaId, String[] accLines, String[] newLines, StringBuilder accumulated) {
      // The LinkedHashSet keeps first-seen order and drops repeats. Its match is exact after
      // trimming, so lines that differ only in case both stay. Blank lines are dropped. Example:
      // buffer [A, B] and new [B, C] give [A, B, C], and B keeps its old position.
      Set<String> seenLines = new LinkedHashSet<>();
      List<String> result = new ArrayList<>();

      // Add accumulated lines first
      for (String line : accLines) {
         String trimmed = line.trim();
         if (!trimmed.isEmpty() && seenLines.add(trimmed)) {
            result.add(trimmed);
         }
      }

      // Add only NEW lines from newText
      for (String line : newLines) {
         String trimmed = line.trim();
         if (!trimmed.isEmpty() && seenLines.add(trimmed)) {
            result.add(trimmed);
         }
      }

      // Keep only last 20 lines
      while (result.size() > 20) {
         result.remove(0);
      }

      // Rebuilt in place, so the map keeps pointing at the same StringBuilder.
      accumulated.setLength(0);
      accumulated.append(String.join("\n", result));
      return accumulated.toString();
   }

   /**
    * Merges horizontally-scrolling or mixed text by finding word overlaps.
    */
   private String mergeHorizontal(String accText, String newTrimmed, StringBuilder accumulated) {
      String[] accWords = accText.split("\\s+");
      String[] newWords = newTrimmed.split("\\s+");

      // The returned run length is also the index in newWords of the first unmatched word.
      // Example: buffer "the quick brown fox" and new "brown fox jumps" give a run of 2 at buffer
      // start 2, so only "jumps" is appended.
      int overlapStart = findOverlap(accWords, newWords);

      if (overlapStart >= 0) {
         String[] novelWords = Arrays.copyOfRange(newWords, overlapStart, newWords.length);
         // If every new word was matched, nothing is appended.
         if (novelWords.length > 0) {
            accumulated.append(" ").append(String.join(" ", novelWords));
         }
      } else {
         // With no overlap the whole new text goes on a new line. Example: "hello world" plus "foo
         // bar" gives "hello world\nfoo bar".
         if (accumulated.length() > 0) {
            accumulated.append("\n");
         }
         accumulated.append(newTrimmed);
      }

      trimAccumulated(accumulated);
      return accumulated.toString();
   }

   private int findOverlap(String[] accWords, String[] newWords) {
      int maxSearch = Math.min(accWords.length, newWords.length);
      int bestOverlap = -1;
      int bestMatchCount = 0;

      // Each buffer position with at least MIN_OVERLAP_WORDS words left is tried. New words are
      // compared from index 0; a run counts only if it reaches the end of the buffer or of the new
      // words, not if a mismatch stops it mid-buffer. Returns the longest run of at least 2, or
      // -1; a buffer of fewer than 2 words always gives -1.
      for (int start = 0; start <= accWords.length - MIN_OVERLAP_WORDS; start++) {
         int matchCount = 0;
         int ni = 0;
         for (int ai = start; ni < newWords.length && ai < accWords.length; ai++, ni++) {
            if (accWords[ai].equalsIgnoreCase(newWords[ni])) {
               matchCount++;
            } else {
               matchCount = 0;
               break;
            }
         }

         if (matchCount >= MIN_OVERLAP_WORDS && matchCount > bestMatchCount) {
            bestMatchCount = matchCount;
            // The result is the run length, not the buffer start. Because the comparison is
            // strictly greater, a later run of equal length does not replace an earlier one.
            bestOverlap = matchCount;
         }
      }

      return bestOverlap;
   }

   /**
    * Keeps the last 2000 chars, then drops everything up to the first space so the buffer does not
    * start mid-word. Example: for 2010 chars, the cut starts at index 10 and the partial word
    * before the first space goes. Text with no space after index 0 is kept whole, and newlines are
    * not treated as breaks.
    */
   private void trimAccumulated(StringBuilder sb) {
      if (sb.length() > MAX_ACCUMULATED_CHARS) {
         String text = sb.toString();
         String trimmed = text.substring(text.length() - MAX_ACCUMULATED_CHARS);
         int spaceIdx = trimmed.indexOf(' ');
         if (spaceIdx > 0) {
            trimmed = trimmed.substring(spaceIdx + 1);
         }
         sb.setLength(0);
         sb.append(trimmed);
      }
   }

   public void clearArea(String areaId) {
      // The stored image is closed before its entry is dropped. While the area's pipeline runs it
      // still reads that image and owns the flag, so both are left for it to finish with.
      class_1011 prev = Boolean.TRUE.equals(this.isProcessing.get(areaId)) ? null : this.previousImages.remove(areaId);
      if (prev != null) {
         prev.close();
      }
      // Removing the timestamps lets the next processArea call capture and run OCR at once.
      this.lastOcrTime.remove(areaId);
      this.lastScreenshotTime.remove(areaId);
      this.accumulatedText.remove(areaId);
      this.previousCapture.remove(areaId);
      this.isProcessing.remove(areaId, false);
   }

   public void clearAll() {
      // As in clearArea, the image and flag of an area whose pipeline still runs are left to it.
      for (String areaId : this.previousImages.keySet()) {
         if (!Boolean.TRUE.equals(this.isProcessing.get(areaId))) {
            // remove returns the image so it can be closed. Removing while iterating a
            // ConcurrentHashMap key set is allowed.
            this.previousImages.remove(areaId).close();
         }
      }
      this.lastOcrTime.clear();
      this.lastScreenshotTime.clear();
      this.accumulatedText.clear();
      this.previousCapture.clear();
      this.isProcessing.values().removeIf(processing -> !processing);
   }

   /**
    * Returns a completed null future when there is no framebuffer, it has no size, or the crop is
    * empty. Coordinates are scaled by scaleFactor (at least 1). The origin is clamped into the
    * framebuffer and the size to what remains. Example: x=100 and width=50 at scale 2 give
    * cropX=200 and cropW=100.
    */
   private CompletableFuture<class_1011> captureScreen(ModConfig.SelectionArea area) {
      class_310 client = class_310.method_1551();
      if (client.method_1522() == null) {
         return CompletableFuture.completedFuture(null);
      }

      class_276 framebuffer = client.method_1522();
      int fbWidth = framebuffer.field_1482;
      int fbHeight = framebuffer.field_1481;
      if (fbWidth > 0 && fbHeight > 0) {
         int scaleFactor = client.method_22683().method_4495();
         if (scaleFactor <= 0) {
            scaleFactor = 1;
         }

         int cropX = Math.max(0, Math.min(area.x * scaleFactor, fbWidth - 1));
         int cropY = Math.max(0, Math.min(area.y * scaleFactor, fbHeight - 1));
         int cropW = Math.min(area.width * scaleFactor, fbWidth - cropX);
         int cropH = Math.min(area.height * scaleFactor, fbHeight - cropY);
         if (cropW > 0 && cropH > 0) {
            CompletableFuture<class_1011> future = new CompletableFuture<>();
            // The callback hands over the full image and completes the future with it.
            class_318.method_1663(framebuffer, image -> future.complete(image));
            // The pixel copy runs on the default async executor. The full image is closed
            // afterwards, and the caller owns the cropped one.
            return future.thenApplyAsync(fullImage -> {
               if (fullImage == null) {
                  return null;
               } else {
                  class_1011 cropped = new class_1011(cropW, cropH, false);
                  for (int y = 0; y < cropH; y++) {
                     for (int x = 0; x < cropW; x++) {
                        int srcX = cropX + x;
                        int srcY = cropY + y;
                        // Pixels outside the full image's own size are skipped rather than read.
                        if (srcX < fullImage.method_4307() && srcY < fullImage.method_4323()) {
                           cropped.method_61941(x, y, fullImage.method_61940(srcX, srcY));
                        }
                     }
                  }

                  fullImage.close();
                  return cropped;
               }
            });
         } else {
            return CompletableFuture.completedFuture(null);
         }
      } else {
         return CompletableFuture.completedFuture(null);
      }
   }

   /**
    * Runs on the default async executor. Any failure is logged and yields an empty byte array
    * instead of a failed future.
    */
   private CompletableFuture<byte[]> imageToPng(class_1011 image) {
      return CompletableFuture.supplyAsync(() -> {
         try {
            // The image is written to a temp file and read back as PNG bytes. The finally block
            // deletes the file even when writing or reading fails.
            Path tempFile = Files.createTempFile("wynnplus_scroll_", ".png");
            try {
               image.method_4314(tempFile);
               return Files.readAllBytes(tempFile);
            } finally {
               Files.deleteIfExists(tempFile);
            }
         } catch (Exception e) {
            DebugLogger.logError("SCROLL", "Failed to convert image to PNG", e);
            return new byte[0];
         }
      });
   }
}
