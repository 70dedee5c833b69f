/*
 * A full-screen dimmed overlay holds a bottom card of four section tiles; the layout is built once
 * in the constructor, and later calls only show or hide it. IDS, ICONS, COLORS and the local
 * labels array are parallel by index, so tile i gets the id, icon, tint and label at position i.
 * show and hide flip the open flag, run the enter or exit animations and report the new state
 * through onOpenChanged. Tapping a tile hides the menu and then passes the tile's id to onPick.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Views;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * Всплывающее меню разделов: ряд плиток с цветной иконкой и подписью на карточке у нижнего края,
 * поверх полупрозрачного скрима.
 */
public class SectionsMenu extends FrameLayout {

  // Порядок плиток — слева направо; у каждого раздела свой цвет
  // (синий = расписание, зелёный = сегодня, фиолетовый = игры, оранжевый = контакты).
  private static final int[] IDS = {R.id.nav_schedule, R.id.nav_today, R.id.nav_games, R.id.nav_contacts};
  /**
   * ICONS, COLORS and labels must have at least IDS.length entries, because the constructor
   * indexes all of them with the same loop counter.
   */
  private static final int[] ICONS = {
    R.drawable.ic_calendar, R.drawable.ic_clock, R.drawable.ic_games, R.drawable.ic_contacts
  };
  private static final int[] COLORS = {0xFF3D8BF2, 0xFF3CBF5C, 0xFF8E6CF0, 0xFFF2994A};

  private final SettingsUi ui;
  private final LinearLayout card;
  /**
   * Taken in the constructor from the tile whose id is nav_today. show dereferences it without a
   * null check, so IDS must keep that id.
   */
  private final TextView todayLabel;
  private IntConsumer onPick;
  private Supplier<String> todayName; // ленивое имя дня — читается только при показе
  private Consumer<Boolean> onOpenChanged;
  /**
   * Guards show and hide, so repeated calls neither restart the animations nor fire onOpenChanged
   * twice.
   */
  private boolean open;

  public SectionsMenu(Context ctx) {
    super(ctx);
    ui = new SettingsUi(ctx);
    // Полупрозрачный скрим; тап мимо карточки закрывает меню.
    setBackgroundColor(0x66000000);
    setVisibility(GONE);
    setOnClickListener(v -> hide());

    card = new LinearLayout(ctx);
    card.setPadding(ui.dp(8), ui.dp(10), ui.dp(8), ui.dp(10));
    GradientDrawable face = new GradientDrawable();
    face.setCornerRadius(ui.dp(26));
    face.setColor(
        MaterialColors.getColor(
            ctx, com.google.android.material.R.attr.colorSurfaceContainerHigh, 0xFF232328));
    card.setBackground(face);
    card.setElevation(ui.dp(12));
    card.setClickable(true); // не даёт тапу по карточке «провалиться» до скрима

    int[] labels = {R.string.nav_schedule, R.string.nav_today, R.string.nav_games, R.string.nav_contacts};
    TextView today = null;
    for (int i = 0; i < IDS.length; i++) {
      int id = IDS[i];
      LinearLayout tile = ui.column();
      tile.setGravity(Gravity.CENTER);
      // Подложка плитки — мягкая версия её цвета, она же «зона» тапа со скруглением.
      GradientDrawable tileBg = new GradientDrawable();
      tileBg.setCornerRadius(ui.dp(20));
      // Replacing the alpha byte with 0x2E while keeping the RGB gives a faint tint of the tile
      // colour. With a null mask, the ripple is confined to this drawable's shape.
      tileBg.setColor((COLORS[i] & 0x00FFFFFF) | 0x2E000000);
      tile.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), tileBg, null));
      tile.setOnClickListener(
          v -> {
            // hide runs before the callback, so onOpenChanged(false) fires ahead of onPick. id is
            // the per-iteration copy captured by the lambda.
            hide();
            if (onPick != null) onPick.accept(id);
          });

      ImageView glyph = new ImageView(ctx);
      glyph.setImageResource(ICONS[i]);
      glyph.setImageTintList(ColorStateList.valueOf(COLORS[i]));
      tile.addView(glyph, new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)));

      TextView label = new TextView(ctx);
      label.setText(labels[i]);
      label.setTextSize(12);
      label.setTypeface(Typeface.DEFAULT_BOLD);
      label.setSingleLine();
      label.setEllipsize(TextUtils.TruncateAt.END);
      Views.fitOneLine(label);
      label.setGravity(Gravity.CENTER);
      label.setPadding(ui.dp(2), ui.dp(6), ui.dp(2), 0);
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
      tile.addView(label, new LinearLayout.LayoutParams(-1, -2));
      tile.setContentDescription(ctx.getString(labels[i]));
      if (id == R.id.nav_today) today = label;

      // A zero width with weight 1 splits the card evenly among the tiles, each 84dp tall with 5dp
      // on either side.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.dp(84), 1f);
      lp.setMargins(ui.dp(5), 0, ui.dp(5), 0);
      card.addView(tile, lp);
    }
    todayLabel = today;

    LayoutParams lp = new LayoutParams(-1, -2, Gravity.BOTTOM);
    // The card spans the width minus 14dp on each side and sits 72dp above the overlay's bottom
    // edge.
    lp.setMargins(ui.dp(14), 0, ui.dp(14), ui.dp(72));
    addView(card, lp);
  }

  public void setOnPick(IntConsumer consumer) {
    onPick = consumer;
  }

  /** Источник подписи плитки «сегодня», читается при каждом показе меню. */
  public void setTodayName(Supplier<String> supplier) {
    todayName = supplier;
  }

  /** Колбэк «меню открылось/закрылось». */
  public void setOnOpenChanged(Consumer<Boolean> consumer) {
    onOpenChanged = consumer;
  }

  public boolean isOpen() {
    return open;
  }

  public void toggle() {
    if (open) hide();
    else show();
  }

  public void show() {
    if (open) return;
    open = true;
    // The supplier is read on every show rather than once, so the label reflects its current
    // value.
    if (todayName != null) todayLabel.setText(todayName.get());
    setVisibility(VISIBLE);
    // Скрим проявляется, карточка выезжает снизу с лёгким увеличением.
    setAlpha(0f);
    animate().alpha(1f).setDuration(160).start();
    // The card starts 24dp lower and at 96% scale, then settles over 220ms while the scrim fades
    // in over 160ms.
    card.setTranslationY(ui.dp(24));
    card.setScaleX(0.96f);
    card.setScaleY(0.96f);
    card.animate()
        .translationY(0f)
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(220)
        .setInterpolator(new DecelerateInterpolator(1.8f))
        .start();
    if (onOpenChanged != null) onOpenChanged.accept(true);
  }

  public void hide() {
    if (!open) return;
    open = false;
    // The card slides only 16dp down while the scrim fades out. The overlay becomes GONE only in
    // the end action, so taps during the fade reach hide and return at the open check.
    card.animate().translationY(ui.dp(16)).setDuration(140).start();
    animate()
        .alpha(0f)
        .setDuration(140)
        .withEndAction(() -> setVisibility(GONE))
        .start();
    // The listener hears false immediately, before the exit animation ends.
    if (onOpenChanged != null) onOpenChanged.accept(false);
  }
}
