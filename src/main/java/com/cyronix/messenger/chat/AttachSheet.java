/*
 * Builds and shows a bottom-sheet dialog for attaching photos, videos or files to a chat. The
 * static show method creates an instance, and build assembles a rounded panel with a body frame, a
 * floating send pill and a bottom tab bar, then fills the body through showGallery with either a
 * permission prompt or a three-column grid. A three-thread pool queries MediaStore for recent
 * images and videos and decodes thumbnails into an LRU cache, posting results back to the main
 * thread. Tapping grid cells builds an ordered selection of up to MAX items; the send pill
 * dismisses the dialog and passes their URIs to the Host, which also runs the camera, system
 * picker, file picker and permission requests. Dismissing the dialog shuts the pool down.
 */
package com.cyronix.messenger.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyronix.messenger.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Attach panel: recent photos grid + camera tile + bottom tabs gallery/file. */
final class AttachSheet {

    /** Caller implements the actual pickers and permission launchers. */
    interface Host {
        /** Photos/videos the user picked from the grid. */
        void picked(List<Uri> uris);

        /**
         * Called after the dialog is dismissed, from either the grid's camera tile or the camera
         * button on the no-access screen.
         */
        void takePhoto();

        /** Open the system picker. */
        void systemPicker();

        /** Ask for media permission; {@code onGranted} runs if user allows. */
        void askMediaAccess(Runnable onGranted);

        /**
         * Called after the dialog is dismissed by the file tab, which exists only when mayFile is
         * true.
         */
        void pickFile();
    }

    /**
     * Caps the rows read in query; rows are sorted newest first, so the grid shows at most the 300
     * most recent images and videos.
     */
    private static final int LIMIT = 300;
    /**
     * Selection cap enforced in toggle: a tap that would add an eleventh item is ignored.
     */
    private static final int MAX = 10;
    /** Height of the gallery tab inside the bottom bar. */
    private static final int TAB_DP = 45;

    private final Activity activity;
    private final Host host;
    private final BottomSheetDialog dialog;
    /**
     * mayPhoto adds the gallery tab and lets the body show anything at all; mayFile adds the file
     * tab. With both false, the bar and the body stay empty.
     */
    private final boolean mayPhoto, mayFile;

    /**
     * Written only on the main thread from query results; adapter position p greater than zero
     * maps to items.get(p - 1).
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Kept in tap order, so index plus one is the number drawn on a cell's ring. Item does not
     * override equals, so contains, remove and indexOf match by object identity.
     */
    private final List<Item> chosen = new ArrayList<>();
    /**
     * Shared by the single media query and every thumbnail decode; shutdownNow on dismiss
     * interrupts whatever work is still running or pending.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(3);
    /**
     * Worker results are posted here because the views and the items list are touched only on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Budget is 16 MiB measured in bytes through sizeOf; a 256x256 ARGB_8888 thumbnail takes
     * 256*256*4 = 262,144 bytes, so about 64 of that size fit before the least recently used are
     * evicted.
     */
    private final LruCache<Uri, Bitmap> thumbs =
            new LruCache<Uri, Bitmap>(16 * 1024 * 1024) {
                @Override
                protected int sizeOf(Uri key, Bitmap value) {
                    // Must use the same unit as the maximum size passed to the constructor, bytes
                    // here; without this override the cache would count entries instead.
                    return value.getByteCount();
                }
            };

    /**
     * Created by showGallery; toggle relies on it, and toggle is reached only from grid cells, so
     * it is set by then.
     */
    private Adapter adapter;
    private TextView send;
    private FrameLayout body;

    /**
     * Only show creates instances; the dialog object exists from here on, but its content is set
     * later in build.
     */
    private AttachSheet(Activity activity, boolean mayPhoto, boolean mayFile, Host host) {
        this.activity = activity;
        this.host = host;
        this.mayPhoto = mayPhoto;
        this.mayFile = mayFile;
        dialog = new BottomSheetDialog(activity);
    }

    /**
     * The instance is held only through the dialog's listeners and views once build returns.
     */
    static void show(Activity activity, boolean mayPhoto, boolean mayFile, Host host) {
        new AttachSheet(activity, mayPhoto, mayFile, host).build();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(22) is 60.5, which rounds to 61.
     */
    private int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /** Full or Android 14 partial ("selected photos") access — a grid is useful either way. */
    static boolean hasMediaAccess(Context context) {
        if (Build.VERSION.SDK_INT >= 34
                && granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return granted(context, Manifest.permission.READ_MEDIA_IMAGES);
        }
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** All in-app media permissions, to be requested in one call. */
    static String[] mediaPermissions() {
        // The permission set per API level lines up with the checks in hasMediaAccess, so a grant
        // from this request is what that method looks for.
        if (Build.VERSION.SDK_INT >= 34) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Order matters: body must exist before showGallery fills it, and the content view must be set
     * before dialog.show.
     */
    private void build() {
        FrameLayout root = new FrameLayout(activity);
        // Top-rounded panel; sized below to 62% of the screen height.
        GradientDrawable panel = new GradientDrawable();
        float r = dp(22);
        // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded.
        panel.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        panel.setColor(0xFF15151B);
        root.setBackground(panel);
        // Clips children such as grid thumbnails to the rounded outline of the panel drawable.
        root.setClipToOutline(true);
        // A fixed pixel height; on a 2400 px tall screen this gives 2400 * 0.62 = 1488 px.
        int sheetHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        // Grab handle.
        View handle = new View(activity);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setCornerRadius(dp(2));
        handleBg.setColor(0x66FFFFFF);
        handle.setBackground(handleBg);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(dp(36), dp(4));
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        hlp.setMargins(0, dp(8), 0, dp(8));
        column.addView(handle, hlp);

        body = new FrameLayout(activity);
        // Zero height with weight 1 makes the body take whatever the fixed column height leaves
        // after the handle and its margins.
        column.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(column, new FrameLayout.LayoutParams(-1, sheetHeight));

        // Floating accent "Send" — appears over the grid when items are picked.
        send = new TextView(activity);
        send.setTextColor(0xFFFFFFFF);
        send.setTextSize(15);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        send.setGravity(Gravity.CENTER);
        send.setPadding(dp(22), dp(10), dp(22), dp(10));
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(dp(22));
        pill.setColor(0xFF3D8BF2);
        send.setBackground(pill);
        send.setElevation(dp(6));
        send.setVisibility(View.GONE);
        // URIs are copied in selection order before dismissing, and dismissing triggers the
        // listener that shuts down the loader.
        send.setOnClickListener(v -> {
            List<Uri> uris = new ArrayList<>();
            for (Item item : chosen) uris.add(item.uri);
            dialog.dismiss();
            host.picked(uris);
        });
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // The bar is TAB_DP + 8 = 53dp tall with a 14dp bottom margin, 67dp in all, so 77dp leaves
        // a 10dp gap above it.
        slp.bottomMargin = dp(77);
        root.addView(send, slp);

        // Bottom bar: a flat floating pill, no connecting line to the panel.
        root.addView(bar(), barParams());

        dialog.setContentView(root);
        // Open fully expanded at the fixed height, skipping the collapsed state.
        dialog.setOnShowListener(d -> {
            // The Material container view gets a transparent background so only the panel's
            // top-rounded drawable shows.
            View s = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (s != null) {
                s.setBackgroundColor(0x00000000);
                BottomSheetBehavior<View> b = BottomSheetBehavior.from(s);
                // Peek height equal to the full height plus skipCollapsed means dragging down
                // dismisses instead of stopping at a collapsed state.
                b.setPeekHeight(sheetHeight);
                b.setSkipCollapsed(true);
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setOnDismissListener(d -> loader.shutdownNow());

        // Filled before show so the first frame already has either the grid or the no-access
        // screen.
        showGallery();
        dialog.show();
    }

    private FrameLayout.LayoutParams barParams() {
        // 53dp tall: a 45dp tab plus the bar's 4dp top and bottom padding.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, dp(TAB_DP + 8), Gravity.BOTTOM);
        lp.setMargins(dp(14), 0, dp(14), dp(14));
        return lp;
    }

    /** The floating pill with the attach options as tabs. */
    private View bar() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(26));
        bg.setColor(0xF2262630);
        bar.setBackground(bg);
        bar.setElevation(dp(8));

        // When present, the gallery tab is always drawn as selected, and its action is empty since
        // the grid is the current body.
        if (mayPhoto) {
            bar.addView(tab(R.drawable.ic_photo, R.string.chat_attach_gallery, true,
                    () -> { /* already here */ }), tabParams());
        }
        if (mayFile) {
            // The file tab is drawn as selected only when there is no gallery tab to hold that
            // state.
            bar.addView(tab(R.drawable.ic_file, R.string.chat_attach_file_short, !mayPhoto,
                    () -> {
                        dialog.dismiss();
                        host.pickFile();
                    }), tabParams());
        }
        return bar;
    }

    private LinearLayout.LayoutParams tabParams() {
        // Zero width with weight 1 splits the bar evenly among however many tabs were added.
        return new LinearLayout.LayoutParams(0, dp(TAB_DP), 1f);
    }

    /**
     * Selected tabs get a translucent chip behind them and a blue tint on both the icon and the
     * label; unselected ones stay white.
     */
    private View tab(int icon, int label, boolean selected, Runnable action) {
        LinearLayout t = new LinearLayout(activity);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        if (selected) {
            GradientDrawable chip = new GradientDrawable();
            chip.setCornerRadius(dp(22));
            chip.setColor(0x33FFFFFF);
            t.setBackground(chip);
        }
        int color = selected ? 0xFF4FA3F7 : 0xFFFFFFFF;
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setImageTintList(ColorStateList.valueOf(color));
        t.addView(image, new LinearLayout.LayoutParams(dp(19), dp(19)));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(color);
        text.setTextSize(11);
        text.setIncludeFontPadding(false);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        t.addView(text, new LinearLayout.LayoutParams(-2, -2));
        t.setOnClickListener(v -> action.run());
        // The tab is a plain layout rather than a button, so the label string is reused as its
        // accessibility description.
        t.setContentDescription(activity.getString(label));
        return t;
    }

    // ---- body: gallery grid / no-permission screen ----

    private void showGallery() {
        // Clearing first lets a second call after a permission grant replace the no-access screen
        // instead of stacking on it.
        body.removeAllViews();
        if (!mayPhoto) return;
        if (!hasMediaAccess(activity)) {
            noAccess();
            return;
        }
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 3));
        // 140dp of bottom padding with clipToPadding off lets the last rows scroll up past the
        // floating bar and send pill.
        grid.setPadding(0, 0, 0, dp(140)); // clear the floating bar
        grid.setClipToPadding(false);
        adapter = new Adapter();
        grid.setAdapter(adapter);
        body.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        // The query runs on the pool; the list swap and notifyDataSetChanged happen together on
        // the main thread so the adapter never sees a half-filled list.
        loader.execute(() -> {
            List<Item> found = query();
            main.post(() -> {
                items.clear();
                items.addAll(found);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void noAccess() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(32), dp(40), dp(32), 0);

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_photo);
        icon.setImageTintList(ColorStateList.valueOf(0x99FFFFFF));
        column.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView text = new TextView(activity);
        text.setText(R.string.chat_attach_need_access);
        text.setTextColor(0xCCFFFFFF);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dp(12), 0, dp(12));
        column.addView(text);

        MaterialButton allow = new MaterialButton(activity);
        allow.setText(R.string.chat_attach_allow);
        // The Host runs showGallery on grant, and since showGallery checks access again, a refusal
        // just rebuilds this same screen.
        allow.setOnClickListener(v -> host.askMediaAccess(this::showGallery));
        column.addView(allow);

        // "Open Gallery" hands off to the system picker; "Allow Access" asks for permission and
        // loads the grid in the sheet.
        MaterialButton openGallery = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        openGallery.setText(R.string.chat_attach_open_gallery);
        openGallery.setOnClickListener(v -> {
            dialog.dismiss();
            host.systemPicker();
        });
        column.addView(openGallery);

        MaterialButton camera = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        camera.setText(R.string.chat_attach_camera);
        camera.setIconResource(R.drawable.ic_camera);
        camera.setOnClickListener(v -> {
            dialog.dismiss();
            host.takePhoto();
        });
        column.addView(camera);

        body.addView(column);
    }

    /** Recent images AND videos via the Files provider; cheap metadata only. */
    private List<Item> query() {
        List<Item> out = new ArrayList<>();
        // The Files collection holds both images and videos, so a single query returns one mixed
        // list ordered by date added.
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DURATION};
        // The filter is built only from integer constants, so no selection arguments are needed.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        try (Cursor cursor = activity.getContentResolver().query(
                collection, projection, selection, null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            // The null check covers a provider that returns no cursor; the size test stops reading
            // at LIMIT rows.
            while (cursor != null && cursor.moveToNext() && out.size() < LIMIT) {
                Item item = new Item();
                long id = cursor.getLong(0);
                // Column indexes 0, 1 and 2 follow the projection order: ID, media type, duration.
                item.video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                // Images have no duration, so a null column becomes 0.
                item.duration = cursor.isNull(2) ? 0 : cursor.getLong(2);
                // The URI is built against the type-specific collection instead of Files, so
                // thumbnail loading and the Host receive proper image or video URIs.
                item.uri = ContentUris.withAppendedId(item.video
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                out.add(item);
            }
        } catch (RuntimeException ignored) {
            // No such column / provider hiccup — leave whatever we have.
        }
        return out;
    }

    /**
     * API 29+ asks the resolver for a thumbnail near the requested square size; older versions
     * fetch the MINI_KIND thumbnail by row ID. Any exception yields null, which leaves the cell's
     * placeholder color.
     */
    private Bitmap thumb(Item item, int size) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                return activity.getContentResolver().loadThumbnail(item.uri, new Size(size, size), null);
            }
            long id = ContentUris.parseId(item.uri);
            return item.video ? MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(),
                    id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                    : MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                    id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tapping a chosen item removes it and shifts later numbers down: with A, B, C chosen,
     * removing A makes B number 1 and C number 2. Because of that every cell is rebound, not just
     * the tapped one.
     */
    private void toggle(Item item) {
        if (chosen.contains(item)) {
            chosen.remove(item);
        } else if (chosen.size() < MAX) {
            chosen.add(item);
        }
        adapter.notifyDataSetChanged();
        send.setVisibility(chosen.isEmpty() ? View.GONE : View.VISIBLE);
        // The text is refreshed even while the pill is hidden, so it already shows the right count
        // when it appears.
        send.setText(activity.getString(R.string.chat_attach_send, chosen.size()));
    }

    private static final class Item {
        Uri uri;
        boolean video;
        long duration;
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Position 0 is always the camera tile, which shifts every media item one position
            // down.
            return items.size() + 1; // +1 for the camera tile
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Square cells: width drives height, so the grid keeps its rhythm.
            FrameLayout cell = new FrameLayout(activity) {
                @Override
                protected void onMeasure(int w, int h) {
                    // Passing the width spec as the height spec makes every cell square, whatever
                    // height the grid offers.
                    super.onMeasure(w, w);
                }
            };
            cell.setPadding(dp(1), dp(1), dp(1), dp(1));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout cell = (FrameLayout) holder.itemView;
            // Cells are recycled and all their children are rebuilt on each bind, so any old
            // children are cleared first.
            cell.removeAllViews();

            if (position == 0) {
                FrameLayout camera = new FrameLayout(activity);
                camera.setBackgroundColor(0xFF2A2A33);
                ImageView icon = new ImageView(activity);
                icon.setImageResource(R.drawable.ic_camera);
                icon.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
                FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.TOP | Gravity.END);
                ilp.setMargins(0, dp(10), dp(10), 0);
                camera.addView(icon, ilp);
                TextView label = new TextView(activity);
                label.setText(R.string.chat_attach_camera);
                label.setTextColor(0xCCFFFFFF);
                label.setTextSize(13);
                FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
                llp.setMargins(dp(10), 0, 0, dp(8));
                camera.addView(label, llp);
                cell.addView(camera);
                cell.setOnClickListener(v -> {
                    dialog.dismiss();
                    host.takePhoto();
                });
                cell.setContentDescription(activity.getString(R.string.chat_attach_camera));
                return;
            }

            Item item = items.get(position - 1);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(0xFF22222A);
            cell.addView(image);

            // A cache hit is shown at once; on a miss the image view is tagged with the URI and a
            // decode is queued on the pool.
            Bitmap cached = thumbs.get(item.uri);
            if (cached != null) {
                image.setImageBitmap(cached);
            } else {
                image.setTag(item.uri);
                loader.execute(() -> {
                    Bitmap bitmap = thumb(item, 256);
                    // A failed decode is not cached, so the next bind of this item tries again.
                    if (bitmap == null) return;
                    // LruCache is synchronized, so workers can add entries while the main thread
                    // reads them.
                    thumbs.put(item.uri, bitmap);
                    main.post(() -> {
                        // The bitmap is applied only if the view's tag still equals this item's
                        // URI.
                        if (item.uri.equals(image.getTag())) image.setImageBitmap(bitmap);
                    });
                });
            }

            if (item.video) {
                TextView duration = new TextView(activity);
                duration.setText(ChatMedia.duration(item.duration));
                duration.setTextColor(0xFFFFFFFF);
                duration.setTextSize(11);
                duration.setTypeface(Typeface.DEFAULT_BOLD);
                duration.setPadding(dp(5), dp(1), dp(5), dp(1));
                GradientDrawable badge = new GradientDrawable();
                badge.setCornerRadius(dp(8));
                badge.setColor(0x99000000);
                duration.setBackground(badge);
                FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
                dlp.setMargins(dp(6), 0, 0, dp(6));
                cell.addView(duration, dlp);
            }

            // Selection ring: unselected = empty circle, selected = blue with the order number.
            int order = chosen.indexOf(item) + 1;
            TextView check = new TextView(activity);
            check.setGravity(Gravity.CENTER);
            check.setTextColor(0xFFFFFFFF);
            check.setTextSize(12);
            check.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setStroke(dp(2), 0xFFFFFFFF);
            ring.setColor(order > 0 ? 0xFF3D8BF2 : 0x33000000);
            check.setBackground(ring);
            check.setText(order > 0 ? String.valueOf(order) : "");
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END);
            clp.setMargins(0, dp(7), dp(7), 0);
            cell.addView(check, clp);
            // Chosen thumbnails are slightly dimmed so the numbered ring stands out.
            image.setAlpha(order > 0 ? 0.8f : 1f);

            cell.setOnClickListener(v -> toggle(item));
            cell.setContentDescription(activity.getString(item.video
                    ? R.string.chat_video : R.string.chat_photo));
        }
    }
}
