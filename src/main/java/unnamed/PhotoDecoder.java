/*
 * Reads the picture behind the intent's URI, turns it into one luminance byte per pixel and hands
 * the whole frame to the ZBar decoder. Found text goes to resultActions.recordResult. An
 * unreadable picture, no code, an empty result or any exception ends in the no-code toast instead,
 * and an exception is logged as well.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dtr.zbar.build.ZBarDecoder;

import java.io.InputStream;

import qrcode.codereader.qrscan.qrreader.codescanner.R;
import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

/**
 * Decodes a picked picture with the same decoder as the live scan, over the whole picture.
 */
public class PhotoDecoder {
    private final MainPageActivity activity;

    public PhotoDecoder(MainPageActivity activity) {
        this.activity = activity;
    }

    public void decode(Intent data, ContentResolver resolver) {
        String text = null;
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = resolver.openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it can't read as an image, which leaves text null
            // and leads to the toast.
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // getPixels writes rows with a stride of width, so index i is x + y * width, the
                // same layout the luminance array and the decoder use.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                byte[] luminance = new byte[width * height];
                for (int i = 0; i < pixels.length; i++) {
                    int p = pixels[i];
                    // Green counts twice and the sum is divided by 4. For example, white (255,
                    // 255, 255) gives (255 + 510 + 255) / 4 = 255, which the cast keeps as the
                    // byte 0xFF.
                    luminance[i] = (byte) ((Color.red(p) + 2 * Color.green(p) + Color.blue(p)) / 4);
                }
                text = new ZBarDecoder().decodeCrop(luminance, width, height, 0, 0, width, height);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        // An empty string from the decoder counts as no code found.
        if (text == null || text.isEmpty()) {
            ToastUtil.showShortToast(activity.getString(R.string.no_code_found));
        } else {
            activity.resultActions.recordResult(text);
        }
    }
}
