/*
 * Paints a chat background as a Drawable, chosen by a key string: a tiled doodle pattern, a
 * two-colour diagonal gradient, a solid colour, or a photo from disk. The constructor reads night
 * mode and the key, picks the colours, and for doodles installs a repeating shader over a tile.
 * That tile is built by the nested drawer and cached statically per ink colour. The photo is
 * decoded once into a static cache until forgetPhoto clears it. draw always fills the base colour,
 * then the chosen layer, then optional fades at the top and bottom edges set through setFades.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Wallpaper drawing shared by the chat backgrounds: a doodle pattern, a
 * gradient, a plain colour or a picture. The doodle pattern is a mix of little
 * icons tiled over a base colour, one tile generated per ink colour and reused.
 * <p>
 * The doodles are drawn from a constant seed, so the pattern is always the same.
 */
final class ChatWallpaper extends Drawable {
    // Pairs of a base colour and the ink the doodles are drawn in.
    private static final int[][] DOODLE_LIGHT = {
            {0xFFD6E2EA, 0xFFB3C6D4},
            {0xFFE3DCF0, 0xFFC6B8E0},
            {0xFFD8EADF, 0xFFB4D2BF},
            {0xFFEFE2D2, 0xFFD8C2A6}
    };
    /**
     * Slots line up with DOODLE_LIGHT, so index i picks the matching base and ink in either mode.
     */
    private static final int[][] DOODLE_DARK = {
            {0xFF13202C, 0xFF2A3F52},
            {0xFF1E1530, 0xFF3D2C5C},
            {0xFF0F2420, 0xFF22483F},
            {0xFF261A12, 0xFF4A3424}
    };
    /**
     * Each pair is a start colour (top-left corner) and an end colour (bottom-right corner); the
     * start colour also serves as the base fill.
     */
    private static final int[][] GRADIENT = {
            {0xFFDDE7A0, 0xFF6FB89A},
            {0xFF3A4FC2, 0xFF8A3FB8},
            {0xFFF2A65A, 0xFFE0567A},
            {0xFF0F2027, 0xFF2C5364}
    };

    /**
     * Key indices are clamped into these counts, so "doodle:9" becomes 3 and "doodle:-2" becomes
     * 0.
     */
    static final int DOODLES = DOODLE_DARK.length;
    static final int GRADIENTS = GRADIENT.length;

    // Tiles are pattern-sized bitmaps; building one is the only costly step, so
    // they are built once per ink colour and reused for every wallpaper.
    private static final Map<String, Bitmap> tiles = new HashMap<>();
    /**
     * Tile side in dp; at density 2.75 this rounds to 1045 pixels.
     */
    private static final float TILE_DP = 380;
    // How many doodles across and down before the pattern repeats.
    private static final int COLS = 6, ROWS = 7;

    /**
     * Filled first on every draw, under whichever layer the key selected.
     */
    private final int background;
    /**
     * Carries the tile shader for doodles, is given a gradient shader in draw, and paints the
     * photo; a solid colour leaves it without a shader.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Colour the top and bottom edges fade into */
    private final int shade;
    /** Positions at which the wallpaper fades into the shade, or -1 to not fade */
    private int topFade = -1, bottomFade = -1;
    /**
     * One paint reused for both edge fades; its shader is replaced before each use.
     */
    private final Paint fade = new Paint();

    /**
     * Points at the shared static photo when the key is "photo" and decoding succeeded; otherwise
     * null.
     */
    private Bitmap picture;
    /**
     * Static, so every wallpaper instance shares one decoded bitmap.
     */
    private static Bitmap photo;
    /**
     * Stays null unless a gradient key parsed; draw tests it first.
     */
    private int[] gradient;

    /**
     * Equal values return early, so repeated calls with unchanged fades do not trigger a redraw.
     */
    void setFades(int topFade, int bottomFade) {
        if (topFade == this.topFade && bottomFade == this.bottomFade) return;
        this.topFade = topFade;
        this.bottomFade = bottomFade;
        invalidateSelf();
    }

    ChatWallpaper(Context context) {
        this(context, ChatPrefs.wallpaper(context));
    }

    /**
     * Every branch that fails or matches nothing leaves doodles true with the first pair's
     * colours, so the fallback is always the default doodle pattern.
     */
    ChatWallpaper(Context context, String key) {
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The shade is black at alpha 0xE6 in night mode and 0x80 otherwise.
        shade = dark ? 0xE6000000 : 0x80000000;
        int background = dark ? DOODLE_DARK[0][0] : DOODLE_LIGHT[0][0];
        int ink = dark ? DOODLE_DARK[0][1] : DOODLE_LIGHT[0][1];
        boolean doodles = true;
        try {
            // The index after the prefix is clamped instead of rejected; a non-number throws and
            // lands in the catch below.
            if (key.startsWith("doodle:")) {
                int i = Math.max(0, Math.min(DOODLES - 1,
                        Integer.parseInt(key.substring(7))));
                background = (dark ? DOODLE_DARK : DOODLE_LIGHT)[i][0];
                ink = (dark ? DOODLE_DARK : DOODLE_LIGHT)[i][1];
            } else if (key.startsWith("gradient:")) {
                int i = Math.max(0, Math.min(GRADIENTS - 1,
                        Integer.parseInt(key.substring(9))));
                gradient = GRADIENT[i];
                background = gradient[0];
                doodles = false;
            } else if (key.startsWith("color:")) {
                // Parsed through a long so an eight-digit hex ARGB value with the top bit set does
                // not overflow int parsing; the cast keeps the low 32 bits.
                background = (int) Long.parseLong(key.substring(7), 16);
                doodles = false;
            } else if ("photo".equals(key)) {
                Bitmap picture = photo(context);
                this.picture = picture;
                if (picture != null) doodles = false;
            }
        } catch (RuntimeException badKey) {
            // A malformed key keeps whatever was set up before it failed.
        }
        this.background = background;
        // Only the doodle case gets a shader here; the tile is transparent apart from its strokes,
        // so the background colour drawn first shows through it.
        if (doodles) {
            paint.setShader(new BitmapShader(tile(context, ink),
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }

    /**
     * Synchronized because the map is static and shared. The key is the ink's hex text, so
     * wallpapers with the same ink reuse one bitmap.
     */
    private static synchronized Bitmap tile(Context context, int ink) {
        String key = Integer.toHexString(ink);
        Bitmap ready = tiles.get(key);
        if (ready != null) return ready;
        float density = context.getResources().getDisplayMetrics().density;
        // A 380 dp square scaled to pixels; it is also the size the Doodles drawer wraps at.
        int side = Math.round(TILE_DP * density);
        Bitmap tile = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        new Doodles(new Canvas(tile), side, density, ink).draw();
        tiles.put(key, tile);
        return tile;
    }

    /**
     * A missing file returns null without caching, so a later call checks the disk again.
     */
    private static synchronized Bitmap photo(Context context) {
        if (photo != null) return photo;
        File file = ChatPrefs.wallpaperPhoto(context);
        if (!file.exists()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the dimensions are read into bounds; no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // The longer screen side, so the photo can cover the screen in either orientation.
        int wanted = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        // Doubles the sample while halving again would still leave the longest side at least the
        // wanted size. For 4000×3000 and 1920: 4000/2 = 2000 ≥ 1920 gives 2, and 4000/4 = 1000
        // stops, so it decodes at 2000×1500. Unreadable bounds leave sample at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= wanted) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // The cache is set even if decoding returns null, and that null is returned to the caller.
        photo = BitmapFactory.decodeFile(file.getPath(), options);
        return photo;
    }

    /** Drops the cached photo so the next wallpaper decodes it again. */
    static synchronized void forgetPhoto() {
        photo = null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Fills before any layer, so the colour key, and any gaps, show this colour.
        canvas.drawColor(background);
        if (gradient != null) {
            // A new diagonal gradient is built on each draw so it always spans the current bounds,
            // corner to corner.
            paint.setShader(new LinearGradient(bounds.left, bounds.top,
                    bounds.right, bounds.bottom, gradient[0], gradient[1],
                    Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
        } else if (picture != null) {
            // The picture fills the chat and keeps its proportions: it is cut to
            // fit rather than stretched, and centred.
            float scale = Math.max((float) bounds.width() / picture.getWidth(),
                    (float) bounds.height() / picture.getHeight());
            float width = picture.getWidth() * scale;
            float height = picture.getHeight() * scale;
            float x = bounds.left + (bounds.width() - width) / 2;
            float y = bounds.top + (bounds.height() - height) / 2;
            canvas.drawBitmap(picture, null, new RectF(x, y, x + width, y + height),
                    paint);
        } else if (paint.getShader() != null) {
            canvas.drawRect(bounds, paint);
        }
        // Darkens from the shade at the top edge to fully transparent topFade pixels down; shade &
        // 0x00FFFFFF is the same colour with zero alpha.
        if (topFade > 0) {
            fade.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + topFade,
                    shade, shade & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + topFade, fade);
        }
        // The bottom fade runs from transparent at topFade-relative offset bottomFade to the full
        // shade at the bottom edge, and is skipped when it would start at or beyond the height.
        if (bottomFade >= 0 && bottomFade < bounds.height()) {
            fade.setShader(new LinearGradient(0, bounds.top + bottomFade, 0, bounds.bottom,
                    shade & 0x00FFFFFF, shade, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds.left, bounds.top + bottomFade, bounds.right, bounds.bottom, fade);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported opaque because draw always begins with a full-colour fill.
        return PixelFormat.OPAQUE;
    }

    /** Draws the doodle tile, one icon per cell at a fixed seed. */
    private static final class Doodles {
        /**
         * Round caps and joins with a 1.3 dp stroke in the ink colour, set in the constructor.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Canvas canvas;
        final Path path = new Path();
        final RectF rect = new RectF();
        /**
         * Every value is drawn from this generator in a fixed order, so adding, removing or
         * reordering a call changes the whole pattern.
         */
        final Random random = new Random(20261021L);
        final float size;
        final float density;

        Doodles(Canvas canvas, float size, float density, int ink) {
            this.canvas = canvas;
            this.size = size;
            this.density = density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(ink);
        }

        /**
         * Cells form a 6×7 grid over the tile. At side 1045, a cell is about 174 by 149 pixels,
         * and icon units range from about 39 to 54 pixels.
         */
        void draw() {
            float col = size / COLS;
            float row = size / ROWS;
            // Icons are shuffled so no shape gathers in one spot: sixteen shapes
            // spread across the forty-two cells.
            int[] order = new int[COLS * ROWS];
            // Fills shapes 0–15 repeatedly across the 42 cells, so shapes 0–9 appear three times
            // and 10–15 twice, before the Fisher–Yates shuffle.
            for (int i = 0; i < order.length; i++) order[i] = i % 16;
            for (int i = order.length - 1; i > 0; i--) {
                int swap = random.nextInt(i + 1);
                int tmp = order[i];
                order[i] = order[swap];
                order[swap] = tmp;
            }
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    // Odd rows shift half a column for a staggered layout. The jitter is up to
                    // ±17.5% of a column across and ±15% of a row down.
                    float x = col * (c + 0.5f + 0.5f * (r % 2))
                            + (random.nextFloat() - 0.5f) * col * 0.35f;
                    float y = row * (r + 0.5f) + (random.nextFloat() - 0.5f) * row * 0.30f;
                    // Icon unit is 26–36% of the smaller cell side, and the tilt is between -45
                    // and 45 degrees.
                    float unit = Math.min(col, row) * (0.26f + 0.1f * random.nextFloat());
                    float angle = (random.nextFloat() - 0.5f) * 90f;
                    int what = order[r * COLS + c];
                    // Draw the cell and its neighbours' copies so the pattern is
                    // seamless: any icon sticking past an edge reappears opposite.
                    for (int sx = -(int) size; sx <= size; sx += (int) size) {
                        for (int sy = -(int) size; sy <= size; sy += (int) size) {
                            float tx = x + sx, ty = y + sy;
                            if (tx < -col || tx > size + col
                                    || ty < -row || ty > size + row) continue;
                            // Save and restore keep each copy's translate and rotate from leaking
                            // into the next.
                            canvas.save();
                            canvas.translate(tx, ty);
                            canvas.rotate(angle);
                            doodle(what, unit);
                            canvas.restore();
                        }
                    }
                    // The coin flip is taken for every cell, whether or not a dot results, which
                    // keeps the random sequence fixed.
                    if (random.nextBoolean()) {
                        // Small dots scattered between the icons.
                        float dotX = col * (c + 1) + 0.5f * col * (r % 2);
                        float dotY = row * (r + 1);
                        canvas.drawCircle(dotX % size, dotY % size, 1.6f * density, paint);
                    }
                }
            }
        }

        /**
         * Shapes are drawn around the origin in multiples of unit, because the caller has already
         * moved and rotated the canvas there. Indices 0–14 map to named shapes, and anything else,
         * which here is only 15, draws yarn.
         */
        void doodle(int what, float unit) {
            switch (what) {
                case 0: heart(unit); break;
                case 1: star(unit); break;
                case 2: plane(unit); break;
                case 3: paw(unit); break;
                case 4: cat(unit); break;
                case 5: ball(unit); break;
                case 6: bone(unit); break;
                case 7: fish(unit); break;
                case 8: cloud(unit); break;
                case 9: spiral(unit); break;
                case 10: balloon(unit); break;
                case 11: note(unit); break;
                case 12: moon(unit); break;
                case 13: flower(unit); break;
                case 14: house(unit); break;
                default: yarn(unit);
            }
        }

        /**
         * Two mirrored cubics run from the bottom point at 0.75u to the notch at -0.35u and back.
         */
        void heart(float u) {
            path.reset();
            path.moveTo(0, u * 0.75f);
            path.cubicTo(-u * 1.2f, -u * 0.1f, -u * 0.55f, -u * 0.95f, 0, -u * 0.35f);
            path.cubicTo(u * 0.55f, -u * 0.95f, u * 1.2f, -u * 0.1f, 0, u * 0.75f);
            canvas.drawPath(path, paint);
        }

        void star(float u) {
            path.reset();
            // Ten vertices 36° apart, starting straight up, alternate between an outer radius of
            // 0.9u and an inner radius of 0.4u.
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float radius = (i % 2 == 0 ? 0.9f : 0.4f) * u;
                float px = (float) Math.cos(angle) * radius;
                float py = (float) Math.sin(angle) * radius;
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            path.close();
            canvas.drawPath(path, paint);
        }

        void plane(float u) {
            path.reset();
            path.moveTo(-u, 0);
            path.lineTo(u, -u * 0.6f);
            path.lineTo(u * 0.2f, u * 0.7f);
            path.close();
            // After the closed outline, an open fold line from the nose through an inner point to
            // the wing tip makes the paper crease.
            path.moveTo(u, -u * 0.6f);
            path.lineTo(-u * 0.15f, u * 0.15f);
            path.lineTo(u * 0.2f, u * 0.7f);
            canvas.drawPath(path, paint);
        }

        void paw(float u) {
            // Four toes around one pad.
            rect.set(-u * 0.45f, -u * 0.05f, u * 0.45f, u * 0.7f);
            canvas.drawOval(rect, paint);
            float toe = u * 0.2f;
            canvas.drawCircle(-u * 0.55f, -u * 0.30f, toe, paint);
            canvas.drawCircle(-u * 0.20f, -u * 0.62f, toe, paint);
            // This third toe sits at +0.2u, mirroring the second one at -0.2u.
            canvas.drawCircle(toe, -u * 0.62f, toe, paint);
            canvas.drawCircle(u * 0.55f, -u * 0.30f, toe, paint);
        }

        void cat(float u) {
            path.reset();
            // Head outline with two pointed ears and a rounded chin; two small circles then make
            // the eyes.
            path.moveTo(-u * 0.75f, -u * 0.10f);
            path.lineTo(-u * 0.7f, -u * 0.9f);
            path.lineTo(-u * 0.3f, -u * 0.5f);
            path.quadTo(0, -u * 0.62f, u * 0.3f, -u * 0.5f);
            path.lineTo(u * 0.7f, -u * 0.9f);
            path.lineTo(u * 0.75f, -u * 0.10f);
            path.quadTo(u * 0.8f, u * 0.75f, 0, u * 0.75f);
            path.quadTo(-u * 0.8f, u * 0.75f, -u * 0.75f, -u * 0.10f);
            canvas.drawPath(path, paint);
            canvas.drawCircle(-u * 0.3f, 0, u * 0.07f, paint);
            canvas.drawCircle(u * 0.3f, 0, u * 0.07f, paint);
            // Nose, then whiskers on both sides.
            path.reset();
            path.moveTo(-u * 0.1f, u * 0.25f);
            path.quadTo(-u * 0.05f, u * 0.38f, 0, u * 0.28f);
            path.quadTo(u * 0.05f, u * 0.38f, u * 0.1f, u * 0.25f);
            canvas.drawPath(path, paint);
            // side is -1 then 1, so each pair of whiskers is mirrored across the face.
            for (int side = -1; side <= 1; side += 2) {
                canvas.drawLine(side * u * 0.45f, u * 0.20f, side * u * 1.0f, u * 0.1f, paint);
                canvas.drawLine(side * u * 0.45f, u * 0.30f, side * u * 1.0f, u * 0.35f, paint);
            }
        }

        void ball(float u) {
            canvas.drawCircle(0, 0, u * 0.8f, paint);
            // Two 120° arcs from boxes shifted left and right give the curved seams of a tennis
            // ball.
            rect.set(-u * 1.4f, -u * 0.8f, u * 0.2f, u * 0.8f);
            canvas.drawArc(rect, -60f, 120f, false, paint);
            rect.set(-u * 0.2f, -u * 0.8f, u * 1.4f, u * 0.8f);
            canvas.drawArc(rect, 120f, 120f, false, paint);
        }

        void bone(float u) {
            // Two knobbed ends and a shaft drawn as two lines.
            float len = u * 0.6f, knob = u * 0.22f;
            canvas.drawLine(-len, -knob * 0.6f, len, -knob * 0.6f, paint);
            canvas.drawLine(-len, knob * 0.6f, len, knob * 0.6f, paint);
            for (int side = -1; side <= 1; side += 2) {
                canvas.drawCircle(side * (len + knob * 0.6f), -knob * 0.8f, knob, paint);
                canvas.drawCircle(side * (len + knob * 0.6f), knob * 0.8f, knob, paint);
            }
        }

        void fish(float u) {
            path.reset();
            // Two quadratic curves give a lens-shaped body; the closed subpath after the moveTo is
            // the triangular tail.
            path.moveTo(-u * 0.7f, 0);
            path.quadTo(0, -u * 0.7f, u * 0.6f, 0);
            path.quadTo(0, u * 0.7f, -u * 0.7f, 0);
            path.moveTo(u * 0.6f, 0);
            path.lineTo(u, -u * 0.4f);
            path.lineTo(u, u * 0.4f);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawCircle(-u * 0.35f, -u * 0.08f, u * 0.07f, paint);
        }

        void cloud(float u) {
            path.reset();
            // A flat base, then curves rising over three bumps and back down to the start.
            path.moveTo(-u * 0.9f, u * 0.35f);
            path.lineTo(u * 0.9f, u * 0.35f);
            path.quadTo(u * 1.15f, -u * 0.05f, u * 0.6f, -u * 0.15f);
            path.quadTo(u * 0.45f, -u * 0.75f, -u * 0.05f, -u * 0.45f);
            path.quadTo(-u * 0.55f, -u * 0.8f, -u * 0.6f, -u * 0.15f);
            path.quadTo(-u * 1.15f, -u * 0.05f, -u * 0.9f, u * 0.35f);
            canvas.drawPath(path, paint);
        }

        void spiral(float u) {
            path.reset();
            // 61 points over 4.5π radians, about 2.25 turns, with the radius growing linearly from
            // 0 to 0.85u.
            for (int i = 0; i <= 60; i++) {
                double angle = i * Math.PI * 4.5 / 60;
                float radius = u * 0.85f * i / 60f;
                float px = (float) Math.cos(angle) * radius;
                float py = (float) Math.sin(angle) * radius;
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            canvas.drawPath(path, paint);
        }

        void balloon(float u) {
            // The oval body sits above the origin; the string wiggles down from its bottom at
            // 0.35u to 1.1u.
            rect.set(-u * 0.55f, -u * 1.0f, u * 0.55f, u * 0.35f);
            canvas.drawOval(rect, paint);
            path.reset();
            path.moveTo(0, u * 0.35f);
            path.quadTo(-u * 0.3f, u * 0.65f, 0, u * 0.8f);
            path.quadTo(u * 0.3f, u * 0.95f, 0, u * 1.1f);
            canvas.drawPath(path, paint);
        }

        void note(float u) {
            // Two oval heads, a stem rising from each, and a beam joining the stem tops.
            rect.set(-u * 0.6f, u * 0.35f, -u * 0.1f, u * 0.75f);
            canvas.drawOval(rect, paint);
            rect.set(u * 0.3f, u * 0.15f, u * 0.8f, u * 0.55f);
            canvas.drawOval(rect, paint);
            canvas.drawLine(-u * 0.1f, u * 0.55f, -u * 0.1f, -u * 0.7f, paint);
            canvas.drawLine(u * 0.8f, u * 0.35f, u * 0.8f, -u * 0.9f, paint);
            canvas.drawLine(-u * 0.1f, -u * 0.7f, u * 0.8f, -u * 0.9f, paint);
        }

        void moon(float u) {
            path.reset();
            rect.set(-u * 0.8f, -u * 0.8f, u * 0.8f, u * 0.8f);
            // Sweeps 240° of the outer circle, then arcTo links a line to a smaller offset arc
            // traced backwards, which hollows out the crescent.
            path.arcTo(rect, 60f, 240f);
            rect.set(-u * 0.3f, -u * 0.75f, u * 0.9f, u * 0.75f);
            path.arcTo(rect, 240f, -120f);
            canvas.drawPath(path, paint);
        }

        void flower(float u) {
            // Five petals 72° apart on a 0.5u ring, around a small centre.
            for (int i = 0; i < 5; i++) {
                double angle = i * Math.PI * 2 / 5;
                canvas.drawCircle((float) Math.cos(angle) * u * 0.5f,
                        (float) Math.sin(angle) * u * 0.5f, u * 0.3f, paint);
            }
            canvas.drawCircle(0, 0, u * 0.18f, paint);
        }

        void house(float u) {
            path.reset();
            // The walls and pitched roof form one closed path; the rectangle is the door.
            path.moveTo(-u * 0.7f, u * 0.75f);
            path.lineTo(-u * 0.7f, -u * 0.1f);
            path.lineTo(0, -u * 0.8f);
            path.lineTo(u * 0.7f, -u * 0.1f);
            path.lineTo(u * 0.7f, u * 0.75f);
            path.close();
            canvas.drawPath(path, paint);
            rect.set(-u * 0.2f, u * 0.2f, u * 0.2f, u * 0.75f);
            canvas.drawRect(rect, paint);
        }

        void yarn(float u) {
            canvas.drawCircle(0, 0, u * 0.7f, paint);
            // Three arcs, shifted left, centred and right by 0.25u, mark the wound strands across
            // the ball.
            for (int i = -1; i <= 1; i++) {
                rect.set(-u * 0.7f + i * u * 0.25f, -u * 0.7f,
                        u * 0.7f + i * u * 0.25f, u * 0.7f);
                canvas.drawArc(rect, 200f, 80f, false, paint);
            }
            // The strand trailing off the ball.
            path.reset();
            path.moveTo(u * 0.5f, u * 0.5f);
            path.quadTo(u * 0.9f, u * 0.9f, u * 1.1f, u * 0.6f);
            canvas.drawPath(path, paint);
        }
    }
}
