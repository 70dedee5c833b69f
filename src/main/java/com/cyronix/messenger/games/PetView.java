/*
 * Runs a virtual pet whose four needs decay with wall-clock time, are restored by player actions,
 * and whose first care each day extends a streak and pays coins. Each action first calls catchUp()
 * to charge the decay since the last update. It then changes the outer fields and ends in
 * changed(), which saves everything to SharedPreferences as one JSON string and has refresh() push
 * the values into the HUD. The inner Scene reads the same fields to draw a cached background
 * bitmap plus the animated pet, ball and particles at about 30 frames per second. That loop runs
 * between the host's onResume and onPause, and both of those force a save.
 */
package com.cyronix.messenger.games;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.ChatSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * «Моя зверушка»: виртуальный питомец.
 *
 * <p>Потребности падают со временем, в том числе пока игра закрыта;
 * ежедневный уход держит стрик и приносит монетки. Сцена, питомец и
 * огонёк стрика рисуются на канвасе, полосы и кнопки — обычными view.</p>
 */
class PetView extends LinearLayout implements GameBoard, GameGrants.Receiver {

  /**
   * Name of the SharedPreferences file. The whole pet state is kept in it as one JSON string under
   * the key "state".
   */
  static final String PREFS = "pet";
  /**
   * Written into every save. load() accepts this value and also 1, and for any other stored format
   * it returns early, so the defaults stay in place.
   */
  static final int FORMAT = 2;

  // ─── потребности ─────────────────────────────────────────────────────────

  private static final int FOOD = 0, FUN = 1, ENERGY = 2, CLEAN = 3;

  /** Падение потребностей, пунктов в час. */
  private static final double[] DROP = {6, 5, 4, 4};
  /** Во сне: энергия восстанавливается, остальное падает медленнее. */
  private static final double[] DROP_ASLEEP = {3, 1, -25, 1};

  // ─── гардероб и фон ──────────────────────────────────────────────────────

  static final int SKIN_HOODIE = 0, SKIN_WHITE = 1, SKIN_PUFFY = 2;
  /**
   * SKIN_NAMES and SKIN_PRICES are parallel arrays indexed by the SKIN_ constants. shopSection
   * walks them together, so a new skin needs an entry in both, plus a bit position that fits in
   * the int mask ownedSkins.
   */
  private static final int[] SKIN_NAMES = {
      R.string.pet_skin_0, R.string.pet_skin_1, R.string.pet_skin_2};
  /**
   * Prices are in coins. The zero-priced SKIN_PUFFY is the item whose bit the default mask and
   * load() always set. The two paid skins cost 100,000,000 coins each.
   */
  private static final long[] SKIN_PRICES = {100_000_000L, 100_000_000L, 0};

  /**
   * These indices serve both as bit positions in ownedBackgrounds and as the theme argument of
   * Scene.renderBackground. There, BG_CAMPUS selects campus() and any other value draws the room.
   */
  static final int BG_CAMPUS = 0, BG_ROOM = 1;
  private static final int[] BG_NAMES = {R.string.pet_bg_0, R.string.pet_bg_1};
  /**
   * Parallel to BG_NAMES: the campus costs 100,000 coins and the room is free.
   */
  private static final long[] BG_PRICES = {100_000L, 0};

  /**
   * The skin and background currently worn. After loading, load() resets either one to its free
   * item if its bit is missing from the owned mask.
   */
  private int skin = SKIN_PUFFY, background = BG_ROOM;
  /** Битовые маски купленного; бесплатные вещи есть всегда. */
  private int ownedSkins = 1 << SKIN_PUFFY;
  /**
   * Bit i set means background i has been bought. load() ORs the BG_ROOM bit back in whatever mask
   * was saved.
   */
  private int ownedBackgrounds = 1 << BG_ROOM;

  // ─── блюда ───────────────────────────────────────────────────────────────
  //
  /** [цена, еда, веселье, чистота, опыт]. */
  private static final String[] FOOD_EMOJI = {"🥣", "🍎", "🥕", "🍔", "🍰", "🍬"};
  /**
   * Parallel to FOOD_EMOJI and the rows of FOOD_INFO. showFoods builds one row per emoji, so all
   * three arrays must have the same length.
   */
  private static final int[] FOOD_NAMES = {
      R.string.pet_food_porridge, R.string.pet_food_apple,
      R.string.pet_food_carrot, R.string.pet_food_burger,
      R.string.pet_food_cake, R.string.pet_food_candy};
  /**
   * Each row holds the price in coins, then the food, fun and cleanliness deltas, then the XP
   * gained. feed() compares coins against row 1's price of 5 to decide whether the free row 0 may
   * be eaten. Example, row 3: it costs 15, adds 40 food and 6 fun, removes 8 cleanliness and gives
   * 4 XP.
   */
  private static final int[][] FOOD_INFO = {
      {0, 8, 0, 0, 1},
      {5, 15, 3, 0, 2},
      {6, 18, 0, 2, 2},
      {15, 40, 6, -8, 4},
      {25, 25, 22, -4, 5},
      {8, 4, 14, -3, 3}};

  // ─── уровень, стрик ──────────────────────────────────────────────────────

  private long xp, coins = 60;
  /**
   * Starts at 1, and load() never lets it drop below 1. That keeps xpFor(level) positive for the
   * division in refresh().
   */
  private int level = 1;
  /**
   * Empty means no name has been set. The constructor then fills in the localized default, and
   * loading a format-1 save clears the name back to empty.
   */
  private String name = "";

  /** Стрик ухода: дней подряд и номер дня последнего ухода. */
  private int streak, bestStreak;
  /**
   * Long.MIN_VALUE marks that care has never happened. It never equals today or today - 1, so
   * liveStreak() reports 0 and the next cared() starts a fresh streak of 1. save() omits the key
   * while the marker is in place.
   */
  private long streakDay = Long.MIN_VALUE;

  /** Пороги стрика и награды за них. */
  private static final int[] MILESTONES = {3, 7, 14, 30, 50, 100, 200, 365};
  /**
   * Parallel to MILESTONES: when cared() brings the streak exactly to MILESTONES[i],
   * MILESTONE_COINS[i] is added on that day.
   */
  private static final int[] MILESTONE_COINS =
      {30, 80, 150, 300, 500, 1000, 2000, 5000};

  /**
   * born is the first-launch time, used by scoreText() to count days. last is the wall-clock time
   * up to which decay has been charged, and every catchUp() moves it to now.
   */
  private long born, last;
  /**
   * While this is true, catchUp() uses DROP_ASLEEP, awake() refuses feeding, playing and washing,
   * and strokes only show a sleep particle. The scene also draws closed eyes, rising z letters and
   * a dark overlay.
   */
  private boolean asleep;

  /**
   * The canvas view that draws the pet, ball and particles. gain() and cared() call its burst(),
   * so it must exist before any action runs.
   */
  private final Scene scene;
  private final TextView nameText;
  private final Flame flame;
  private final TextView streakText, coinsText, levelText;
  /**
   * Holds the emoji TextView that action() returns, not the button container. refresh() reaches
   * the caption through its parent.
   */
  private final TextView sleepButton;

  /**
   * One bar per need in FOOD, FUN, ENERGY, CLEAN order, created by the constructor two per row.
   */
  private final Bar[] bars = new Bar[4];

  /**
   * Lifetime counters that are only saved and loaded. strokes also drives the every-sixth-stroke
   * reward in stroked().
   */
  private long fed, played, washed, strokes;

  /**
   * The pet offers the host no restart and no best score. restart() does nothing accordingly.
   */
  @Override
  public boolean hasRestart() { return false; }

  @Override
  public void restart() {}

  @Override
  public boolean hasBest() { return false; }

  /**
   * Current needs on a 0..100 scale in FOOD, FUN, ENERGY, CLEAN order, and every write goes
   * through clamp(). These are the starting values of a new pet, and load() uses the same numbers
   * as its JSON fallbacks.
   */
  private final double[] need = {80, 80, 90, 85};

  private final SharedPreferences prefs;
  /**
   * Unseeded and shared with Scene for particle spread, ball kicks and random blinks. The star
   * fields instead use fixed-seed Random instances, so those render the same every time.
   */
  private final Random random = new Random();
  /**
   * Null until setHost(). message() and refresh() skip their host calls while it is null, so
   * messages raised before that are dropped.
   */
  private Host host;

  /**
   * Builds the layout top to bottom: a stage that takes all spare height (the scene, with the HUD
   * row and the name pill on top of it), then two rows of need bars, then four action buttons.
   * refresh() at the end fills every text from the loaded state.
   */
  PetView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setBackgroundColor(0xFF15131C);
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    // load() runs before any view is built, so the saved values are ready. The default name is
    // applied only afterwards, so that a non-empty saved name wins and an empty one still falls
    // back.
    load();
    if (name.isEmpty()) name = context.getString(R.string.pet_default_name);

    // Сцена, поверх неё — HUD.
    FrameLayout stage = new FrameLayout(context);
    scene = new Scene(context);
    // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The scene fills the stage,
    // and the HUD and name pill are stacked above it in the FrameLayout.
    stage.addView(scene, new FrameLayout.LayoutParams(-1, -1));

    LinearLayout hud = new LinearLayout(context);
    hud.setGravity(Gravity.CENTER_VERTICAL);
    hud.setPadding(dp(10), dp(10), dp(10), 0);

    // Слева — стрик.
    LinearLayout streakChip = chip(context);
    flame = new Flame(context);
    streakChip.addView(flame, new LinearLayout.LayoutParams(dp(26), dp(30)));
    streakText = chipText(context, 17);
    streakChip.addView(streakText);
    streakChip.setOnClickListener(v -> showStreak());
    // Added with default wrap-content params. Its height is raised to 38dp after the other chips
    // are built, to match them.
    hud.addView(streakChip);

    LinearLayout coinChip = chip(context);
    coinsText = chipText(context, 15);
    coinChip.addView(coinsText);
    LinearLayout.LayoutParams coinLp = new LinearLayout.LayoutParams(
        -2, dp(38));
    coinLp.setMarginStart(dp(8));
    hud.addView(coinChip, coinLp);

    // A zero-width, weight-1 spacer absorbs the leftover width, which pushes the level and shop
    // chips to the right edge.
    hud.addView(new View(context),
        new LinearLayout.LayoutParams(0, 1, 1));

    // Справа — уровень.
    LinearLayout levelChip = chip(context);
    levelText = chipText(context, 14);
    levelChip.addView(levelText);
    hud.addView(levelChip, new LinearLayout.LayoutParams(-2, dp(38)));

    // Магазин.
    LinearLayout shopChip = chip(context);
    TextView shopText = chipText(context, 18);
    shopText.setText("🛍️");
    shopText.setPadding(0, 0, 0, 0);
    shopChip.setPadding(dp(10), 0, dp(10), 0);
    shopChip.addView(shopText);
    shopChip.setContentDescription(context.getString(R.string.pet_shop));
    shopChip.setOnClickListener(v -> showShop());
    LinearLayout.LayoutParams shopLp = new LinearLayout.LayoutParams(-2, dp(38));
    shopLp.setMarginStart(dp(8));
    hud.addView(shopChip, shopLp);
    // Чип стрика той же высоты, что и остальные.
    ((LinearLayout.LayoutParams) streakChip.getLayoutParams()).height = dp(38);

    stage.addView(hud, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

    // Имя по центру внизу сцены — нажатие переименовывает.
    nameText = new TextView(context);
    nameText.setTextColor(Color.WHITE);
    nameText.setTextSize(18);
    nameText.setTypeface(Typeface.DEFAULT_BOLD);
    nameText.setShadowLayer(dp(3), 0, dp(1), 0x99000000);
    nameText.setPadding(dp(14), dp(4), dp(14), dp(4));
    GradientDrawable namePill = new GradientDrawable();
    namePill.setCornerRadius(dp(16));
    namePill.setColor(0x33000000);
    nameText.setBackground(namePill);
    nameText.setOnClickListener(v -> rename());
    FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(
        -2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    nameLp.bottomMargin = dp(10);
    stage.addView(nameText, nameLp);

    // Height 0 with weight 1 gives the stage whatever vertical space the bars and action row
    // leave.
    addView(stage, new LayoutParams(-1, 0, 1));

    // Четыре полосы в две строки.
    int[] colors = {0xFFFF9F43, 0xFFFF6B9A, 0xFF4FC3F7, 0xFF7ED957};
    String[] icons = {"🍗", "😊", "⚡", "🫧"};
    int[] labels = {R.string.pet_food, R.string.pet_fun, R.string.pet_energy, R.string.pet_clean};
    LinearLayout barBox = new LinearLayout(context);
    barBox.setOrientation(VERTICAL);
    barBox.setPadding(dp(10), dp(10), dp(10), dp(2));
    // The index row * 2 + col puts food and fun in the first row and energy and cleanliness in the
    // second, matching the need indices used by refresh().
    for (int row = 0; row < 2; row++) {
      LinearLayout line = new LinearLayout(context);
      for (int col = 0; col < 2; col++) {
        int i = row * 2 + col;
        bars[i] = new Bar(context, icons[i], context.getString(labels[i]), colors[i]);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1);
        lp.setMargins(dp(4), dp(3), dp(4), dp(3));
        line.addView(bars[i], lp);
      }
      barBox.addView(line);
    }
    addView(barBox);

    // Четыре действия.
    LinearLayout actions = new LinearLayout(context);
    actions.setPadding(dp(10), dp(6), dp(10), dp(12));
    action(context, actions, "🍽️", R.string.pet_feed, 0xFFFF9F43, this::showFoods);
    action(context, actions, "⚽", R.string.pet_play, 0xFFFF6B9A, this::play);
    action(context, actions, "🛁", R.string.pet_wash, 0xFF4FC3F7, this::wash);
    // Only the fourth button's emoji view is kept, so refresh() can switch it between moon and sun
    // and change its caption.
    sleepButton = action(context, actions, "🌙", R.string.pet_sleep, 0xFF8E7CF0, this::toggleSleep);
    addView(actions);

    refresh();
  }

  /** Списать потребности за время с последнего обновления (не больше 72 часов). */
  private void catchUp() {
    // Derives elapsed hours from the wall clock. A missing last, or one in the future after a
    // clock change, is simply restamped without charging anything, and the 72-hour cap limits the
    // loss after a long absence. Example, awake for 10 hours from 80, 80, 90, 85: food 80-60=20,
    // fun 80-50=30, energy 90-40=50, cleanliness 85-40=45. The asleep rates apply to the whole
    // interval even if the pet fills up part way through.
    long now = System.currentTimeMillis();
    if (last <= 0 || now <= last) { last = now; return; }
    double hours = Math.min(72, (now - last) / 3600_000d);
    double[] rates = asleep ? DROP_ASLEEP : DROP;
    for (int i = 0; i < 4; i++) need[i] = clamp(need[i] - rates[i] * hours);
    // The negative energy rate adds 25 per hour while asleep, so 0 reaches 100 in 4 hours. Once
    // energy is full, the pet wakes at this catch-up.
    if (asleep && need[ENERGY] >= 100) asleep = false;
    last = now;
  }

  private static double clamp(double value) {
    // Keeps every need in the 0..100 range that the bars, the percent text and all thresholds
    // assume.
    return Math.max(0, Math.min(100, value));
  }

  /** Настроение — среднее по всем потребностям. */
  private double mood() {
    // Example: 80, 80, 90, 85 gives 83.75. face() shows a sad mouth below 35 and a happy one above
    // 70.
    return (need[FOOD] + need[FUN] + need[ENERGY] + need[CLEAN]) / 4;
  }

  /**
   * Either need under 10 makes the pet sick. That switches to green body colours and a sweat drop,
   * and forces a sad face whatever the mood.
   */
  private boolean sick() { return need[FOOD] < 10 || need[CLEAN] < 10; }

  /**
   * Loops so that one large gain can cross several levels, each pass subtracting the threshold of
   * the level just completed. Example at level 1 with 45 XP, gain(10): 55 ≥ 50, so xp becomes 5,
   * level 2 is reached and 40 coins are paid; 5 < 120 ends the loop.
   */
  private void gain(int amount) {
    xp += amount;
    while (xp >= xpFor(level)) {
      xp -= xpFor(level);
      level++;
      coins += 20L * level;                       // награда за уровень — монетками
      scene.burst("⭐", 8);
      message(getContext().getString(R.string.pet_level_up, name, level, 20 * level));
    }
  }

  /**
   * Threshold to leave level lvl is 40·lvl + 10·lvl², for example 50 at level 1, 120 at level 2
   * and 210 at level 3. Long arithmetic keeps the square from overflowing an int.
   */
  private long xpFor(int lvl) { return 40L * lvl + 10L * lvl * lvl; }

  /** Номер текущего дня по местному времени. */
  private static long today() { return java.time.LocalDate.now().toEpochDay(); }

  /**
   * True only when care was already recorded on the current local day. It drives the lit flame and
   * the "done" text in the streak dialog.
   */
  private boolean litToday() { return streakDay == today(); }

  /** Текущий стрик: если ни сегодня, ни вчера ухода не было, он сгорел. */
  private int liveStreak() {
    // Hides a streak that has already lapsed without changing the stored count, which cared()
    // later extends or resets. Example: after last caring three days ago this returns 0 while
    // streak still holds the old number.
    long today = today();
    return streakDay == today || streakDay == today - 1 ? streak : 0;
  }

  /** Отмечает уход: раз в день продлевает стрик и начисляет награду. */
  private void cared() {
    // Every care action calls this, but after the first call on a local day it returns at once, so
    // the daily reward is paid once per day. A gap of exactly one day extends the streak, and any
    // longer gap restarts it at 1.
    long today = today();
    if (streakDay == today) return;
    Context context = getContext();
    // lost is true only when an existing streak skipped at least one whole day. A pet with no care
    // yet has streak 0, so no "lost" line appears.
    boolean lost = streak > 0 && streakDay < today - 1;
    streak = streakDay == today - 1 ? streak + 1 : 1;
    streakDay = today;
    bestStreak = Math.max(bestStreak, streak);

    // Ежедневная награда растёт вместе со стриком.
    int daily = 10 + Math.min(streak, 20) * 5;
    // The daily pay is 10 plus 5 per streak day, capped at streak 20. Examples: day 1 pays 15, day
    // 7 pays 45 plus the 80-coin milestone, and day 20 or any later day pays 110.
    coins += daily;
    StringBuilder report = new StringBuilder();
    if (lost) report.append(context.getString(R.string.pet_streak_lost)).append("\n");
    report.append(context.getString(R.string.pet_streak_lit, streak, daily));
    // Matches only the exact threshold, so a milestone pays on the single day the streak equals
    // it. A streak that restarts can earn the same milestones again.
    for (int i = 0; i < MILESTONES.length; i++) {
      if (streak == MILESTONES[i]) {
        coins += MILESTONE_COINS[i];
        report.append("\n").append(context.getString(
            R.string.pet_streak_milestone, streak, MILESTONE_COINS[i]));
      }
    }
    // Lights the HUD flame at once. refresh() also sets it from litToday() on each update.
    flame.lit(true);
    scene.burst("🔥", 6);
    message(report.toString());
  }

  /**
   * Shows the big flame, the live streak number, the best streak, today's status and the next
   * milestone. Everything is read at open time, so the dialog does not update while it is shown.
   */
  private void showStreak() {
    Context context = getContext();
    // window() stores the dialog's scrolling body LinearLayout as the tag of the content view.
    // This fetches it back so rows can be appended below the heading.
    Dialog dialog = window(context, context.getString(R.string.pet_streak_title));
    LinearLayout body = (LinearLayout) dialog.findViewById(android.R.id.content).getTag();
    Flame big = new Flame(context);
    big.lit(litToday());
    big.big = true;
    LinearLayout.LayoutParams flameLp = new LinearLayout.LayoutParams(dp(90), dp(110));
    flameLp.gravity = Gravity.CENTER_HORIZONTAL;
    flameLp.topMargin = dp(6);
    body.addView(big, flameLp);

    TextView num = new TextView(context);
    num.setText(String.valueOf(liveStreak()));
    num.setTextSize(40);
    num.setTypeface(Typeface.DEFAULT_BOLD);
    num.setTextColor(Color.WHITE);
    num.setGravity(Gravity.CENTER);
    body.addView(num);

    TextView details = new TextView(context);
    details.setTextColor(0xFFD8D4E6);
    details.setTextSize(15);
    details.setGravity(Gravity.CENTER);
    details.setLineSpacing(dp(2), 1);
    StringBuilder text = new StringBuilder(
        context.getString(R.string.pet_streak_info, liveStreak(), bestStreak));
    text.append("\n\n").append(context.getString(
        litToday() ? R.string.pet_streak_done : R.string.pet_streak_hint));
    // Ближайший порог стрика.
    int next = 0;
    // Takes the first milestone above the live streak. Past 365 none matches and next stays 0, so
    // the line is left out.
    for (int target : MILESTONES) {
      if (target > liveStreak()) { next = target; break; }
    }
    if (next > 0) {
      text.append("\n").append(context.getString(R.string.pet_streak_next, next));
    }
    details.setText(text);
    details.setPadding(0, dp(6), 0, dp(12));
    body.addView(details);
    button(context, body, context.getString(android.R.string.ok), 0xFFFF8A3D)
        .setOnClickListener(v -> dialog.dismiss());
    dialog.show();
  }

  // ─── магазин ─────────────────────────────────────────────────────────────

  /** Купленная вещь сразу выбирается. */
  private void showShop() {
    // Builds a new dialog each time, showing the current balance, a skins section and a
    // backgrounds section. Row clicks replace the dialog with a new one instead of updating views
    // in place.
    Context context = getContext();
    Dialog dialog = window(context, context.getString(R.string.pet_shop));
    LinearLayout body = (LinearLayout) dialog.findViewById(android.R.id.content).getTag();

    TextView balance = new TextView(context);
    balance.setText(coins + " 🪙");
    balance.setTextColor(0xFFFFD56A);
    balance.setTextSize(15);
    balance.setTypeface(Typeface.DEFAULT_BOLD);
    balance.setGravity(Gravity.CENTER);
    body.addView(balance);

    shopSection(context, dialog, body, context.getString(R.string.pet_shop_skins), false);
    shopSection(context, dialog, body, context.getString(R.string.pet_shop_backgrounds), true);

    button(context, body, context.getString(R.string.zen_close), 0xFF4A4558)
        .setOnClickListener(v -> dialog.dismiss());
    dialog.show();
  }

  /**
   * Serves both catalogs: the backgrounds flag chooses which names, prices, owned mask and current
   * selection are read. owned, wearing and price are captured per row when it is built, which is
   * why any change must rebuild the dialog.
   */
  private void shopSection(Context context, Dialog dialog, LinearLayout body,
                           String title, boolean backgrounds) {
    TextView head = new TextView(context);
    head.setText(title);
    head.setTextSize(16);
    head.setTypeface(Typeface.DEFAULT_BOLD);
    head.setTextColor(0xFFB9A8FF);
    head.setPadding(dp(4), dp(14), 0, dp(2));
    body.addView(head);

    int count = backgrounds ? BG_NAMES.length : SKIN_NAMES.length;
    for (int i = 0; i < count; i++) {
      // Bit i of the mask marks item i as bought. The free item's bit is always set, so it is
      // offered as "choose" rather than with a price.
      boolean owned = ((backgrounds ? ownedBackgrounds : ownedSkins) & (1 << i)) != 0;
      boolean wearing = (backgrounds ? background : skin) == i;
      long price = backgrounds ? BG_PRICES[i] : SKIN_PRICES[i];

      LinearLayout row = new LinearLayout(context);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(8), dp(8), dp(12), dp(8));
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(16));
      bg.setColor(wearing ? 0xFF3A3150 : 0xFF2C2838);
      if (wearing) bg.setStroke(dp(2), 0xFF9C7CF0);
      row.setBackground(bg);

      row.addView(new Preview(context, backgrounds, i),
          new LinearLayout.LayoutParams(dp(backgrounds ? 96 : 72), dp(72)));

      TextView label = new TextView(context);
      label.setText(backgrounds ? BG_NAMES[i] : SKIN_NAMES[i]);
      label.setTextColor(Color.WHITE);
      label.setTextSize(15);
      label.setTypeface(Typeface.DEFAULT_BOLD);
      label.setPadding(dp(12), 0, dp(8), 0);
      row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

      TextView action = new TextView(context);
      action.setTextSize(14);
      action.setTypeface(Typeface.DEFAULT_BOLD);
      action.setText(wearing ? context.getString(R.string.pet_chosen)
          : !owned ? GameData.fmt(price) + " 🪙" : context.getString(R.string.pet_choose));
      // Grey for the worn item, green for owned ones, gold when the balance covers the price, and
      // dull brown when it does not.
      action.setTextColor(wearing ? 0xFF9C9CA6
          : owned ? 0xFF9CF2B4 : coins >= price ? 0xFFFFD56A : 0xFF8A7A5A);
      row.addView(action);

      final int index = i;
      // The order matters. A purchase is checked and paid first, then the item is selected. The
      // scene is redrawn, the state saved, and the dialog replaced so the captured flags and the
      // balance show the new values. Clicking the worn item does nothing.
      row.setOnClickListener(v -> {
        if (wearing) return;
        if (!owned) {
          if (coins < price) { message(context.getString(R.string.pet_no_coins)); return; }
          coins -= price;
          if (backgrounds) ownedBackgrounds |= 1 << index;
          else ownedSkins |= 1 << index;
          message(context.getString(R.string.pet_bought,
              context.getString(backgrounds ? BG_NAMES[index] : SKIN_NAMES[index])));
          scene.burst("✨", 8);
        }
        if (backgrounds) background = index; else skin = index;
        // The redraw reaches Scene.onDraw, whose cache key includes background, so a new room or
        // campus bitmap is rendered there.
        scene.invalidate();
        changed();
        dialog.dismiss();
        showShop();
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      lp.topMargin = dp(8);
      body.addView(row, lp);
    }
  }

  // ─── действия ────────────────────────────────────────────────────────────

  private boolean awake() {
    // Gate for feeding, playing and washing. While asleep it tells the host and returns false, so
    // the caller stops before charging decay or changing anything.
    if (!asleep) return true;
    message(getContext().getString(R.string.pet_sleeping, name));
    return false;
  }

  /**
   * Rows are only dimmed when unaffordable and stay clickable. feed() repeats the fullness,
   * porridge and coin checks, so the dialog is advisory.
   */
  private void showFoods() {
    if (!awake()) return;
    Context context = getContext();
    Dialog dialog = window(context, context.getString(R.string.pet_menu_title));
    LinearLayout body = (LinearLayout) dialog.findViewById(android.R.id.content).getTag();
    for (int i = 0; i < FOOD_EMOJI.length; i++) {
      int price = FOOD_INFO[i][0];

      LinearLayout row = new LinearLayout(context);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(12), dp(8), dp(12), dp(8));
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(14));
      boolean affordable = coins >= price;
      bg.setColor(affordable ? 0xFF2C2838 : 0xFF221F2B);
      row.setBackground(bg);
      row.setAlpha(affordable ? 1f : 0.55f);

      TextView emoji = new TextView(context);
      emoji.setText(FOOD_EMOJI[i]);
      emoji.setTextSize(28);
      row.addView(emoji);

      LinearLayout labels = new LinearLayout(context);
      labels.setOrientation(VERTICAL);
      labels.setPadding(dp(12), 0, dp(8), 0);
      TextView name = new TextView(context);
      name.setText(FOOD_NAMES[i]);
      name.setTextSize(16);
      name.setTypeface(Typeface.DEFAULT_BOLD);
      name.setTextColor(Color.WHITE);
      labels.addView(name);
      TextView effects = new TextView(context);
      // The effects line always shows food, shows fun only when nonzero, and shows cleanliness
      // with its sign. Example: the cake row reads food +25, fun +22, clean -4.
      StringBuilder stats = new StringBuilder("🍗 +").append(FOOD_INFO[i][1]);
      if (FOOD_INFO[i][2] != 0) stats.append("   😊 +").append(FOOD_INFO[i][2]);
      if (FOOD_INFO[i][3] != 0) stats.append("   🫧 ")
          .append(FOOD_INFO[i][3] > 0 ? "+" : "").append(FOOD_INFO[i][3]);
      effects.setText(stats);
      effects.setTextSize(12);
      effects.setTextColor(0xFFB5AFC8);
      labels.addView(effects);
      row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

      TextView cost = new TextView(context);
      cost.setText(price == 0 ? context.getString(R.string.pet_free) : price + " 🪙");
      cost.setTextSize(15);
      cost.setTypeface(Typeface.DEFAULT_BOLD);
      cost.setTextColor(0xFFFFD56A);
      row.addView(cost);

      final int index = i;
      // The dialog closes before feeding so the result message and the eating animation show over
      // the scene.
      row.setOnClickListener(v -> { dialog.dismiss(); feed(index); });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      lp.topMargin = dp(8);
      body.addView(row, lp);
    }
    button(context, body, context.getString(android.R.string.cancel), 0xFF4A4558)
        .setOnClickListener(v -> dialog.dismiss());
    dialog.show();
  }

  /**
   * Charges decay first so the fullness check and the additions work on current values. It refuses
   * at 97 or more food, refuses porridge while an apple is affordable, then refuses when coins are
   * short. Only after all three checks are coins spent and the needs changed; energy is never
   * touched by food.
   */
  private void feed(int index) {
    catchUp();
    int[] info = FOOD_INFO[index];
    Context context = getContext();
    if (need[FOOD] >= 97) {
      message(context.getString(R.string.pet_full, name));
      scene.react(Scene.NO);
      return;
    }
    // Бесплатная каша — только когда на другую еду не хватает монет.
    if (info[0] == 0 && coins >= FOOD_INFO[1][0]) {
      message(context.getString(R.string.pet_porridge_only));
      return;
    }
    if (coins < info[0]) { message(context.getString(R.string.pet_no_coins)); return; }
    coins -= info[0];
    need[FOOD] = clamp(need[FOOD] + info[1]);
    need[FUN] = clamp(need[FUN] + info[2]);
    need[CLEAN] = clamp(need[CLEAN] + info[3]);
    fed++;
    scene.eat(FOOD_EMOJI[index]);
    gain(info[4]);
    cared();
    changed();
  }

  /**
   * Needs at least 12 energy to start. The ball then bounces in Scene for up to 20 seconds, and
   * each tap on it calls caught().
   */
  private void play() {
    if (!awake()) return;
    catchUp();
    if (need[ENERGY] < 12) {
      message(getContext().getString(R.string.pet_tired, name));
      scene.react(Scene.NO);
      return;
    }
    scene.startBall();
    message(getContext().getString(R.string.pet_play_hint));
  }

  /** Мяч пойман: веселья больше, энергии меньше; устав, питомец бросает игру. */
  private void caught() {
    // Each catch costs 4 energy, so a game started at 50 energy ends on the 10th catch, when
    // energy drops to 10 and falls under 12. Coins and XP are paid per catch, and the first catch
    // of the day also counts as care.
    catchUp();
    need[FUN] = clamp(need[FUN] + 7);
    need[ENERGY] = clamp(need[ENERGY] - 4);
    need[FOOD] = clamp(need[FOOD] - 1);
    coins += 2;
    played++;
    gain(2);
    cared();
    if (need[ENERGY] < 12) {
      scene.stopBall();
      message(getContext().getString(R.string.pet_tired, name));
    }
    changed();
  }

  /**
   * Refuses at 97 or more cleanliness. Otherwise it adds 45, capped at 100, and costs 2 fun; for
   * example 30 becomes 75.
   */
  private void wash() {
    if (!awake()) return;
    catchUp();
    if (need[CLEAN] >= 97) {
      message(getContext().getString(R.string.pet_clean_already));
      return;
    }
    need[CLEAN] = clamp(need[CLEAN] + 45);
    need[FUN] = clamp(need[FUN] - 2);
    washed++;
    scene.burst("🫧", 14);
    gain(3);
    cared();
    changed();
  }

  /**
   * Not gated by awake(), because it is also how the pet is woken. Falling asleep is refused at 95
   * or more energy, while waking is always allowed. Either way the ball stops, and only falling
   * asleep gives XP and counts as care.
   */
  private void toggleSleep() {
    catchUp();
    if (!asleep && need[ENERGY] >= 95) {
      message(getContext().getString(R.string.pet_not_sleepy, name));
      return;
    }
    asleep = !asleep;
    scene.stopBall();
    if (asleep) { gain(1); cared(); }                   // спать — тоже забота
    changed();
  }

  /** Поглаживание питомца на сцене. */
  private void stroked() {
    if (asleep) return;                 // спящего не гладим
    catchUp();
    // The 350 ms spacing between counted strokes is enforced in Scene.onTouchEvent, not here.
    // Example: strokes number 6, 12 and 18 each pay one coin and one XP.
    strokes++;
    need[FUN] = clamp(need[FUN] + 1.5);
    if (strokes % 6 == 0) { coins++; gain(1); }      // каждое шестое — монетка
    cared();
    changed();
  }

  /**
   * Every state change ends here. save() runs first, which itself catches up and restamps last.
   * refresh() then redraws the HUD and reports the level to the host.
   */
  private void changed() { save(); refresh(); }

  /**
   * Opens the ChatSheet text prompt prefilled with the current name. The callback ignores blank
   * input and keeps at most the first 16 UTF-16 characters of the trimmed value.
   */
  private void rename() {
    Context context = getContext();
    ChatSheet.ask(context, context.getString(R.string.pet_rename),
        context.getString(R.string.pet_rename_hint), name,
        android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        value -> {
          String trimmed = value.trim();
          if (trimmed.isEmpty()) return;
          name = trimmed.length() > 16 ? trimmed.substring(0, 16) : trimmed;
          changed();
        });
  }

  /**
   * Messages go only to the host, and without one they are discarded.
   */
  private void message(String text) {
    if (host != null) host.onMessage(text);
  }

  // ─── отрисовка HUD'а ─────────────────────────────────────────────────────

  private void refresh() {
    // Recomputes every HUD text from the fields, so it can follow any change. The level chip shows
    // integer percent progress toward the next threshold; for example 60 XP at level 2 gives
    // 60·100/120 = 50. Bars ignore changes smaller than 0.05.
    Context context = getContext();
    streakText.setText(String.valueOf(liveStreak()));
    flame.lit(litToday());
    // The flame is grey when the streak has lapsed, brown when it is alive but today's care is
    // still missing, and lit once care happened today.
    flame.out = liveStreak() == 0;
    coinsText.setText(coins + " 🪙");
    levelText.setText(context.getString(
        R.string.pet_level_short, level, (int) (xp * 100 / xpFor(level))));
    nameText.setText(name);
    for (int i = 0; i < 4; i++) bars[i].set(need[i]);
    // The caption is child 1 of the button because action() adds the emoji first and the caption
    // second. Changing that order breaks this lookup.
    sleepButton.setText(asleep ? "☀️" : "🌙");
    ((TextView) ((LinearLayout) sleepButton.getParent()).getChildAt(1))
        .setText(asleep ? R.string.pet_wake : R.string.pet_sleep);
    // Счёт игры — уровень питомца.
    if (host != null) host.onScore(level);
  }

  /**
   * The rounded translucent pill used for every HUD chip. Callers set its height through the
   * layout params they add it with.
   */
  private LinearLayout chip(Context context) {
    LinearLayout chip = new LinearLayout(context);
    chip.setGravity(Gravity.CENTER_VERTICAL);
    chip.setPadding(dp(10), 0, dp(12), 0);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(19));
    bg.setColor(0x66000000);
    chip.setBackground(bg);
    return chip;
  }

  private TextView chipText(Context context, int size) {
    TextView text = new TextView(context);
    text.setTextColor(Color.WHITE);
    text.setTextSize(size);
    text.setTypeface(Typeface.DEFAULT_BOLD);
    text.setSingleLine();
    text.setPadding(dp(4), 0, 0, 0);
    return text;
  }

  /**
   * Builds a vertical button with the emoji above the caption, a ripple, and a gradient and stroke
   * made by replacing the alpha byte of color. Example: 0xFFFF9F43 becomes 0x55FF9F43 at the top
   * and 0x26FF9F43 at the bottom. Returns the emoji view.
   */
  private TextView action(Context context, LinearLayout row, String emoji, int label,
                          int color, Runnable click) {
    LinearLayout button = new LinearLayout(context);
    button.setOrientation(VERTICAL);
    button.setGravity(Gravity.CENTER);
    GradientDrawable bg = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
        0x55000000 | (color & 0xFFFFFF), 0x26000000 | (color & 0xFFFFFF)});
    bg.setCornerRadius(dp(18));
    bg.setStroke(dp(1), 0x66000000 | (color & 0xFFFFFF));
    button.setBackground(new android.graphics.drawable.RippleDrawable(
        ColorStateList.valueOf(0x33FFFFFF), bg, null));

    TextView face = new TextView(context);
    face.setText(emoji);
    face.setTextSize(24);
    face.setGravity(Gravity.CENTER);
    button.addView(face);

    TextView caption = new TextView(context);
    caption.setText(label);
    caption.setTextSize(12);
    caption.setTypeface(Typeface.DEFAULT_BOLD);
    caption.setTextColor(Color.WHITE);
    caption.setSingleLine();
    caption.setGravity(Gravity.CENTER);
    com.cyronix.messenger.util.Views.fitOneLine(caption);
    button.addView(caption, new LinearLayout.LayoutParams(-1, -2));
    button.setContentDescription(context.getString(label));

    // The haptic tick fires before the action runs, even when the action then refuses.
    button.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); click.run(); });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(66), 1);
    lp.setMargins(dp(4), 0, dp(4), 0);
    row.addView(button, lp);
    return face;
  }

  /**
   * Creates an untitled dialog whose content is a rounded scroll view around a vertical body that
   * starts with the heading. The body is stored as the tag of android.R.id.content for callers to
   * fetch. The width is the screen width minus 40dp, capped at 380dp.
   */
  private Dialog window(Context context, String title) {
    Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout body = new LinearLayout(context);
    body.setOrientation(VERTICAL);
    body.setPadding(dp(18), dp(16), dp(18), dp(16));
    TextView heading = new TextView(context);
    heading.setText(title);
    heading.setTextSize(21);
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setTextColor(Color.WHITE);
    heading.setGravity(Gravity.CENTER);
    body.addView(heading);
    ScrollView scroll = new ScrollView(context);
    scroll.addView(body);
    GradientDrawable bg = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF2A2536, 0xFF1C1925});
    bg.setCornerRadius(dp(24));
    scroll.setBackground(bg);
    // Clipping to the outline keeps scrolled rows inside the rounded corners of the gradient
    // background.
    scroll.setClipToOutline(true);
    dialog.setContentView(scroll);
    dialog.findViewById(android.R.id.content).setTag(body);
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
          Color.TRANSPARENT));
      int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(380));
      dialog.getWindow().setLayout(width, -2);
    }
    return dialog;
  }

  /**
   * Appends a full-width coloured pill to the body and returns it, so the caller wires the click.
   */
  private TextView button(Context context, LinearLayout body, String label, int color) {
    TextView button = new TextView(context);
    button.setText(label);
    button.setTextSize(16);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setTextColor(Color.WHITE);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(16));
    bg.setColor(color);
    button.setBackground(bg);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(12);
    body.addView(button, lp);
    return button;
  }

  /**
   * Converts density-independent pixels to whole pixels by rounding. Example: 10dp at density 2.75
   * gives 27.5, which rounds to 28.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  // ─── сохранение ──────────────────────────────────────────────────────────

  private void load() {
    // Sets born and last to now before parsing, so a missing or rejected save acts as a new pet
    // with nothing to charge. Each field has a fallback and a range guard, so partial or
    // out-of-range JSON still loads. A JSONException is swallowed and falls through to catchUp(),
    // which charges the time since whatever last is set to at that point.
    String raw = prefs.getString("state", null);
    born = last = System.currentTimeMillis();
    if (raw == null) return;
    try {
      JSONObject s = new JSONObject(raw);
      int format = s.optInt("format");
      if (format != FORMAT && format != 1) return;
      need[FOOD] = clamp(s.optDouble("food", 80));
      need[FUN] = clamp(s.optDouble("fun", 80));
      need[ENERGY] = clamp(s.optDouble("energy", 90));
      need[CLEAN] = clamp(s.optDouble("clean", 85));
      coins = Math.max(0, s.optLong("coins", 60));
      xp = Math.max(0, s.optLong("xp", 0));
      level = Math.max(1, s.optInt("level", 1));
      name = s.optString("name", "");
      born = s.optLong("born", born);
      last = s.optLong("last", last);
      asleep = s.optBoolean("asleep", false);
      streak = Math.max(0, s.optInt("streak", 0));
      // bestStreak is never lower than the current streak, even if the saved value is.
      bestStreak = Math.max(streak, s.optInt("bestStreak", 0));
      // The has() test keeps Long.MIN_VALUE as the "never cared" marker when the key is absent,
      // because optLong would otherwise give 0, which is a real epoch day.
      streakDay = s.has("streakDay") ? s.optLong("streakDay") : Long.MIN_VALUE;
      fed = s.optLong("fed", 0);
      played = s.optLong("played", 0);
      washed = s.optLong("washed", 0);
      strokes = s.optLong("strokes", 0);
      // Clamped into the catalog range so a stale index cannot reach past the name or price
      // arrays.
      skin = Math.max(0, Math.min(SKIN_NAMES.length - 1, s.optInt("skin", SKIN_PUFFY)));
      background = Math.max(0, Math.min(BG_NAMES.length - 1, s.optInt("background", BG_ROOM)));
      // The free item's bit is ORed in so it stays owned and selectable whatever mask was saved.
      ownedSkins = s.optInt("ownedSkins", 0) | (1 << SKIN_PUFFY);
      ownedBackgrounds = s.optInt("ownedBackgrounds", 0) | (1 << BG_ROOM);
      if (format == 1) {
        // Первый формат: гардероб и имя сбрасываются.
        skin = SKIN_PUFFY;
        background = BG_ROOM;
        ownedSkins = 1 << SKIN_PUFFY;
        ownedBackgrounds = 1 << BG_ROOM;
        name = "";
      }
      // Невыкупленную вещь снимаем.
      if ((ownedSkins & (1 << skin)) == 0) skin = SKIN_PUFFY;
      if ((ownedBackgrounds & (1 << background)) == 0) background = BG_ROOM;
    } catch (JSONException ignored) {}
    catchUp();
  }

  private void save() {
    // Needs are caught up and last is stamped at save time, so the next catchUp() charges only for
    // the time after this save.
    catchUp();
    try {
      JSONObject s = new JSONObject()
          .put("format", FORMAT)
          .put("food", need[FOOD]).put("fun", need[FUN])
          .put("energy", need[ENERGY]).put("clean", need[CLEAN])
          .put("coins", coins).put("xp", xp).put("level", level)
          .put("name", name).put("born", born).put("last", last)
          .put("asleep", asleep).put("streak", streak)
          .put("bestStreak", bestStreak)
          .put("fed", fed).put("played", played)
          .put("washed", washed).put("strokes", strokes)
          .put("skin", skin).put("background", background)
          .put("ownedSkins", ownedSkins).put("ownedBackgrounds", ownedBackgrounds);
      // Written only once care has happened, which matches the has() test in load(). Need values
      // are stored as unrounded doubles.
      if (streakDay != Long.MIN_VALUE) s.put("streakDay", streakDay);
      // apply() queues the write to disk in the background and reports no failure. A JSONException
      // while building the object skips the write entirely.
      prefs.edit().putString("state", s.toString()).apply();
    } catch (JSONException ignored) {}
  }

  /**
   * Registration with GameGrants is tied to the window: it is added on attach and removed in
   * onDetachedFromWindow before the superclass runs.
   */
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    GameGrants.attach(this);
  }

  @Override protected void onDetachedFromWindow() {
    GameGrants.detach(this);
    super.onDetachedFromWindow();
  }

  /**
   * Accepts only the "pet_coins" token and returns false for any other. The amount is rounded to
   * whole coins, and negative amounts subtract but the balance never goes below 0. Example: 12.5
   * adds 13, and -500 on a balance of 200 leaves 0.
   */
  @Override
  public boolean grant(String token, double amount) {
    if (!"pet_coins".equals(token)) return false;
    coins = Math.max(0, coins + Math.round(amount));
    changed();
    return true;
  }

  /**
   * Ignores best and reports the level and the whole days since born, at 86,400,000 ms per day. A
   * clock set before born shows 0 days.
   */
  @Override public String scoreText(int best) {
    long days = Math.max(0, (System.currentTimeMillis() - born) / 86_400_000L);
    return getContext().getString(R.string.pet_score, level, days);
  }

  /**
   * Refreshes at once so the new host receives the current level through onScore.
   */
  @Override public void setHost(Host host) {
    this.host = host;
    refresh();
  }

  /**
   * Charges the time spent away, saves the new last, restarts the scene loop and redraws the flame
   * so its animation resumes. The message either reminds that today's care is pending on a live
   * streak or reports that a streak has lapsed. A lapsed streak keeps its stored value until the
   * next care, which is why streak > 0 identifies that case.
   */
  @Override public void onResume() {
    catchUp();
    save();                            // с обновлённым last
    refresh();
    scene.run(true);
    flame.invalidate();
    if (!litToday() && liveStreak() > 0) {
      message(getContext().getString(R.string.pet_streak_hint));
    } else if (!litToday() && streak > 0 && liveStreak() == 0) {
      message(getContext().getString(R.string.pet_streak_lost));
    }
  }

  @Override public void onPause() {
    scene.run(false);                  // не жечь батарею в фоне
    catchUp();
    save();
  }

  @Override public View view() { return this; }

  /** Огонёк стрика: горит, если сегодня был уход; серый, если стрик сгорел. */
  private final class Flame extends View {

    /**
     * One anti-aliased paint whose shader is swapped per shape and cleared at the end of each
     * draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Changed through lit(), which redraws only on a real change.
     */
    private boolean lit;
    /**
     * Set directly by refresh(). It takes priority over lit in the colour choice and also
     * suppresses the inner core.
     */
    private boolean out;
    /** Крупный огонёк в окне стрика — со свечением. */
    private boolean big;

    Flame(Context context) {
      super(context);
    }

    /**
     * Invalidates only when the value actually changes, so refresh() can call it on every update
     * without extra redraws.
     */
    void lit(boolean on) {
      if (lit == on) return;
      lit = on;
      invalidate();
    }

    /** Язык пламени: основание в (cx, base), ширина w, высота h, кончик смещён на tip. */
    private void shape(float cx, float base, float w, float h, float tip) {
      // Traces a closed teardrop from four cubic segments: from the base up the left bulge to the
      // tip, then down the right side. tip shifts only the point sideways, so animating it sways
      // the flame while the base stays fixed.
      path.reset();
      path.moveTo(cx, base);
      path.cubicTo(cx - w, base, cx - 1.05f * w, base - 0.45f * h, cx - 0.35f * w, base - 0.72f * h);
      path.cubicTo(cx - 0.15f * w, base - 0.85f * h, cx + 0.6f * tip, base - 0.9f * h, cx + tip, base - h);
      path.cubicTo(cx + 0.3f * tip + 0.25f * w, base - 0.78f * h, cx + 1.1f * w, base - 0.5f * h, cx + w, base - 0.25f * h);
      path.cubicTo(cx + 0.9f * w, base - 0.02f * h, cx + 0.4f * w, base, cx, base);
      path.close();
    }

    @Override protected void onDraw(Canvas canvas) {
      // Seconds of uptime drive two sine waves: a sway of ±6% of the width at 6 rad/s and a height
      // pulse of ±3% at 9 rad/s. An unlit flame is static.
      float w = getWidth(), h = getHeight();
      float t = android.os.SystemClock.uptimeMillis() / 1000f;
      float sway = lit ? (float) Math.sin(t * 6) * w * 0.06f : 0;
      // «Дыхание» пламени — лёгкая пульсация по высоте.
      float breathe = lit ? 1 + (float) Math.sin(t * 9) * 0.03f : 1;

      // Grey wins over lit, so a lapsed streak is drawn grey even when lit is set. Lit uses three
      // colours; the other two states use two.
      int[] colors = out ? new int[] {0xFF6E6A78, 0xFF45414F}
          : lit ? new int[] {0xFFFFD54A, 0xFFFF7A1A, 0xFFE8361E}
          : new int[] {0xFFB98A5E, 0xFF8A5A3C};

      // Свечение — только у горящего крупного огонька.
      if (lit && big) {
        // The glow radius is the smaller of half the width and 38% of the height, centred near the
        // flame's body.
        float glowR = Math.min(w / 2, h * 0.38f);
        paint.setShader(new RadialGradient(w / 2, h * 0.62f, glowR,
            0x66FF8A1A, 0x00FF8A1A, Shader.TileMode.CLAMP));
        canvas.drawCircle(w / 2, h * 0.62f, glowR, paint);
      }

      shape(w / 2, h * 0.97f, w * 0.42f, h * 0.92f * breathe, sway);
      // The three-colour gradient needs explicit stop positions, while the two-colour states use
      // the simpler constructor.
      paint.setShader(colors.length == 3
          ? new LinearGradient(0, 0, 0, h, colors, new float[] {0, 0.55f, 1}, Shader.TileMode.CLAMP)
          : new LinearGradient(0, 0, 0, h, colors[0], colors[1], Shader.TileMode.CLAMP));
      canvas.drawPath(path, paint);

      if (!out) {
        // Светлое ядро пламени.
        shape(w / 2, h * 0.95f, w * 0.22f, h * 0.5f * breathe, sway * 0.6f);
        paint.setShader(new LinearGradient(0, h * 0.4f, 0, h,
            lit ? 0xFFFFF6C2 : 0xFFD9B98F, lit ? 0xFFFFC23A : 0xFFB38359, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
      }
      paint.setShader(null);
      // Горящий огонёк анимируется, пока идёт сцена.
      if (lit && isShown() && scene != null && scene.running) {
        postInvalidateDelayed(50);
      }
    }
  }

  /** Полоса потребности; ниже 25% становится красной. */
  private final class Bar extends View {

    private final String emoji;
    private final String label;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private double value;

    Bar(Context context, String emoji, String label, int color) {
      super(context);
      this.emoji = emoji;
      this.label = label;
      this.color = color;
      setContentDescription(label);
    }

    /**
     * Ignores changes under 0.05 points to skip redraws from tiny decay. The accessibility text
     * carries the rounded percent.
     */
    void set(double v) {
      if (Math.abs(v - value) < 0.05) return;
      value = v;
      setContentDescription(label + " " + Math.round(v) + "%");
      invalidate();
    }

    /**
     * A square of side h on the left holds the emoji, and the track starts after it at barLeft,
     * filling the lower part from 55% of the height. The fill width is value/100 of the track.
     * Example at density 1 on a 300×34 view at 40: barLeft is 36 and the fill ends at 36 + 264·0.4
     * = 141.6.
     */
    @Override protected void onDraw(Canvas canvas) {
      float w = getWidth(), h = getHeight(), inset = 2 * getResources().getDisplayMetrics().density;
      float barLeft = h + inset, barTop = h * 0.55f;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFF2A2636);
      rect.set(barLeft, barTop, w, h - inset);
      canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
      float fill = (float) (value / 100);
      // Fills under 1% are skipped so a nearly empty bar shows no sliver.
      if (fill > 0.01f) {
        int tone = value < 25 ? 0xFFFF5A5A : color;
        rect.right = barLeft + (w - barLeft) * fill;
        // The gradient spans the whole track width, from the tone at 80% alpha to the full tone,
        // so a short fill shows mostly its paler start. Below 25 the tone is red.
        paint.setShader(new LinearGradient(barLeft, 0, w, 0, tone & 0xFFFFFF | 0xCC000000, tone, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
        paint.setShader(null);
      }
      paint.setTextSize(h * 0.62f);
      paint.setColor(Color.WHITE);
      canvas.drawText(emoji, 0, h * 0.78f, paint);
      paint.setTextSize(h * 0.36f);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setColor(0xFFD8D4E6);
      canvas.drawText(label, barLeft + inset, h * 0.42f, paint);
      String num = Math.round(value) + "%";
      canvas.drawText(num, w - paint.measureText(num) - inset, h * 0.42f, paint);
      // Restores the plain typeface because the same paint draws the emoji at the start of the
      // next frame.
      paint.setTypeface(Typeface.DEFAULT);
    }
  }

  /**
   * A particle has either emoji or label set. Scene.onDraw draws labels in gold with a shadow and
   * emojis plainly. life counts down in seconds and also sets the alpha once it is under 1.
   */
  private static final class Particle {
    float x, y, vx, vy, life, size;
    String emoji;    // значок частицы
    String label;    // или надпись (+2 🪙)
  }

  /** Миниатюра скина или фона в магазине. */
  private final class Preview extends View {

    /**
     * The background thumbnail, rendered on the first draw with the scene's current phase and
     * recycled on detach. Skin previews are drawn live instead.
     */
    private Bitmap bmp;
    private final Path clip = new Path();
    private final boolean background;
    private final int id;

    Preview(Context context, boolean background, int id) {
      super(context);
      this.background = background;
      this.id = id;
    }

    /**
     * Clips to a rounded rectangle and draws either the background thumbnail or the pet. drawPet
     * reads the scene's shared state, so a skin preview shows the current sickness, dirt and level
     * accessory. It is drawn with the current time but schedules no redraws of its own.
     */
    @Override protected void onDraw(Canvas canvas) {
      int w = getWidth(), h = getHeight();
      // Zero width means layout has not happened yet, so nothing is drawn and no zero-sized bitmap
      // is requested.
      if (w == 0) return;
      float radius = dp(12);
      clip.reset();
      clip.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
      canvas.save();
      canvas.clipPath(clip);
      if (background) {
        if (bmp == null) bmp = scene.renderBackground(w, h, scene.phase(), id);
        canvas.drawBitmap(bmp, 0, 0, null);
      } else {
        canvas.drawColor(0xFF3B3550);
        long now = SystemClock.uptimeMillis();
        scene.drawPet(canvas, id, w / 2f, 0.93f * h, h * 0.62f, 0, 0, now, now / 1000f);
      }
      canvas.restore();
    }

    /**
     * Frees the thumbnail bitmap once the shop row leaves the window, since the dialog is rebuilt
     * on each change.
     */
    @Override protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (bmp != null) bmp.recycle();
      bmp = null;
    }
  }

  /** Сцена с питомцем: фон, анимация, мяч и частицы. */
  private final class Scene extends View {

    /**
     * Shape paint shared with drawPet, face, hair, dirt and accessory, and borrowed by Preview.
     * Each user resets the shader and style it changes.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Text paint centred horizontally, used for food, wishes, z letters, particles and the hoodie
     * text. Its colour and alpha are put back to black and 255 after each temporary change.
     */
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Live particles, advanced and removed in step() once their life runs out.
     */
    private final List<Particle> parts = new ArrayList<>();

    /**
     * True between onResume and onPause. It gates the 33 ms frame loop here and the flame's 50 ms
     * animation.
     */
    private boolean running;
    /**
     * 0 makes the next frame use dt 0, so the first frame after a start does not advance the
     * physics by the whole paused time.
     */
    private long lastFrame;

    // Глаза следят за последним касанием.
    private float lookX, lookY;
    /**
     * Pet anchor (horizontal centre, feet) and scale, set in onSizeChanged. They are zero before
     * the first layout.
     */
    private float px, py, size;

    /** Ключ (время суток и фон), для которого отрисован {@link #room}. */
    private int roomKey = -1;

    /** Закешированный фон сцены. */
    private Bitmap room;

    /**
     * Starts stopped; the frame loop begins only when run(true) is called.
     */
    Scene(Context context) {
      super(context);
      text.setTextAlign(Paint.Align.CENTER);
      setContentDescription(context.getString(R.string.game_pet));
    }

    /**
     * Resetting lastFrame makes the first frame after a start use dt 0.
     */
    void run(boolean on) {
      running = on;
      lastFrame = 0;
      if (on) invalidate();
    }

    /**
     * Spawns count particles around the pet's body with an upward speed of 0.6 to 1.4 sizes per
     * second and lives of 1.2 to 1.8 seconds. Every offset scales with size, so the effect fits
     * any view size.
     */
    void burst(String emoji, int count) {
      for (int i = 0; i < count; i++) {
        Particle p = new Particle();
        p.emoji = emoji;
        p.x = px + (random.nextFloat() - 0.5f) * size * 1.4f;
        p.y = py - size * (0.2f + random.nextFloat() * 0.6f);
        p.vx = (random.nextFloat() - 0.5f) * size * 0.8f;
        p.vy = -size * (0.6f + random.nextFloat() * 0.8f);
        p.life = 1.2f + random.nextFloat() * 0.6f;
        p.size = size * (0.22f + random.nextFloat() * 0.14f);
        parts.add(p);
      }
      invalidate();
    }

    // ─── состояния: что делает сейчас ────────────────────────────────────
    private String eating;            // что сейчас ест
    /**
     * eatUntil and reactUntil are uptime deadlines. These states end by comparison with the
     * current time, never by clearing the fields.
     */
    private long eatUntil;
    private long reactUntil;
    private int reaction;             // NO — недовольна

    // ─── мячик ───────────────────────────────────────────────────────────
    private boolean ball;
    private float bx, by, bvx, bvy;   // позиция и скорость
    private long ballUntil;

    private float jump;               // 0..1, прыжок

    /**
     * Shows the food near the mouth for 1.3 seconds as it shrinks, starts a hop and adds a small
     * sparkle burst.
     */
    void eat(String food) {
      eating = food;
      eatUntil = android.os.SystemClock.uptimeMillis() + 1300;
      jump = 1f;
      burst("✨", 4);
    }

    /**
     * reaction stays set and only counts while the time is before reactUntil, 900 ms later.
     */
    void react(int what) {
      reaction = what;
      reactUntil = android.os.SystemClock.uptimeMillis() + 900;
    }

    /**
     * The only reaction value used; face() treats it as a reason for a sad mouth.
     */
    static final int NO = 1;

    void startBall() {
      ball = true;
      // The ball starts at 20% of the width and 25% of the height, moving right at 45% of the
      // width per second, for 20 seconds unless stopped. The values use the laid-out size.
      bx = getWidth() * 0.2f;
      by = getHeight() * 0.25f;
      bvx = getWidth() * 0.45f;
      bvy = 0;
      ballUntil = android.os.SystemClock.uptimeMillis() + 20_000;
      invalidate();
    }

    /**
     * Only hides the ball. Its position and speed stay as they were until the next start.
     */
    void stopBall() { ball = false; }

    /** Тап по мячу — отбить его, касание питомца — погладить. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Down and move events update where the eyes look. A down within 1.8 × 0.28 size of the ball
      // kicks it up at 1.1 to 1.5 heights per second with a random sideways speed and counts a
      // catch; the ball wins over stroking. Otherwise a touch within 0.8 size of a point half a
      // size above the feet counts as a stroke, dragging included, at most once per 350 ms. Up
      // calls performClick.
      float x = event.getX(), y = event.getY();
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN
          || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        lookX = x;
        lookY = y;
        float head = size * 0.28f;
        if (ball && event.getActionMasked() == MotionEvent.ACTION_DOWN
            && Math.hypot(x - bx, y - by) < head * 1.8f) {
          bvy = -getHeight() * (1.1f + random.nextFloat() * 0.4f);
          bvx = (random.nextFloat() - 0.5f) * getWidth() * 1.2f;
          jump = 1f;
          burst("💖", 2);
          text("+2 🪙", bx, by);
          performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          PetView.this.caught();
          return true;
        }
        // The stroke zone is a circle centred half a size above the feet, roughly over the body.
        if (Math.hypot(x - px, y - (py - size * 0.5f)) < size * 0.8f) {
          long now = android.os.SystemClock.uptimeMillis();
          if (now - lastStroke > 350) {
            lastStroke = now;
            // A sleeping pet gets only a sleep particle, and stroked() is not called, so no fun or
            // coins are given.
            if (asleep) burst("💤", 1); else { burst("💗", 1); stroked(); }
          }
        }
        invalidate();
      } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        performClick();
      }
      return true;
    }

    /**
     * Overridden alongside onTouchEvent, which calls it on ACTION_UP. The behaviour is the
     * superclass's.
     */
    @Override public boolean performClick() { return super.performClick(); }

    /**
     * Uptime of the last counted stroke, used for the 350 ms spacing.
     */
    private long lastStroke;

    /**
     * A floating text particle with no sideways speed and one second of life, rising at 0.7 size
     * per second and slowed by the gravity in step().
     */
    private void text(String label, float x, float y) {
      Particle p = new Particle();
      p.label = label;
      p.x = x;
      p.y = y;
      p.vy = -size * 0.7f;
      p.life = 1f;
      p.size = size * 0.2f;
      parts.add(p);
    }

    /**
     * An extra blink stays closed until this uptime. step() schedules one at random.
     */
    private long blinkAt;

    /** 0 — день, 1 — вечер, 2 — ночь. */
    private int phase() {
      // Uses the local hour: 7 to 17 is day, 18 to 21 evening, and 22 to 6 night. Example: 21:30
      // is evening and 22:00 is night.
      int hour = java.util.Calendar.getInstance()
          .get(java.util.Calendar.HOUR_OF_DAY);
      if (hour >= 7 && hour < 18) return 0;
      if (hour >= 18 && hour < 22) return 1;
      return 2;
    }

    /**
     * Drops the cached room so the next draw renders it at the new size. The pet is centred with
     * its feet at 80% of the height and scaled to 42% of the smaller side; for example 1000×600
     * gives px 500, py 480, size 252.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      room = null;
      px = w / 2f;
      py = h * 0.80f;
      size = Math.min(w * 0.42f, h * 0.42f);
    }

    /** Фон сцены для времени суток {@code phase}: кампус или комната. */
    Bitmap renderBackground(int w, int h, int phase, int theme) {
      // RGB_565: фон непрозрачный, памяти вдвое меньше.
      Bitmap bm = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.RGB_565);
      // Math.max(1, ...) keeps createBitmap from getting a zero size. The caller owns the returned
      // bitmap and recycles it, as onDraw and Preview do.
      Canvas bc = new Canvas(bm);
      Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);

      // The campus is drawn into the same canvas by campus(). Any theme other than BG_CAMPUS falls
      // through to the room.
      if (theme == BG_CAMPUS) { campus(bc, bp, w, h, phase); return bm; }

      // The room splits at 70% of the height: wall above, floor below.
      float floor = h * 0.7f;
      // Стена: день, вечер, ночь.
      int[][] walls = {
          {0xFFFFE3D3, 0xFFF7C9C0},
          {0xFFE9B9C9, 0xFFB98AAE},
          {0xFF3A3560, 0xFF2A2547}};
      int[] wall = walls[phase];
      bp.setShader(new LinearGradient(0, 0, 0, floor, wall[0], wall[1], Shader.TileMode.CLAMP));
      bc.drawRect(0, 0, w, floor, bp);
      bp.setShader(null);

      // Обои в горошек, ряды со сдвигом.
      bp.setColor(phase == 2 ? 0x14FFFFFF : 0x18FFFFFF);
      // Dots sit on a grid of one ninth of the width, and rows alternately start at half a step or
      // a full step. Example: w 900 gives step 100, so the row at y 50 starts at x 50 and the row
      // at y 150 starts at x 100.
      float step = w / 9f;
      for (float y = step / 2; y < floor; y += step)
        for (float x = (y / step % 2 < 1) ? step / 2 : step; x < w; x += step)
          bc.drawCircle(x, y, step * 0.08f, bp);

      // Окно.
      float ow = w * 0.36f, oh = h * 0.30f;
      float ox = w * 0.08f, oy = h * 0.16f;
      float frame = w * 0.015f;
      rect.set(ox - frame, oy - frame, ox + ow + frame, oy + oh + frame);
      bp.setColor(phase == 2 ? 0xFF5A5280 : 0xFFFFFFFF);
      bc.drawRoundRect(rect, w * 0.03f, w * 0.03f, bp);
      int[][] skies = {
          {0xFF7FD3FF, 0xFFCDEFFF},
          {0xFFFF9A7A, 0xFFFFD39A},
          {0xFF0E1033, 0xFF2B2A66}};
      int[] sky = skies[phase];
      rect.set(ox, oy, ox + ow, oy + oh);
      bp.setShader(new LinearGradient(0, oy, 0, oy + oh, sky[0], sky[1], Shader.TileMode.CLAMP));
      bc.drawRoundRect(rect, w * 0.02f, w * 0.02f, bp);
      bp.setShader(null);
      bc.save();
      bc.clipRect(rect);
      // The crescent is a pale disc partly covered by a second disc in the night-sky colour. The
      // stars use a fixed seed, so every render places them the same way.
      if (phase == 2) {
        // Месяц и звёзды.
        bp.setColor(0xFFFFF4C9);
        bc.drawCircle(ox + ow * 0.72f, oy + oh * 0.30f, ow * 0.12f, bp);
        bp.setColor(0xFF2B2A66);
        bc.drawCircle(ox + ow * 0.78f, oy + oh * 0.26f, ow * 0.11f, bp);
        bp.setColor(0xFFFFFFFF);
        Random star = new Random(7);
        for (int i = 0; i < 14; i++)
          bc.drawCircle(ox + star.nextFloat() * ow, oy + star.nextFloat() * oh * 0.8f, w * 0.004f, bp);
      } else {
        // The sun is high at day and low at evening, in a warmer colour at evening.
        bp.setColor(phase == 0 ? 0xFFFFE066 : 0xFFFF7A59);
        bc.drawCircle(ox + ow * 0.75f, oy + oh * (phase == 0 ? 0.3f : 0.75f), ow * 0.13f, bp);
        bp.setColor(0xEEFFFFFF);
        cloud(bc, bp, ox + ow * 0.3f, oy + oh * 0.4f, ow * 0.12f);
        cloud(bc, bp, ox + ow * 0.62f, oy + oh * 0.68f, ow * 0.09f);
      }
      // The hills are large circles centred below the window. The clip set above shows only their
      // tops through the glass.
      bp.setColor(phase == 2 ? 0xFF1E3A3A : 0xFF8BD17C);
      bc.drawCircle(ox + ow * 0.2f, oy + oh * 1.25f, ow * 0.5f, bp);
      bp.setColor(phase == 2 ? 0xFF214444 : 0xFF6CC266);
      bc.drawCircle(ox + ow * 0.85f, oy + oh * 1.35f, ow * 0.55f, bp);
      // Restoring removes the clip, so the cross bars of the frame are drawn over the glass.
      bc.restore();
      bp.setColor(phase == 2 ? 0xFF5A5280 : 0xFFFFFFFF);
      bc.drawRect(ox + ow / 2 - w * 0.006f, oy, ox + ow / 2 + w * 0.006f, oy + oh, bp);
      bc.drawRect(ox, oy + oh / 2 - w * 0.006f, ox + ow, oy + oh / 2 + w * 0.006f, bp);

      // Полка: чашка, растения, рамка с картинкой.
      float shelfY = h * 0.34f, shelfX = w * 0.6f;
      // A shelf at 34% height carries a trapezoid cup, three leaf ovals and a framed picture.
      // Every colour switches to a darker set at night.
      bp.setColor(phase == 2 ? 0xFF6B4E3D : 0xFFB07850);
      rect.set(shelfX, shelfY, shelfX + w * 0.32f, shelfY + h * 0.018f);
      bc.drawRoundRect(rect, h * 0.01f, h * 0.01f, bp);
      bp.setColor(phase == 2 ? 0xFF8A5A4A : 0xFFE07B5A);
      path.reset();
      path.moveTo(shelfX + w * 0.04f, shelfY);
      path.lineTo(shelfX + w * 0.12f, shelfY);
      path.lineTo(shelfX + w * 0.11f, shelfY - h * 0.05f);
      path.lineTo(shelfX + w * 0.05f, shelfY - h * 0.05f);
      path.close();
      bc.drawPath(path, bp);
      bp.setColor(phase == 2 ? 0xFF2F6B4A : 0xFF4DBA6B);
      for (int i = -1; i <= 1; i++) {
        float leafX = shelfX + ox + i * w * 0.035f;
        rect.set(leafX - w * 0.02f, shelfY - h * 0.12f, leafX + w * 0.02f, shelfY - h * 0.045f);
        bc.drawOval(rect, bp);
      }
      bp.setColor(phase == 2 ? 0xFF8C7A5A : 0xFFFFD27A);
      rect.set(shelfX + w * 0.17f, shelfY - h * 0.1f, shelfX + w * 0.29f, shelfY - h * 0.004f);
      bc.drawRoundRect(rect, w * 0.01f, w * 0.01f, bp);
      bp.setColor(phase == 2 ? 0xFF4A6B8A : 0xFF8FD3FF);
      rect.inset(w * 0.012f, w * 0.012f);
      bc.drawRect(rect, bp);
      bp.setColor(phase == 2 ? 0xFFC9A0C9 : 0xFFFF8FB1);
      bc.drawCircle(rect.centerX(), rect.centerY(), rect.width() * 0.22f, bp);

      // Пол с досками.
      int[][] floors = {{0xFFE2A97A, 0xFFC98A5C}, {0xFFC98A6A, 0xFFA5694E}, {0xFF5A4058, 0xFF432F45}};
      int[] floorColors = floors[phase];
      bp.setShader(new LinearGradient(0, floor, 0, h, floorColors[0], floorColors[1], Shader.TileMode.CLAMP));
      bc.drawRect(0, floor, w, h, bp);
      bp.setShader(null);
      bp.setColor(0x22000000);
      bp.setStrokeWidth(Math.max(1, w * 0.004f));
      // Four lines split the floor into five equal planks.
      for (int i = 1; i < 5; i++) {
        float plank = floor + (h - floor) * i / 5;
        bc.drawLine(0, plank, w, plank, bp);
      }
      bp.setColor(0x33000000);
      bc.drawRect(0, floor - h * 0.008f, w, floor + h * 0.004f, bp);

      // Ковёр.
      int[] rug = phase == 2 ? new int[] {0xFF6A4B8A, 0xFF4E3770} : new int[] {0xFFFF9FC2, 0xFFE06A9A};
      // Three nested ovals: a darker rim, a lighter body, and a translucent stroked ring.
      rect.set(w * 0.16f, h * 0.76f, w * 0.84f, h * 0.94f);
      bp.setColor(rug[1]);
      bc.drawOval(rect, bp);
      rect.inset(w * 0.03f, h * 0.012f);
      bp.setColor(rug[0]);
      bc.drawOval(rect, bp);
      rect.inset(w * 0.06f, h * 0.02f);
      bp.setStyle(Paint.Style.STROKE);
      bp.setStrokeWidth(w * 0.006f);
      bp.setColor(0x55FFFFFF);
      bc.drawOval(rect, bp);
      bp.setStyle(Paint.Style.FILL);

      return bm;
    }

    /** Фон «кампус»: здание университета с башней и площадь перед ним. */
    private void campus(Canvas canvas, Paint paint, int w, int h, int phase) {
      // wall is the line at 72% of the height where the building meets the plaza. Layers are drawn
      // back to front: sky, the two wings with gables and windows, the central block with entrance
      // and tower, then the plaza and lamp.
      float wall = h * 0.72f;

      // Небо: день, вечер, ночь.
      int[][] skies = {{0xFFBFD9EE, 0xFFE9F1F6}, {0xFFF3A27C, 0xFFF8D9A8}, {0xFF0D1433, 0xFF29305E}};
      int[] sky = skies[phase];
      paint.setShader(new LinearGradient(0, 0, 0, wall, sky[0], sky[1], Shader.TileMode.CLAMP));
      canvas.drawRect(0, 0, w, wall, paint);
      paint.setShader(null);

      if (phase == 2) {
        paint.setColor(0xFFFFFFFF);
        // The fixed seed keeps the 30 stars in the same positions within the top quarter on every
        // render.
        Random stars = new Random(11);
        for (int i = 0; i < 30; i++)
          canvas.drawCircle(stars.nextFloat() * w, stars.nextFloat() * h * 0.25f, w * 0.0035f, paint);
        paint.setColor(0xFFFFF4C9);
        canvas.drawCircle(w * 0.84f, h * 0.08f, w * 0.045f, paint);
      } else {
        paint.setColor(0xDDFFFFFF);
        cloud(canvas, paint, w * 0.16f, h * 0.07f, w * 0.05f);
        cloud(canvas, paint, w * 0.82f, h * 0.12f, w * 0.04f);
      }

      // Colours for the phase are picked once here. At night the window glass becomes the
      // lit-window yellow.
      boolean night = phase == 2;
      int wallColor = night ? 0xFF5F7470 : phase == 1 ? 0xFFB9C1A8 : 0xFFAFC6BC;
      int baseColor = night ? 0xFF4A5C59 : phase == 1 ? 0xFF9FA892 : 0xFF97B0A6;
      int trim = night ? 0xFF8C8778 : phase == 1 ? 0xFFEFD2B4 : 0xFFE9DECB;
      int hall = night ? 0xFF1E3F32 : 0xFF2F6B52;
      int litWindow = 0xFFF7D774;
      int glass = night ? litWindow : phase == 1 ? 0xFFF3E3C3 : 0xFFD6E4EA;
      int frame = night ? 0xFFCFC9B8 : 0xFFF4F1EA;
      int darkWindow = 0xFF2E3A44;

      // ── боковые крылья ──
      float top = h * 0.36f, left = w * 0.36f, right = w * 0.64f;
      paint.setColor(wallColor);
      canvas.drawRect(0, top, left, wall, paint);
      float ledge = h * 0.01f;
      // The right wing sits one ledge higher than the left.
      float rightTop = top - ledge;
      canvas.drawRect(right, rightTop, w, wall, paint);
      // Крыша левого крыла.
      paint.setColor(night ? 0xFF2E3436 : 0xFF6E7678);
      float eave = w * 0.02f, roofY = top - h * 0.045f;
      path.reset();
      path.moveTo(0, top);
      path.lineTo(eave, roofY);
      path.lineTo(left - eave, roofY);
      path.lineTo(left, top);
      path.close();
      canvas.drawPath(path, paint);
      paint.setColor(night ? 0xFFE8E4D8 : 0xFFFFFFFF);
      for (int i = 0; i < 6; i++) {
        float x = w * (i * 0.054f + 0.03f);
        canvas.drawRect(x, top - h * 0.035f, x + w * 0.03f, top - h * 0.012f, paint);
      }
      // Фронтоны правого крыла.
      paint.setColor(wallColor);
      path.reset();
      path.moveTo(right, rightTop);
      // Three equal gables span the right wing, each peaking at its segment centre 6% of the
      // height above the wing top.
      for (int c = 0; c < 3; c++) {
        float span = w - right;
        float x0 = c * span / 3 + right, seg = span / 3;
        path.lineTo(x0 + seg / 2, top - h * 0.06f);
        path.lineTo(x0 + seg, rightTop);
      }
      float sill = h * 0.02f;
      path.lineTo(w, top + sill);
      path.lineTo(right, top + sill);
      path.close();
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.STROKE);
      float line = w * 0.008f;
      paint.setStrokeWidth(line);
      paint.setColor(trim);
      path.reset();
      float outline = top - h * 0.005f;
      path.moveTo(right, outline);
      for (int c = 0; c < 3; c++) {
        float span = w - right;
        float x0 = c * span / 3 + right, seg = span / 3;
        path.lineTo(x0 + seg / 2, top - h * 0.055f);
        path.lineTo(x0 + seg, outline);
      }
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.FILL);
      // Пилястры и окна крыльев.
      for (int side = 0; side < 2; side++) {
        // Each wing is split into three cells, with four pilasters on the cell borders and a 3×3
        // grid of windows centred in the cells. The left wing's top row is drawn with rounded
        // corners.
        float x0 = side == 0 ? 0 : right;
        float cell = ((side == 0 ? left : w) - x0) / 3;
        for (int c = 0; c <= 3; c++) {
          paint.setColor(trim);
          float x = x0 + c * cell, half = w * 0.012f;
          canvas.drawRect(x - half, top, x + half, wall - h * 0.06f, paint);
        }
        for (int row = 0; row < 3; row++) {
          float y = top + (row * 0.095f + 0.03f) * h;
          for (int col = 0; col < 3; col++) {
            float wx = x0 + (col + 0.5f) * cell, half = 0.22f * cell, edge = w * 0.004f;
            // At night a window is dark when (row·7 + col·3 + side) mod 3 is 0. Since col·3 is
            // always a multiple of 3, only the row and side matter, so the whole top row of the
            // left wing and the whole bottom row of the right wing are dark.
            paint.setColor(frame);
            rect.set(wx - half - edge, y - edge, wx + half + edge, y + h * 0.055f + edge);
            if (side == 0 && row == 0) canvas.drawRoundRect(rect, half, half, paint);
            else canvas.drawRect(rect, paint);
            // Ночью часть окон тёмная.
            paint.setColor(!night || (row * 7 + col * 3 + side) % 3 != 0 ? glass : darkWindow);
            rect.inset(edge, edge);
            if (side == 0 && row == 0) canvas.drawRoundRect(rect, half, half, paint);
            else canvas.drawRect(rect, paint);
            paint.setColor(frame);
            float bar = w * 0.002f;
            canvas.drawRect(wx - bar, rect.top, wx + bar, rect.bottom, paint);
          }
        }
      }
      paint.setColor(baseColor);
      float plinth = wall - h * 0.075f;
      canvas.drawRect(0, plinth, left, wall, paint);
      canvas.drawRect(right, plinth, w, wall, paint);

      // ── центральный корпус ──
      float step = h * 0.03f;
      // The central block rises one step above the wings, with trim pilasters on both edges.
      float centerTop = top - step;
      paint.setColor(wallColor);
      canvas.drawRect(left, centerTop, right, wall, paint);
      paint.setColor(trim);
      float pilaster = w * 0.01f, pillar = w * 0.012f;
      float innerLeft = left + pillar;
      canvas.drawRect(left - pilaster, centerTop, innerLeft, wall, paint);
      float innerRight = right - pillar;
      canvas.drawRect(innerRight, centerTop, right + pilaster, wall, paint);
      paint.setColor(hall);
      float margin = w * 0.03f;
      // The hall rectangle is the dark entrance recess. rect is reused below as the reference for
      // the windows, columns and stairs.
      rect.set(left + margin, top + h * 0.05f, right - margin, wall - h * 0.13f);
      canvas.drawRect(rect, paint);
      // Надпись на фасаде.
      paint.setColor(night ? 0xFFF2D36B : 0xFFD9A93B);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      float letter = w * 0.017f;
      paint.setTextSize(letter);
      float cx = w / 2f;
      float tier = h * 0.012f;
      // Two centred lines of bold text, sized at 1.7% of the width, are drawn on the facade above
      // the hall.
      canvas.drawText("\u0423\u0414\u041c\u0423\u0420\u0422\u0421\u041a\u0418\u0419", cx, top + tier, paint);
      canvas.drawText("\u0413\u041e\u0421\u0423\u0414\u0410\u0420\u0421\u0422\u0412\u0415\u041d\u041d\u042b\u0419 \u0423\u041d\u0418\u0412\u0415\u0420\u0421\u0418\u0422\u0415\u0422",
          cx, top + h * 0.035f, paint);
      // 3 columns by 2 rows of hall windows. At night they alternate lit and dark like a
      // checkerboard.
      for (int col = 0; col < 3; col++) {
        for (int row = 0; row < 2; row++) {
          float wx = rect.left + rect.width() * (col + 0.5f) / 3;
          float wy = rect.top + (row * 0.06f + 0.015f) * h;
          paint.setColor(frame);
          float half = w * 0.022f, bottom = wy + h * 0.04f;
          canvas.drawRect(wx - half, wy, wx + half, bottom, paint);
          paint.setColor(!night || (col + row) % 2 == 0 ? glass : darkWindow);
          float edge = w * 0.004f;
          canvas.drawRect(wx - letter, wy + edge, wx + letter, bottom - edge, paint);
        }
      }
      // Колонны и ступени.
      paint.setColor(night ? 0xFFE6E2D6 : 0xFFFFFFFF);
      // Four columns are spread evenly across 94% of the hall width, starting 3% in from its left
      // edge.
      for (int i = 0; i < 4; i++) {
        float x = rect.left + rect.width() * (i / 3f) * 0.94f + rect.width() * 0.03f;
        float half = w * 0.011f;
        canvas.drawRect(x - half, rect.top - ledge, half + x, rect.bottom, paint);
      }
      float stairs = h * 0.025f;
      canvas.drawRect(rect.left, rect.bottom - step, rect.right, rect.bottom - stairs, paint);
      // Thin balusters are placed every pillar width along the stair band.
      for (float x = rect.left + pilaster; x < rect.right; x += pillar)
        canvas.drawRect(x, rect.bottom - step, w * 0.004f + x, rect.bottom, paint);
      paint.setColor(night ? 0xFF234238 : 0xFF3E6F5C);
      canvas.drawRect(innerLeft, rect.bottom, innerRight, wall, paint);
      paint.setColor(0x22FFFFFF);
      // The fixed-seed speckles give the forecourt the same texture on every render.
      Random speckles = new Random(3);
      for (int i = 0; i < 40; i++)
        canvas.drawCircle(left + speckles.nextFloat() * (right - left),
            rect.bottom + speckles.nextFloat() * (wall - rect.bottom), w * 0.006f, paint);

      // Арка входа.
      float span = right - left;
      // The gate's half width is 27% of the central block span. It is drawn as a white outer
      // rectangle and arch, then a glass inner one, crossed by bars.
      float gate = span * 0.27f;
      float gateBase = wall - h * 0.015f;
      paint.setColor(night ? 0xFFE6E2D6 : 0xFFFFFFFF);
      float gateLeft = cx - gate, outerLeft = gateLeft - pillar;
      float gateTop = gateBase - 0.6f * gate;
      float gateRight = cx + gate, outerRight = gateRight + pillar;
      canvas.drawRect(outerLeft, gateTop, outerRight, gateBase, paint);
      float archTop = gateBase - 1.6f * gate, archBottom = gateBase - 0.4f * gate;
      rect.set(outerLeft, archTop - pillar, outerRight, pillar + archBottom);
      // An arc from 180° sweeping 180° with useCenter set fills the upper half of the oval,
      // forming the rounded top.
      canvas.drawArc(rect, 180, 180, true, paint);
      paint.setColor(night ? litWindow : 0xFF9DB7C3);
      canvas.drawRect(gateLeft, gateTop, gateRight, gateBase, paint);
      rect.set(gateLeft, archTop, gateRight, archBottom);
      canvas.drawArc(rect, 180, 180, true, paint);
      paint.setColor(night ? 0xFFE6E2D6 : 0xFFFFFFFF);
      for (int i = -2; i <= 2; i++) {
        float bar = w * 0.0025f, x = cx + i * gate * 0.4f;
        canvas.drawRect(x - bar, gateBase - 1.05f * gate, bar + x, gateBase, paint);
      }
      canvas.drawRect(gateLeft, gateBase - 0.62f * gate, gateRight, gateBase - gate * 0.58f, paint);

      // Башня с куполом.
      float tower = span * 0.42f;
      // The tower rises 8% of the height above the central block, on a wider base. It has three
      // windows and is capped by a dome, a knob and a spire.
      float towerTop = centerTop - h * 0.08f;
      paint.setColor(wallColor);
      float base = 0.75f * tower, baseTop = centerTop - sill;
      canvas.drawRect(cx - base, baseTop, cx + base, centerTop, paint);
      paint.setColor(night ? 0xFFB8C9C2 : 0xFFDCEBE4);
      float towerHalf = tower / 2, towerLeft = cx - towerHalf, towerRight = cx + towerHalf;
      canvas.drawRect(towerLeft, towerTop, towerRight, baseTop, paint);
      paint.setColor(trim);
      float cornice = h * 0.008f;
      canvas.drawRect(towerLeft - line, towerTop - cornice, towerRight + line, towerTop, paint);
      for (int i = -1; i <= 1; i++) {
        paint.setColor(frame);
        float x = cx + i * tower * 0.3f, outer = w * 0.016f;
        canvas.drawRect(x - outer, towerTop + sill, outer + x, towerTop + h * 0.065f, paint);
        paint.setColor(night ? glass : 0xFF8FB0BF);
        float inner = w * 0.011f;
        canvas.drawRect(x - inner, towerTop + stairs, inner + x, towerTop + h * 0.06f, paint);
      }
      // The dome gradient runs across the tower width with three evenly spaced colours, since the
      // positions array is null.
      paint.setShader(new LinearGradient(towerLeft, 0, towerRight, 0,
          night ? new int[] {0xFF1E5A3E, 0xFF2F7F57, 0xFF1A4D35}
              : new int[] {0xFF3E9A63, 0xFF6CC48A, 0xFF2F7F52},
          null, Shader.TileMode.CLAMP));
      // The dome is the upper half of an oval that is wider than the tower, with its bottom hidden
      // below the tower top.
      float domeHalf = 0.55f * tower, domeTop = towerTop - 0.62f * tower;
      rect.set(cx - domeHalf, domeTop, domeHalf + cx, towerTop + tower * 0.45f);
      canvas.drawArc(rect, 180, 180, true, paint);
      paint.setShader(null);
      paint.setColor(night ? 0xFFF2D36B : 0xFFE3B341);
      float knob = domeTop - cornice;
      canvas.drawCircle(cx, knob, w * 0.009f, paint);
      path.reset();
      float spire = 0.006f * w;
      path.moveTo(cx - spire, knob);
      path.lineTo(cx, domeTop - h * 0.07f);
      path.lineTo(spire + cx, knob);
      path.close();
      canvas.drawPath(path, paint);

      // ── площадь ──
      int[] ground = night ? new int[] {0xFF4A4650, 0xFF36333B}
          : phase == 1 ? new int[] {0xFFB9A896, 0xFF9C8B7A} : new int[] {0xFFC2BBB2, 0xFFA39B92};
      paint.setShader(new LinearGradient(0, wall, 0, h, ground[0], ground[1], Shader.TileMode.CLAMP));
      canvas.drawRect(0, wall, w, h, paint);
      paint.setShader(null);
      paint.setColor(night ? 0xFF5C5864 : 0xFFD4CEC6);
      for (int i = 0; i < 3; i++) {
        float ext = eave * i;
        canvas.drawRect(left - ext, wall + i * tier, right + ext, wall + (i + 1) * tier, paint);
      }
      // Плитка в перспективе.
      paint.setColor(0x22000000);
      paint.setStrokeWidth(Math.max(1, w * 0.003f));
      // The lines are spaced by a², so the gaps grow toward the viewer. With i from 1 to 6 they
      // fall at 1/49, 4/49 up to 36/49 of the plaza depth, plus a fixed offset.
      for (int i = 1; i < 7; i++) {
        float a = i / 7f;
        float y = wall + (h - wall) * a * a + h * 0.04f;
        canvas.drawLine(0, y, w, y, paint);
      }
      // Each line runs from i·6% of the width off-centre near the horizon to i·16% at the bottom,
      // so the set fans out toward the viewer.
      for (int i = -6; i <= 6; i++) {
        float x = i * w;
        canvas.drawLine(cx + x * 0.06f, wall + h * 0.04f, cx + x * 0.16f, h, paint);
      }

      // Фонарь.
      paint.setColor(night ? 0xFF1B1B22 : 0xFF2D2D35);
      canvas.drawRect(w * 0.06f, wall - 0.2f * h, w * 0.068f, wall + 0.1f * h, paint);
      paint.setColor(night ? 0xFFFFE28A : 0xFF4A4A55);
      rect.set(w * 0.045f, wall - 0.235f * h, 0.083f * w, wall - 0.195f * h);
      canvas.drawRoundRect(rect, line, line, paint);
      // Only at night does the lamp head glow, with a radial gradient fading to transparent.
      if (night) {
        float lx = w * 0.064f, ly = wall - h * 0.215f, glow = w * 0.12f;
        paint.setShader(new RadialGradient(lx, ly, glow, 0x66FFE28A, 0x00FFE28A, Shader.TileMode.CLAMP));
        canvas.drawCircle(lx, ly, glow, paint);
        paint.setShader(null);
      }
      // Puts the caller's paint back to left alignment and the default typeface after the facade
      // text.
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Three overlapping circles on a rounded base; r scales the whole cloud.
     */
    private void cloud(Canvas canvas, Paint paint, float x, float y, float r) {
      canvas.drawCircle(x, y, r, paint);
      canvas.drawCircle(x + r, 0.2f * r + y, 0.8f * r, paint);
      canvas.drawCircle(x - r, 0.25f * r + y, 0.7f * r, paint);
      rect.set(x - 1.6f * r, y, x + 1.7f * r, 0.9f * r + y);
      float round = r * 0.45f;
      canvas.drawRoundRect(rect, round, round, paint);
    }

    /**
     * Rebuilds the cached background only when the phase, the background or the size changes. key
     * = phase·10 + background, so an evening room is 11. One physics step runs, then the pet,
     * food, wish bubble, z letters, ball and particles are drawn in that order, so particles sit
     * on top. The sleep overlay then darkens everything.
     */
    @Override protected void onDraw(Canvas canvas) {
      int width = getWidth(), height = getHeight();
      if (width == 0 || height == 0) return;
      int phase = phase();
      int key = phase * 10 + background;
      if (room == null || key != roomKey || room.getWidth() != width || room.getHeight() != height) {
        if (room != null) room.recycle();
        room = renderBackground(width, height, phase, background);
        roomKey = key;
      }
      canvas.drawBitmap(room, 0, 0, null);

      long now = SystemClock.uptimeMillis();
      // dt is capped at 50 ms, so a long gap between frames cannot move the ball or particles a
      // long way in one step.
      float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
      lastFrame = now;
      float t = now / 1000f;
      step(dt, now);

      float breathe = asleep ? (float) Math.sin(1.6f * t) * 0.03f : (float) Math.sin(2.4f * t) * 0.025f;
      // The hop follows sin(jump·π). jump falls from 1 to 0 at 2.2 per second, so a hop lasts
      // about 0.45 seconds and peaks at 0.35 size halfway through.
      float hop = (float) Math.sin(jump * Math.PI) * size * 0.35f;
      float[] pet = drawPet(canvas, skin, px, py, size, hop, breathe, now, t);
      // drawPet returns the head top, width, height and mouth level, which place the food, the
      // wish bubble and the z letters.
      float petTop = pet[0], petW = pet[1], petH = pet[2];

      if (eating != null && now < eatUntil) {
        text.setTextSize(size * 0.38f * ((eatUntil - now) / 1300f * 0.6f + 0.4f));
        canvas.drawText(eating, petW * 0.05f + px, pet[3], text);
      }

      // Пузырь с просьбой о самой нужной вещи.
      if (!asleep) {
        // Only the most urgent wish is shown, checked in the order food, energy, cleanliness, fun.
        // Energy uses the lower threshold of 25.
        String wish;
        if (need[FOOD] < 30) wish = "🍗";
        else if (need[ENERGY] < 25) wish = "💤";
        else if (need[CLEAN] < 30) wish = "🛁";
        else if (need[FUN] < 30) wish = "⚽";
        else wish = null;
        if (wish != null) bubble(canvas, 0.55f * petW + px, petTop - petH * 0.05f, wish, t);
      }

      if (asleep) {
        text.setTextSize(size * 0.22f);
        text.setColor(Color.WHITE);
        for (int i = 0; i < 3; i++) {
          // Three z letters offset by a third of a cycle each rise and fade over 2 seconds.
          float k = (t * 0.5f + i / 3f) % 1;
          text.setAlpha((int) ((1 - k) * 255));
          canvas.drawText("z", petW * 0.4f + px + k * size * 0.3f, petTop - k * size * 0.5f, text);
        }
        text.setColor(Color.BLACK);
        text.setAlpha(255);
      }

      if (ball) {
        float r = size * 0.17f;
        float off = r * 0.3f;
        // The gradient centre is offset up and left so the ball shows a highlight.
        paint.setShader(new RadialGradient(bx - off, by - off, r * 1.2f, 0xFFFFF27A, 0xFFFF5A5A,
            Shader.TileMode.CLAMP));
        canvas.drawCircle(bx, by, r, paint);
        paint.setShader(null);
        paint.setColor(0xCCFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.18f * r);
        float glint = r * 0.7f;
        canvas.drawArc(bx - glint, by - glint, bx + glint, by + glint, 200, 80, false, paint);
        paint.setStyle(Paint.Style.FILL);
      }

      for (Particle p : parts) {
        // Alpha follows life: full until the last second, then fading to transparent.
        text.setAlpha((int) (Math.min(1, p.life) * 255));
        if (p.label != null) {
          text.setTextSize(p.size);
          text.setColor(0xFFFFE27A);
          text.setAlpha((int) (Math.min(1, p.life) * 255));
          text.setFakeBoldText(true);
          text.setShadowLayer(p.size * 0.15f, 0, p.size * 0.05f, 0x99000000);
          canvas.drawText(p.label, p.x, p.y, text);
          text.setShadowLayer(0, 0, 0, 0);
          text.setFakeBoldText(false);
          text.setColor(Color.BLACK);
          continue;
        }
        text.setTextSize(p.size);
        canvas.drawText(p.emoji, p.x, p.y, text);
      }
      text.setAlpha(255);

      if (asleep) canvas.drawColor(0x66060414);
      // About 30 frames per second, only while running and shown.
      if (running && isShown()) postInvalidateDelayed(33);
    }

    /** Рисует питомца; возвращает {верх головы, ширину, высоту, уровень рта}. */
    float[] drawPet(Canvas canvas, int skin, float cx, float base, float size,
                    float hop, float breathe, long now, float t) {
      // Any skin other than SKIN_PUFFY goes to drawAndryusha, with the white flag choosing the
      // shirt-and-tie look over the hoodie. Both return the same four-value array.
      if (skin == SKIN_PUFFY) return drawPuffy(canvas, cx, base, size, hop, breathe, now, t);
      return drawAndryusha(canvas, skin == SKIN_WHITE, cx, base, size, hop, breathe, now, t);
    }

    private float[] drawPuffy(Canvas canvas, float cx, float base, float size,
                              float hop, float breathe, long now, float t) {
      // Width grows and height shrinks with breathe, so the body pulses without changing much in
      // size. During the top 15% of a jump it squashes further.
      float w = (breathe + 1) * size;
      float h = (0.92f - breathe) * size;
      if (jump > 0.85f) {
        w *= 1.06f;
        h *= 0.92f;
      }
      float bottom = base - hop;
      float top = bottom - h;
      // Тень, сжимается в прыжке.
      paint.setColor(0x33000000);
      // The shadow narrows as the hop rises, but never below 40% of its width.
      float shadow = Math.max(0.4f, 1 - hop / (0.5f * size));
      float earReach = 0.42f * w;
      float shadowW = shadow * earReach, shadowH = size * 0.06f;
      rect.set(cx - shadowW, base - shadowH, cx + shadowW, base + shadowH);
      canvas.drawOval(rect, paint);
      // The body colours follow sickness and level, so the pet changes tint at levels 5, 10 and
      // 20.
      int[] colors = bodyColors();
      // Лапки.
      paint.setColor(colors[1]);
      float footOut = 0.32f * w, footTop = bottom - 0.1f * h;
      float footIn = 0.08f * w, footBottom = bottom + 0.04f * h;
      rect.set(cx - footOut, footTop, cx - footIn, footBottom);
      canvas.drawOval(rect, paint);
      rect.set(cx + footIn, footTop, cx + footOut, footBottom);
      canvas.drawOval(rect, paint);
      // Ушки.
      path.reset();
      float earBase = 0.36f * w, quarter = 0.25f * h, earY = top + quarter;
      path.moveTo(cx - earBase, earY);
      float earTip = top - 0.12f * h, earIn = 0.16f * w, dip = h * 0.06f, earInY = top + dip;
      path.quadTo(cx - earReach, earTip, cx - earIn, earInY);
      path.close();
      path.moveTo(cx + earBase, earY);
      path.quadTo(cx + earReach, earTip, cx + earIn, earInY);
      path.close();
      canvas.drawPath(path, paint);
      // Тело.
      rect.set(cx - w / 2, top, cx + w / 2, bottom);
      paint.setShader(new RadialGradient(cx - 0.15f * w, top + h * 0.3f, w * 0.75f, colors[0], colors[1],
          Shader.TileMode.CLAMP));
      canvas.drawOval(rect, paint);
      paint.setShader(null);
      // Животик.
      paint.setColor(0x40FFFFFF);
      float belly = 0.24f * w;
      rect.set(cx - belly, 0.52f * h + top, cx + belly, bottom - dip);
      canvas.drawOval(rect, paint);
      dirt(canvas, cx, top + 0.55f * h, 0.3f * w, quarter, w * 0.045f);
      face(canvas, cx, top, w, h, now, t);
      accessory(canvas, cx, top, w, h);
      // The mouth level is at 78% of the body height, where onDraw places the food being eaten.
      return new float[] {top, w, h, top + h * 0.78f};
    }

    /** Пятна грязи, когда чистота низкая. */
    private void dirt(Canvas canvas, float cx, float cy, float rx, float ry, float r) {
      // Below 45 cleanliness three spots are drawn, and below 20 five. They sit at fixed angles of
      // i·1.9 + 0.6 radians around the given ellipse, so they do not move between frames.
      if (!(need[CLEAN] >= 45)) {
        paint.setColor(0x665A3A1E);
        int count = need[CLEAN] < 20 ? 5 : 3;
        for (int i = 0; i < count; i++) {
          double a = i * 1.9f + 0.6f;
          canvas.drawCircle((float) Math.cos(a) * rx + cx, (float) Math.sin(a) * ry + cy, r, paint);
        }
      }
    }

    private float[] drawAndryusha(Canvas canvas, boolean white, float cx, float base, float size,
                                  float hop, float breathe, long now, float t) {
      // Builds the figure upward from the feet: shadow, legs, shoes, arms, torso, neck, the held
      // can, then head, face, hair and accessory. Head and body widths breathe and squash on a
      // hop, like the other skin, and the skin tones turn greenish when sick() holds.
      float s = 1.02f * size;
      float feet = base - hop;
      float squash = jump > 0.85f ? 0.94f : 1f;
      float headW = s * 0.6f * (breathe * 0.4f + 1);
      float headH = s * 0.56f * squash;
      float bodyW = (breathe + 1) * (s * 0.62f);
      float bodyH = s * 0.38f * squash;
      float waist = feet - s * 0.1f;
      float chest = waist - bodyH;
      float headTop = chest - 0.86f * headH;
      boolean sick = sick();
      int skinColor = sick ? 0xFFDDE6B4 : 0xFFF7D3C1;
      int skinShade = sick ? 0xFFC3D08E : 0xFFE9B49F;
      int shirt = white ? 0xFFF1EDF2 : 0xFF8A3A55;
      int shirtShade = white ? 0xFFCFC8D6 : 0xFF6A2840;

      // Тень.
      paint.setColor(0x33000000);
      float scale = Math.max(0.4f, 1 - hop / (size * 0.5f));
      float shadowW = bodyW * 0.6f * scale, shadowH = size * 0.05f;
      rect.set(cx - shadowW, base - shadowH, cx + shadowW, base + shadowH);
      canvas.drawOval(rect, paint);
      // Ноги.
      paint.setColor(0xFF2A2A33);
      float legOut = 0.34f * bodyW, inset = s * 0.02f, legTop = waist - inset;
      float legIn = bodyW * 0.06f, legBottom = feet - inset;
      rect.set(cx - legOut, legTop, cx - legIn, legBottom);
      float corner = s * 0.03f;
      canvas.drawRoundRect(rect, corner, corner, paint);
      rect.set(cx + legIn, legTop, cx + legOut, legBottom);
      canvas.drawRoundRect(rect, corner, corner, paint);
      // Кроссовки.
      paint.setColor(0xFFF4F4F6);
      float shoeOut = bodyW * 0.42f, shoeLeft = cx - shoeOut, shoeTop = feet - 0.045f * s;
      float shoeGap = bodyW * 0.02f, shoeBottom = feet + s * 0.01f;
      rect.set(shoeLeft, shoeTop, cx - shoeGap, shoeBottom);
      canvas.drawRoundRect(rect, corner, corner, paint);
      float shoeRight = cx + shoeOut;
      rect.set(cx + shoeGap, shoeTop, shoeRight, shoeBottom);
      canvas.drawRoundRect(rect, corner, corner, paint);
      // Плечи.
      paint.setColor(shirtShade);
      float shoulder = bodyW * 0.36f, shoulderLeft = cx - shoulder, shoulderRight = shoulder + cx;
      float shoulderBottom = chest + 0.3f * bodyH;
      rect.set(shoulderLeft, chest - 0.18f * bodyH, shoulderRight, shoulderBottom);
      canvas.drawOval(rect, paint);
      float swing = (float) Math.sin(2.4f * t) * s * 0.01f;
      // Руки.
      paint.setColor(shirtShade);
      float armOut = bodyW * 0.62f, armPad = bodyH * 0.08f, armTop = chest + armPad, cuff = bodyH * 0.05f;
      rect.set(cx - armOut, armTop, shoulderLeft, waist - cuff + swing);
      float armRound = 0.13f * bodyW;
      canvas.drawRoundRect(rect, armRound, armRound, paint);
      float sleeveUp = bodyH * 0.2f;
      rect.set(shoulderRight, armTop, cx + armOut, waist - sleeveUp - swing);
      canvas.drawRoundRect(rect, armRound, armRound, paint);
      paint.setColor(skinColor);
      float lift = bodyH * 0.02f, handR = bodyW * 0.1f;
      canvas.drawCircle(cx - bodyW * 0.49f, waist - lift + swing, handR, paint);
      // Туловище.
      path.reset();
      float collar = bodyH * 0.12f, torsoTop = chest + collar;
      path.moveTo(shoeLeft, torsoTop);
      float curve = bodyW * 0.4f, neckY = chest - lift, neckHalf = bodyW * 0.2f;
      path.quadTo(cx - curve, neckY, cx - neckHalf, chest);
      path.lineTo(cx + neckHalf, chest);
      path.quadTo(cx + curve, neckY, shoeRight, torsoTop);
      float hem = bodyW * 0.46f, hemRight = cx + hem, hemY = waist - armPad;
      path.lineTo(hemRight, hemY);
      path.quadTo(hemRight, waist, shoulderRight, waist);
      path.lineTo(shoulderLeft, waist);
      float hemLeft = cx - hem;
      path.quadTo(hemLeft, waist, hemLeft, hemY);
      path.close();
      float halfBody = bodyW / 2;
      paint.setShader(new LinearGradient(cx - halfBody, 0, cx + halfBody, 0, shirt, shirtShade,
          Shader.TileMode.CLAMP));
      canvas.drawPath(path, paint);
      paint.setShader(null);
      // Карман.
      paint.setColor(0x22000000);
      float pocket = 0.24f * bodyW;
      rect.set(cx - pocket, waist - bodyH * 0.36f, pocket + cx, hemY);
      float pocketR = bodyW * 0.05f;
      canvas.drawRoundRect(rect, pocketR, pocketR, paint);
      // Шея и ворот.
      paint.setColor(skinShade);
      float neckW = 0.11f * bodyW, neckTop = chest - collar;
      rect.set(cx - neckW, neckTop, neckW + cx, chest + bodyH * 0.1f);
      canvas.drawRoundRect(rect, pocketR, pocketR, paint);
      paint.setStyle(Paint.Style.STROKE);
      float stroke = bodyW * 0.035f;
      paint.setStrokeWidth(stroke);
      paint.setColor(white ? 0xFF2B2B33 : shirtShade);
      float collarHalf = 0.17f * bodyW;
      canvas.drawArc(cx - collarHalf, neckTop, cx + collarHalf, chest + 0.16f * bodyH, 0, 180, false, paint);
      paint.setStyle(Paint.Style.FILL);
      if (white) {
        // Галстук.
        paint.setColor(0xFF1E1E24);
        rect.set(cx - handR, shoulderBottom, cx + handR, chest + bodyH * 0.38f);
        canvas.drawRect(rect, paint);
      } else {
        // Шнурки капюшона и надпись.
        paint.setStrokeWidth(0.018f * bodyW);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFC77A92);
        float strap = bodyW * 0.07f, strapY = chest + 0.06f * bodyH;
        canvas.drawLine(cx - strap, strapY, cx - 0.09f * bodyW, chest + bodyH * 0.42f, paint);
        canvas.drawLine(cx + strap, strapY, cx + bodyW * 0.08f, chest + bodyH * 0.46f, paint);
        text.setColor(0xFFF6F0F3);
        text.setFakeBoldText(true);
        text.setTextSize(collarHalf);
        // Two short text lines are printed on the hoodie front with the shared text paint, which
        // is then reset to black and normal weight.
        canvas.drawText("singular", cx, chest + bodyH * 0.56f, text);
        text.setFakeBoldText(false);
        text.setTextSize(strap);
        canvas.drawText("XXIII", cx + bodyW * 0.03f, chest + 0.68f * bodyH, text);
        text.setColor(Color.BLACK);
      }
      float dirtR = bodyW * 0.04f;
      dirt(canvas, cx, chest + 0.5f * bodyH, bodyW * 0.28f, bodyH * 0.25f, dirtR);
      // Банка в руке.
      float itemX = cx + 0.52f * bodyW, itemDrop = bodyH * 0.32f;
      // The can is held at the right hand and swings opposite to the left arm. It carries a white
      // zig-zag emblem and is covered by a skin-coloured hand.
      float itemY = waist - itemDrop - swing, itemHalf = bodyW * 0.08f;
      rect.set(itemX - itemHalf, itemY - bodyH * 0.42f, itemHalf + itemX, itemY + lift);
      paint.setShader(new LinearGradient(rect.left, 0, rect.right, 0,
          new int[] {0xFF5B2FB0, 0xFFA77BFF, 0xFF4A2490}, null, Shader.TileMode.CLAMP));
      float itemR = bodyW * 0.03f;
      canvas.drawRoundRect(rect, itemR, itemR, paint);
      paint.setShader(null);
      paint.setColor(0xFF1C1C22);
      canvas.drawRect(rect.left, rect.top, rect.right, rect.top + 0.04f * bodyH, paint);
      paint.setColor(Color.WHITE);
      path.reset();
      path.moveTo(itemX + shoeGap, itemY - itemDrop);
      float boltMid = itemY - 0.17f * bodyH;
      path.lineTo(itemX - stroke, boltMid);
      path.lineTo(itemX, boltMid);
      path.lineTo(itemX - shoeGap, itemY - cuff);
      float boltLow = itemY - bodyH * 0.21f;
      path.lineTo(itemX + dirtR, boltLow);
      path.lineTo(bodyW * 0.005f + itemX, boltLow);
      path.close();
      canvas.drawPath(path, paint);
      paint.setColor(skinColor);
      rect.set(itemX - handR, itemY - sleeveUp, itemX + legIn, itemY - lift);
      canvas.drawRoundRect(rect, pocketR, pocketR, paint);
      // Уши и голова.
      paint.setColor(skinShade);
      float earX = headW * 0.49f, earY = headTop + 0.55f * headH, earR = headW * 0.08f;
      canvas.drawCircle(cx - earX, earY, earR, paint);
      canvas.drawCircle(cx + earX, earY, earR, paint);
      float headHalf = headW / 2;
      rect.set(cx - headHalf, headTop, cx + headHalf, headTop + headH);
      paint.setShader(new RadialGradient(cx - headW * 0.12f, headTop + 0.45f * headH, headW * 0.7f,
          skinColor, skinShade, Shader.TileMode.CLAMP));
      canvas.drawOval(rect, paint);
      paint.setShader(null);
      // The face is drawn in a box starting 16% down the head and 90% of its height, so it sits
      // below the hair.
      face(canvas, cx, headTop + headH * 0.16f, headW, headH * 0.9f, now, t);
      hair(canvas, cx, headTop, headW, headH, t);
      accessory(canvas, cx, headTop - headH * 0.1f, headW, headH);
      // The mouth level is at 84% of the head height.
      return new float[] {headTop, headW, headH, headTop + headH * 0.84f};
    }

    private void hair(Canvas canvas, float cx, float top, float w, float h, float t) {
      // The crown outline is two cubic curves over the head, then the fringe zig-zags through nine
      // notch-and-tip pairs from right to left. A highlight arc and three stray strands follow,
      // with the strands swaying at 1.8 rad/s.
      float half = 0.53f * w;
      float left = cx - half, right = cx + half;
      path.reset();
      path.moveTo(left, top + 0.62f * h);
      float bulge = 0.06f * w, crown = w * 0.05f, lift = 0.1f * h, peak = top - lift;
      path.cubicTo(left - bulge, top + h * 0.05f, cx - w * 0.2f, top - 0.14f * h, cx + crown, peak);
      float back = top - 0.08f * h;
      path.cubicTo(cx + 0.4f * w, back, right + bulge, top + lift, right, top + 0.58f * h);
      // Чёлка: выемки и кончики прядей справа налево.
      float[][] tips = {{0.44f, 0.42f}, {0.36f, 0.28f}, {0.26f, 0.36f}, {0.14f, 0.27f}, {0.02f, 0.38f},
          {-0.1f, 0.28f}, {-0.22f, 0.4f}, {-0.32f, 0.3f}, {-0.43f, 0.46f}};
      float[][] notches = {{0.4f, 0.24f}, {0.31f, 0.22f}, {0.2f, 0.24f}, {0.08f, 0.2f}, {-0.04f, 0.23f},
          {-0.16f, 0.2f}, {-0.27f, 0.24f}, {-0.37f, 0.22f}, {-0.47f, 0.3f}};
      for (int i = 0; i < 9; i++) {
        path.lineTo(cx + notches[i][0] * w, top + notches[i][1] * h);
        path.lineTo(cx + tips[i][0] * w, top + tips[i][1] * h);
      }
      path.close();
      paint.setShader(new LinearGradient(0, peak, 0, top + 0.6f * h, 0xFFDDA06A, 0xFFB46F3E,
          Shader.TileMode.CLAMP));
      canvas.drawPath(path, paint);
      paint.setShader(null);
      // Блик и торчащие пряди.
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(0.025f * w);
      paint.setColor(0xAAF2C08C);
      float shine = w * 0.3f;
      canvas.drawArc(cx - shine, top - h * 0.02f, cx + w * 0.25f, top + 0.3f * h, 200, 60, false, paint);
      paint.setColor(0xFFB46F3E);
      float sway = (float) Math.sin(1.8f * t) * w * 0.02f;
      path.reset();
      path.moveTo(cx - crown, back);
      float strandY = top - 0.2f * h;
      path.quadTo(cx + 0.02f * w, top - 0.25f * h, cx + 0.16f * w + sway, strandY);
      path.moveTo(cx + 0.12f * w, top - 0.09f * h);
      float reach = 0.36f * w;
      path.quadTo(cx + shine, top - h * 0.22f, cx + reach + sway, peak);
      path.moveTo(cx - 0.28f * w, top - 0.03f * h);
      path.quadTo(cx - reach, strandY, cx - 0.22f * w - sway, strandY);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.FILL);
    }

    /** Цвет тела зависит от здоровья и уровня. */
    private int[] bodyColors() {
      // Sickness overrides level. After it, the first threshold met wins: 20, then 10, then 5.
      if (sick()) return new int[] {0xFFD8F0A8, 0xFF9CC46A};
      if (level >= 20) return new int[] {0xFFFFE9A8, 0xFFFFB84D};
      if (level >= 10) return new int[] {0xFFD9C8FF, 0xFF9C7CF0};
      if (level >= 5) return new int[] {0xFFB8F0FF, 0xFF5CC6F2};
      return new int[] {0xFFFFD6E4, 0xFFFF8FB8};
    }

    private void face(Canvas canvas, float cx, float top, float w, float h, long now, float t) {
      // Blinks for 140 ms every 4.2 seconds, plus any random blink that step() schedules. A sad
      // face covers low mood, sickness or a recent NO reaction; happy needs not sad and a good
      // mood, a hop or eating.
      float eyeY = top + 0.42f * h;
      float gap = w * 0.17f, eyeR = w * 0.085f;
      boolean blink = now % 4200 < 140 || now < blinkAt;
      boolean sad = mood() < 35 || sick() || (reaction == NO && now < reactUntil);
      boolean happy = !sad && (mood() > 70 || jump > 0 || eating != null && now < eatUntil);
      // Румянец.
      paint.setColor(0x55FF5A8A);
      float cheekX = 0.27f * w, cheekY = 0.13f * h + eyeY, cheekR = 0.07f * w;
      canvas.drawCircle(cx - cheekX, cheekY, cheekR, paint);
      canvas.drawCircle(cheekX + cx, cheekY, cheekR, paint);
      paint.setColor(0xFF2B2233);
      if (asleep || blink) {
        // Закрытые глаза.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.025f * w);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int side = -1; side <= 1; side += 2) {
          float ex = side * gap + cx;
          canvas.drawArc(ex - eyeR, eyeY - eyeR * 0.6f, ex + eyeR, 0.9f * eyeR + eyeY, 20, 140, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
      } else {
        // Зрачки смотрят на мяч или на последнее касание.
        float tx = ball ? bx : lookX == 0 ? cx : lookX;
        // A lookX or lookY of 0 counts as no touch yet, so the eyes look straight ahead; a flying
        // ball overrides any touch.
        float ty = ball ? by : lookY == 0 ? eyeY : lookY;
        // Both highlights shift by 30% of the eye radius toward the target angle, which makes the
        // eyes appear to follow it.
        double angle = Math.atan2(ty - eyeY, tx - cx);
        float shift = eyeR * 0.3f;
        for (int side = -1; side <= 1; side += 2) {
          float ex = side * gap + cx;
          paint.setColor(0xFF2B2233);
          float eyeH = 1.15f * eyeR;
          rect.set(ex - eyeR, eyeY - eyeH, ex + eyeR, eyeY + eyeH);
          canvas.drawOval(rect, paint);
          paint.setColor(Color.WHITE);
          canvas.drawCircle((float) Math.cos(angle) * shift + ex - shift,
              (float) Math.sin(angle) * shift + eyeY - 0.4f * eyeR, eyeR * 0.36f, paint);
          canvas.drawCircle(ex + (float) Math.cos(angle) * shift + shift,
              (float) Math.sin(angle) * shift + eyeY + eyeR * 0.35f, 0.15f * eyeR, paint);
        }
      }
      // Рот.
      float mouthY = eyeY + 0.2f * h;
      float mouthW = w * 0.12f;
      paint.setColor(0xFF2B2233);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(0.026f * w);
      paint.setStrokeCap(Paint.Cap.ROUND);
      // Mouth priority: eating first, then happy, then sad, then a neutral line.
      if (eating != null && now < eatUntil) {
        paint.setStyle(Paint.Style.FILL);
        float open = (float) Math.abs(Math.sin(12 * t)) * h * 0.06f + h * 0.02f;
        float half = mouthW * 0.6f;
        rect.set(cx - half, mouthY - open / 2, half + cx, mouthY + open);
        canvas.drawOval(rect, paint);
      } else if (happy) {
        paint.setStyle(Paint.Style.FILL);
        path.reset();
        float lip = mouthY - h * 0.02f;
        path.moveTo(cx - mouthW, lip);
        path.quadTo(cx, 0.14f * h + mouthY, cx + mouthW, lip);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(0xFFFF7A9C);
        canvas.drawCircle(cx, mouthY + h * 0.05f, mouthW * 0.35f, paint);
      } else if (sad) {
        float half = mouthW * 0.8f;
        canvas.drawArc(cx - half, mouthY, half + cx, 0.12f * h + mouthY, 200, 140, false, paint);
      } else {
        float half = mouthW * 0.6f, lineY = mouthY + h * 0.02f;
        canvas.drawLine(cx - half, lineY, half + cx, lineY, paint);
      }
      paint.setStyle(Paint.Style.FILL);
      if (sick()) {
        // Капля пота.
        paint.setColor(0xCC7FD3FF);
        float dropX = cx + 0.36f * w;
        // The drop slides down and restarts every 1.5 seconds.
        float dropY = top + 0.3f * h + t % 1.5f * h * 0.1f;
        path.reset();
        float dropTop = dropY - 0.06f * w;
        path.moveTo(dropX, dropTop);
        float bulge = 0.05f * w, mid = 0.02f * w + dropY;
        path.quadTo(dropX + bulge, mid, dropX, dropY + 0.04f * w);
        path.quadTo(dropX - bulge, mid, dropX, dropTop);
        canvas.drawPath(path, paint);
      }
    }

    /** Украшение за уровень: бантик с 5-го, колпак с 10-го, корона с 20-го. */
    private void accessory(Canvas canvas, float cx, float top, float w, float h) {
      // Only the highest earned item is drawn, since each branch returns: a crown from level 20, a
      // party hat from 10, a bow from 5.
      if (level >= 20) {
        paint.setColor(0xFFFFC83A);
        path.reset();
        float base = top + 0.06f * h;
        float half = w * 0.2f, tall = 0.2f * h;
        float left = cx - half;
        path.moveTo(left, base);
        float side = base - 0.6f * tall;
        path.lineTo(left, side);
        float inner = 0.5f * half, dip = base - 0.25f * tall;
        path.lineTo(cx - inner, dip);
        path.lineTo(cx, base - tall);
        path.lineTo(inner + cx, dip);
        float right = half + cx;
        path.lineTo(right, side);
        path.lineTo(right, base);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(0xFFFF4D6D);
        canvas.drawCircle(cx, base - tall * 0.3f, w * 0.03f, paint);
        return;
      }
      if (level >= 10) {
        path.reset();
        float base = top + 0.05f * h;
        float left = cx - 0.14f * w;
        path.moveTo(left, base);
        float tipX = 0.03f * w + cx, tipY = base - 0.32f * h;
        path.lineTo(tipX, tipY);
        float right = cx + 0.16f * w;
        path.lineTo(right, base + 0.02f * h);
        path.close();
        paint.setShader(new LinearGradient(left, 0, right, 0, 0xFF6EC6FF, 0xFFB07CFF, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setColor(0xFFFFE066);
        canvas.drawCircle(tipX, tipY, 0.04f * w, paint);
        return;
      }
      if (level >= 5) {
        paint.setColor(0xFFFF4D8A);
        float knotX = cx + 0.24f * w, knotY = top + h * 0.14f;
        float r = 0.08f * w;
        path.reset();
        path.moveTo(knotX, knotY);
        float wing = 1.4f * r, leftX = knotX - wing, upper = knotY - r;
        path.lineTo(leftX, upper);
        float lower = knotY + r;
        path.lineTo(leftX, lower);
        path.close();
        path.moveTo(knotX, knotY);
        float rightX = wing + knotX;
        path.lineTo(rightX, upper);
        path.lineTo(rightX, lower);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(knotX, knotY, r * 0.5f, paint);
      }
    }

    private void bubble(Canvas canvas, float x, float y, String wish, float t) {
      // Two shrinking circles trail down-left from the main bubble, and the whole group bobs by 8%
      // of its radius.
      float r = size * 0.2f;
      float bob = (float) Math.sin(t * 2) * r * 0.08f;
      paint.setColor(0xEEFFFFFF);
      canvas.drawCircle(x - 0.9f * r, 1.1f * r + y + bob, 0.14f * r, paint);
      canvas.drawCircle(x - 0.55f * r, 0.75f * r + y + bob, 0.22f * r, paint);
      canvas.drawCircle(x, y + bob, r, paint);
      text.setTextSize(1.05f * r);
      canvas.drawText(wish, x, y + r * 0.38f + bob, text);
    }

    /** Шаг физики: прыжок, мяч, частицы и моргание. */
    private void step(float dt, long now) {
      // jump falls at 2.2 per second to 0, which ends the hop.
      if (jump > 0) jump = Math.max(0, jump - 2.2f * dt);
      if (ball) {
        float h = getHeight(), w = getWidth();
        float r = size * 0.17f;
        // Gravity is 1.6 heights per second squared, applied to the velocity before the position
        // moves.
        bvy += 1.6f * h * dt;
        bx += bvx * dt;
        by += bvy * dt;
        float ground = h * 0.9f;
        float lowest = ground - r;
        // The floor is at 90% of the height. A bounce keeps 62% of the vertical speed and 90% of
        // the horizontal speed; the side walls reflect the horizontal speed.
        if (by > lowest) {
          by = lowest;
          bvy = -Math.abs(bvy) * 0.62f;
          bvx *= 0.9f;
        }
        if (bx < r) {
          bx = r;
          bvx = Math.abs(bvx);
        }
        if (bx > w - r) {
          bx = w - r;
          bvx = -Math.abs(bvx);
        }
        float ceiling = 0.12f * h;
        // In the top 12% band an upward speed is halved every frame, which keeps the ball inside
        // the scene.
        if (by < r + ceiling && bvy < 0) bvy *= 0.5f;
        // Мяч почти лёг — питомец подбрасывает его сам.
        if (Math.abs(bvy) < ceiling && by > ground - r * 1.2f) {
          // When the ball nearly rests on the floor (vertical speed under 12% of the height per
          // second, within 1.2 radii of it), the pet kicks it up at 0.9 to 1.2 heights per second
          // toward the centre.
          bvy = -h * (random.nextFloat() * 0.3f + 0.9f);
          bvx = (bx < w / 2 ? 1 : -1) * w * (random.nextFloat() * 0.4f + 0.3f);
          jump = 1f;
        }
        // The ball disappears on its own 20 seconds after startBall.
        if (now > ballUntil) ball = false;
      }
      // Iterating from the end keeps remove(i) from skipping the element that would slide into
      // index i.
      for (int i = parts.size() - 1; i >= 0; i--) {
        Particle p = parts.get(i);
        p.x += p.vx * dt;
        p.y += p.vy * dt;
        p.vy += size * 0.4f * dt;
        p.life -= dt;
        if (p.life <= 0) parts.remove(i);
      }
      // At least 6 seconds after the last scheduled blink, each frame has a dt·0.15 chance to
      // start another, about 15% per second. Each such blink lasts 150 ms.
      if (now - blinkAt > 6000 && random.nextFloat() < dt * 0.15f) blinkAt = now + 150;
    }
  }
}
