/*
 * Checks the app's QrCode encoder by drawing a code with rounded dots and decoding it back with
 * ZXing's reader, and checks that text it cannot encode gives null.
 */
package com.cyronix.messenger.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.cyronix.messenger.chat.QrCode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The QR drawn with round dots and eyes still reads back as the text it was made of. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

    /**
     * Copies the bitmap's ARGB pixels row by row with stride w, wraps them as a luminance source,
     * binarises them with HybridBinarizer and decodes; decode throws when no code is found,
     * failing the calling test.
     */
    static String read(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void roundedCodeDecodesToTheLink() throws Exception {
        String link = "https://web.chatapp.example/@Clodik_42";
        // The sheet's size and colours: dark dots, blue eyes on white.
        Bitmap bitmap = QrCode.encode(link).rounded(600, 0xFF1B2433, 0xFF3D7CC9);
        // The drawn bitmap must have exactly the requested width of 600.
        assertEquals(600, bitmap.getWidth());
        assertEquals(link, read(bitmap));
    }

    @Test
    public void textBeyondCapacityGivesNoCode() {
        // Lowercase x needs byte mode, where even the largest QR version holds at most 2953
        // characters, so 3000 cannot fit; empty text must give null too.
        assertNull(QrCode.encode("x".repeat(3000)));
        assertNull(QrCode.encode(""));
    }
}
