/*
 * Handles one-shot translation of a selection area. The area is captured as image bytes. An
 * identical image with a cached translation in the target language reuses it; otherwise OCR and
 * the configured translator run and their result is cached. captureAndTranslate fixes the
 * translator when it starts, so refreshTranslator does not affect requests already running. An
 * empty capture or a translator error fails the returned future, while an OCR failure completes it
 * with success false.
 */
package org.evretra.wynnpluslanguages.client.api.translation;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.api.ocr.OcrError;
import org.evretra.wynnpluslanguages.client.api.ocr.OcrResult;
import org.evretra.wynnpluslanguages.client.api.ocr.OcrService;
import org.evretra.wynnpluslanguages.client.cache.TranslationCache;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.utils.ImageUtils;

@Environment(EnvType.CLIENT)
public class TranslationService {
   /**
    * Replaced by refreshTranslator; captureAndTranslate reads it once per call.
    */
   private ITranslator translator;
   private final TranslationCache cache;

   public TranslationService() {
      this.cache = TranslationCache.getInstance();
      this.translator = TranslatorFactory.createDefaultTranslator();
      DebugLogger.log("TRANSLATE", "Initialized with translator: " + this.translator.getName());
   }

   /**
    * Refresh the translator instance from the current configuration.
    */
   public void refreshTranslator() {
      // A new instance is built every time; the name comparison only decides whether the change is
      // logged.
      ITranslator newTranslator = TranslatorFactory.createDefaultTranslator();
      if (!newTranslator.getName().equals(this.translator.getName())) {
         DebugLogger.log("TRANSLATE", "Translator changed: " + this.translator.getName() + " -> " + newTranslator.getName());
      }
      this.translator = newTranslator;
   }

   public CompletableFuture<TranslationResult> captureAndTranslate(ModConfig.SelectionArea area) {
      DebugLogger.log("TRANSLATE", "Starting capture+translate for area: " + area.name);
      ModConfig config = ModConfig.getInstance();
      final ITranslator currentTranslator = this.translator; // Capture current translator instance

      return this.capture(area)
         .thenCompose(imageBytes -> this.fromCacheOrOcr(imageBytes, config, currentTranslator));
   }

   private CompletableFuture<byte[]> capture(ModConfig.SelectionArea area) {
      DebugLogger.log("TRANSLATE", "Step 1: Capturing screen region (async)...");
      return ImageUtils.captureAndCropScreenAsync(area).thenApply(imageBytes -> {
         // An empty capture fails the chain, so neither the cache lookup nor OCR runs.
         if (imageBytes.length == 0) {
            throw new RuntimeException("Failed to capture screen");
         }
         DebugLogger.log("TRANSLATE", "Step 1 complete: captured " + imageBytes.length + " bytes");
         return imageBytes;
      });
   }

   private CompletableFuture<TranslationResult> fromCacheOrOcr(byte[] imageBytes, ModConfig config, ITranslator currentTranslator) {
      String imageHash = TranslationCache.hashImage(imageBytes);

      // Cache hit → reuse cached translation regardless of translator
      TranslationCache.CacheEntry cached = this.cache.get(imageHash);
      // A hit requires the same target language and a translation (a scrolling area stores its
      // OCR text with none), whichever translator produced the entry.
      if (cached != null && config.targetLanguage.equals(cached.targetLang) && cached.translatedText != null && !cached.translatedText.isEmpty()) {
         DebugLogger.log("TRANSLATE", "CACHE HIT! Hash: " + imageHash + " — reusing cached translation");
         // Written back unchanged; the result reuses both cached texts.
         this.cache.put(imageHash, cached.originalText, cached.translatedText, cached.targetLang);
         return CompletableFuture.completedFuture(
            new TranslationResult(true, null, cached.originalText, cached.translatedText)
         );
      }

      // Cache miss → OCR then translate
      DebugLogger.log("TRANSLATE", "CACHE MISS — hash: " + imageHash + ", running OCR...");
      return OcrService.recognizeText(imageBytes).thenCompose(ocrResult ->
         this.translateOcrText(ocrResult, imageHash, config, currentTranslator)
      );
   }

   private CompletableFuture<TranslationResult> translateOcrText(OcrResult ocrResult, String imageHash, ModConfig config, ITranslator currentTranslator) {
      // An OCR failure completes normally with the error attached, and nothing is cached.
      if (!ocrResult.success) {
         DebugLogger.logWarn("TRANSLATE", "OCR failed, skipping translation: " + ocrResult.error);
         return CompletableFuture.completedFuture(TranslationResult.ocrFail(ocrResult));
      }

      String ocrText = ocrResult.text;
      DebugLogger.log("TRANSLATE", "Step 3: Translating with " + currentTranslator.getName() + "...");
      // The log shows at most the first 100 characters of the source text.
      DebugLogger.log("TRANSLATE", "Source: " + ocrText.substring(0, Math.min(100, ocrText.length())) + "...");

      return currentTranslator.translate(ocrText, config.targetLanguage)
         .thenApply(
            (translatedText) -> {
               DebugLogger.log("TRANSLATE", "Step 3 complete: " + translatedText.length() + " chars");
               // The cache is written only after a successful translation, so a later identical
               // capture in the same language hits.
               this.cache.put(imageHash, ocrText, translatedText, config.targetLanguage);
               DebugLogger.log("TRANSLATE", "Cached result for hash: " + imageHash);
               return new TranslationResult(true, null, ocrText, translatedText);
            }
         );
   }

   @Environment(EnvType.CLIENT)
   public static class TranslationResult {
      public final boolean success;
      public final OcrError ocrError;
      public final String error;
      public final String originalText;
      public final String translatedText;

      public TranslationResult(boolean success, OcrError ocrError, String originalText, String translatedText) {
         this.success = success;
         this.ocrError = ocrError;
         this.error = ocrError != null ? ocrError.getTranslationKey() : null;
         this.originalText = originalText;
         this.translatedText = translatedText;
      }

      public static TranslationResult ocrFail(OcrResult ocrResult) {
         return new TranslationResult(false, ocrResult.error, "", "");
      }
   }
}
