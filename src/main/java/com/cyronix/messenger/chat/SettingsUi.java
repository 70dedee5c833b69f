package com.cyronix.messenger.chat;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.cyronix.messenger.R;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The building blocks of the settings screens, built in code: a screen with a titled bar, cards,
 * headers, rows, switches, sliders and notes.
 * <p>
 * A row is a horizontal LinearLayout: child 0 is the icon ImageView (gone without an icon),
 * child 1 the column of title and subtitle, child 2 the value on the right. Callers reach into
 * this structure (setValue, setSub, the folders screen), so it stays fixed.
 */
final class SettingsUi {

    private static final int DANGER = 0xFFE5534B;

    private final Context context;
    /** Row icons sit on a soft square of their colour instead of standing alone. */
    boolean squares;

    SettingsUi(Context context) {
        this.context = context;
    }

    /** Converts dp to pixels, rounded to the nearest pixel. */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    int accent() {
        return MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, 0xFF3F7DE0);
    }

    private int onSurface() {
        return MaterialColors.getColor(context,
                com.google.android.material.R.attr.colorOnSurface, 0xFFFFFFFF);
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Makes the activity's content a bar with a back arrow and the title over a scrolling column,
     * and returns that column.
     */
    LinearLayout screen(Activity activity, String title) {
        LinearLayout root = column();
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(4), dp(16), dp(4));
        bar.addView(iconButton(R.drawable.ic_arrow_back, R.string.chat_back, activity::finish),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView name = new TextView(context);
        name.setText(title);
        name.setTextSize(20);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine();
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setPadding(dp(8), 0, 0, 0);
        bar.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(context);
        LinearLayout box = column();
        box.setPadding(0, dp(4), 0, dp(24));
        scroll.addView(box, new ViewGroup.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The screen pads itself by the system bars, so nothing is drawn under them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        activity.setContentView(root);
        return box;
    }

    /** Adds a rounded card to {@code parent} and returns it as the column to fill. */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(MaterialColors.getColor(context,
                com.google.android.material.R.attr.colorSurfaceContainer, 0xFF222226));
        shape.setCornerRadius(dp(squares ? 16 : 12));
        card.setBackground(shape);
        card.setPadding(0, dp(4), 0, dp(4));
        card.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(12), dp(6), dp(12), dp(6));
        parent.addView(card, lp);
        return card;
    }

    void header(LinearLayout parent, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(14);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(accent());
        view.setPadding(dp(16), dp(10), dp(16), dp(4));
        parent.addView(view);
    }

    /** Grey small text between cards. */
    void note(LinearLayout box, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(13);
        view.setAlpha(0.6f);
        view.setPadding(dp(28), dp(2), dp(28), dp(8));
        box.addView(view);
    }

    /**
     * A row with an icon (0 for none) drawn in {@code tint} (0 for the accent), a title, an
     * optional subtitle and value, and an optional tap action.
     */
    LinearLayout row(LinearLayout parent, int iconRes, int tint, String title, String sub,
                     String value, Runnable onClick) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(16), dp(8), dp(16), dp(8));

        ImageView icon = new ImageView(context);
        int color = tint != 0 ? tint : accent();
        icon.setImageTintList(ColorStateList.valueOf(color));
        LinearLayout.LayoutParams iconLp;
        if (squares) {
            GradientDrawable square = new GradientDrawable();
            square.setCornerRadius(dp(8));
            // The icon's colour at about 15% alpha.
            square.setColor((color & 0x00FFFFFF) | 0x26000000);
            icon.setBackground(square);
            icon.setPadding(dp(6), dp(6), dp(6), dp(6));
            iconLp = new LinearLayout.LayoutParams(dp(34), dp(34));
        } else {
            iconLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        }
        iconLp.setMarginEnd(dp(16));
        if (iconRes != 0) icon.setImageResource(iconRes);
        else icon.setVisibility(View.GONE);
        row.addView(icon, iconLp);

        LinearLayout texts = column();
        TextView name = new TextView(context);
        name.setText(title);
        name.setTextSize(16);
        texts.addView(name);
        TextView below = new TextView(context);
        below.setTextSize(13);
        below.setAlpha(0.6f);
        texts.addView(below);
        setText(below, sub);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        TextView right = new TextView(context);
        right.setTextSize(15);
        right.setTextColor(accent());
        right.setPadding(dp(12), 0, 0, 0);
        row.addView(right);
        setText(right, value);

        if (onClick != null) {
            ripple(row);
            row.setOnClickListener(v -> onClick.run());
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /** A row whose switch at the end, or a tap anywhere on it, flips the setting. */
    void switchRow(LinearLayout parent, int iconRes, String title, String sub, boolean checked,
                   Consumer<Boolean> onChange) {
        LinearLayout row = row(parent, iconRes, 0, title, sub, null, null);
        MaterialSwitch toggle = new MaterialSwitch(context);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener((button, on) -> onChange.accept(on));
        row.addView(toggle);
        ripple(row);
        row.setOnClickListener(v -> toggle.toggle());
    }

    /** A row in the warning colour, for deleting and resetting. */
    void dangerRow(LinearLayout parent, int iconRes, String title, Runnable onClick) {
        LinearLayout row = row(parent, iconRes, DANGER, title, null, null, onClick);
        ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).setTextColor(DANGER);
    }

    /** A label with the current value over a slider from min to max; moves report the value. */
    void slider(LinearLayout parent, String label, int min, int max, int value, IntConsumer onChange) {
        LinearLayout top = new LinearLayout(context);
        top.setPadding(dp(16), dp(10), dp(16), 0);
        TextView name = new TextView(context);
        name.setText(label);
        name.setTextSize(16);
        top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        TextView shown = new TextView(context);
        shown.setText(String.valueOf(value));
        shown.setTextColor(accent());
        top.addView(shown);
        parent.addView(top);

        SeekBar bar = new SeekBar(context);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setPadding(dp(20), dp(8), dp(20), dp(12));
        bar.setProgressTintList(ColorStateList.valueOf(accent()));
        bar.setThumbTintList(ColorStateList.valueOf(accent()));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                shown.setText(String.valueOf(progress));
                onChange.accept(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        parent.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    }

    /** A borderless round icon button in the text colour. */
    ImageButton iconButton(int iconRes, int descRes, Runnable onClick) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setImageTintList(ColorStateList.valueOf(onSurface()));
        button.setContentDescription(context.getString(descRes));
        TypedValue ripple = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        button.setBackgroundResource(ripple.resourceId);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    /** Shows {@code value} on the right of a row made by {@link #row}. */
    static void setValue(LinearLayout row, String value) {
        setText((TextView) row.getChildAt(2), value);
    }

    /** Shows {@code sub} under the title of a row made by {@link #row}, with or without one before. */
    static void setSub(LinearLayout row, String sub) {
        setText((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1), sub);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void ripple(View view) {
        TypedValue ripple = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        view.setBackgroundResource(ripple.resourceId);
    }
}
