/*
 * A full-screen photo viewer that starts either from a single local file path or from a chat id,
 * message id and attachment index. collect() turns the intent into a list of Items, and onCreate
 * builds a horizontal RecyclerView that snaps page by page, with translucent top and bottom bars
 * drawn over it. Each page first shows the inline thumbnail, then decodes the file on disk on a
 * shared pool or asks Chats to fetch it. A check against the page's current item drops results
 * that arrive for a recycled page. While the activity is started it listens to Chats and refreshes
 * the pages with a "progress" payload, which updates the rings without reloading the images.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Просмотр фотографий чата: листание свайпом и прогресс загрузки каждой фотки.
 * {@link #open(Context, File)} показывает один локальный файл с теми же жестами.
 */
public class ImageViewerActivity extends BaseActivity implements Chats.Listener {
    /**
     * Intent extra keys. If EXTRA_FILE is present, collect() takes the single-file branch and
     * ignores the chat extras.
     */
    private static final String EXTRA_FILE = "file";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CHAT = "chat";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_INDEX = "index";

    /**
     * A static pool of two threads shared by every viewer instance; bitmaps are decoded here and
     * handed back through runOnUiThread.
     */
    private static final ExecutorService DECODE = Executors.newFixedThreadPool(2);

    /**
     * The pages in display order, filled once by collect() before the adapter is attached, so a
     * list index equals an adapter position.
     */
    private final List<Item> items = new ArrayList<>();

    private Chats chats;
    private FrameLayout root;
    private RecyclerView pager;
    private LinearLayoutManager layout;
    private TextView title;
    private TextView counter;
    private View topBar;
    private View bottomBar;
    /**
     * The intended visibility of the bars; toggling only fades their alpha, so they keep their
     * place in the layout.
     */
    private boolean barsShown = true;

    /** Один локальный файл. */
    public static void open(@NonNull Context context, @NonNull File file) {
        // With a null title, updateBars shows an empty title line.
        open(context, file, null);
    }

    public static void open(@NonNull Context context, @NonNull File file, String title) {
        // Only the path and the title are put, so collect() sees EXTRA_FILE and builds a single
        // Item.
        context.startActivity(new Intent(context, ImageViewerActivity.class)
                .putExtra(EXTRA_FILE, file.getPath())
                .putExtra(EXTRA_TITLE, title));
    }

    /** Вся дорожка чата начиная с выбранной фотки. */
    public static void openChat(@NonNull Context context, long chatId, long messageId, int index) {
        // index is the raw position inside the message's "atts" array, with non-photo attachments
        // counted too, because collect() matches on that raw position.
        context.startActivity(new Intent(context, ImageViewerActivity.class)
                .putExtra(EXTRA_CHAT, chatId)
                .putExtra(EXTRA_MESSAGE, messageId)
                .putExtra(EXTRA_INDEX, index));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        chats = Chats.get(this);

        // Must run before the adapter is created, since Pages reads items; the result is the list
        // position of the requested photo.
        int start = collect();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        pager = new RecyclerView(this);
        layout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layout);
        // Makes a fling settle on exactly one full-screen page.
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.setAdapter(new Pages());
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                // Bars are refreshed only when scrolling settles, so the counter names the page
                // that snapped into place and not the pages passed on the way.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    updateBars();
                }
            }
        });
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, here and in the layout params below.
        root.addView(pager, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0x88000000);
        top.setPadding(dp(4), dp(4), dp(12), dp(4));

        ImageButton back = iconButton(R.drawable.ic_arrow_back, R.string.chat_back);
        back.setOnClickListener(view -> finish());
        top.addView(back);

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        counter = new TextView(this);
        counter.setTextColor(0xCCFFFFFF);
        counter.setTextSize(13);
        titles.addView(title);
        titles.addView(counter);
        // Zero width with weight 1 lets the title column take all the width left after the back
        // button.
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        topBar = top;
        // The bars are added after the pager, so the FrameLayout draws them on top of the
        // pictures.
        root.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setBackgroundColor(0x88000000);
        bottom.setPadding(dp(12), dp(6), dp(12), dp(6));
        ImageButton save = iconButton(R.drawable.ic_download, R.string.chat_save_gallery);
        save.setOnClickListener(view -> save());
        ImageButton share = iconButton(R.drawable.ic_share, R.string.chat_share);
        share.setOnClickListener(view -> share());
        bottom.addView(save);
        bottom.addView(new View(this), new LinearLayout.LayoutParams(dp(48), 1));
        bottom.addView(share);
        bottomBar = bottom;
        root.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // When window insets are dispatched, the status and navigation bar sizes are added to the
        // bar padding so the buttons stay clear of them; insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            top.setPadding(dp(4), bars.top + dp(4), dp(12), dp(4));
            bottom.setPadding(dp(12), dp(6), dp(12), bars.bottom + dp(6));
            return insets;
        });

        setContentView(root);
        // Scrolling before the first layout puts the chosen photo on screen without an animation.
        layout.scrollToPosition(Math.max(0, start));
        // Posted so it runs after layout; before layout the visible positions are -1, and
        // current() would fall back to page 0.
        pager.post(this::updateBars);
    }

    private ImageButton iconButton(int icon, int description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setColorFilter(0xFFFFFFFF);
        button.setContentDescription(getString(description));
        TypedValue tv = new TypedValue();
        // Resolves the theme's borderless ripple, so the buttons show touch feedback without a
        // rectangular background.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        button.setBackgroundResource(tv.resourceId);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    /**
     * Returns the start position. In single-file mode it returns 0. Otherwise it walks the stored
     * messages from chats.messages, followed by the pending ones, and makes one Item for each
     * "photo" attachment. If nothing matches the requested message and index, start stays 0.
     * Example: message 7 has atts [file, photo, photo] and index 2 is requested; Items are made
     * for i=1 and i=2, and start is the position of the i=2 item.
     */
    private int collect() {
        String path = getIntent().getStringExtra(EXTRA_FILE);
        if (path != null) {
            Item item = new Item();
            item.file = new File(path);
            items.add(item);
            return 0;
        }

        // Each extra defaults to 0 when it is absent.
        long chat = getIntent().getLongExtra(EXTRA_CHAT, 0);
        long message = getIntent().getLongExtra(EXTRA_MESSAGE, 0);
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);

        List<JSONObject> log = chats.messages(chat, Long.MAX_VALUE, 2000);
        log.addAll(chats.pending(chat));

        int start = 0;
        for (JSONObject record : log) {
            JSONArray attachments = record.optJSONArray("atts");
            for (int i = 0; attachments != null && i < attachments.length(); i++) {
                JSONObject attachment = attachments.optJSONObject(i);
                // Non-photo attachments are skipped, but i still counts them, so Item.index stays
                // the raw position that chats.fetch later receives.
                if (!"photo".equals(attachment.optString("kind"))) {
                    continue;
                }

                Item item = new Item();
                item.message = record.optLong("id");
                item.index = i;
                item.att = attachment;
                item.sender = record.optLong("sender");
                item.created = record.optLong("created");
                // items.size() taken before the add is exactly the position the new Item will get.
                if (item.message == message && i == index) {
                    start = items.size();
                }
                items.add(item);
            }
        }
        return start;
    }

    /**
     * During a swipe no page may be fully visible, so this falls back to the first partly visible
     * page, and to 0 when the layout reports no position.
     */
    private int current() {
        int position = layout.findFirstCompletelyVisibleItemPosition();
        return position >= 0 ? position : Math.max(0, layout.findFirstVisibleItemPosition());
    }

    private void updateBars() {
        if (items.isEmpty()) {
            return;
        }
        // The clamp keeps the lookup inside the list.
        Item item = items.get(Math.min(items.size() - 1, current()));
        // att is set only for chat items; a single-file item shows the title passed by open().
        if (item.att != null) {
            JSONObject sender = chats.user(item.sender);
            title.setText(sender != null ? sender.optString("name") : "");
            // The counter is built from the 1-based position and the total, followed by the
            // message's short date and clock time; a sender missing from Chats leaves the name
            // empty.
            counter.setText(getString(R.string.chat_photo_counter, current() + 1, items.size())
                    + " · " + ChatUi.shortWhen(this, item.created) + ' ' + ChatUi.clock(this, item.created));
        } else {
            title.setText(getIntent().getStringExtra(EXTRA_TITLE) != null
                    ? getIntent().getStringExtra(EXTRA_TITLE) : "");
            counter.setText("");
        }
    }

    private void toggleBars() {
        barsShown = !barsShown;
        float alpha = barsShown ? 1f : 0f;
        topBar.animate().alpha(alpha).setDuration(150).start();
        bottomBar.animate().alpha(alpha).setDuration(150).start();
    }

    /**
     * Looks up the picture in order: an explicit file, then the attachment's "local" path if it
     * exists on disk, then the media file Chats keeps for the attachment id if it exists. Null
     * means the photo still has to be fetched; the single-file case never reaches att.
     */
    private File fileOf(Item item) {
        if (item.file != null) {
            return item.file;
        }
        String local = item.att.optString("local", null);
        if (local != null && new File(local).exists()) {
            return new File(local);
        }
        File media = chats.mediaFile(item.att.optString("id"));
        return media.exists() ? media : null;
    }

    /**
     * Acts on the current page and does nothing while its file is not on disk yet; any failure
     * while saving becomes a notice.
     */
    private void save() {
        File file = items.isEmpty() ? null : fileOf(items.get(current()));
        if (file == null) {
            return;
        }
        try {
            ChatMedia.saveToGallery(this, file);
            Notice.show(root, R.string.chat_photo_saved);
        } catch (Exception error) {
            Notice.show(root, R.string.chat_cant_save);
        }
    }

    private void share() {
        File file = items.isEmpty() ? null : fileOf(items.get(current()));
        if (file == null) {
            return;
        }
        try {
            // Shared under a fixed name and JPEG type, whatever the file holds.
            ChatMedia.share(this, file, "photo.jpg", "image/jpeg");
        } catch (Exception error) {
            Notice.show(root, R.string.chat_cant_open);
        }
    }

    // ==================== progress ====================

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so progress callbacks arrive only while the
        // viewer is visible; the two calls must stay paired.
        chats.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        chats.removeListener(this);
    }

    @Override
    public void onProgress(long id) {
        // The id is not used; every position gets the "progress" payload, and each bound page
        // reads its own download progress without rebinding its image.
        pager.getAdapter().notifyItemRangeChanged(0, items.size(), "progress");
    }

    // ==================== data ====================

    private static final class Item {
        /**
         * file is set only in single-file mode; message, index, att, sender and created are set
         * only in chat mode.
         */
        File file;
        long message;
        int index;
        JSONObject att;
        long sender;
        long created;
    }

    private final class Pages extends RecyclerView.Adapter<Page> {
        @NonNull
        @Override
        public Page onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new Page();
        }

        @Override
        public void onBindViewHolder(@NonNull Page page, int position, @NonNull List<Object> payloads) {
            // Any payload means a progress-only update: the ring changes and the shown bitmap and
            // zoom stay as they are.
            if (!payloads.isEmpty()) {
                page.progress();
                return;
            }
            onBindViewHolder(page, position);
        }

        @Override
        public void onBindViewHolder(@NonNull Page page, int position) {
            page.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final class Page extends RecyclerView.ViewHolder {
        final ZoomView img;
        final CircularProgressIndicator ring;
        Item item;

        /**
         * Each page is a full-screen frame holding a ZoomView and a centered ring.
         */
        Page() {
            super(new FrameLayout(ImageViewerActivity.this));
            FrameLayout frame = (FrameLayout) itemView;
            frame.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));

            img = new ZoomView(ImageViewerActivity.this);
            frame.addView(img, new FrameLayout.LayoutParams(-1, -1));

            ring = new CircularProgressIndicator(ImageViewerActivity.this);
            ring.setIndicatorSize(dp(56));
            ring.setIndicatorColor(0xFFFFFFFF);
            ring.setTrackColor(0x44FFFFFF);
            // Stays indeterminate until the first known progress value arrives in progress().
            ring.setIndeterminate(true);
            frame.addView(ring, new FrameLayout.LayoutParams(dp(60), dp(60), Gravity.CENTER));
        }

        void bind(Item bound) {
            item = bound;
            File file = fileOf(bound);
            // The inline thumbnail is shown first as a placeholder while the full file is decoded
            // or fetched. Without a thumbnail the previous picture is cleared.
            Bitmap decoded = bound.att != null
                    ? ChatMedia.thumbBitmap(bound.att.optString("thumb", null))
                    : null;
            if (decoded == null) {
                img.setImageDrawable(null);
            }
            // setImage ignores null, so a missing thumbnail leaves the view cleared rather than
            // showing a stale bitmap.
            img.setImage(decoded);

            ring.setIndeterminate(true);
            // The ring shows only while no file is on disk.
            ring.setVisibility(file == null ? View.VISIBLE : View.GONE);
            if (file != null) {
                load(file);
                return;
            }
            chats.fetch(bound.message, bound.index, (got, error) -> {
                // The holder may have been rebound to another photo while the download ran;
                // results for the old item are dropped.
                if (item != bound) {
                    return;
                }
                ring.setVisibility(View.GONE);
                if (got != null) {
                    load(got);
                } else if (error != null) {
                    Notice.show(root, error);
                }
            });
        }

        /**
         * Captures the bound item before decoding; the bitmap is applied on the UI thread only if
         * the page still shows that item and the decode produced a bitmap, so a failure keeps the
         * thumbnail.
         */
        void load(File file) {
            Item bound = item;
            DECODE.execute(() -> {
                Bitmap bitmap = ChatMedia.decode(file, 2560);
                runOnUiThread(() -> {
                    if (item == bound && bitmap != null) {
                        img.setImage(bitmap);
                    }
                });
            });
        }

        /**
         * Reads the download progress stored under "dl:" plus the attachment id; a negative value
         * means none is known and the ring is left as it is.
         */
        void progress() {
            if (item == null || item.att == null) {
                return;
            }
            int value = chats.progress("dl:" + item.att.optString("id"));
            if (value < 0) {
                return;
            }
            if (ring.isIndeterminate()) {
                ring.setIndeterminate(false);
            }
            // Shown as at least 3, so a download at 0 still draws a visible arc.
            ring.setProgressCompat(Math.max(3, value), true);
        }
    }

    /**
     * Зум: щипок с фокусом, двойной тап, перетаскивание при увеличении, а без
     * увеличения вертикальный свайп закрывает просмотр.
     */
    private final class ZoomView extends ImageView {
        /**
         * The image transform. It only ever gets uniform scales and translations, so its X scale
         * is the zoom.
         */
        private final Matrix matrix = new Matrix();
        private final ScaleGestureDetector scale;
        private final GestureDetector gesture;
        /**
         * The fit-to-view scale set by reset(), used as the lower zoom bound; 6 times it is the
         * upper bound.
         */
        private float base = 1f;
        /**
         * The accumulated vertical offset of a swipe-to-close; dragging stays true from its start
         * until the finger lifts.
         */
        private float dragY;
        private boolean dragging;

        ZoomView(android.content.Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float current = current();
                    // Limits the factor so the resulting scale stays between base and 6×base.
                    // Example: base 0.5, current 2.5, pinch 1.5; the upper limit is 0.5·6/2.5 =
                    // 1.2, so the scale ends at 3.0.
                    float factor = Math.max(base / current, Math.min(base * 6 / current, detector.getScaleFactor()));
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    fix();
                    return true;
                }
            });
            gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // dx and dy are the distances since the last scroll event, positive when the
                    // finger moves left or up, so the image is moved by their negation.
                    if (zoomed()) {
                        matrix.postTranslate(-dx, -dy);
                        fix();
                    } else if (dragging || Math.abs(dy) > Math.abs(dx)) {
                        dragging = true;
                        dragY -= dy;
                        setTranslationY(dragY);
                        // The background fades linearly and reaches the 0.2 floor at 0.48 of the
                        // view height. Example: height 1000 and dragY 300 give 0.5, which is alpha
                        // 127 on black.
                        float fade = Math.max(0.2f, 1f - Math.abs(dragY) / (getHeight() * 0.6f));
                        root.setBackgroundColor(((int) (fade * 255)) << 24);
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    toggleBars();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // When zoomed, the factor returns the scale to base; otherwise it zooms 2.5
                    // times around the tapped point.
                    float factor = zoomed() ? base / current() : 2.5f;
                    matrix.postScale(factor, factor, e.getX(), e.getY());
                    fix();
                    return true;
                }
            });
        }

        boolean zoomed() {
            // A 5% margin, so float drift after zooming back out does not count as zoomed and
            // block paging.
            return current() > base * 1.05f;
        }

        /**
         * Null is ignored, so a missing thumbnail or a failed decode keeps the current picture;
         * each new bitmap resets the zoom to fit.
         */
        void setImage(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            setImageBitmap(bitmap);
            reset();
        }

        private float current() {
            float[] values = new float[9];
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        /**
         * Skipped until the view has a size and a drawable; onSizeChanged calls it again once
         * sized. Example: a 1080×1920 view and a 2000×1000 image give base = min(0.54, 1.92) =
         * 0.54; the image is 1080×540 on screen and offset 690 px down.
         */
        private void reset() {
            if (getDrawable() == null || getWidth() == 0) {
                return;
            }
            float width = getDrawable().getIntrinsicWidth();
            float height = getDrawable().getIntrinsicHeight();
            base = Math.min(getWidth() / width, getHeight() / height);
            matrix.reset();
            matrix.postScale(base, base);
            matrix.postTranslate((getWidth() - width * base) / 2, (getHeight() - height * base) / 2);
            setImageMatrix(matrix);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            reset();
        }

        /**
         * Maps the drawable bounds through the matrix. On each axis it centers an image smaller
         * than the view, and otherwise closes any gap at an edge. Example: a zoomed width of 2000
         * in a 1080 view with left at 50 gets dx = -50.
         */
        private void fix() {
            if (getDrawable() == null) {
                return;
            }
            RectF imageRect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            matrix.mapRect(imageRect);
            float dx = 0;
            float dy = 0;
            float width = getWidth();
            float height = getHeight();
            if (imageRect.width() <= width) {
                dx = width / 2 - (imageRect.left + imageRect.width() / 2);
            } else if (imageRect.left > 0) {
                dx = -imageRect.left;
            } else if (imageRect.right < width) {
                dx = width - imageRect.right;
            }
            if (imageRect.height() <= height) {
                dy = height / 2 - (imageRect.top + imageRect.height() / 2);
            } else if (imageRect.top > 0) {
                dy = -imageRect.top;
            } else if (imageRect.bottom < height) {
                dy = height - imageRect.bottom;
            }
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Both detectors see every event, so pinch, pan and taps can be recognized from the
            // same stream.
            scale.onTouchEvent(event);
            gesture.onTouchEvent(event);

            // Свайпом листаем только когда картинка не зумлена и не тащим во
            // весь экран — иначе пейджер вырывает зум посередине
            getParent().requestDisallowInterceptTouchEvent(zoomed() || dragging || event.getPointerCount() > 1);

            int action = event.getActionMasked();
            // On release, a drag beyond 18% of the height slides the view out in the drag
            // direction and closes the viewer; a shorter one springs back and restores the opaque
            // background. Example: height 1000 and dragY -200 go past 180, so the view slides up.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
                dragging = false;
                if (Math.abs(dragY) > getHeight() * 0.18f) {
                    animate().translationY(Math.signum(dragY) * getHeight())
                            .alpha(0f)
                            .setDuration(160)
                            .withEndAction(() -> {
                                finish();
                                // No enter animation for the revealed screen, with a plain
                                // fade-out for this one.
                                overridePendingTransition(0, android.R.anim.fade_out);
                            })
                            .start();
                } else {
                    dragY = 0;
                    animate().translationY(0).setDuration(150).start();
                    root.setBackgroundColor(0xFF000000);
                }
            }
            // Always consumes the event, so the detectors keep receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * Converts dp to whole pixels. Example: at density 2.75, dp(48) is 132.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
