package com.cyronix.messenger.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.cyronix.messenger.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared little helpers for the chat screens: deterministic avatar colours and initials,
 * relative time labels, @mention links, the message ticks, and a canvas-drawn
 * {@link AvatarView} that can carry a cached photo avatar.
 */
public final class ChatUi {

    private ChatUi() {}

    /** Colour of linked @mentions. */
    static final int MENTION = -11557897;

    private static final Pattern MENTION_RE = Pattern.compile("(?<![\\w@.])@([A-Za-z][A-Za-z0-9_]{3,31})\\b");

    /** Turn @username mentions in the view's text into links, skipping those already inside a URL. */
    static void mentions(TextView view, int color) {
        CharSequence text = view.getText();
        Matcher m = MENTION_RE.matcher(text);
        SpannableString spannable = null;
        while (m.find()) {
            // The spannable is built only on the first match, so text with no mentions is never
            // replaced or re-set.
            if (spannable == null) spannable = new SpannableString(text);
            // Spans already on the view's text carry over into the copy, so a mention that
            // overlaps an existing link is left alone.
            if (spannable.getSpans(m.start(), m.end(), URLSpan.class).length > 0) continue;
            String name = m.group(1);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUsername(widget.getContext(), name);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The text is replaced only when at least one match was found.
        if (spannable != null) view.setText(spannable);
    }

    /** Look up a user by exact username and open their info, or say nobody was found. */
    static void openUsername(Context context, String username) {
        Chats chats = Chats.get(context);
        if (!chats.loggedIn()) return;
        chats.search(username, (results, error) -> {
            if (results != null) {
                for (JSONObject user : results) {
                    // Search results can include near matches. Only an exact, case-insensitive
                    // username match opens a profile.
                    if (username.equalsIgnoreCase(user.optString("username"))) {
                        ChatInfoActivity.openUser(context, user.optLong("id"));
                        return;
                    }
                }
            }
            // A null error here means the search worked but found nobody, so the "no user" message
            // is shown. Otherwise the error text is shown.
            ChatSheet.info(context, error == null ? context.getString(R.string.qr_no_user, "@" + username) : error);
        });
    }

    /**
     * Blur the view's text. The returned action unblurs it on the first run and runs
     * {@code onTap} on later ones.
     */
    static Runnable blurred(TextView view, Runnable onTap) {
        // Mask filters are not drawn under hardware acceleration, so the view needs a software
        // layer while it is blurred.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The blur radius is a third of the text size, for example 5px for 15px text.
        view.getPaint().setMaskFilter(new BlurMaskFilter(view.getTextSize() / 3f, BlurMaskFilter.Blur.NORMAL));
        return () -> {
            // The presence of the mask filter is the only blurred/unblurred state. Clearing it
            // here makes the next run call onTap instead.
            if (view.getPaint().getMaskFilter() != null) {
                view.getPaint().setMaskFilter(null);
                // This returns the view to its normal layer once the blur is gone.
                view.setLayerType(View.LAYER_TYPE_NONE, null);
                view.invalidate();
                return;
            }
            onTap.run();
        };
    }

    /** Stable, pleasant avatar background for a user/chat id. */
    private static final int[] COLORS = {
            -2002826, -679075, -7436818, -8992691, -10502443, -11232035, -887654, -8735838,
    };

    public static int color(long id) {
        // Math.abs(Long.MIN_VALUE) stays negative. The index is still in range only because the
        // table length, 8, divides it evenly. For example, id 13 gives index 5.
        return COLORS[(int) (Math.abs(id) % COLORS.length)];
    }

    /** The user's chat-name colour, or the stable per-id colour. */
    public static int nameColor(JSONObject user, long id) {
        // isNull covers both a missing key and a JSON null. The -1 default sends non-numeric
        // values to the fallback colour.
        if (user != null && !user.isNull("nameColor")) {
            int c = user.optInt("nameColor", -1);
            // Indices outside the table fall back to the per-id colour rather than failing.
            if (c >= 0 && c < NAME_COLORS.length) return NAME_COLORS[c];
        }
        return color(id);
    }

    /** Name colours chosen by index, stored on the user as `nameColor`. */
    public static final int[] NAME_COLORS = {
            -10771214,
            -9647252,
            -1005227,
            -1081490,
            -7435278,
            -11548744,
            -1282145,
    };

    /** Profile gradient start/end pairs, chosen by index; an end of 0 means a solid colour. */
    public static final int[][] PROFILE_COLORS = {
            {-12747575, 0},
            {-12935622, 0},
            {-4034512, 0},
            {-4699577, 0},
            {-7711287, 0},
            {-13721688, 0},
            {-4699518, 0},
            {-8747370, 0},
            {-11694112, -8399888},
            {-12673444, -5842582},
            {-2525126, -1002411},
            {-3123889, -681350},
            {-7711264, -2064410},
            {-13725768, -9445176},
            {-3125374, -681296},
            {-9800570, -4932408},
    };

    /** Gradient background for a profile sheet from the user's `profileColor` index, or null. */
    public static Drawable profileBackground(JSONObject user) {
        // A missing entry, a null entry or an out-of-range index means no custom background.
        if (user == null || user.isNull("profileColor")) return null;
        int c = user.optInt("profileColor", -1);
        if (c < 0 || c >= PROFILE_COLORS.length) return null;
        int[] pair = PROFILE_COLORS[c];
        GradientDrawable.Orientation o = GradientDrawable.Orientation.TL_BR;
        // An end of 0 repeats the start colour, so GradientDrawable always gets two stops and
        // draws a solid fill.
        int[] col = new int[]{pair[0], pair[1] == 0 ? pair[0] : pair[1]};
        return new GradientDrawable(o, col);
    }

    /** 1-2 letter initials for a display name ("Иван Петров" -> "ИП"). */
    static String initials(String name) {
        if (name == null) name = "";
        name = name.trim();
        // Null, empty or whitespace-only names all show "?".
        if (name.isEmpty()) return "?";
        // Only the first two words count. "Anna Maria Lopez" gives "AM".
        String[] parts = name.split("\\s+");
        String first = parts[0].substring(0, parts[0].offsetByCodePoints(0, Math.min(1, parts[0].length())));
        String second = parts.length > 1 ? parts[1].substring(0, parts[1].offsetByCodePoints(0, Math.min(1, parts[1].length()))) : "";
        // Upper-casing follows the default locale.
        return (first + second).toUpperCase();
    }

    /** A decoded image from the shared LRU, or null. */
    static android.graphics.Bitmap cached(String id) {
        return CACHE.get(id);
    }

    /** Cache a decoded image; null is ignored. */
    static void cache(String id, android.graphics.Bitmap bitmap) {
        if (bitmap != null) CACHE.put(id, bitmap);
    }

    /** "<x> members, <y> online" line under a group chat header. */
    public static String membersLine(android.content.Context ctx, Chats chats, JSONObject chat) {
        JSONArray members = chat.optJSONArray("members");
        int total = members == null ? 0 : members.length();
        int online = 0;
        for (int i = 0; i < total; i++) {
            long id = members.optJSONObject(i).optLong("id");
            JSONObject u = chats.user(id);
            // The current user is always counted as online, whatever their stored presence says.
            if (id == chats.myId() || (u != null && u.optBoolean("online"))) online++;
        }
        String line = ctx.getResources().getQuantityString(R.plurals.chat_members, total, total);
        // The online count appears only from 2 up, because 1 would usually be just the current
        // user.
        return online >= 2 ? line + ", " + ctx.getString(R.string.chat_online_count, online) : line;
    }

    /**
     * Make the avatar under a profile sheet open the full image on tap; photoless profiles stay
     * inert.
     */
    public static void viewAvatarOnTap(android.content.Context ctx, Chats chats, android.view.View avatar, String currentAvatar, String title) {
        // The literal string "null" is treated as no avatar, the same as null or empty. This
        // clears any listener left over from an earlier bind.
        if (currentAvatar == null || currentAvatar.isEmpty() || "null".equals(currentAvatar)) {
            avatar.setOnClickListener(null);
            avatar.setClickable(false);
            return;
        }
        avatar.setOnClickListener(v -> chats.avatar(currentAvatar, (file, error) -> {
            if (file != null) ImageViewerActivity.open(ctx, file, title);
            else if (error != null) com.cyronix.messenger.util.Notice.show(ctx, error);
        }));
    }

    /** @return true when the two timestamps are on the same local calendar day. */
    static boolean sameDay(long a, long b) {
        java.util.Calendar ca = java.util.Calendar.getInstance(), cb = java.util.Calendar.getInstance();
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR)
                && ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** Locale clock time, 12/24h. */
    public static String clock(android.content.Context ctx, long millis) {
        return android.text.format.DateFormat.getTimeFormat(ctx).format(new java.util.Date(millis));
    }

    /** Time today, short weekday name within six days, else the short date. */
    public static String shortWhen(android.content.Context ctx, long millis) {
        long now = System.currentTimeMillis();
        if (sameDay(millis, now)) return clock(ctx, millis);
        // Anything from a different day within the last six days shows only the weekday name.
        // Older timestamps show the locale's short date.
        if (now - millis < 6 * 86_400_000L) {
            return android.text.format.DateFormat.format("EEE", millis).toString();
        }
        return android.text.format.DateFormat.getDateFormat(ctx).format(new java.util.Date(millis));
    }

    /** Day label: today, yesterday, or the long date. */
    public static String day(android.content.Context ctx, long millis) {
        long now = System.currentTimeMillis();
        if (sameDay(millis, now)) return ctx.getString(R.string.today);
        // Yesterday is the calendar day that contains the moment exactly 24 hours ago.
        if (sameDay(millis, now - 86_400_000L)) return ctx.getString(R.string.chat_yesterday);
        return android.text.format.DateFormat.getLongDateFormat(ctx).format(new java.util.Date(millis));
    }

    /** Presence line for a user: deleted, online, recently, or when they were last seen. */
    public static String lastSeen(android.content.Context ctx, JSONObject user) {
        if (user == null) return "";
        if (user.optBoolean("deleted")) return ctx.getString(R.string.chat_deleted_account);
        if (user.optBoolean("online")) return ctx.getString(R.string.chat_online);
        if (user.optBoolean("lastSeenHidden")) return ctx.getString(R.string.chat_seen_recently);
        long seen = user.optLong("lastSeen");
        // A missing or zero lastSeen is shown as "long ago".
        if (seen <= 0) return ctx.getString(R.string.chat_seen_long_ago);
        long ago = System.currentTimeMillis() - seen;
        if (ago < 60_000) return ctx.getString(R.string.chat_seen_just_now);
        // Whole minutes, rounded down. For example, 150,000 ms shows as 2 minutes.
        if (ago < 3_600_000) return ctx.getString(R.string.chat_seen_minutes, (int) (ago / 60_000));
        // Earlier today shows the time only. Other days add the weekday or date in front.
        if (sameDay(seen, System.currentTimeMillis())) return ctx.getString(R.string.chat_seen_at, clock(ctx, seen));
        return ctx.getString(R.string.chat_seen_at, shortWhen(ctx, seen) + " " + clock(ctx, seen));
    }

    /**
     * The single "✓" / double "✓✓" message tick, drawn as plain strokes with no font
     * dependency. {@code color} is the stroke colour.
     */
    public static final class Ticks extends android.graphics.drawable.Drawable {

        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();
        private final boolean two;
        private final int w, h;

        public Ticks(android.content.Context ctx, boolean read, int color) {
            two = read;
            float d = ctx.getResources().getDisplayMetrics().density;
            // The double tick needs extra width for the second mark, 16dp against 12dp.
            w = Math.round((read ? 16f : 12f) * d);
            h = Math.round(11f * d);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setStrokeWidth(1.6f * d);
            paint.setColor(color);
        }

        @Override
        public int getIntrinsicWidth() {
            return w;
        }

        @Override
        public int getIntrinsicHeight() {
            return h;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect b = getBounds();
            float s = b.height();
            float sw = paint.getStrokeWidth();
            // Starting one stroke width in keeps the round caps from being clipped at the left
            // edge.
            float x = b.left + sw, y = b.top;
            // The mark is shrunk by 1.5 stroke widths so the caps fit inside the bounds height.
            float g = s - sw * 1.5f;
            tick(canvas, x, y, g, true);
            // The second tick is shifted right by 42% of the bounds height and shares the same
            // baseline.
            if (two) tick(canvas, x + s * 0.42f, y, g, false);
        }

        // A check mark in fractions of the given size; the second tick skips its short stroke.
        private void tick(android.graphics.Canvas c, float ox, float oy, float s, boolean first) {
            path.reset();
            if (first) {
                path.moveTo(ox, oy + s * 0.55f);
                path.lineTo(ox + s * 0.32f, oy + s * 0.88f);
            } else {
                // The second tick starts at the vertex of the check, so only its long stroke is
                // drawn.
                path.moveTo(ox + s * 0.32f, oy + s * 0.88f);
            }
            path.lineTo(ox + s * 0.95f, oy + s * 0.12f);
            c.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int a) {
            paint.setAlpha(a);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter f) {
            paint.setColorFilter(f);
        }

        @Override
        public int getOpacity() {
            // The drawable is reported as translucent because strokes cover only part of the
            // bounds.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /** Round avatar drawn on canvas: initials or a cached photo, optional online dot. */
    public static final class AvatarView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private String label = "?", photoId;
        private android.graphics.Bitmap photo;
        private int bg = COLORS[0];
        private boolean online, saved;

        public AvatarView(Context c) {
            super(c);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }

        /** Bind to a user/chat; a non-blank photo id fetches and caches the avatar. */
        public void set(long id, String name, String avatarId) {
            label = initials(name);
            bg = color(id);
            saved = false;
            setPhoto(avatarId);
            invalidate();
        }

        /** "Saved Messages": a bookmark glyph on a fixed colour instead of initials. */
        public void setSaved() {
            saved = true;
            bg = -10508056;
            photo = null;
            photoId = null;
            invalidate();
        }

        public void setOnline(boolean value) {
            if (online != value) {
                online = value;
                invalidate();
            }
        }

        private void setPhoto(String avatarId) {
            if (avatarId == null || avatarId.isEmpty() || "null".equals(avatarId)) {
                photo = null;
                photoId = null;
                return;
            }
            // Rebinding to the same already-loaded photo id does nothing, which avoids a reload
            // and flicker.
            if (avatarId.equals(photoId) && photo != null) return;
            photoId = avatarId;
            photo = ChatUi.cached("av_" + avatarId);
            if (photo == null) {
                Chats.get(getContext()).avatar(avatarId, (file, err) -> {
                    // The view may have been rebound while the fetch ran. A result for an older id
                    // is dropped so the wrong face is never shown.
                    if (file == null || !avatarId.equals(photoId)) return;
                    // Decoded at a 256 bound to keep cache entries small.
                    android.graphics.Bitmap bmp = ChatMedia.decode(file, 256);
                    ChatUi.cache("av_" + avatarId, bmp);
                    photo = bmp;
                    invalidate();
                });
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = Math.min(getWidth(), getHeight());
            float r = w / 2f;
            // The saved state always wins over any photo.
            if (photo != null && !saved) {
                Bitmap bmp = photo;
                Shader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // This is a centre crop: the shorter side is scaled to the view size. For example,
                // a 200x100 bitmap in a 50px view scales by 0.5 to 100x50 and shifts left by 25.
                float scale = w / Math.min(bmp.getWidth(), bmp.getHeight());
                matrix.setScale(scale, scale);
                matrix.postTranslate((w - bmp.getWidth() * scale) / 2f, (w - bmp.getHeight() * scale) / 2f);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawCircle(r, r, r, paint);
                paint.setShader(null);
            } else {
                paint.setColor(bg);
                canvas.drawCircle(r, r, r, paint);
                text.setTextSize(w * (saved ? 0.45f : 0.38f));
                // A baseline offset of 0.36 times the text size roughly centres the glyph
                // vertically on the circle.
                canvas.drawText(saved ? "\uD83D\uDD16" : label, r, r + text.getTextSize() * 0.36f, text);
            }
            if (online) {
                // The dot is 28% of the avatar size, tucked into the bottom-right corner. The
                // outer circle forms a ring around an inner fill that is 3% of the size smaller.
                float dot = w * 0.28f, dr = dot / 2f, cx = w - dr, cy = w - dr;
                paint.setColor(-13948109);
                canvas.drawCircle(cx, cy, dr, paint);
                paint.setColor(-11740828);
                canvas.drawCircle(cx, cy, dr - w * 0.03f, paint);
            }
        }
    }

    // Decoded images by key, bounded by byte size (8 MiB).
    private static final android.util.LruCache<String, android.graphics.Bitmap> CACHE = new android.util.LruCache<String, android.graphics.Bitmap>(8 << 20) {
        @Override
        protected int sizeOf(String key, android.graphics.Bitmap value) {
            // Entry size is in bytes, matching the 8 MiB limit passed to the constructor.
            return value.getByteCount();
        }
    };

}
