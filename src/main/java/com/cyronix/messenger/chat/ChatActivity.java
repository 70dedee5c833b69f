/*
 * Shows one conversation, in a mode for the full chat or a mode listing only its pinned messages.
 * The screen has a message list under translucent top and bottom panels, a composer with
 * attachments, voice recording and stickers, in-chat search and a pinned-message bar. Messages
 * come from the shared Chats store as JSON objects and are copied into shown, oldest first.
 * Adapter.rebuild turns shown into rows with day labels, and MessageHolder rebuilds each bubble
 * from scratch on every bind. Between onStart and onStop the activity is a Chats listener and
 * reloads, refreshes the header or reapplies permissions on each callback. Recording, decoding and
 * file work run on the RECORD and DECODE executors and report back through the main-thread
 * handler, while stageChanged keeps list padding and edge shading matched to the panel heights.
 */
package com.cyronix.messenger.chat;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;
import com.cyronix.messenger.util.Views;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Chats.Listener so the store can push message, typing, user, progress, send-error and
 * account events. Every callback that carries a chat id compares it with chatId first, because the
 * listener receives events for all chats.
 */
public class ChatActivity extends BaseActivity implements Chats.Listener {

    /**
     * Intent extra holding the chat id as a long. onCreate reads it with a default of 0 and
     * finishes at once when Chats has no chat for the id.
     */
    public static final String EXTRA_CHAT = "chat";
    /**
     * Optional message id to open on. 0, the default, means open at the newest message instead of
     * scrolling to a target.
     */
    static final String EXTRA_MESSAGE = "message";
    /**
     * When true the activity lists only the chat's pinned messages: no composer, no server paging,
     * and tapping a bubble reopens the chat at that message.
     */
    static final String EXTRA_PINNED = "pinned";
    /**
     * Size of the initial window of cached messages and of each older page. loadAllPage also uses
     * it as the cap on how many pages one search may chain.
     */
    private static final int PAGE = 60;
    /**
     * Height in dp shared by the header buttons, the search field, the composer capsule and the
     * record hint, so the panels line up.
     */
    private static final int BAR_H = 45;
    private long chatId;
    private JSONObject chat;
    private ChatUi.AvatarView avatar;
    private TextView subtitle;
    private RecyclerView list;
    private Adapter adapter;
    private LinearLayoutManager layout;
    private EditText input;
    private View inputRow;
    private TextView readOnly;
    private View titleBar;
    private FrameLayout downButton;
    private TextView downBadge;
    private View searchBar;
    private View searchNav;
    private EditText searchField;
    private TextView searchCount;
    /**
     * Ids of search hits, newest first, because runSearch walks history from the end. foundAt
     * indexes this list, so stepping +1 moves to an older hit.
     */
    private final List<Long> found = new ArrayList<>();
    /**
     * Position of the current hit in found. It is clamped in stepSearch and reset to 0 when a
     * fresh search cannot keep the previous hit.
     */
    private int foundAt;
    /**
     * True while a loadAllPage chain is running. It stops loadWholeHistory from starting a second
     * chain and makes the search counter read as loading instead of empty.
     */
    private boolean loadingAll;
    private TextView replyTitle;
    private TextView replyText;
    /**
     * Id of the message being answered, or 0. setReply and setEditing each clear the other field,
     * so replyTo and editing are never both set.
     */
    private long replyTo;
    /**
     * Id of the user's own message being edited, or 0. While it is set, send edits that message,
     * the send button never turns into the mic, and onStop does not save the input as a draft.
     */
    private long editing;
    /**
     * Count of messages from other people that arrived while the list was scrolled away from the
     * bottom. It feeds the badge on the down button and is zeroed once the list is near the end
     * again.
     */
    private int unseenBelow;
    /**
     * Id of the voice message whose player is active. stopPlaying resets it to 0. The voice rows
     * compare against it to choose the play or pause icon and to advance their waves.
     */
    private long playingMessage;
    private Chats chats;
    /**
     * Theme colours resolved once in onCreate, each with a fallback. They must be set before
     * buildLayout, since pill and the bars read onSurface and accent while being built.
     */
    private int accent;
    private int onSurface;
    private int mine;
    private int theirs;
    private FrameLayout stage;
    private TextView title;
    private LinearLayout topCol;
    private LinearLayout bottomCol;
    private ChatWallpaper wallpaper;
    private Edges edges;
    /**
     * Last top and bottom list padding applied by stageChanged. The -1 start marks the first
     * layout, so that pass sets the padding without shifting the scroll position.
     */
    private int listTop = -1;
    private int listBottom = -1;
    private TextView blockedText;
    private View blockedBar;
    /**
     * System bar insets and keyboard height from the latest window insets. applyInsets splits them
     * between the panels and the sticker panel.
     */
    private int insetTop;
    private int insetBottom;
    private int imeBottom;
    /**
     * Attachments staged for the next message, shown as tiles in attachStrip. addDraftAttachment
     * caps them at ten, and send copies them before clearing.
     */
    private final JSONArray draftAtts = new JSONArray();

    /**
     * Starts disabled and is enabled only while search is open, so Back closes the search rather
     * than the activity.
     */
    private final OnBackPressedCallback closeSearchOnBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            closeSearch();
        }
    };

    // Раз в 30 секунд обновляем сведения об участниках чата.
    private final Runnable refreshPeople = new Runnable() {
        // Runs on the main handler. onStart posts the first run and onStop removes it, so member
        // data is refreshed only while the screen is visible.
        @Override
        public void run() {
            List<Long> ids = new ArrayList<>();
            JSONArray members = chat.optJSONArray("members");
            // Only the first 50 members are refreshed per tick. A chat with no members array sends
            // an empty id list.
            for (int i = 0; members != null && i < members.length() && i < 50; i++) {
                ids.add(members.optJSONObject(i).optLong("id"));
            }
            chats.refreshUsers(ids);
            // The runnable reposts itself every 30 seconds. Without the removeCallbacks in onStop
            // it would keep polling after the screen is hidden.
            main.postDelayed(this, 30000);
        }
    };

    /**
     * The top column always takes the status-bar inset. The bottom column takes the navigation-bar
     * inset only when neither the keyboard nor the sticker panel is up, because the root's ime
     * padding already lifts everything above the keyboard, and the sticker panel sits below
     * bottomCol and takes that inset itself. Example: insetBottom 48 and stickers showing gives
     * bottomCol 0 and stickerPanel 48.
     */
    private void applyInsets() {
        if (topCol != null) {
            topCol.setPadding(0, insetTop, 0, 0);
            boolean stickers = stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE;
            bottomCol.setPadding(0, 0, 0, imeBottom > 0 || stickers ? 0 : insetBottom);
            if (stickerPanel != null) {
                stickerPanel.setPadding(0, 0, 0, imeBottom > 0 ? 0 : insetBottom);
            }
        }
    }

    /**
     * Runs after each layout of the stage. It pads the list by the panel heights so messages
     * scroll beneath the translucent panels while the first and last rows can still clear them.
     * Example: a 150 px top column gives top = 150 + dp(4).
     */
    private void stageChanged() {
        int top = topCol.getHeight() + dp(4);
        int bottom = bottomCol.getHeight() + dp(6);
        if (top != listTop || bottom != listBottom) {
            // Taken before the padding changes: true when the last visible row is within two of
            // the end, meaning the user is reading the newest messages.
            boolean pinned = adapter != null && layout.findLastVisibleItemPosition()
                    >= adapter.getItemCount() - 2;
            // Growth of the bottom padding. Example: the reply bar appears and adds 60 px, so
            // shift is 60 and the list scrolls by 60 to keep the same messages above the composer.
            // On the first pass listBottom is -1 and no shift is applied.
            int shift = listBottom < 0 ? 0 : bottom - listBottom;
            listTop = top;
            listBottom = bottom;
            list.setPadding(dp(6), top, dp(6), bottom);
            if (pinned && adapter != null) {
                // Posted because the new padding only takes effect after the next layout pass, and
                // scrolling before it would stop short of the true end.
                list.post(() -> list.scrollToPosition(Math.max(0, adapter.getItemCount() - 1)));
            } else if (shift != 0) {
                list.scrollBy(0, shift);
            }
            // The down button sits 6 dp above the bottom panels. Its margin follows every padding
            // change so it never hides under the composer.
            if (downButton != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) downButton.getLayoutParams();
                params.bottomMargin = bottom + dp(6);
                downButton.setLayoutParams(params);
            }
        }
        // Finds the lowest visible edge among the top bars, in stage coordinates, where the top
        // shading should end. Bars that are gone or not yet measured are skipped, and -1 means
        // nothing is showing.
        View[] tops = {titleBar, searchBar, pinBar};
        int shadeTop = -1;
        for (View bar : tops) {
            if (bar != null && bar.getVisibility() == View.VISIBLE && bar.getHeight() > 0) {
                shadeTop = Math.max(shadeTop, topCol.getTop() + pieceEdge(bar, false));
            }
        }
        // Mirror of the top pass for the bottom bars. It keeps the highest top edge, so the
        // shading starts where the first visible bottom panel begins.
        View[] bottoms = {inputRow, searchNav, readOnly, blockedBar};
        int shadeBottom = -1;
        for (View bar : bottoms) {
            if (bar != null && bar.getVisibility() == View.VISIBLE && bar.getHeight() > 0) {
                int edge = bottomCol.getTop() + pieceEdge(bar, true);
                // -1 is the "none yet" marker, so the first visible bar's edge is taken as it is
                // and later bars can only move the edge up.
                shadeBottom = shadeBottom < 0 ? edge : Math.min(shadeBottom, edge);
            }
        }
        // Edges only redraws when a value changes. A -1 on either side leaves that side unshaded.
        edges.set(shadeTop, shadeBottom);
    }

    /**
     * Returns an edge relative to the bar's parent column. For wrapping LinearLayouts such as
     * inputRow or searchNav it uses the first child, the visible capsule, rather than the bar's
     * padded bounds. Example: inputRow at top 10 with its capsule at 4 inside gives 14. pinBar and
     * blockedBar always use their own bounds.
     */
    private int pieceEdge(View bar, boolean top) {
        if (bar instanceof LinearLayout && bar != pinBar && bar != blockedBar
                && ((ViewGroup) bar).getChildCount() > 0) {
            View inner = ((ViewGroup) bar).getChildAt(0);
            return bar.getTop() + (top ? inner.getTop() : inner.getBottom());
        }
        return top ? bar.getTop() : bar.getBottom();
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, since Android refuses to
     * start an activity from such a context without it.
     */
    public static void open(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class)
                .putExtra(EXTRA_CHAT, chatId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * CLEAR_TOP without SINGLE_TOP finishes any ChatActivity instance above the target and starts
     * a fresh one, so onCreate runs again and reads the new message extra.
     */
    public static void openAt(Context context, long chatId, long messageId) {
        context.startActivity(new Intent(context, ChatActivity.class)
                .putExtra(EXTRA_CHAT, chatId)
                .putExtra(EXTRA_MESSAGE, messageId)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Starts a second instance on top of the current one in pinned mode. Its reload pulls from
     * chats.pinned instead of the message history.
     */
    static void openPinned(Context context, long chatId) {
        context.startActivity(new Intent(context, ChatActivity.class)
                .putExtra(EXTRA_CHAT, chatId)
                .putExtra(EXTRA_PINNED, true));
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing instance for the chat instead of recreating
     * it. This class does not override onNewIntent, so that instance keeps its scroll position and
     * composer state.
     */
    public static void back(Context context, long chatId) {
        context.startActivity(new Intent(context, ChatActivity.class)
                .putExtra(EXTRA_CHAT, chatId)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. Example: at density 2.75, 45 dp gives
     * 123.75, which rounds to 124.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The order of steps is required. The colours and the group and pinnedMode flags must be set
     * before buildLayout reads them, the draft can only go into input once it exists, and
     * applyRules needs the built views. loadPage fills shown from the local cache before the
     * network reply arrives.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        chats = Chats.get(this);
        chatId = getIntent().getLongExtra(EXTRA_CHAT, 0);
        chat = chats.chat(chatId);
        // Leaves at once when logged out or when the chat is unknown. onStart and onStop then see
        // chat == null and skip registering.
        if (!chats.loggedIn() || chat == null) {
            finish();
            return;
        }
        // A chat is a group only when its kind equals "group". Any other or missing kind is
        // treated as a private chat.
        group = "group".equals(chat.optString("kind"));
        pinnedMode = getIntent().getBooleanExtra(EXTRA_PINNED, false);
        // Each colour attribute has a fallback, used when the theme does not define it.
        accent = MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary, 0xff3f7de0);
        onSurface = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface, 0xff000000);
        mine = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimaryContainer, 0xffd6e4ff);
        theirs = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurfaceContainerHighest, 0xffefefef);

        setContentView(buildLayout());

        // Restores the text saved by onStop and puts the cursor at its end.
        String draft = chats.draft(chatId);
        if (!draft.isEmpty()) {
            input.setText(draft);
            input.setSelection(draft.length());
        }
        applyRules();
        loadPage();
        // Pinned mode fills the list from the pinned set and scrolls to the bottom. It never asks
        // the server for history or marks the chat read.
        if (pinnedMode) {
            reload(true);
            return;
        }
        long openAt = getIntent().getLongExtra(EXTRA_MESSAGE, 0);
        // Whatever the load result, the callback reloads, scrolling to the bottom only when no
        // target message was requested. It then shows the target and marks the chat read, so the
        // read mark follows the freshest data.
        chats.loadMessages(chatId, false, (saw, error) -> {
            reload(openAt == 0);
            if (openAt != 0) {
                showMessage(openAt);
            }
            chats.markRead(chatId);
        });
    }

    /**
     * Ensures the target is in shown and scrolls to it. It counts the cached messages from the
     * target to the newest, and if more than the real messages already shown, refills shown with
     * that many plus 10 for context above the target. Example: the target is 150th from the end
     * and 60 are shown, so shown is refilled with 160 messages plus the pending ones.
     */
    private void showMessage(long target) {
        // Сколько сообщений от нужного до самого нового — столько и показываем.
        int loaded = 0;
        // Long.MAX_VALUE as the bound starts from the newest message. The 5000 cap means a target
        // older than the newest 5000 cached messages is undercounted.
        for (JSONObject m : chats.messages(chatId, Long.MAX_VALUE, 5000)) {
            if (m.optLong("id") >= target) {
                loaded++;
            }
        }
        // shown only ever grows here. When the target is already inside the window, the method
        // just scrolls.
        if (loaded > countReal()) {
            shown.clear();
            shown.addAll(chats.messages(chatId, Long.MAX_VALUE, loaded + 10));
            // Pending messages are reversed before being appended, exactly as reload does, so both
            // paths put unsent rows in the same order below the sent ones.
            List<JSONObject> pending = chats.pending(chatId);
            Collections.reverse(pending);
            shown.addAll(pending);
            adapter.rebuild();
        }
        // Posted so the scroll runs after the rebuilt rows are laid out. scrollTo finds rows by id
        // and does nothing if the target is still not in the list.
        list.post(() -> scrollTo(target));
    }

    /**
     * Builds the whole view tree in code. The root is a vertical column: the stage, which takes
     * all spare height, and then the sticker panel. The stage stacks the list, the shading, both
     * panel columns and the down button in z-order.
     */
    private View buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The wallpaper is the root's background, so it shows through the list and the translucent
        // panels alike.
        wallpaper = new ChatWallpaper(this);
        root.setBackground(wallpaper);

        // Лента лежит под полупрозрачными панелями сверху и снизу.
        stage = new FrameLayout(this);
        topCol = new LinearLayout(this);
        topCol.setOrientation(LinearLayout.VERTICAL);
        bottomCol = new LinearLayout(this);
        bottomCol.setOrientation(LinearLayout.VERTICAL);
        edges = new Edges(this);
        // Any relayout of the stage, including those caused by bars appearing or resizing inside
        // the columns, reruns stageChanged to re-pad the list and move the shading.
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob)
                -> stageChanged());
        // The root's bottom padding equals the keyboard height, so the keyboard shrinks the
        // layout. System bar insets go to the panels through applyInsets instead of to the root.
        // Returning CONSUMED stops child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, all) -> {
            // Клавиатура сдвигает всю вёрстку; системные полосы уходят в отступы панелей.
            androidx.core.graphics.Insets bars = all.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            androidx.core.graphics.Insets ime = all.getInsets(
                    WindowInsetsCompat.Type.ime());
            insetTop = bars.top;
            insetBottom = bars.bottom;
            imeBottom = ime.bottom;
            // Side insets such as a landscape cutout pad the whole root, so the list and the
            // panels both stay clear of them.
            v.setPadding(bars.left, 0, bars.right, ime.bottom);
            applyInsets();
            return WindowInsetsCompat.CONSUMED;
        });
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        ImageButton close = iconButton(R.drawable.ic_arrow_back, R.string.chat_back);
        close.setBackground(pill(true));
        close.setColorFilter(onSurface);
        // Back in the header only finishes this activity. It does not touch the draft, which
        // onStop saves.
        close.setOnClickListener(v -> finish());
        bar.addView(close, new LinearLayout.LayoutParams(dp(BAR_H), dp(BAR_H)));

        LinearLayout who = new LinearLayout(this);
        who.setGravity(Gravity.CENTER_VERTICAL);
        who.setPadding(dp(3), 0, dp(14), 0);
        who.setBackground(pill(false));

        avatar = new ChatUi.AvatarView(this);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(39), dp(39));
        ap.setMarginEnd(dp(8));
        who.addView(avatar, ap);

        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setIncludeFontPadding(false);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        subtitle = new TextView(this);
        subtitle.setTextSize(12);
        subtitle.setSingleLine();
        subtitle.setIncludeFontPadding(false);
        names.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        names.addView(subtitle);
        who.addView(names, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The name pill takes all the width left between the back and menu buttons, with 6 dp gaps
        // on each side.
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, dp(BAR_H), 1);
        wp.setMargins(dp(6), 0, dp(6), 0);
        bar.addView(who, wp);

        ImageButton more = iconButton(R.drawable.ic_more, R.string.chat_menu);
        more.setBackground(pill(true));
        more.setColorFilter(onSurface);
        more.setOnClickListener(v -> chatMenu(v));
        bar.addView(more, new LinearLayout.LayoutParams(dp(BAR_H), dp(BAR_H)));
        // Tapping the name pill opens chat info. Pinned mode removes this listener below.
        who.setOnClickListener(v -> ChatInfoActivity.open(this, chatId));
        titleBar = bar;
        topCol.addView(bar);
        searchBar = buildSearchBar();
        topCol.addView(searchBar);
        // Pinned mode reuses the header but hides the avatar, subtitle and menu. Only the title,
        // which refreshHeader fills with the pinned count, stays.
        if (pinnedMode) {
            // В списке закреплённых заголовок — только счётчик, без аватара и меню.
            avatar.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            who.setOnClickListener(null);
            who.setPadding(dp(16), 0, dp(14), 0);
        }
        // The pin bar sits in topCol under the title and search bars and starts hidden.
        // refreshPins shows it when the chat has pins.
        pinBar = buildPinBar();
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbp.setMargins(dp(8), 0, dp(8), dp(4));
        topCol.addView(pinBar, pbp);
        list = new RecyclerView(this);
        layout = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom, next to the composer,
        // instead of at the top of the screen.
        layout.setStackFromEnd(true);
        list.setLayoutManager(layout);
        // Item animations are off, so full rebuilds and payload-only progress updates redraw rows
        // in place without change animations.
        list.setItemAnimator(null);
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setPadding(dp(6), dp(4), dp(6), dp(8));
        list.setClipToPadding(false);
        // Coming within four rows of the top asks for older messages. loadOlder's own flags keep
        // repeated scroll events from starting overlapping loads.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (layout.findFirstVisibleItemPosition() <= 3) {
                    loadOlder();
                }
                updateDownButton();
            }
        });
        // Children are added in z-order: the list at the bottom, the shading over it, the panel
        // columns over the shading and the down button on top.
        stage.addView(list, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(edges, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(topCol, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        stage.addView(bottomCol, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Кнопка «вниз» со счётчиком новых сообщений.
        downButton = buildDownButton();
        FrameLayout.LayoutParams downLp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.BOTTOM);
        // These margins hold only until the first stageChanged, which resets the bottom margin
        // from the real height of the bottom column.
        downLp.setMargins(0, 0, dp(12), dp(80));
        stage.addView(downButton, downLp);
        // Weight 1 with zero height gives the stage all height the sticker panel does not take.
        root.addView(stage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Нависающая плашка ответа, не сжимающая ленту.
        replyBar = new LinearLayout(this);
        // The same bar serves both reply and edit. setReply and setEditing fill its title and
        // text, and clearReply hides it.
        LinearLayout reply = (LinearLayout) replyBar;
        reply.setGravity(Gravity.CENTER_VERTICAL);
        reply.setPadding(dp(12), dp(6), dp(4), dp(2));
        View stripe = new View(this);
        stripe.setBackgroundColor(accent);
        reply.addView(stripe, new LinearLayout.LayoutParams(dp(3), dp(36)));
        LinearLayout rt = new LinearLayout(this);
        rt.setOrientation(LinearLayout.VERTICAL);
        rt.setPadding(dp(8), 0, 0, 0);
        replyTitle = new TextView(this);
        replyTitle.setTextColor(accent);
        replyTitle.setTypeface(Typeface.DEFAULT_BOLD);
        replyTitle.setTextSize(13);
        replyText = new TextView(this);
        replyText.setSingleLine();
        replyText.setEllipsize(TextUtils.TruncateAt.END);
        replyText.setTextSize(13);
        rt.addView(replyTitle);
        rt.addView(replyText);
        reply.addView(rt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton cancel = iconButton(R.drawable.ic_close, R.string.chat_cancel);
        // Cancel goes through clearReply, which also empties the input when an edit is being
        // cancelled.
        cancel.setOnClickListener(v -> clearReply());
        reply.addView(cancel);
        replyBar.setVisibility(View.GONE);
        reply.setBackground(pill(false));
        LinearLayout.LayoutParams rbp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rbp.setMargins(dp(8), 0, dp(8), 0);
        // The reply bar is first in bottomCol, so it floats above the attachment strip and
        // composer over the list instead of shrinking the list.
        bottomCol.addView(replyBar, rbp);

        inputRow = new LinearLayout(this);
        LinearLayout row = (LinearLayout) inputRow;
        row.setGravity(Gravity.BOTTOM);
        row.setPadding(dp(8), dp(4), dp(6), dp(8));
        LinearLayout capsule = new LinearLayout(this);
        capsule.setGravity(Gravity.BOTTOM);
        capsule.setPadding(0, 0, dp(3), 0);
        GradientDrawable capColor = new GradientDrawable();
        capColor.setCornerRadius(dp(24));
        capColor.setColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurfaceContainerHigh, theirs));
        capsule.setBackground(pill(false));
        // The capsule keeps at least the bar height even while its contents are shorter, such as
        // with the single-line empty input.
        capsule.setMinimumHeight(dp(BAR_H));
        stickerButton = iconButton(R.drawable.ic_sticker, R.string.chat_stickers);
        // Reduced alpha gives the side icons less weight than the send button.
        stickerButton.setAlpha(0.75f);
        stickerButton.setOnClickListener(v -> toggleStickers());
        LinearLayout.LayoutParams stickerParams = new LinearLayout.LayoutParams(dp(42), dp(BAR_H));
        stickerParams.setMarginStart(dp(2));
        capsule.addView(stickerButton, stickerParams);

        // Подсказка записи перекрывает поле ввода внутри капсулы.
        FrameLayout inputStack = new FrameLayout(this);
        input = new EditText(this);
        input.setHint(R.string.chat_message_hint);
        // Multi-line input means Enter inserts a newline. Sending is done only through the send
        // button.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The input grows up to six lines and scrolls inside itself after that, which limits how
        // far the composer can push into the list.
        input.setMaxLines(6);
        input.setMinHeight(dp(BAR_H));
        input.setTextSize(16);
        input.setPadding(dp(2), dp(8), dp(4), dp(8));
        input.setBackground(null);
        inputStack.addView(input, new FrameLayout.LayoutParams(-1, -2));
        recordHint = new TextView(this);
        recordHint.setGravity(Gravity.CENTER_VERTICAL);
        recordHint.setPadding(dp(4), 0, dp(8), 0);
        // recordHint overlays the input at the same height, aligned to the bottom of the stack,
        // and is shown only while recording. It displays the elapsed time, or the cancel hint once
        // the finger slides left.
        recordHint.setTextColor(0xffe53935);
        recordHint.setBackground(capColor.getConstantState().newDrawable().mutate());
        recordHint.setVisibility(View.GONE);
        inputStack.addView(recordHint, new FrameLayout.LayoutParams(
                -1, dp(BAR_H), Gravity.BOTTOM));
        capsule.addView(inputStack, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        attachButton = iconButton(R.drawable.ic_attach, R.string.chat_attach);
        attachButton.setAlpha(0.75f);
        // The attach icon is rotated 45 degrees. It is hidden by the text watcher as soon as text
        // is typed.
        attachButton.setRotation(45f);
        attachButton.setOnClickListener(v -> attachMenu(v));
        capsule.addView(attachButton, new LinearLayout.LayoutParams(dp(40), dp(BAR_H)));
        // The send button starts as the mic. The text watcher and showDraftAttachments switch it
        // between mic and send, and it takes no click listener because onSendTouch handles it.
        sendButton = iconButton(R.drawable.ic_mic, R.string.chat_voice_hold);
        GradientDrawable sendColor = new GradientDrawable();
        sendColor.setShape(GradientDrawable.OVAL);
        sendColor.setColor(SEND_BLUE);
        sendButton.setBackground(sendColor);
        sendButton.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(39), dp(39));
        sp.setMargins(dp(2), dp(3), 0, dp(3));
        capsule.addView(sendButton, sp);
        // The capsule takes the whole row width except the row padding.
        row.addView(capsule, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Horizontal strip of draft attachment tiles above the composer. showDraftAttachments
        // fills it and shows it only when attachments exist.
        attachStrip = new HorizontalScrollView(this);
        attachStrip.setHorizontalScrollBarEnabled(false);
        attachItems = new LinearLayout(this);
        attachItems.setPadding(dp(10), dp(6), dp(10), dp(2));
        attachStrip.addView(attachItems);
        attachStrip.setVisibility(View.GONE);
        // Order in bottomCol, top to bottom: reply bar, attachment strip, search navigation, input
        // row, read-only notice, blocked bar. applyRules and the search methods toggle which are
        // visible.
        bottomCol.addView(attachStrip);
        searchNav = buildSearchNav();
        bottomCol.addView(searchNav);
        bottomCol.addView(row);
        // In the normal chat this notice says writing is not allowed. In pinned mode applyRules
        // turns it into the accent-coloured unpin-all button.
        readOnly = new TextView(this);
        readOnly.setGravity(Gravity.CENTER);
        readOnly.setPadding(dp(16), dp(16), dp(16), dp(16));
        readOnly.setAlpha(0.7f);
        readOnly.setVisibility(View.GONE);
        readOnly.setBackground(pill(false));
        LinearLayout.LayoutParams rop = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rop.setMargins(dp(8), dp(4), dp(8), dp(8));
        bottomCol.addView(readOnly, rop);
        // Собеседник в чёрном списке: вместо строки ввода — кнопка разблокировки.
        LinearLayout blockBar = new LinearLayout(this);
        blockBar.setGravity(Gravity.CENTER);
        blockBar.setPadding(dp(16), dp(10), dp(16), dp(14));
        blockedText = new TextView(this);
        blockedText.setText(R.string.chat_blocked_bar);
        blockedText.setTextColor(0xffe5534b);
        blockedText.setTypeface(Typeface.DEFAULT_BOLD);
        blockedText.setPadding(dp(20), dp(10), dp(20), dp(10));
        blockedText.setBackground(pill(false));
        // Tapping unblocks the peer, and the callback reruns applyRules so the blocked bar gives
        // way to the composer. A failure is told.
        blockedText.setOnClickListener(v -> chats.block(chats.peer(chat), false, (u, s) -> {
            if (s != null) ChatSheet.info(this, s);
            applyRules();
        }));
        blockBar.addView(blockedText);
        blockedBar = blockBar;
        blockBar.setVisibility(View.GONE);
        bottomCol.addView(blockedBar);
        // The sticker panel is a sibling of the stage in the root column, so when shown it pushes
        // the stage up instead of overlaying the list.
        stickerPanel = buildStickerPanel();
        stickerPanel.setVisibility(View.GONE);

        // Callbacks added later are asked first, so the search callback wins over the sticker one.
        // Each is enabled only while its panel is open.
        getOnBackPressedDispatcher().addCallback(this, closeStickers);
        getOnBackPressedDispatcher().addCallback(this, closeSearchOnBack);
        root.addView(stickerPanel, new LinearLayout.LayoutParams(-1, dp(290)));

        // Both a tap and gaining focus close the sticker panel, so the keyboard and the panel
        // never show together.
        input.setOnClickListener(v -> hideStickers());
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideStickers();
            }
        });
        // On every change: empty text shows the sticker icon and the attach button (when photos or
        // files are allowed), non-empty text shows the mood icon and hides attach. The send button
        // is the mic only when the text is empty, no edit is open and no attachments are staged.
        input.addTextChangedListener(Views.watcher(s -> {
            boolean empty = s.trim().isEmpty();
            stickerButton.setImageResource(empty ? R.drawable.ic_sticker : R.drawable.ic_mood);
            // The attach button shows only while the text is empty and photos or files are
            // allowed.
            attachButton.setVisibility(!empty || !(mayPhoto || mayFile) ? View.GONE : View.VISIBLE);
            sendButton.setImageResource(empty && editing == 0 && !hasDraftAttachments() ? R.drawable.ic_mic : R.drawable.ic_send_plane);
            sendButton.setContentDescription(getString(empty && editing == 0 ? R.string.chat_voice_hold : R.string.chat_send));
            // A typing signal is sent on each non-empty change, so clearing the field sends none.
            if (!empty) {
                chats.sendTyping(chatId);
            }
        }));
        // A touch listener instead of a click listener, because voice recording needs separate
        // down, move and up events. onSendTouch sends text on release.
        sendButton.setOnTouchListener(this::onSendTouch);
        return root;
    }

    /**
     * Builds the translucent panel background: a near-opaque diagonal gradient from the surface
     * colour, slightly lifted toward onSurface, down to the plain surface, with a faint 1 px
     * stroke and a ripple for presses. Circles are ovals. Other shapes use a 30 dp radius, which
     * fully rounds bars up to 60 dp tall.
     */
    private Drawable pill(boolean circle) {
        int surface = MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurfaceContainerHigh, 0xff22252b);
        // The onSurface colour with full alpha, used as the base for the stroke and ripple tints,
        // which then receive their own low alpha.
        int tint = 0xff000000 | (onSurface & 0x00ffffff);
        // Полупрозрачный градиент поверхности с лёгкой обводкой.
        int top = blend(surface, onSurface, 0.06f);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                0xee000000 | (top & 0x00ffffff), 0xee000000 | (surface & 0x00ffffff)});
        if (circle) {
            fill.setShape(GradientDrawable.OVAL);
        } else {
            fill.setCornerRadius(dp(30));
        }
        // The stroke is never thinner than one pixel, even on low-density screens where dp(1)
        // rounds to 0.
        fill.setStroke(Math.max(1, dp(1)), 0x1f000000 | (tint & 0x00ffffff));
        android.content.res.ColorStateList press =
                android.content.res.ColorStateList.valueOf(0x22000000 | (tint & 0x00ffffff));
        return new android.graphics.drawable.RippleDrawable(press, fill, null);
    }

    /**
     * Mixes two colours channel by channel, ignoring their alpha, and returns an opaque result.
     * Example: red channels 32 and 255 with t 0.06 give 32 × 0.94 + 255 × 0.06 = 45.38, which
     * rounds to 45.
     */
    private static int blend(int a, int b, float t) {
        float k = 1 - t;
        int r = Math.round(((a >> 16) & 255) * k + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * k + ((b >> 8) & 255) * t);
        int bl = Math.round((a & 255) * k + (b & 255) * t);
        return 0xff000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Builds the chat menu in order: the sound toggle, search, chat info, and for groups either
     * delete (for the owner) or leave. Each destructive action asks for confirmation first.
     */
    private void chatMenu(View anchor) {
        ChatSheet sheet = ChatSheet.create(this).at(anchor);
        boolean silent = Chats.muted(chat);
        sheet.item(silent ? R.drawable.ic_volume_on : R.drawable.ic_volume_off,
                getString(silent ? R.string.chat_menu_sound_on : R.string.chat_menu_sound_off),
                () -> {
                    // Unmuting passes 0 and muting passes -1. The header refreshes whether or not
                    // an error came back, so the mute icon matches the store.
                    chats.mute(chatId, silent ? 0 : -1, (v, error) -> {
                        if (error != null) {
                            snackbar(error);
                        }
                        refreshHeader();
                    });
                });
        sheet.divider();
        sheet.item(R.drawable.ic_search, getString(R.string.chat_search),
                this::openSearch);
        sheet.item(R.drawable.ic_person,
                getString(group ? R.string.chat_menu_group_info : R.string.chat_menu_info),
                () -> ChatInfoActivity.open(this, chatId));
        if (group) {
            // Удалить группу может только владелец, остальные — выйти из неё.
            JSONArray members = chat.optJSONArray("members");
            boolean owner = false;
            // Members with any other role are offered leave rather than delete.
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject m = members.optJSONObject(i);
                if (m.optLong("id") == chats.myId() && "owner".equals(m.optString("role"))) {
                    owner = true;
                }
            }
            sheet.divider();
            if (owner) {
                sheet.item(R.drawable.ic_delete, getString(R.string.chat_delete_group), true,
                        () -> ChatSheet.confirm(this, getString(R.string.chat_delete_group),
                                getString(R.string.chat_delete_group_confirm),
                                getString(R.string.chat_delete), true,
                                () -> chats.deleteGroup(chatId, (v, error) -> {
                                    if (error != null) {
                                        snackbar(error);
                                        return;
                                    }
                                    // The screen closes only after the server confirms. On an
                                    // error the snackbar shows and the chat stays open.
                                    finish();
                                })));
            } else {
                sheet.item(R.drawable.ic_logout, getString(R.string.chat_leave), true,
                        () -> ChatSheet.confirm(this, null, getString(R.string.chat_leave_confirm),
                                getString(R.string.chat_leave), true,
                                () -> chats.leave(chatId, (v, error) -> {
                                    if (error != null) {
                                        snackbar(error);
                                        return;
                                    }
                                    finish();
                                })));
            }
        }
        sheet.show();
    }

    /**
     * The search bar replaces the title bar while searching. Every change to the text reruns the
     * search, and the keyboard's search action only hides the keyboard.
     */
    private View buildSearchBar() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(6), dp(8), dp(6));
        ImageButton back = iconButton(R.drawable.ic_arrow_back, R.string.chat_back);
        back.setBackground(pill(true));
        back.setColorFilter(onSurface);
        back.setOnClickListener(v -> closeSearch());
        row.addView(back, new LinearLayout.LayoutParams(dp(BAR_H), dp(BAR_H)));
        searchField = new EditText(this);
        searchField.setHint(R.string.chat_search);
        searchField.setSingleLine();
        searchField.setTextSize(16);
        searchField.setPadding(dp(16), 0, dp(12), 0);
        searchField.setBackground(pill(false));
        searchField.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        searchField.addTextChangedListener(Views.watcher(s -> runSearch(false)));
        // Returning true consumes the action, so the IME performs no default action of its own.
        searchField.setOnEditorActionListener((v, a, e) -> {
            hideKeyboard(searchField);
            return true;
        });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, dp(BAR_H), 1);
        fp.setMarginStart(dp(6));
        row.addView(searchField, fp);
        row.setVisibility(View.GONE);
        return row;
    }

    /**
     * The counter and arrows replace the composer in bottomCol during search. The up arrow moves
     * to older hits with +1 because found is ordered newest first.
     */
    private View buildSearchNav() {
        // Счётчик совпадений и стрелки к более старому и более новому.
        LinearLayout pack = new LinearLayout(this);
        pack.setGravity(Gravity.CENTER_VERTICAL);
        pack.setPadding(dp(16), 0, dp(3), 0);
        pack.setBackground(pill(false));
        pack.setMinimumHeight(dp(BAR_H));
        searchCount = new TextView(this);
        searchCount.setTextSize(15);
        searchCount.setTypeface(Typeface.DEFAULT_BOLD);
        pack.addView(searchCount, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton older = iconButton(R.drawable.ic_chevron_up, R.string.chat_search_older);
        older.setColorFilter(onSurface);
        older.setOnClickListener(v -> stepSearch(+1));
        pack.addView(older, new LinearLayout.LayoutParams(dp(BAR_H), dp(BAR_H)));
        ImageButton newer = iconButton(R.drawable.ic_chevron_down, R.string.chat_search_newer);
        newer.setColorFilter(onSurface);
        newer.setOnClickListener(v -> stepSearch(-1));
        pack.addView(newer, new LinearLayout.LayoutParams(dp(BAR_H), dp(BAR_H)));
        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(dp(8), dp(4), dp(8), dp(8));
        bar.addView(pack, new LinearLayout.LayoutParams(-1, dp(BAR_H)));
        bar.setVisibility(View.GONE);
        return bar;
    }

    /**
     * Makes a button with a borderless theme ripple and a 44 dp default size. Most callers replace
     * the size through addView.
     */
    private ImageButton iconButton(int icon, int desc) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(icon);
        b.setContentDescription(getString(desc));
        android.util.TypedValue tv = new android.util.TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        b.setBackgroundResource(tv.resourceId);
        // These layout params are only a default. addView calls that pass their own LinearLayout
        // params override them.
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return b;
    }

    /**
     * Search state lives only in the search bar's visibility. applyRules and refreshPins read it,
     * so it must change before they run.
     */
    private boolean searching() {
        return searchBar != null && searchBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Enters search: hides the title, pin bar, composer, attachments and stickers, and enables
     * Back for closing. It clears the field, which also fires the watcher, searches once at once,
     * then starts paging the whole history so older hits can be found.
     */
    private void openSearch() {
        titleBar.setVisibility(View.GONE);
        pinBar.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        inputRow.setVisibility(View.GONE);
        attachStrip.setVisibility(View.GONE);
        hideStickers();
        searchNav.setVisibility(View.VISIBLE);
        closeSearchOnBack.setEnabled(true);
        searchField.setText("");
        searchField.requestFocus();
        Views.showKeyboard(searchField);
        runSearch(false);
        loadWholeHistory();
    }

    /**
     * Leaves search in a set order. The search bar is hidden before applyRules and refreshPins,
     * because both check searching() to decide whether the composer and pin bar come back.
     */
    private void closeSearch() {
        closeSearchOnBack.setEnabled(false);
        hideKeyboard(searchField);
        searchBar.setVisibility(View.GONE);
        searchNav.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
        found.clear();
        // Zeroing flashId stops the highlight from being redrawn when the highlighted bubble is
        // bound again.
        flashId = 0;
        applyRules();
        // The attachment strip reappears only when attachments are still staged.
        attachStrip.setVisibility(hasDraftAttachments() ? View.VISIBLE : View.GONE);
        refreshPins();
    }

    /**
     * Starts one chain of older-page loads for search. The chain does not start while one is
     * running or once the oldest message has been reached.
     */
    private void loadWholeHistory() {
        if (loadingAll || noMoreOlder) {
            return;
        }
        loadingAll = true;
        loadAllPage(0);
    }

    /**
     * Each callback asks for the next older page while the last one returned messages without
     * error, fewer than PAGE pages have been chained and search is still open. This allows at most
     * 61 requests. After every page, runSearch(true) re-matches while keeping the current hit.
     */
    private void loadAllPage(int depth) {
        chats.loadMessages(chatId, true, (got, error) -> {
            // got may be null, so it is checked before the comparison. Closing search ends the
            // chain at the next callback.
            if (error == null && got != null && got > 0 && depth < PAGE && searching()) {
                loadAllPage(depth + 1);
            } else {
                loadingAll = false;
                // The oldest message is taken as reached only after a clean reply with nothing
                // new. An error leaves noMoreOlder false so a later attempt can retry.
                if (error == null && (got == null || got == 0)) {
                    noMoreOlder = true;
                }
            }
            if (searching()) {
                runSearch(true);
            }
        });
    }

    /**
     * Matches case-insensitively using Locale.ROOT, so the results do not depend on the device
     * language. The id of the current hit is saved before found is cleared, so it can be found
     * again after rematching.
     */
    private void runSearch(boolean keepCurrent) {
        String query = searchField.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        long current = foundAt < found.size() ? found.get(foundAt) : 0;
        found.clear();
        if (query.isEmpty()) {
            // An empty query clears the hits. The counter then shows the loading text while pages
            // are still arriving, and nothing otherwise.
            searchCount.setText(loadingAll ? getString(R.string.chat_search_loading) : "");
            return;
        }
        // Ищем от новых к старым: в тексте и в именах вложений.
        List<JSONObject> history = chats.messages(chatId, Long.MAX_VALUE, 100000);
        // Walks from the newest message to the oldest, so found ends up newest first.
        for (int at = history.size() - 1; at >= 0; at--) {
            JSONObject m = history.get(at);
            // System lines such as pin notices are skipped, so only real messages can match.
            if (m.has("sys")) {
                continue;
            }
            // Attachment names are joined with a space so a query can match a file name as well as
            // the text, without words from the two running together.
            StringBuilder haystack = new StringBuilder(m.optString("text", ""));
            JSONArray atts = m.optJSONArray("atts");
            for (int i = 0; atts != null && i < atts.length(); i++) {
                haystack.append(' ').append(atts.optJSONObject(i).optString("name", ""));
            }
            if (haystack.toString().toLowerCase(java.util.Locale.ROOT).contains(query)) {
                found.add(m.optLong("id"));
            }
        }
        // When keeping the current hit and its id is still among the results, only the counter
        // updates and the view does not jump. Otherwise foundAt falls to 0, the newest hit, and
        // showFound scrolls there.
        int index = keepCurrent && current != 0 ? found.indexOf(current) : -1;
        foundAt = Math.max(0, index);
        if (keepCurrent && index >= 0) {
            showCount();
        } else {
            showFound();
        }
    }

    /**
     * Steps through the hits without wrapping. Example: five hits with foundAt at 4, so +1 stays
     * at 4.
     */
    private void stepSearch(int by) {
        if (found.isEmpty()) {
            return;
        }
        foundAt = Math.max(0, Math.min(found.size() - 1, foundAt + by));
        showFound();
    }

    /**
     * Highlights the current hit and makes sure it is loaded and scrolled to. flashAt marks the
     * start of the highlight, which bind turns into a 1.6 s glow, and notifyDataSetChanged rebinds
     * the visible bubbles so the glow appears.
     */
    private void showFound() {
        showCount();
        if (found.isEmpty()) {
            return;
        }
        flashId = found.get(foundAt);
        flashAt = android.os.SystemClock.uptimeMillis();
        showMessage(flashId);
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts are shown 1-based. With no hits the text is loading while history is still being
     * paged, and the none text afterwards.
     */
    private void showCount() {
        if (found.isEmpty()) {
            searchCount.setText(getString(loadingAll
                    ? R.string.chat_search_loading : R.string.chat_search_none));
        } else {
            searchCount.setText(getString(R.string.chat_search_count, foundAt + 1, found.size()));
        }
    }

    private void hideKeyboard(View anchor) {
        android.view.inputmethod.InputMethodManager imm =
                getSystemService(android.view.inputmethod.InputMethodManager.class);
        // The InputMethodManager may come back null, so the hide is skipped in that case.
        if (imm != null) {
            imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing when onCreate finished early. Otherwise it registers for store events, marks
     * the app in the foreground with this chat open, refreshes the header, reloads without forcing
     * a scroll, marks the chat read and starts the member refresh loop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (chat == null) {
            return; // экран закрывается — подписываться не на что
        }
        chats.addListener(this);
        chats.foreground(true);
        chats.setOpenChat(chatId);
        refreshHeader();
        reload(false);
        chats.markRead(chatId);
        main.post(refreshPeople);
    }

    /**
     * Undoes every registration made in onStart and stops playback. An in-progress recording is
     * stopped with send false, so it is discarded. The draft is saved only when no edit is open,
     * since edit text is not a new message.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (chat == null) {
            return;
        }
        chats.removeListener(this);
        chats.foreground(false);
        chats.setOpenChat(0);
        main.removeCallbacks(refreshPeople);
        stopPlaying();
        stopRecording(false);
        chats.setDraft(chatId, editing == 0 ? input.getText().toString().trim() : "");
    }

    /**
     * Both flags are set in onCreate before buildLayout and never change afterwards.
     */
    private boolean pinnedMode;
    private boolean group;
    /**
     * Re-reads the chat and derives composer visibility from its myPerms object, where every
     * missing permission counts as allowed. The blocked bar, read-only notice and composer exclude
     * each other, and the composer is also hidden during search and in pinned mode.
     */
    private void applyRules() {
        // If the store no longer knows the chat, the last known object is kept, so the checks
        // below never see null.
        chat = chats.chat(chatId) == null ? chat : chats.chat(chatId);
        JSONObject perms = chat.optJSONObject("myPerms");
        // A missing myPerms object allows everything. A present one allows each action unless its
        // flag is false.
        boolean text = perms == null || perms.optBoolean("text", true);
        boolean photo = perms == null || perms.optBoolean("photo", true);
        boolean file = perms == null || perms.optBoolean("file", true);
        boolean voice = perms == null || perms.optBoolean("voice", true);
        boolean stickers = perms == null || perms.optBoolean("sticker", true);
        // В личном чате нельзя писать тому, кого заблокировал. Себе — можно всегда.
        boolean blocked = !group && chats.peer(chat) != chats.myId()
                && chats.blockedByMe(chats.peer(chat));
        // A user who can do anything at all (text, photo, file, voice or sticker) keeps the
        // composer.
        boolean can = text || photo || file || voice || stickers;
        blockedBar.setVisibility(blocked ? View.VISIBLE : View.GONE);
        // The read-only notice shows only when the user is not blocked and has no permission at
        // all, so it never shows together with the blocked bar.
        readOnly.setVisibility(!blocked && !can ? View.VISIBLE : View.GONE);
        readOnly.setText(R.string.chat_cant_write);
        // The composer is hidden while searching, so closeSearch must hide the search bar before
        // calling this method.
        inputRow.setVisibility(blocked || !can || searching() ? View.GONE : View.VISIBLE);
        // Pinned mode overrides everything above: no composer or blocked bar, and the notice
        // becomes unpin-all, shown only when the user may pin. Success closes the list, since
        // nothing is left pinned.
        if (pinnedMode) {
            // В списке закреплённых вместо ввода — «открепить все».
            inputRow.setVisibility(View.GONE);
            blockedBar.setVisibility(View.GONE);
            boolean may = chats.mayPin(chat);
            readOnly.setVisibility(may ? View.VISIBLE : View.GONE);
            readOnly.setText(R.string.chat_unpin_all);
            readOnly.setAlpha(1f);
            readOnly.setTextColor(accent);
            readOnly.setTypeface(Typeface.DEFAULT_BOLD);
            readOnly.setOnClickListener(may ? v -> ChatSheet.confirm(this,
                    getString(R.string.chat_unpin_all),
                    getString(R.string.chat_unpin_all_confirm),
                    getString(R.string.chat_unpin), true,
                    () -> chats.unpinAll(chatId, (x, error) -> {
                if (error != null) {
                    snackbar(error);
                    return;
                }
                finish();
            })) : null);
        }
        // The input is disabled when text is not allowed, and its hint explains why. Voice and
        // attachments can still be allowed.
        input.setEnabled(text);
        input.setHint(text ? R.string.chat_message_hint : R.string.chat_text_forbidden);
        attachButton.setVisibility(photo || file ? View.VISIBLE : View.GONE);
        stickerButton.setVisibility(stickers ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the button's space, so the capsule does not change
        // width.
        sendButton.setVisibility(text || voice ? View.VISIBLE : View.INVISIBLE);
        // These cached flags let the text watcher, attachMenu and onSendTouch avoid re-reading the
        // permissions.
        mayPhoto = photo;
        mayFile = file;
        mayVoice = voice;
        // The sticker panel closes when stickers become forbidden or the peer gets blocked.
        if (!stickers || blocked) {
            hideStickers();
        }
    }

    /**
     * Turns a server refusal into a sheet. Three known codes get their own text and any other code
     * gets the generic not-allowed text.
     */
    @Override
    public void onSendError(long chat, String error) {
        if (chat != chatId) {
            return;
        }
        String text = "group_blocked".equals(error)
                ? getString(R.string.chat_err_group_blocked)
                : "blocked_by".equals(error)
                ? getString(R.string.chat_err_blocked_by)
                : "you_blocked".equals(error)
                ? getString(R.string.chat_err_you_blocked)
                : getString(R.string.chat_err_not_allowed);
        ChatSheet.info(this, text);
    }

    /**
     * Builds the panel with four tabs above a four-column grid. Choosing a tab swaps the grid's
     * adapter and highlights the tab. An empty recent list shows the cat pack while tab 0 stays
     * highlighted, and the first tab shown is the cat pack when there are no recents.
     */
    private View buildStickerPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurfaceContainer, 0xff222226));
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(dp(8), dp(6), dp(8), dp(2));
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        grid.setPadding(dp(6), dp(4), dp(6), dp(8));
        grid.setClipToPadding(false);
        String[] names = {getString(R.string.chat_stickers_recent),
                getString(R.string.chat_pack_cats),
                getString(R.string.chat_pack_clodik),
                getString(R.string.chat_pack_emoji)};
        // Pack keys, parallel to the tab names. Index 0 reads the user's recents, and the other
        // keys go to Stickers.pack.
        String[] packs = {"recent", "cat", "clodik", "emoji"};
        java.util.List<TextView> labels = new java.util.ArrayList<>();
        java.util.function.Consumer<Integer> choose = pack -> {
            java.util.List<String> items = pack == 0 ? Stickers.recent(this) : Stickers.pack(packs[pack]);
            if (pack == 0 && items.isEmpty()) {
                items = Stickers.pack("cat");
            }
            grid.setAdapter(new StickerGrid(items));
            for (int i = 0; i < labels.size(); i++) {
                labels.get(i).setAlpha(i == pack ? 1f : 0.55f);
                labels.get(i).setTypeface(i == pack ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        };
        for (int i = 0; i < 4; i++) {
            TextView tab = new TextView(this);
            tab.setText(names[i]);
            tab.setPadding(dp(14), dp(8), dp(14), dp(8));
            int index = i;
            tab.setOnClickListener(v -> choose.accept(index));
            tabs.addView(tab);
            labels.add(tab);
        }
        panel.addView(tabs);
        panel.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        choose.accept(Stickers.recent(this).isEmpty() ? 1 : 0);
        return panel;
    }

    /**
     * Grid adapter over a fixed list of sticker ids. A new instance is made on every tab switch.
     */
    private final class StickerGrid extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final java.util.List<String> items;

        StickerGrid(java.util.List<String> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            android.widget.ImageView view = new android.widget.ImageView(parent.getContext());
            // Each cell is 84 dp high and fills its grid column, with the sticker fitted inside.
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(84)));
            view.setPadding(dp(6), dp(6), dp(6), dp(6));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            android.util.TypedValue bg = new android.util.TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, bg, true);
            view.setBackgroundResource(bg.resourceId);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String id = items.get(position);
            android.widget.ImageView view = (android.widget.ImageView) holder.itemView;
            view.setImageBitmap(Stickers.bitmap(id));
            // A tap plays a brief shrink-and-restore, records the sticker as recently used, sends
            // it (as a reply when one is open), clears the reply bar and scrolls to the bottom
            // after the send lands in the list.
            view.setOnClickListener(v -> {
                v.animate().scaleX(0.8f).scaleY(0.8f).setDuration(80).withEndAction(()
                        -> v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()).start();
                Stickers.used(ChatActivity.this, id);
                chats.sendSticker(chatId, id, replyTo);
                clearReply();
                list.post(() -> list.scrollToPosition(Math.max(0, adapter.getItemCount() - 1)));
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Toggles between the sticker panel and the keyboard. When opening, the keyboard is hidden
     * first and the panel slides up 120 ms later, so the two never share the screen. The sticker
     * icon becomes a keyboard icon and Back is armed to close the panel.
     */
    private void toggleStickers() {
        if (stickerPanel.getVisibility() == View.VISIBLE) {
            hideStickers();
            Views.showKeyboard(input);
        } else {
            android.view.inputmethod.InputMethodManager imm =
                    getSystemService(android.view.inputmethod.InputMethodManager.class);
            if (imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            // Панель появляется с задержкой, когда клавиатура уже убрана.
            stickerPanel.postDelayed(() -> {
                stickerPanel.setVisibility(View.VISIBLE);
                stickerPanel.setTranslationY(dp(60));
                stickerPanel.setAlpha(0f);
                stickerPanel.animate().translationY(0).alpha(1)
                        .setDuration(180).start();
                stickerButton.setImageResource(R.drawable.ic_keyboard);
                closeStickers.setEnabled(true);
                // Applies the insets again so the bottom column drops its navigation padding,
                // which the panel now takes.
                applyInsets();
            }, 120);
        }
    }

    /**
     * Acts only when the panel is showing. It restores the icon to match the current text, disarms
     * Back and hands the bottom inset back to the composer.
     */
    private void hideStickers() {
        if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            stickerPanel.setVisibility(View.GONE);
            stickerButton.setImageResource(input.getText().toString().trim().isEmpty()
                    ? R.drawable.ic_sticker : R.drawable.ic_mood);
            closeStickers.setEnabled(false);
            applyInsets();
        }
    }

    /**
     * Redraws the header from the store. If the chat is gone the screen closes. Pinned mode shows
     * only the pinned count. Otherwise the title gets a mute mark, the subtitle shows typing,
     * members, the saved hint or last seen, and the avatar is chosen for a group, saved messages
     * or the peer.
     */
    private void refreshHeader() {
        JSONObject latest = chats.chat(chatId);
        if (latest == null) {
            // Чат удалили, пока он открыт.
            finish();
            return;
        }
        chat = latest;
        // The pin bar is refreshed on every header refresh, so pin changes pushed through
        // onMessages show up too.
        refreshPins();
        if (pinnedMode) {
            int count = chats.pinned(chatId).size();
            title.setText(getResources().getQuantityString(R.plurals.chat_pinned_count, count, count));
            return;
        }
        long peer = chats.peer(chat);
        title.setText(chats.title(chat, getString(R.string.chat_saved), getString(R.string.chat_deleted_account)));
        // Заглушённый чат — значок перечёркнутого звука у заголовка.
        if (Chats.muted(chat)) {
            // mutate gives this drawable its own state, so the tint does not change the shared
            // ic_volume_off used elsewhere.
            Drawable s = ContextCompat.getDrawable(this, R.drawable.ic_volume_off).mutate();
            s.setTint((onSurface & 0x00ffffff) | 0x80000000);
            s.setBounds(0, 0, dp(16), dp(16));
            title.setCompoundDrawablesRelative(null, null, s, null);
            title.setCompoundDrawablePadding(dp(6));
        } else {
            title.setCompoundDrawablesRelative(null, null, null, null);
        }
        List<Long> typingIds = chats.typing(chatId);
        if (!typingIds.isEmpty()) {
            // In groups the first typing user's name and a space go before the typing text. An
            // unknown user or a private chat gets no prefix.
            String who = group ? chats.user(typingIds.get(0)) == null ? ""
                    : chats.user(typingIds.get(0)).optString("name") + " " : "";
            subtitle.setText(who + getString(R.string.chat_typing));
            subtitle.setTextColor(accent);
        } else {
            subtitle.setTextColor(onSurface);
            subtitle.setAlpha(0.7f);
            if (group) {
                subtitle.setText(ChatUi.membersLine(this, chats, chat));
            } else if (peer == chats.myId()) {
                subtitle.setText(R.string.chat_saved_hint);
            } else {
                JSONObject peerUser = chats.user(peer);
                subtitle.setText(ChatUi.lastSeen(this, peerUser));
                // A peer marked online gets the accent colour at full opacity. Anyone else keeps
                // the dimmed onSurface text.
                if (peerUser != null && peerUser.optBoolean("online")) {
                    subtitle.setTextColor(accent);
                    subtitle.setAlpha(1f);
                }
            }
        }
        if (group) {
            avatar.set(chatId, chat.optString("title"), chat.optString("avatar", null));
        } else if (peer == chats.myId()) {
            avatar.setSaved();
        } else {
            JSONObject peerUser = chats.user(peer);
            avatar.set(peer, peerUser == null ? "?" : peerUser.optString("name"),
                    peerUser == null ? null : peerUser.optString("avatar", null));
        }
    }

    // Закреплённое — пилюля над лентой. Тап листает по кругу, полоски слева
    // показывают, сколько их и где мы, удержание открывает весь список.
    private View pinBar;
    /**
     * pinIndex -1 stands for "newest pin". Once taps start cycling, it holds the index of the next
     * pin to show.
     */
    private PinMarks pinMarks;
    private TextView pinTitle;
    private TextView pinText;
    private int pinIndex = -1;

    /**
     * The pill under the header. It shows the current pin's preview, with marks for how many pins
     * there are and which one is current. A tap jumps and cycles, a long press or an upward swipe
     * opens the pinned list, and the list button does the same.
     */
    private View buildPinBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), 0, dp(2), 0);
        bar.setMinimumHeight(dp(BAR_H));
        bar.setBackground(pill(false));
        pinMarks = new PinMarks(this);
        bar.addView(pinMarks, new LinearLayout.LayoutParams(dp(3), dp(35)));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(10), 0, dp(6), 0);
        pinTitle = new TextView(this);
        pinTitle.setTextColor(accent);
        pinTitle.setTypeface(Typeface.DEFAULT_BOLD);
        pinTitle.setTextSize(13);
        pinTitle.setIncludeFontPadding(false);
        pinTitle.setSingleLine();
        pinText = new TextView(this);
        pinText.setTextSize(13);
        pinText.setIncludeFontPadding(false);
        pinText.setAlpha(0.75f);
        pinText.setSingleLine();
        pinText.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(pinTitle);
        labels.addView(pinText);
        bar.addView(labels, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton all = iconButton(R.drawable.ic_pin_list, R.string.chat_pinned_all);
        all.setAlpha(0.8f);
        all.setLayoutParams(new LinearLayout.LayoutParams(dp(BAR_H), dp(BAR_H)));
        all.setOnClickListener(v -> openPinned(this, chatId));
        bar.addView(all);
        // Shows the current pin, then moves the index one pin older, wrapping from the first to
        // the last. Example with three pins: taps show pin 2, then 1, then 0, then 2 again.
        bar.setOnClickListener(v -> {
            java.util.List<JSONObject> pins = chats.pinned(chatId);
            if (pins.isEmpty()) {
                return;
            }
            int at = currentPin(pins.size());
            showMessage(pins.get(at).optLong("id"));
            // Следующий тап — выше; с первого возврат к последнему.
            pinIndex = at == 0 ? pins.size() - 1 : at - 1;
            refreshPins();
        });
        // Returning true consumes the long press, so the click does not also fire on release.
        bar.setOnLongClickListener(v -> {
            openPinned(this, chatId);
            return true;
        });
        // Смахивание вверх тоже открывает список закреплённых.
        float[] down = {0};
        // The finger position is recorded on down. A release more than 40 dp higher counts as a
        // swipe up, opens the list and consumes the event. Every other event returns false, so
        // normal taps and long presses still work.
        bar.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                down[0] = e.getRawY();
            } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP
                    && down[0] - e.getRawY() > dp(40)) {
                openPinned(this, chatId);
                v.setPressed(false);
                return true;
            }
            return false;
        });
        bar.setVisibility(View.GONE);
        return bar;
    }

    /**
     * Clamps a stale index to the newest pin. Example: pinIndex 5 with three pins gives 2, and
     * pinIndex -1 also gives 2.
     */
    private int currentPin(int count) {
        return pinIndex < 0 || pinIndex >= count ? count - 1 : pinIndex;
    }

    /**
     * Hidden when there are no pins, in pinned mode and during search. Hiding it resets the cycle.
     * Otherwise it shows the current pin's number (only when there are several), its preview and
     * the position marks.
     */
    private void refreshPins() {
        if (pinBar == null) {
            return;
        }
        // В списке закреплённых и в поиске пилюля не нужна.
        java.util.List<JSONObject> pins = pinnedMode || searching() ? new java.util.ArrayList<>()
                : chats.pinned(chatId);
        if (pins.isEmpty()) {
            pinBar.setVisibility(View.GONE);
            pinIndex = -1;
            return;
        }
        int at = currentPin(pins.size());
        pinTitle.setText(pins.size() > 1
                ? getString(R.string.chat_pinned_n, at + 1)
                : getString(R.string.chat_pinned));
        pinText.setText(ChatNotifier.preview(this, pins.get(at)));
        pinMarks.set(pins.size(), at, accent);
        pinBar.setVisibility(View.VISIBLE);
    }

    /**
     * The messages behind the list, oldest first: the sent ones, then the unsent ones.
     * Adapter.rebuild derives its rows from this list.
     */
    private final List<JSONObject> shown = new ArrayList<>();
    /**
     * A found message glows for this long after flashAt. bind keeps it fully bright for the first
     * 600 ms and fades it over the rest.
     */
    private static final long FLASH_MS = 1600;
    private static final int SEND_BLUE = 0xff3a9be9;
    /**
     * flashId names the highlighted message and flashAt is the uptime when the highlight started.
     * Both are set in showFound.
     */
    private long flashId;
    private long flashAt;
    /**
     * Ids of pinned messages, rebuilt on every rebuild, so bind can add a pin mark to the
     * timestamp without asking the store for each row.
     */
    private final Set<Long> pinnedIds = new HashSet<>();

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Takes the newest PAGE cached messages without building rows; the next reload does that. It
     * also clears the end-of-history flag so scrolling up may fetch again.
     */
    private void loadPage() {
        if (pinnedMode) {
            return;
        }
        shown.clear();
        shown.addAll(chats.messages(chatId, Long.MAX_VALUE, PAGE));
        noMoreOlder = false;
    }

    /**
     * Refills shown and rebuilds the rows. In pinned mode the list is just the pinned set, and the
     * screen closes when that set is empty. In normal mode the window keeps its size so loaded
     * older pages stay, and new arrivals while the user is reading higher up are added to the
     * down-button badge.
     */
    private void reload(boolean toBottom) {
        if (pinnedMode) {
            shown.clear();
            shown.addAll(chats.pinned(chatId));
            // Всё открепили — показывать нечего.
            if (shown.isEmpty()) {
                finish();
                return;
            }
            adapter.rebuild();
            refreshHeader(); // счётчик в заголовке
            if (toBottom) {
                list.scrollToPosition(Math.max(0, adapter.getItemCount() - 1));
            }
            return;
        }
        // Taken before shown changes, because the old item positions mean nothing after the
        // rebuild.
        boolean pinned = layout.findLastVisibleItemPosition() >= adapter.getItemCount() - 2;
        // The window never shrinks below the number of real messages shown. Example: after
        // scrolling back through 180 messages, a reload still takes 180, not PAGE.
        int count = Math.max(PAGE, countReal());
        // The newest id shown before the refill. Any later id from someone else counts as unseen.
        long last = 0;
        for (JSONObject message : shown) {
            last = Math.max(last, message.optLong("id"));
        }
        shown.clear();
        shown.addAll(chats.messages(chatId, Long.MAX_VALUE, count));
        List<JSONObject> pending = chats.pending(chatId);
        Collections.reverse(pending);
        shown.addAll(pending);
        adapter.rebuild();
        // The list follows to the bottom when asked to or when the user was already at the bottom.
        // Otherwise each new message from someone else adds to unseenBelow. Unsent rows have
        // non-positive ids, so they are never counted.
        if (toBottom || pinned) {
            list.scrollToPosition(Math.max(0, adapter.getItemCount() - 1));
        } else if (last > 0) {
            for (JSONObject m : shown) {
                if (m.optLong("id") > last && m.optLong("sender") != chats.myId()) {
                    unseenBelow++;
                }
            }
        }
        // Posted so the button reads the visible positions after the rebuilt list lays out.
        list.post(this::updateDownButton);
    }

    /**
     * The button counts as needed when the last visible row is more than two rows short of the
     * end. Example: with 100 rows, a last visible row of 96 shows it and 97 hides it. Coming close
     * to the end also zeroes the unseen count, and the badge caps at 99+.
     */
    private void updateDownButton() {
        if (downButton == null || adapter == null) {
            return;
        }
        boolean far = adapter.getItemCount() > 0
                && layout.findLastVisibleItemPosition() < adapter.getItemCount() - 3;
        if (!far) {
            unseenBelow = 0;
        }
        downBadge.setText(unseenBelow > 99 ? "99+" : String.valueOf(unseenBelow));
        downBadge.setVisibility(unseenBelow > 0 ? View.VISIBLE : View.GONE);
        // Compares the wanted state with the current one, counting a button that is still fading
        // out as hidden. It animates only when the two differ.
        if (far == (downButton.getVisibility() == View.VISIBLE && downButton.getAlpha() > 0.5f)) {
            return;
        }
        // Cancelling first stops a running hide from finishing with GONE after a show has begun.
        downButton.animate().cancel();
        if (far) {
            downButton.setVisibility(View.VISIBLE);
            downButton.setAlpha(0f);
            downButton.setScaleX(0.6f);
            downButton.setScaleY(0.6f);
            downButton.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160).start();
        } else {
            downButton.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).setDuration(140)
                    .withEndAction(() -> downButton.setVisibility(View.GONE)).start();
        }
    }

    /**
     * A 48 dp frame holding the 44 dp round button, with the unseen-count badge centred at its top
     * edge. The whole frame starts hidden.
     */
    private FrameLayout buildDownButton() {
        FrameLayout wrap = new FrameLayout(this);
        wrap.setClipChildren(false);
        wrap.setClipToPadding(false);
        ImageButton button = new ImageButton(this);
        button.setImageResource(R.drawable.ic_chevron_down);
        button.setImageTintList(android.content.res.ColorStateList.valueOf(onSurface));
        button.setBackground(pill(true));
        button.setElevation(dp(3));
        button.setContentDescription(getString(R.string.chat_scroll_down));
        button.setOnClickListener(v -> scrollDown());
        wrap.addView(button, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        downBadge = new TextView(this);
        downBadge.setTextColor(Color.WHITE);
        downBadge.setTextSize(11);
        downBadge.setTypeface(Typeface.DEFAULT_BOLD);
        downBadge.setGravity(Gravity.CENTER);
        downBadge.setMinWidth(dp(20));
        downBadge.setPadding(dp(5), 0, dp(5), 0);
        GradientDrawable dot = new GradientDrawable();
        dot.setCornerRadius(dp(10));
        dot.setColor(accent);
        downBadge.setBackground(dot);
        downBadge.setElevation(dp(4));
        downBadge.setVisibility(View.GONE);
        wrap.addView(downBadge, new FrameLayout.LayoutParams(-2, dp(20), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        wrap.setVisibility(View.GONE);
        return wrap;
    }

    /**
     * From more than 20 rows away it first jumps to 12 rows above the end, so the smooth scroll
     * covers only a short distance. Example: last row 200 and visible up to 150 gives a jump to
     * 188, then a smooth scroll to 200. The badge is cleared at once.
     */
    private void scrollDown() {
        if (adapter == null) {
            return;
        }
        int last = Math.max(0, adapter.getItemCount() - 1);
        if (last - layout.findLastVisibleItemPosition() > 20) {
            // Издалека — сначала прыжок поближе, потом плавная прокрутка.
            list.scrollToPosition(Math.max(0, last - 12));
        }
        list.post(() -> list.smoothScrollToPosition(last));
        unseenBelow = 0;
    }

    // Сколько показано отправленных сообщений (без ожидающих отправки).
    private int countReal() {
        // Unsent rows have non-positive ids and are not counted, so the count matches what the
        // store can return.
        int count = 0;
        for (JSONObject m : shown) {
            if (m.optLong("id") > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Set once a server fetch for older messages returns nothing, and reset by loadPage. It stops
     * further older loads until then.
     */
    private boolean noMoreOlder;
    /**
     * Guards against overlapping loads. It is cleared in every path of loadOlder, including
     * errors.
     */
    private boolean loadingOlder;

    /**
     * Tries the local cache first, using the oldest sent message as the bound. Only when the cache
     * has nothing does it ask the server, and after the reply it reads the cache again with the
     * same bound. An empty reply marks the end of history, while an error changes nothing, so the
     * next scroll retries.
     */
    private void loadOlder() {
        if (pinnedMode || loadingOlder || noMoreOlder) {
            // В закреплённых все уже перед нами — догружать нечего.
            return;
        }
        loadingOlder = true;
        long oldest = 0;
        // shown is oldest first, so the first positive id is the oldest sent message.
        for (JSONObject m : shown) {
            if (m.optLong("id") > 0) {
                oldest = m.optLong("id");
                break;
            }
        }
        // With no sent message shown (oldest is 0), nothing is read from the cache and the server
        // is asked directly.
        List<JSONObject> page = oldest > 0 ? chats.messages(chatId, oldest, PAGE) : new ArrayList<>();
        if (!page.isEmpty()) {
            insertOlder(page);
            loadingOlder = false;
            return;
        }
        // Copied into an effectively final local so the callback can use it.
        long before = oldest;
        chats.loadMessages(chatId, true, (got, error) -> {
            loadingOlder = false;
            if (error != null) {
                return;
            }
            if (got == 0) {
                noMoreOlder = true;
                return;
            }
            List<JSONObject> fetched = before > 0 ? chats.messages(chatId, before, PAGE) : new ArrayList<>();
            if (!fetched.isEmpty()) {
                insertOlder(fetched);
            }
        });
    }

    /**
     * Prepends a page without moving what the user sees. It records the first visible row and its
     * pixel offset, rebuilds, then shifts by the number of rows added, day labels included.
     * Example: row 3 at -20 px with 65 rows added scrolls to row 68 at -20 px.
     */
    private void insertOlder(List<JSONObject> page) {
        int was = adapter.getItemCount();
        int first = layout.findFirstVisibleItemPosition();
        android.view.View anchor = layout.findViewByPosition(first);
        int offset = anchor == null ? 0 : anchor.getTop();
        shown.addAll(0, page);
        adapter.rebuild();
        int added = adapter.getItemCount() - was;
        layout.scrollToPositionWithOffset(first + added, offset);
    }

    /**
     * New or changed messages in this chat: reload while keeping the user's position, refresh the
     * header for pins and typing, and mark the chat read because the user is looking at it.
     */
    @Override
    public void onMessages(long chat) {
        if (chat != chatId) {
            return;
        }
        reload(false);
        refreshHeader();
        chats.markRead(chatId);
    }

    /**
     * The store's chat list changed. If this chat is gone the screen closes; otherwise permissions
     * and block state are applied again.
     */
    @Override
    public void onChatsChanged() {
        // Вышли из группы — этот экран ей больше не принадлежит.
        if (chats.chat(chatId) == null) {
            finish();
            return;
        }
        // Права перечитаны — то, что нельзя, перестаём предлагать.
        applyRules();
        adapter.notifyDataSetChanged(); // read marks of the others turn the ticks double
    }

    @Override
    public void onTyping(long chat) {
        if (chat == chatId) {
            refreshHeader();
        }
    }

    /**
     * User data feeds the header, the block check and the names and avatars in bubbles, so all
     * three are refreshed.
     */
    @Override
    public void onUsersChanged() {
        refreshHeader();
        applyRules(); // мог измениться чёрный список
        adapter.notifyDataSetChanged();
    }

    /**
     * The "progress" payload makes bind skip the full rebuild and run only each row's progress
     * updaters.
     */
    @Override
    public void onProgress(long chat) {
        if (chat == chatId) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "progress");
        }
    }

    @Override
    public void onAccountChanged() {
        if (!chats.loggedIn()) {
            finish();
        }
    }

    /**
     * Default to allowed until the first applyRules, which runs in onCreate before anything can be
     * pressed.
     */
    private boolean mayPhoto = true;
    private boolean mayFile = true;
    private boolean mayVoice = true;

    /**
     * The mode is decided again on every touch event from the current state. Voice mode (empty
     * text, no edit, no attachments) without voice permission swallows the touch. Text mode sends
     * on release. In voice mode, down starts recording, sliding more than 80 dp left of the button
     * marks it cancelled, release sends unless cancelled, and a cancelled gesture discards.
     */
    private boolean onSendTouch(View v, MotionEvent event) {
        boolean empty = input.getText().toString().trim().isEmpty();
        // Пустое поле без вложений и правки — кнопка записывает голосовое.
        boolean voice = empty && editing == 0 && !hasDraftAttachments();
        if (voice && !mayVoice) {
            return true;
        }
        if (!voice) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                send();
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Event x is relative to the button, so -dp(80) means 80 dp to its left. Once set,
                // the cancel flag stays until the next startRecording clears it.
                if (recording && event.getX() < -dp(80)) {
                    recordCancelled = true;
                    recordHint.setText(R.string.chat_recording_cancel);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL, for example when a parent takes over the gesture, always discards. Only
                // a release that was not slid away sends.
                stopRecording(!recordCancelled && event.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
            default:
                return true;
        }
    }

    /**
     * With attachments staged and no edit open, the text goes out as their caption, even if it is
     * empty. Otherwise empty text is ignored, and the text either replaces the edited message's
     * text or goes out as new text, as a reply when one is open. The input is cleared before
     * clearReply, so an ending edit leaves nothing behind.
     */
    private void send() {
        String text = input.getText().toString().trim();
        if (hasDraftAttachments() && editing == 0) {
            JSONArray atts;
            try {
                // A copy made through a JSON round trip, so clearing draftAtts right after cannot
                // touch the array handed to sendMedia.
                atts = new JSONArray(draftAtts.toString());
            } catch (JSONException e) {
                return;
            }
            chats.sendMedia(chatId, text, replyTo, atts);
            clearDraftAttachments();
            input.setText("");
            clearReply();
            list.post(() -> list.scrollToPosition(Math.max(0, adapter.getItemCount() - 1)));
            return;
        }
        if (text.isEmpty()) {
            return;
        }
        if (editing != 0) {
            chats.edit(editing, text);
        } else {
            chats.sendText(chatId, text, replyTo);
        }
        // The input is emptied here for both text and edit sends. The watcher then turns the send
        // button back into the mic.
        input.setText("");
        clearReply();
        list.post(() -> list.scrollToPosition(Math.max(0, adapter.getItemCount() - 1)));
    }

    private HorizontalScrollView attachStrip;
    private LinearLayout attachItems;
    private ImageButton attachButton;
    private ImageButton stickerButton;
    private View stickerPanel;
    /**
     * Enabled only while the sticker panel is visible, so Back hides the panel instead of closing
     * the chat.
     */
    private final OnBackPressedCallback closeStickers = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            hideStickers();
        }
    };

    private ImageButton sendButton;
    private TextView recordHint;

    private View replyBar;
    private MediaPlayer player;
    /**
     * One thread for all recorder work: setup, amplitude reads and stop run strictly in order. A
     * stop requested during a slow prepare therefore runs only after start has finished and set
     * recorder.
     */
    private static final ExecutorService RECORD = Executors.newSingleThreadExecutor();
    /**
     * Set on the RECORD thread only after start succeeds, and taken and cleared by the stop task.
     * It stays null while a recording is still being set up or has failed.
     */
    private volatile MediaRecorder recorder;
    /**
     * Main-thread flag for the recording UI. resetRecordUi clears it before the recorder itself is
     * stopped.
     */
    private boolean recording;
    private boolean recordCancelled;
    private long recordStart;
    /**
     * Amplitude samples appended on the RECORD thread. waveform copies them while holding the
     * list's lock.
     */
    private final java.util.List<Integer> recordWave =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private File recordFile;

    /**
     * Every 100 ms while recording it queues an amplitude read and updates the elapsed time in the
     * hint. Reads made before the recorder is ready are skipped, so a 3 s recording collects a
     * little under 30 samples.
     */
    private final Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            RECORD.execute(() -> {
                MediaRecorder rec = recorder;
                if (rec != null) {
                    try {
                        recordWave.add(rec.getMaxAmplitude());
                    } catch (RuntimeException ignored) {
                    }
                }
            });
            long ms = android.os.SystemClock.uptimeMillis() - recordStart;
            recordHint.setText(getString(R.string.chat_recording, ChatMedia.duration(ms)));
            main.postDelayed(this, 100);
        }
    };

    /**
     * While a player exists, it refreshes every row's progress five times a second. It stops
     * itself once stopPlaying clears the player.
     */
    private final Runnable playTick = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "progress");
                main.postDelayed(this, 200);
            }
        }
    };

    /**
     * The launchers are registered as field initializers, which happens before the activity
     * starts, as the Activity Result API requires. The photo picker allows up to 10 items at a
     * time.
     */
    private final ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest> pickPhotos =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), this::sendPhotos);
    private final ActivityResultLauncher<String[]> pickFile =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::sendFile);
    /**
     * Target of the current camera capture. It is kept so the result callback knows which file to
     * stage.
     */
    private Uri cameraUri;
    private final ActivityResultLauncher<Uri> takePicture =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                if (Boolean.TRUE.equals(success) && cameraUri != null) {
                    sendPhotos(java.util.Collections.singletonList(cameraUri));
                }
            });
    /**
     * The action to run after the media permission request. It runs whatever the user answered,
     * and is cleared first so it runs only once.
     */
    private Runnable afterMediaAccess;
    private final ActivityResultLauncher<String[]> mediaAccess =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                Runnable next = afterMediaAccess;
                afterMediaAccess = null;
                if (next != null) {
                    next.run();
                }
            });
    /**
     * A grant does not start recording, so the user presses the mic again. A refusal shows a
     * snackbar.
     */
    private final ActivityResultLauncher<String> micPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (!granted) {
                    snackbar(getString(R.string.chat_mic_denied));
                }
            });

    /**
     * Opens the attachment sheet with the current photo and file permissions. The host methods
     * route picked media, the file picker, the camera and the system picker to the launchers
     * above.
     */
    private void attachMenu(View anchor) {
        AttachSheet.show(this, mayPhoto, mayFile, new AttachSheet.Host() {
            @Override
            public void picked(java.util.List<android.net.Uri> uris) {
                sendPhotos(uris);
            }

            @Override
            public void pickFile() {
                pickFile.launch(new String[]{"*/*"});
            }

            @Override
            public void takePhoto() {
                try {
                    // The capture goes to a new file under cache/share, shared through the app's
                    // FileProvider. Any failure, such as a missing provider, shows a snackbar
                    // instead of launching the camera.
                    java.io.File dir = new java.io.File(getCacheDir(), "share");
                    dir.mkdirs();
                    java.io.File file = new java.io.File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
                    cameraUri = androidx.core.content.FileProvider.getUriForFile(ChatActivity.this,
                            getPackageName() + ".files", file);
                    takePicture.launch(cameraUri);
                } catch (Exception e) {
                    snackbar(getString(R.string.chat_cant_open));
                }
            }

            @Override
            public void systemPicker() {
                pickPhotos.launch(new androidx.activity.result.PickVisualMediaRequest.Builder()
                        .setMediaType(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                        .build());
            }

            @Override
            public void askMediaAccess(Runnable next) {
                afterMediaAccess = next;
                mediaAccess.launch(AttachSheet.mediaPermissions());
            }
        });
    }

    /**
     * Each picked item is read on DECODE and staged on the main thread when ready. A failing item
     * shows a snackbar without stopping the rest.
     */
    private void sendPhotos(java.util.List<android.net.Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // Разбор файлов — в фоне, вложения появляются в черновике по готовности.
        DECODE.execute(() -> {
            for (android.net.Uri uri : uris) {
                try {
                    JSONObject att = ChatMedia.media(this, uri);
                    main.post(() -> addDraftAttachment(att));
                } catch (Exception e) {
                    main.post(() -> snackbar(getString(R.string.chat_cant_read)));
                }
            }
        });
    }

    /**
     * Same as sendPhotos for a single document. A cancelled picker delivers null, which is
     * ignored.
     */
    private void sendFile(android.net.Uri uri) {
        if (uri == null) {
            return;
        }
        DECODE.execute(() -> {
            try {
                JSONObject att = ChatMedia.file(this, uri);
                main.post(() -> addDraftAttachment(att));
            } catch (Exception e) {
                main.post(() -> snackbar(getString(R.string.chat_cant_read)));
            }
        });
    }

    /**
     * Small white-on-dark rounded label drawn over media tiles, used for GIF tags and video
     * durations.
     */
    private android.widget.TextView mediaBadge(String text) {
        android.widget.TextView badge = new android.widget.TextView(this);
        badge.setText(text);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(11);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(dp(6), dp(1), dp(6), dp(1));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(8));
        drawable.setColor(0x99000000);
        badge.setBackground(drawable);
        return badge;
    }

    private boolean hasDraftAttachments() {
        return draftAtts.length() > 0;
    }

    /**
     * Items beyond the tenth are dropped without notice. Focus returns to the input so a caption
     * can follow.
     */
    private void addDraftAttachment(JSONObject att) {
        // Не больше десяти вложений в одном сообщении.
        if (draftAtts.length() >= 10) {
            return;
        }
        draftAtts.put(att);
        showDraftAttachments();
        input.requestFocus();
    }

    /**
     * Empties the array by removing from the front, then redraws the strip so it hides and the
     * send icon updates.
     */
    private void clearDraftAttachments() {
        while (draftAtts.length() > 0) {
            draftAtts.remove(0);
        }
        showDraftAttachments();
    }

    /**
     * Rebuilds every tile from draftAtts. Each remove button captures its index, which stays
     * correct because the strip is rebuilt after every change. Finally the strip's visibility and
     * the send icon are updated to match the text watcher's rule.
     */
    private void showDraftAttachments() {
        attachItems.removeAllViews();
        for (int i = 0; i < draftAtts.length(); i++) {
            JSONObject att = draftAtts.optJSONObject(i);
            FrameLayout tile = new FrameLayout(this);
            GradientDrawable back = new GradientDrawable();
            back.setCornerRadius(dp(14));
            back.setColor(MaterialColors.getColor(this,
                    com.google.android.material.R.attr.colorSurfaceContainerHigh, 0xff2a2a30));
            tile.setBackground(back);
            tile.setClipToOutline(true);
            String kind = att.optString("kind");
            int width;
            // Any kind other than photo, video or gif gets a 150 dp tile with a file icon and the
            // name, ellipsized in the middle. Visual kinds get a 72 dp square.
            if (!"photo".equals(kind) && !"video".equals(kind) && !"gif".equals(kind)) {
                width = dp(150);
                LinearLayout fileRow = new LinearLayout(this);
                fileRow.setGravity(Gravity.CENTER_VERTICAL);
                fileRow.setPadding(dp(10), 0, dp(24), 0);
                ImageView icon = new ImageView(this);
                icon.setImageResource(R.drawable.ic_file);
                icon.setColorFilter(accent);
                fileRow.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
                TextView name = new TextView(this);
                name.setText(att.optString("name", "file"));
                name.setTextSize(13);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                name.setPadding(dp(6), 0, 0, 0);
                fileRow.addView(name);
                tile.addView(fileRow, new FrameLayout.LayoutParams(-1, -1));
            } else {
                width = dp(72);
                ImageView picture = new ImageView(this);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Videos show their poster and other visual kinds their thumb. Both are used only
                // if they decode.
                Bitmap thumb = ChatMedia.thumbBitmap(att.optString("video".equals(kind) ? "poster" : "thumb", null));
                if (thumb != null) {
                    picture.setImageBitmap(thumb);
                }
                String local = att.optString("local", null);
                // For photos and GIFs with a local file, a sharper image decoded at up to 144 px
                // (twice the tile size) replaces the thumb when ready.
                if (local != null && !"video".equals(kind)) {
                    DECODE.execute(() -> {
                        Bitmap decoded = ChatMedia.decode(new File(local), dp(144));
                        if (decoded != null) {
                            main.post(() -> picture.setImageBitmap(decoded));
                        }
                    });
                }
                tile.addView(picture, new FrameLayout.LayoutParams(-1, -1));
                // Videos get a play mark with their duration and GIFs get a GIF tag. Photos need
                // no badge.
                if (!"photo".equals(kind)) {
                    TextView badge = mediaBadge("video".equals(kind)
                            ? "\u25b6 " + ChatMedia.duration(att.optLong("dur")) : "GIF");
                    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
                    bp.setMargins(dp(4), 0, 0, dp(4));
                    tile.addView(badge, bp);
                }
            }
            ImageButton remove = new ImageButton(this);
            remove.setImageResource(R.drawable.ic_close);
            remove.setColorFilter(Color.WHITE);
            remove.setContentDescription(getString(R.string.chat_cancel));
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0x99000000);
            remove.setBackground(dot);
            remove.setPadding(dp(3), dp(3), dp(3), dp(3));
            remove.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int index = i;
            remove.setOnClickListener(v -> {
                draftAtts.remove(index);
                showDraftAttachments();
            });
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.END);
            rp.setMargins(0, dp(4), dp(4), 0);
            tile.addView(remove, rp);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(width, dp(72));
            tp.setMarginEnd(dp(8));
            attachItems.addView(tile, tp);
        }
        attachStrip.setVisibility(draftAtts.length() > 0 ? View.VISIBLE : View.GONE);
        boolean empty = input.getText().toString().trim().isEmpty();
        sendButton.setImageResource(empty && editing == 0 && !hasDraftAttachments()
                ? R.drawable.ic_mic : R.drawable.ic_send_plane);
    }

    /**
     * Checks the mic permission first. Without it, it asks and returns, so this press records
     * nothing. It then stops any playback, names a fresh cache file, switches the UI into
     * recording at once and prepares the recorder on RECORD.
     */
    private void startRecording() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            micPermission.launch("android.permission.RECORD_AUDIO");
            return;
        }
        // A second down event during a recording is ignored.
        if (recording) {
            return;
        }
        stopPlaying();
        File dir = new File(getCacheDir(), "chat_out");
        dir.mkdirs();
        File file = recordFile = new File(dir, "v_" + System.nanoTime() + ".m4a");
        recording = true;
        recordStart = SystemClock.uptimeMillis();
        recordWave.clear();
        recordCancelled = false;
        recordHint.setVisibility(View.VISIBLE);
        sendButton.setScaleX(1.3f);
        sendButton.setScaleY(1.3f);
        sendButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        main.post(recordTick);
        // Рекордер живёт на отдельном потоке: подготовка может занять время.
        RECORD.execute(() -> {
            // 32 kbps mono AAC at 22.05 kHz in an MPEG-4 container, to keep voice files small.
            MediaRecorder rec = new MediaRecorder();
            try {
                rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                rec.setAudioEncodingBitRate(32000);
                rec.setAudioSamplingRate(22050);
                rec.setAudioChannels(1);
                rec.setOutputFile(file.getPath());
                rec.prepare();
                rec.start();
                // Published only after start succeeds. On any failure the recorder is released and
                // the UI is reset on the main thread.
                recorder = rec;
            } catch (Exception e) {
                rec.release();
                main.post(() -> {
                    resetRecordUi();
                    snackbar(getString(R.string.chat_mic_error));
                });
            }
        });
    }

    /**
     * Returns the composer to normal: clears the flag, stops the ticks, hides the hint and
     * restores the button scale.
     */
    private void resetRecordUi() {
        recording = false;
        main.removeCallbacks(recordTick);
        recordHint.setVisibility(View.GONE);
        sendButton.setScaleX(1f);
        sendButton.setScaleY(1f);
    }

    /**
     * Captures the duration, file and reply target before the UI resets, so later changes cannot
     * affect this recording. On RECORD, the recording is kept only when sending was asked for, a
     * recorder exists and at least 700 ms passed. A discarded file is deleted, with a hint when
     * the user had meant to send.
     */
    private void stopRecording(boolean send) {
        if (!recording) {
            return;
        }
        long duration = SystemClock.uptimeMillis() - recordStart;
        File file = recordFile;
        long reply = replyTo;
        resetRecordUi();
        RECORD.execute(() -> {
            MediaRecorder rec = recorder;
            // Taking and clearing the recorder in one task means only one stop ever handles a
            // given recorder.
            recorder = null;
            // Слишком короткие записи (меньше 0,7 с) не отправляем.
            boolean keep = send && rec != null && duration >= 700;
            if (rec != null) {
                try {
                    // stop throws when nothing usable was recorded, and then the clip is
                    // discarded.
                    rec.stop();
                } catch (RuntimeException e) {
                    keep = false;
                }
                rec.release();
            }
            if (!keep) {
                file.delete();
                if (send) {
                    main.post(() -> snackbar(getString(R.string.chat_voice_hold)));
                }
                return;
            }
            // The waveform is built on RECORD, then the message is sent on the main thread with
            // the reply target captured at release.
            int[] wave = waveform();
            main.post(() -> {
                try {
                    JSONArray atts = new JSONArray().put(ChatMedia.voice(file, duration, wave));
                    chats.sendMedia(chatId, "", reply, atts);
                    clearReply();
                } catch (JSONException ignored) {
                }
            });
        });
    }

    // Сжимает снятые громкости в 48 столбиков высотой 0..31.
    private int[] waveform() {
        // Splits the samples into 48 equal slices, takes each slice's loudest value relative to
        // the overall peak and applies a square root to lift quiet parts. Example: a slice loudest
        // of 5000 with a peak of 20000 gives sqrt(0.25) × 31 = 15.5, which rounds to 16. With no
        // samples every bar is 0.
        List<Integer> samples;
        synchronized (recordWave) {
            samples = new ArrayList<>(recordWave);
        }
        int[] bars = new int[48];
        // The peak starts at 1, so the division below never divides by zero even in silence.
        int peak = 1;
        for (int sample : samples) {
            peak = Math.max(peak, sample);
        }
        for (int bar = 0; bar < 48; bar++) {
            int from = samples.size() * bar / 48;
            // With fewer than 48 samples every slice still covers at least one sample, so
            // neighbouring bars can repeat a value instead of being empty.
            int to = Math.max(from + 1, samples.size() * (bar + 1) / 48);
            int loudest = 0;
            for (int i = from; i < to && i < samples.size(); i++) {
                loudest = Math.max(loudest, samples.get(i));
            }
            bars[bar] = Math.round((float) Math.sqrt((float) loudest / peak) * 31f);
        }
        return bars;
    }

    /**
     * A tap on the message already loaded pauses or resumes it. Any other message is fetched
     * first, and only after the file arrives is the old player released and a new one started.
     * Completion releases it again.
     */
    private void togglePlay(JSONObject message) {
        long id = message.optLong("id");
        if (playingMessage == id && player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            adapter.notifyDataSetChanged();
            return;
        }
        chats.fetch(id, 0, (file, error) -> {
            if (file == null) {
                if (error != null) {
                    snackbar(error);
                }
                return;
            }
            stopPlaying();
            try {
                player = new MediaPlayer();
                player.setDataSource(file.getPath());
                // prepare runs synchronously on the main thread for a local file, and start
                // follows only after it succeeds.
                player.prepare();
                player.setOnCompletionListener(p -> stopPlaying());
                player.start();
                playingMessage = id;
                main.post(playTick);
            } catch (Exception e) {
                stopPlaying();
                snackbar(getString(R.string.chat_cant_play));
            }
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Releases the player, clears the playing id and refreshes all rows so play buttons reset. The
     * adapter check lets it run before the list exists.
     */
    private void stopPlaying() {
        main.removeCallbacks(playTick);
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
        }
        player = null;
        playingMessage = 0;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starting a reply ends any edit. The bar shows the author, or an ellipsis while the user is
     * unknown, and a preview of the message.
     */
    private void setReply(JSONObject message) {
        editing = 0;
        replyTo = message.optLong("id");
        JSONObject author = chats.user(message.optLong("sender"));
        replyTitle.setText(author == null ? "…" : author.optString("name"));
        replyText.setText(ChatNotifier.preview(this, message));
        replyBar.setVisibility(View.VISIBLE);
        Views.showKeyboard(input);
    }

    /**
     * Starting an edit ends any reply and loads the message text into the input with the cursor at
     * its end.
     */
    private void setEditing(JSONObject message) {
        replyTo = 0;
        editing = message.optLong("id");
        replyTitle.setText(R.string.chat_editing);
        replyText.setText(message.optString("text"));
        replyBar.setVisibility(View.VISIBLE);
        input.setText(message.optString("text"));
        input.setSelection(input.getText().length());
        Views.showKeyboard(input);
    }

    /**
     * The input is emptied only when an edit is cancelled, so edited text does not linger as a new
     * message. A cancelled reply keeps what was typed.
     */
    private void clearReply() {
        boolean wasEditing = editing != 0;
        replyTo = 0;
        editing = 0;
        replyBar.setVisibility(View.GONE);
        if (wasEditing) {
            input.setText("");
        }
    }

    /**
     * The user's own messages can always be deleted. In private chats other people's cannot. In
     * groups any role except "member" may, and a user missing from the member list may not.
     */
    private boolean canDelete(JSONObject message) {
        if (message.optLong("sender") == chats.myId()) {
            return true;
        }
        if (!group) {
            return false;
        }
        JSONArray members = chat.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m.optLong("id") == chats.myId()) {
                return !"member".equals(m.optString("role"));
            }
        }
        return false;
    }

    /**
     * Only for someone else's message in a group does this depend on the delete_messages right. In
     * every other case it returns true.
     */
    private boolean canDeleteForAll(JSONObject message) {
        if (message.optLong("sender") != chats.myId() && group) {
            JSONObject rights = chat.optJSONObject("myRights");
            return rights != null && rights.optBoolean("delete_messages");
        }
        return true;
    }

    /**
     * Reactions need the react permission. A haptic tick confirms the tap before the server
     * replies, and errors come back as a snackbar.
     */
    private void react(JSONObject message, String emoji) {
        if (!canReact()) {
            snackbar(getString(R.string.chat_err_not_allowed));
            return;
        }
        performHaptic();
        chats.react(message, emoji, (v, error) -> {
            if (error != null) {
                snackbar(error);
            }
        });
    }

    /**
     * A missing chat or permissions object allows reacting.
     */
    private boolean canReact() {
        JSONObject perms = chat == null ? null : chat.optJSONObject("myPerms");
        return perms == null || perms.optBoolean("react", true);
    }

    private void performHaptic() {
        list.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Lists each user who chose this reaction. The current user appears as "you", unknown users as
     * an ellipsis, and each row opens that user's profile.
     */
    private void whoReacted(String emoji, JSONArray users) {
        ChatSheet sheet = ChatSheet.create(this).title(emoji);
        for (int i = 0; users != null && i < users.length(); i++) {
            long userId = users.optLong(i);
            JSONObject user = chats.user(userId);
            String name = userId == chats.myId() ? getString(R.string.chat_you)
                    : user == null ? "…" : user.optString("name");
            sheet.item(R.drawable.ic_person, name, () -> ChatInfoActivity.openUser(this, userId));
        }
        sheet.show();
    }

    /**
     * Builds the long-press sheet. System lines get nothing. Unsent messages get only retry (when
     * failed) and discard. Sent messages add reactions, the edit time, reply (only while the
     * composer is visible), copy, forward, pin, edit for the user's own plain messages, save or
     * share per attachment, and delete.
     */
    private void messageMenu(JSONObject message, View anchor) {
        long id = message.optLong("id");
        if (message.has("sys")) {
            return;
        }
        ChatSheet sheet = ChatSheet.create(this).at(anchor);
        if (id > 0 && !message.optBoolean("deleted") && canReact()) {
            sheet.reactions(Chats.REACTIONS, chats.myReaction(message), emoji -> react(message, emoji));
        }
        if (id > 0 && message.optLong("edited") > 0) {
            sheet.note(R.drawable.ic_edit,
                    getString(R.string.chat_edited_at, ChatUi.clock(this, message.optLong("edited"))));
        }
        // Negative ids mark messages not yet accepted by the server, which can only be retried or
        // thrown away.
        if (id < 0) {
            // Ещё не отправлено: можно повторить или выбросить.
            if (message.optBoolean("failed")) {
                sheet.item(R.drawable.ic_restart, getString(R.string.chat_retry), () -> chats.retry(id));
            }
            sheet.item(R.drawable.ic_delete, getString(R.string.chat_delete), true, () -> chats.discardPending(id));
            sheet.show();
            return;
        }
        if (inputRow.getVisibility() == View.VISIBLE) {
            sheet.item(R.drawable.ic_reply, getString(R.string.chat_reply), () -> setReply(message));
        }
        if (!message.optString("text").isEmpty()) {
            sheet.item(R.drawable.ic_copy, getString(R.string.chat_copy), () -> {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("message", message.optString("text")));
                }
                snackbar(getString(R.string.chat_copied));
            });
        }
        if (!message.optBoolean("undecryptable")) {
            sheet.item(R.drawable.ic_forward, getString(R.string.chat_forward), () -> pickForward(message));
        }
        // Unpinning happens at once. Pinning goes through askPin, which may ask who to notify.
        if (chats.mayPin(chat)) {
            boolean pinned = chats.isPinned(message);
            sheet.item(R.drawable.ic_pin, getString(pinned ? R.string.chat_unpin : R.string.chat_pin), () -> {
                if (pinned) {
                    chats.pin(message, false, true, true, (v, error) -> {
                        if (error != null) {
                            snackbar(error);
                        }
                    });
                    return;
                }
                askPin(message);
            });
        }
        // Edit is offered only for the user's own messages that are readable, not stickers and not
        // forwarded.
        if (message.optLong("sender") == chats.myId() && !message.optBoolean("undecryptable")
                && !message.has("sticker") && message.optJSONObject("fwd") == null) {
            sheet.item(R.drawable.ic_edit, getString(R.string.chat_edit), () -> setEditing(message));
        }
        JSONArray atts = message.optJSONArray("atts");
        // The index is passed on so fetch gets the right attachment of a message that has several.
        for (int i = 0; atts != null && i < atts.length(); i++) {
            JSONObject att = atts.optJSONObject(i);
            String kind = att.optString("kind");
            int index = i;
            if ("photo".equals(kind)) {
                sheet.item(R.drawable.ic_download, getString(R.string.chat_save_gallery),
                        () -> saveAttachment(message, index, att));
            } else if ("file".equals(kind) || "video".equals(kind) || "gif".equals(kind)) {
                sheet.item(R.drawable.ic_download, getString(R.string.chat_save_downloads),
                        () -> saveAttachment(message, index, att));
                sheet.item(R.drawable.ic_share, getString(R.string.chat_share),
                        () -> shareAttachment(message, index, att));
            }
        }
        sheet.divider();
        sheet.item(R.drawable.ic_delete, getString(R.string.chat_delete), true, () -> askDelete(message));
        sheet.show();
    }

    /**
     * Pinning in saved messages happens without a prompt. Elsewhere a checkbox, ticked by default,
     * feeds the third argument of chats.pin in groups and the fourth in private chats, while the
     * other of the two is fixed at true.
     */
    private void askPin(JSONObject message) {
        long peer = chats.peer(chat);
        if (!group && peer == chats.myId()) {
            // В «Избранном» закрепляем без вопросов.
            chats.pin(message, true, false, true, (v, error) -> {
                if (error != null) {
                    snackbar(error);
                }
            });
            return;
        }
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_pin_title));
        sheet.message(getString(group ? R.string.chat_pin_group_text : R.string.chat_pin_private_text));
        CheckBox box;
        if (group) {
            box = sheet.checkbox(getString(R.string.chat_pin_notify), true);
        } else {
            JSONObject user = chats.user(peer);
            box = sheet.checkbox(getString(R.string.chat_pin_also_for,
                    user == null ? "…" : user.optString("name")), true);
        }
        sheet.buttons(getString(android.R.string.cancel), getString(R.string.chat_pin), false, () -> {
            boolean checked = box.isChecked();
            chats.pin(message, true, group ? checked : true, group || checked, (v, error) -> {
                if (error != null) {
                    snackbar(error);
                }
            });
        }).show();
    }

    // Строку «закреплено» может удалить автор или тот, у кого есть право удалять.
    private boolean mayDeleteLine(JSONObject line) {
        // Only "pinned" system lines with a sent id qualify. In groups, someone else's line also
        // needs the delete_messages right.
        JSONObject sys = line.optJSONObject("sys");
        if (sys != null && "pinned".equals(sys.optString("e")) && line.optLong("id") > 0) {
            if (group && line.optLong("sender") != chats.myId()) {
                JSONObject rights = chat.optJSONObject("myRights");
                return rights != null && rights.optBoolean("delete_messages");
            }
            return true;
        }
        return false;
    }

    /**
     * The sheet offers a single delete that always removes the line for everyone. It is not shown
     * at all when mayDeleteLine refuses.
     */
    private void lineMenu(JSONObject line, View anchor) {
        if (!mayDeleteLine(line)) {
            return;
        }
        ChatSheet.create(this).at(anchor).item(R.drawable.ic_delete, getString(R.string.chat_delete), true, () -> {
            List<Long> ids = new ArrayList<>();
            ids.add(line.optLong("id"));
            chats.delete(ids, true, (v, error) -> {
                if (error != null) {
                    snackbar(error);
                }
            });
        }).show();
    }

    /**
     * Lists every chat as a forward target, except groups where both text and photos are
     * forbidden. The scroll area is 56 dp per row but no more than 55% of the screen height.
     * Example: 4 rows at density 3 give 672 px, below the limit of 1320 px on a 2400 px screen.
     */
    private void pickForward(JSONObject message) {
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_forward_to));
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        for (JSONObject target : chats.chatList()) {
            long targetId = target.optLong("id");
            boolean isGroup = "group".equals(target.optString("kind"));
            JSONObject perms = target.optJSONObject("myPerms");
            // В группу, где нельзя ни писать, ни слать фото, не пересылаем.
            if (isGroup && perms != null && !perms.optBoolean("text", true) && !perms.optBoolean("photo", true)) {
                continue;
            }
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            row.setBackgroundResource(ripple.resourceId);
            ChatUi.AvatarView face = new ChatUi.AvatarView(this);
            long peer = chats.peer(target);
            if (isGroup) {
                face.set(targetId, target.optString("title"), target.optString("avatar", null));
            } else if (peer == chats.myId()) {
                face.setSaved();
            } else {
                JSONObject user = chats.user(peer);
                face.set(peer, user == null ? "?" : user.optString("name"),
                        user == null ? null : user.optString("avatar", null));
            }
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(dp(40), dp(40));
            fp.setMarginEnd(dp(12));
            row.addView(face, fp);
            TextView label = new TextView(this);
            String name = chats.title(target, getString(R.string.chat_saved), getString(R.string.chat_deleted_account));
            label.setText(name);
            label.setTextSize(16);
            label.setSingleLine();
            label.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            // The sheet closes before forwarding, and the snackbar names the chosen target.
            row.setOnClickListener(v -> {
                sheet.dismiss();
                chats.forward(message, targetId);
                snackbar(getString(R.string.chat_forwarded_to, name));
            });
            rows.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        int limit = Math.round(getResources().getDisplayMetrics().heightPixels * 0.55f);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(-1,
                Math.min(limit, dp(56) * Math.max(1, rows.getChildCount()))));
        sheet.view(scroll).show();
    }

    /**
     * The everyone checkbox appears only when deleting for all is allowed and the chat is not
     * saved messages. It starts ticked for the user's own messages. Without it, the sheet only
     * says the message is removed for the user alone.
     */
    private void askDelete(JSONObject message) {
        long id = message.optLong("id");
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_delete_title));
        CheckBox forAll;
        if (canDeleteForAll(message) && chats.peer(chat) != chats.myId()) {
            String label;
            if (group) {
                label = getString(R.string.chat_delete_for_everyone);
            } else {
                JSONObject user = chats.user(chats.peer(chat));
                label = getString(R.string.chat_delete_also_for,
                        user == null ? "…" : user.optString("name"));
            }
            forAll = sheet.checkbox(label, message.optLong("sender") == chats.myId());
        } else {
            sheet.message(getString(R.string.chat_delete_only_me));
            forAll = null;
        }
        sheet.buttons(getString(android.R.string.cancel), getString(R.string.chat_delete), true, () -> {
            // The && binds tighter than ||, so this is "box present and ticked" or "saved
            // messages". Saved-messages deletions always go everywhere.
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            // В «Избранном» удаляем везде.
            boolean everywhere = forAll != null && forAll.isChecked() || chats.peer(chat) == chats.myId();
            chats.delete(ids, everywhere, (v, error) -> {
                if (error != null) {
                    snackbar(error);
                }
            });
        }).show();
    }

    /**
     * Fetches the attachment, then saves photos to the gallery and everything else to downloads
     * under its stored name. Failures become snackbars and a null file with no error stays silent.
     */
    private void saveAttachment(JSONObject message, int index, JSONObject att) {
        chats.fetch(message.optLong("id"), index, (file, error) -> {
            if (file == null) {
                if (error != null) {
                    snackbar(error);
                }
                return;
            }
            try {
                if ("photo".equals(att.optString("kind"))) {
                    ChatMedia.saveToGallery(this, file);
                    snackbar(getString(R.string.chat_photo_saved));
                    return;
                }
                ChatMedia.saveToDownloads(this, file, att.optString("name", "file"), att.optString("mime", null));
                snackbar(getString(R.string.chat_file_saved, att.optString("name", "file")));
            } catch (Exception e) {
                snackbar(getString(R.string.chat_cant_save));
            }
        });
    }

    /**
     * Fetches, then hands the file to the share sheet with its name and MIME type.
     */
    private void shareAttachment(JSONObject message, int index, JSONObject att) {
        chats.fetch(message.optLong("id"), index, (file, error) -> {
            if (file == null) {
                if (error != null) {
                    snackbar(error);
                }
                return;
            }
            try {
                ChatMedia.share(this, file, att.optString("name", "file"), att.optString("mime", null));
            } catch (Exception e) {
                snackbar(getString(R.string.chat_cant_open));
            }
        });
    }

    /**
     * Photos open in the viewer and videos play from a local file when present. Otherwise a
     * download starts unless one is already running. For other files, the first tap on a missing
     * file only downloads it and the next tap opens it. The progress refresh right after makes the
     * ring appear at once.
     */
    private void openAttachment(JSONObject message, int index, JSONObject att) {
        String kind = att.optString("kind");
        if ("photo".equals(kind)) {
            ImageViewerActivity.openChat(this, chatId, message.optLong("id"), index);
            return;
        }
        if ("video".equals(kind)) {
            String local = att.optString("local", null);
            // A video's own local file, such as one the user sent, plays without fetching.
            if (local != null && new File(local).exists()) {
                VideoActivity.open(this, new File(local));
                return;
            }
            // Уже качается — повторно не запускаем.
            if (chats.progress("dl:" + att.optString("id")) < 0) {
                chats.fetch(message.optLong("id"), index, (file, error) -> {
                    if (file != null) {
                        VideoActivity.open(this, file);
                        return;
                    }
                    if (error != null) {
                        snackbar(error);
                    }
                });
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "progress");
            }
            return;
        }
        boolean have = chats.hasMedia(att);
        // A file already present is fetched again on every tap, and the fetch then opens it.
        if (have || chats.progress("dl:" + att.optString("id")) < 0) {
            chats.fetch(message.optLong("id"), index, (file, error) -> {
                if (file == null) {
                    if (error != null) {
                        snackbar(error);
                    }
                    return;
                }
                // Первый тап только скачивает, открывает — следующий.
                if (!have) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                try {
                    ChatMedia.open(this, file, att.optString("name", "file"), att.optString("mime", null));
                } catch (Exception e) {
                    snackbar(getString(R.string.chat_cant_open));
                }
            });
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "progress");
        }
    }

    /**
     * Snackbars anchor to the list.
     */
    private void snackbar(String text) {
        Notice.show(list, text);
    }

    /**
     * True when any other member has read up to or past this id. This is what turns the ticks on
     * the user's own messages accent-coloured.
     */
    private boolean readByOthers(long id) {
        JSONArray members = chat.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m.optLong("id") != chats.myId() && m.optLong("readUpTo") >= id) {
                return true;
            }
        }
        return false;
    }

    // Долгое нажатие на пузырь — и на его кликабельные части, которые иначе перехватят жест.
    private static void longPressAll(ViewGroup group, View.OnLongClickListener listener) {
        // Sets the listener on the bubble and then walks its whole subtree. Only clickable
        // descendants get it, since those would otherwise take the gesture for themselves.
        group.setOnLongClickListener(listener);
        for (int i = 0; i < group.getChildCount(); i++) {
            longPressChildren(group.getChildAt(i), listener);
        }
    }

    private static void longPressChildren(View view, View.OnLongClickListener listener) {
        if (view.isClickable()) {
            view.setOnLongClickListener(listener);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                longPressChildren(group.getChildAt(i), listener);
            }
        }
    }

    /**
     * Searches the rows linearly for the id and scrolls so the match starts 24 dp below the top
     * padding. It does nothing when the message is not loaded.
     */
    private void scrollTo(long id) {
        for (int i = 0; i < adapter.rows.size(); i++) {
            Object row = adapter.rows.get(i);
            if (row instanceof JSONObject && ((JSONObject) row).optLong("id") == id) {
                layout.scrollToPositionWithOffset(i, dp(24));
                return;
            }
        }
    }

    /**
     * View types: day labels and system lines share one centred pill layout, messages get
     * MessageHolder.
     */
    private static final int T_DAY = 0;
    private static final int T_SYS = 1;
    private static final int T_MSG = 2;

    /**
     * Two decoder threads shared by every instance of the screen, used for attachment parsing,
     * thumbnails and images.
     */
    private static final ExecutorService DECODE = Executors.newFixedThreadPool(2);

    /**
     * Draws a voice message as one rounded vertical line per stored value, with values read on a 0
     * to 31 scale. The played part is in one colour at full opacity and the rest in another at
     * reduced alpha.
     */
    private static final class WaveView extends View {
        private float progress;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int played;
        private final int rest;
        private final int[] bars;

        WaveView(Context context, JSONArray wave, int played, int rest) {
            super(context);
            this.played = played;
            this.rest = rest;
            bars = new int[wave == null ? 0 : wave.length()];
            for (int i = 0; i < bars.length; i++) {
                bars[i] = wave.optInt(i);
            }
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Redraws only when the value changes, so the 200 ms ticks cost nothing while playback is
         * paused.
         */
        void setProgress(float progress) {
            if (progress != this.progress) {
                this.progress = progress;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bars.length == 0) {
                return;
            }
            float width = getWidth();
            float height = getHeight();
            // Each bar gets an equal slot, drawn at 55% of the slot width but never thinner than 2
            // px.
            float step = width / bars.length;
            paint.setStrokeWidth(Math.max(2f, 0.55f * step));
            for (int i = 0; i < bars.length; i++) {
                float x = i * step + step / 2f;
                // Bars are at least 12% of the view height, so silence still shows as a row of
                // dots.
                float bar = Math.max(0.12f * height, bars[i] * height / 31f);
                // A bar counts as played when its start lies before the progress. Example: 48 bars
                // at progress 0.5 colour bars 0 to 23.
                boolean done = (float) i / bars.length < progress;
                paint.setColor(done ? played : rest);
                paint.setAlpha(done ? 255 : 110);
                canvas.drawLine(x, (height - bar) / 2f, x, (bar + height) / 2f, paint);
            }
        }
    }

    // Полоски слева от закрепа: не больше четырёх, текущая ярче.
    private static final class PinMarks extends View {
        private int color;
        private int current;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int count = 1;

        PinMarks(Context context) {
            super(context);
        }

        void set(int count, int current, int color) {
            this.count = count;
            this.current = current;
            this.color = color;
            invalidate();
        }

        /**
         * At most four marks show. The window slides so the current pin stays inside it, and the
         * current mark is drawn solid with the others faded. Example: six pins with current 5 give
         * first = 2, marks 2 to 5; current 1 gives first = 0. The gap is 90% of the width and the
         * marks share the rest of the height.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int visible = Math.min(4, count);
            int first = Math.max(0, Math.min(count - visible, current - visible + 1));
            float gap = getWidth() * 0.9f;
            float mark = (getHeight() - (visible - 1) * gap) / visible;
            float radius = getWidth() / 2f;
            for (int i = 0; i < visible; i++) {
                paint.setColor(first + i == current ? color : (color & 0x00ffffff) | 0x55000000);
                float top = i * (mark + gap);
                canvas.drawRoundRect(0f, top, getWidth(), top + mark, radius, radius, paint);
            }
        }
    }

    // Затемнение ленты под верхней и нижней панелями.
    private static final class Edges extends View {
        /**
         * Paint whose shader is replaced on each draw with a vertical gradient for the top or the
         * bottom strip.
         */
        private final Paint paint = new Paint();
        private int top = -1;
        private int bottom = -1;
        private final int shade;

        Edges(Context context) {
            super(context);
            // A more opaque shade in night mode, so light text in the panels stays readable over a
            // dark list.
            shade = (context.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES ? 0xe6000000 : 0x80000000;
        }

        /**
         * Redraws only on change. stageChanged calls this on every stage layout.
         */
        void set(int top, int bottom) {
            if (top == this.top && bottom == this.bottom) {
                return;
            }
            this.top = top;
            this.bottom = bottom;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The top strip fades from the shade at the screen top to transparent at the bars'
            // lower edge. The bottom strip fades from transparent at the bottom bars' top edge to
            // the shade at the bottom. A -1 value, or an edge outside the view, draws nothing on
            // that side.
            if (top > 0) {
                paint.setShader(new LinearGradient(0f, 0f, 0f, top, shade, shade & 0x00ffffff,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0f, 0f, getWidth(), top, paint);
            }
            if (bottom >= 0 && bottom < getHeight()) {
                paint.setShader(new LinearGradient(0f, bottom, 0f, getHeight(), shade & 0x00ffffff, shade,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0f, bottom, getWidth(), getHeight(), paint);
            }
        }
    }

    // Пузырь шириной по самому широкому ребёнку, а не по всему доступному месту.
    private static final class Bubble extends LinearLayout {
        Bubble(Context context) {
            super(context);
        }

        /**
         * An exact width passes straight through. Otherwise every visible child is measured
         * wrapped, bounded by the room left after padding and margins, and the bubble takes the
         * widest child's width, at least its minimum width and no more than the limit. The final
         * exact pass lets MATCH_PARENT children, such as the time row, fill that width rather than
         * the whole screen.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            int limit = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? 0x3fffffff : MeasureSpec.getSize(widthSpec);
            int room = Math.max(0, limit - getPaddingLeft() - getPaddingRight());
            int widest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                int margins = params.leftMargin + params.rightMargin;
                // Children with a fixed width are measured at exactly that width. All others get
                // at most the room left after margins.
                child.measure(params.width >= 0
                                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(Math.max(0, room - margins), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                widest = Math.max(widest, child.getMeasuredWidth() + margins);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(Math.max(getSuggestedMinimumWidth(),
                    widest + getPaddingLeft() + getPaddingRight()), limit), MeasureSpec.EXACTLY), heightSpec);
        }
    }

    /**
     * The rows are a mix of Long day labels, each holding the created time of that day's first
     * message, and message or system JSON objects, built from shown by rebuild.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Сообщения вперемешку с метками дней (Long).
        final List<Object> rows = new ArrayList<>();

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            if (row instanceof Long) {
                return T_DAY;
            }
            // A message row that has a "sys" field is a system line and gets the pill layout, not
            // a bubble.
            return ((JSONObject) row).has("sys") ? T_SYS : T_MSG;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == T_MSG) {
                return new MessageHolder();
            }
            TextView day = new TextView(ChatActivity.this);
            day.setTextSize(12);
            day.setGravity(Gravity.CENTER);
            day.setPadding(dp(12), dp(4), dp(12), dp(4));
            day.setTextColor(Color.WHITE);
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(dp(12));
            pill.setColor(0x55000000);
            day.setBackground(pill);
            FrameLayout wrap = new FrameLayout(ChatActivity.this);
            wrap.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            wrap.setPadding(dp(24), dp(8), dp(24), dp(8));
            wrap.addView(day, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            return new RecyclerView.ViewHolder(wrap) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            // Payload binds come only from the progress notifications and touch nothing but
            // transfer and playback state. Day and system rows fall through to a full bind.
            if (!payloads.isEmpty() && holder instanceof MessageHolder) {
                // Обновляем только прогресс, без полной перерисовки строки.
                ((MessageHolder) holder).updateProgress();
                return;
            }
            onBindViewHolder(holder, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (holder instanceof MessageHolder) {
                ((MessageHolder) holder).bind((JSONObject) row, position);
                return;
            }
            // The pill holder is reused between day labels and system lines, so the long press is
            // reset on every bind before a deletable line may set it again.
            TextView day = (TextView) ((FrameLayout) holder.itemView).getChildAt(0);
            day.setOnLongClickListener(null);
            day.setLongClickable(false);
            if (row instanceof Long) {
                day.setText(ChatUi.day(ChatActivity.this, (Long) row));
            } else {
                JSONObject sys = (JSONObject) row;
                day.setText(ChatsPage.systemText(ChatActivity.this, chats, sys));
                if (mayDeleteLine(sys)) {
                    day.setOnLongClickListener(v -> {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        lineMenu(sys, v);
                        return true;
                    });
                }
            }
        }

        /**
         * Refreshes the pinned ids, then walks shown and inserts a day label before the first
         * message and before each message on a new day. Example: messages on Monday, Monday and
         * Tuesday give label, message, message, label, message.
         */
        void rebuild() {
            pinnedIds.clear();
            for (JSONObject pin : chats.pinned(chatId)) {
                pinnedIds.add(pin.optLong("id"));
            }
            rows.clear();
            long previous = 0;
            for (JSONObject message : shown) {
                long time = message.optLong("created");
                // previous is 0 only for the first message, so the first row is always a day
                // label.
                if (previous == 0 || !ChatUi.sameDay(previous, time)) {
                    rows.add(time);
                }
                rows.add(message);
                previous = time;
            }
            notifyDataSetChanged();
        }
    }

    private final class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final LinearLayout bubble;
        final ChatUi.AvatarView senderAvatar;
        JSONObject message;
        /**
         * Closures that media views register during bind. Each bind clears the list, since the
         * bubble's children are rebuilt and old closures would point at removed views.
         */
        final List<Runnable> progressUpdaters = new ArrayList<>();

        MessageHolder() {
            super(new LinearLayout(ChatActivity.this));
            row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(-1,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(dp(4), dp(2), dp(4), dp(2));
            row.setGravity(Gravity.BOTTOM);
            senderAvatar = new ChatUi.AvatarView(ChatActivity.this);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(32), dp(32));
            ap.setMarginEnd(dp(6));
            row.addView(senderAvatar, ap);
            bubble = new Bubble(ChatActivity.this);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(10), dp(6), dp(10), dp(5));
            row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        }

        void updateProgress() {
            for (Runnable update : progressUpdaters) {
                update.run();
            }
        }

        /**
         * Rebuilds the bubble's contents on every bind rather than reusing them, because the set
         * of parts changes with each message. The order is name, forward header, reply quote,
         * sticker, attachments, text, reactions and timestamp.
         */
        void bind(JSONObject message, int index) {
            this.message = message;
            progressUpdaters.clear();
            bubble.removeAllViews();
            boolean mine = message.optLong("sender") == chats.myId();
            long sender = message.optLong("sender");
            // Соседние сообщения того же автора образуют цепочку.
            boolean chained = index + 1 < adapter.rows.size()
                    && adapter.rows.get(index + 1) instanceof JSONObject
                    && !((JSONObject) adapter.rows.get(index + 1)).has("sys")
                    && ((JSONObject) adapter.rows.get(index + 1)).optLong("sender") == sender;
            // The rows below and above are checked for the same sender. A run of messages from one
            // person shows the avatar only on its last message (hidden ones stay INVISIBLE to keep
            // the indent), and the name only on its first. The corners facing the rest of the run
            // are tightened.
            boolean chainedAbove = index > 0 && adapter.rows.get(index - 1) instanceof JSONObject
                    && !((JSONObject) adapter.rows.get(index - 1)).has("sys")
                    && ((JSONObject) adapter.rows.get(index - 1)).optLong("sender") == sender;
            row.setGravity(mine ? (Gravity.END | Gravity.BOTTOM) : (Gravity.START | Gravity.BOTTOM));
            boolean showAvatar = group && !mine;
            // Avatars are shown only for other people's messages in groups. Elsewhere they are
            // GONE, so no space is reserved.
            senderAvatar.setVisibility(showAvatar ? (chained ? View.INVISIBLE : View.VISIBLE) : View.GONE);
            JSONObject author = chats.user(sender);
            if (showAvatar) {
                senderAvatar.set(sender, author == null ? "?" : author.optString("name"),
                        author == null ? null : author.optString("avatar", null));
            }
            senderAvatar.setOnClickListener(v -> ChatInfoActivity.openUser(ChatActivity.this, sender));
            GradientDrawable background = new GradientDrawable();
            // Corner radii come from the user's preference, and the tail corners use that radius
            // capped at 5 dp. The radii go top-left, top-right, bottom-right, bottom-left, so the
            // sender-side bottom corner is always the tail and the sender-side top corner tightens
            // inside a run.
            float round = dp(ChatPrefs.corners(ChatActivity.this));
            float tail = Math.min(round, dp(5));
            background.setCornerRadii(mine
                    ? new float[]{round, round, chainedAbove ? tail : round, chainedAbove ? tail : round, tail, tail, round, round}
                    : new float[]{chainedAbove ? tail : round, chainedAbove ? tail : round, round, round, round, round, tail, tail});
            background.setColor(mine ? ChatActivity.this.mine : theirs);
            bubble.setBackground(background);
            // Media and text are limited to 78% of the screen width.
            int cap = (int) (getResources().getDisplayMetrics().widthPixels * 0.78f);
            bubble.setMinimumWidth(dp(64));
            if (group && !mine && !chainedAbove) {
                TextView name = new TextView(ChatActivity.this);
                name.setText(author == null ? "…" : author.optString("name"));
                name.setTextColor(ChatUi.nameColor(author, sender));
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setTextSize(13);
                bubble.addView(name);
            }
            JSONObject forwarded = message.optJSONObject("fwd");
            if (forwarded != null) {
                bubble.addView(forwardHeader(forwarded, mine));
            }
            long replyTo = message.optLong("replyTo");
            if (replyTo > 0) {
                bubble.addView(replyQuote(replyTo));
            }
            boolean sticker = message.has("sticker");
            if (sticker) {
                // Stickers drop the bubble background and show as a 150 dp image.
                bubble.setBackground(null);
                android.widget.ImageView image = new android.widget.ImageView(ChatActivity.this);
                image.setImageBitmap(Stickers.bitmap(message.optString("sticker")));
                bubble.addView(image, new LinearLayout.LayoutParams(dp(150), dp(150)));
            }
            JSONArray atts = message.optJSONArray("atts");
            for (int i = 0; atts != null && i < atts.length(); i++) {
                JSONObject att = atts.optJSONObject(i);
                String kind = att.optString("kind");
                // GIFs share the photo tile, which animates them on new enough systems. Voice and
                // generic files get wrapped rows.
                if ("photo".equals(kind) || "gif".equals(kind)) {
                    bubble.addView(photoView(message, i, att, cap));
                } else if ("video".equals(kind)) {
                    bubble.addView(videoView(message, i, att, cap));
                } else if ("voice".equals(kind)) {
                    bubble.addView(voiceView(message, i, att, mine), new LinearLayout.LayoutParams(-2, -2));
                } else {
                    bubble.addView(fileView(message, i, att), new LinearLayout.LayoutParams(-2, -2));
                }
            }
            String text = message.optString("text", "");
            // A message that could not be decrypted shows a fixed dimmed notice instead of its
            // text.
            if (message.optBoolean("undecryptable")) {
                text = getString(R.string.chat_undecryptable);
            }
            if (!text.isEmpty()) {
                TextView body = new TextView(ChatActivity.this);
                body.setText(text);
                body.setTextSize(ChatPrefs.textSize(ChatActivity.this));
                body.setTextColor(onSurface);
                body.setMaxWidth(cap - dp(20));
                if (message.optBoolean("undecryptable")) {
                    body.setAlpha(0.6f);
                }
                // Links are added before mentions are styled. LinkMovementMethod is then needed
                // for the added spans to react to taps.
                Linkify.addLinks(body, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                ChatUi.mentions(body, ChatUi.MENTION);
                body.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                body.setLinkTextColor(accent);
                bubble.addView(body, new LinearLayout.LayoutParams(-2, -2));
            }
            reactionChips(message);
            TextView time = new TextView(ChatActivity.this);
            time.setTextSize(11);
            time.setAlpha(0.65f);
            time.setGravity(Gravity.END);
            // The stamp is built piece by piece: the edited label, a pin icon for pinned messages,
            // the clock, and for the user's own messages a status of warning (failed), clock
            // (unsent) or ticks.
            SpannableStringBuilder stamp = new SpannableStringBuilder();
            if (message.optLong("edited") > 0) {
                stamp.append(getString(R.string.chat_edited)).append(' ');
            }
            if (message.optLong("id") > 0 && pinnedIds.contains(message.optLong("id"))) {
                Drawable pin = ContextCompat.getDrawable(ChatActivity.this, R.drawable.ic_pin).mutate();
                pin.setTint(onSurface);
                int size = dp(13);
                pin.setBounds(0, 0, size, size);
                int start = stamp.length();
                // The pin emoji takes two UTF-16 chars, so the image span covers start to start +
                // 2 and replaces both with the drawable.
                stamp.append("📌");
                stamp.setSpan(new android.text.style.ImageSpan(pin, android.text.style.DynamicDrawableSpan.ALIGN_BASELINE),
                        start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stamp.append(' ');
            }
            stamp.append(ChatUi.clock(ChatActivity.this, message.optLong("created")));
            if (mine) {
                long id = message.optLong("id");
                if (message.optBoolean("failed")) {
                    stamp.append("  ⚠");
                } else if (id < 0) {
                    stamp.append("  🕓");
                } else {
                    boolean read = readByOthers(id);
                    stamp.append("  ");
                    int start = stamp.length();
                    stamp.append("✓");
                    // The ticks drawable shows the read state and uses the accent colour once
                    // someone has read the message.
                    ChatUi.Ticks ticks = new ChatUi.Ticks(ChatActivity.this, read, read ? accent : onSurface);
                    ticks.setBounds(0, 0, ticks.getIntrinsicWidth(), ticks.getIntrinsicHeight());
                    stamp.setSpan(new android.text.style.ImageSpan(ticks, android.text.style.DynamicDrawableSpan.ALIGN_BASELINE),
                            start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            time.setText(stamp);
            if (sticker) {
                // У стикера нет пузыря — время на тёмной подложке.
                GradientDrawable pill = new GradientDrawable();
                pill.setCornerRadius(dp(10));
                pill.setColor(0x66000000);
                time.setBackground(pill);
                time.setTextColor(Color.WHITE);
                time.setPadding(dp(8), dp(2), dp(8), dp(2));
            }
            if (message.optBoolean("failed")) {
                time.setTextColor(0xffe53935);
                time.setAlpha(1f);
            } else if (!sticker) {
                time.setTextColor(onSurface);
            }
            // Full width plus END gravity right-aligns the time across the bubble. Stickers have
            // no bubble, so their pill wraps instead.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(sticker ? -2 : -1, -2);
            tp.gravity = Gravity.END;
            bubble.addView(time, tp);
            if (!sticker && time.getCurrentTextColor() != Color.WHITE && message.optBoolean("failed")) {
                time.setTextColor(0xffe53935);
            }
            // Подсветка найденного сообщения: держится 0,6 с, затем гаснет.
            long age = android.os.SystemClock.uptimeMillis() - flashAt;
            // When a row is bound again during the highlight, its age decides where the glow
            // resumes. Example: bound at 1000 ms, the fade starts at (1 - 400 / 1000) × 255 = 153
            // alpha with no delay and lasts 600 ms. Bound at 0 ms, it holds for 600 ms and then
            // fades over 1000 ms.
            if (message.optLong("id") == flashId && flashId != 0 && age < FLASH_MS) {
                GradientDrawable glow = new GradientDrawable();
                glow.setColor(0x663a9be9);
                glow.setCornerRadius(dp(16));
                bubble.setForeground(glow);
                if (!ChatPrefs.chatAnimations(ChatActivity.this)) {
                    // Без анимаций — подсветка без угасания.
                    bubble.postDelayed(() -> bubble.setForeground(null), Math.max(1, FLASH_MS - age));
                } else {
                    long hold = Math.max(0, 600 - age);
                    ObjectAnimator dim = ObjectAnimator.ofInt(glow, "alpha",
                            age <= 600 ? 255 : (int) ((1 - (age - 600) / 1000f) * 255), 0);
                    dim.setStartDelay(hold);
                    dim.setDuration(Math.max(1, FLASH_MS - Math.max(600, age)));
                    dim.addListener(new android.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(android.animation.Animator animation) {
                            bubble.setForeground(null);
                        }
                    });
                    dim.start();
                }
            } else if (bubble.getForeground() != null) {
                bubble.setForeground(null);
            }
            if (pinnedMode) {
                // Тап в списке закреплённых открывает чат на этом сообщении.
                bubble.setOnClickListener(v -> {
                    openAt(ChatActivity.this, chatId, message.optLong("id"));
                    finish();
                });
            }
            longPressAll(bubble, v -> {
                messageMenu(message, bubble);
                return true;
            });
            if (!pinnedMode) {
                // Outside pinned mode, only failed messages react to a tap, which opens the retry
                // menu. Other rows clear the listener a recycled view might still hold.
                bubble.setOnClickListener(message.optBoolean("failed") ? v -> messageMenu(message, bubble) : null);
            }
        }

        // Реакции — плашками по четыре в строке.
        private void reactionChips(JSONObject message) {
            // Reactions with no users are skipped. The count follows the emoji except for a single
            // reaction in a private chat. The user's own reaction is filled with the accent
            // colour. A tap toggles it through react and a long press lists who reacted. Chips go
            // four to a row.
            JSONObject reactions = message.optJSONObject("reactions");
            if (reactions == null || reactions.length() == 0) {
                return;
            }
            String own = chats.myReaction(message);
            LinearLayout chips = new LinearLayout(ChatActivity.this);
            chips.setOrientation(LinearLayout.VERTICAL);
            Iterator<String> keys = reactions.keys();
            LinearLayout line = null;
            int inLine = 0;
            while (keys.hasNext()) {
                String emoji = keys.next();
                JSONArray users = reactions.optJSONArray(emoji);
                int count = users == null ? 0 : users.length();
                if (count == 0) {
                    continue;
                }
                TextView chip = new TextView(ChatActivity.this);
                chip.setText(emoji + (count <= 1 && !group ? "" : "  " + count));
                chip.setTextSize(13);
                chip.setTypeface(Typeface.DEFAULT_BOLD);
                chip.setTextColor(emoji.equals(own) ? Color.WHITE : onSurface);
                chip.setPadding(dp(8), dp(3), dp(9), dp(3));
                GradientDrawable back = new GradientDrawable();
                back.setCornerRadius(dp(14));
                back.setColor(emoji.equals(own) ? accent : (onSurface & 0x00ffffff) | 0x1f000000);
                chip.setBackground(back);
                chip.setOnClickListener(v -> react(message, emoji));
                chip.setOnLongClickListener(v -> {
                    whoReacted(emoji, users);
                    return true;
                });
                // A new row starts before the first chip and after every fourth, and rows after
                // the first get a 4 dp top gap.
                if (line == null || inLine == 4) {
                    line = new LinearLayout(ChatActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                    if (chips.getChildCount() > 0) {
                        lp.topMargin = dp(4);
                    }
                    chips.addView(line, lp);
                    inLine = 0;
                }
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
                if (inLine > 0) {
                    cp.setMarginStart(dp(4));
                }
                line.addView(chip, cp);
                inLine++;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.topMargin = dp(4);
            bubble.addView(chips, params);
        }

        /**
         * Quotes the replied-to message if the store has it, and a tap scrolls to it. An unknown
         * source shows a placeholder and cannot be tapped.
         */
        private View replyQuote(long id) {
            LinearLayout quote = new LinearLayout(ChatActivity.this);
            quote.setPadding(0, dp(2), 0, dp(4));
            View stripe = new View(ChatActivity.this);
            stripe.setBackgroundColor(accent);
            quote.addView(stripe, new LinearLayout.LayoutParams(dp(3), -1));
            LinearLayout labels = new LinearLayout(ChatActivity.this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(6), 0, 0, 0);
            JSONObject source = chats.message(id);
            TextView who = new TextView(ChatActivity.this);
            who.setTextColor(accent);
            who.setTextSize(13);
            who.setTypeface(Typeface.DEFAULT_BOLD);
            TextView what = new TextView(ChatActivity.this);
            what.setTextSize(13);
            what.setSingleLine();
            what.setEllipsize(TextUtils.TruncateAt.END);
            what.setMaxWidth(dp(220));
            if (source == null) {
                who.setText("…");
                what.setText(R.string.chat_reply_missing);
            } else {
                JSONObject user = chats.user(source.optLong("sender"));
                who.setText(user == null ? "…" : user.optString("name"));
                what.setText(ChatNotifier.preview(ChatActivity.this, source));
                quote.setOnClickListener(v -> scrollTo(id));
            }
            labels.addView(who);
            labels.addView(what);
            quote.addView(labels);
            return quote;
        }

        /**
         * Forward header colours depend on the bubble: neutral in the user's own bubbles, accent
         * in others.
         */
        private View forwardHeader(JSONObject forwarded, boolean mine) {
            LinearLayout header = new LinearLayout(ChatActivity.this);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(0, dp(2), 0, dp(4));
            TextView label = new TextView(ChatActivity.this);
            label.setText(R.string.chat_forwarded_from);
            label.setTextSize(13);
            label.setTextColor(mine ? onSurface : accent);
            label.setAlpha(mine ? 0.8f : 1f);
            header.addView(label);
            LinearLayout person = new LinearLayout(ChatActivity.this);
            person.setGravity(Gravity.CENTER_VERTICAL);
            long userId = forwarded.optLong("u");
            // Имя и аватар — свежие из кэша, а сохранённое имя — запасом.
            JSONObject user = userId > 0 ? chats.user(userId) : null;
            // The live name from the user cache wins, and the name stored with the forward is the
            // fallback, so a deleted or unknown author still has a label.
            String name = user != null ? user.optString("name") : forwarded.optString("n", "…");
            ChatUi.AvatarView avatar = new ChatUi.AvatarView(ChatActivity.this);
            avatar.set(userId, name, user != null ? user.optString("avatar", null) : null);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(20), dp(20));
            ap.setMarginEnd(dp(6));
            person.addView(avatar, ap);
            TextView who = new TextView(ChatActivity.this);
            who.setText(name);
            who.setTextSize(14);
            who.setTypeface(Typeface.DEFAULT_BOLD);
            who.setTextColor(mine ? onSurface : accent);
            who.setSingleLine();
            who.setEllipsize(TextUtils.TruncateAt.END);
            person.addView(who);
            header.addView(person);
            // Only forwards with a positive user id open a profile.
            if (userId > 0) {
                header.setOnClickListener(v -> ChatInfoActivity.openUser(ChatActivity.this, userId));
            }
            return header;
        }

        /**
         * The tile is as wide as fits up to 260 dp, and its height follows the stored aspect ratio
         * clamped to 80 to 340 dp. Missing sizes default to 4:3. Example: 260 dp wide for a 1000
         * by 2000 image gives 520 dp, which clamps to 340 dp.
         */
        private View photoView(JSONObject message, int index, JSONObject att, int cap) {
            FrameLayout frame = new FrameLayout(ChatActivity.this);
            int srcW = att.optInt("w", 4);
            int srcH = att.optInt("h", 3);
            int w = Math.min(cap - dp(20), dp(260));
            int h = Math.max(dp(80), Math.min(dp(340), Math.round(w * srcH / (float) Math.max(1, srcW))));
            android.widget.ImageView picture = new android.widget.ImageView(ChatActivity.this);
            picture.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            picture.setClipToOutline(true);
            GradientDrawable round = new GradientDrawable();
            round.setCornerRadius(dp(12));
            picture.setBackground(round);
            frame.addView(picture, new FrameLayout.LayoutParams(w, h));
            com.google.android.material.progressindicator.CircularProgressIndicator spinner =
                    new com.google.android.material.progressindicator.CircularProgressIndicator(ChatActivity.this);
            spinner.setIndeterminate(true);
            spinner.setIndicatorSize(dp(44));
            spinner.setTrackThickness(dp(4));
            spinner.setIndicatorColor(Color.WHITE);
            spinner.setTrackColor(0x55000000);
            frame.addView(spinner,
                    new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
            android.widget.TextView percent = new android.widget.TextView(ChatActivity.this);
            percent.setTextColor(Color.WHITE);
            percent.setTextSize(11);
            percent.setTypeface(Typeface.DEFAULT_BOLD);
            // Тень, чтобы цифры читались на любом фоне снимка.
            percent.setShadowLayer(3f, 0f, 1f, 0x99000000);
            frame.addView(percent, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(w, h);
            pp.bottomMargin = dp(4);
            frame.setLayoutParams(pp);
            // Set when a download button takes the tap. The plain open listener is then not
            // attached, so the button's fetch handles the first tap.
            boolean[] hidden = {false};
            // The small embedded thumb is shown at once as a placeholder while the full image
            // loads.
            android.graphics.Bitmap placeholder = ChatMedia.thumbBitmap(att.optString("thumb", null));
            String localPath = att.optString("local", null);
            File localFile = localPath != null ? new File(localPath) : null;
            // Ключ кэша включает ширину плитки.
            String keyId = (localFile != null ? localFile.getPath() : att.optString("id")) + "@" + w;
            // GIFs are never taken from the bitmap cache, because their animated drawable is
            // decoded fresh each time.
            boolean gif = "gif".equals(att.optString("kind"));
            if (gif) {
                android.widget.TextView tag = mediaBadge("GIF");
                FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
                tp.setMargins(dp(8), dp(8), 0, 0);
                frame.addView(tag, tp);
            }
            android.graphics.Bitmap memory = gif ? null : ChatUi.cached(keyId);
            if (memory != null) {
                picture.setImageBitmap(memory);
                spinner.setVisibility(View.GONE);
                percent.setVisibility(View.GONE);
            } else {
                if (placeholder != null) {
                    picture.setImageBitmap(placeholder);
                }
                // Picks the local file, or failing that the downloaded media file. With neither
                // present it returns and leaves the spinner showing. The tag records which image
                // this tile expects, and results for any other tag are dropped.
                Runnable show = () -> {
                    File file = localFile != null && localFile.exists()
                            ? localFile : chats.mediaFile(att.optString("id"));
                    if (!file.exists()) {
                        return;
                    }
                    // Тег защищает от подмены, если строку успели переиспользовать.
                    picture.setTag(keyId);
                    // Animated GIFs need ImageDecoder, which exists from API 28. Older systems
                    // fall through to the static decode below.
                    if (gif && android.os.Build.VERSION.SDK_INT >= 28) {
                        DECODE.execute(() -> {
                            try {
                                android.graphics.drawable.Drawable clip = android.graphics.ImageDecoder
                                        .decodeDrawable(android.graphics.ImageDecoder.createSource(file));
                                main.post(() -> {
                                    if (!keyId.equals(picture.getTag())) {
                                        return;
                                    }
                                    picture.setImageDrawable(clip);
                                    if (clip instanceof android.graphics.drawable.AnimatedImageDrawable) {
                                        ((android.graphics.drawable.AnimatedImageDrawable) clip).start();
                                    }
                                    spinner.setVisibility(View.GONE);
                                    percent.setVisibility(View.GONE);
                                });
                            } catch (java.io.IOException e) {
                                android.graphics.Bitmap still = ChatMedia.decode(file, Math.max(w, h));
                                main.post(() -> {
                                    if (!keyId.equals(picture.getTag())) {
                                        return;
                                    }
                                    if (still != null) {
                                        picture.setImageBitmap(still);
                                    }
                                    spinner.setVisibility(View.GONE);
                                    percent.setVisibility(View.GONE);
                                });
                            }
                        });
                        return;
                    }
                    DECODE.execute(() -> {
                        // Decoded at the tile's larger side and cached under the width-specific
                        // key, so a rebind can show it without decoding again.
                        android.graphics.Bitmap decoded = ChatMedia.decode(file, Math.max(w, h));
                        ChatUi.cache(keyId, decoded);
                        main.post(() -> {
                            if (keyId.equals(picture.getTag()) && decoded != null) {
                                picture.setImageBitmap(decoded);
                                spinner.setVisibility(View.GONE);
                                percent.setVisibility(View.GONE);
                            }
                        });
                    });
                };
                // The cases are: a local file decodes at once, a sent message downloads when
                // auto-download is on or the file already exists, and otherwise a download button
                // waits for a tap. An unsent message without its file gets none of these.
                if (localFile != null && localFile.exists()) {
                    show.run();
                } else if (message.optLong("id") > 0
                        && (ChatPrefs.autoDownload(ChatActivity.this)
                                || chats.mediaFile(att.optString("id")).exists())) {
                    // The callback runs whatever the result. show checks whether the file exists,
                    // so a failed fetch just leaves the placeholder.
                    chats.fetch(message.optLong("id"), index, (file, error) -> show.run());
                } else if (message.optLong("id") > 0) {
                    // Автозагрузка выключена — качаем по нажатию.
                    spinner.setVisibility(View.GONE);
                    android.widget.ImageView down = new android.widget.ImageView(ChatActivity.this);
                    down.setImageResource(R.drawable.ic_download);
                    down.setImageTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
                    GradientDrawable back = new GradientDrawable();
                    back.setShape(GradientDrawable.OVAL);
                    back.setColor(0x88000000);
                    down.setBackground(back);
                    down.setPadding(dp(10), dp(10), dp(10), dp(10));
                    down.setContentDescription(getString(R.string.chat_download));
                    frame.addView(down, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
                    // The first tap removes the button, shows the spinner and starts the fetch. It
                    // then swaps the frame's listener so later taps open the photo.
                    View.OnClickListener fetch = v -> {
                        frame.removeView(down);
                        spinner.setVisibility(View.VISIBLE);
                        chats.fetch(message.optLong("id"), index, (file, error) -> show.run());
                        frame.setOnClickListener(inside -> openAttachment(message, index, att));
                    };
                    frame.setOnClickListener(fetch);
                    hidden[0] = true;
                }
            }
            // Uploads of unsent messages are keyed "up:" plus the negative message id, and
            // downloads "dl:" plus the attachment id. A negative progress means idle. Active
            // progress switches the spinner from indeterminate to a ring, shown at least 3% so it
            // stays visible.
            progressUpdaters.add(() -> {
                String key = (message.optLong("id") < 0 ? "up:" + message.optLong("id")
                        : "dl:" + att.optString("id"));
                int percentDone = chats.progress(key);
                if (percentDone >= 0) {
                    spinner.setVisibility(View.VISIBLE);
                    if (spinner.isIndeterminate()) {
                        spinner.setIndeterminate(false);
                    }
                    spinner.setProgressCompat(Math.max(3, percentDone), true);
                    percent.setVisibility(View.VISIBLE);
                    percent.setText(percentDone + "%");
                } else {
                    percent.setVisibility(View.GONE);
                }
            });
            // Run once now so a recycled tile shows the current transfer state before the first
            // progress event arrives.
            updateProgress();
            if (!hidden[0]) {
                frame.setOnClickListener(v -> openAttachment(message, index, att));
            }
            return frame;
        }

        /**
         * Works like photoView but defaults to 16:9 with a 100 dp minimum height. It shows the
         * poster, or the thumb when there is no poster, and a badge with duration and size.
         */
        private View videoView(JSONObject message, int index, JSONObject att, int cap) {
            FrameLayout frame = new FrameLayout(ChatActivity.this);
            int srcW = att.optInt("w", 16);
            int srcH = att.optInt("h", 9);
            int w = Math.min(cap - dp(20), dp(260));
            int h = Math.max(dp(100), Math.min(dp(340), Math.round(w * srcH / (float) Math.max(1, srcW))));
            android.widget.ImageView picture = new android.widget.ImageView(ChatActivity.this);
            picture.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            picture.setClipToOutline(true);
            GradientDrawable round = new GradientDrawable();
            round.setCornerRadius(dp(12));
            round.setColor(Color.BLACK);
            picture.setBackground(round);
            android.graphics.Bitmap poster = ChatMedia.thumbBitmap(att.optString("poster",
                    att.optString("thumb", "")));
            if (poster != null) {
                picture.setImageBitmap(poster);
            }
            frame.addView(picture, new FrameLayout.LayoutParams(w, h));
            android.widget.ImageView play = new android.widget.ImageView(ChatActivity.this);
            play.setImageResource(R.drawable.ic_play);
            play.setImageTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(0x88000000);
            play.setBackground(ring);
            play.setPadding(dp(12), dp(12), dp(12), dp(12));
            play.setContentDescription(getString(R.string.chat_play));
            frame.addView(play, new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER));
            // Кольцо прогресса загрузки поверх кнопки воспроизведения.
            com.google.android.material.progressindicator.CircularProgressIndicator spinner =
                    new com.google.android.material.progressindicator.CircularProgressIndicator(ChatActivity.this);
            spinner.setIndicatorSize(dp(54));
            spinner.setTrackThickness(dp(3));
            spinner.setIndicatorColor(Color.WHITE);
            spinner.setTrackColor(0);
            spinner.setVisibility(View.GONE);
            frame.addView(spinner, new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER));
            android.widget.TextView tag = mediaBadge(
                    ChatMedia.duration(att.optLong("dur")) + "  ·  " + ChatMedia.size(att.optLong("size")));
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
            tp.setMargins(dp(8), dp(8), 0, 0);
            frame.addView(tag, tp);
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(w, h);
            fp.bottomMargin = dp(4);
            frame.setLayoutParams(fp);
            // The ring over the play button shows only while an upload or download is running.
            progressUpdaters.add(() -> {
                int percent = chats.progress((message.optLong("id") < 0 ? "up:" + message.optLong("id")
                        : "dl:" + att.optString("id")));
                spinner.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
                if (percent >= 0) {
                    spinner.setProgressCompat(Math.max(3, percent), true);
                }
            });
            updateProgress();
            // Every tap goes through openAttachment, which plays, fetches or ignores the tap while
            // a download is running.
            frame.setOnClickListener(v -> openAttachment(message, index, att));
            return frame;
        }

        // Голосовое: кнопка, волна с пройденной частью и длительность.
        private View voiceView(JSONObject message, int index, JSONObject att, boolean mine) {
            // The play icon is taken from the player state at bind time. The updater keeps the
            // wave and time in step with playback, and other voice rows reset to zero.
            LinearLayout row = new LinearLayout(ChatActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(2), 0, dp(2));
            ImageButton play = new ImageButton(ChatActivity.this);
            // Pause shows only when this message is the one loaded and is actually playing.
            play.setImageResource(playingMessage == message.optLong("id") && player != null
                    && player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            play.setColorFilter(Color.WHITE);
            GradientDrawable face = new GradientDrawable();
            face.setShape(GradientDrawable.OVAL);
            face.setColor(accent);
            play.setBackground(face);
            play.setContentDescription(getString(R.string.chat_play));
            row.addView(play, new LinearLayout.LayoutParams(dp(42), dp(42)));
            LinearLayout body = new LinearLayout(ChatActivity.this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(8), 0, 0, 0);
            WaveView wave = new WaveView(ChatActivity.this, att.optJSONArray("wave"),
                    accent, onSurface);
            body.addView(wave, new LinearLayout.LayoutParams(dp(170), dp(28)));
            android.widget.TextView span = new android.widget.TextView(ChatActivity.this);
            span.setTextSize(12);
            span.setAlpha(0.7f);
            span.setText(ChatMedia.duration(att.optLong("dur")));
            body.addView(span);
            row.addView(body);
            progressUpdaters.add(() -> {
                if (playingMessage == message.optLong("id") && player != null) {
                    // Плеер в неподходящем состоянии бросает IllegalStateException.
                    try {
                        // Progress is position over duration, with the duration at least 1 to
                        // avoid dividing by zero. Example: 15000 ms of 60000 ms is 0.25, colouring
                        // 12 of 48 bars.
                        wave.setProgress(player.getCurrentPosition()
                                / (float) Math.max(1, player.getDuration()));
                        span.setText(ChatMedia.duration(player.getCurrentPosition()));
                    } catch (IllegalStateException ignored) {
                    }
                } else {
                    wave.setProgress(0f);
                }
            });
            updateProgress();
            play.setOnClickListener(v -> togglePlay(message));
            return row;
        }

        /**
         * A file row with a round icon that shows a download arrow until the file is present, a
         * progress ring around it, and the name and size. During a transfer the size line reads as
         * done of total.
         */
        private View fileView(JSONObject message, int index, JSONObject att) {
            LinearLayout row = new LinearLayout(ChatActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(2), 0, dp(4));
            // Значок файла с кольцом прогресса вокруг.
            android.widget.FrameLayout iconFrame = new android.widget.FrameLayout(ChatActivity.this);
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(accent);
            iconFrame.setBackground(disc);
            android.widget.ImageView icon = new android.widget.ImageView(ChatActivity.this);
            // The icon only shows whether the file is already on the device. The progress updater
            // sets it again on every refresh.
            icon.setImageResource(chats.hasMedia(att) ? R.drawable.ic_file
                    : R.drawable.ic_download);
            icon.setColorFilter(Color.WHITE);
            iconFrame.addView(icon, new android.widget.FrameLayout.LayoutParams(dp(24), dp(24),
                    Gravity.CENTER));
            com.google.android.material.progressindicator.CircularProgressIndicator spinner =
                    new com.google.android.material.progressindicator.CircularProgressIndicator(ChatActivity.this);
            spinner.setIndicatorSize(dp(48));
            spinner.setTrackThickness(dp(3));
            spinner.setIndicatorColor(Color.WHITE);
            spinner.setTrackColor(0);
            spinner.setVisibility(View.GONE);
            iconFrame.addView(spinner, new android.widget.FrameLayout.LayoutParams(dp(48), dp(48),
                    Gravity.CENTER));
            row.addView(iconFrame, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout body = new LinearLayout(ChatActivity.this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(10), 0, 0, 0);
            TextView name = new TextView(ChatActivity.this);
            name.setText(att.optString("name", "file"));
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setMaxWidth(dp(200));
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            TextView size = new TextView(ChatActivity.this);
            size.setTextSize(12);
            size.setAlpha(0.7f);
            size.setText(ChatMedia.size(att.optLong("size")));
            body.addView(name);
            body.addView(size);
            row.addView(body);
            progressUpdaters.add(() -> {
                String key = (message.optLong("id") < 0 ? "up:" + message.optLong("id")
                        : "dl:" + att.optString("id"));
                int percent = chats.progress(key);
                boolean have = chats.hasMedia(att);
                if (percent >= 0) {
                    spinner.setVisibility(View.VISIBLE);
                    spinner.setProgressCompat(Math.max(3, percent), true);
                    // The done figure is the total scaled by the percent. Example: 2,000,000 bytes
                    // at 40% shows 800,000 of 2,000,000, each formatted by ChatMedia.size.
                    size.setText(getString(R.string.chat_file_progress,
                            ChatMedia.size(att.optLong("size") * percent / 100),
                            ChatMedia.size(att.optLong("size"))));
                } else {
                    spinner.setVisibility(View.GONE);
                    icon.setImageResource(have ? R.drawable.ic_file : R.drawable.ic_download);
                    // Чужой файл, которого ещё нет, — подсказка «нажмите, чтобы скачать».
                    size.setText(ChatMedia.size(att.optLong("size"))
                            + (have || message.optLong("sender") == chats.myId()
                                    ? "" : " · " + getString(R.string.chat_tap_to_download)));
                }
            });
            updateProgress();
            // Taps go through openAttachment, where the first tap on a missing file only downloads
            // it.
            row.setOnClickListener(v -> openAttachment(message, index, att));
            return row;
        }
    }
}
