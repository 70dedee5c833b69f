package com.cyronix.messenger.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Turns picked pictures, files, clips and recorded voice notes into the
 *  plain-JSON message bodies the chat sends. The bodies point at copies in the
 *  cache folder. */
public final class ChatMedia {

    /** The longest side of a photo sent along a message. */
    private static final int PHOTO_MAX = 1600;
    /** The longest side of the little preview picture. */
    private static final int THUMB = 32;

    private ChatMedia() {}

    /** Where outgoing attachments are copied. */
    private static File outbox(Context c) {
        File dir = new File(c.getCacheDir(), "chat_out");
        dir.mkdirs();
        return dir;
    }

    /** Turns a gallery or camera picture into the photo message the chat sends.
     *  It is scaled down and re-compressed, and the orientation is baked into
     *  the pixels. */
    public static JSONObject photo(Context c, Uri src) throws IOException, JSONException {
        // Decoded at most 1600 pixels a side and upright, so the size sent below is what the
        // viewer shows.
        Bitmap bmp = load(c, src, PHOTO_MAX);
        if (bmp == null) throw new IOException("not a picture");
        File out = new File(outbox(c), "p_" + System.nanoTime() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            // Re-encoding as JPEG drops the source's metadata, EXIF orientation with it, which is
            // why load turns the pixels first.
            bmp.compress(Bitmap.CompressFormat.JPEG, 84, os);
        }
        JSONObject m = new JSONObject()
                .put("kind", "photo")
                .put("local", out.getAbsolutePath())
                .put("name", "photo.jpg")
                .put("mime", "image/jpeg")
                .put("size", out.length())
                .put("w", bmp.getWidth())
                .put("h", bmp.getHeight())
                .put("thumb", thumb(bmp));
        // The thumbnail is already encoded, so the bitmap is freed before returning.
        bmp.recycle();
        return m;
    }

    /** Copies a picked file — any type — into the outbox and describes it. The
     *  file is streamed, never read whole into memory. */
    public static JSONObject file(Context c, Uri src) throws IOException, JSONException {
        ContentResolver cr = c.getContentResolver();
        String name = "file";
        // Some providers let the query throw for a URI they do not know; the name
        // then falls back to a placeholder rather than failing the send.
        try (Cursor cur = cr.query(src, new String[]{ OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) name = cur.getString(0);
        } catch (RuntimeException ignored) {}
        String mime = cr.getType(src);
        if (mime == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(name);
            mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        }
        File out = new File(outbox(c), "f_" + System.nanoTime());
        try (InputStream is = cr.openInputStream(src);
             OutputStream os = new FileOutputStream(out)) {
            if (is == null) throw new IOException("can't read the file");
            byte[] buf = new byte[65536];
            // A read of 0 also ends the copy; a stream only gives 0 for an empty buffer, and this
            // buffer is 64 KB.
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        return new JSONObject()
                .put("kind", "file")
                .put("local", out.getAbsolutePath())
                .put("name", name)
                .put("mime", mime == null ? "application/octet-stream" : mime)
                .put("size", out.length());
    }

    /** Any picture, clip or animation the user picked, dispatched by its MIME type. */
    public static JSONObject media(Context c, Uri src) throws IOException, JSONException {
        String mime = c.getContentResolver().getType(src);
        if (mime != null && mime.startsWith("video/")) return video(c, src);
        if ("image/gif".equals(mime)) return gif(c, src);
        return photo(c, src);
    }

    /** Copies a picked video into the outbox unchanged, and reads what it needs
     *  to be shown: size, duration and the first frame, which becomes the
     *  preview and the poster. */
    public static JSONObject video(Context c, Uri src) throws IOException, JSONException {
        Object[] ref = copy(c, src, "v_", "video.mp4");
        File file = (File) ref[0];
        // A 16:9 fallback keeps the bubble sized when the metadata lacks width or height.
        int w = 16, h = 9;
        long dur = 0;
        Bitmap frame = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getAbsolutePath());
            w = parse(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), w);
            h = parse(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), h);
            // A portrait recording is stored landscape and turned by this flag;
            // size the bubble to what is seen, not to what is stored.
            int rot = parse(mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
            // Example: a stored 1920x1080 with rotation 90 becomes w 1080, h 1920.
            if (rot == 90 || rot == 270) { int t = w; w = h; h = t; }
            dur = parse(mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
            frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            // Any failure to read the metadata counts as not a video; the copy already made stays
            // in the outbox.
            throw new IOException("not a video");
        } finally {
            // release() declares IOException on newer platforms; both kinds are swallowed so a
            // failed release never hides the result or the error above.
            try { mmr.release(); } catch (IOException | RuntimeException ignored) {}
        }
        String mime = c.getContentResolver().getType(src);
        JSONObject m = new JSONObject()
                .put("kind", "video")
                .put("local", file.getAbsolutePath())
                .put("name", ref[1])
                .put("mime", mime == null ? "video/mp4" : mime)
                .put("size", file.length())
                .put("w", w)
                .put("h", h)
                .put("dur", dur);
        if (frame != null) {
            // Besides the tiny preview, a larger poster of the same frame is sent.
            m.put("thumb", thumb(frame))
                    .put("poster", poster(frame));
            frame.recycle();
        }
        return m;
    }

    /** A GIF is sent whole; only its first frame is decoded, for the size and
     *  the preview. */
    public static JSONObject gif(Context c, Uri src) throws IOException, JSONException {
        Object[] ref = copy(c, src, "g_", "animation.gif");
        File file = (File) ref[0];
        // BitmapFactory decodes only the first frame of a GIF.
        Bitmap first = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (first == null) throw new IOException("not a GIF");
        JSONObject m = new JSONObject()
                .put("kind", "gif")
                .put("local", file.getAbsolutePath())
                .put("name", (String) ref[1])
                .put("mime", "image/gif")
                .put("size", file.length())
                .put("w", first.getWidth())
                .put("h", first.getHeight())
                .put("thumb", thumb(first));
        first.recycle();
        return m;
    }

    /** Copies a picked file into the outbox and reports its display name, or
     *  {@code name} when the provider gives none. */
    private static Object[] copy(Context c, Uri src, String prefix, String name)
            throws IOException {
        // The name argument is overwritten when the provider reports one, so the caller's value is
        // only the fallback.
        ContentResolver cr = c.getContentResolver();
        try (Cursor cur = cr.query(src, new String[]{ OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) name = cur.getString(0);
        } catch (RuntimeException ignored) {}
        File out = new File(outbox(c), prefix + System.nanoTime());
        try (InputStream is = cr.openInputStream(src);
             OutputStream os = new FileOutputStream(out)) {
            if (is == null) throw new IOException("can't read the file");
            byte[] buf = new byte[65536];
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        return new Object[]{ out, name };
    }

    /**
     * Metadata comes as text or null; anything unparsable gives the default. Duration in
     * milliseconds fits an int up to about 24 days.
     */
    private static int parse(String s, int dflt) {
        if (s == null) return dflt;
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return dflt; }
    }

    private static String poster(Bitmap b) {
        // Longest side at most 320 pixels, never scaled up: a 1920x1080 frame becomes 320x180.
        float scale = Math.min(1f, 320f / Math.max(b.getWidth(), b.getHeight()));
        Bitmap bmp = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
                Math.max(1, Math.round(b.getHeight() * scale)), true);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, bout);
        // createScaledBitmap may return the source itself when the size is unchanged; the frame is
        // recycled by the caller.
        if (bmp != b) bmp.recycle();
        return ChatCrypto.b64(bout.toByteArray());
    }

    /** A clip's length, short enough to sit in a bubble corner. */
    public static String duration(long ms) {
        // Example: 3725000 ms is 3725 s, shown as 1:02:05; 65000 ms as 1:05.
        long s = Math.max(0, ms / 1000);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** A recorded voice note, with its length and waveform as measured by the caller. */
    public static JSONObject voice(File audio, long durMs, int[] wave) throws JSONException {
        JSONArray w = new JSONArray();
        for (int v : wave) w.put(v);
        return new JSONObject()
                .put("kind", "voice")
                .put("local", audio.getAbsolutePath())
                .put("name", "voice.m4a")
                .put("mime", "audio/mp4")
                .put("size", audio.length())
                .put("dur", durMs)
                .put("wave", w);
    }

    // --- avatars --------------------------------------------------------------------------

    /** Writes a picture as an avatar JPEG into {@code dest}: read in its proper
     *  rotation, cropped to the centre square and scaled to 512 pixels. */
    static File avatarJpeg(Context c, Uri src, File dest) throws IOException {
        // Loaded at up to 1024 so the 512 square keeps detail after cropping.
        Bitmap bmp = load(c, src, 1024);
        if (bmp == null) throw new IOException("not a picture");
        int s = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap square = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(bmp, (bmp.getWidth() - s) / 2,
                        (bmp.getHeight() - s) / 2, s, s), 512, 512, true);
        try (OutputStream os = new FileOutputStream(dest)) {
            square.compress(Bitmap.CompressFormat.JPEG, 86, os);
        }
        return dest;
    }

    // --- shared helpers -------------------------------------------------------------------

    /** The tiny preview that ships inside a media message, as Base64 JPEG. */
    private static String thumb(Bitmap full) {
        // Scales the longest side to 32; small pictures are scaled up too. A 1600x1200 photo gives
        // 32x24.
        float scale = (float) THUMB / Math.max(full.getWidth(), full.getHeight());
        Bitmap small = Bitmap.createScaledBitmap(full,
                Math.max(1, Math.round(full.getWidth() * scale)),
                Math.max(1, Math.round(full.getHeight() * scale)), true);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 50, bout);
        return ChatCrypto.b64(bout.toByteArray());
    }

    /** Turns a message's {@code thumb} field back into a picture, or null. */
    public static Bitmap thumbBitmap(String thumb) {
        if (thumb == null || thumb.isEmpty()) return null;
        try {
            byte[] bytes = ChatCrypto.unb64(thumb);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Reads a picture from a URI at no more than {@code maxSide} pixels a side,
     *  turned as its EXIF orientation says; null if it is not a picture. */
    static Bitmap load(Context c, Uri uri, int maxSide) throws IOException {
        ContentResolver cr = c.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        if (bounds.outWidth <= 0) return null;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Halves while the halved image still reaches maxSide, so the result is never below
        // maxSide. 5000 with maxSide 1600 gives sample 2, decoding at 2500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (decode.inSampleSize * 2) >= maxSide) {
            decode.inSampleSize *= 2;
        }
        Bitmap bmp;
        try (InputStream is = cr.openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(is, null, decode);
        }
        if (bmp == null) return null;

        int rotate = 0;
        // The stream is opened a third time because the earlier decode consumed it; EXIF is read
        // separately from the pixels.
        try (InputStream is = cr.openInputStream(uri)) {
            if (is != null) {
                int o = new ExifInterface(is).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotations are handled; mirrored orientations decode as normal.
                rotate = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
        } catch (IOException | RuntimeException ignored) {}

        // Subsampling leaves the picture up to twice maxSide; this exact scale brings the longest
        // side down to maxSide.
        float scale = Math.min(1f, (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (rotate != 0 || scale < 1f) {
            Matrix mx = new Matrix();
            // Scale comes before rotate, so the limit applies to the side lengths either way.
            mx.postScale(scale, scale);
            mx.postRotate(rotate);
            Bitmap fixed = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mx, true);
            // createBitmap can return the same bitmap when nothing changes; recycling it then
            // would break the result.
            if (fixed != bmp) bmp.recycle();
            bmp = fixed;
        }
        return bmp;
    }

    /** Loads a local picture for display, subsampled by powers of two so its
     *  sides come close to {@code maxSide}. */
    public static Bitmap decode(File file, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        // Same powers-of-two rule as load, with no final scaling, so the result can be up to twice
        // maxSide.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (o.inSampleSize * 2) >= maxSide) {
            o.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), o);
    }

    /** A readable size: {@code 840 B}, {@code 12 KB}, {@code 3.4 MB}. */
    public static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Example: 12500 bytes is 12.2 KiB, printed as "12 KB"; 3565158 bytes as "3.4 MB".
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    // --- saving out to the device ---------------------------------------------------------

    /** Puts a received picture into the device's own gallery through MediaStore. */
    public static void saveToGallery(Context c, File src) throws IOException {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, "chat_" + System.currentTimeMillis() + ".jpg");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Schedule");
        }
        // insert returns null when the store refuses; copyTo turns that into an IOException.
        copyTo(c, src, c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv));
    }

    /** Puts a file into Downloads: through MediaStore on Android 10 and newer,
     *  as a plain file copy on older versions. */
    public static void saveToDownloads(Context c, File src, String name, String mime)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime == null ? "application/octet-stream" : mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Schedule");
            copyTo(c, src, c.getContentResolver()
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv));
        } else {
            // On older versions this writes to the public folder directly, which needs storage
            // permission there.
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "Schedule");
            dir.mkdirs();
            Chats.copy(src, new File(dir, safeName(name)));
        }
    }

    private static void copyTo(Context c, File src, Uri dest) throws IOException {
        if (dest == null) throw new IOException("no place to save");
        try (InputStream is = new FileInputStream(src);
             OutputStream os = c.getContentResolver().openOutputStream(dest)) {
            if (os == null) throw new IOException("no place to save");
            byte[] buf = new byte[65536];
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
        }
    }

    // --- opening and sharing --------------------------------------------------------------

    /** Opens a received file in whatever app the system offers for its type. */
    public static void open(Context c, File src, String name, String mime) throws IOException {
        File share = new File(c.getCacheDir(), "share");
        share.mkdirs();
        File out = new File(share, safeName(name));
        Chats.copy(src, out);
        // The authority must match the FileProvider declared by the app, and the share folder must
        // be among its paths.
        Uri u = FileProvider.getUriForFile(c, c.getPackageName() + ".files", out);
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(u, mime == null ? "*/*" : mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(i, name));
    }

    /** Sends a received file out to another app. */
    public static void share(Context c, File src, String name, String mime) throws IOException {
        File out = new File(new File(c.getCacheDir(), "share"), safeName(name));
        // Files in the share folder with the same safe name overwrite each other.
        new File(out.getParent()).mkdirs();
        Chats.copy(src, out);
        Uri u = FileProvider.getUriForFile(c, c.getPackageName() + ".files", out);
        Intent i = new Intent(Intent.ACTION_SEND)
                .setType(mime == null ? "*/*" : mime)
                .putExtra(Intent.EXTRA_STREAM, u)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(i, name));
    }

    /** A filesystem-safe name — the one the sender chose is not to be trusted with
     *  path characters. */
    static String safeName(String n) {
        if (n == null || n.isEmpty()) n = "file";
        // Replaces path separators and other reserved characters, so "a/b:c" becomes "a_b_c";
        // names like ".." are kept as they are.
        return n.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
