/*
 * Renders chat stickers as 320-pixel square bitmaps on demand and keeps a short list of recently
 * sent ones. A sticker is addressed by a key of the form pack:index. pack builds the keys for a
 * whole set, bitmap parses a key to choose one of three painters (pixel-grid characters, cats
 * built from shapes, or outlined emoji), and emojiOf maps an emoji key back to plain emoji text.
 * Painted bitmaps go into a shared memory-bounded LRU cache, so a key is painted once until it is
 * evicted. The recent list is a comma-joined string of keys in private preferences, updated by
 * used and read by recent, and since keys carry table positions, the order of the data tables at
 * the end decides which picture a stored key shows.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

public final class Stickers {
  public static final String CLODIK = "clodik";
  public static final String CAT = "cat";
  public static final String EMOJI = "emoji";
  /**
   * Edge length of every sticker bitmap; bubble and drawEmoji derive positions and glyph size from
   * it, while the cat and character coordinates are written for 320 directly.
   */
  private static final int SIZE = 320;
  /**
   * Fur colours are also compared by value with == in drawCat, catFace and bigEye, so besides the
   * fill they decide which cats get stripes and which get the light-on-dark face used for BLACK.
   */
  private static final int CREAM = 0xfff3d7b0;
  private static final int WHITE = 0xfff8f4ee;
  private static final int ORANGE = 0xfff2a65a;
  private static final int GRAY = 0xffa9b1c0;
  private static final int BLACK = 0xff3b3b46;
  /**
   * The cache is bounded by total pixel bytes rather than entry count: each 320×320 ARGB_8888
   * bitmap is 320*320*4 = 409,600 bytes, so about 30 stickers (12,582,912 / 409,600 ≈ 30.7) stay
   * cached before the least recently used one is evicted.
   */
  private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };

  private Stickers() {}

  /**
   * Builds the keys name:0 up to name:(n-1). Any name other than clodik or cat takes its count
   * from EMOJIS, so pack("x") yields 24 keys prefixed x, and bitmap renders each of them as the
   * question-mark fallback.
   */
  public static List<String> pack(String name) {
    List<String> keys = new ArrayList<>();
    int count = CLODIK.equals(name) ? CLODIKS.length : CAT.equals(name) ? CATS.length : EMOJIS.length;
    for (int i = 0; i < count; i++) keys.add(name + ":" + i);
    return keys;
  }

  /**
   * Returns text only for a well-formed emoji key, so emoji:2 gives the third entry. A non-numeric
   * or out-of-range index raises NumberFormatException or ArrayIndexOutOfBoundsException, and both
   * are caught to yield an empty string. The key must be non-null because split runs outside the
   * try.
   */
  public static String emojiOf(String sticker) {
    String[] p = sticker.split(":");
    if (p.length != 2 || !EMOJI.equals(p[0])) return "";
    try { return EMOJIS[Integer.parseInt(p[1])]; } catch (RuntimeException e) { return ""; }
  }

  /**
   * Returns the cached bitmap if present, otherwise paints and caches a new one; the same Bitmap
   * instance goes to every caller while it stays cached.
   */
  public static Bitmap bitmap(String sticker) {
    Bitmap cached = CACHE.get(sticker);
    if (cached != null) return cached;
    Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    String[] p = sticker.split(":");
    int i = -1;
    // A key without a colon leaves p with one element, so p[1] throws and i stays -1, which every
    // bounds check below rejects.
    try { i = Integer.parseInt(p[1]); } catch (RuntimeException ignored) {}
    // Exactly one painter runs. Each branch checks the pack name and that the index fits that
    // pack's own table, and everything else, such as clodik:99, falls through to a question-mark
    // emoji that is cached under the same key.
    if (p.length == 2 && CLODIK.equals(p[0]) && i >= 0 && i < CLODIKS.length) drawClodik(c, CLODIKS[i]);
    else if (p.length == 2 && CAT.equals(p[0]) && i >= 0 && i < CATS.length) drawCat(c, CATS[i]);
    else if (p.length == 2 && EMOJI.equals(p[0]) && i >= 0 && i < EMOJIS.length) drawEmoji(c, EMOJIS[i]);
    else drawEmoji(c, "❓");
    CACHE.put(sticker, b);
    return b;
  }

  // ---- пиксель-клодик: пиксели + эффект вокруг + подпись в облачке ----
  private static void drawClodik(Canvas c, Object[] e) {
    // The entry is an untyped triple {pixel rows, caption, effect}; these casts throw
    // ClassCastException if a CLODIKS row is written in another order.
    String[] art = (String[]) e[0];
    String msg = (String) e[1];
    String fx = (String) e[2];
    // A 14-column grid at 15 px per cell is 210 px wide, so ox = 55 centres it (55 + 210 + 55 =
    // 320). With a caption, the 165 px tall figure starts at y 133 instead of 97.5 and ends at
    // 298, leaving the top for the bubble, whose default box reaches y 82 plus an 18 px tail.
    float ox = 55, oy = msg.isEmpty() ? 97.5f : 133f, px = 15;
    Paint outline = new Paint(); outline.setColor(Color.WHITE);
    // The white pass has to come first: each cell grows 6 px on every side, and the coloured pass
    // then covers all but that margin, leaving a 6 px silhouette border.
    pixels(c, art, ox, oy, px, outline, 6);   // белая обводка
    pixels(c, art, ox, oy, px, null, 0);

    // эффект вокруг персонажа
    Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    txt.setTextAlign(Paint.Align.CENTER);
    // Effect strings not listed here, including the empty string that 13 of the 20 entries use,
    // draw nothing; positions are taken from oy so effects move down with the figure when a
    // caption shifts it.
    switch (fx) {
      case "!": case "?": {
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setTextSize(110); txt.setColor(Color.WHITE);
        txt.setStyle(Paint.Style.STROKE); txt.setStrokeWidth(14);
        // The glyph is drawn twice at the same spot, first as a 14 px white stroke and then filled
        // red for ! or blue for ?, so the white shows only as a ring around the fill.
        c.drawText(fx, 268.8f, oy + 40, txt);
        txt.setStyle(Paint.Style.FILL); txt.setColor("!".equals(fx) ? 0xffe5534b : 0xff3f7de0);
        c.drawText(fx, 268.8f, oy + 40, txt);
        break;
      }
      case "hearts":
        txt.setTextSize(58); c.drawText("💕", 268.8f - 6.4f, oy + 10, txt);
        c.drawText("❤️", 44.8f + 6.4f, oy + 40, txt);
        break;
      case "zzz":
        txt.setTypeface(Typeface.DEFAULT_BOLD); txt.setColor(0xff6fb7f0);
        txt.setTextSize(54); c.drawText("Z", 224 + 12.8f, oy - 14, txt);
        txt.setTextSize(40); c.drawText("z", 256 + 16, oy - 52, txt);
        txt.setTextSize(30); c.drawText("z", 279 + 18.6f, oy - 82, txt);
        break;
      case "steam":
        txt.setTextSize(64); c.drawText("💢", 268.8f, oy + 20, txt);
        break;
      case "confetti":
        txt.setTextSize(56); c.drawText("🎉", 44.8f, oy + 10, txt);
        c.drawText("✨", 268.8f + 6.4f, oy + 30, txt);
        break;
    }
    // The bubble is painted last so it lies over the figure and any effect.
    if (!msg.isEmpty()) bubble(c, msg);
  }

  // ---- кошки: тело из фигур + мордочка + дополнение + подпись ----
  private static void drawCat(Canvas c, Object[] e) {
    // Cat entries are {fur colour, eye style, mouth style, extra, caption}; the fur is unboxed
    // from Integer, so a missing or reordered field fails at these casts.
    int fur = (Integer) e[0];
    String eyes = (String) e[1];
    String mouth = (String) e[2];
    String extra = (String) e[3];
    String msg = (String) e[4];
    c.save();
    // With a caption, everything up to the matching restore shrinks to 84% about (160, 316), a
    // point near the bottom centre, so the cat stays grounded while its top moves down: the ear
    // tips at y 40 land near 316 - 276 * 0.84 ≈ 84.
    if (!msg.isEmpty()) c.scale(0.84f, 0.84f, 160, 316);

    // Darker tone for stripes and paw pads; for ORANGE (242, 166, 90) it gives (174, 119, 64).
    int dark = shade(fur, 0.72f);

    // уши + тело
    Path ears = new Path();
    // Both ears go into one path, mirrored by side = -1 then 1. Each ear is a closed curved
    // triangle, so a single drawPath paints the pair.
    for (int side = -1; side <= 1; side += 2) {
      ears.moveTo(160 + side * 98, 146);
      ears.quadTo(160 + side * 100, 50, 160 + side * 78, 40);
      ears.quadTo(160 + side * 58, 58, 160 + side * 26, 88);
      ears.close();
    }
    RectF head = new RectF(52, 76, 268, 252);
    RectF body = new RectF(82, 208, 238, 306);
    RectF leftPaw = new RectF(94, 272, 142, 306), rightPaw = new RectF(178, 272, 226, 306);
    // белый контур-обводка + цветная заливка
    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    stroke.setColor(Color.WHITE); stroke.setStyle(Paint.Style.FILL_AND_STROKE);
    stroke.setStrokeWidth(18); stroke.setStrokeJoin(Paint.Join.ROUND);
    // The shapes are drawn three times in this order: a translucent copy shifted 6 px down, then a
    // white FILL_AND_STROKE copy whose 18 px stroke sticks out 9 px as an outline, then the fur
    // fill. Any other order would let the shadow or outline cover the fur.
    Paint shade = new Paint(stroke); shade.setColor(0x30000000);   // тень-смещение до отрисовки меха
    c.save(); c.translate(0, 6);
    catShape(c, ears, head, body, leftPaw, rightPaw, shade); c.restore();
    catShape(c, ears, head, body, leftPaw, rightPaw, stroke);
    Paint furPaint = new Paint(Paint.ANTI_ALIAS_FLAG); furPaint.setColor(fur);
    catShape(c, ears, head, body, leftPaw, rightPaw, furPaint);
    // внутренности ушей
    Paint pink = new Paint(Paint.ANTI_ALIAS_FLAG); pink.setColor(0xfff4a7b9);
    // The inner ears are smaller curved triangles set inside the outer ear shapes, painted after
    // the fur so they stay visible.
    for (int side = -1; side <= 1; side += 2) {
      Path ear = new Path();
      ear.moveTo(160 + side * 86, 128);
      ear.quadTo(160 + side * 88, 68, 160 + side * 76, 60);
      ear.quadTo(160 + side * 60, 72, 160 + side * 40, 92);
      ear.close();
      c.drawPath(ear, pink);
    }
    // полосы
    if (fur == ORANGE || fur == GRAY) {
      Paint stripe = new Paint(Paint.ANTI_ALIAS_FLAG); stripe.setColor(dark);
      stripe.setStrokeWidth(9); stripe.setStrokeCap(Paint.Cap.ROUND);
      c.drawLine(160, 80, 160, 106, stripe); c.drawLine(138, 83, 142, 104, stripe); c.drawLine(182, 83, 178, 104, stripe);
    }
    // лапки
    Paint pad = new Paint(Paint.ANTI_ALIAS_FLAG); pad.setColor(dark);
    pad.setStrokeWidth(4); pad.setStrokeCap(Paint.Cap.ROUND);
    // Each paw gets two short vertical strokes, 8 px either side of its centre, running from 4 to
    // 12 px above its bottom edge.
    for (RectF pawRect : new RectF[]{leftPaw, rightPaw}) {
      c.drawLine(pawRect.centerX() - 8, pawRect.bottom - 4, pawRect.centerX() - 8, pawRect.bottom - 12, pad);
      c.drawLine(pawRect.centerX() + 8, pawRect.bottom - 4, pawRect.centerX() + 8, pawRect.bottom - 12, pad);
    }

    // Face and extra are drawn after the body and inside the scaled block, so they shrink with the
    // cat; both are placed from the head centre (160, 168).
    catFace(c, 160, 168, fur, eyes, mouth);
    catExtra(c, 160, 168, extra);
    // Restoring before the bubble keeps the caption at full size even when the cat was scaled.
    c.restore();
    if (!msg.isEmpty()) bubble(c, msg);
  }

  /**
   * Draws ears, body, head and paws in that order with one paint, so the head overlaps the top of
   * the body; drawCat calls this once per layer with the same geometry.
   */
  private static void catShape(Canvas c, Path ears, RectF head, RectF body, RectF leftPaw, RectF rightPaw, Paint p) {
    c.drawPath(ears, p); c.drawOval(body, p); c.drawOval(head, p);
    c.drawOval(leftPaw, p); c.drawOval(rightPaw, p);
  }

  // мордочка: румянец, глаза, нос, рот, усы
  private static void catFace(Canvas c, float cx, float cy, int fur, String eyes, String mouth) {
    // Feature colour is near-black. For BLACK fur the stroke copy below is switched to light cream
    // so lines stay visible on dark fur, while solid pupils keep the dark fill.
    Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG); dark.setColor(fur == BLACK ? 0xff1c1c22 : 0xff2b2420);
    Paint darkStroke = new Paint(dark); darkStroke.setStyle(Paint.Style.STROKE);
    darkStroke.setStrokeWidth(7); darkStroke.setStrokeCap(Paint.Cap.ROUND);
    darkStroke.setStrokeJoin(Paint.Join.ROUND);
    if (fur == BLACK) darkStroke.setColor(0xfff2ebdd);
    Paint white = new Paint(Paint.ANTI_ALIAS_FLAG); white.setColor(0xffffffff);
    // Eyes sit 4 px above the face centre, and the blush ovals span 54 to 84 px either side of it,
    // just outside the eyes at ±40.
    float eyeY = cy - 4;
    // щёчки-румянец
    Paint blush = new Paint(Paint.ANTI_ALIAS_FLAG); blush.setColor(0x66ff7a93);
    c.drawOval(new RectF(cx - 84, eyeY + 18, cx - 54, eyeY + 36), blush);
    c.drawOval(new RectF(cx + 54, eyeY + 18, cx + 84, eyeY + 36), blush);
    // Each eye style is drawn once per side, side = -1 for the left eye and 1 for the right, at x
    // = cx ± 40; a style not named here, such as big, gets the default round eye.
    for (int side = -1; side <= 1; side += 2) {
      float x = cx + side * 40, eye = eyeY, r = 18;
      switch (eyes) {
        case "wink":
          // подмигивание: правый глаз — дуга/полумесяц
          if (side < 0) bigEye(c, x, eye, fur, dark, white);
          else arc(c, x, eye + 6, 16, 200, 140, darkStroke);
          break;
        case "sleep":
          // Canvas.drawArc measures degrees clockwise from three o'clock with y pointing down. So
          // 20 to 160 is the lower half of the circle, while 200 to 340, used for happy and wink,
          // is the upper half.
          arc(c, x, eye - 2, 15, 20, 140, darkStroke);    // спящий полумесяц-скобка ˇ
          break;
        case "angry":
          c.drawCircle(x, eye + 4, 9, fur == BLACK ? white : dark);   // злые точки-глаза
          // Multiplying by side mirrors the brows: each brow's inner end, 20 px toward the face
          // centre, sits 10 px above its outer end, which is 16 px outward.
          c.drawLine(x - side * 20, eye - 22, x + side * 16, eye - 12, darkStroke);  // бровь вразлёт
          break;
        case "shock":
          // The ring uses a fresh copy of darkStroke narrowed to 5 px with its colour set again,
          // so darkStroke itself is left unchanged.
          c.drawCircle(x, eye, r + 1, white); c.drawCircle(x, eye, r + 1,
                        new Paint(darkStroke) {{ setStrokeWidth(5); setColor(fur == BLACK ? 0xfff2ebdd : 0xff2b2420); }});
          c.drawCircle(x, eye, 6, dark);                   // крошечные точки-глаза
          break;
        case "cry":
          bigEye(c, x, eye, fur, dark, white);
          Paint tear = new Paint(Paint.ANTI_ALIAS_FLAG); tear.setColor(0xcc6fb7f0);
          // The tear is a 14 px wide rounded bar from 12 to 62 px below the eye centre, drawn
          // after the eye so it overlaps the eye's lower edge.
          c.drawRoundRect(new RectF(x - 7, eye + 12, x + 7, eye + 62), 7, 7, tear);
          break;
        case "smug":
          bigEye(c, x, eye, fur, dark, white);
          Paint lid = new Paint(Paint.ANTI_ALIAS_FLAG); lid.setColor(fur);
          // A fur-coloured rectangle covers the eye from 24 px to 2 px above its centre, and the
          // line along its lower edge reads as a lid.
          c.drawRect(x - 22, eye - 24, x + 22, eye - 2, lid);   // прикрытые веки
          c.drawLine(x - 19, eye - 2, x + 19, eye - 2, darkStroke);
          break;
        case "love": heart(c, x, eye, 21, 0xffe5354f); break;
        case "happy": arc(c, x, eye + 6, 16, 200, 140, darkStroke); break;  // ^ дуга
        default: bigEye(c, x, eye, fur, dark, white);
      }
    }
    // носик
    Paint nose = new Paint(Paint.ANTI_ALIAS_FLAG); nose.setColor(0xfff07d97);
    // The nose is a rounded downward triangle from y cy+14 to cy+30, built from three quadratic
    // curves that return to the starting point.
    Path n = new Path(); n.moveTo(cx - 9, cy + 18); n.quadTo(cx, cy + 14, cx + 9, cy + 18);
    n.quadTo(cx + 2, cy + 30, cx, cy + 30); n.quadTo(cx - 2, cy + 30, cx - 9, cy + 18);
    c.drawPath(n, nose);
    // рот
    Paint mouthPaint = new Paint(darkStroke); mouthPaint.setStrokeWidth(5);
    mouthPaint.setColor(fur == BLACK ? 0xfff2ebdd : 0xff2b2420);
    switch (mouth) {
      case "open":    // весёлый ᗜ
        Paint gum = new Paint(Paint.ANTI_ALIAS_FLAG); gum.setColor(0xffc84b5a);
        // With useCenter true, the lower half-circle (0 to 180 degrees) closes into a filled
        // semicircle hanging from cy+30.
        c.drawArc(new RectF(cx - 14, cy + 30, cx + 14, cy + 56), 0, 180, true, gum);
        break;
      case "o": c.drawOval(new RectF(cx - 9, cy + 34, cx + 9, cy + 54), mouthPaint); break;   // удивление
      case "flat": c.drawLine(cx - 10, cy + 38, cx + 10, cy + 38, mouthPaint); break;        // ровная
      case "sad": arc(c, cx, cy + 48, 12, 200, 140, mouthPaint); break;                      // грустная ⌒
      default:    // «w» и прочие — широкое ᵕ
        // Two small lower arcs (10 to 170 degrees), centred 9 px left and right of the nose, meet
        // below it to form the w mouth; unknown mouth names also end up here.
        arc(c, cx - 9, cy + 30, 9, 10, 160, mouthPaint);
        arc(c, cx + 9, cy + 30, 9, 10, 160, mouthPaint);
    }
    // усики
    Paint whisk = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Whiskers are translucent, white at 60% alpha on BLACK fur and black at 50% otherwise, with
    // two lines per side from 70 to 116 px out.
    whisk.setColor(fur == BLACK ? 0x99ffffff : 0x80000000);
    whisk.setStrokeWidth(3); whisk.setStrokeCap(Paint.Cap.ROUND);
    for (int side = -1; side <= 1; side += 2) {
      c.drawLine(cx + side * 70, cy + 34, cx + side * 116, cy + 26, whisk);
      c.drawLine(cx + side * 70, cy + 44, cx + side * 116, cy + 46, whisk);
    }
  }

  /**
   * Most fur gets a round dark pupil, while BLACK cats get a yellow iris with a vertical slit. Two
   * white highlights come last, upper left and lower right, so they sit over either kind of eye.
   */
  private static void bigEye(Canvas c, float x, float y, int fur, Paint dark, Paint white) {
    if (fur == BLACK) {   // у чёрной кошки — светлая радужка и вертикальный зрачок
      Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); ring.setColor(0xffe8d24a);
      c.drawCircle(x, y, 19, ring);
      c.drawOval(new RectF(x - 6, y - 15, x + 6, y + 15), dark);
    } else {
      c.drawCircle(x, y, 18, dark);
    }
    c.drawCircle(x - 6, y - 7, 6.5f, white);     // блик
    c.drawCircle(x + 6, y + 6, 3, white);
  }

  /**
   * Strokes part of a circle of radius rx around (cx, cy); useCenter is false, so only the curve
   * is drawn, with no lines to the centre.
   */
  private static void arc(Canvas c, float cx, float cy, float rx, float start, float sweep, Paint p) {
    c.drawArc(new RectF(cx - rx, cy - rx, cx + rx, cy + rx), start, sweep, false, p);
  }
  /**
   * Builds a heart from two mirrored cubic curves that run from the bottom point at y + 0.9s to
   * the notch at y - 0.35s; for s = 21 the point is 18.9 px below y and the notch 7.35 px above
   * it.
   */
  private static void heart(Canvas c, float x, float y, float s, int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(color);
    Path h = new Path();
    h.moveTo(x, y + s * 0.9f);
    h.cubicTo(x - s * 1.4f, y - s * 0.1f, x - s * 0.6f, y - s * 1.1f, x, y - s * 0.35f);
    h.cubicTo(x + s * 0.6f, y - s * 1.1f, x + s * 1.4f, y - s * 0.1f, x, y + s * 0.9f);
    c.drawPath(h, p);
  }

  /**
   * Props are placed from the head centre passed in, so with (160, 168) the coffee, fish and book
   * sit 136 to 138 px below it near the paws. The empty string or any unlisted name draws nothing.
   */
  private static void catExtra(Canvas c, float hx, float hy, String extra) {
    Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG); tp.setTextAlign(Paint.Align.CENTER);
    switch (extra) {
      case "zzz":
        tp.setTypeface(Typeface.DEFAULT_BOLD); tp.setColor(0xff6fb7f0);
        tp.setTextSize(52); c.drawText("Z", hx + 112, hy - 92, tp);
        tp.setTextSize(38); c.drawText("z", hx + 136, hy - 128, tp);
        break;
      case "heart": heart(c, hx, hy + 108, 30, 0xffe5354f); break;
      case "coffee": tp.setTextSize(62); c.drawText("☕", hx, hy + 136, tp); break;
      case "fish": tp.setTextSize(64); c.drawText("🐟", hx, hy + 136, tp); break;
      case "book": tp.setTextSize(62); c.drawText("📚", hx, hy + 138, tp); break;
      case "confetti":
        tp.setTextSize(52); c.drawText("🎉", hx - 120, hy - 70, tp);
        c.drawText("✨", hx + 122, hy - 84, tp);
        break;
      case "question":
        // As with the character's question mark, a white stroked glyph goes down before the blue
        // fill, so the white shows only as an outline.
        tp.setTypeface(Typeface.DEFAULT_BOLD); tp.setTextSize(96); tp.setColor(Color.WHITE);
        tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(12);
        c.drawText("?", hx + 120, hy - 60, tp);
        tp.setStyle(Paint.Style.FILL); tp.setColor(0xff3f7de0);
        c.drawText("?", hx + 120, hy - 60, tp);
        break;
      case "sparkle":
        tp.setTextSize(50);
        c.drawText("✨", hx - 118, hy - 88, tp);
        c.drawText("✨", hx + 122, hy + 70, tp);
        break;
    }
  }

  /**
   * Draws the caption in a white rounded box centred at the top, with a drop shadow and a downward
   * tail; it runs after any scaling is undone, so coordinates are in the full 320 px space.
   */
  private static void bubble(Canvas c, String msg) {
    Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
    tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    tp.setTextAlign(Paint.Align.CENTER);
    float size = 46; tp.setTextSize(size);
    // Shrinks the font in 2 px steps from 46 until the text fits within 270 px (SIZE minus 50) or
    // the size reaches 22. At 22 the loop stops whatever the width, so a very long caption can
    // still be wider than 270 px.
    while (tp.measureText(msg) > SIZE - 50 && size > 22) { size -= 2; tp.setTextSize(size); }
    // Box width is the text plus 20 px on each side, and height is the font size plus 26. At size
    // 46 the box runs from y 10 to 82, and the baseline is its centre 46 plus 46 * 0.36 ≈ 16.6,
    // about y 62.6.
    float tw = tp.measureText(msg), by = 10, bh = size + 26;
    RectF r = new RectF(SIZE / 2f - tw / 2 - 20, by, SIZE / 2f + tw / 2 + 20, by + bh);
    Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The shadow is a translucent copy of the box moved 4 px down, painted before the white box so
    // that only its lower edge shows.
    bp.setColor(0x33000000); RectF shadow = new RectF(r); shadow.offset(0, 4);
    c.drawRoundRect(shadow, 22, 22, bp);
    bp.setColor(Color.WHITE); c.drawRoundRect(r, 22, 22, bp);   // облачко
    Path tail = new Path();   // маленький хвостик-указатель
    // The tail starts 2 px inside the box bottom and uses the same white paint after the box, so
    // it joins the box without a seam.
    tail.moveTo(SIZE / 2f - 14, r.bottom - 2); tail.lineTo(SIZE / 2f + 14, r.bottom - 2);
    tail.lineTo(SIZE / 2f, r.bottom + 18); tail.close();
    c.drawPath(tail, bp);
    tp.setColor(0xff2b2420); c.drawText(msg, SIZE / 2f, r.centerY() + size * 0.36f, tp);
  }

  /**
   * Paints a character grid cell by cell at (ox + col * px, oy + row * px), skipping dots so they
   * stay transparent. With solid set, every non-dot cell uses that one paint, giving the
   * silhouette for the outline pass. With solid null each letter picks its colour: O body, E and M
   * dark, C blush, H and R red, T blue, W white, and any other letter the body colour.
   */
  private static void pixels(Canvas c, String[] rows, float ox, float oy, float px, Paint solid, float grow) {
    Paint body = new Paint(), pupil = new Paint(), blush = new Paint(), mouth = new Paint(),
          tear = new Paint(), white = new Paint();
    body.setColor(0xffd97757); pupil.setColor(0xff2b2420); blush.setColor(0xfff2a68a);
    mouth.setColor(0xffe5534b); tear.setColor(0xff6fb7f0); white.setColor(Color.WHITE);
    for (int y = 0; y < rows.length; y++) for (int x = 0; x < rows[y].length(); x++) {
      char ch = rows[y].charAt(x);
      if (ch == '.') continue;
      Paint color = solid != null ? solid : ch == 'O' ? body : ch == 'E' || ch == 'M' ? pupil
        : ch == 'C' ? blush : ch == 'H' || ch == 'R' ? mouth
        : ch == 'T' ? tear : ch == 'W' ? white : body;
      // grow расширяет каждый пиксель (для обводки), +0.5 закрывает щели между пикселями
      float left = ox + x * px, top = oy + y * px;
      c.drawRect(left - grow, top - grow, left + px + grow + 0.5f, top + px + grow + 0.5f, color);
    }
  }

  // ---- эмодзи: белая обводка и мягкая тень ----
  private static void drawEmoji(Canvas c, String ch) {
    // The glyph is 66% of the canvas, 211.2 px, with its baseline at 160 + 211.2 * 0.35 ≈ 233.9 so
    // it sits near the vertical middle.
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTextSize(SIZE * 0.66f);
    float baseline = SIZE / 2f + p.getTextSize() * 0.35f;

    Paint outline = new Paint(p);     // белая подложка в 16 направлений
    // SRC_IN with a solid colour keeps each drawn pixel's alpha but replaces its colour, which
    // turns a colour emoji into a flat white or dark copy of its shape.
    outline.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    Paint shadow = new Paint(p);      // мягкая тень (тёмная копия смещена вниз)
    shadow.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
    // Layers go shadow first (3 px right, 7 px down), then the sixteen white copies, then the real
    // glyph, each covering the one before.
    c.drawText(ch, SIZE / 2f + 3, baseline + 7, shadow);
    // Sixteen copies on a 9 px circle, one every 22.5 degrees, blend into a white border around
    // the glyph's shape.
    for (int i = 0; i < 16; i++) {
      double a = Math.PI * 2 * i / 16;
      c.drawText(ch, SIZE / 2f + (float) Math.cos(a) * 9, baseline + (float) Math.sin(a) * 9, outline);
    }
    c.drawText(ch, SIZE / 2f, baseline, p);
  }

  /**
   * Scales the red, green and blue channels by factor, truncating toward zero, and forces full
   * opacity, dropping the input alpha. Only factors from 0 to 1 keep each channel within its byte;
   * drawCat passes 0.72.
   */
  private static int shade(int color, float factor) {
    int r = (int) (((color >> 16) & 0xff) * factor), g = (int) (((color >> 8) & 0xff) * factor),
        b = (int) ((color & 0xff) * factor);
    return 0xff000000 | (r << 16) | (g << 8) | b;
  }

  // ---- «Последние»: недавно использованные стикеры ----
  private static SharedPreferences prefs(Context ctx) {
    // The recent list lives in this private preferences file under the key recent.
    return ctx.getSharedPreferences("chat_stickers", Context.MODE_PRIVATE);
  }
  /**
   * Splits the stored comma-joined keys back into a list, newest first. An unset value reads as
   * the empty string, whose single empty piece is skipped, giving an empty list. Keys must not
   * contain commas, which holds for keys pack builds from the three pack names.
   */
  public static List<String> recent(Context ctx) {
    String s = prefs(ctx).getString("recent", "");
    List<String> out = new ArrayList<>();
    for (String key : s.split(",")) if (!key.isEmpty()) out.add(key);
    return out;
  }
  public static void used(Context ctx, String sticker) {
    // Moves the sticker to the front, for example [a, b, c] with b becomes [b, a, c]. Any earlier
    // copy is removed first so each key appears once, then the list is cut to the 16 newest and
    // written back with apply, which saves in the background.
    List<String> now = new ArrayList<>(recent(ctx));
    now.remove(sticker); now.add(0, sticker);
    while (now.size() > 16) now.remove(now.size() - 1);
    prefs(ctx).edit().putString("recent", String.join(",", now)).apply();
  }

  // ---- пиксель-арт клодика: сетка 14×11, буквы — цвета из pixels() ----
  private static final String[] HAPPY = {
    "...OOOOOOOO...", "..OOOOOOOOOO..", "..OOEOOOOEOO..", "OOOOEOOOOEOOOO", "..OCOOOOOOCO..",
    "..OOMOOOOMOO..", "..OOOMMMMOOO..", "..OOOOOOOOOO..", "...OOOOOOOO...", "...OO....OO...", "..OO......OO.."
  };
  /**
   * All grids share 11 rows of 14 cells; drawClodik's ox of 55 and its caption offset assume that
   * size, so a larger grid would sit off centre or run into the bubble.
   */
  private static final String[] JUMP = {
    "...OOOOOOOO...", "..OOOOOOOOOO..", "..OOEOOOOEOO..", ".OOOEOOOOEOOO.", "OOOCOOOOOOCOOO",
    "..OOMOOOOMOO..", "..OOOMMMMOOO..", "..OOOOOOOOOO..", "...OOOOOOOO...", "....OO..OO....", "....OO..OO...."
  };
  private static final String[] LOVE = {
    "...OOOOOOOO...", "..OOOOOOOOOO..", "..OHOHOOHOHO..", "OOOHHHOOHHHOOO", "..OCHOOOOHCO..",
    "..OOOMOOMOOO..", "..OOOOMMOOOO..", "..OOOOOOOOOO..", "...OOOOOOOO...", "...OO....OO...", "..OO......OO.."
  };
  private static final String[] SLEEP = {
    "...OOOOOOOO...", "..OOOOOOOOOO..", "..OOOOOOOOOO..", "OOOEEOOOOEEOOO", "..OCOOOOOOCO..",
    "..OOOOOOOOOO..", "..OOOOMMOOOO..", "..OOOOOOOOOO..", "...OOOOOOOO...", "....OO..OO....", "....OO..OO...."
  };
  private static final String[] ANGRY = {
    "...OOOOOOOO...", "..OEOOOOOOEO..", "..OOEOOOOEOO..", "OOOOEOOOOEOOOO", "..ORROOOORRO..",
    "..OOOOOOOOOO..", "..OOOMMMMOOO..", "..OOMOOOOMOO..", "...OOOOOOOO...", "...OO....OO...", "..OO......OO.."
  };
  private static final String[] SHOCK = {
    "...OOOOOOOO...", "..OOOOOOOOOO..", "..OEEOOOOEEO..", "O.OEEOOOOEEO.O", "O.OOOOOOOOOO.O",
    "..OOOOMMOOOO..", "..OOOMOOMOOO..", "..OOOOMMOOOO..", "...OOOOOOOO...", "...OO....OO...", "..OO......OO.."
  };
  private static final String[] LAUGH = {
    "...OOOOOOOO...", "..OOOOOOOOOO..", "..OOEOOOOEOO..", "OOOEOEOOEOEOOO", "..OCOOOOOOCO..",
    "..OMMMMMMMMO..", "..OOMWWWWMOO..", "..OOOMMMMOOO..", "...OOOOOOOO...", "....OO..OO....", "...OO....OO..."
  };
  /**
   * CRY and SAD begin with an empty row, so their figure is drawn one 15 px cell lower than the
   * others.
   */
  private static final String[] CRY = {
    "..............", "...OOOOOOOO...", "..OOOOOOOOOO..", "..OEOOOOOOEO..", "..OTEOOOOETO..",
    ".OOTOOOOOOTOO.", "O.OTOMMMMOTO.O", "..OOMOOOOMOO..", "...OOOOOOOO...", "....OO..OO....", "....OO..OO...."
  };
  private static final String[] COOL = {
    "...OOOOOOOO...", "..OOOOOOOOOO..", "..EEEEEEEEEE..", "OOEEEOOOOEEEOO", "..OCOOOOOOCO..",
    "..OOOOOOOMOO..", "..OOMMMMMOOO..", "..OOOOOOOOOO..", "...OOOOOOOO...", "...OO....OO...", "..OO......OO.."
  };
  private static final String[] THINK = {
    "...OOOOOOOO...", "..OOOOOOOEOO..", "..OOEOOOOOOO..", "..OOEOOOOEOO..", "..OCOOOOOOCO..",
    "..OOOOOOOOOO..", "..OOOMMMMOOO..", "..OOOOOOOOOO.O", "...OOOOOOOOOO.", "...OO....OO...", "..OO......OO.."
  };
  private static final String[] SLY = {
    "O..OOOOOOOO..O", "O.OOOOOOOOOO.O", "OOOOEOOOOEOOOO", "..OOEOOOOOOO..", "..OCOOOOOOCO..",
    "..OOOOOOOMOO..", "..OOMMMMMOOO..", "..OOOOOOOOOO..", "...OOOOOOOO...", "...OO....OO...", "..OO......OO.."
  };
  private static final String[] SAD = {
    "..............", "...OOOOOOOO...", "..OOOOOOOOOO..", "..OEOOOOOOEO..", "..OOEOOOOEOO..",
    ".OOOOOOOOOOOO.", "O.OOOMMMMOOO.O", "..OOMOOOOMOO..", "...OOOOOOOO...", "....OO..OO....", "....OO..OO...."
  };

  /**
   * Rows are {grid, caption, effect}, and a clodik key's number is its position here. Inserting or
   * reordering rows changes what stored keys, such as those in the recent list, display; a grid
   * may be reused with another caption or effect.
   */
  private static final Object[][] CLODIKS = {
    {HAPPY, "Привет!", ""}, {LOVE, "", "hearts"}, {LAUGH, "ХА-ХА", ""},
    {CRY, "", ""}, {ANGRY, "", "steam"}, {SHOCK, "", "!"}, {SLEEP, "", "zzz"},
    {COOL, "Чётко", ""}, {THINK, "", "?"}, {SLY, "хе-хе", ""}, {JUMP, "Спасибо!", ""},
    {HAPPY, "ОК", ""}, {LOVE, "Люблю", ""}, {SLEEP, "Спокойной ночи", ""},
    {SAD, "Ну вот…", ""}, {JUMP, "Ура!", "confetti"}, {THINK, "Где пара?", ""},
    {SHOCK, "Опоздал!", ""}, {COOL, "Сдал!", "confetti"}, {CRY, "Не сдал…", ""}
  };

  /**
   * A cat key's number is its position in this table; eye, mouth and extra names that catFace or
   * catExtra do not handle fall back to the default eye, the w mouth, or no extra.
   */
  private static final Object[][] CATS = {            // {цвет, глаза, рот, доп., подпись}
    {ORANGE, "big", "w", "", "Мяу!"}, {GRAY, "happy", "open", "", "Привет!"},
    {WHITE, "love", "w", "heart", ""}, {CREAM, "happy", "w", "heart", "Люблю"},
    {BLACK, "big", "w", "fish", "Спасибо!"}, {ORANGE, "sleep", "flat", "zzz", ""},
    {GRAY, "cry", "sad", "", "Скучаю…"}, {WHITE, "wink", "open", "sparkle", "Ок!"},
    {ORANGE, "angry", "sad", "", "Злой"}, {CREAM, "shock", "o", "", "Ого!"},
    {BLACK, "smug", "w", "", "Хи-хи"}, {GRAY, "big", "w", "coffee", "Кофе?"},
    {WHITE, "happy", "w", "book", "Учусь"}, {ORANGE, "happy", "open", "confetti", "Ура!"},
    {CREAM, "big", "o", "question", ""}, {GRAY, "sleep", "w", "zzz", "Спокойной ночи"},
  };

  /**
   * emoji:i renders and returns the i-th string here, and the 24 entries also set the key count
   * pack gives for any name other than clodik and cat.
   */
  private static final String[] EMOJIS = {
    "😂", "❤️", "👍", "🔥", "😭", "😎", "🥳", "🤔", "😡", "🙏", "👀", "💯",
    "🎉", "😴", "🤯", "😍", "🥺", "🤝", "💀", "😅", "🤡", "👋", "✅", "📚"
  };
}
