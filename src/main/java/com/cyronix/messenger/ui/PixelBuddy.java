package com.cyronix.messenger.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * Пиксельный корги Клодик: позы-спрайты 14×11 и их отрисовка.
 */
public final class PixelBuddy {

    /**
     * Every pose must have exactly ROWS strings of COLS characters each, because draw indexes them
     * without checking.
     */
    public static final int COLS = 14, ROWS = 11;

    // O = тело, C = щёчки-румянец, E = глаза/носик, M = ротик
    static final String[] HAPPY_A = {
        "...OOOOOOOO...",
        "..OOOOOOOOOO..",
        "..OOEOOOOEOO..",
        "OOOOEOOOOEOOOO",
        "..OCOOOOOOCO..",
        "..OOMOOOOMOO..",
        "..OOOMMMMOOO..",
        "..OOOOOOOOOO..",
        "...OOOOOOOO...",
        "...OO....OO...",
        "..OO......OO.."
    };
    // Вторая поза: лапки вместе
    static final String[] HAPPY_B = {
        "...OOOOOOOO...",
        "..OOOOOOOOOO..",
        "..OOEOOOOEOO..",
        ".OOOEOOOOEOOO.",
        "OOOCOOOOOOCOOO",
        "..OOMOOOOMOO..",
        "..OOOMMMMOOO..",
        "..OOOOOOOOOO..",
        "...OOOOOOOO...",
        "....OO..OO....",
        "....OO..OO...."
    };
    // Грустная поза
    static final String[] SAD = {
        "..............",
        "...OOOOOOOO...",
        "..OOOOOOOOOO..",
        "..OEOOOOOOEO..",
        "..OOEOOOOEOO..",
        ".OOOOOOOOOOOO.",
        "O.OOOMMMMOOO.O",
        "..OOMOOOOMOO..",
        "...OOOOOOOO...",
        "....OO..OO....",
        "....OO..OO...."
    };
    static final String[] SLY = {
        "O..OOOOOOOO..O",
        "O.OOOOOOOOOO.O",
        "OOOOEOOOOEOOOO",
        "..OOEOOOOOOO..",
        "..OCOOOOOOCO..",
        "..OOOOOOOMOO..",
        "..OOMMMMMOOO..",
        "..OOOOOOOOOO..",
        "...OOOOOOOO...",
        "...OO....OO...",
        "..OO......OO.."
    };

    private final Paint body = new Paint();
    private final Paint eye = new Paint();
    private final Paint cheek = new Paint();
    /** Краска слезы грустного корги. */
    final Paint tear = new Paint();

    // Кэш растров поз для drawFast
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private final Paint pixelPaint = new Paint();
    private final RectF dst = new RectF();

    public PixelBuddy() {
        body.setColor(0xFFD97757);    // тело
        eye.setColor(0xFF2B2420);     // глаза, носик и рот
        cheek.setColor(0xFFF2A68A);   // румянец щёчек
        tear.setColor(0xFF6FB7F0);    // слеза
    }

    /** Рисует корги с левым верхним углом в (originX, originY). */
    public void draw(Canvas canvas, String[] frame, float originX, float originY,
                     float pixelSize, boolean mirrored) {
        for (int r = 0; r < ROWS; r++) {
            String row = frame[r];
            for (int c = 0; c < COLS; c++) {
                // Mirroring reads each row right to left while writing left to right, which flips
                // the pose horizontally.
                char cell = row.charAt(mirrored ? COLS - 1 - c : c);
                Paint paint = null;
                if (cell == 'O') paint = body;
                else if (cell == 'E' || cell == 'M') paint = eye;
                else if (cell == 'C') paint = cheek;
                // Any character other than O, E, M or C, such as '.', is transparent.
                if (paint == null) continue;
                float left = originX + c * pixelSize;
                float top = originY + r * pixelSize;
                // +0.5px справа и снизу, чтобы при нецелом pixelSize между
                // ячейками не оставалось щелей; при pixelSize <= 1 без запаса
                float right = left + pixelSize + (pixelSize > 1f ? 0.5f : 0f);
                float bottom = top + pixelSize + (pixelSize > 1f ? 0.5f : 0f);
                canvas.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * Рисует позу через растр 14×11, который готовится один раз на позу и
     * отражение, а затем растягивается до нужного размера.
     */
    public void drawFast(Canvas canvas, String[] frame, float originX, float originY,
                         float pixelSize, boolean mirrored) {
        // The key uses the array identity plus the mirror flag. Equal-content arrays get separate
        // bitmaps, and distinct arrays with colliding identity hashes would share one.
        String key = System.identityHashCode(frame) + (mirrored ? "m" : "");
        Bitmap bmp = bitmaps.get(key);
        if (bmp == null) {
            bmp = Bitmap.createBitmap(COLS, ROWS, Bitmap.Config.ARGB_8888);
            // The bitmap is drawn at 1 px per cell, so draw adds no overlap margin here.
            draw(new Canvas(bmp), frame, 0, 0, 1f, mirrored);
            bitmaps.put(key, bmp);
        }
        // The destination is exactly COLS by ROWS sprite pixels, with no extra half pixel as in
        // draw.
        dst.set(originX, originY, originX + COLS * pixelSize, originY + ROWS * pixelSize);
        canvas.drawBitmap(bmp, null, dst, pixelPaint);
    }

    /** Поза бега: кадры сменяются каждые 140 мс. */
    public static String[] runFrame(long now) {
        // This uses the same 140 ms alternation that MascotView applies inline while the happy
        // corgi walks.
        return now / 140 % 2 == 0 ? HAPPY_A : HAPPY_B;
    }
}
