/*
 * Captures the current main framebuffer, crops it to a configured selection area and returns the
 * crop as PNG bytes through a CompletableFuture. The area's coordinates are multiplied by the
 * window scale factor and clamped to the framebuffer before the capture starts. The screenshot
 * callback completes an intermediate future, and the cropping and encoding then run in
 * thenApplyAsync, which uses the common fork-join pool. Each failure path yields an empty byte
 * array instead of an exception, so callers must treat length zero as failure.
 */
package org.evretra.wynnpluslanguages.client.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.config.ModConfig;

@Environment(EnvType.CLIENT)
public class ImageUtils {
    
    public static CompletableFuture<byte[]> captureAndCropScreenAsync(ModConfig.SelectionArea area) {
        DebugLogger.log("CAPTURE", "Starting async screen capture for area: " + area.name);
        
        class_310 client = class_310.method_1551();
        // With no framebuffer there is nothing to capture, so an already completed future holding
        // an empty array is returned.
        if (client.method_1522() == null) {
            DebugLogger.logError("CAPTURE", "Framebuffer is null", new IllegalStateException());
            return CompletableFuture.completedFuture(new byte[0]);
        }
        
        class_276 framebuffer = client.method_1522();
        int fbWidth = framebuffer.field_1482;
        int fbHeight = framebuffer.field_1481;
        DebugLogger.log("CAPTURE", "Framebuffer size: " + fbWidth + "x" + fbHeight);
        
        if (fbWidth <= 0 || fbHeight <= 0) {
            DebugLogger.logError("CAPTURE", "Framebuffer has invalid dimensions", new IllegalStateException());
            return CompletableFuture.completedFuture(new byte[0]);
        }
        
        // Get scale factor to convert config pixels to framebuffer pixels
        int scaleFactor = client.method_22683().method_4495();
        // A non-positive scale factor would collapse or flip the area, so it falls back to 1.
        if (scaleFactor <= 0) scaleFactor = 1;
        
        DebugLogger.log("CAPTURE", "Scale factor: " + scaleFactor);
        
        // Scale selection area from config (screen coords) to framebuffer pixels
        int selX = area.x * scaleFactor;
        // Example: at scale 2, an area at x=10 with width 100 becomes selX=20 and selW=200 in
        // framebuffer pixels.
        int selY = area.y * scaleFactor;
        int selW = area.width * scaleFactor;
        int selH = area.height * scaleFactor;
        
        // Clamp to framebuffer bounds
        selX = Math.max(0, Math.min(selX, fbWidth - 1));
        selY = Math.max(0, Math.min(selY, fbHeight - 1));
        // Example: with fbWidth 1920, selX 1900 and selW 200, the width is cut to 20 so the crop
        // stays inside the framebuffer.
        selW = Math.min(selW, fbWidth - selX);
        selH = Math.min(selH, fbHeight - selY);
        
        // This catches areas with zero or negative width or height in the config, which stay
        // non-positive after the clamping.
        if (selW <= 0 || selH <= 0) {
            DebugLogger.logError("CAPTURE", "Selection area invalid after scaling: " + selW + "x" + selH, new IllegalStateException());
            return CompletableFuture.completedFuture(new byte[0]);
        }
        
        DebugLogger.log("CAPTURE", "Crop region: " + selX + "," + selY + " " + selW + "x" + selH);
        
        // The lambda below can only capture effectively final variables, so the clamped values are
        // copied.
        final int cropX = selX;
        final int cropY = selY;
        final int cropW = selW;
        final int cropH = selH;
        
        // Use CompletableFuture to bridge the screenshot callback
        CompletableFuture<class_1011> future = new CompletableFuture<>();
        
        DebugLogger.log("CAPTURE", "Calling ScreenshotRecorder.takeScreenshot (non-blocking)...");
        // The returned future depends on this callback. If the callback never fires, the chain
        // never completes. It may also pass null, which is handled below.
        class_318.method_1663(framebuffer, image -> {
            DebugLogger.log("CAPTURE", "Screenshot callback fired, image: " + (image != null ? image.method_4307() + "x" + image.method_4323() : "null"));
            future.complete(image);
        });
        
        // Chain: capture → crop → convert
        return future.thenApplyAsync(fullImage -> {
            if (fullImage == null) {
                DebugLogger.logError("CAPTURE", "Captured image is null", new IllegalStateException());
                return new byte[0];
            }
            
            DebugLogger.log("CAPTURE", "Full image: " + fullImage.method_4307() + "x" + fullImage.method_4323());
            
            // Crop the image
            class_1011 cropped = new class_1011(cropW, cropH, false);
            
            for (int y = 0; y < cropH; y++) {
                int srcY = cropY + y;
                for (int x = 0; x < cropW; x++) {
                    int srcX = cropX + x;
                    // The check uses the captured image's own size, which may differ from the
                    // framebuffer size read earlier. Crop pixels with no source are left
                    // unwritten.
                    if (srcX >= 0 && srcX < fullImage.method_4307() && srcY >= 0 && srcY < fullImage.method_4323()) {
                        int color = fullImage.method_61940(srcX, srcY);
                        cropped.method_61941(x, y, color);
                    }
                }
            }
            
            // The full image is closed only after its last pixel read. The crop is closed after
            // encoding.
            fullImage.close();
            
            DebugLogger.log("CAPTURE", "Cropped: " + cropW + "x" + cropH + ", converting to PNG...");
            
            // Convert to PNG bytes
            byte[] result = toPngBytes(cropped);
            cropped.close();
            DebugLogger.log("CAPTURE", "PNG bytes: " + result.length);
            return result;
        });
    }
    
    public static byte[] toPngBytes(class_1011 image) {
        try {
            // The image is encoded by writing it to a temporary file and reading the bytes back.
            // deleteOnExit still removes the file if an exception skips the explicit delete.
            Path tempFile = Files.createTempFile("wynnplus_", ".png");
            tempFile.toFile().deleteOnExit();
            image.method_4314(tempFile);
            byte[] bytes = Files.readAllBytes(tempFile);
            Files.delete(tempFile);
            return bytes;
        } catch (Exception e) {
            DebugLogger.logError("CAPTURE", "Failed to convert to PNG", e);
            return new byte[0];
        }
    }
}
