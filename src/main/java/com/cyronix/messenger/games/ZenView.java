/*
 * Runs an idle ball game inside a LinearLayout. The ZenTrack field calls back into popped,
 * gemGate, earn, count and tick, and those calls move the coins, gems, run total and smoothed rate
 * held in this view's fields. Every coin purchase goes through plan, pay and bought, which charge
 * coins, raise a level array, play a sound, redraw through refresh and save. The bottom tabs
 * rebuild a page with buildList, and each row it creates registers a Runnable in rowUpdaters that
 * refresh replays after every change. All progress lives in one JSON object under the "state" key
 * in the "zen" preferences: load reads it once in the constructor, and save writes it on
 * purchases, every five seconds from tick and on pause.
 */
package com.cyronix.messenger.games;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyronix.messenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zen idle. Balls fall down a track of gated stages and earn coins. Ball levels, stages,
 * rebirths, timed challenges and gem-bought cards raise the income.
 */
class ZenView extends LinearLayout implements GameBoard, GameGrants.Receiver {

    // saves with a format from FORMAT_OLD_BALANCE_FROM up to below FORMAT keep their
    // long-term progress but lose the current run
    static final int FORMAT = 5;
    private static final int FORMAT_OLD_BALANCE_FROM = 3;
    static final String PREFS = "zen";
    /**
     * TYPES sizes every per-ball array (levels, prestige, medals, unlock flags, prices) and STAGES
     * every per-stage array. On load, saved arrays longer than these are cut to fit, and shorter
     * ones leave the rest at zero.
     */
    static final int TYPES = 20, STAGES = 11;
    /**
     * The constructor clamps a stored limit into this 50 to 1500 range, and the chevrons move it
     * in steps of 50. With the limit switched off, ballLimit() reports the 1500 maximum.
     */
    static final int MIN_BALL_LIMIT = 50, MAX_BALL_LIMIT = 1500, BALL_LIMIT_STEP = 50;
    /**
     * Saves whose "value" array has exactly this many entries use the 15-type layout, and load
     * moves their index 14 up to index 19.
     */
    private static final int OLD_TYPES = 15;

    // a ball's value grows 1.35x per level and 20x per prestige; its time falls from the
    // base toward the 0.2 second floor over 50 levels, and each prestige restarts it at 4 s
    private static final double[] BASE_VALUE = new double[TYPES];
    private static final double VALUE_STEP = 1.35, PRESTIGE_VALUE = 20, PRESTIGE_START = 4;
    /**
     * CAP is the spawn-time floor reached at MAX_SPEED levels. With a 3 s base, level 25 gives 3 ×
     * (0.2/3)^0.5 ≈ 0.77 s and level 50 gives exactly 0.2 s.
     */
    private static final double CAP = 0.2;
    /**
     * Speed levels stop at 50. At that level the time button turns into the prestige button, and
     * baseTime counts any higher stored level as 50.
     */
    private static final int MAX_SPEED = 50;
    private static final double[] BASE_TIME = new double[TYPES];
    static {
        // The first two types are set by hand. From type 2 on, values grow 18x per type, so before
        // any levels type 2 is worth 200, type 3 is worth 3,600 and type 4 is worth 64,800.
        BASE_VALUE[0] = 2;
        BASE_VALUE[1] = 12;
        for (int i = 2; i < TYPES; i++)
            BASE_VALUE[i] = 200 * Math.pow(18, i - 2);
        // Base spawn times are 3 s and 4 s for the first two types. From 5 s at type 2 they rise
        // half a second per type, reach the 7 s cap at type 6, and every later type keeps 7 s.
        BASE_TIME[0] = 3; BASE_TIME[1] = 4;
        for (int i = 2; i < TYPES; i++) BASE_TIME[i] = Math.min(5 + (i - 2) * 0.5, 7);
    }
    /**
     * Lifetime statistics, indexed by the ST_ constants below, so the length must stay one past
     * the highest index, ST_SECONDS. save writes the array as "counters", and load reads back at
     * most this many entries, each clamped to zero or more.
     */
    private final long[] counters = new long[18];
    static final int ST_SPAWNED = 0, ST_VIP = 1, ST_GEM = 2, ST_LUCKY = 3, ST_GATES = 4,
            ST_POPPED = 5, ST_MERGED = 6, ST_GEMS_GOT = 7, ST_GEMS_SPENT = 8,
            ST_UPGRADES = 9, ST_UNLOCKS = 10, ST_STAGES = 11, ST_PRESTIGES = 12,
            ST_REBIRTHS = 13, ST_CHALLENGES = 14, ST_MEDALS = 15, ST_DAILY = 16,
            ST_SECONDS = 17;
    /**
     * Counts cards, not purchases, so a ten-card roll adds 10.
     */
    private long cardsBought;
    private double tapMoney, passiveMoney, offlineMoney;    // where the coins came from
    private long playMs;                                    // counted while the game runs
    private final int[] medals = new int[TYPES];             // won in challenges, +10% value each
    private final boolean[] everUnlocked = new boolean[TYPES]; // 'every ball type' in stats
    /**
     * Obstacle levels per stage stop at 12. At that level the obstacle button shows its max state
     * in grey, and further taps return at once.
     */
    private static final int MAX_OBST = 12;
    /**
     * Added to the cards' gem chance in gemChance(). VIP_CHANCE below is added to the card VIP
     * chance in the same way by vipChance().
     */
    private static final double GEM_CHANCE = 0.01;
    private static final double VIP_CHANCE = 1.0;

    // a challenge lasts 12 hours; the next one opens 13 hours after the last one started
    private static final long CHALLENGE_EVERY = 13 * 3_600_000L;
    private static final long CHALLENGE_MS = 12 * 3_600_000L;
    private static final long OFFLINE_MAX_MS = 3_600_000L;   // offline income covers at most an hour
    private static final double OFFLINE_SHARE = 0.25;        // at this share of the saved rate

    // money text; exponent form when the player turned it on
    static String fmt(double v) {
        // Exponent form needs the notation switch on and a finite value of at least 1000.
        // Everything else goes to TycoonView.fmt.
        if (expo && v >= 1000 && !Double.isInfinite(v) && !Double.isNaN(v)) {
            // The exponent is always a multiple of three. For 1,234,567, log10 ≈ 6.09, divided by
            // 3 ≈ 2.03, floored to 2, so the exponent is 6 and the mantissa 1.234567.
            int exponent = (int) Math.floor(Math.log10(v) / 3) * 3;
            double mantissa = v / Math.pow(10, exponent);
            if (mantissa >= 999.995) {      // would round up to 1000.00
                // Example: for 999,995 the exponent comes out as 3 with mantissa 999.995. The
                // mantissa moves to 0.999995 with exponent 6, which prints as 1(E6) rather than
                // 1000(E3).
                mantissa /= 1000;
                exponent += 3;
            }
            String s = String.format(Locale.ROOT, "%.2f", mantissa);
            // Trailing zeros are stripped, then a dangling point. "1.20" becomes "1.2" and "10.00"
            // becomes "10"; once the point is gone the contains check stops the loop before it
            // eats the zero of 10.
            while (s.contains(".") && (s.endsWith("0") || s.endsWith(".")))
                s = s.substring(0, s.length() - 1);
            return s + "(E" + exponent + ")";
        }
        return TycoonView.fmt(v);
    }

    // two decimals below ten, one below a thousand
    static String num(double v) {
        // From a thousand up num defers to fmt, so large values follow the exponent setting. Below
        // that, 3.456 prints "3.46" and 42.37 prints "42.4".
        if (v >= 1000) return fmt(v);
        return String.format(java.util.Locale.ROOT, v < 10 ? "%.2f" : "%.1f", v);
    }
    /**
     * Spawn times under a second get two decimals (0.75), longer ones one decimal (3.0), inserted
     * into the zen_seconds string.
     */
    private String speed(double t) {
        return getContext().getString(R.string.zen_seconds,
                String.format(java.util.Locale.ROOT, t < 1 ? "%.2f" : "%.1f", t));
    }
    /**
     * Rounds to the nearest whole percent, so 149.6 shows "150%".
     */
    private static String pct(double v) { return Math.round(v) + "%"; }

    // levels bought per tap in each buy mode; the last one is Max
    private static final int[] BUY_COUNTS = {1, 5, 10, 5000};

    /**
     * Indexed by ball type, so it needs TYPES entries in the same order as BASE_VALUE, BASE_TIME
     * and BALL_PRICE.
     */
    private static final int[] BALL_NAMES = {
        R.string.zen_ball_0, R.string.zen_ball_1, R.string.zen_ball_2, R.string.zen_ball_3,
        R.string.zen_ball_4, R.string.zen_ball_5, R.string.zen_ball_6, R.string.zen_ball_7,
        R.string.zen_ball_8, R.string.zen_ball_9, R.string.zen_ball_10, R.string.zen_ball_11,
        R.string.zen_ball_12, R.string.zen_ball_13, R.string.zen_ball_14, R.string.zen_ball_15,
        R.string.zen_ball_16, R.string.zen_ball_17, R.string.zen_ball_18, R.string.zen_ball_19};
    /**
     * One name per stage, indexed 0 to STAGES-1. newStageRow reads the entry at stages(), which
     * exists only while fewer than STAGES stages are owned.
     */
    static final int[] STAGE_NAMES = {
        R.string.zen_stage_0, R.string.zen_stage_1, R.string.zen_stage_2, R.string.zen_stage_3,
        R.string.zen_stage_4, R.string.zen_stage_5, R.string.zen_stage_6, R.string.zen_stage_7,
        R.string.zen_stage_8, R.string.zen_stage_9, R.string.zen_stage_10};

    // unlock price of each ball type
    private static final double[] BALL_PRICE = new double[TYPES];
    static {
        // Base unlock prices: the first type costs 10, then from 100 each type costs 50x the last,
        // so type 2 costs 5,000 and type 3 costs 250,000. cost() later applies the card price
        // factor and floors the result.
        BALL_PRICE[0] = 10;
        for (int i = 1; i < TYPES; i++) BALL_PRICE[i] = 100 * Math.pow(50, i - 1);
    }

    private static final double[] STAGE_PRICE = new double[STAGES];
    static {
        // Index s is the base price of buying the stage after s (stagePrice reads index stages()),
        // so the second stage costs 10,000 and index 2 costs 1,000,000. Index 0 is never a stage
        // purchase because stages() is at least 1; it only anchors the first stage's gate and
        // obstacle prices.
        STAGE_PRICE[0] = 50; STAGE_PRICE[1] = 10_000;
        for (int i = 2; i < STAGES; i++) STAGE_PRICE[i] = 10_000 * Math.pow(100, i - 1);
    }

    private final SharedPreferences prefs;
    final ZenTrack track;
    private final ZenAudio audio;
    /**
     * run is the money earned since the last rebirth or challenge start, and it drives
     * rebirthGain. bestRun is the highest run seen. rate is a smoothed coins-per-second figure of
     * active income. earnedThisSecond collects active income until tick closes the current window.
     */
    private double run, bestRun, rate, earnedThisSecond;
    /**
     * Start of the current rate window, in the time base tick is called with. Zero means the next
     * tick opens a fresh window.
     */
    private long secondStart;
    /**
     * Card rolls since the last pity roll, kept between 0 and 49. The roll that brings it to 50 is
     * a pity roll and resets it to 0.
     */
    private int rolls;
    /**
     * Card effects, rebuilt from the equipped list and the card counts after load and whenever
     * cards change. Nearly every value and price formula below reads it.
     */
    ZenCards.Effects fx = new ZenCards.Effects();
    private final ZenUi.Text coinsText, passiveText, rateText, passiveBelow;
    private final ZenUi.Text gemsText;
    private final LinearLayout cardsBox;
    private final ScrollView cardsPage;
    private final FrameLayout challengeButton;
    private final ZenUi.Text challengeLabel;
    private final LinearLayout panel, list, buyModes;
    private final int column;          // a price/levels column's width, from the screen width
    private final ZenUi.TabBar tabBar;
    // -1 no panel, 0 balls, 1 stages, 3 rebirth, 2 the cards page
    private static final int TAB_NONE = -1, TAB_BALLS = 0, TAB_STAGES = 1, TAB_REBIRTH = 3,
            TAB_CARDS = 2;
    /**
     * The open page, one of the TAB_ constants. TAB_NONE shows the field with no panel.
     */
    private int tab = TAB_NONE;
    /**
     * Redraw callbacks registered by the rows of the current page. buildList clears and refills
     * the list and refresh runs each entry, so rows of a closed page are never touched.
     */
    private final java.util.List<Runnable> rowUpdaters = new java.util.ArrayList<>();
    private final FrameLayout trackBox;
    private final Random random = new Random();

    /**
     * Index into BUY_COUNTS. The last index is Max, which plan treats differently from the fixed
     * counts.
     */
    private int buyMode;
    private int ballLimit = 300;
    private boolean limitOn = true;

    // the first ball type is always unlocked
    boolean unlocked(int i) { return i == 0 || unlockedTypes[i]; }

    /**
     * Builds the whole screen once, in this order: prefs and settings, then load and the card
     * effects, then the field with its floating top strip, challenge button and buy-mode strip,
     * then the hidden cards page, the hidden bottom panel and the tab bar.
     */
    ZenView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(ZenUi.BG);
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        audio = ZenAudio.get(context);
        // A stored limit outside 50 to 1500 is clamped back into range.
        ballLimit = Math.max(MIN_BALL_LIMIT,
                Math.min(MAX_BALL_LIMIT, prefs.getInt("ballLimit", ballLimit)));
        limitOn = prefs.getBoolean("limitOn", true);
        expo = prefs.getBoolean("expo", false);
        // buy-mode migration maps the previous fixed choices to the equivalent one.
        int savedMode = prefs.contains("buyMode4")
                ? prefs.getInt("buyMode4", 0)
                : new int[]{0, 2, 3}[Math.max(0, Math.min(2, prefs.getInt("buyMode", 0)))];
        // The older "buyMode" key stored 0, 1 or 2, and these map to the BUY_COUNTS indexes 0, 2
        // and 3 (x1, x10 and Max). The result is clamped to a valid index whichever key supplied
        // it.
        buyMode = Math.max(0, Math.min(BUY_COUNTS.length - 1, savedMode));

        float density = getResources().getDisplayMetrics().density;
        float widthDp = getResources().getDisplayMetrics().widthPixels / density;
        // Uses half the width left after 150 dp, kept between 84 and 112 dp. A 360 dp screen gives
        // (360 - 150) / 2 = 105, a 300 dp screen is raised to 84, and a 420 dp screen is cut to
        // 112.
        column = (int) Math.max(84, Math.min(112, (widthDp - 150) / 2));

        // load runs before fx is set here and before any view exists, so the first refresh already
        // sees the saved levels. A missing or dropped save leaves the field defaults in place.
        load();
        fx = ZenCards.effects(equipped, cards);

        // the ball field takes most of the screen
        trackBox = new FrameLayout(context);
        track = new ZenTrack(context, this);
        trackBox.addView(track, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // a top strip floats over the field: back, coins, gems, settings
        LinearLayout hud = new LinearLayout(context);
        hud.setGravity(Gravity.TOP);
        hud.setPadding(dp(8), dp(8), dp(8), 0);
        FrameLayout back = ZenUi.roundButton(context, 0, R.string.zen_back);
        // The back button finishes the host only when the context is an Activity; otherwise the
        // tap just plays the click.
        onClick(back, v -> { if (getContext() instanceof Activity)
            ((Activity) getContext()).finish(); });
        hud.addView(back, new LayoutParams(dp(44), dp(44)));

        LinearLayout coinsBox = new LinearLayout(context);
        coinsBox.setOrientation(VERTICAL);
        coinsBox.setPadding(dp(8), dp(2), 0, 0);
        LinearLayout coinsRow = new LinearLayout(context);
        coinsRow.setGravity(Gravity.BOTTOM);
        coinsText = ZenUi.text(context, 22, 0xFFFFFFFF, 2.2f);
        coinsText.setSingleLine();
        coinsRow.addView(coinsText, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        passiveText = ZenUi.text(context, 12, 0xFF9CF2B4, 1.2f);
        passiveText.setSingleLine();
        LayoutParams passiveParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        passiveParams.setMargins(dp(6), 0, 0, dp(2));
        coinsRow.addView(passiveText, passiveParams);
        rateText = ZenUi.text(context, 10, 0xFFFFFFFF, 1.3f);
        rateText.setSingleLine();
        coinsBox.addView(coinsRow);
        LinearLayout rateRow = new LinearLayout(context);
        rateRow.addView(rateText);
        passiveBelow = ZenUi.text(context, 10, 0xFF9CF2B4, 1.2f);
        passiveBelow.setSingleLine();
        LayoutParams belowParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        belowParams.setMarginStart(dp(6));
        rateRow.addView(passiveBelow, belowParams);
        coinsBox.addView(rateRow);
        // re-place the passive line after every layout of the coins row
        coinsRow.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placePassive());
        hud.addView(coinsBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        gemsText = ZenUi.text(context, 22, 0xFFFFFFFF, 2.2f);
        gemsText.setSingleLine();
        LayoutParams gemsParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        gemsParams.setMargins(0, dp(2), dp(6), 0);
        hud.addView(gemsText, gemsParams);
        FrameLayout settings = ZenUi.roundButton(context, R.drawable.ic_settings,
                R.string.zen_settings);
        onClick(settings, v -> showSettings());
        hud.addView(settings, new LayoutParams(dp(44), dp(44)));

        trackBox.addView(hud, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // the challenge button floats over the field, under the top strip on the right
        LinearLayout challenge = new LinearLayout(context);
        challenge.setOrientation(VERTICAL);
        challenge.setGravity(Gravity.CENTER_HORIZONTAL);
        challengeButton = ZenUi.roundButton(context, R.drawable.ic_clock,
                R.string.zen_challenge);
        onClick(challengeButton, v -> showChallenge());
        challenge.addView(challengeButton, new LayoutParams(dp(44), dp(44)));
        challengeLabel = ZenUi.text(context, 10, 0xFFFFFFFF, 1.2f);
        challenge.addView(challengeLabel);
        FrameLayout.LayoutParams challengeParams = new FrameLayout.LayoutParams(dp(76),
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        challengeParams.setMargins(0, dp(58), dp(-8), 0);
        trackBox.addView(challenge, challengeParams);

        // how many levels a tap on buy buys; Max reaches as far as the money allows
        buyModes = buyModeGroup(context);
        FrameLayout.LayoutParams modesParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(34), Gravity.BOTTOM | Gravity.END);
        modesParams.setMargins(0, 0, dp(6), dp(6));
        trackBox.addView(buyModes, modesParams);

        LayoutParams trackParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        trackParams.setMargins(dp(8), dp(4), dp(8), dp(6));
        addView(trackBox, trackParams);

        // the cards page replaces the field while its tab is open
        cardsPage = new ScrollView(context);
        cardsPage.setBackgroundColor(0xFF15151B);
        cardsBox = new LinearLayout(context);
        cardsBox.setOrientation(VERTICAL);
        cardsPage.addView(cardsBox);
        cardsPage.setVisibility(GONE);
        // Weighted like the field, so the cards page takes the same space when it replaces the
        // field.
        addView(cardsPage, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // the bottom panel: a header and a scrolling list
        panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setBackgroundColor(0xFF1C1C22);
        // list is filled by the row builders, but only buildList places it into the panel, wrapped
        // in a fresh ScrollView each time a panel page opens.
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        panel.setVisibility(GONE);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, dp(236)));

        // tapping the open tab closes the panel
        tabBar = new ZenUi.TabBar(context);
        tabBar.setOnTab(this::tabTapped);
        LayoutParams tabParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(56));
        tabParams.setMargins(dp(6), dp(6), dp(6), dp(6));
        addView(tabBar, tabParams);
        showTab(TAB_NONE);    // nothing open until a page is chosen
        refresh();
    }

    /**
     * A second tap on the open tab closes it (t == tab gives TAB_NONE). Any other tab switches
     * pages.
     */
    private void tabTapped(int t) {
        audio.click();
        showTab(t == tab ? TAB_NONE : t);
    }

    private void showTab(int t) {
        tab = t;
        tabBar.select(t);
        // the field and the cards page are the same slot: exactly one holds it
        boolean cardsShown = t == TAB_CARDS;
        trackBox.setVisibility(cardsShown ? GONE : VISIBLE);
        cardsPage.setVisibility(cardsShown ? VISIBLE : GONE);
        // Only the balls, stages and rebirth pages use the bottom panel. The cards page takes the
        // field's slot instead.
        panel.setVisibility(t == TAB_BALLS || t == TAB_STAGES || t == TAB_REBIRTH ? VISIBLE : GONE);
        // The buy-mode strip matters only where levels are bought through plan, so it hides on the
        // rebirth and cards pages and when no tab is open.
        buyModes.setVisibility(t == TAB_BALLS || t == TAB_STAGES ? VISIBLE : GONE);
        // Every tab change rebuilds the page from scratch, which also replaces rowUpdaters with
        // the new page's rows.
        buildList();
    }

    /**
     * stageCount is clamped to 1..STAGES, so callers never see zero stages or more than the name
     * and price tables hold.
     */
    int stages() { return Math.max(1, Math.min(STAGES, stageCount)); }

    // the rebirth percent as a multiplier
    private double bonus() { return rebirthPercent / 100.0 + 1; }
    /**
     * With the limit off, the cap is the 1500 maximum rather than no cap at all.
     */
    int ballLimit() { return limitOn ? ballLimit : MAX_BALL_LIMIT; }

    // value after this many level ups: 1.35^level, times 20 per prestige, times the rebirth,
    // card and medal multipliers
    double ballValue(int i) { return BASE_VALUE[i] * Math.pow(VALUE_STEP, valueLvl[i])
            * Math.pow(PRESTIGE_VALUE, prestige[i]) * bonus() * fx.value * Math.pow(1.1, medals[i]); }

    // seconds between spawns. Levels shave a fixed fraction toward the 0.2 second floor;
    // after a prestige the base is 4 seconds.
    private double baseTime(int i) {
        // A prestiged type restarts from 4 s whatever its own base was. That makes type 0 (base 3
        // s) slower after its first prestige and type 6 (base 7 s) faster.
        double start = prestige[i] == 0 ? BASE_TIME[i] : PRESTIGE_START;
        // Interpolates geometrically from start to 0.2 s. After a prestige, level 25 of 50 gives 4
        // × (0.2/4)^0.5 = 4 × 0.2236 ≈ 0.89 s; levels above 50 count as 50.
        return start * Math.pow(CAP / start, Math.min(MAX_SPEED, speedLvl[i]) / (double) MAX_SPEED);
    }

    /**
     * The card spawn factor scales the time, and fx.cap bounds it from below, so once that floor
     * is reached a stronger factor has no further effect.
     */
    double spawnTime(int i) { return Math.max(fx.cap, baseTime(i) * fx.spawn); }

    /**
     * The card VIP chance is added to the fixed 1.0, and the statistics list shows the sum with a
     * percent sign.
     */
    double vipChance() { return fx.vipChance + VIP_CHANCE; }
    /**
     * The multiplier is 5, scaled by the cards' VIP value factor.
     */
    double vipMultiplier() { return 5 * fx.vipValue; }
    double gemChance() { return fx.gemChance + GEM_CHANCE; }

    /**
     * Payout multiplier of gate g in stage s. g == 1 is the middle gate; every other g is a side
     * gate.
     */
    double gate(int s, int g) {
        // Without the steel effect, a side gate pays 1 + 10% per gate level and the middle gate
        // twice that: at level 5 the sides pay 1.5 and the middle 3.0. With steel, every gate
        // starts from fx.steel and gate levels stop mattering.
        double per = fx.steel > 0 ? fx.steel
                : (g == 1 ? 2 : 1) * (1 + 0.1 * gateLv[s]);   // middle gate doubles
        // steel sets the gate outright; the middle cut shrinks the middle gate toward 1x
        per *= fx.gateBonus;
        // The middle cut scales only the part above 1x, so per 3.0 with a 50% cut gives 1 + 2 ×
        // 0.5 = 2.0. Side gates instead take the fx.sides factor in full.
        return g == 1 ? 1 + (per - 1) * (1 - fx.middleCut) : per * fx.sides;
    }
    float obstacleScale(int s) {
        // Each obstacle level takes 5 points off, a flat card amount comes off too, the card
        // factor multiplies the rest, and the result never drops below 0.2. Level 12 with no cards
        // gives 1 - 0.6 = 0.4.
        return (float) Math.max(0.2, (1.0 - 0.05 * obstLv[s] - fx.obstaclesFlat) * fx.obstacles);
    }

    // every coin price takes the cards' price factor
    private double cost(double base) { return Math.floor(base * fx.price); }
    /**
     * Unlock, level, stage and prestige prices all go through cost, so the card price factor and
     * the flooring apply to every coin price alike.
     */
    private double unlockPrice(int i) { return cost(BALL_PRICE[i]); }
    /**
     * Value levels cost half the unlock price times 1.75 per level already owned. For type 0 with
     * a price factor of 1, going from level 0 costs 5 and from level 1 costs floor(8.75) = 8.
     */
    private double valuePrice(int i, int next) { return cost(BALL_PRICE[i] / 2 * Math.pow(1.75, next)); }
    private double speedPrice(int i, int next) {
        // each prestige continues the price curve 50 levels further on
        int sameSpeed = prestige[i] * MAX_SPEED + next;
        // For type 0, speed level 0 costs 10 before any prestige and 10 × 1.75^50 after one
        // prestige, because the exponent counts 50 per prestige.
        return cost(BALL_PRICE[i] * Math.pow(1.75, sameSpeed));
    }

    /**
     * Prestige costs ten times the next speed level at the current level, so at level 50 it is 10
     * × speedPrice(i, 50).
     */
    private double prestigePrice(int i) { return speedPrice(i, speedLvl[i]) * 10; }
    /**
     * Gate and obstacle levels share one curve, rising 2.5x per level from the stage's base. On
     * the first stage the first level costs 50 and the second 125.
     */
    private double gatePrice(int s, int next) { return cost(STAGE_PRICE[s] * Math.pow(2.5, next)); }
    private double obstaclePrice(int s, int next) { return cost(STAGE_PRICE[s] * Math.pow(2.5, next)); }

    // x1/x5/x10 buy exactly that many levels (up to the cap); Max walks level by level and
    // stops at the last one the coins reach. Returns {count, total price}.
    private interface PriceAt { double at(int next); }

    /**
     * Gem price of owning slot number slot. The first slot is free, the second costs 50, the third
     * 100, and from the fourth each costs 100 more than the last (200, 300, ...). cardsPage asks
     * for the price of slot slots + 1.
     */
    private static int slotPrice(int slot) {
        if (slot <= 1) return 0;
        if (slot == 2) return 50;
        if (slot == 3) return 100;
        return 200 + (slot - 4) * 100;
    }
    /**
     * at gives the price of moving up from a given level, current is the level now, and cap is how
     * many levels remain (Integer.MAX_VALUE where the track has no cap).
     */
    private double[] plan(PriceAt at, int current, int cap) {
        boolean max = buyMode == BUY_COUNTS.length - 1;  // Max re-checks the money per level; fixed modes ignore it
        // Max asks for up to 5,000 levels. The fixed modes ask for exactly 1, 5 or 10 and sum
        // their prices whether or not the coins reach, so a tap in a fixed mode buys all of them
        // or none.
        int want = Math.min(cap, BUY_COUNTS[buyMode]);
        int n = 0; double paid = 0;
        for (int k = 0; k < want; k++) {
            double next = at.at(current + k);
            // Example: in Max with 20 coins and prices 5, 8, 15, the loop takes 5 then 8 (13 paid)
            // and stops because 13 + 15 > 20, returning {2, 13}.
            if (max && paid + next > coins) break;
            paid += next; n++;
        }
        if (n == 0 && cap > 0)   // can't afford any step: show the next one, dimmed
            return new double[]{1, at.at(current)};
        // With cap 0, as for a capped track already full, the loop never runs and the result is
        // {0, 0}.
        return new double[]{n, paid};
    }
    /**
     * Once all stages are owned the price is infinite, so pay always refuses. newStageRow is only
     * built while stages() < STAGES.
     */
    private double stagePrice() { return stages() >= STAGES ? Double.POSITIVE_INFINITY
            : cost(STAGE_PRICE[stages()]); }

    // rebirth: available from a run of a billion, one step per further factor of a thousand
    private int rebirthGain() {
        if (run < REBIRTH_FROM) return 0;
        // A run of exactly 1e9 gives floor(9 / 3) - 2 = 1 step and 1e12 gives 2. A run of 5e14 has
        // log10 ≈ 14.7, and floor(4.9) - 2 = 2 steps.
        return (int) Math.floor(Math.log10(run) / 3) - 2;
    }
    private double rebirthPercent(int steps) {
        // Each step is worth 10% times the cards' rebirth factor, plus a flat card boost added
        // once when at least one step is gained. Two steps with factor 1 and no boost give 20.
        return steps < 1 ? 0 : steps * REBIRTH_PERCENT * fx.rebirth + fx.rebirthBoost;
    }
    /**
     * The run that yields the first step; rebirthGain and challengeGems both return 0 below it.
     */
    private static final double REBIRTH_FROM = 1_000_000_000.0;
    // a challenge pays ten gems per rebirth step of its run
    private static final int GEMS_DAILY = 10, REBIRTH_PERCENT = 10;
    /**
     * Uses the same step count as rebirthGain, but for a given run. A run of 1e12 gives 2 steps,
     * so 20 base gems before addGems applies the card gem factor.
     */
    private int challengeGems(double run) {
        if (run < REBIRTH_FROM) return 0;
        int steps = (int) Math.floor(Math.log10(run) / 3) - 2;
        return steps * GEMS_DAILY;
    }
    private boolean challengeAllowed() {
        // A challenge needs a run worth at least one rebirth step and the opening time to have
        // passed, both checked at the moment of asking.
        return rebirthGain() >= 1 && System.currentTimeMillis() >= challengeOpens();
    }
    private long challengeOpens() {
        // Each unit of fx.quickChallenge moves the opening one hour earlier than challengeNext.
        return challengeNext - 3_600_000L * fx.quickChallenge;
    }
    /**
     * A nonzero challengeStart marks a running challenge. endChallenge and the old-balance path in
     * load set it back to zero.
     */
    private boolean challengeRunning() { return challengeStart > 0; }
    private static String hours(long ms) {
        // Prints H:MM:SS with unbounded hours, and negative spans as 0:00:00. For example,
        // 3,725,000 ms is 3,725 s and prints "1:02:05".
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d",
                Math.max(0, ms / 1000) / 3600, Math.max(0, ms / 1000) / 60 % 60,
                Math.max(0, ms / 1000) % 60);
    }

    /**
     * Spends only when the whole price is covered. A refused payment leaves coins untouched, so
     * callers raise a level only after it returns true.
     */
    private boolean pay(double price) {
        if (coins < price) return false;
        coins -= price;
        return true;
    }

    /**
     * Shared tail of every coin purchase: sound, a redraw of the top strip and rows, then a save.
     */
    private void bought() { audio.buy(); refresh(); save(); }

    // every tap plays the click
    private void onClick(View view, View.OnClickListener action) {
        // The click sound plays before the action, even for actions that then refuse.
        view.setOnClickListener(v -> { audio.click(); action.onClick(v); });
    }

    void count(int stat) { counters[stat]++; }

    /**
     * Every coin source comes through here, so coins, the lifetime total, the current run and the
     * best run move together.
     */
    void earn(double amount, boolean active) {
        coins += amount;
        total += amount;
        run += amount;
        // bestRun follows run live, so a best set mid-run counts before any rebirth.
        if (run > bestRun) bestRun = run;
        if (active) earnedThisSecond += amount;
    } // only active income feeds the per-second rate

    // --- track callbacks -------------------------------------------------

    private static boolean expo;      // exponent money notation, from the prefs

    /**
     * Gem rewards are scaled by the card gem factor, and the fractional part is paid by chance.
     * Base 1 with factor 1.5 gives 1 gem plus a second one half the time, so the average stays
     * 1.5; the return value is what was actually granted.
     */
    private long addGems(double base) {
        double value = base * fx.gems;
        long amount = (long) Math.floor(value);
        if (random.nextDouble() < value - amount) amount++;
        gems += amount;
        counters[ST_GEMS_GOT] += amount;
        return amount;
    }

    /**
     * Pays a share of a popped ball's value as active income and shows a floating label; a gem
     * ball also grants gems.
     */
    void popped(ZenWorld.Ball ball) {
        // popping pays half the ball's value unless a card sets the share
        double amount = ball.value * (fx.click > 0 ? fx.click : 0.5);
        earn(amount, true); tapMoney += amount; count(ST_POPPED);
        // The coin label and the gem label use different vertical offsets so the two do not
        // overlap.
        track.pop(ball.x, ball.y - 0.3f, "+" + fmt(amount), -1);
        if (ball.gem) {
            // A gem ball pays one base gem per owned stage, so with 4 stages and a gem factor of 1
            // it pays 4.
            long got = addGems(stages());
            track.pop(ball.x, ball.y - 0.9f, "+" + got + " 💎", 0xFFEA80FC);
            track.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Gem changes redraw the top strip and save right away instead of waiting for the
            // five-second save in tick.
            refresh(); save();
        }
    }

    // a gem gate pays one gem, times the cards' gem factor
    void gemGate(float x, float y) {
        long got = addGems(1);
        // The chance rounding in addGems can produce zero gems, and then no label is shown.
        if (got > 0) track.pop(x, y, "+" + got + " 💎", 0xFFEA80FC);
    }

    /**
     * Called with a time now in milliseconds. Once per window of at least a second it updates the
     * smoothed rate, the play time, passive income and the challenge timeout, and on every call it
     * checks whether a save is due.
     */
    void tick(long now) {
        // the rate is averaged over windows of at least a second of real time
        if (secondStart == 0) secondStart = now;
        long window = now - secondStart;
        if (window >= 1000) {
            // Active earnings are scaled to a per-second figure over the real window length, so
            // 250 coins in a 1.25 s window gives 200/s.
            double perSecond = earnedThisSecond * 1000.0 / window;
            // Exponential smoothing: the first window sets rate outright, and later windows move
            // it 15% of the way. A rate of 100 followed by a 200 window gives 115.
            rate = rate == 0 ? perSecond : rate * 0.85 + perSecond * 0.15;
            earnedThisSecond = 0; secondStart = now;
            // long gaps count as at most five seconds
            playMs += Math.min(window, 5000);
            // The seconds statistic is derived from playMs rather than counted on its own.
            counters[ST_SECONDS] = playMs / 1000;
            // Passive income uses the same capped window, so a one-minute stall pays only five
            // seconds. It is earned as non-active, so it never feeds back into the rate it was
            // derived from.
            double passive = passiveRate() * Math.min(window, 5000) / 1000;
            if (passive > 0) { earn(passive, false); passiveMoney += passive; }
            // The timeout compares wall-clock time, because challengeStart holds a
            // currentTimeMillis value. The challenge ends on the first tick past twelve hours.
            if (challengeRunning() && System.currentTimeMillis() >= challengeStart + CHALLENGE_MS)
                endChallenge();
            // refresh runs once per window, not on every call.
            refresh();
        }
        // This check uses wall-clock time and runs on every call, so saves also happen between
        // rate windows.
        if (System.currentTimeMillis() - lastSave > 5_000) save();
    }

    // the passive rate shows beside the coins when it fits there, else on the line below
    private void placePassive() {
        // With no passive income both copies are hidden. INVISIBLE keeps the coins row's layout
        // unchanged, while GONE removes the line below.
        if (passiveText.getText().length() == 0) {
            passiveText.setVisibility(INVISIBLE); passiveBelow.setVisibility(GONE); return;
        }
        int width = passiveText.getWidth() - passiveText.getCompoundPaddingLeft()
                - passiveText.getCompoundPaddingRight();
        android.text.TextPaint paint = new android.text.TextPaint(passiveText.getPaint());
        // Measures at the 12 dp size scaled by the font scale, matching how the text was created,
        // and allows 15% slack against the inner width.
        paint.setTextSize(dp(12) * getResources().getConfiguration().fontScale);
        float measured = paint.measureText(passiveText.getText().toString());
        // A zero width, before the first layout, counts as not fitting, so the text starts on the
        // line below until the row has been laid out.
        boolean fits = width > 0 && measured * 0.85f <= width;
        passiveText.setVisibility(fits ? VISIBLE : INVISIBLE);
        passiveBelow.setVisibility(fits ? GONE : VISIBLE);
    }

    private double passiveRate() {
        // Zero without the passive effect. Otherwise it is a share of the active rate: a rate of
        // 200 with fx.passive 0.1 gives 20 per second.
        return fx.passive > 0 ? rate * fx.passive : 0;
    } // a share of the active per-second average

    // the daily gems come once per calendar day
    private static int today() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // year × 1000 + day of year gives one distinct number per calendar day, since the day of
        // year is at most 366.
        return calendar.get(java.util.Calendar.YEAR) * 1000
                + calendar.get(java.util.Calendar.DAY_OF_YEAR);
    }
    private void dailyGems() {
        int day = today();
        // If gems were already paid today, nothing happens. onResume calls this, so after midnight
        // the gems come on the next resume.
        if (gemDay == day) return;
        gemDay = day; count(ST_DAILY);
        // The ten daily gems go through addGems, so they take the card gem factor and the chance
        // rounding.
        long amount = addGems(GEMS_DAILY);
        save();
        message(getContext().getString(R.string.zen_daily, amount));
    }

    // shown by the host, posted so it can come before the host is set
    private void message(String text) {
        // Posting defers the call to the view's message queue, giving setHost a chance to run
        // first; if host is still null when it runs, the message is dropped.
        post(() -> { if (host != null) host.onMessage(text); });
    }

    // --- panel -----------------------------------------------------------

    private void cardsChanged() {
        // Rebuilds fx from the equipped list and card counts, rebuilds the track, then saves and
        // redraws.
        fx = ZenCards.effects(equipped, cards);
        track.build(); save(); refresh();
    }

    private void buildList() {
        // Old rows and their updaters are dropped together, so no updater is left pointing at
        // removed views.
        panel.removeAllViews(); list.removeAllViews(); rowUpdaters.clear();
        Context context = getContext();

        if (tab == TAB_BALLS) {
            panel.addView(ZenUi.header(context, ZenUi.TEAL, context.getString(R.string.zen_header_ball),
                    context.getString(R.string.zen_col_value), context.getString(R.string.zen_col_time),
                    dp(column)));
            // the unlocked types and the next locked one
            for (int i = 0; i < TYPES; i++) {
                // Adds every type up to and including the first locked one, then stops, so one
                // locked type is visible at a time.
                ballRow(context, i);
                if (!unlocked(i)) break;
            }
        } else if (tab == TAB_STAGES) {
            panel.addView(ZenUi.header(context, ZenUi.GREEN, context.getString(R.string.zen_header_stage),
                    context.getString(R.string.zen_col_gates), context.getString(R.string.zen_col_size),
                    dp(column)));
            // One row per owned stage, then a purchase row while the track is not yet full.
            for (int s = 0; s < stages(); s++) stageRow(context, s);
            if (stages() < STAGES) newStageRow(context);
        } else if (tab == TAB_REBIRTH) {
            panel.addView(ZenUi.header(context, ZenUi.MAGENTA, context.getString(R.string.zen_rebirth), null, null, 0));
            rebirthPage(context);
        } else if (tab == TAB_CARDS) {
            cardsPage(context);
        }
        // the panel pages scroll their list under the header
        if (tab == TAB_BALLS || tab == TAB_STAGES || tab == TAB_REBIRTH) {
            ScrollView scroll = new ScrollView(context);
            // A view can have only one parent, so list is detached from the previous page's
            // ScrollView before it joins the new one.
            if (list.getParent() != null)
                ((ViewGroup) list.getParent()).removeView(list);
            scroll.addView(list);
            panel.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        // Runs the new rows' updaters at once so they never show empty.
        refresh();
    }

    /**
     * Converts dp to whole pixels with the current display density.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    // name and value on top, two detail texts below
    private TextView[] rowTexts(Context context, LinearLayout layout, int nameColor) {
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        text.setPadding(dp(8), 0, dp(4), 0);
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // the name keeps every spare pixel and ellipsizes
        ZenUi.Text name = ZenUi.text(context, 16, nameColor, 1.4f);
        name.setSingleLine(); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        top.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ZenUi.Text value = ZenUi.text(context, 14, 0xFFFFFFFF, 1.3f);
        top.addView(value);
        text.addView(top);
        LinearLayout sub = new LinearLayout(context);
        sub.setPadding(dp(1), dp(3), dp(1), 0);
        ZenUi.Text plus = ZenUi.text(context, 12, ZenUi.GREY_TEXT, 0);
        ZenUi.Text time = ZenUi.text(context, 12, ZenUi.GREY_TEXT, 0);
        plus.setSingleLine(); time.setSingleLine();
        sub.addView(plus, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        timeParams.setMarginStart(dp(4));
        sub.addView(time, timeParams);
        text.addView(sub);
        // The text block takes weight 1, so the price buttons added after it keep their fixed
        // column width.
        layout.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // {name, value, left detail, right detail}
        return new TextView[]{name, value, plus, time};
    }

    // one price cell of a row, as wide as the header's column
    private ZenUi.Button priceButton(Context context, LinearLayout row) {
        ZenUi.Button button = new ZenUi.Button(context);
        LayoutParams params = new LayoutParams(dp(column), dp(54));
        params.setMarginStart(dp(6));
        row.addView(button, params);
        return button;
    }

    private static String levels(int current, double[] buy, boolean canAfford) {
        // Shows "3 -> 8" when affordable and just "3" otherwise. plan reports a count of 1 even
        // when nothing is affordable, so the arrow would otherwise promise a level that cannot be
        // bought.
        return canAfford ? current + " -> " + (current + (int) buy[0]) : "" + current;
    }

    // the x1/x5/x10/Max strip that decides how a tap buys, four cells with the accent on
    // whichever mode is live
    private LinearLayout buyModeGroup(Context context) {
        LinearLayout strip = new LinearLayout(context);
        android.graphics.drawable.GradientDrawable outline = new android.graphics.drawable.GradientDrawable();
        outline.setCornerRadius(dp(17)); outline.setColor(0xFF7C99D3);
        outline.setStroke(dp(2), 0xFF4D7CE6);
        strip.setBackground(outline);
        strip.setPadding(dp(2), dp(2), dp(2), dp(2));
        List<ZenUi.Text> cells = new ArrayList<>();
        // This local refresh only recolors the strip's cells. Inside the click handler, refresh()
        // with parentheses is this view's full refresh, run so every price reflects the new mode.
        Runnable refresh = () -> {
            for (int m = 0; m < cells.size(); m++) {
                android.graphics.drawable.GradientDrawable fill
                        = new android.graphics.drawable.GradientDrawable();
                fill.setCornerRadius(dp(15));
                // Inactive cells get a transparent fill, so the strip's own background shows
                // through.
                fill.setColor(m == buyMode ? 0xFF4D7CE6 : 0x00000000);
                cells.get(m).setBackground(fill);
            }
        };
        String[] labels = {"x1", "x5", "x10", "Max"};
        for (int m = 0; m < labels.length; m++) {
            ZenUi.Text cell = ZenUi.text(context, 12, 0xFFFFFFFF, 1.3f);
            cell.setText(labels[m]); cell.setGravity(Gravity.CENTER);
            int mode = m;
            onClick(cell, v -> {
                buyMode = mode;
                // Stored under "buyMode4", the key the constructor prefers over the older
                // "buyMode".
                prefs.edit().putInt("buyMode4", buyMode).apply();
                refresh.run(); refresh();
            });
            cells.add(cell);
            // The Max cell is wider than the others to fit its longer label.
            LayoutParams params = new LayoutParams(dp(m == labels.length - 1 ? 44 : 38),
                    LayoutParams.MATCH_PARENT);
            if (m > 0) params.setMarginStart(dp(1));
            strip.addView(cell, params);
        }
        // Colors the cells once before the strip is shown.
        refresh.run();
        return strip;
    }

    /**
     * One ball row: icon, texts, and a value button and a speed button. Their click handlers and
     * the updater all reread the level arrays, so the row stays correct across purchases without a
     * rebuild.
     */
    private void ballRow(Context context, int i) {
        LinearLayout row = ZenUi.row(context);
        list.addView(row);
        row.addView(ZenUi.ballIcon(context, i), new LayoutParams(dp(34), dp(34)));
        TextView[] texts = rowTexts(context, row,
                i == TYPES - 1 ? 0xFFFF80AB : ZenTrack.BALL_COLORS[i]);
        texts[0].setText(BALL_NAMES[i]);

        ZenUi.Button worth = priceButton(context, row);
        ZenUi.Button buttonTime = priceButton(context, row);

        onClick(worth, v -> {
            // While the type is locked, the value button is the unlock button. Unlocking rebuilds
            // the list so the next locked type appears.
            if (!unlocked(i)) {
                if (pay(unlockPrice(i))) {
                    unlockedTypes[i] = true;
                    everUnlocked[i] = true; count(ST_UNLOCKS);
                    track.timers[i] = 0; bought();
                    buildList();
                }
                return;
            }
            // The value track has no cap, so Max can buy up to 5,000 levels in one tap.
            double[] buy = plan(level -> valuePrice(i, level), valueLvl[i], Integer.MAX_VALUE);
            // When the coins don't cover a fixed mode, pay refuses and nothing is bought.
            if (pay(buy[1])) { valueLvl[i] += (int) buy[0]; counters[ST_UPGRADES] += (int) buy[0]; bought(); }
        });

        onClick(buttonTime, v -> {
            if (!unlocked(i)) return;
            // At the speed cap the same button offers a prestige instead of a level.
            if (speedLvl[i] >= MAX_SPEED) { askPrestige(i); return; }
            double[] buy = plan(level -> speedPrice(i, level), speedLvl[i], MAX_SPEED - speedLvl[i]);
            if (pay(buy[1])) {
                speedLvl[i] += (int) buy[0];
                counters[ST_UPGRADES] += (int) buy[0];
                bought();
            }
        });

        rowUpdaters.add(() -> {
            Context c = getContext();
            // The value slot shows prestige stars and medals, such as "2★ 🏅3", or an empty string
            // when there are neither.
            String badges = prestige[i] > 0 ? prestige[i] + "★" : "";
            if (medals[i] > 0) badges += (badges.isEmpty() ? "" : " ") + "🏅" + medals[i];
            texts[1].setText(badges);
            texts[2].setText(fmt(ballValue(i)));
            texts[3].setText(speed(spawnTime(i)));
            if (!unlocked(i)) {
                double price = unlockPrice(i);
                worth.set(fmt(price), c.getString(R.string.zen_unlock),
                        coins >= price ? ZenUi.BLUE : ZenUi.GREY);
                // Locked types hide the speed button with INVISIBLE rather than GONE, so it keeps
                // its space and the columns stay aligned.
                buttonTime.setVisibility(View.INVISIBLE);
                return;
            }
            buttonTime.setVisibility(View.VISIBLE);
            double[] buy = plan(level -> valuePrice(i, level), valueLvl[i], Integer.MAX_VALUE);
            // plan's second entry is the price of the planned levels, or of one level when none is
            // affordable. canBuy picks the color and whether the arrow shows.
            boolean canBuy = coins >= buy[1];
            worth.set(fmt(buy[1]), levels(valueLvl[i], buy, canBuy),
                    canBuy ? ZenUi.BLUE : ZenUi.GREY);
            if (speedLvl[i] >= MAX_SPEED) {
                double price = prestigePrice(i);
                buttonTime.set(fmt(price), c.getString(R.string.zen_prestige),
                        coins >= price ? ZenUi.YELLOW : ZenUi.GREY);
            } else {
                double[] timeBuy = plan(l -> speedPrice(i, l), speedLvl[i], MAX_SPEED - speedLvl[i]);
                boolean canTime = coins >= timeBuy[1];
                buttonTime.set(fmt(timeBuy[1]), levels(speedLvl[i], timeBuy, canTime) + "/" + MAX_SPEED,
                        canTime ? ZenUi.BLUE : ZenUi.GREY);
            }
        });
    }

    private void askPrestige(int i) {
        double price = prestigePrice(i);
        // When the prestige is unaffordable, the tap does nothing and no dialog opens.
        if (coins < price) return;
        confirm(getContext().getString(R.string.zen_prestige_title,
                        getContext().getString(BALL_NAMES[i])),
                getContext().getString(R.string.zen_prestige_confirm, fmt(price)),
                getContext().getString(R.string.zen_prestige), ZenUi.YELLOW, () -> {
                    // changed while the dialog was up: nothing happens
                    if (speedLvl[i] < MAX_SPEED || !pay(prestigePrice(i))) return;
                    // Speed drops back to 0 and its price curve resumes 50 levels further on.
                    // Value levels stay, and the extra prestige multiplies the value by 20.
                    prestige[i]++; count(ST_PRESTIGES); speedLvl[i] = 0;
                    track.timers[i] = 0;
                    bought();
                });
    }

    // the stage's number in place of a ball icon
    private void stageNumber(Context context, LinearLayout row, int number, int color) {
        ZenUi.Text box = ZenUi.text(context, 30, color, 2.2f);
        box.setText(String.valueOf(number));
        box.setGravity(Gravity.CENTER);
        row.addView(box, new LayoutParams(dp(34), LayoutParams.WRAP_CONTENT));
    }

    private void stageRow(Context context, int s) {
        LinearLayout row = ZenUi.row(context);
        list.addView(row);
        // Stages are numbered from 1 on screen.
        stageNumber(context, row, s + 1, 0xFF9EC0FF);
        TextView[] texts = rowTexts(context, row, 0xFFFFFFFF);
        texts[0].setText(STAGE_NAMES[s]);
        ZenUi.Button gatePrice = priceButton(context, row);
        ZenUi.Button obstPrice = priceButton(context, row);

        onClick(gatePrice, v -> {
            double[] buy = plan(l -> gatePrice(s, l), gateLv[s], Integer.MAX_VALUE);
            if (pay(buy[1])) { gateLv[s] += (int) buy[0]; counters[ST_UPGRADES] += (int) buy[0]; bought(); }
        });

        onClick(obstPrice, v -> {
            if (obstLv[s] >= MAX_OBST) return;
            double[] buy = plan(l -> obstaclePrice(s, l), obstLv[s], MAX_OBST - obstLv[s]);
            if (pay(buy[1])) {
                obstLv[s] += (int) buy[0];
                counters[ST_UPGRADES] += (int) buy[0];
                track.build(); bought();    // the obstacles changed size: rebuild the track
            }
        });

        rowUpdaters.add(() -> {
            Context c = getContext();
            // The left detail is the middle gate as a percent (200% at level 0 with no cards), and
            // the right detail is the obstacle size.
            texts[2].setText(pct(gate(s, 1) * 100));
            texts[3].setText(pct(obstacleScale(s) * 100));
            double[] buy = plan(l -> gatePrice(s, l), gateLv[s], Integer.MAX_VALUE);
            boolean canAfford = coins >= buy[1];
            gatePrice.set(fmt(buy[1]), levels(gateLv[s], buy, canAfford),
                    canAfford ? ZenUi.BLUE : ZenUi.GREY);
            if (obstLv[s] >= MAX_OBST) {
                // At 12 of 12 the button shows the max label in grey, and its click returns early.
                obstPrice.set(c.getString(R.string.zen_max_short), MAX_OBST + "/" + MAX_OBST, ZenUi.GREY);
            } else {
                double[] obstBuy = plan(l -> obstaclePrice(s, l), obstLv[s], MAX_OBST - obstLv[s]);
                boolean obstAfford = coins >= obstBuy[1];
                obstPrice.set(fmt(obstBuy[1]), levels(obstLv[s], obstBuy, obstAfford) + "/" + MAX_OBST,
                        obstAfford ? ZenUi.BLUE : ZenUi.GREY);
            }
        });
    }

    private void newStageRow(Context context) {
        LinearLayout row = ZenUi.row(context);
        list.addView(row);
        // The next stage's index equals the number owned, so STAGE_NAMES[s] names the stage for
        // sale.
        int s = stages();
        stageNumber(context, row, s + 1, 0xFF7A7A85);
        TextView[] texts = rowTexts(context, row, 0xFFFFFFFF);
        texts[0].setText(context.getString(STAGE_NAMES[s]));
        ZenUi.Button price = priceButton(context, row);
        // this row has no obstacle button; a spacer keeps the columns aligned
        View spacer = new View(context);
        LayoutParams spacerParams = new LayoutParams(dp(column), dp(54));
        spacerParams.setMarginStart(dp(6));
        row.addView(spacer, spacerParams);

        onClick(price, v -> {
            // Nothing happens when the track is already full or the coins fall short.
            if (stages() >= STAGES || !pay(stagePrice())) return;
            stageCount = stages() + 1;
            count(ST_STAGES);
            // Buying a stage makes stageCount - 1 the highest index reached. The first time an
            // index is reached it pays 5 base gems per index, so reaching the third stage pays 10.
            int reached = stageCount - 1;
            if (reached > bestStage) {
                bestStage = reached;
                long got = addGems(reached * 5.0);
                message(getContext().getString(R.string.zen_stage_gems, got));
            }
            track.build(); bought();
            // Rebuilt so the bought stage becomes a normal row and the purchase row moves on to
            // the next stage.
            buildList();
        });

        rowUpdaters.add(() -> {
            Context c = getContext();
            // The track may have just filled; the row is about to be rebuilt away and is left
            // unchanged.
            if (stages() >= STAGES) return;
            texts[2].setText(c.getString(R.string.zen_new_stage_short));
            // Shows stages() × 5, the same amount as the reached × 5 the click pays. With 2 stages
            // owned it shows "+10💎", and it shows nothing once that stage has been reached before.
            texts[3].setText(stages() > bestStage ? "+" + stages() * 5 + "💎" : "");
            double shown = stagePrice();
            price.set(fmt(shown), c.getString(R.string.zen_buy_short),
                    coins >= shown ? ZenUi.BLUE : ZenUi.GREY);
        });
    }

    private void rebirthPage(Context context) {
        // not a table: centered value lines, then the action button
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL); body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(16), dp(10), dp(16), dp(12));
        list.addView(body);

        ZenUi.Text runLabel = ZenUi.text(context, 18, 0xFFFFFFFF, 1.8f);
        runLabel.setText(R.string.zen_world_value); runLabel.setGravity(Gravity.CENTER);
        body.addView(runLabel);
        TextView runValue = ZenUi.plain(context, 18, ZenUi.GREY_TEXT);
        runValue.setGravity(Gravity.CENTER);
        body.addView(runValue);
        ZenUi.Text zenLabel = ZenUi.text(context, 18, 0xFFFFFFFF, 1.8f);
        zenLabel.setText(R.string.zen_multiplier);
        LayoutParams gap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        gap.topMargin = dp(6);
        body.addView(zenLabel, gap);
        TextView zenValue = ZenUi.plain(context, 18, ZenUi.GREY_TEXT);
        zenValue.setGravity(Gravity.CENTER);
        body.addView(zenValue);
        // why rebirth is unavailable; hidden when it is available
        TextView note = ZenUi.plain(context, 12, 0xFF9A9AA4);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(4), 0, 0);
        body.addView(note);

        ZenUi.Text action = ZenUi.text(context, 22, 0xFFFFFFFF, 2f);
        action.setText(R.string.zen_rebirth); action.setGravity(Gravity.CENTER);
        action.setPadding(dp(20), dp(8), dp(20), dp(8));
        LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(10);
        body.addView(action, actionParams);
        onClick(action, v -> askRebirth());

        rowUpdaters.add(() -> {
            Context c = getContext();
            int steps = rebirthGain();
            runValue.setText(fmt(run));
            // Shows the current multiplier and the one after rebirthing now: 20% with 2 steps and
            // no card bonus shows "120% -> 140%".
            zenValue.setText(pct(100 + rebirthPercent) + " -> "
                    + pct(100 + rebirthPercent + rebirthPercent(steps)));
            // Rebirth is blocked during a challenge as well as below one step, and the note says
            // which applies.
            boolean ready = steps >= 1 && !challengeRunning();
            note.setText(challengeRunning() ? c.getString(R.string.zen_rebirth_in_challenge)
                    : steps >= 1 ? "" : c.getString(R.string.zen_rebirth_need, fmt(REBIRTH_FROM)));
            note.setVisibility(note.getText().length() == 0 ? GONE : VISIBLE);
            android.graphics.drawable.GradientDrawable frame = new android.graphics.drawable.GradientDrawable();
            frame.setCornerRadius(dp(6));
            frame.setColor(ready ? 0xFFA9C4F7 : 0xFF6F6F78);
            action.setBackground(frame);
            // Disabling the action blocks taps, and askRebirth checks the same conditions again
            // anyway.
            action.setEnabled(ready);
        });
    }

    private void askRebirth() {
        int steps = rebirthGain();
        if (steps < 1 || challengeRunning()) return;
        // The confirm text shows the gain and the new total, both rounded to whole percents.
        double gained = rebirthPercent(steps);
        Context c = getContext();
        confirm(c.getString(R.string.zen_rebirth),
                c.getString(R.string.zen_rebirth_confirm,
                        Math.round(gained), Math.round(rebirthPercent + gained)),
                c.getString(R.string.zen_rebirth), ZenUi.BLUE, () -> {
                    // changed while the dialog was up: nothing happens
                    if (rebirthGain() < 1 || challengeRunning()) return;
                    // The gain is recomputed from the current run at confirmation, so coins earned
                    // while the dialog was open count.
                    rebirthPercent += rebirthPercent(rebirthGain()); count(ST_REBIRTHS);
                    newRun();
                    audio.buy();
                });
    }

    // the challenge dialog: running, ready to start, or waiting to open
    private void showChallenge() {
        Context c = getContext();
        Dialog dialog = new Dialog(c);
        LinearLayout box = ZenUi.window(dialog, c.getString(R.string.zen_challenge));

        TextView body = ZenUi.plain(c, 15, 0xFFE0E0E6);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, dp(10), 0, dp(14));
        body.setLineSpacing(dp(2), 1);
        box.addView(body);

        long now = System.currentTimeMillis();
        // One action button whose text and handler depend on the state; it is hidden while the
        // challenge is not yet open.
        ZenUi.Text start = dialogButton(c, box, "", ZenUi.BLUE);
        // While running, the dialog shows the time left, the run, and the gems it would pay now,
        // and the button offers to end early.
        if (challengeRunning()) {
            body.setText(c.getString(R.string.zen_challenge_running,
                    hours(challengeStart + CHALLENGE_MS - now), fmt(run), challengeGems(run))
                    + "\n\n" + c.getString(R.string.zen_challenge_medals));
            start.setText(R.string.zen_challenge_end);
            // The dialog closes before the confirm opens, and ending early goes through the same
            // endChallenge as the timeout.
            onClick(start, v -> { dialog.dismiss();
                confirm(c.getString(R.string.zen_challenge_end),
                        c.getString(R.string.zen_challenge_end_confirm, fmt(run), challengeGems(run)),
                        c.getString(R.string.zen_challenge_end), ZenUi.BLUE, this::endChallenge); });
        } else if (now >= challengeOpens()) {
            // Open but maybe not allowed: below one rebirth step the text shows the run against
            // the 1e9 needed and the button turns grey, but its handler still checks again on tap.
            boolean ready = challengeAllowed();
            String summary = ready ? c.getString(R.string.zen_challenge_ready)
                    : c.getString(R.string.zen_challenge_need, fmt(run), fmt(REBIRTH_FROM));
            if (ready) summary += "\n\n" + c.getString(R.string.zen_challenge_bonus,
                    Math.round(rebirthPercent(rebirthGain())));
            body.setText(summary + "\n\n" + c.getString(R.string.zen_challenge_medals));
            start.setText(R.string.zen_challenge_start);
            setButtonColors(start, ready ? ZenUi.BLUE : ZenUi.GREY);
            onClick(start, v -> { if (challengeAllowed() && !challengeRunning()) {
                dialog.dismiss();
                confirm(c.getString(R.string.zen_challenge), c.getString(R.string.zen_challenge_confirm),
                        c.getString(R.string.zen_challenge_start), ZenUi.BLUE, this::startChallenge); } });
        } else {
            // Not yet open: only a countdown is shown, with no action.
            body.setText(c.getString(R.string.zen_challenge_wait, hours(challengeOpens() - now)));
            start.setVisibility(GONE);
        }
        dialogButton(c, box, c.getString(R.string.zen_close), ZenUi.GREY)
                .setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // starting a challenge is a rebirth that also starts the clock
    private void startChallenge() {
        // Rebirths exactly like askRebirth, then stamps challengeStart, which also marks the
        // challenge as running.
        if (challengeRunning() || !challengeAllowed()) return;
        rebirthPercent += rebirthPercent(rebirthGain()); count(ST_REBIRTHS);
        newRun();
        challengeStart = System.currentTimeMillis();
        // Saved again after challengeStart is set, because newRun saved before it.
        save(); audio.buy(); refresh();
    }

    // ending early or at the timeout pays the same gems and medals
    private void endChallenge() {
        if (!challengeRunning()) return;
        // Gems are granted only for a run of at least one step. Medals are one per ten gems
        // actually received, so the card gem factor raises medals too: 25 gems give 2 medals.
        long got = challengeGems(run) > 0 ? addGems(challengeGems(run)) : 0;
        // The next challenge opens 13 hours after this one started, whether it ran out or was
        // ended early.
        challengeNext = challengeStart + CHALLENGE_EVERY; challengeStart = 0;
        count(ST_CHALLENGES);
        String medalNote = giveMedals((int) (got / 10));
        save(); refresh();
        if (tab != TAB_NONE) buildList();   // the medals show in the ball rows
        String message = getContext().getString(R.string.zen_challenge_done, got);
        message(medalNote != null ? message + "\n" + medalNote : message);
    }

    // one medal per ten gems won, each to a random ball type ever unlocked (the first
    // type always counts)
    private String giveMedals(int count) {
        if (count <= 0) return null;
        java.util.List<Integer> eligible = new java.util.ArrayList<>();
        // eligible always holds type 0, so random.nextInt never gets a zero bound.
        for (int i = 0; i < TYPES; i++) if (i == 0 || everUnlocked[i]) eligible.add(i);
        int[] hit = new int[TYPES];
        // Each medal picks a type independently, so one type can get several.
        for (int m = 0; m < count; m++) hit[eligible.get(random.nextInt(eligible.size()))]++;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < TYPES; i++) if (hit[i] > 0) {
            medals[i] += hit[i];
            if (names.length() > 0) names.append(", ");
            names.append(getContext().getString(BALL_NAMES[i]));
            // A type that got several medals shows as "Name ×2".
            if (hit[i] > 1) names.append(" ×").append(hit[i]);
        }
        counters[ST_MEDALS] += count;
        return getContext().getString(R.string.zen_medals_got, count, names.toString());
    }

    // a fresh run after a rebirth or a challenge start; bests, gems, cards and medals stay
    private void newRun() {
        // secondStart 0 makes the next tick open a fresh rate window.
        coins = 0; run = 0; rate = 0; earnedThisSecond = 0; secondStart = 0;
        resetRun();
        // Runs after resetRun, so the rebuilt track sees one stage and zero obstacle levels with
        // no balls left.
        track.clearBalls(); track.build(); track.toTop();
        // buildList redraws the open page with the reset levels.
        save(); buildList();
    }

    // clears the run's levels, unlocks and stages
    private void resetRun() {
        // Prestige counts reset too, so the value and spawn-time gains from prestige are lost.
        // Medals, everUnlocked, cards and rebirthPercent are untouched.
        Arrays.fill(valueLvl, 0); Arrays.fill(speedLvl, 0); Arrays.fill(prestige, 0);
        Arrays.fill(unlockedTypes, false);
        // stageCount goes back to 1 but bestStage stays, so stage gem bonuses are not paid again
        // in later runs.
        Arrays.fill(gateLv, 0); Arrays.fill(obstLv, 0); stageCount = 1;
    }

    // --- settings --------------------------------------------------------

    private void showSettings() {
        Context c = getContext();
        Dialog dialog = new Dialog(c);
        LinearLayout box = ZenUi.window(dialog, c.getString(R.string.zen_settings));

        switchRow(c, box, R.string.zen_music, audio.music(), audio::setMusic);
        switchRow(c, box, R.string.zen_sounds, audio.sounds(), audio::setSounds);
        // expo is static, so the change reaches every fmt call, including those made through num
        // and many.
        switchRow(c, box, R.string.zen_expo, expo, on -> {
            expo = on;
            prefs.edit().putBoolean("expo", expo).apply(); refresh(); });

        // the ball limit: a switch, and chevrons that step the cap while it is on
        LinearLayout limitBox = new LinearLayout(c);
        ZenUi.Text cap = ZenUi.text(c, 30, 0xFFFFFFFF, 2.2f);
        // limitBox already exists when this switch is added, so the handler can dim it; the box
        // itself is added below the switch row.
        switchRow(c, box, R.string.zen_limit, limitOn, on -> {
            limitOn = on;
            prefs.edit().putBoolean("limitOn", limitOn).apply();
            limitBox.setAlpha(on ? 1f : 0.4f);          // dimmed while off
        });
        limitBox.setOrientation(VERTICAL);
        limitBox.setGravity(Gravity.CENTER_HORIZONTAL);
        limitBox.setAlpha(limitOn ? 1f : 0.4f);
        cap.setText(String.valueOf(ballLimit));
        cap.setGravity(Gravity.CENTER);
        limitBox.addView(cap);
        LinearLayout stepper = new LinearLayout(c);
        stepper.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout lower = ZenUi.chevronButton(c, R.drawable.ic_chevron_down, R.string.zen_less);
        FrameLayout raise = ZenUi.chevronButton(c, R.drawable.ic_chevron_up, R.string.zen_more);
        stepper.addView(lower, new LayoutParams(dp(60), dp(56)));
        LayoutParams raiseParams = new LayoutParams(dp(60), dp(56));
        raiseParams.setMarginStart(dp(12));
        stepper.addView(raise, raiseParams);
        limitBox.addView(stepper);
        box.addView(limitBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        onClick(lower, v -> {
            if (!limitOn) return;   // limit off: the chevrons do nothing
            // Each step is 50, never below 50. The new limit is saved at once and shown in the cap
            // text.
            ballLimit = Math.max(MIN_BALL_LIMIT, ballLimit - BALL_LIMIT_STEP);
            prefs.edit().putInt("ballLimit", ballLimit).apply(); cap.setText(String.valueOf(ballLimit)); });
        onClick(raise, v -> {
            if (!limitOn) return;
            ballLimit = Math.min(MAX_BALL_LIMIT, ballLimit + BALL_LIMIT_STEP);
            prefs.edit().putInt("ballLimit", ballLimit).apply(); cap.setText(String.valueOf(ballLimit)); });

        ZenUi.Text statsTitle = ZenUi.text(c, 24, 0xFFFFFFFF, 2.2f);
        statsTitle.setText(R.string.zen_stats); statsTitle.setGravity(Gravity.CENTER);
        LayoutParams headParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        headParams.setMargins(0, dp(10), 0, dp(6));
        box.addView(statsTitle, headParams);
        // statistics adds its rows to the same box and ties their updates to this dialog.
        statistics(c, box, dialog);
        TextView credit = ZenUi.plain(c, 10, 0xFF77777F);
        credit.setText(R.string.zen_music_credit);
        credit.setTypeface(android.graphics.Typeface.DEFAULT);
        credit.setGravity(Gravity.CENTER);
        credit.setPadding(0, dp(12), 0, 0);
        box.addView(credit);
        dialog.show();
    }

    // a labelled switch for the settings, one shape for music, sounds, notation and limit
    private interface Toggle { void set(boolean on); }
    private void switchRow(Context c, LinearLayout box, int label, boolean on, Toggle change) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(6), 0, dp(6));
        ZenUi.Text text = ZenUi.text(c, 17, 0xFFFFFFFF, 1.6f);
        text.setText(label); row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        com.google.android.material.materialswitch.MaterialSwitch toggle = ZenUi.toggle(c);
        toggle.setChecked(on);
        // The click sound plays after the change. switchRow doesn't use onClick, because the
        // switch fires its own checked listener.
        toggle.setOnCheckedChangeListener((b, state) -> { change.set(state); audio.click(); });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT); params.setMarginEnd(dp(8));
        row.addView(toggle, params);
        // Tapping anywhere on the row flips the switch, which in turn fires the checked listener.
        row.setOnClickListener(v -> toggle.toggle());
        box.addView(row);
    }

    // live numbers under settings: timers plus everything counted above
    private interface Value { String get(); }
    private void statistics(Context c, LinearLayout box, Dialog dialog) {
        List<Runnable> live = new ArrayList<>();

        statHeader(c, box, R.string.zen_stats_timers);
        statRow(c, box, live, R.string.zen_stat_daily_in,
                () -> hours(nextMidnight() - System.currentTimeMillis()));
        // The label is chosen when the dialog is built; only the value updates live.
        statRow(c, box, live, challengeRunning() ? R.string.zen_stat_challenge_left
                : R.string.zen_stat_challenge_in, () -> {
                    long now = System.currentTimeMillis();
                    if (challengeRunning()) return hours(challengeStart + CHALLENGE_MS - now);
                    if (now >= challengeOpens()) return c.getString(R.string.zen_stat_challenge_open);
                    return hours(challengeOpens() - now);
                });

        statHeader(c, box, R.string.zen_stats_now);
        statRow(c, box, live, R.string.zen_stat_run, () -> fmt(run));
        statRow(c, box, live, R.string.zen_stat_rate,
                () -> c.getString(R.string.zen_rate_short, fmt(rate)));
        // The passive row exists only if the passive effect is active when the dialog is built.
        if (fx.passive > 0) statRow(c, box, live, R.string.zen_stat_passive,
                () -> c.getString(R.string.zen_rate_short, fmt(passiveRate())));
        statRow(c, box, live, R.string.zen_stat_rebirth,
                () -> "+" + trim(rebirthPercent) + "%");
        statRow(c, box, live, R.string.zen_stat_value_x,
                () -> "x" + num(fx.value));
        statRow(c, box, live, R.string.zen_stat_vip,
                () -> trim(vipChance()) + "%");
        statRow(c, box, live, R.string.zen_stat_vip_x,
                () -> trim(vipMultiplier()) + "x");
        statRow(c, box, live, R.string.zen_stat_multi,
                () -> trim(fx.multi * 100) + "%");
        statRow(c, box, live, R.string.zen_stat_gem_chance,
                () -> trim(gemChance()) + "%");
        statRow(c, box, live, R.string.zen_stat_lucky,
                () -> trim(fx.luckyChance) + "%");
        statRow(c, box, live, R.string.zen_stat_balls_now,
                () -> String.valueOf(track.ballCount()));
        statRow(c, box, live, R.string.zen_stat_limit,
                () -> limitOn ? String.valueOf(ballLimit) : c.getString(R.string.zen_stat_off));
        statRow(c, box, live, R.string.zen_stat_kinds, () -> {
            int have = 0, ever = 0;
            for (int i = 0; i < TYPES; i++) { if (unlocked(i)) have++; if (i == 0 || everUnlocked[i]) ever++; }
            return have + " / " + ever;
        });
        statRow(c, box, live, R.string.zen_stat_stages,
                () -> stages() + " / " + Math.max(stages(), bestStage + 1));
        statRow(c, box, live, R.string.zen_stat_medals_now, () -> {
            int sum = 0; for (int n : medals) sum += n; return String.valueOf(sum); });
        statRow(c, box, live, R.string.zen_stat_cards_owned, () -> {
            int kinds = 0, copies = 0;
            for (int n : cards) { if (n > 0) kinds++; copies += n; }
            // Owned kinds out of the 33 cards, then the total number of copies.
            return kinds + "/33 / " + copies; });
        statRow(c, box, live, R.string.zen_stat_slots, () -> String.valueOf(slots));
        // Rolls left until the next pity roll: with 48 rolls done it shows 2.
        statRow(c, box, live, R.string.zen_stat_pity,
                () -> String.valueOf(ZenCards.PITY_EVERY - rolls));

        statHeader(c, box, R.string.zen_stats_all);
        statRow(c, box, live, R.string.zen_stat_total, () -> fmt(total));
        statRow(c, box, live, R.string.zen_stat_best, () -> fmt(bestRun));
        statRow(c, box, live, R.string.zen_stat_time, () -> hours(playMs));
        statRow(c, box, live, R.string.zen_stat_spawned, () -> many(counters[ST_SPAWNED]));
        statRow(c, box, live, R.string.zen_stat_vip_spawned, () -> many(counters[ST_VIP]));
        statRow(c, box, live, R.string.zen_stat_gem_spawned, () -> many(counters[ST_GEM]));
        statRow(c, box, live, R.string.zen_stat_lucky_spawned, () -> many(counters[ST_LUCKY]));
        statRow(c, box, live, R.string.zen_stat_gates, () -> many(counters[ST_GATES]));
        statRow(c, box, live, R.string.zen_stat_popped, () -> many(counters[ST_POPPED]));
        statRow(c, box, live, R.string.zen_stat_merged, () -> many(counters[ST_MERGED]));
        statRow(c, box, live, R.string.zen_stat_tap_money, () -> fmt(tapMoney));
        statRow(c, box, live, R.string.zen_stat_passive_money, () -> fmt(passiveMoney));
        statRow(c, box, live, R.string.zen_stat_offline_money, () -> fmt(offlineMoney));
        statRow(c, box, live, R.string.zen_stat_gems_got, () -> many(counters[ST_GEMS_GOT]));
        statRow(c, box, live, R.string.zen_stat_gems_spent, () -> many(counters[ST_GEMS_SPENT]));
        statRow(c, box, live, R.string.zen_stat_cards, () -> many(cardsBought));
        statRow(c, box, live, R.string.zen_stat_upgrades, () -> many(counters[ST_UPGRADES]));
        statRow(c, box, live, R.string.zen_stat_unlocks, () -> many(counters[ST_UNLOCKS]));
        statRow(c, box, live, R.string.zen_stat_stages_bought, () -> many(counters[ST_STAGES]));
        statRow(c, box, live, R.string.zen_stat_prestiges, () -> many(counters[ST_PRESTIGES]));
        statRow(c, box, live, R.string.zen_stat_rebirths, () -> many(counters[ST_REBIRTHS]));
        statRow(c, box, live, R.string.zen_stat_challenges, () -> many(counters[ST_CHALLENGES]));
        statRow(c, box, live, R.string.zen_stat_medals, () -> many(counters[ST_MEDALS]));
        statRow(c, box, live, R.string.zen_stat_daily_count, () -> many(counters[ST_DAILY]));

        // the values refresh once a second while the dialog shows
        Runnable[] tickLive = new Runnable[1];
        // Stops rescheduling once the dialog is no longer showing, so the update loop ends with
        // the dialog.
        tickLive[0] = () -> { if (!dialog.isShowing()) return;
            for (Runnable row : live) row.run();
            box.postDelayed(tickLive[0], 1000); };
        // Fills the values once before the dialog appears; the once-a-second loop starts only when
        // the dialog is shown.
        for (Runnable row : live) row.run();
        dialog.setOnShowListener(d -> box.postDelayed(tickLive[0], 1000));
    }

    // below a million: the full number, digit groups split by thin spaces
    private static String many(long value) {
        // ROOT grouping commas are replaced by thin spaces, so 123456 prints as "123 456" with a
        // thin space. A million and above goes to fmt.
        return value < 1_000_000
                ? String.format(java.util.Locale.ROOT, "%,d", value).replace(',', '\u2009')
                : fmt(value);
    }

    private static String trim(double value) {
        // Whole values print without decimals; others print with two decimals, trailing zeros and
        // a dangling point removed. So 3.0 gives "3", 2.5 gives "2.5", 1.25 gives "1.25" and
        // 11.000000000000002 gives "11".
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.format(java.util.Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
    }

    private static long nextMidnight() {
        java.util.Calendar next = java.util.Calendar.getInstance();
        // The next local midnight, the same boundary at which today() changes and daily gems
        // become due again.
        next.add(java.util.Calendar.DAY_OF_YEAR, 1);
        next.set(java.util.Calendar.HOUR_OF_DAY, 0);
        next.set(java.util.Calendar.MINUTE, 0);
        next.set(java.util.Calendar.SECOND, 0);
        next.set(java.util.Calendar.MILLISECOND, 0);
        return next.getTimeInMillis();
    }

    // section labels, rows with the number pushed to the right edge
    private void statHeader(Context c, LinearLayout box, int text) {
        ZenUi.Text label = ZenUi.text(c, 16, 0xFF9EC0FF, 1.2f);
        label.setText(text);
        label.setPadding(0, dp(10), 0, dp(2));
        box.addView(label);
    }

    private void statRow(Context c, LinearLayout box, List<Runnable> live, int name, Value value) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(3), 0, dp(3));
        TextView label = ZenUi.plain(c, 13, 0xFF9C9CA6);
        label.setText(name);
        // long labels wrap rather than widen the column; values keep their right edge
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView number = ZenUi.plain(c, 13, 0xFFD2D2D8);
        number.setGravity(Gravity.END);
        LayoutParams numberParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        numberParams.setMarginStart(dp(8));
        row.addView(number, numberParams);
        box.addView(row);
        // Each row registers its own updater in live, and the value stays blank until the first
        // run.
        live.add(() -> number.setText(value.get()));
    }

    // --- dialogs ---------------------------------------------------------

    // a confirmation with an action button and cancel, in the game's own dialog shape
    private void confirm(String title, String body, String okText, int ok[], Runnable onSure) {
        Context c = getContext();
        Dialog dialog = new Dialog(c);
        LinearLayout box = ZenUi.window(dialog, title);
        TextView message = ZenUi.plain(c, 15, 0xFFE0E0E6);
        message.setText(body); message.setTypeface(android.graphics.Typeface.DEFAULT);
        message.setGravity(Gravity.CENTER); message.setLineSpacing(dp(2), 1);
        message.setPadding(0, dp(10), 0, dp(14)); box.addView(message);
        // The dialog is dismissed before onSure runs, so an action that opens another dialog or
        // rebuilds the screen starts from a clean state.
        onClick(dialogButton(c, box, okText, ok), v -> { dialog.dismiss(); onSure.run(); });
        dialogButton(c, box, c.getString(android.R.string.cancel), ZenUi.GREY)
                .setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // a full-width text button with a two-color gradient
    private ZenUi.Text dialogButton(Context c, LinearLayout box, String value, int[] colors) {
        ZenUi.Text button = ZenUi.text(c, 19, 0xFFFFFFFF, 1.8f);
        button.setText(value);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        // colors holds the gradient's top and bottom colors, so it needs two entries.
        setButtonColors(button, colors);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        box.addView(button, params);
        return button;
    }

    /**
     * Only the first two entries of colors are read, painted top to bottom.
     */
    private void setButtonColors(View button, int[] colors) {
        android.graphics.drawable.GradientDrawable frame = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{colors[0], colors[1]});
        frame.setCornerRadius(dp(8)); button.setBackground(frame);
    }

    // a colored title band on the cards page; the top one also shows the gems
    private void band(Context c, String label, boolean showGems) {
        LinearLayout band = new LinearLayout(c);
        band.setGravity(Gravity.CENTER_VERTICAL);
        // The flag picks the band color, left-aligns the label and adds a live gem count.
        band.setBackgroundColor(showGems ? ZenUi.BROWN : 0xFFA85C37);
        band.setPadding(dp(14), dp(6), dp(14), dp(6));
        ZenUi.Text text = ZenUi.text(c, 28, 0xFFFFFFFF, 2.4f);
        text.setText(label); text.setGravity(showGems ? Gravity.START : Gravity.CENTER);
        band.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (showGems) {
            ZenUi.Text gemsLabel = ZenUi.text(c, 24, 0xFFFFFFFF, 2.2f);
            band.addView(gemsLabel);
            // The gem count redraws through rowUpdaters like every row, so it follows each
            // refresh.
            rowUpdaters.add(() -> gemsLabel.setText(gems + "💎"));
        }
        cardsBox.addView(band);
    }

    // the cards page: buy buttons, equipped slots, inventory
    private void cardsPage(Context c) {
        // The page is rebuilt from nothing on every buildList.
        cardsBox.removeAllViews();
        band(c, c.getString(R.string.zen_cards_title), true);

        // buy 1, 5 or 10 cards at 10 gems each
        LinearLayout buys = new LinearLayout(c);
        buys.setPadding(dp(6), dp(8), dp(6), dp(2));
        int[] counts = {1, 5, 10};
        for (int k = 0; k < 3; k++) {
            int count = counts[k];
            ZenUi.Button button = new ZenUi.Button(c);
            button.top.setTextSize(15); button.bottom.setTextSize(13);
            // Each button rolls its own count, and roll refuses if gems are short.
            onClick(button, v -> roll(count));
            LayoutParams params = new LayoutParams(0, dp(58), 1f);
            params.setMargins(dp(4), 0, dp(4), 0);
            buys.addView(button, params);
            // Gold when the gems cover 10 per card, so the five-card button needs 50 gems.
            rowUpdaters.add(() -> button.set(
                    getContext().getString(R.string.zen_cards_buy, count), count * 10 + "💎",
                    gems >= (long) count * ZenCards.ROLL_COST ? ZenUi.GOLD : ZenUi.GREY));
        }
        cardsBox.addView(buys);
        TextView pity = ZenUi.plain(c, 11, 0xFF9C9CA6);
        pity.setGravity(Gravity.CENTER); pity.setPadding(dp(8), dp(4), dp(8), dp(6));
        cardsBox.addView(pity);
        rowUpdaters.add(() -> pity.setText(getContext().getString(R.string.zen_cards_pity,
                ZenCards.PITY_EVERY - rolls) + " · " + getContext().getString(R.string.zen_cards_odds_short)));

        // the equipped slots in a horizontal strip, followed by the next slot to buy
        HorizontalScrollView strip = new HorizontalScrollView(c);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(c);
        row.setPadding(dp(6), dp(2), dp(6), dp(10));
        strip.addView(row);
        // Fits three slot cells across the screen: width minus 12 dp, split in three, less 8 dp
        // for margins. The height is 1.4 times the width.
        int width = (getResources().getDisplayMetrics().widthPixels - dp(12)) / 3 - dp(8);
        for (int k = 0; k < slots; k++) {
            // Slots beyond the equipped cards show empty, and tapping one only shows a hint.
            final View cell = k < equipped.size() ? tile(c, equipped.get(k))
                    : emptySlot(c, false, 0);
            if (k < equipped.size()) { int index = equipped.get(k);
                onClick(cell, v -> showCard(index)); }
            else onClick(cell, v -> message(getContext().getString(R.string.zen_cards_equip_hint)));
            LayoutParams params = new LayoutParams(width, (int) (width * 1.4f));
            params.setMargins(dp(4), 0, dp(4), 0); row.addView(cell, params);
        }
        // The last cell buys the next slot, priced as slot number slots + 1.
        View extra = emptySlot(c, true, slotPrice(slots + 1));
        onClick(extra, v -> {
            int price = slotPrice(slots + 1);
            if (gems < price) { message(getContext().getString(R.string.zen_cards_no_gems));
                return; }
            // Gems are paid and the slot count goes up. Rebuilding the page shows the new empty
            // slot and the next price.
            gems -= price; counters[ST_GEMS_SPENT] += price; slots++;
            save(); buildList();
        });
        LayoutParams extraParams = new LayoutParams(width, (int) (width * 1.4f));
        extraParams.setMargins(dp(4), 0, dp(4), 0);
        row.addView(extra, extraParams);
        cardsBox.addView(strip);

        band(c, c.getString(R.string.zen_inventory), false);
        // owned cards that are not equipped, rarest first, three to a row
        List<Integer> owned = new ArrayList<>();
        // Sorted by rarity from 3 down to 0, then by card index within a rarity, so the rarest
        // cards lead. Equipped cards are left out because they show in the strip.
        for (int rarity = ZenCards.LEGENDARY; rarity >= 0; rarity--)
            for (int i = 0; i < ZenCards.COUNT; i++)
                if (ZenCards.RARITY[i] == rarity && cards[i] > 0
                        && !equipped.contains(i)) owned.add(i);
        if (owned.isEmpty()) {
            TextView none = ZenUi.plain(c, 14, 0xFF9C9CA6);
            none.setText(R.string.zen_cards_none); none.setGravity(Gravity.CENTER);
            none.setPadding(dp(8), dp(18), dp(8), dp(18));
            cardsBox.addView(none);
        }
        LinearLayout items = null;
        for (int k = 0; k < owned.size(); k++) {
            if (k % 3 == 0) { items = new LinearLayout(c);
                items.setPadding(dp(6), dp(8), dp(6), 0); cardsBox.addView(items); }
            int card = owned.get(k); ZenCards.Tile tile = tile(c, card);
            onClick(tile, v -> showCard(card));
            LayoutParams params = new LayoutParams(0, (int) (width * 1.4f), 1f);
            params.setMargins(dp(4), 0, dp(4), 0); items.addView(tile, params);
        }
        // With 4 owned cards fill is 1 and the loop adds two blank cells; a multiple of three adds
        // none. items is set whenever fill is nonzero, because owned is then non-empty.
        int fill = owned.size() % 3;
        while (fill != 0 && fill < 3) {          // keep the last row's cells their size
            LayoutParams params = new LayoutParams(0, 1, 1f);
            params.setMargins(dp(4), 0, dp(4), 0); items.addView(new View(c), params); fill++;
        }
        View bottomSpace = new View(c);
        cardsBox.addView(bottomSpace, new LayoutParams(1, dp(16)));
    }

    // a slot to buy (lock and price), or an owned empty slot drawn dashed
    private View emptySlot(Context c, boolean buy, int price) {
        FrameLayout cell = new FrameLayout(c);
        android.graphics.drawable.GradientDrawable frame
                = new android.graphics.drawable.GradientDrawable();
        frame.setCornerRadius(dp(4)); frame.setColor(0xFF15151B);
        // The stroke is dashed, with 3 dp dashes and 5 dp gaps.
        if (!buy) frame.setStroke(dp(3), 0xFFE0E0E6, dp(3), dp(5));   // the dash
        cell.setBackground(frame);
        if (buy) {
            LinearLayout inside = new LinearLayout(c);
            inside.setOrientation(VERTICAL); inside.setGravity(Gravity.CENTER);
            ImageView lock = new ImageView(c); lock.setImageResource(R.drawable.ic_lock);
            lock.setImageTintList(android.content.res.ColorStateList.valueOf(0xFF6E6E78));
            inside.addView(lock, new LayoutParams(dp(44), dp(44)));
            ZenUi.Text prices = ZenUi.text(c, 22, 0xFFFFFFFF, 2f);
            prices.setText(price + "💎"); inside.addView(prices);
            cell.addView(inside, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            cell.setContentDescription(c.getString(R.string.zen_cards_buy_slot, price));
        } else {
            ZenUi.Text plus = ZenUi.text(c, 56, 0xFFE0E0E6, 0);
            plus.setText("+"); plus.setGravity(Gravity.CENTER);
            cell.addView(plus, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            cell.setContentDescription(c.getString(R.string.zen_cards_empty_slot));
        }
        return cell;
    }

    // one tile per card everywhere; the name on it, the level below
    private ZenCards.Tile tile(Context c, int card) {
        ZenCards.Tile tile = new ZenCards.Tile(c, card);
        // The level comes from ZenCards.level for the number of copies owned.
        tile.setTexts(c.getString(ZenCards.NAME[card]), c.getString(
                R.string.zen_card_level_long, ZenCards.level(card, cards[card])));
        return tile;
    }

    private void showCard(int card) {
        Context c = getContext();
        int level = ZenCards.level(card, cards[card]);
        Dialog dialog = new Dialog(c);
        LinearLayout box = ZenUi.window(dialog, c.getString(ZenCards.NAME[card]));
        ZenCards.Tile tile = tile(c, card);
        LayoutParams tileParams = new LayoutParams(dp(130), dp(182));
        tileParams.gravity = Gravity.CENTER_HORIZONTAL;
        tileParams.setMargins(0, dp(10), 0, dp(8)); box.addView(tile, tileParams);
        StringBuilder text = new StringBuilder(c.getString(
                        ZenCards.RARITY_NAME[ZenCards.RARITY[card]]))
                .append(" · ").append(c.getString(R.string.zen_card_level, level))
                .append("\n\n").append(c.getString(R.string.zen_card_now,
                        ZenCards.describe(c, card, level)));
        // A negative count from nextCopies means there is no further level, and the max text is
        // shown instead.
        int copiesNeeded = ZenCards.nextCopies(card, cards[card]);
        if (copiesNeeded >= 0) text.append("\n\n").append(c.getString(R.string.zen_card_next,
                level + 1, ZenCards.describe(c, card, level + 1))).append('\n')
                .append(c.getString(R.string.zen_card_copies,
                        cards[card] - 1, copiesNeeded));
        else text.append("\n\n").append(c.getString(R.string.zen_card_max));
        TextView description = ZenUi.plain(c, 14, 0xFFE0E0E6);
        description.setTypeface(android.graphics.Typeface.DEFAULT);
        description.setText(text); description.setGravity(Gravity.CENTER);
        description.setLineSpacing(dp(2), 1); box.addView(description);
        // equipping is the card's one action; copies raise its level on their own
        ZenUi.Text equip = dialogButton(c, box, c.getString(equipped.contains(card)
                ? R.string.zen_card_unequip : R.string.zen_card_equip), ZenUi.BLUE);
        onClick(equip, v -> {
            // remove(Integer.valueOf(card)) removes the card by value; remove(card) with a plain
            // int would remove by position.
            if (equipped.contains(card)) equipped.remove(Integer.valueOf(card));
            else if (equipped.size() >= slots)
                { message(c.getString(R.string.zen_cards_slots_full)); return; }
            else equipped.add(card);
            // After a change the effects, track and page are rebuilt. A full-slot refusal returns
            // before this and leaves the dialog open.
            dialog.dismiss(); cardsChanged(); buildList();
        });
        dialogButton(c, box, c.getString(R.string.zen_close), ZenUi.GREY)
                .setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // buy cards at 10 gems each; every 50th roll is a pity roll
    private void roll(int count) {
        // Gems are checked for the whole batch, and nothing is bought when they fall short.
        long cost = (long) ZenCards.ROLL_COST * count;
        if (gems < cost) { message(getContext().getString(R.string.zen_cards_no_gems));
            return; }
        gems -= cost; counters[ST_GEMS_SPENT] += cost; cardsBought += count;
        int[] got = new int[count]; boolean[] fresh = new boolean[count];
        boolean[] luck = new boolean[count];
        for (int k = 0; k < count; k++) {
            // Pity counting spans purchases. With 48 rolls done, a five-card buy counts 49, then
            // 50 (a pity roll that resets to 0), then 1, 2 and 3.
            rolls++; luck[k] = rolls >= ZenCards.PITY_EVERY; if (luck[k]) rolls = 0;
            int rarity = ZenCards.rollRarity(random, luck[k]);
            int card = ZenCards.rollCard(random, rarity);
            // fresh marks the first copy of a card, checked before the count goes up.
            fresh[k] = cards[card] == 0; cards[card]++; got[k] = card;
        }
        audio.buy();
        // cardsChanged saves, so the spent gems and new cards are stored.
        cardsChanged(); buildList();
        showRolled(got, fresh, luck);
    }

    // a single card shows large, several in rows of three
    private void showRolled(int[] dealt, boolean[] fresh, boolean[] luck) {
        Context c = getContext();
        Dialog dialog = new Dialog(c);
        LinearLayout box = ZenUi.window(dialog, c.getString(R.string.zen_roll_title));
        // A single card shows large; several go three to a row.
        int perRow = dealt.length == 1 ? 1 : 3; LinearLayout row = null;
        for (int k = 0; k < dealt.length; k++) {
            if (k % perRow == 0) { row = new LinearLayout(c);
                row.setGravity(Gravity.CENTER); row.setPadding(0, dp(8), 0, 0);
                box.addView(row); }
            ZenCards.Tile tile = new ZenCards.Tile(c, dealt[k]);
            tile.setTexts(c.getString(ZenCards.NAME[dealt[k]]), c.getString(
                    fresh[k] ? R.string.zen_roll_new : R.string.zen_roll_copy) + (luck[k] ? " ★" : ""));
            LayoutParams params = perRow == 1
                    ? new LayoutParams(dp(130), dp(182))
                    : new LayoutParams(0, dp(126), 1f);
            params.setMargins(dp(3), 0, dp(3), 0); row.addView(tile, params);
        }
        // an incomplete last row keeps the tile size: pad it with empty cells
        if (row != null && perRow == 3)
            for (int k = dealt.length % 3; k != 0 && k < 3; k++)
                row.addView(new View(c), new LayoutParams(0, 1, 1f));
        dialogButton(c, box, c.getString(android.R.string.ok), ZenUi.BLUE)
                .setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // updates the top strip, the challenge button and every visible row
    private void refresh() {
        Context c = getContext();
        coinsText.setText(fmt(coins));
        double passive = passiveRate();
        // The same text goes to both passive views, and placePassive then decides which one shows.
        String passiveLine = passive > 0 ? "+" + c.getString(R.string.zen_rate_short, fmt(passive)) : "";
        passiveText.setText(passiveLine);
        passiveBelow.setText(passiveLine);
        placePassive();
        rateText.setText(c.getString(R.string.zen_rate_short, fmt(rate)));
        gemsText.setText(gems + "💎");

        long now = System.currentTimeMillis();
        // The challenge column, button and label, shows only while a challenge runs or one can
        // start. While waiting for the opening it stays hidden.
        boolean showChallenge = challengeRunning() || challengeAllowed();
        ((android.view.View) challengeButton.getParent()).setVisibility(
                showChallenge ? VISIBLE : GONE);
        // the label shows the time left while a challenge runs
        challengeLabel.setText(challengeRunning()
                ? hours(challengeStart + CHALLENGE_MS - now) : c.getString(R.string.zen_challenge));

        // rowUpdaters covers only the open page.
        for (Runnable row : rowUpdaters) row.run();
        if (host != null) host.onScore(0);
    }

    // even stages a warm gate, odd a cool one
    static int gateColor(int stage) {
        if (stage % 2 == 0) return 0xFFD9534A;   // red
        return 0xFF3FC1C9;                   // cyan
    }

    // --- persistence -----------------------------------------------------

    private final int[] valueLvl = new int[TYPES];
    /**
     * speedLvl runs from 0 to 50 and prestige counts prestiges. valueLvl, just above, has no cap.
     */
    private final int[] speedLvl = new int[TYPES];
    private final int[] prestige = new int[TYPES];
    private final int gateLv[] = new int[STAGES], obstLv[] = new int[STAGES];
    /**
     * bestStage is the highest stage index ever reached (0 with only the first stage) and survives
     * rebirths. challengeNext is the wall-clock time the next challenge opens before card hours;
     * at zero the first one is open at once.
     */
    private int stageCount = 1, bestStage; private long challengeNext, challengeStart;
    /**
     * coins are spendable, while total is lifetime earnings and spending never lowers it.
     * rebirthPercent is the summed rebirth bonus in percent.
     */
    private double coins, total;   private double rebirthPercent;
    /**
     * gemDay holds today()'s number for the day daily gems were last paid. cards holds the copies
     * owned of each of the 33 cards.
     */
    private long gems; private int gemDay; private final int[] cards = new int[ZenCards.COUNT];
    /**
     * slots starts with one free slot, and equipped holds card indexes, never more than slots of
     * them.
     */
    private int slots = 1; private final List<Integer> equipped = new ArrayList<>();
    private final boolean[] unlockedTypes = new boolean[TYPES];
    /**
     * The time of the latest save; it is also written as "last", which load uses to measure time
     * away.
     */
    private long lastSave;

    private void load() {
        JSONObject saved = null;
        String json = prefs.getString("state", null);
        if (json != null) {
            // Unreadable JSON leaves saved null, and the save is then removed below.
            try { saved = new JSONObject(json); } catch (JSONException ignored) { }
        }
        // saves of an older balance keep their long-term progress but lose the run
        boolean old = saved != null && saved.optInt("format") >= FORMAT_OLD_BALANCE_FROM
                && saved.optInt("format") < FORMAT;
        // Keeps the current format and formats 3 and 4. Anything else is deleted, and the game
        // starts from the field defaults.
        if (saved == null || (saved.optInt("format") != FORMAT && !old)) {
            prefs.edit().remove("state").apply();   // unreadable or unknown saves are dropped
            return;
        }
        coins = saved.optDouble("coins", 0);
        total = saved.optDouble("total", 0); run = saved.optDouble("run", 0);
        rate = saved.optDouble("rate", 0);
        // a save without a best: this run is the best so far
        bestRun = Math.max(run, saved.optDouble("bestRun", 0));
        // saves without a rebirth percent count 10% per stored "zen" step
        rebirthPercent = saved.has("rebirth") ? saved.optDouble("rebirth", 0) : saved.optInt("zen",0)*REBIRTH_PERCENT;
        challengeStart = saved.optLong("challengeStart", 0); challengeNext = saved.optLong("challengeNext", 0);
        ints(saved.optJSONArray("value"), valueLvl);
        ints(saved.optJSONArray("speed"), speedLvl);
        ints(saved.optJSONArray("prestige"), prestige);
        int[] unlockedFlags = new int[TYPES]; ints(saved.optJSONArray("unlocked"), unlockedFlags);
        // Any nonzero entry counts as unlocked.
        for (int i = 0; i < TYPES; i++) unlockedTypes[i] = unlockedFlags[i] != 0;
        // a save with the old 15 types: its last type now sits at the last index
        JSONArray oldValue = saved.optJSONArray("value");
        if (oldValue != null && oldValue.length() == OLD_TYPES) {
            valueLvl[19] = valueLvl[14]; speedLvl[19] = speedLvl[14];
            prestige[19] = prestige[14]; unlockedTypes[19] = unlockedTypes[14];
            // After the move, types 14 to 18 start locked at level 0.
            prestige[14] = 0; speedLvl[14] = 0; valueLvl[14] = 0;
            unlockedTypes[14] = false;
        }
        ints(saved.optJSONArray("gate"), gateLv);
        ints(saved.optJSONArray("obst"), obstLv);
        // The stage count is clamped to 1..STAGES, whatever the save held.
        stageCount = Math.max(1, Math.min(STAGES, saved.optInt("stages", 1)));
        gems = Math.max(0, saved.optLong("gems", 0)); gemDay = saved.optInt("gemDay", 0);
        bestStage = saved.optInt("bestStage", 0);
        ints(saved.optJSONArray("cards"), cards);
        slots = Math.max(1, saved.optInt("slots", 1));
        // Clamped to 0..49, so the count to the next pity roll stays between 1 and 50.
        rolls = Math.max(0, Math.min(49, saved.optInt("rolls", 0)));
        cardsBought = Math.max(0, saved.optLong("cardsBought", 0));
        JSONArray stats = saved.optJSONArray("counters");
        for (int i = 0; stats != null && i < Math.min(stats.length(), counters.length); i++)
            counters[i] = Math.max(0, stats.optLong(i, 0));
        tapMoney = saved.optDouble("tapMoney", 0); passiveMoney = saved.optDouble("passiveMoney", 0);
        offlineMoney = saved.optDouble("offlineMoney", 0); playMs = Math.max(0, saved.optLong("playMs", 0));
        ints(saved.optJSONArray("medals"), medals);
        // a save without "ever" counts every type up to the highest unlocked one
        int[] ever = new int[TYPES]; ints(saved.optJSONArray("ever"), ever);
        int apex = 0; for (int i = 0; i < TYPES; i++) if (unlockedTypes[i]) apex = i;
        // A save without "ever" whose highest unlocked type is 5 marks types 0 to 5 as ever
        // unlocked.
        for (int i = 0; i < TYPES; i++) everUnlocked[i]
                = ever[i] != 0 || unlockedTypes[i] || (!saved.has("ever") && i <= apex);
        JSONArray savedEquipped = saved.optJSONArray("equipped");
        // Equipped cards are restored only while slots remain, and only if in range, owned and not
        // already listed.
        for (int k = 0; savedEquipped != null && k < savedEquipped.length()
                && equipped.size() < slots; k++) {
            int card = savedEquipped.optInt(k, -1);
            if (card >= 0 && card < ZenCards.COUNT && cards[card] > 0
                    && !equipped.contains(card)) equipped.add(card);
        }
        // fx is rebuilt here, before the offline income below, which reads fx.offline.
        fx = ZenCards.effects(equipped, cards);
        // The old-balance branch keeps gems, cards, medals, counters, totals and the rebirth
        // percent, clears the run, and skips offline income.
        if (old) {
            coins = 0; run = 0; rate = 0; challengeStart = 0;
            resetRun();
            message(getContext().getString(R.string.zen_new_balance));
            return;
        }
        // time away earns a share of the saved rate, at most an hour, and not past the
        // end of a running challenge
        long last = saved.optLong("last", 0);
        if (last > 0 && rate > 0) {
            long afterAway = System.currentTimeMillis();
            // Away time is capped at an hour and, during a challenge, ends when the challenge
            // ends. A clock set back gives 0.
            long offMs = Math.max(0, Math.min(OFFLINE_MAX_MS, (challengeRunning()
                    ? Math.min(afterAway, challengeStart + CHALLENGE_MS) : afterAway) - last));
            // Example: a rate of 100/s and two hours away is capped to 3,600 s, giving 100 × 3,600
            // × 0.25 = 90,000 with an offline factor of 1.
            double offline = Math.floor(rate * offMs / 1000 * OFFLINE_SHARE * fx.offline);
            // Under one coin, nothing is paid and no message is shown.
            if (offline >= 1) {
                earn(offline, false); offlineMoney += offline;
                message(getContext().getString(R.string.zen_offline, fmt(offline)));
            }
        }
    }

    private static void ints(JSONArray from, int[] into) {
        // Entries are clamped to zero or more. A missing array leaves into unchanged, and extra
        // entries are ignored.
        for (int i = 0; from != null && i < Math.min(from.length(), into.length); i++)
            into[i] = Math.max(0, from.optInt(i, 0));
    }

    private static JSONArray longs(long[] values) {
        JSONArray out = new JSONArray();
        for (long value : values) out.put(value);
        return out;
    }

    private static JSONArray arr(int[] values) {
        JSONArray out = new JSONArray();
        for (int value : values) out.put(value);
        return out;
    }

    // JSON takes no NaN or infinity: NaN saves as 0, infinity as the largest double
    private static double finite(double value) {
        if (Double.isNaN(value)) return 0;
        return Math.min(Double.MAX_VALUE, value);
    }

    private void save() {
        // lastSave is set first, so the "last" stored below and the five-second check in tick use
        // the same moment.
        lastSave = System.currentTimeMillis();
        try {
            int[] saveUnlocked = new int[TYPES];
            int[] saveEver = new int[TYPES];
            for (int i = 0; i < TYPES; i++) {
                saveUnlocked[i] = unlockedTypes[i] ? 1 : 0;
                // Types unlocked right now are also written as ever unlocked, so the two arrays
                // agree after load.
                saveEver[i] = everUnlocked[i] || unlockedTypes[i] ? 1 : 0;
            }
            JSONArray saveEquipped = new JSONArray();
            for (int card : equipped) saveEquipped.put(card);
            JSONObject object = new JSONObject()
                    .put("format", FORMAT)
                    .put("coins", finite(coins)).put("total", finite(total))
                    .put("run", finite(run)).put("bestRun", finite(bestRun)).put("rate", finite(rate))
                    .put("rebirth", rebirthPercent)
                    .put("challengeStart", challengeStart).put("challengeNext", challengeNext)
                    .put("last", lastSave)
                    .put("value", arr(valueLvl)).put("speed", arr(speedLvl))
                    .put("prestige", arr(prestige)).put("unlocked", arr(saveUnlocked))
                    .put("gate", arr(gateLv)).put("obst", arr(obstLv)).put("stages", stageCount)
                    .put("gems", gems).put("gemDay", gemDay).put("bestStage", bestStage)
                    .put("cards", arr(cards)).put("slots", slots)
                    .put("equipped", saveEquipped)
                    .put("rolls", rolls).put("cardsBought", cardsBought)
                    .put("counters", longs(counters))
                    .put("tapMoney", finite(tapMoney)).put("passiveMoney", finite(passiveMoney))
                    .put("offlineMoney", finite(offlineMoney)).put("playMs", playMs)
                    .put("medals", arr(medals)).put("ever", arr(saveEver));
            // apply writes to storage in the background.
            prefs.edit().putString("state", object.toString()).apply();
        } catch (JSONException ignored) { }
    }

    // --- lifecycle ---------------------------------------------------------

    // grants from GameGrants: coins or gems, never below zero
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); GameGrants.attach(this); }
    /**
     * Registration with GameGrants follows the window: attached in onAttachedToWindow and removed
     * here before the superclass detaches.
     */
    @Override protected void onDetachedFromWindow() { GameGrants.detach(this); super.onDetachedFromWindow(); }
    @Override public boolean grant(String currency, double amount) {
        // Gem amounts are rounded to whole gems. Any other currency name returns false, and
        // nothing is saved or redrawn.
        if ("zen_coins".equals(currency)) coins = Math.max(0, coins + amount);
        else if ("zen_gems".equals(currency)) gems = Math.max(0, gems + Math.round(amount));
        else return false;
        save(); refresh();
        return true;
    }

    private Host host;
    /**
     * Reports a score of 0 straight away, as refresh does on every update.
     */
    @Override public void setHost(Host host) { this.host = host; host.onScore(0); }
    /**
     * The score line shows lifetime total earnings, not the best run.
     */
    @Override public String scoreText(int best) { return getContext().getString(R.string.zen_total, fmt(total)); }
    @Override public boolean hasRestart() { return false; }
    @Override public void restart() { }
    @Override public boolean hasBest() { return false; }
    @Override public boolean fullScreen() { return true; }
    @Override public View view() { return this; }
    @Override public void onResume() {
        // secondStart 0 keeps paused time out of the rate window, and setting lastSave to now puts
        // off the periodic save by five seconds.
        audio.startMusic(); lastSave = System.currentTimeMillis(); secondStart = 0;
        // Daily gems are checked on every resume.
        dailyGems(); track.running = true; track.lastFrame = 0; track.invalidate(); refresh();
    }
    /**
     * Saving on pause stamps "last", so offline income on the next load counts from this moment.
     */
    @Override public void onPause() { audio.stopMusic(); track.running = false; save(); }
}
