package com.cyronix.messenger.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.cyronix.messenger.util.Views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A fluent builder for a lightweight sheet shown over a dimmed background.
 *
 * <p>Anchored to a view ({@link #at(View)}) or a point ({@link #atPoint(float, float)}),
 * the card pops out next to it, with an optional quick-reaction bar floating above.
 * Opened without an anchor it falls back to a centred sheet.
 */
public final class ChatSheet {

    private final Context context;
    private final float density;
    private final int surface;
    private final int onSurface;
    private final int accent;
    private final int danger;

    private final Dialog dialog;
    private final FrameLayout root;
    private final LinearLayout card;
    private View anchor;
    private float anchorX = -1, anchorY = -1;
    /** Quick-reaction capsule pinned above the card (reactions menu only). */
    private LinearLayout reactionBar;

    private ChatSheet(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        surface = MaterialColors.getColor(context, R.attr.colorSurfaceContainerHigh, 0xFF2A2A30);
        onSurface = MaterialColors.getColor(context, R.attr.colorOnSurface, 0xFFFFFFFF);
        accent = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, 0xFF3F7DE0);
        danger = 0xFFE5534B;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Touching anywhere outside the card dismisses; the card has its own clicks.
        root = new FrameLayout(context);
        // Back and outside taps go through dialog itself; this catches taps on the transparent
        // root area only.
        root.setOnClickListener(v -> dismiss());

        // Rounded coloured card carrying the rows.
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(surface);
        bg.setCornerRadius(dp(20));
        card.setBackground(bg);
        card.setElevation(dp(12));
        // Without this, taps on the card's padding would bubble up to root and close the sheet.
        card.setClickable(true); // swallow clicks so they don't reach the root dismiss
        card.setPadding(0, dp(6), 0, dp(6));
    }

    public static ChatSheet create(Context context) {
        return new ChatSheet(context);
    }

    private int dp(float v) {
        return Math.round(v * density);
    }

    /**
     * Anchor the sheet to a view: the card pops out of it and the reaction bar floats
     * above it. Without an anchor the sheet is a centred card.
     */
    public ChatSheet at(View anchor) {
        this.anchor = anchor;
        return this;
    }

    /** Like {@link #at(View)}, but from the raw touch point — when there is no view. */
    public ChatSheet atPoint(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    /** Adds a title row. */
    public ChatSheet title(String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(18);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(onSurface);
        tv.setPadding(dp(22), dp(14), dp(22), dp(4));
        card.addView(tv);
        return this;
    }

    /** Adds a wrapping, slightly dimmed body text. */
    public ChatSheet message(String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(15);
        tv.setTextColor(onSurface);
        tv.setAlpha(0.8f);
        tv.setLineSpacing(0, 1.1f);
        tv.setPadding(dp(22), dp(6), dp(22), dp(10));
        card.addView(tv);
        return this;
    }

    /** Adds an actionable row; tapping dismisses the sheet then runs the action. */
    public ChatSheet item(int iconRes, String label, boolean destructive, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(12), dp(24), dp(12));
        row.setBackground(ripple());

        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            icon.setColorFilter(destructive ? danger : onSurface);
            icon.setAlpha(destructive ? 1f : 0.75f);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(22), dp(22));
            iconLp.setMarginEnd(dp(18));
            row.addView(icon, iconLp);
        }

        TextView tv = new TextView(context);
        tv.setText(label);
        tv.setTextSize(16);
        tv.setTextColor(destructive ? danger : onSurface);
        row.addView(tv);

        row.setOnClickListener(v -> {
            // Dismissal starts before the action so an action that opens another sheet is not
            // covered by this one. The dialog itself closes only after the exit animation.
            v.setEnabled(false);
            dismiss();
            if (action != null) action.run();
        });
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return this;
    }

    public ChatSheet item(int iconRes, String label, Runnable action) {
        return item(iconRes, label, false, action);
    }

    /** Adds a thin separator line. */
    public ChatSheet divider() {
        View v = new View(context);
        v.setBackgroundColor(onSurface);
        v.setAlpha(0.08f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
        lp.setMargins(0, dp(4), 0, dp(4));
        card.addView(v, lp);
        return this;
    }

    /**
     * Adds a tickbox row and returns the {@link CheckBox}, so the caller can
     * read {@code isChecked()} when it submits.
     */
    public CheckBox checkbox(String label, boolean checked) {
        CheckBox cb = new CheckBox(context);
        cb.setText(label);
        cb.setTextColor(onSurface);
        cb.setChecked(checked);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(14), 0, dp(20), dp(4));
        card.addView(cb, lp);
        return cb;
    }

    /** Adds a labelled switch and returns it. */
    public MaterialSwitch toggle(String label, boolean checked, boolean enabled) {
        MaterialSwitch sw = new MaterialSwitch(context);
        sw.setText(label);
        sw.setTextColor(onSurface);
        sw.setChecked(checked);
        sw.setEnabled(enabled);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(22), 0, dp(22), 0);
        card.addView(sw, lp);
        return sw;
    }

    /**
     * Adds a text input and returns it, so the form reads it on submit. An
     * {@code inputType} of {@code InputType#TYPE_NULL} falls back to sentence-capitalised text.
     */
    public EditText field(String hint, String value, int inputType) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setText(value);
        input.setInputType(inputType == android.text.InputType.TYPE_NULL
                ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                : inputType);
        input.setSelectAllOnFocus(false);
        // The cursor is placed at the end of the prefilled text instead of selecting it.
        if (value != null) input.setSelection(value.length());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(20), 0, dp(20), dp(6));
        card.addView(input, lp);
        return input;
    }

    /**
     * A bottom row: an optional cancel and an optional affirmative action on the
     * right. The affirmative button dismisses the sheet, then runs {@code close} if given.
     */
    public ChatSheet buttons(String cancel, String ok, boolean destructive, Runnable close) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.END);
        row.setPadding(dp(12), dp(6), dp(12), dp(6));
        if (cancel != null) {
            // With no affirmative button, cancel becomes the accented, bold primary action.
            row.addView(button(cancel, ok == null ? accent : onSurface, ok == null, this::dismiss));
        }
        if (ok != null) {
            row.addView(button(ok, destructive ? danger : accent, true, () -> {
                // Only the first tap counts, so a second one during the exit animation runs nothing.
                if (!row.isEnabled()) return;
                row.setEnabled(false);
                dismiss();
                if (close != null) close.run();
            }));
        }
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return this;
    }

    /** A bottom row whose affirmative button runs its action without dismissing. */
    public ChatSheet buttonsKeepOpen(String cancel, String ok, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.END);
        row.setPadding(dp(12), dp(6), dp(12), dp(6));
        if (cancel != null) {
            row.addView(button(cancel, onSurface, false, this::dismiss));
        }
        // ok must not be null here, unlike in buttons().
        row.addView(button(ok, accent, true, action));
        card.addView(row);
        return this;
    }

    private TextView button(String label, int color, boolean bold, Runnable action) {
        TextView tv = new TextView(context);
        tv.setText(label);
        tv.setTextSize(15);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(dp(16), dp(12), dp(16), dp(12));
        tv.setBackground(ripple());
        // action must not be null; rows built by buttons() always pass one.
        tv.setOnClickListener(v -> action.run());
        return tv;
    }

    /** Adds a small dimmed note row (no action). */
    public ChatSheet note(int iconRes, String label) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(8), dp(24), dp(8));

        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            icon.setColorFilter(onSurface);
            icon.setAlpha(0.6f);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(18), dp(18));
            iconLp.setMarginEnd(dp(14));
            row.addView(icon, iconLp);
        }
        TextView tv = new TextView(context);
        tv.setText(label);
        tv.setTextSize(13);
        tv.setTextColor(onSurface);
        tv.setAlpha(0.65f);
        row.addView(tv);
        card.addView(row);
        return this;
    }

    /**
     * Adds a quick-reaction strip. The bar is not part of the sheet card: it floats in
     * its own capsule above it. Tapping an emoji dismisses the sheet and passes the pick
     * to {@code set}; the chevron unfolds the same reactions as a grid. The capsule is
     * placed by {@link #place}, which waits for the sheet's own height.
     */
    public ChatSheet reactions(String[] frequent, String selected, java.util.function.Consumer<String> set) {
        reactionBar = new LinearLayout(context);
        reactionBar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(surface);
        bg.setCornerRadius(dp(26));
        reactionBar.setBackground(bg);
        reactionBar.setElevation(dp(12));
        reactionBar.setClickable(true);
        reactionBar.setPadding(dp(6), dp(4), dp(6), dp(4));

        // All reactions in one horizontally scrolling row.
        GridLayout row = reactionGrid(frequent, selected, set, frequent.length);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        reactionBar.addView(scroll, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView expand = new TextView(context);
        expand.setText("⌄");
        expand.setTextSize(20);
        expand.setGravity(Gravity.CENTER);
        expand.setTextColor(onSurface);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        // Keeps the colour's RGB and replaces its alpha with 0x22, a faint tint of the text
        // colour.
        round.setColor((onSurface & 0x00FFFFFF) | 0x22000000);
        expand.setBackground(round);
        expand.setPadding(0, 0, 0, dp(6));
        expand.setOnClickListener(v -> {
            // Unfold the reactions in place as a grid and lift the capsule by the
            // extra height.
            int beforeHeight = reactionBar.getHeight();
            reactionBar.removeView(scroll);
            reactionBar.removeView(expand);
            // The grid wraps at seven columns, so a long list becomes several rows.
            reactionBar.addView(reactionGrid(frequent, selected, set, 7));
            reactionBar.post(() -> reactionBar.animate()
                    .translationY(beforeHeight - reactionBar.getHeight())
                    .setDuration(150).start());
            // Less rounded background for the taller grid.
            GradientDrawable grown = new GradientDrawable();
            grown.setColor(surface);
            grown.setCornerRadius(dp(22));
            reactionBar.setBackground(grown);
        });
        LinearLayout.LayoutParams expandLp = new LinearLayout.LayoutParams(dp(36), dp(36));
        expandLp.setMarginStart(dp(2));
        reactionBar.addView(expand, expandLp);
        return this;
    }

    private GridLayout reactionGrid(String[] emojis, String selected,
                                    java.util.function.Consumer<String> set, int columns) {
        GridLayout row = new GridLayout(context);
        row.setColumnCount(columns);
        for (String emoji : emojis) {
            TextView tv = new TextView(context);
            tv.setText(emoji);
            tv.setTextSize(25);
            tv.setGravity(Gravity.CENTER);
            tv.setBackground(emoji.equals(selected) ? selectedCircle() : ripple());
            // The sheet is dismissed and the pick delivered only after the short pop animation
            // ends; the cell is disabled on the first tap, so a second tap during those 90ms is
            // ignored.
            tv.setOnClickListener(v -> {
                v.setEnabled(false);
                v.animate().scaleX(1.35f).scaleY(1.35f).setDuration(90)
                    .withEndAction(() -> {
                        dismiss();
                        set.accept(emoji);
                    }).start();
            });
            // Each cell is a fixed 42 by 44dp, regardless of the emoji's glyph size.
            row.addView(tv, new ViewGroup.LayoutParams(dp(42), dp(44)));
        }
        return row;
    }

    private Drawable selectedCircle() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // The same alpha swap at 0x55 marks the currently selected reaction with a stronger accent
        // tint.
        d.setColor((accent & 0x00FFFFFF) | 0x55000000);
        return d;
    }

    /** Adds an arbitrary view to the card. */
    public ChatSheet view(View v) {
        card.addView(v);
        return this;
    }

    /** The theme's selectable item background, for touch feedback on rows and buttons. */
    private Drawable ripple() {
        TypedValue out = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, out, true);
        return context.getDrawable(out.resourceId);
    }

    /** Shows the sheet; returns itself so callers can chain. */
    public ChatSheet show() {
        // A negative anchorX means no point was given, so a touch at x = 0 with y set still counts
        // as anchored.
        boolean anchored = anchor != null || anchorX >= 0;
        int screenW = context.getResources().getDisplayMetrics().widthPixels;
        // Anchored cards are narrower (230dp against 300dp) and keep at least 16dp per side
        // instead of 24dp on small screens.
        int width = Math.min(anchored ? dp(230) : dp(300), screenW - dp(anchored ? 32 : 48));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Long menus scroll instead of running off screen.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(card);
        scroll.setClipToPadding(false);
        float[] anchorPoint = {anchorX, anchorY};
        if (anchored && anchor != null) {
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            anchorPoint[0] = loc[0] + anchor.getWidth() / 2f;
            anchorPoint[1] = loc[1] + anchor.getHeight() / 2f;
        }

        if (anchored) {
            // Hidden until measured: the card is placed around the touch point once
            // its real height is known, then grows out of it. The capsule is sized
            // on its own, not like the card.
            scroll.setVisibility(View.INVISIBLE);
            if (reactionBar != null) {
                reactionBar.setVisibility(View.INVISIBLE);
                // The capsule width is capped at 350dp and otherwise leaves 12dp on each side. The
                // same 12dp margin is used when clamping it in place().
                int pill = Math.min(screenW - dp(24), dp(350));
                root.addView(reactionBar, new FrameLayout.LayoutParams(pill, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b,
                                           int ol, int ot, int or, int ob) {
                    // The listener is removed on its first call so placement runs once. The post
                    // defers it until after the layout pass, so root's size and insets are final.
                    root.removeOnLayoutChangeListener(this);
                    // anchorPoint is an array so the view-based centre computed above can be
                    // captured by this lambda.
                    root.post(() -> place(scroll, width, anchorPoint[0], anchorPoint[1]));
                }
            });
        } else {
            lp.gravity = Gravity.CENTER;
        }
        root.addView(scroll, lp);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.45f);
            // Resizing for the keyboard lets place() read the ime inset and keep fields above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Blur what is behind the anchored variant; needs API 31.
            if (Build.VERSION.SDK_INT >= 31 && anchored) {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.getAttributes().setBlurBehindRadius(dp(12));
            }
        }
        // Both variants start invisible and scaled down. The centred one animates right after
        // show, while the anchored one animates in place() once measured.
        card.setAlpha(0f);
        card.setScaleX(anchored ? 0.6f : 0.92f);
        card.setScaleY(anchored ? 0.6f : 0.92f);
        dialog.show();
        if (!anchored) {
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        }
        return this;
    }

    /** Clamps the card and capsule on screen around the touch point and reveals them. */
    private void place(ScrollView scroll, int width, float ax, float ay) {
        int[] roots = new int[2];
        root.getLocationOnScreen(roots);
        // The anchor point is in screen coordinates, and the margins below are relative to root,
        // so the root's own screen offset is subtracted.
        float tx = ax - roots[0];
        float ty = ay - roots[1];

        // Inside tappable space, below the bars and above the keyboard: a sheet
        // drawn under the navigation bar is a sheet with unreachable buttons.
        int minTop = dp(8), maxBottom = root.getHeight() - dp(8);
        WindowInsetsCompat bars = ViewCompat.getRootWindowInsets(root);
        if (bars != null) {
            Insets i = bars.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()
                    | WindowInsetsCompat.Type.displayCutout());
            minTop += i.top;
            maxBottom -= i.bottom;
        }
        // Reserved gap above the card for the reaction capsule: its 24dp height budget plus 28dp
        // headroom and an 8dp gap. Zero without a capsule, so the card may then go up to minTop.
        int pillSpace = reactionBar == null ? 0 : (dp(24 + 28) + dp(8));

        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        // The card never exceeds the free band between the bars minus the capsule gap, and never
        // drops below 120dp even on a cramped screen. Taller content scrolls inside the
        // ScrollView. For example, a 2000px card in a 1500px band is capped at 1500px.
        int cardH = Math.min(card.getMeasuredHeight(), Math.max(dp(120), maxBottom - minTop - pillSpace));

        // The card is centred on the point horizontally and kept 16dp from either edge. If the
        // screen is narrower than width + 32dp, the left clamp wins.
        int left = (int) Math.max(dp(16), Math.min(root.getWidth() - width - dp(16), tx - width / 2f));
        int top;
        // The card goes below the point if it fits, otherwise above it (leaving room for the
        // capsule). Failing both, it is pushed as low as it can go while its top still clears the
        // capsule gap.
        if (ty + dp(8) + cardH <= maxBottom) {
            top = (int) (ty + dp(8));                              // below the point
        } else if (ty - dp(8) - cardH >= minTop + pillSpace) {
            top = (int) (ty - dp(8) - cardH);                      // above it
        } else {
            top = Math.max(minTop + pillSpace, maxBottom - cardH); // filled gap
        }
        // A final clamp: when cardH was held at the 120dp floor, the branches above can still
        // yield a top outside the band. Here the upper bound wins over the lower.
        top = Math.max(minTop + pillSpace, Math.min(maxBottom - cardH, top));

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scroll.getLayoutParams();
        lp.width = width;
        lp.height = cardH;
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.gravity = Gravity.TOP | Gravity.START;
        scroll.setLayoutParams(lp);
        // The card grows out of the touch point.
        card.setPivotX(Math.max(0, Math.min(width, tx - left)));
        card.setPivotY(Math.max(0, Math.min(cardH, ty - top)));
        scroll.setVisibility(View.VISIBLE);
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(new OvershootInterpolator(1.1f)).start();

        if (reactionBar != null) {
            FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) reactionBar.getLayoutParams();
            rlp.leftMargin = (int) Math.max(dp(12), Math.min(root.getWidth() - rlp.width - dp(12), tx - rlp.width / 2f));
            // The capsule sits exactly pillSpace above the card's top, which the clamps keep at
            // least minTop + pillSpace. So the capsule never starts above minTop.
            rlp.topMargin = top - pillSpace;
            rlp.gravity = Gravity.TOP | Gravity.START;
            reactionBar.setLayoutParams(rlp);
            reactionBar.setVisibility(View.VISIBLE);
            reactionBar.setAlpha(0f);
            reactionBar.setTranslationY(dp(10));
            reactionBar.animate().alpha(1f).translationY(0f).setStartDelay(60).setDuration(200).start();
        }
    }

    public void dismiss() {
        // The check stops a second dismiss, for example a row tap followed by an outside tap, from
        // starting the exit animation again on a closed dialog.
        if (!dialog.isShowing()) return;
        if (reactionBar != null) {
            reactionBar.animate().alpha(0f).setDuration(100).start();
        }
        card.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(120)
                .withEndAction(() -> {
                    // IllegalArgumentException is swallowed because the window may already be
                    // detached when the 120ms animation ends, for example if the activity has
                    // gone.
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException ignored) {
                    }
                }).start();
    }

    /** Runs after the sheet is gone however it went — a button, a tap outside, Back. */
    public ChatSheet onDismiss(Runnable action) {
        // This uses the dialog's single dismiss listener, so a later call replaces an earlier one.
        dialog.setOnDismissListener(d -> action.run());
        return this;
    }

    /** Confirmation sheet with an optional title and message, a cancel and a confirm button. */
    public static void confirm(Context context, String title, String message, String confirmText,
                               boolean destructive, Runnable action) {
        ChatSheet sheet = ChatSheet.create(context);
        if (title != null) sheet.title(title);
        if (message != null) sheet.message(message);
        sheet.buttons(context.getString(android.R.string.cancel), confirmText,
                destructive, action).show();
    }

    public static void info(Context context, String message) {
        ChatSheet.create(context).message(message)
                .buttons(null, context.getString(android.R.string.ok), false, null).show();
    }

    /** A single-line text prompt. {@code done} receives the trimmed text on confirm. */
    public static void ask(Context context, String title, String hint, String value,
                           int inputType, java.util.function.Consumer<String> done) {
        ChatSheet sheet = ChatSheet.create(context).title(title);
        EditText field = sheet.field(hint, value, inputType);
        sheet.buttons(context.getString(android.R.string.cancel),
                context.getString(android.R.string.ok), false,
                () -> done.accept(field.getText().toString().trim()));
        sheet.show();
        field.requestFocus();
        // The short delay lets the dialog window gain focus before the keyboard is requested.
        field.postDelayed(() -> Views.showKeyboard(field), 150);
    }

    /** A choice list; {@code done} receives the index of the tapped option. */
    public static void choose(Context context, String title, List<String> options,
                              java.util.function.Consumer<Integer> done) {
        ChatSheet sheet = ChatSheet.create(context);
        if (title != null) sheet.title(title);
        for (int i = 0; i < options.size(); i++) {
            final int idx = i;
            // idx is copied into a final local because the loop variable cannot be captured by the
            // lambda.
            sheet.item(0, options.get(i), () -> done.accept(idx));
        }
        sheet.show();
    }

    static List<String> list(String... values) {
        ArrayList<String> out = new ArrayList<>();
        java.util.Collections.addAll(out, values);
        return out;
    }
}
