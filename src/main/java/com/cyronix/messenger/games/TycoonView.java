/*
 * Runs a tap-and-idle coin game as a self-built Android view. Taps on the character image and a
 * repeating 250 ms tick both go through earn(), which raises three counters together: spendable
 * coins, the lifetime total and the per-rebirth run. Coins buy levels in eight upgrades, whose tap
 * and per-second effects are summed through a soft-capped level curve and scaled by the prestige
 * bonus. Rebirth trades the run counter for prestige, wiping coins and levels. State is kept in
 * SharedPreferences, and the host must call onResume() to start the tick and onPause() to stop it
 * and save.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cyronix.messenger.R;
import com.cyronix.messenger.widget.ClodikScenes;

import java.util.Arrays;
import java.util.Locale;

/** Точка/тап-кликер: копите монеты вручную, покупайте авто-генераторы и апгрейды клика. */
class TycoonView extends LinearLayout implements GameBoard, GameGrants.Receiver {

    static final String PREFS = "tycoon";
    // Сколько монет «за жизнь» нужно для первого превращения; дальше очки растут как корень.
    private static final double REBIRTH_COINS = 5e7;
    static final int REBIRTH_PERCENT = 5; // +5% к любому доходу за каждое превращение
    /**
     * Tick period; each tick credits a quarter of the per-second income, so the displayed rate
     * matches real time.
     */
    private static final long TICK_MS = 250;
    // максимум оффлайн-дохода (1 час)
    private static final long OFFLINE_MAX_MS = 60 * 60 * 1000L;
    /**
     * Example for the first upgrade (base 15): level 0 costs floor(15 × 3 × 1.3⁰) = 45, level 1
     * costs floor(58.5) = 58, and level 2 costs floor(76.05) = 76.
     */
    private static final double PRICE_GROWTH = 1.3;
    // Множитель базовой цены апгрейда; каждый уровень дороже предыдущего в PRICE_GROWTH раз.
    private static final double PRICE_SCALE = 3.0;
    private static final int SOFT_CAP_LEVEL = 25; // после этого уровня прирост апгрейда замедляется и идёт к потолку (до ~57×)
    private static final int MAX_TAPS_PER_SECOND = 15; // анти-автоклик
    // эффекты: {name, perTapAdd, perSecAdd, basePrice}
    private static final Object[][] UPGRADES = {
            {R.string.upg_keyboard,   1,  0,    15},
            {R.string.upg_coffee,     0,  1,    60},
            {R.string.upg_monitor,    5,  0,   300},
            {R.string.upg_intern,     0,  8,   900},
            {R.string.upg_dark_theme, 25, 0,  4000},
            {R.string.upg_server,     0,  60, 12000},
            {R.string.upg_ai,         0, 300, 90000},
            {R.string.upg_startup,    0, 1500, 800000},
    };
    /**
     * Suffixes by power of a thousand, with index i meaning 10^(3i). Beyond the last entry, fmt()
     * falls back to scientific notation.
     */
    private static final String[] UNITS = {
            "", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc",
            "Ud", "Dd", "Td", "Qad", "Qid", "Sxd", "Spd", "Ocd", "Nod",
            "Vg", "Uvg", "Dvg", "Tvg", "Qavg", "Qivg", "Sxvg", "Spvg", "Ocvg", "Novg", "Tg"
    };

    private final SharedPreferences prefs;
    private final ImageView clodik;
    private final FrameLayout floatLayer;
    private final TextView coinsText;
    private final TextView rateText;
    private final MaterialButton rebirth;
    /**
     * Purchased level per upgrade, indexed like UPGRADES. A rebirth zeroes every entry.
     */
    private final int[] levels = new int[UPGRADES.length];
    private final MaterialButton[] buy = new MaterialButton[UPGRADES.length];
    private final TextView[] levelText = new TextView[UPGRADES.length];
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GameBoard.Host host;
    /**
     * Spendable balance; purchases lower it and rebirth resets it to zero.
     */
    private double coins;
    /**
     * Lifetime earnings; nothing shown here ever lowers it, and it is reported as the score.
     */
    private double total;
    private double run;   // за текущую жизнь — копится между превращениями, от него считается очки превращения
    private int prestige; // завершённые превращения, дают +5% к любому дохода за штуку
    /**
     * Index into ClodikScenes.LAPTOP, advanced on each accepted tap so the image cycles through
     * the scene frames.
     */
    private int frame;
    private int floating; // активные всплывающие «+N» (лимит)
    /**
     * Wall-clock time of the last save. The tick uses it to save at most about every five seconds,
     * and save() writes it as the "last" timestamp for offline income.
     */
    private long lastSave;
    /**
     * Start of the current one-second tap window. This is a fixed window reset by the first tap
     * after it expires, not a sliding window.
     */
    private long tapWindowStart;
    private int tapsInWindow;

    /**
     * Main-thread game loop: credits income, redraws, and saves periodically, then reposts itself.
     * onResume() starts it and onPause() removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Example: with 9 coins per second and no prestige, each tick adds 9 × 250 / 1000 =
            // 2.25 coins.
            earn(perSecond() * TICK_MS / 1000.0);
            refresh();
            // Throttles disk writes to roughly every 5 s while income keeps accumulating in memory
            // between saves.
            if (System.currentTimeMillis() - lastSave > 5000) save();
            handler.postDelayed(this, TICK_MS);
        }
    };

    TycoonView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        float d = context.getResources().getDisplayMetrics().density;

        coinsText = new TextView(context);
        coinsText.setGravity(Gravity.CENTER);
        coinsText.setTextSize(26);
        coinsText.setTypeface(coinsText.getTypeface(), Typeface.BOLD);
        addView(coinsText, new LayoutParams(-1, -2));

        rateText = new TextView(context);
        rateText.setGravity(Gravity.CENTER);
        rateText.setTextSize(13);
        rateText.setTextColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF666666));
        addView(rateText, new LayoutParams(-1, -2));

        // Клодик занимает весь блок: тапать можно в любом его месте
        floatLayer = new FrameLayout(context);
        clodik = new ImageView(context);
        clodik.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clodik.setImageResource(ClodikScenes.LAPTOP[0]);
        clodik.setContentDescription(context.getString(R.string.tycoon_tap_hint));
        clodik.setOnClickListener(v -> onTap());
        floatLayer.addView(clodik, new FrameLayout.LayoutParams(-1, -1));
        LayoutParams lp = new LayoutParams(-1, Math.round(150 * d));
        lp.setMargins(0, Math.round(8 * d), 0, Math.round(4 * d));
        addView(floatLayer, lp);

        TextView hint = new TextView(context);
        hint.setText(R.string.tycoon_tap_hint);
        hint.setGravity(Gravity.CENTER);
        hint.setTextSize(12);
        hint.setAlpha(0.7f);
        addView(hint, new LayoutParams(-1, -2));

        // превращение: сбрасывает монеты и уровни, взамен +5% к доходу за штуку.
        rebirth = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        rebirth.setIconResource(R.drawable.ic_restart);
        rebirth.setOnClickListener(v -> askRebirth());
        LayoutParams rp = new LayoutParams(-1, -2);
        rp.setMargins(Math.round(12 * d), Math.round(6 * d), Math.round(12 * d), 0);
        addView(rebirth, rp);

        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        list.setPadding(Math.round(12 * d), Math.round(8 * d), Math.round(12 * d), Math.round(12 * d));
        scroll.addView(list);
        addView(scroll, new LayoutParams(-1, 0, 1));

        // The rows fill the buy and levelText arrays, so they must exist before refresh() touches
        // them.
        for (int i = 0; i < UPGRADES.length; i++) list.addView(upgradeRow(context, i, d));
        // Loading happens after the rows are built but before the first refresh(), so the labels
        // and prices already reflect the saved levels.
        load();
        refresh();
    }

    private View upgradeRow(Context context, int i, float d) {
        MaterialCardView card = new MaterialCardView(context);
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setRadius(14 * d);
        card.setCardBackgroundColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurfaceContainerLow, 0xFFF0F0F0));
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.setMargins(0, Math.round(4 * d), 0, Math.round(4 * d));
        card.setLayoutParams(lp);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Math.round(14 * d), Math.round(8 * d), Math.round(10 * d), Math.round(8 * d));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText((int) UPGRADES[i][0]);
        title.setTextSize(15);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        TextView effect = new TextView(context);
        int tapGain = (int) UPGRADES[i][1];
        int secGain = (int) UPGRADES[i][2];
        // Every UPGRADES entry has exactly one non-zero effect, so a zero tap gain means the row
        // shows the per-second effect.
        effect.setText(tapGain > 0
                ? context.getString(R.string.tycoon_effect_tap, fmt(tapGain))
                : context.getString(R.string.tycoon_effect_sec, fmt(secGain)));
        effect.setTextSize(12);
        levelText[i] = new TextView(context);
        levelText[i].setTextSize(12);
        levelText[i].setAlpha(0.7f);
        info.addView(title);
        info.addView(effect);
        info.addView(levelText[i]);
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        buy[i] = new MaterialButton(context);
        buy[i].setMinWidth(Math.round(96 * d));
        // The row index is captured by the lambda, so each button always buys its own upgrade.
        buy[i].setOnClickListener(v -> purchase(i));
        row.addView(buy[i]);

        card.addView(row);
        return card;
    }

    // -------- модель --------

    /** Текущая стоимость i-го апгрейда: база × PRICE_SCALE, растёт геометрически с уровнем. */
    private double price(int i) {
        // The int cast unboxes the base price stored as an Object. The result is floored to a
        // whole coin amount.
        return Math.floor((int) UPGRADES[i][3] * PRICE_SCALE * Math.pow(PRICE_GROWTH, levels[i]));
    }

    /** Доход учитывает оба счётчика: «всего» (очки) и «за жизнь» (прогресс к превращению). */
    private void earn(double amount) {
        // All three counters rise together. Rebirth later clears coins and run but keeps total.
        coins += amount;
        total += amount;
        run += amount;
    }

    /** Множитель с превращений: +5% к любому дохода за каждое превращение. */
    private double bonus() {
        // Example: after 3 rebirths this returns 1 + 3 × 0.05 = 1.15, a 15% boost to both tap and
        // per-second income.
        return 1.0 + prestige * (REBIRTH_PERCENT / 100.0);
    }

    private int rebirthGain() {
        // Points grow with the square root of the run. A run of 5e7 gives 1, 2e8 gives 2 and 4.5e8
        // gives 3, so each further point needs ever more coins.
        return (int) Math.floor(Math.sqrt(run / REBIRTH_COINS));
    }

    private void askRebirth() {
        int gain = rebirthGain();
        // Does nothing when no point would be earned. refresh() also disables the button in that
        // case.
        if (gain < 1) return;
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.tap_rebirth_title)
                .setMessage(getContext().getString(R.string.tap_rebirth_confirm,
                        gain * REBIRTH_PERCENT, (prestige + gain) * REBIRTH_PERCENT))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.tap_rebirth_go, (d, w) -> {
                    // Uses the gain computed when the dialog opened, even if run grew while it was
                    // shown. The reset is saved at once so a restart cannot restore the old
                    // levels.
                    prestige += gain;
                    coins = 0;
                    run = 0;
                    Arrays.fill(levels, 0);
                    save();
                    refresh();
                    if (host != null)
                        host.onMessage(getContext().getString(R.string.tap_rebirth_done, prestige * REBIRTH_PERCENT));
                })
                .show();
    }

    // Мягкий потолок: первые SOFT_CAP_LEVEL уровней считаются как есть. Дальше прирост идёт геометрическим рядом,
    // сходящимся к SOFT_CAP_LEVEL + r/(1-r) ≈ 25 + 32 = 57× базового.
    private static double effective(int level) {
        // Up to level 25 each level counts fully. For example, level 10 of the keyboard adds 10 to
        // the per-tap income.
        if (level <= SOFT_CAP_LEVEL) return level;
        double r = 0.97;
        // Partial geometric sum: level 26 gives 25 + (1 − 0.97) × 0.97 / 0.03 = 25.97. Higher
        // levels approach 25 + 32.33 ≈ 57.33 but never reach it.
        return SOFT_CAP_LEVEL + (1.0 - Math.pow(r, level - SOFT_CAP_LEVEL)) * r / 0.03;
    }

    private double perTap() {
        // A bare tap is worth 1 coin before any upgrade. Example: keyboard level 2 with nothing
        // else gives 1 + 2 × 1 = 3, then multiplied by the bonus.
        double sum = 1;
        for (int i = 0; i < UPGRADES.length; i++) sum += effective(levels[i]) * (int) UPGRADES[i][1];
        return sum * bonus();
    }

    private double perSecond() {
        double sum = 0;
        for (int i = 0; i < UPGRADES.length; i++) sum += effective(levels[i]) * (int) UPGRADES[i][2];
        return sum * bonus();
    }

    // -------- действия --------

    private void onTap() {
        long now = SystemClock.uptimeMillis();
        // Once a full second has passed since the window opened, a new window starts and the count
        // resets.
        if (now - tapWindowStart >= 1000) {
            tapWindowStart = now;
            tapsInWindow = 0;
        }
        // Taps past the 15th within a window are dropped entirely: no coins, animation or refresh.
        if (++tapsInWindow > MAX_TAPS_PER_SECOND) return;
        double gain = perTap();
        earn(gain);
        // The modulo wraps the frame index so it stays inside the LAPTOP array.
        frame = (frame + 1) % ClodikScenes.LAPTOP.length;
        clodik.setImageResource(ClodikScenes.LAPTOP[frame]);
        // The running animation is cancelled first, so a rapid tap restarts the squash from 0.96
        // instead of blending with a half-finished one.
        clodik.animate().cancel();
        clodik.setScaleX(0.96f);
        clodik.setScaleY(0.96f);
        clodik.animate().scaleX(1).scaleY(1).setDuration(90).start();
        floatText("+" + fmt(gain));
        refresh();
    }

    private void floatText(String text) {
        // At most six floating labels exist at once. The counter drops only in the end action,
        // when a label is removed.
        if (floating >= 6) return;
        floating++;
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextSize(18);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setTextColor(0xFFD97757);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        floatLayer.addView(t, lp);
        float d = getResources().getDisplayMetrics().density;
        // Each label starts at a random horizontal offset of up to ±60 dp and 60 dp below the top.
        // It then rises 60 dp while fading out over 700 ms.
        t.setTranslationX((float) (Math.random() - 0.5) * 120 * d);
        t.setTranslationY(60 * d);
        t.animate().translationYBy(-60 * d).alpha(0).setDuration(700)
                .withEndAction(() -> { floatLayer.removeView(t); floating--; })
                .start();
    }

    private void purchase(int i) {
        double cost = price(i);
        // An unaffordable purchase does nothing. The button is also disabled by refresh() whenever
        // coins fall short of the price.
        if (coins < cost) return;
        coins -= cost;
        levels[i]++;
        refresh();
        save();
    }

    private void refresh() {
        Context c = getContext();
        coinsText.setText(c.getString(R.string.tycoon_coins, fmt(coins)));
        rateText.setText(c.getString(R.string.tycoon_rate, fmt(perSecond()), fmt(perTap()))
                + (prestige > 0 ? "\n" + c.getString(R.string.tap_bonus, prestige * REBIRTH_PERCENT) : ""));
        int gain = rebirthGain();
        rebirth.setEnabled(gain >= 1);
        rebirth.setText(gain >= 1
                ? c.getString(R.string.tap_rebirth_ready, gain * REBIRTH_PERCENT)
                : c.getString(R.string.tap_rebirth_locked, fmt(run), fmt(REBIRTH_COINS)));
        for (int i = 0; i < UPGRADES.length; i++) {
            double cost = price(i);
            buy[i].setText(fmt(cost));
            buy[i].setEnabled(coins >= cost);
            levelText[i].setText(c.getString(R.string.tycoon_level, levels[i]));
        }
        if (host != null) host.onScore((int) Math.min(Integer.MAX_VALUE, total));
    }

    /** Короткое представление большого числа: 3.4M, 120B, 1.50e96. */
    static String fmt(double n) {
        // Values below 1000 print as whole numbers. Negatives are shown as 0.
        if (n < 1000) return String.valueOf((long) Math.floor(Math.max(0, n)));
        int i = 0;
        double v = n;
        // Divides by 1000 per suffix step. Example: 1234 becomes v = 1.234 with i = 1, giving
        // "1.2K".
        while (v >= 1000 && i < UNITS.length - 1) {
            v /= 1000;
            i++;
        }
        // Rounding guard: 999600 would otherwise print as "1000K". Bumping to the next unit gives
        // "1.0M".
        if (v >= 999.5 && i < UNITS.length - 1) {
            v /= 1000;
            i++;
        }
        // Only reachable past the last suffix. Example: 1.5e96 leaves v = 1500 at "Tg" (1e93),
        // which prints as "1.50e96".
        if (v >= 1000) {
            int exp = (int) Math.floor(Math.log10(v));
            return String.format(Locale.ROOT, "%.2fe%d", v / Math.pow(10, exp), exp + i * 3);
        }
        // One decimal below 100 and none above, so 12.34K shows as "12.3K" and 150K as "150K".
        String fmt = v < 99.95 ? "%.1f%s" : "%.0f%s";
        return String.format(Locale.ROOT, fmt, v, UNITS[i]);
    }

    // -------- сохранение --------

    private void load() {
        // Doubles are stored as their raw long bits because SharedPreferences offers no double
        // type. This keeps full precision for very large balances.
        coins = Double.longBitsToDouble(prefs.getLong("coins", Double.doubleToLongBits(0)));
        total = Double.longBitsToDouble(prefs.getLong("total", Double.doubleToLongBits(0)));
        // Сохранения без «run» берут «за жизнь» равным «всего».
        run = Double.longBitsToDouble(prefs.getLong("run", Double.doubleToLongBits(total)));
        // Prestige and levels must be loaded before the offline income below, because perSecond()
        // depends on both.
        prestige = prefs.getInt("prestige", 0);
        for (int i = 0; i < levels.length; i++) levels[i] = prefs.getInt("lvl_" + i, 0);
        // оффлайн-доход
        long last = prefs.getLong("last", 0);
        // The offline income check is skipped on a first launch, when no "last" timestamp exists.
        if (last > 0 && perSecond() > 0) {
            // Away time is capped at one hour, and a negative gap from a clock set backwards
            // counts as zero.
            long away = Math.min(OFFLINE_MAX_MS, System.currentTimeMillis() - last);
            double gained = perSecond() * Math.max(0, away) / 1000.0;
            if (gained >= 1) {
                earn(gained);
                // The host can only be set after the constructor returns, so the offline message
                // is posted to run later instead of being sent now.
                handler.post(() -> {
                    if (host != null) host.onMessage(getContext().getString(R.string.tycoon_offline, fmt(gained)));
                });
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        GameGrants.attach(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        GameGrants.detach(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean grant(String reward, double amount) {
        if (!"tycoon_coins".equals(reward)) return false;
        // Grants change only the spendable balance, clamped at zero, without touching total or
        // run.
        coins = Math.max(0, coins + amount);
        save();
        refresh();
        return true;
    }

    private void save() {
        // This timestamp doubles as the "last" value that load() uses for offline income.
        lastSave = System.currentTimeMillis();
        SharedPreferences.Editor e = prefs.edit()
                .putLong("coins", Double.doubleToLongBits(coins))
                .putLong("total", Double.doubleToLongBits(total))
                .putLong("run", Double.doubleToLongBits(run))
                .putInt("prestige", prestige)
                .putLong("last", lastSave);
        // Levels are written under "lvl_" plus the upgrade index, matching the keys read back in
        // load().
        for (int i = 0; i < levels.length; i++) e.putInt("lvl_" + i, levels[i]);
        e.apply();
    }

    // -------- GameBoard --------

    @Override
    public void setHost(GameBoard.Host host) {
        this.host = host;
    }

    @Override
    public String scoreText(int score) {
        // Shows the formatted lifetime total rather than the int score passed in, since the score
        // is capped at Integer.MAX_VALUE.
        return getContext().getString(R.string.tycoon_total, fmt(total));
    }

    @Override
    public boolean hasBest() {
        return false;
    }

    @Override
    public boolean hasRestart() {
        return false;
    }

    @Override
    public void restart() {
    }

    @Override
    public void onResume() {
        // Resetting lastSave stops the first tick after resuming from saving immediately.
        lastSave = System.currentTimeMillis();
        // Removing any pending tick first keeps repeated resumes from running two loops at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(tick);
        // Saving on pause stores the current timestamp, which the next load() measures offline
        // income from.
        save();
    }

    @Override
    public View view() {
        return this;
    }
}
