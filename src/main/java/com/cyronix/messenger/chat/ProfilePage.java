/*
 * Builds the profile tab as a scrolling column that render() empties and refills from the
 * logged-in account whenever state changes. setShown makes the page a Chats listener only while it
 * is visible. Account and connection callbacks re-render it, and the avatar history and post list
 * arrive through Chats callbacks that may render again. Tapping the small photo or pulling down
 * from the top calls expand(), which animates from the small photo's bounds into a square
 * full-width photo; collapsing shrinks the big photo first and then switches back. The fields
 * expanded, photoIndex, growing, smallPhoto and bigPhoto carry state between render passes and the
 * animation code, so each must be set before the render() that reads it.
 */
package com.cyronix.messenger.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Вкладка «Профиль» чатов: шапка с маленьким фото, которое разворачивается в большое,
 * тайлы действий и карточка с логином.
 */
public class ProfilePage extends FrameLayout implements Chats.Listener {

    /** Включает раздел публикаций. */
    static final boolean PUBLICATIONS = false;

    /**
     * Source of account data, connection state and network calls, and the registry this page joins
     * as a listener while shown.
     */
    private final Chats chats;
    private final SettingsUi ui;
    /**
     * The one column inside the scroll view that every render() clears and rebuilds, so no view
     * built here outlives the next render.
     */
    private final LinearLayout box;

    /** Веб-ссылка на профиль по логину. */
    static String link(String username) {
        return "https://web.chatapp.example/@" + username;
    }

    /**
     * True while the big photo replaces the header; render() still falls back to the header when
     * history is empty.
     */
    private boolean expanded;
    /**
     * Position in history of the photo shown full width; loadHistory and deleteShownPhoto keep it
     * within the list's bounds.
     */
    private int photoIndex;
    /**
     * Starts as an empty array rather than null, so the length checks in render(), topRow and
     * expand work before the first load returns.
     */
    private JSONArray history = new JSONArray();
    /** Следующий проход render() раскрывает большое фото из круга, снимая скругление. */
    private boolean growing;

    /**
     * Only the fixed frame is built here; the content is not filled until setShown(true) calls
     * render().
     */
    public ProfilePage(Context context) {
        super(context);
        chats = Chats.get(context);
        ui = new SettingsUi(context);

        PullScroll scroll = new PullScroll(context);
        box = ui.column();
        box.setPadding(0, 0, 0, ui.dp(80));
        scroll.addView(box);
        addView(scroll, new LayoutParams(-1, -1));
    }

    private ChatsPage.Host host;

    public void setHost(ChatsPage.Host host) {
        this.host = host;
    }

    private boolean shown;

    /**
     * The equality guard makes repeated calls with the same value do nothing, so the listener is
     * never added twice or removed when it was never added.
     */
    public void setShown(boolean shown) {
        if (shown == this.shown) return;
        this.shown = shown;
        if (shown) {
            chats.addListener(this);
            render();
            loadHistory();
        } else {
            chats.removeListener(this);
            // При следующем открытии профиль — обычная шапка, а не большое фото.
            expanded = false;
        }
    }

    /**
     * Ignored while hidden; the next setShown(true) renders and reloads anyway.
     */
    @Override
    public void onAccountChanged() {
        if (!shown) return;
        render();
        loadHistory();
    }

    @Override
    public void onConnection(boolean connected) {
        if (shown) render();
    }

    /**
     * Does nothing when logged out; on reply it replaces history, clamps photoIndex, and
     * re-renders only if the big photo is on screen, because the header does not use history.
     */
    private void loadHistory() {
        if (!chats.loggedIn()) return;
        chats.avatars(chats.myId(), (list, error) -> {
            history = list != null ? list : new JSONArray();
            // Keeps the index inside the new list: with an index of 3 and a list that shrank to 2,
            // min(3, 1) gives 1; with an empty list, max(0, -1) is 0, so the index becomes 0.
            photoIndex = Math.min(photoIndex, Math.max(0, history.length() - 1));
            if (shown && expanded) {
                render();
            }
        });
    }

    private void render() {
        Context context = getContext();
        // Each pass starts from an empty column, so callers may call render() any number of times
        // without views piling up.
        box.removeAllViews();

        // The logged-out state shows only a prompt, and its button asks the host to open the chats
        // section; nothing below runs.
        if (!chats.loggedIn()) {
            LinearLayout card = ui.column();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(ui.dp(32), ui.dp(120), ui.dp(32), 0);
            card.addView(text(context.getString(R.string.profile_login_title), 22, true));
            TextView hint = text(context.getString(R.string.settings_login_hint), 14, false);
            hint.setPadding(0, ui.dp(6), 0, ui.dp(16));
            card.addView(hint);
            MaterialButton login = new MaterialButton(context);
            login.setText(R.string.chat_login);
            login.setOnClickListener(v -> openSection(R.id.nav_chats));
            card.addView(login);
            box.addView(card);
            return;
        }

        JSONObject me = chats.me();
        String username = me.optString("username");

        // Both conditions are needed: if expanded is set but no history has arrived, the small
        // header is still shown.
        if (expanded && history.length() > 0) {
            box.addView(bigPhoto(me, username));
        } else {
            box.addView(header(me, username));
        }

        LinearLayout actions = new LinearLayout(context);
        actions.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(4));
        actions.addView(tile(R.drawable.ic_camera, R.string.profile_choose_photo,
                () -> ChatProfileActivity.open(context, ChatProfileActivity.PHOTO)), tileLp());
        actions.addView(tile(R.drawable.ic_edit, R.string.profile_edit,
                () -> context.startActivity(new Intent(context, ChatProfileActivity.class))), tileLp());
        actions.addView(tile(R.drawable.ic_settings, R.string.nav_settings,
                () -> openSection(R.id.nav_settings_tab)), tileLp());
        // Transition names let TransitionManager in switchPhoto match these rows across the
        // rebuild, so they move instead of popping.
        actions.setTransitionName("profile_tiles");
        box.addView(actions);

        LinearLayout infoCard = ui.card(box);
        infoCard.setTransitionName("profile_info");
        ui.row(infoCard, 0, 0, "@" + username, context.getString(R.string.profile_username), null,
                () -> copyLink(username)).setOnLongClickListener(v -> {
            copyLink(username);
            return true;
        });
        String bio = me.optString("bio", "");
        // Besides empty text, the literal string "null" is treated as no bio.
        if (!bio.isEmpty() && !"null".equals(bio)) {
            ui.row(infoCard, 0, 0, bio, context.getString(R.string.chat_bio), null, null);
        }

        if (PUBLICATIONS) {
            publications();
        }
    }

    /** Шапка с маленьким фото; нажатие на фото разворачивает его. */
    private View header(JSONObject me, String username) {
        Context context = getContext();

        LinearLayout column = ui.column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(0, 0, 0, ui.dp(16));
        Drawable cover = ChatUi.profileBackground(me);
        if (cover != null) column.setBackground(cover);

        column.addView(topRow(username, false), new LinearLayout.LayoutParams(-1, -2));

        // The small photo is remembered in smallPhoto so switchPhoto can read its on-screen bounds
        // as the starting point of the fly-in.
        ChatUi.AvatarView photo = new ChatUi.AvatarView(context);
        photo.set(me.optLong("id"), me.optString("name"), me.optString("avatar", null));
        photo.setOnClickListener(v -> expand(true));
        photo.setTransitionName(PHOTO_TRANSITION);
        smallPhoto = photo;
        column.addView(photo, new LinearLayout.LayoutParams(ui.dp(112), ui.dp(112)));

        TextView nameView = text(me.optString("name"), 26, true);
        nameView.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), 0);
        if (cover != null) nameView.setTextColor(0xFFFFFFFF);
        column.addView(nameView);

        // The status text is fixed when the header is built; onConnection re-renders so it follows
        // the connection state.
        TextView status = text(context.getString(chats.isConnected()
                ? R.string.profile_online : R.string.chat_connecting_title), 14, false);
        if (cover != null) status.setTextColor(0xFFFFFFFF);
        column.addView(status);
        return column;
    }

    /**
     * Builds the QR and menu buttons, pushed to opposite ends by a weighted spacer; lightIcons is
     * true only when called from bigPhoto.
     */
    private LinearLayout topRow(String username, boolean lightIcons) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), 0);

        ImageButton qr = ui.iconButton(R.drawable.ic_qr, R.string.profile_qr, () -> showQr(username));
        row.addView(qr, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));

        View spacer = new View(context);
        row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));

        ImageButton more = ui.iconButton(R.drawable.ic_more, R.string.chat_menu, () -> {
        });
        // The listener receives the tapped button as anchor so the sheet can be placed at it; it
        // is built on each tap and so reads the current history.
        more.setOnClickListener(anchor -> {
            ChatSheet sheet = ChatSheet.create(context).at(anchor);
            // Deleting a photo is offered only over the big photo and only when there is at least
            // one history entry to delete.
            if (lightIcons && history.length() > 0) {
                sheet.item(R.drawable.ic_delete, context.getString(R.string.profile_delete_photo),
                        this::deleteShownPhoto);
            }
            sheet.item(R.drawable.ic_palette, context.getString(R.string.colors_change),
                            () -> SettingsActivity.open(context, SettingsActivity.COLORS))
                    .item(R.drawable.ic_at, context.getString(R.string.profile_change_username),
                            () -> ChatProfileActivity.open(context, ChatProfileActivity.USERNAME))
                    .item(R.drawable.ic_link, context.getString(R.string.profile_copy_link),
                            () -> copyLink(username)).show();
        });
        row.addView(more, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));

        // Поверх большого фото иконки белые.
        if (lightIcons) {
            qr.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
            more.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        }
        return row;
    }

    /** Большое фото во всю ширину; касание по краям листает историю фото. */
    private View bigPhoto(JSONObject me, String username) {
        Context context = getContext();
        // Before the first layout getWidth() is 0, so the screen width stands in and the square
        // photo still gets a real size.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;

        FrameLayout photo = new FrameLayout(context);
        photo.setBackgroundColor(0xFF000000);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.addView(image, new FrameLayout.LayoutParams(-1, -1));

        // optJSONObject returns null for an index out of range, in which case only the black
        // background is shown.
        JSONObject item = history.optJSONObject(photoIndex);
        if (item != null) {
            // The image loads asynchronously; if the file is missing or cannot be decoded, the
            // black background stays.
            chats.picture(item.optString("file"), (file, error) -> {
                if (file == null) return;
                android.graphics.Bitmap bitmap =
                        BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) image.setImageBitmap(bitmap);
            });
        }

        View shade = new View(context);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x550000_00, 0x000000, 0x99000000}));
        photo.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        // Полоски — по одной на каждое фото истории.
        LinearLayout bars = new LinearLayout(context);
        bars.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), 0);
        // One equal-weight bar per history entry, and only the bar at photoIndex is fully opaque.
        for (int i = 0; i < history.length(); i++) {
            View bar = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(ui.dp(2));
            shape.setColor(i == photoIndex ? 0xFFFFFFFF : 0x66FFFFFF);
            bar.setBackground(shape);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ui.dp(3), 1);
            lp.setMargins(ui.dp(2), 0, ui.dp(2), 0);
            bars.addView(bar, lp);
        }
        photo.addView(bars, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Пустой обработчик делает фото кликабельным, чтобы до него доходили касания.
        photo.setOnClickListener(v -> {
        });

        // A release within 400 ms of the press counts as a tap: the left third steps back, and
        // anything else steps forward.
        photo.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP
                    && event.getEventTime() - event.getDownTime() < 400) {
                boolean left = event.getX() < v.getWidth() / 3f;
                int next = photoIndex + (left ? -1 : 1);
                int count = history.length();
                // Wraps around in both directions: with 3 photos at index 0, a left tap gives -1,
                // and ((-1 % 3) + 3) % 3 = 2, the last photo.
                next = count == 0 ? 0 : ((next % count) + count) % count;
                if (next != photoIndex) {
                    photoIndex = next;
                    render();
                }
            }
            // Returning false lets the event continue to the empty click handler and the scroll
            // view, so scrolling and pull gestures still work over the photo.
            return false;
        });

        LayoutParams topLp = new LayoutParams(-1, -2, Gravity.TOP);
        topLp.topMargin = ui.dp(10);
        photo.addView(topRow(username, true), topLp);

        LinearLayout labels = ui.column();
        labels.setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(14));
        TextView title = new TextView(context);
        title.setText(me.optString("name"));
        title.setTextSize(28);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFFFFFFFF);
        labels.addView(title);
        TextView status = new TextView(context);
        status.setText(chats.isConnected() ? R.string.profile_online : R.string.chat_connecting_title);
        status.setTextColor(0xCCFFFFFF);
        labels.addView(status);
        photo.addView(labels, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Height equal to width makes the photo square, which the corner-radius animation relies
        // on to start as a circle.
        photo.setLayoutParams(new LinearLayout.LayoutParams(-1, width));
        photo.setTransitionName(PHOTO_TRANSITION);
        bigPhoto = photo;

        // При раскрытии фото начинается кругом, и скругление сходит до нуля.
        if (growing) {
            // Cleared at once so later renders, such as paging through history, do not replay the
            // opening animation.
            growing = false;
            // Half the width on a square view gives a full circle, matching the round small photo.
            float maxRadius = width / 2f;
            // A one-element array lets the animator's listener change the radius the outline
            // provider reads.
            final float[] radius = {maxRadius};
            photo.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius[0]);
                }
            });
            photo.setClipToOutline(true);
            android.animation.ValueAnimator open =
                    android.animation.ValueAnimator.ofFloat(maxRadius, 0f);
            open.setDuration(PHOTO_MS);
            open.setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f));
            open.addUpdateListener(a -> {
                radius[0] = (float) a.getAnimatedValue();
                photo.invalidateOutline();
            });
            open.start();
        }
        return photo;
    }

    private static final String PHOTO_TRANSITION = "profile_photo";

    /**
     * Both are set by the latest render pass and read by expand and switchPhoto to animate between
     * the two views.
     */
    private View smallPhoto;
    private View bigPhoto;
    /**
     * Selects the archive tab when true and the main feed when false; it is passed to the posts
     * request.
     */
    private boolean archive;
    /**
     * Null means not loaded for the current tab; publications() then shows only the tab switcher.
     */
    private JSONArray posts;
    /** Выбор фото для нового поста задается снаружи. */
    private Runnable pickPost;

    public void setPostPicker(Runnable picker) {
        pickPost = picker;
    }

    private void loadPosts() {
        if (!chats.loggedIn()) return;
        // The tab is captured at request time so the reply can be compared with the tab that is
        // current when it arrives.
        boolean wasArchive = archive;
        chats.posts(chats.myId(), wasArchive, (list, error) -> {
            // Пока ехало, таб переключили: чужой ответ на экране не нужен.
            if (wasArchive != archive) return;
            posts = list != null ? list : new JSONArray();
            if (shown) render();
        });
    }

    private TextView postTab(int label, boolean which) {
        TextView tab = new TextView(getContext());
        tab.setText(label);
        tab.setTextSize(14);
        tab.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tab.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        // Each tab is styled active when the current archive flag equals the flag it selects.
        boolean active = archive == which;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(ui.dp(18));
        // Keeps the accent's colour bits and replaces its alpha byte with 0x33, for example
        // 0xFF2196F3 becomes 0x332196F3, a faint tint of the accent.
        shape.setColor(active ? (ui.accent() & 0x00FFFFFF) | 0x33000000 : 0x00000000);
        tab.setBackground(shape);
        tab.setTextColor(active ? ui.accent()
                : MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface,
                        0xFFFFFFFF));
        // Clicking the active tab does nothing; switching clears posts so the grid disappears
        // until loadPosts answers.
        tab.setOnClickListener(v -> {
            if (archive == which) return;
            archive = which;
            posts = null;
            render();
            loadPosts();
        });
        return tab;
    }

    /** Вкладки «Посты» и «Архив», сетка по три в ряд и кнопка добавления. */
    private void publications() {
        Context context = getContext();

        LinearLayout tabs = new LinearLayout(context);
        tabs.setGravity(Gravity.CENTER);
        tabs.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(ui.dp(22));
        pill.setColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurfaceContainer, 0xFF1E1E22));
        tabs.setBackground(pill);
        tabs.addView(postTab(R.string.posts_tab, false));
        tabs.addView(postTab(R.string.posts_archive, true));
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabsLp.gravity = Gravity.CENTER_HORIZONTAL;
        tabsLp.setMargins(0, ui.dp(12), 0, ui.dp(8));
        box.addView(tabs, tabsLp);

        if (posts == null) return;
        if (posts.length() == 0) {
            LinearLayout empty = ui.column();
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(ui.dp(24), ui.dp(24), ui.dp(24), 0);
            empty.addView(text(context.getString(
                    archive ? R.string.posts_archive_empty : R.string.posts_empty), 20, true));
            TextView sub = text(context.getString(
                    archive ? R.string.posts_archive_empty_sub : R.string.posts_empty_sub),
                    14, false);
            sub.setPadding(0, ui.dp(6), 0, ui.dp(12));
            empty.addView(sub);
            box.addView(empty);
        } else {
            int columns = 3;
            // Three tiles plus 1 dp margins on both sides of each fill the screen: at density 3 on
            // a 1080 px screen, dp(6) is 18, so (1080 - 18) / 3 = 354 px, and 3 × (354 + 6) =
            // 1080.
            int tile = (getResources().getDisplayMetrics().widthPixels
                    - ui.dp(6)) / columns;
            LinearLayout row = null;
            for (int i = 0; i < posts.length(); i++) {
                // A new row starts at every multiple of three, so 7 posts give rows of 3, 3 and 1.
                if (i % columns == 0) {
                    row = new LinearLayout(context);
                    box.addView(row);
                }
                JSONObject post = posts.optJSONObject(i);
                ImageView tileView = new ImageView(context);
                tileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tileView.setBackgroundColor(0xFF222228);
                // Each thumbnail is decoded at the tile size rather than at full resolution.
                chats.picture(post.optString("file"), (file, error) -> {
                    if (file != null) tileView.setImageBitmap(
                            ChatMedia.decode(file, tile));
                });
                tileView.setOnClickListener(v -> openPost(post));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tile, tile);
                lp.setMargins(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1));
                row.addView(tileView, lp);
            }
        }

        // Добавлять можно только в основную ленту.
        if (!archive) {
            MaterialButton add = new MaterialButton(context);
            add.setText(R.string.posts_add);
            add.setIconResource(R.drawable.ic_camera);
            add.setOnClickListener(v -> {
                if (pickPost != null) pickPost.run();
            });
            LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addLp.gravity = Gravity.CENTER_HORIZONTAL;
            addLp.topMargin = ui.dp(12);
            box.addView(add, addLp);
        }
    }

    /** Спрашивает подпись к выбранному фото и загружает пост. */
    public void postPicked(android.net.Uri uri) {
        // Returns without asking for a caption when there is no uri.
        if (uri == null) return;
        Context context = getContext();
        ChatSheet.ask(context, context.getString(R.string.posts_new),
                context.getString(R.string.posts_caption_hint), "",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, text -> {
            Notice.show(getRootView(), context.getString(R.string.posts_uploading));
            // Starts the upload after the caption is entered; on success it switches to the main
            // feed and reloads, and on error it shows the message and leaves the tab unchanged.
            chats.addPost(uri, text, (post, error) -> {
                if (error != null) {
                    ChatSheet.info(context, error);
                    return;
                }
                // Новый пост показываем в основной ленте, а не в архиве.
                archive = false;
                loadPosts();
            });
        });
    }

    /** Полноэкранный просмотр поста с архивированием и удалением. */
    private void openPost(JSONObject post) {
        Context context = getContext();
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout page = ui.column();
        page.setBackgroundColor(0xFF000000);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        chats.picture(post.optString("file"), (file, error) -> {
            if (file != null) image.setImageBitmap(
                    ChatMedia.decode(file, getResources().getDisplayMetrics().widthPixels));
        });
        image.setOnClickListener(v -> dialog.dismiss());
        page.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));

        String caption = post.optString("caption");
        if (!caption.isEmpty()) {
            TextView text = new TextView(context);
            text.setText(caption);
            text.setTextColor(0xFFFFFFFF);
            text.setTextSize(16);
            text.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), 0);
            page.addView(text);
        }
        TextView stamp = new TextView(context);
        stamp.setText(ChatUi.day(context, post.optLong("created")) + " · "
                + ChatUi.clock(context, post.optLong("created")));
        stamp.setTextColor(0x99FFFFFF);
        stamp.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(8));
        page.addView(stamp);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 0, 0, ui.dp(24));
        // The archive button always moves the post to the opposite state from its current archived
        // flag.
        boolean archived = post.optBoolean("archived");
        MaterialButton archive = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        archive.setText(archived ? R.string.posts_unarchive : R.string.posts_to_archive);
        archive.setIconResource(R.drawable.ic_archive);
        // The dialog is closed on any reply; the list is reloaded only on success, otherwise the
        // error is shown.
        archive.setOnClickListener(v -> chats.archivePost(post.optLong("id"), !archived,
                (p, error) -> {
            dialog.dismiss();
            if (error != null) ChatSheet.info(context, error);
            else loadPosts();
        }));
        buttons.addView(archive);
        MaterialButton delete = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        delete.setText(R.string.chat_delete);
        delete.setTextColor(0xFFEF5350);
        // Deletion runs only after the confirmation sheet is accepted, and it then closes the
        // viewer and reloads like archiving.
        delete.setOnClickListener(v -> ChatSheet.confirm(context, null,
                context.getString(R.string.posts_delete_confirm), context.getString(R.string.chat_delete),
                true, () -> chats.deletePost(post.optLong("id"), (p, error) -> {
            dialog.dismiss();
            if (error != null) ChatSheet.info(context, error);
            else loadPosts();
        })));
        LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deleteLp.setMarginStart(ui.dp(12));
        buttons.addView(delete, deleteLp);
        page.addView(buttons);

        dialog.setContentView(page);
        dialog.show();
    }

    /**
     * Shared by the page transition, the corner-radius animation and the fly-in, so all three
     * finish together.
     */
    private static final long PHOTO_MS = 320;

    /**
     * Zero width with weight 1 makes the three action tiles share the row equally at a fixed
     * height of 45 dp.
     */
    private LinearLayout.LayoutParams tileLp() {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, ui.dp(45), 1);
        lp.setMargins(ui.dp(4), 0, ui.dp(4), 0);
        return lp;
    }

    private LinearLayout tile(int iconRes, int labelRes, Runnable action) {
        Context context = getContext();
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(ui.dp(4), ui.dp(3), ui.dp(4), ui.dp(2));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(ui.dp(14));
        shape.setColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurfaceContainer, 0xFF1E1E22));
        cell.setBackground(new android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), shape, null));
        cell.setOnClickListener(v -> action.run());

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        cell.addView(icon, new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));

        TextView label = new TextView(context);
        label.setText(labelRes);
        label.setTextSize(11);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        label.setPadding(0, ui.dp(1), 0, 0);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(label, new LinearLayout.LayoutParams(-1, -2));
        return cell;
    }

    /**
     * The link is built by link() from the username and put on the clipboard as plain text.
     */
    private void copyLink(String username) {
        Context context = getContext();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // The clipboard service can be null; the copied notice is shown in either case.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Chatapp", link(username)));
        Notice.show(getRootView(), context.getString(R.string.profile_link_copied));
    }

    private void showQr(String username) {
        QrSheet.show(getContext(), username);
    }

    /** Удаляет показанное сейчас фото после подтверждения. */
    private void deleteShownPhoto() {
        // This local variable shadows the field named shown, which is why the callback reads
        // visibility as ProfilePage.this.shown.
        JSONObject shown = history.optJSONObject(photoIndex);
        if (shown == null) return;
        Context context = getContext();
        ChatSheet.confirm(context, null,
                context.getString(R.string.profile_delete_photo_confirm),
                context.getString(R.string.chat_delete), true, () ->
                chats.deleteAvatar(shown.optString("file"), (result, error) -> {
                    if (error != null) {
                        ChatSheet.info(context, error);
                        return;
                    }
                    // Стерли последнее — сворачиваемся в простой профиль.
                    if (history.length() <= 1) {
                        expanded = false;
                        if (ProfilePage.this.shown) render();
                    }
                    // Steps back one place, for example from 2 to 1; loadHistory then clamps the
                    // index again to the new list length.
                    photoIndex = Math.max(0, photoIndex - 1);
                    loadHistory();
                }));
    }

    /**
     * Before setHost is called, the tiles and login button that open sections do nothing.
     */
    private void openSection(int navId) {
        if (host != null) host.openSection(navId);
    }

    /**
     * Helper for centred labels: bold for titles, normal weight at 65% opacity for secondary text.
     */
    private TextView text(String value, float sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) {
            view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        } else {
            view.setAlpha(0.65f);
        }
        return view;
    }

    /** Разворачивает или сворачивает фото; без истории фото сразу открывает выбор фото. */
    private void expand(boolean open) {
        // Asking for the state already shown does nothing, which also stops a second pull from
        // restarting an animation.
        if (open == expanded) return;
        if (open && history.length() == 0) {
            ChatProfileActivity.open(getContext(), ChatProfileActivity.PHOTO);
            return;
        }
        // Сворачивание: сначала большое фото сжимается к месту маленького, затем переключение.
        if (!open && bigPhoto != null && bigPhoto.isAttachedToWindow()) {
            View photo = bigPhoto;
            // Scale that shrinks the big photo to the small photo's 112 dp: at density 3 on a 1080
            // px wide photo, 336 / 1080 ≈ 0.31; max(1, …) avoids division by zero before layout.
            float fit = (float) ui.dp(112) / Math.max(1, photo.getWidth());
            photo.setPivotX(photo.getWidth() / 2f);
            photo.setPivotY(0f);
            // The view is rebuilt only in the end action, so the shrink plays on the old view
            // before render() removes it.
            photo.animate().scaleX(fit).scaleY(fit)
                    .translationY(ui.dp(52))
                    .alpha(0.4f).setDuration(160)
                    .setInterpolator(new android.view.animation.AccelerateInterpolator(1.4f))
                    .withEndAction(() -> switchPhoto(false))
                    .start();
            // Returning here delays the switch; if the big photo is not attached, the switch
            // happens at once below.
            return;
        }
        switchPhoto(open);
    }

    /**
     * Переключает вид с переходом {@link ChangeBounds} и {@link Fade} по странице; само фото из
     * перехода исключено и при раскрытии вылетает из границ маленького отдельной анимацией.
     */
    private void switchPhoto(boolean open) {
        // The small photo's bounds are read before render() removes it; once it is gone they
        // cannot be measured.
        Rect from = null;
        if (open && smallPhoto != null && smallPhoto.isAttachedToWindow()) {
            from = new Rect();
            smallPhoto.getGlobalVisibleRect(from);
        }

        // These three must be set before render(): it chooses the big photo from expanded, shows
        // history[photoIndex] (reset to the first photo), and plays the radius animation once when
        // growing is set.
        expanded = open;
        photoIndex = 0;
        growing = open;

        TransitionSet transition = new TransitionSet()
                .addTransition(new ChangeBounds())
                .addTransition(new Fade())
                .setOrdering(TransitionSet.ORDERING_TOGETHER);
        // The photo is excluded by its transition name so ChangeBounds and Fade do not animate it
        // as well as the separate scale animation.
        transition.excludeTarget(PHOTO_TRANSITION, true);
        transition.setDuration(PHOTO_MS);
        transition.setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f));
        // Must come before render() so the transition records the layout before the change and
        // animates to the rebuilt one.
        TransitionManager.beginDelayedTransition(this, transition);
        render();

        if (open && from != null && bigPhoto != null) {
            View photo = bigPhoto;
            photo.setAlpha(0f);                    // прячем до первого кадра анимации
            final Rect start = from;
            // Posting waits for the new view's layout, so its width and on-screen bounds are real
            // when the start transform is computed.
            photo.post(() -> {
                Rect to = new Rect();
                photo.getGlobalVisibleRect(to);
                // The start scale makes it as wide as the small photo: 336 px of 1080 px gives
                // about 0.31, and with the pivot at the top-left it then covers the small photo's
                // area.
                float scale = (float) start.width() / Math.max(1, photo.getWidth());
                // Верхний левый угол View ставится на угол маленького фото.
                photo.setPivotX(0f);
                photo.setPivotY(0f);
                photo.setScaleX(scale);
                photo.setScaleY(scale);
                // The offsets move the scaled photo onto the small photo's on-screen corner;
                // animating them to zero carries it to its place.
                photo.setTranslationX(start.left - to.left);
                photo.setTranslationY(start.top - to.top);
                photo.setAlpha(1f);
                photo.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                        .setDuration(PHOTO_MS)
                        .setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f))
                        .start();
            });
        }
    }

    /**
     * Жест от верха страницы: потянуть вниз — развернуть фото, вверх — свернуть.
     */
    private final class PullScroll extends android.widget.ScrollView {

        private float startY;
        private boolean armed;

        PullScroll(Context context) {
            super(context);
            // With overscroll off, the pull gesture is the only feedback for dragging past the
            // top.
            setOverScrollMode(android.widget.ScrollView.OVER_SCROLL_NEVER);
        }

        @Override
        public boolean dispatchTouchEvent(android.view.MotionEvent event) {
            // The gesture is read in dispatchTouchEvent so it is seen even when child views handle
            // the touch.
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    startY = event.getY();
                    // Жест срабатывает, только если страница прокручена к самому верху.
                    armed = getScrollY() == 0;
                    break;
                case android.view.MotionEvent.ACTION_MOVE:
                    float dy = event.getY() - startY;
                    // Pulling down more than 90 dp expands and pushing up more than 60 dp
                    // collapses; clearing armed makes one gesture toggle at most once.
                    if (armed && !expanded && dy > ui.dp(90)) {
                        armed = false;
                        expand(true);
                    } else if (armed && expanded && dy < -ui.dp(60)) {
                        armed = false;
                        expand(false);
                    }
                    break;
                default:
                    break;
            }
            // Every event still reaches the normal scroll handling, so the gesture sits alongside
            // ordinary scrolling.
            return super.dispatchTouchEvent(event);
        }
    }
}
