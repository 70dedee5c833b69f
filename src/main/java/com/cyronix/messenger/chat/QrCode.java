package com.cyronix.messenger.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code of a text (the profile link), drawn with round modules and rounded finder "eyes". The
 * modules come from ZXing's encoder; the drawing is ours.
 */
public final class QrCode {

  /** White modules around the code, so a scanner finds its edge on any background. */
  private static final int QUIET = 2;
  /** Side of a finder pattern in modules. */
  private static final int EYE = 7;

  private final ByteMatrix modules;

  private QrCode(ByteMatrix modules) {
    this.modules = modules;
  }

  /** The code of {@code text}, or null when it cannot be encoded (empty or too long). */
  public static QrCode encode(String text) {
    if (text == null || text.isEmpty()) return null;
    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    try {
      // Level Q leaves room for the round dots, which cover less of each module than squares.
      return new QrCode(Encoder.encode(text, ErrorCorrectionLevel.Q, hints).getMatrix());
    } catch (WriterException | IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * A new size×size bitmap on white: the data modules as dots in {@code dotColor}, the three
   * finder patterns as rounded squares in {@code eyeColor}. The caller owns (and may recycle) it.
   */
  public Bitmap rounded(int size, int dotColor, int eyeColor) {
    int count = modules.getWidth();
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    float cell = size / (float) (count + 2 * QUIET);
    float origin = QUIET * cell;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    paint.setColor(dotColor);
    float radius = cell * 0.46f;
    for (int y = 0; y < count; y++) {
      for (int x = 0; x < count; x++) {
        if (modules.get(x, y) != 1 || inEye(x, y, count)) continue;
        canvas.drawCircle(origin + (x + 0.5f) * cell, origin + (y + 0.5f) * cell, radius, paint);
      }
    }

    paint.setColor(eyeColor);
    int far = count - EYE;
    eye(canvas, paint, origin, origin, cell);
    eye(canvas, paint, origin + far * cell, origin, cell);
    eye(canvas, paint, origin, origin + far * cell, cell);
    return bitmap;
  }

  /** Whether module (x, y) belongs to one of the three 7×7 finder patterns. */
  private static boolean inEye(int x, int y, int count) {
    boolean left = x < EYE, top = y < EYE;
    boolean right = x >= count - EYE, bottom = y >= count - EYE;
    return (left && top) || (right && top) || (left && bottom);
  }

  /** One finder pattern with its top-left corner at (left, top): a 7-module ring and a 3-module core. */
  private static void eye(Canvas canvas, Paint paint, float left, float top, float cell) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(cell);
    RectF ring = new RectF(left + cell / 2, top + cell / 2,
        left + (EYE - 0.5f) * cell, top + (EYE - 0.5f) * cell);
    canvas.drawRoundRect(ring, cell * 1.6f, cell * 1.6f, paint);
    paint.setStyle(Paint.Style.FILL);
    RectF core = new RectF(left + 2 * cell, top + 2 * cell, left + 5 * cell, top + 5 * cell);
    canvas.drawRoundRect(core, cell, cell, paint);
  }
}
