package com.cyronix.messenger.games;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cyronix.messenger.R;

import java.util.Random;
import java.util.function.LongFunction;

/** The casino look shared by Roulette and Slots: felt, gold buttons, the chip picker and the win effects. */
final class CasinoUi {

    static final int GOLD = 0xFFE7B94C;
    static final int CREAM = 0xFFFFF4D6;

    private CasinoUi() {}

    static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** Text on the felt, with a soft shadow so it reads on green. */
    static TextView label(Context c, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setShadowLayer(dp(c, 2), 0, dp(c, 1), 0x99000000);
        return t;
    }

    /** A dark rounded panel with a thin gold edge, for the bet table and the pay table. */
    static Drawable panel(Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0x40000000);
        d.setStroke(dp(c, 1), 0x66E7B94C);
        d.setCornerRadius(dp(c, 14));
        return d;
    }

    /** An outlined gold-edged button; textRes 0 leaves the text to the caller. */
    static MaterialButton outlineButton(Context c, int textRes) {
        MaterialButton b = new MaterialButton(c, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        if (textRes != 0) b.setText(textRes);
        b.setTextColor(CREAM);
        b.setStrokeColor(ColorStateList.valueOf(GOLD));
        b.setStrokeWidth(dp(c, 1));
        b.setCornerRadius(dp(c, 12));
        b.setAllCaps(false);
        return b;
    }

    /** The filled gold button of the main action (Spin). */
    static MaterialButton goldButton(Context c, int textRes) {
        MaterialButton b = new MaterialButton(c);
        if (textRes != 0) b.setText(textRes);
        b.setBackgroundTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFF8A7A52, GOLD}));
        b.setTextColor(0xFF3A2600);
        b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setCornerRadius(dp(c, 14));
        b.setMinHeight(dp(c, 54));
        b.setAllCaps(false);
        return b;
    }

    /**
     * Counts the text of a view up from one amount to another. Whoever sets the view's text in
     * the meantime (a new balance) stops the count, so it never ends on a stale amount.
     */
    static void countUp(TextView view, long from, long to, LongFunction<String> format) {
        Object running = view.getTag();
        if (running instanceof ValueAnimator) ((ValueAnimator) running).cancel();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(Math.min(1400, 500 + Math.abs(to - from) / 4));
        String[] last = {format.apply(from)};
        view.setText(last[0]);
        anim.addUpdateListener(a -> {
            if (!view.getText().toString().equals(last[0])) {
                a.cancel();
                return;
            }
            float f = (float) a.getAnimatedValue();
            last[0] = format.apply(from + Math.round((to - from) * (double) f));
            view.setText(last[0]);
        });
        view.setTag(anim);
        anim.start();
    }

    /** The table cloth: green felt with a light centre, a fine weave and a dark rim. */
    static final class Felt extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint weave = new Paint();
        private final float step;

        Felt(Context c) {
            step = dp(c, 6);
            weave.setColor(0x0DFFFFFF);
            weave.setStrokeWidth(1);
        }

        @Override protected void onBoundsChange(Rect b) {
            float r = Math.max(1, Math.max(b.width(), b.height()) * 0.75f);
            paint.setShader(new RadialGradient(b.exactCenterX(), b.height() * 0.35f, r,
                    new int[]{0xFF1F8A4C, 0xFF0E5A30, 0xFF07331B}, new float[]{0f, 0.6f, 1f},
                    Shader.TileMode.CLAMP));
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawRect(b, paint);
            for (float x = b.left - b.height(); x < b.right; x += step) {
                canvas.drawLine(x, b.top, x + b.height(), b.bottom, weave);
            }
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * A row of round casino chips to pick the stake: the given sizes, then all-in and a custom
     * amount typed in a dialog.
     */
    static final class BetPicker extends LinearLayout {
        private static final int[] COLORS = {0xFFC62828, 0xFF1565C0, 0xFF2E7D32, 0xFF212121, 0xFF6A1B9A, 0xFF8D6E63};
        private final int[] chips;
        private final TextView[] views;
        private final int allIn, custom;
        private int selected;
        private long customValue;
        private Runnable onChange;

        BetPicker(Context c, int[] chips, int initial) {
            super(c);
            this.chips = chips;
            allIn = chips.length;
            custom = chips.length + 1;
            views = new TextView[chips.length + 2];
            setGravity(Gravity.CENTER);
            for (int i = 0; i < views.length; i++) {
                TextView chip = label(c, 13, 0xFFFFFFFF, true);
                chip.setGravity(Gravity.CENTER);
                chip.setSingleLine();
                int index = i;
                chip.setOnClickListener(v -> {
                    if (index == custom) askCustom();
                    else select(index);
                });
                LayoutParams lp = new LayoutParams(dp(c, 46), dp(c, 46));
                lp.setMargins(dp(c, 3), 0, dp(c, 3), 0);
                addView(chip, lp);
                views[i] = chip;
            }
            views[allIn].setContentDescription(c.getString(R.string.casino_all_in));
            views[custom].setContentDescription(c.getString(R.string.casino_custom_title));
            selected = 0;
            for (int i = 0; i < chips.length; i++) if (chips[i] == initial) selected = i;
            render();
        }

        void setOnChange(Runnable r) {
            onChange = r;
        }

        /** The stake of the picked chip; all-in stakes the whole balance. */
        long value(long balance) {
            if (selected == allIn) return balance;
            if (selected == custom) return customValue;
            return chips[selected];
        }

        boolean allIn() {
            return selected == allIn;
        }

        @Override public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (TextView v : views) v.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.5f);
        }

        private void select(int index) {
            selected = index;
            render();
            if (onChange != null) onChange.run();
        }

        private void askCustom() {
            Context c = getContext();
            FrameLayout holder = new FrameLayout(c);
            holder.setPadding(dp(c, 20), dp(c, 8), dp(c, 20), 0);
            EditText field = new EditText(c);
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            field.setHint(R.string.casino_custom_hint);
            field.setSingleLine();
            if (customValue > 0) field.setText(String.valueOf(customValue));
            holder.addView(field);
            new MaterialAlertDialogBuilder(c)
                    .setTitle(R.string.casino_custom_title)
                    .setView(holder)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        long typed;
                        try {
                            typed = Long.parseLong(field.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            typed = 0;
                        }
                        if (typed <= 0) return;
                        customValue = typed;
                        select(custom);
                    })
                    .show();
        }

        private void render() {
            Context c = getContext();
            for (int i = 0; i < views.length; i++) {
                String text = i == allIn ? c.getString(R.string.casino_all_in_short)
                        : i == custom ? (customValue > 0 ? shortAmount(customValue) : c.getString(R.string.casino_custom))
                        : shortAmount(chips[i]);
                views[i].setText(text);
                boolean on = i == selected;
                GradientDrawable d = new GradientDrawable();
                d.setShape(GradientDrawable.OVAL);
                d.setColor(COLORS[Math.min(i, COLORS.length - 1)]);
                // The picked chip wears a solid gold ring, the others a dashed white edge.
                if (on) d.setStroke(dp(c, 4), GOLD);
                else d.setStroke(dp(c, 3), 0xCCFFFFFF, dp(c, 4), dp(c, 3));
                views[i].setBackground(d);
                views[i].setScaleX(on ? 1.1f : 1f);
                views[i].setScaleY(on ? 1.1f : 1f);
            }
        }

        private static String shortAmount(long v) {
            if (v >= 1_000_000 && v % 1_000_000 == 0) return v / 1_000_000 + "M";
            if (v >= 1000 && v % 1000 == 0) return v / 1000 + "K";
            return CasinoBank.fmt(v);
        }
    }

    /**
     * The win show over a board: a burst of gold coins, the amount popping up and, for big wins
     * and jackpots, a title. Tier 1 is a plain win, 2 a big win, 3 a jackpot.
     */
    static final class WinFx {
        private final Random random = new Random();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] px = new float[0], py = new float[0], vx = new float[0], vy = new float[0];
        private String amount, title;
        private int tier;
        private long start, end;

        WinFx() {
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void start(String amount, String title, int tier, float width, float height, long now) {
            this.amount = amount;
            this.title = title;
            this.tier = tier;
            start = now;
            end = now + (tier == 3 ? 4000 : tier == 2 ? 2800 : 1800);
            int n = tier == 3 ? 90 : tier == 2 ? 48 : 24;
            px = new float[n];
            py = new float[n];
            vx = new float[n];
            vy = new float[n];
            float unit = Math.max(1f, Math.min(width, height));
            for (int i = 0; i < n; i++) {
                // Coins leave the centre upwards and outwards, in pixels per second.
                double a = Math.PI * (1.1 + 0.8 * random.nextDouble());
                float speed = unit * (0.6f + random.nextFloat() * 0.9f);
                px[i] = width / 2f;
                py[i] = height / 2f;
                vx[i] = (float) Math.cos(a) * speed;
                vy[i] = (float) Math.sin(a) * speed;
            }
        }

        void stop() {
            end = 0;
        }

        /** Draws the current frame; true while the show goes on. */
        boolean draw(Canvas c, float width, float height, long now) {
            if (now >= end || amount == null) return false;
            float t = (now - start) / 1000f;
            float life = (end - start) / 1000f;
            float fade = Math.min(1f, (life - t) / 0.4f);
            float unit = Math.min(width, height);
            if (tier >= 2) {
                paint.setShader(null);
                paint.setColor(((int) (0x66 * fade) << 24));
                c.drawRect(0, 0, width, height, paint);
            }
            // Coins under gravity, each a gold disc with a lighter face.
            float g = unit * 1.6f;
            float r = unit * 0.018f;
            for (int i = 0; i < px.length; i++) {
                float x = px[i] + vx[i] * t;
                float y = py[i] + vy[i] * t + g * t * t / 2f;
                if (y - r > height) continue;
                paint.setColor(0xFFB8860B);
                paint.setAlpha((int) (255 * fade));
                c.drawCircle(x, y, r, paint);
                paint.setColor(0xFFFFD54F);
                paint.setAlpha((int) (255 * fade));
                c.drawCircle(x - r * 0.15f, y - r * 0.15f, r * 0.7f, paint);
            }
            // The amount pops up with an overshoot, then stays.
            float pop = t < 0.3f ? 0.5f + (t / 0.3f) * 0.7f : t < 0.45f ? 1.2f - (t - 0.3f) / 0.15f * 0.2f : 1f;
            text.setShader(new LinearGradient(0, height / 2f - unit * 0.1f, 0, height / 2f + unit * 0.05f,
                    0xFFFFF3C4, GOLD, Shader.TileMode.CLAMP));
            text.setShadowLayer(unit * 0.02f, 0, 0, 0xCC000000);
            text.setAlpha((int) (255 * fade));
            text.setTextSize(unit * (tier == 3 ? 0.16f : tier == 2 ? 0.14f : 0.12f) * pop);
            c.drawText(amount, width / 2f, height / 2f + unit * 0.05f, text);
            if (title != null) {
                // The title pulses while it shows.
                float pulse = 1f + 0.06f * (float) Math.sin(t * 9);
                text.setTextSize(unit * 0.09f * pulse);
                c.drawText(title, width / 2f, height / 2f - unit * 0.12f, text);
            }
            text.setShader(null);
            text.clearShadowLayer();
            return true;
        }
    }

    /**
     * Marquee bulbs round a frame. Mode 0 is steady (every other bulb lit), 1 a chase while the
     * reels run, 2 all bulbs blinking together for a win.
     */
    static final class Bulbs {
        int mode;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /** Draws the bulbs; true while they animate. */
        boolean draw(Canvas c, RectF frame, float bulbRadius, long now) {
            float gap = bulbRadius * 6f;
            int across = Math.max(2, Math.round(frame.width() / gap));
            int down = Math.max(2, Math.round(frame.height() / gap));
            int total = 2 * (across + down);
            for (int i = 0; i < total; i++) {
                float x, y;
                // Clockwise from the top-left corner: top, right, bottom, left.
                if (i < across) {
                    x = frame.left + frame.width() * i / across;
                    y = frame.top;
                } else if (i < across + down) {
                    x = frame.right;
                    y = frame.top + frame.height() * (i - across) / down;
                } else if (i < 2 * across + down) {
                    x = frame.right - frame.width() * (i - across - down) / across;
                    y = frame.bottom;
                } else {
                    x = frame.left;
                    y = frame.bottom - frame.height() * (i - 2 * across - down) / down;
                }
                boolean lit;
                if (mode == 1) lit = (i + now / 70) % 4 == 0;
                else if (mode == 2) lit = (now / 220) % 2 == 0;
                else lit = i % 2 == 0;
                if (lit) {
                    paint.setColor(0x55FFE082);
                    c.drawCircle(x, y, bulbRadius * 2f, paint);
                }
                paint.setColor(lit ? 0xFFFFF3C4 : 0xFF8A6A2A);
                c.drawCircle(x, y, bulbRadius, paint);
            }
            return mode != 0;
        }
    }
}
