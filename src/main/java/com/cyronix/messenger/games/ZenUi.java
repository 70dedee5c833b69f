/*
 * Builds the views and colors for the Zen screens as static factories on a class that cannot be
 * instantiated. Every factory creates a fresh, unattached view that the caller sizes and adds.
 * They all share one cached typeface from font() and convert density-independent sizes through
 * dp(). Text shrinks single-line labels to fit their width and is reused by header, window and
 * Button. The TabBar, BackTriangle and Button classes add custom drawing or touch handling on top
 * of these helpers.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyronix.messenger.R;

//Shared view building blocks and palette used across the Zen screen.
final class ZenUi {
    static final int BG = 0xff26262e;
    static final int BROWN = 0xffb4643c;
    static final int BROWN_DARK = 0xff7a4126;
    static final int GREEN = 0xff86b94a;
    static final int GREY_TEXT = 0xffb8b8c0;
    static final int LINE = 0xff2e2e37;
    static final int MAGENTA = 0xffb0459b;
    static final int PANEL = 0xff1e1e25;
    static final int ROW = 0xff1c1c22;
    static final int TEAL = 0xff45b8b5;
    static final int TRACK = 0xff3e3f4c;
    //two-tone button styles: {top, bottom}
    static final int[] BLUE = {0xff9dbcf6, 0xff5d88e6};
    static final int[] GREY = {0xffa3a3a8, 0xff6f6f75};
    static final int[] YELLOW = {0xfff6ce4b, 0xffdca428};
    static final int[] GOLD = {0xffdda941, 0xffb27a22};

    private ZenUi() {}

    /**
     * Loaded once and shared by every view built here, so the assets of the first Context passed
     * in decide the font for all later calls.
     */
    private static Typeface font;

    //App-wide font - Nunito at its heaviest variable weight
    static Typeface font(Context context) {
        // After the first call the field is never null again, because every failed load falls back
        // to the bold default, so later calls just return the cached face.
        if (font == null) {
            try {
                font = new Typeface.Builder(context.getAssets(), "fonts/nunito.ttf")
                    .setFontVariationSettings("'wght' 1000").build();
            }
            catch (RuntimeException unsupported) {
                font = null; //fall through to the default heavy face
            }
            if (font == null) {
                font = Typeface.DEFAULT_BOLD;
            }
        }
        return font;
    }

    /**
     * Converts dp to pixels for the current display and rounds to the nearest pixel, e.g. 12dp at
     * density 2.0 gives 24px and 2.4dp at density 1.5 gives 3.6, which rounds to 4px.
     */
    static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    static Text text(Context context, float spTextSize, int color, float glowDp) {
        return new Text(context, spTextSize, color, glowDp);
    }

    //Bold label with an optional soft dark glow - used for every wordmark in the UI.
    //Single-line labels shrink-to-fit their width (down to 60% of their size)
    static final class Text extends TextView {
        /**
         * Pixel size last requested through setTextSize; it stays 0 until a size is set, and
         * onMeasure never shrinks past 60% of it.
         */
        private float baseSize;

        Text(Context context, float spTextSize, int color, float glowDp) {
            super(context);
            setTypeface(font(context));
            setTextSize(spTextSize);
            setTextColor(color);
            setIncludeFontPadding(false);
            float density = context.getResources().getDisplayMetrics().density;
            if (glowDp > 0) {
                // The glow is a black shadow centered horizontally and pushed 0.8dp down; its blur
                // radius is 0.6dp more than glowDp, capped at 3dp, so glowDp 1.1 gives 1.7dp and
                // glowDp 2.4 gives 3dp.
                setShadowLayer(Math.min(3f, 0.6f + glowDp) * density, 0, 0.8f * density, 0x99000000);
            }
            // The padding grows with the glow up to 2dp and is 0 when there is no glow, e.g.
            // glowDp 1.6 at density 3 gives 4.8, which rounds to 5px on every side.
            int pad = Math.round(Math.min(2f, glowDp) * density);
            setPadding(pad, pad, pad, pad);
        }

        //remember the requested size as the upper bound for the shrink pass
        @Override
        public void setTextSize(int unit, float size) {
            super.setTextSize(unit, size);
            // onMeasure calls super.setTextSize directly, so its shrunken sizes bypass this
            // override and baseSize keeps the requested size, which lets the label grow back when
            // the text gets shorter.
            baseSize = getTextSize();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //shrink-to-fit only makes sense for single-line labels with a bounded width
            if (getMaxLines() == 1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && baseSize > 0) {
                // Width left for glyphs once the padding is taken off, and baseSize is always the
                // width used, so the result does not depend on any earlier shrink.
                int available = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
                TextPaint measure = new TextPaint(getPaint());
                measure.setTextSize(baseSize);
                float width = measure.measureText(getText().toString());
                float target = baseSize;
                if (width > available && width > 0) {
                    // The size is scaled by the ratio of available to needed width, clamped at
                    // 60%, e.g. baseSize 60px, 300px available and 400px needed gives 45px, while
                    // 1000px needed would give 18px, so the clamp sets 36px.
                    target = Math.max(baseSize * 0.6f, baseSize * available / width);
                }
                // The size is reset only when it differs by more than half a pixel, so each
                // measure pass does not set it again for a rounding difference; when the text
                // fits, this restores baseSize.
                if (Math.abs(target - getTextSize()) > 0.5f) {
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            super.setText(text, type);
            // The shrink target depends on the text, so any new text has to be measured again even
            // when the view's bounds are unchanged.
            requestLayout(); //new text, fresh shrink pass
        }
    }

    //Tiny flat TextView for status/value readouts
    static TextView plain(Context context, float spTextSize, int color) {
        // Unlike Text, this view has no glow, no padding and no shrink-to-fit.
        TextView t = new TextView(context);
        t.setTypeface(font(context));
        t.setTextSize(spTextSize);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        return t;
    }

    //A solid color header bar. Title left,
    //optional two score panels
    static LinearLayout header(Context context, int color, String title, String scoreA, String scoreB, int panelWidth) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(color);
        bar.setPadding(dp(context, 12), dp(context, 2), dp(context, 6), dp(context, 2));
        Text name = ZenUi.text(context, 26, Color.WHITE, 2.4f);
        name.setText(title);
        name.setSingleLine();
        // With zero width and weight 1, the title takes whatever the fixed-width score panels
        // leave, and that bounded width is what lets its single line shrink to fit.
        bar.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Score A comes before score B; a null score adds no panel, so with both null the bar
        // holds only the title.
        for (String score : new String[] {scoreA, scoreB}) {
            if (score != null) {
                Text panel = ZenUi.text(context, 17, Color.WHITE, 1.8f);
                panel.setSingleLine();
                panel.setText(score);
                panel.setGravity(Gravity.CENTER);
                // Each panel has the caller's fixed pixel width and a 6dp gap before it, so a long
                // score shrinks inside the panel instead of widening it.
                LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                scoreParams.setMarginStart(dp(context, 6));
                bar.addView(panel, scoreParams);
            }
        }
        return bar;
    }

    //dark outlined row panel for a setting (label + control on one line)
    static LinearLayout row(Context context) {
        LinearLayout r = new LinearLayout(context);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(context, 10), dp(context, 5), dp(context, 6), dp(context, 5));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ROW);
        // The outline is 1 raw pixel wide, not scaled by density.
        bg.setStroke(1, LINE);
        r.setBackground(bg);
        return r;
    }

    //a round ball swatch; type 19 is drawn as a multicolor gradient
    static View ballIcon(Context context, int ball) {
        View view = new View(context);
        GradientDrawable d;
        // The rainbow ball gets a diagonal five-stop gradient from top left to bottom right; every
        // other value is used as an index into ZenTrack.BALL_COLORS, so it has to fall inside that
        // array.
        if (ball == ZenTrack.RAINBOW) {
            d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xffff5252, 0xffffd740, 0xff69f0ae, 0xff40c4ff, 0xffb388ff});
        }
        else {
            d = new GradientDrawable();
            d.setColor(ZenTrack.BALL_COLORS[ball]);
        }
        // The oval is a circle only when the caller gives the view equal width and height.
        d.setShape(GradientDrawable.OVAL);
        view.setBackground(d);
        return view;
    }

    //The one circular game control: a ringed dark disc with a lighter inner disc holding the icon tinted dark,
    //or - with iconRes 0 - the app's hollow back triangle. Caller sizes and adds it.
    static FrameLayout roundButton(Context context, int iconRes, int descriptionRes) {
        FrameLayout button = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xff34343e);
        ring.setStroke(dp(context, 2), 0xff5a5a66);
        button.setBackground(ring);
        // descriptionRes has to be a real string resource, since getString throws for an unknown
        // id.
        button.setContentDescription(context.getString(descriptionRes));
        button.setClickable(true);
        // An iconRes of 0 gets only the 22x24dp back triangle on the ring, without the lighter
        // inner disc.
        if (iconRes == 0) {
            button.addView(new BackTriangle(context),
                new FrameLayout.LayoutParams(dp(context, 22), dp(context, 24), Gravity.CENTER));
            return button;
        }
        FrameLayout face = new FrameLayout(context);
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.OVAL);
        fill.setColor(0xff6b6b76);
        face.setBackground(fill);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(0xff111116));
        face.addView(icon, new FrameLayout.LayoutParams(dp(context, 30), dp(context, 30), Gravity.CENTER));
        // The face is fixed at 40dp with a 30dp icon inside, so the caller has to make the button
        // larger than 40dp for the ring to show around it.
        button.addView(face, new FrameLayout.LayoutParams(dp(context, 40), dp(context, 40), Gravity.CENTER));
        return button;
    }

    //The app's "<" in outline form: a hollow triangle pointing left
    private static final class BackTriangle extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();

        BackTriangle(Context context) {
            super(context);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setStrokeWidth(dp(context, 2.4f));
            paint.setColor(0xff8e8e9a);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float stroke = paint.getStrokeWidth();
            // The path is rebuilt on every draw from the current size, so it follows any resize.
            path.reset();
            //tip on the left edge, the two corners on the right edge, each kept
            //one stroke width inside the view bounds
            path.moveTo(stroke, height / 2f);
            path.lineTo(width - stroke, stroke);
            path.lineTo(width - stroke, height - stroke);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    //A rounded, scrollable dialog page with a centered title; returns the column to fill
    static LinearLayout window(android.app.Dialog dialog, String title) {
        Context context = dialog.getContext();
        // This has to run before setContentView, as the platform rejects window features once
        // content is set, so callers use window() before any other content is added.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(context, 22), dp(context, 14), dp(context, 22), dp(context, 18));
        Text heading = ZenUi.text(context, 24, Color.WHITE, 2.2f);
        heading.setText(title);
        heading.setGravity(Gravity.CENTER);
        // The heading is the column's first child; callers add their rows after it.
        page.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        scroll.addView(page);
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(dp(context, 22));
        card.setColor(PANEL);
        scroll.setBackground(card);
        // Clipping to the rounded background keeps scrolled content inside the card's 22dp
        // corners.
        scroll.setClipToOutline(true);
        dialog.setContentView(scroll);
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0)); //only the page is visible, never a square window
            // The dialog is the screen width less 48dp, capped at 380dp, e.g. a 1080px screen at
            // density 3 gives min(936, 1140) = 936px.
            int width = Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(context, 48), dp(context, 380));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return page;
    }

    //Material-3 switch themed for the dark UI - same thumb color in both states, the track changes
    static com.google.android.material.materialswitch.MaterialSwitch toggle(Context context) {
        com.google.android.material.materialswitch.MaterialSwitch view = new com.google.android.material.materialswitch.MaterialSwitch(context);
        // Both states use the same thumb color, so only the track color shows whether the switch
        // is on.
        android.content.res.ColorStateList thumb = new android.content.res.ColorStateList(
            new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
            new int[] {0xff7fe8f5, 0xff7fe8f5});
        view.setThumbTintList(thumb);
        android.content.res.ColorStateList track = new android.content.res.ColorStateList(
            new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
            new int[] {0xffa9e3ea, 0xff7c7c84});
        view.setTrackTintList(track);
        // The track outline and the thumb icon are tinted transparent so neither one shows.
        view.setTrackDecorationTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        view.setThumbIconTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        // Scaling enlarges only the drawing; layout still measures the unscaled switch, so it can
        // draw past its bounds.
        view.setScaleX(1.25f);
        view.setScaleY(1.25f);
        return view;
    }

    //The muted rounded chevron button - icon centered, sized by the caller
    static FrameLayout chevronButton(Context context, int iconRes, int descriptionRes) {
        FrameLayout button = new FrameLayout(context);
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(context, 12));
        fill.setColor(0xff7a7a82);
        button.setBackground(fill);
        button.setClickable(true);
        button.setContentDescription(context.getString(descriptionRes));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(0xffffffff));
        // The 40dp white icon is centered inside the 12dp-rounded fill, so the caller's size has
        // to be at least 40dp to avoid clipping it.
        button.addView(icon, new FrameLayout.LayoutParams(dp(context, 40), dp(context, 40), Gravity.CENTER));
        return button;
    }

    //A rounded four-slot tab bar drawn on one view; a tap picks the slot under it.
    //The selected slot's glyph is filled in its own color, the others are outlined
    static final class TabBar extends View {
        /**
         * Called with the slot index 0 to 3 that was tapped.
         */
        interface OnTab { void tab(int slot); }

        static final int[] COLORS = {ZenUi.TEAL, ZenUi.GREEN, ZenUi.BROWN, 0xffc04fb0};

        /**
         * -1 means no slot is highlighted.
         */
        private int selected = -1;
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();
        private final android.graphics.RectF bounds = new android.graphics.RectF();
        private OnTab onTab;

        TabBar(Context context) {
            super(context);
            setContentDescription(context.getString(R.string.zen_tabs));
        }

        void setOnTab(OnTab listener) {
            onTab = listener;
        }

        /**
         * This changes only the highlight and does not notify the listener; a tap notifies the
         * listener but does not select, so the listener has to call select itself.
         */
        void select(int slot) {
            selected = slot;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true for every event keeps the gesture on this view, so ACTION_UP arrives,
            // and only the lift position picks the slot.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && onTab != null) {
                // The x position is divided by a quarter of the width and clamped to 0..3, e.g. x
                // 250 on a 400px bar gives 2.5, i.e. slot 2, and a finger lifted past either edge
                // lands on the end slot.
                int slot = (int) Math.max(0, Math.min(3, event.getX() / (getWidth() / 4f)));
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                onTab.tab(slot);
            }
            return true;
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float width = getWidth();
            float height = getHeight();
            float stroke = 2 * density;
            // The bounds are inset by half the 2dp stroke so the whole rim is drawn inside the
            // view; they are set again on every draw because icon() overwrites this shared rect.
            bounds.set(stroke / 2f, stroke / 2f, width - stroke / 2f, height - stroke / 2f);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(0xff2a2a33);
            // The corner radius is height/2.6, e.g. 20px for a 52px bar, and the fill, the rim and
            // the clip path all use the same radius so they line up.
            canvas.drawRoundRect(bounds, height / 2.6f, height / 2.6f, paint);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(0xff55555f);
            canvas.drawRoundRect(bounds, height / 2.6f, height / 2.6f, paint);
            float segment = width / 4f;
            for (int separator = 1; separator < 4; separator++) {
                canvas.drawLine(segment * separator, stroke, segment * separator, height - stroke, paint);
            }
            // The pill is drawn after the rim and separators and before the icons, so it covers
            // those lines inside its slot while the glyphs stay on top.
            if (selected >= 0) {
                paint.setStyle(android.graphics.Paint.Style.FILL);
                paint.setColor(0xff34343f);
                //inset to the rim's inner edge so the pill never covers it
                canvas.save();
                path.reset();
                path.addRoundRect(bounds, height / 2.6f, height / 2.6f, android.graphics.Path.Direction.CW);
                canvas.clipPath(path); //first and last tabs stay inside the rounded ends
                // The pill is inset half a stroke from each separator and one stroke from the top
                // and bottom.
                canvas.drawRect(segment * selected + stroke / 2f, stroke, segment * (selected + 1) - stroke / 2f, height - stroke, paint);
                canvas.restore();
            }
            for (int slot = 0; slot < 4; slot++) {
                // Each glyph is centered in its quarter, and its size is 30% of the bar height.
                icon(canvas, slot, segment / 2f + segment * slot, height / 2f, height * 0.30f, slot == selected);
            }
        }

        private void icon(android.graphics.Canvas canvas, int slot, float cx, float cy, float size, boolean active) {
            float density = getResources().getDisplayMetrics().density;
            int inactive = 0xff85858f;
            // Only the selected glyph takes its slot color from COLORS and is filled; the others
            // are outlined in grey.
            paint.setColor(active ? COLORS[slot] : inactive);
            paint.setStrokeWidth(1.8f * density);
            paint.setStyle(active ? android.graphics.Paint.Style.FILL : android.graphics.Paint.Style.STROKE);
            switch (slot) {
                case 0: { //two overlapping discs, outlined when idle
                    float radius = size * 0.62f;
                    canvas.drawCircle(cx - size * 0.25f, cy, radius, paint);
                    // The small disc's center sits on the large disc's right edge, one radius from
                    // cx, and drops 0.22 size below center.
                    float shadowX = cx + radius;
                    float shadowY = cy + size * 0.22f;
                    float shadowRadius = size * 0.40f;
                    canvas.drawCircle(shadowX, shadowY, shadowRadius, paint);
                    // Both discs are filled in the same color, so a panel-colored stroke around
                    // the small disc is what keeps the two shapes apart.
                    if (active) { //outline the small disc in the panel color
                        paint.setStyle(android.graphics.Paint.Style.STROKE);
                        paint.setColor(ZenUi.PANEL);
                        canvas.drawCircle(shadowX, shadowY, shadowRadius, paint);
                    }
                    break;
                }
                case 1: { //three staggered bars
                    float tileWidth = size * 1.3f;
                    float tileHeight = size * 0.42f;
                    // Each pair gives a horizontal offset in sizes and a vertical step of 0.62
                    // size, giving top, middle and bottom bars shifted left and right.
                    float[][] tiles = {{-0.15f, -1f}, {-0.75f, 0f}, {0.20f, 1f}};
                    for (float[] tile : tiles) {
                        float x = cx + tile[0] * size;
                        float y = cy + tile[1] * size * 0.62f;
                        bounds.set(x - tileWidth / 2f, y - tileHeight / 2f, x + tileWidth / 2f, y + tileHeight / 2f);
                        canvas.drawRect(bounds, paint);
                    }
                    break;
                }
                case 2: { //an upright rounded card
                    // The card is one size wide and 1.56 sizes tall, with corners rounded at a
                    // tenth of a size.
                    bounds.set(cx - size * 0.5f, cy - size * 0.78f, cx + size * 0.5f, cy + size * 0.78f);
                    canvas.drawRoundRect(bounds, size * 0.10f, size * 0.10f, paint);
                    break;
                }
                // Slot 3 and any slot above it draw the star.
                default: { //a four-pointed star
                    path.reset();
                    for (int point = 0; point < 8; point++) {
                        // The eight vertices sit 45 degrees apart, starting 12 degrees
                        // counterclockwise of straight up; even vertices are outer tips at 0.95
                        // size and odd ones inner corners at 0.25 size.
                        double angle = Math.toRadians(point * 45 - 102);
                        float radius = point % 2 == 0 ? size * 0.95f : size * 0.25f;
                        float px = cx + (float) Math.cos(angle) * radius;
                        float py = cy + (float) Math.sin(angle) * radius;
                        if (point == 0) {
                            path.moveTo(px, py);
                        } else {
                            path.lineTo(px, py);
                        }
                    }
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                }
            }
        }
    }

    //A two-line button: a large label over a smaller one, each half on its own color,
    //dimmed while pressed
    static final class Button extends LinearLayout {
        /**
         * Package-visible so callers can restyle the labels directly; set() rewrites both texts
         * together with the colors.
         */
        final Text top;
        final Text bottom;
        private final GradientDrawable topBg = new GradientDrawable();
        private final GradientDrawable bottomBg = new GradientDrawable();

        Button(Context context) {
            super(context);
            setOrientation(VERTICAL);
            float radius = dp(context, 5);
            // Radii run in pairs for top-left, top-right, bottom-right and bottom-left, so the top
            // half rounds only its upper corners and the bottom half only its lower ones.
            topBg.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
            bottomBg.setCornerRadii(new float[] {0, 0, 0, 0, radius, radius, radius, radius});
            top = text(context, 19, Color.WHITE, 1.6f);
            top.setGravity(Gravity.CENTER);
            top.setSingleLine();
            top.setBackground(topBg);
            bottom = text(context, 11, Color.WHITE, 1.1f);
            bottom.setGravity(Gravity.CENTER);
            bottom.setSingleLine();
            bottom.setBackground(bottomBg);
            // With zero heights, the halves split the button's height 1.75 to 1, e.g. 110px gives
            // 70px and 40px.
            addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.75f));
            addView(bottom, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // Every new button starts in the blue style until set or setStyle changes it.
            setStyle(BLUE);
            //pressed = slightly transparent until the finger lifts or the gesture ends
            setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.80f);
                }
                else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                    view.setAlpha(1f);
                }
                return false; //let the click through
            });
        }

        /**
         * sides needs at least two entries: index 0 colors the top half and index 1 the bottom
         * half.
         */
        void setStyle(int[] sides) {
            topBg.setColor(sides[0]);
            bottomBg.setColor(sides[1]);
            invalidate();
        }

        void set(String topText, String bottomText, int[] sides) {
            top.setText(topText);
            bottom.setText(bottomText);
            setStyle(sides);
        }
    }
}
