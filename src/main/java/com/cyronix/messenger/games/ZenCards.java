/*
 * Defines a game's deck of 33 upgradeable cards in four rarities, with drop odds, copy thresholds
 * that turn duplicate copies into levels, per-level value tables, and an Android view that paints
 * one card. rollRarity picks a rarity and rollCard then picks a card of that rarity. level turns
 * an owned copy count into a level, and column turns a level into an index into the five-entry
 * value tables. describe formats those values into a card's text, and effects folds the equipped
 * cards into one Effects record. All tables are static arrays indexed by card id or rarity.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.cyronix.messenger.R;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class ZenCards {
    private ZenCards() {}

    /**
     * Rarity ids double as indexes into CHANCE, PITY_CHANCE, COPIES_FOR, COLOR, RIM, SHAPE and
     * RARITY_NAME.
     */
    static final int COMMON = 0, RARE = 1, EPIC = 2, LEGENDARY = 3;
    /**
     * MAX_LEVEL caps non-legendary cards; maxLevel caps legendary cards at 3 instead.
     */
    static final int ROLL_COST = 10, PITY_EVERY = 50, MAX_LEVEL = 5;

    /**
     * Percent weights per rarity that sum to 100, consumed in rarity order by rollRarity.
     */
    static final double[] CHANCE = {65, 25, 9, 1};
    /**
     * Gives common a weight of 0, so a pity roll yields rare or better; the weights still sum to
     * 100.
     */
    static final double[] PITY_CHANCE = {0, 50, 35, 15};
    /**
     * Cumulative counts of extra copies (copies beyond the first) needed for each level after 1.
     * The legendary row has two entries to match its three levels. For a common card, 5 copies
     * means 4 extra copies, which reaches level 2.
     */
    private static final int[][] COPIES_FOR = {{4, 8, 12, 16}, {2, 4, 6, 8}, {1, 2, 3, 4}, {1, 2}};
    /**
     * Per-rarity colors for the tile: COLOR fills the body, RIM strokes the border unless
     * highlighted, and SHAPE fills the emblem.
     */
    static final int[] COLOR = {0xFF9C9CA0, 0xFF3D8DBE, 0xFF5B45B3, 0xFFD3B035};
    static final int[] RIM = {0xFFD6D6DA, 0xFF8ACFF8, 0xFFB6A3FF, 0xFFFFE85A};
    static final int[] SHAPE = {0xFFD9D9DD, 0xFF8FD3FF, 0xFFB9A8FF, 0xFFFFEC7A};
    static final int[] RARITY_NAME = {R.string.zen_rarity_0, R.string.zen_rarity_1, R.string.zen_rarity_2, R.string.zen_rarity_3};

    /**
     * Card ids index RARITY, NAME and DESC; COUNT is the card count and sizes those arrays.
     */
    static final int SPEED = 0, VALUE = 1, BIG = 2, SHRINK = 3, GATE = 4, TINY = 5, MAGIC = 6,
            CLICKER = 7, GEM_X = 8, GEM_CHANCE = 9, GRAVITY = 10, SALE = 11, BOUNCY = 12,
            MORE_VIP = 13, VIP_VALUE = 14, BIG_TAP = 15, STICKY = 16, ALL_IN = 17, VIP_GATE = 18,
            STATS = 19, MULTI = 20, STEEL = 21, NO_CAP = 22, OFFLINE = 23, WIDE = 24,
            LUCKY = 25, SIDES = 26, QUICK_CHALLENGE = 27, REBIRTH = 28, VIP_CLICK = 29,
            TEAM = 30, REBIRTH_BOOST = 31, PASSIVE = 32, COUNT = 33;
    /**
     * Rarity of each card id, so its length must equal COUNT. It holds 10 common, 8 rare, 10 epic
     * and 5 legendary cards, so rollCard finds at least one card for every rarity.
     */
    static final int[] RARITY = {
            0, 2, 1, 0,
            2, 0, 2, 2,
            2, 2, 0, 1,
            0, 1, 1,
            0, 0, 1, 2,
            3, 0, 3, 1,
            0, 0, 1, 1,
            2, 3, 3, 2,
            3, 2
    };
    /**
     * Filled by the static block below; arraycopy of COUNT entries throws if a source list is
     * shorter.
     */
    static final int[] NAME = new int[COUNT];
    private static final int[] DESC = new int[COUNT];
    static {
        int[] names = {
                R.string.zen_card_0, R.string.zen_card_1, R.string.zen_card_2, R.string.zen_card_3,
                R.string.zen_card_4, R.string.zen_card_5, R.string.zen_card_6, R.string.zen_card_7,
                R.string.zen_card_8, R.string.zen_card_9, R.string.zen_card_10, R.string.zen_card_11,
                R.string.zen_card_12, R.string.zen_card_13, R.string.zen_card_14, R.string.zen_card_15,
                R.string.zen_card_16, R.string.zen_card_17, R.string.zen_card_18, R.string.zen_card_19,
                R.string.zen_card_20, R.string.zen_card_21, R.string.zen_card_22, R.string.zen_card_23,
                R.string.zen_card_24, R.string.zen_card_25, R.string.zen_card_26, R.string.zen_card_27,
                R.string.zen_card_28, R.string.zen_card_29, R.string.zen_card_30, R.string.zen_card_31,
                R.string.zen_card_32
        };
        int[] descriptions = {
                R.string.zen_card_desc_0, R.string.zen_card_desc_1, R.string.zen_card_desc_2, R.string.zen_card_desc_3,
                R.string.zen_card_desc_4, R.string.zen_card_desc_5, R.string.zen_card_desc_6, R.string.zen_card_desc_7,
                R.string.zen_card_desc_8, R.string.zen_card_desc_9, R.string.zen_card_desc_10, R.string.zen_card_desc_11,
                R.string.zen_card_desc_12, R.string.zen_card_desc_13, R.string.zen_card_desc_14, R.string.zen_card_desc_15,
                R.string.zen_card_desc_16, R.string.zen_card_desc_17, R.string.zen_card_desc_18, R.string.zen_card_desc_19,
                R.string.zen_card_desc_20, R.string.zen_card_desc_21, R.string.zen_card_desc_22, R.string.zen_card_desc_23,
                R.string.zen_card_desc_24, R.string.zen_card_desc_25, R.string.zen_card_desc_26, R.string.zen_card_desc_27,
                R.string.zen_card_desc_28, R.string.zen_card_desc_29, R.string.zen_card_desc_30, R.string.zen_card_desc_31,
                R.string.zen_card_desc_32
        };
        System.arraycopy(names, 0, NAME, 0, COUNT);
        System.arraycopy(descriptions, 0, DESC, 0, COUNT);
    }

    /**
     * Per-level values, five entries each, read at the index from column(). Percent tables are
     * divided by 100 where effects applies them, while multiplier tables are applied as they
     * stand.
     */
    private static final double[]
            SPEED_V = {10, 20, 30, 40, 50}, VALUE_V = {1.5, 2, 4, 7, 10},
            BIG_VALUE = {1.2, 1.5, 2, 3, 5}, BIG_SIZE = {4, 8, 12, 16, 20},
            FIVE_TO_25 = {5, 10, 15, 20, 25}, GATE_V = {1.5, 2, 3, 4, 5}, MAGIC_V = {5, 10, 15, 30, 45},
            CLICK_V = {1.5, 2, 4, 7, 10}, GEM_X_V = {1.1, 1.2, 1.4, 1.7, 2},
            GEM_CHANCE_V = {0.01, 0.02, 0.03, 0.05, 0.1}, GRAVITY_V = {1.1, 1.2, 1.4, 1.7, 2},
            BOUNCY_V = {1.2, 1.4, 1.6, 1.8, 2}, MORE_VIP_V = {3, 6, 9, 12, 15},
            VIP_VALUE_V = {1.5, 2, 3, 4, 5}, TAP_V = {1.5, 2, 3, 4, 5}, STICKY_V = {20, 40, 60, 80, 100},
            ALL_IN_V = {55, 60, 65, 70, 75}, VIP_GATE_V = {1, 2, 3, 4, 5};
    private static final double[]
            STATS_VALUE = {1.2, 1.4, 1.6, 2, 3}, STATS_SPEED = {5, 10, 20, 30, 40},
            ONE_TO_5 = {1, 2, 3, 4, 5}, TWO_TO_10 = {2, 4, 6, 8, 10},
            STATS_VIP_VALUE = {1.2, 1.4, 1.6, 1.8, 2}, MULTI_V = {10, 20, 30, 40, 50},
            STEEL_V = {10, 20, 30, 40, 50}, NO_CAP_V = {0.18, 0.16, 0.14, 0.12, 0.10},
            TEN_TO_50 = {10, 20, 30, 40, 50};
    /**
     * REBIRTH_V rises in steps of 17.5, while VIP_POP_V falls to 0 as VIP_CLICK_V rises at the
     * same index.
     */
    private static final double[]
            LUCKY_CHANCE = {1, 2, 3, 4, 5}, LUCKY_X = {1.2, 1.5, 2, 3, 4},
            LUCKY_SECONDS = {2, 4, 7, 10, 15}, SIDES_X = {1.2, 1.5, 2, 3, 5},
            SIDES_CUT = {15, 30, 45, 60, 80}, REBIRTH_V = {30, 47.5, 65, 82.5, 100},
            VIP_CLICK_V = {33, 50, 67, 83, 100}, VIP_POP_V = {100, 75, 50, 25, 0},
            TEAM_V = {1.5, 1.75, 2, 2.5, 3}, REBIRTH_BOOST_V = {10, 20, 30, 40, 50},
            PASSIVE_V = {3, 6, 9, 12, 15};

    static int maxLevel(int card) { return RARITY[card] == LEGENDARY ? 3 : MAX_LEVEL; }
    /**
     * Counts how many cumulative thresholds the extra copies reach. For a legendary card with 3
     * copies, remaining is 2, which passes both 1 and 2, giving level 3. Zero or negative copies
     * give level 0.
     */
    static int level(int card, int copies) {
        if (copies <= 0) return 0;
        int value = 1, remaining = copies - 1;
        for (int need : COPIES_FOR[RARITY[card]]) if (remaining >= need) value++;
        return value;
    }
    /**
     * Returns the threshold that copies - 1 must reach for the next level, or -1 at the cap. A
     * common card with 1 copy is level 1 and returns 4, so 5 copies are needed in total.
     */
    static int nextCopies(int card, int copies) {
        int value = level(card, copies);
        return value >= maxLevel(card) ? -1 : COPIES_FOR[RARITY[card]][value - 1];
    }
    // Legendary cards only have three levels, mapped onto every other table column.
    private static int column(int card, int copies) {
        // Clamps the given count into 1..maxLevel before mapping it. A legendary card at level 3
        // maps to column 4, and a common card at level 3 maps to column 2.
        int value = Math.max(1, Math.min(maxLevel(card), copies));
        return RARITY[card] == LEGENDARY ? (value - 1) * 2 : value - 1;
    }

    /**
     * Draws a number in [0,100) and subtracts each weight until the roll falls under one. A roll
     * of 70 is not under 65, leaves 5, and 5 is under 25, so the result is RARE. COMMON is
     * returned only if the roll survives every subtraction, for example through rounding.
     */
    static int rollRarity(Random random, boolean pity) {
        double[] table = pity ? PITY_CHANCE : CHANCE;
        double roll = random.nextDouble() * 100D;
        for (int rarity = 0; rarity < table.length; rarity++) {
            if (roll < table[rarity]) return rarity;
            roll -= table[rarity];
        }
        return COMMON;
    }

    /**
     * Picks uniformly among the cards of one rarity by counting them and then walking ids in
     * order. For rare there are 8 cards, and a choice of 3 skips ids 2, 11 and 13 and returns 14.
     * A rarity with no cards would make nextInt throw.
     */
    static int rollCard(Random random, int rarity) {
        int total = 0;
        for (int cardRarity : RARITY) if (cardRarity == rarity) total++;
        int choice = random.nextInt(total);
        for (int card = 0; card < COUNT; card++) {
            if (RARITY[card] != rarity) continue;
            if (choice-- == 0) return card;
        }
        return 0;
    }

    /**
     * Format arguments must match the placeholders of each card's string resource in order. Cards
     * with several values are handled before the switch, and the rest take one or two values.
     */
    static String describe(Context context, int card, int copies) {
        int column = column(card, copies);
        if (card == ALL_IN) return context.getString(DESC[card], pct(ALL_IN_V[column]), pct(100 - ALL_IN_V[column]));
        // TWO_TO_10 is passed twice because effects applies it to both price and size.
        if (card == STATS) return context.getString(DESC[card], x(STATS_VALUE[column]), pct(STATS_SPEED[column]),
                pct(ONE_TO_5[column]), pct(TWO_TO_10[column]), pct(TWO_TO_10[column]), x(STATS_VIP_VALUE[column]), pct(FIVE_TO_25[column]));
        if (card == SIDES) return context.getString(DESC[card], x(SIDES_X[column]), pct(SIDES_CUT[column]));
        if (card == LUCKY) return context.getString(DESC[card], pct(LUCKY_CHANCE[column]), x(LUCKY_X[column]), num(LUCKY_SECONDS[column]));
        if (card == VIP_CLICK) return context.getString(DESC[card], pct(VIP_CLICK_V[column]), pct(VIP_POP_V[column]));
        double value;
        switch (card) {
            case SPEED: value = SPEED_V[column]; return context.getString(DESC[card], pct(value));
            case VALUE: value = VALUE_V[column]; return context.getString(DESC[card], x(value));
            case BIG: return context.getString(DESC[card], x(BIG_VALUE[column]), pct(BIG_SIZE[column]));
            case SHRINK: case TINY: value = FIVE_TO_25[column]; return context.getString(DESC[card], pct(value));
            case GATE: value = GATE_V[column]; return context.getString(DESC[card], x(value));
            case MAGIC: value = MAGIC_V[column]; return context.getString(DESC[card], pct(value));
            case CLICKER: value = CLICK_V[column]; return context.getString(DESC[card], x(value));
            case GEM_X: value = GEM_X_V[column]; return context.getString(DESC[card], x(value));
            case GEM_CHANCE: value = GEM_CHANCE_V[column]; return context.getString(DESC[card], pct(value));
            case GRAVITY: value = GRAVITY_V[column]; return context.getString(DESC[card], x(value));
            case SALE: return context.getString(DESC[card], pct(TEN_TO_50[column]));
            case BOUNCY: value = BOUNCY_V[column]; return context.getString(DESC[card], x(value));
            case MORE_VIP: value = MORE_VIP_V[column]; return context.getString(DESC[card], pct(value));
            case VIP_VALUE: value = VIP_VALUE_V[column]; return context.getString(DESC[card], x(value));
            case BIG_TAP: value = TAP_V[column]; return context.getString(DESC[card], x(value));
            case STICKY: value = STICKY_V[column]; return context.getString(DESC[card], pct(value));
            case VIP_GATE: value = VIP_GATE_V[column]; return context.getString(DESC[card], pct(value));
            case MULTI: value = MULTI_V[column]; return context.getString(DESC[card], pct(value));
            case STEEL: value = STEEL_V[column]; return context.getString(DESC[card], x(value));
            case NO_CAP: value = NO_CAP_V[column]; return context.getString(DESC[card], num(value));
            case OFFLINE: case WIDE: return context.getString(DESC[card], pct(TEN_TO_50[column]));
            case QUICK_CHALLENGE: value = ONE_TO_5[column]; return context.getString(DESC[card], num(value));
            case REBIRTH: value = REBIRTH_V[column]; return context.getString(DESC[card], pct(value));
            case REBIRTH_BOOST: value = REBIRTH_BOOST_V[column]; return context.getString(DESC[card], pct(value));
            case PASSIVE: value = PASSIVE_V[column]; return context.getString(DESC[card], pct(value));
            // Among valid ids only TEAM reaches the default, since every other card is matched
            // above. An out-of-range id has already thrown inside column.
            default: value = TEAM_V[column]; return context.getString(DESC[card], x(value));
        }
    }
    /**
     * Whole values print without decimals, so 5.0 becomes "5". Other values are rounded to two
     * places with trailing zeros stripped, so 47.5 becomes "47.50" and then "47.5".
     */
    private static String num(double value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // Locale.ROOT keeps '.' as the separator whatever the device locale.
        String result = String.format(Locale.ROOT, "%.2f", value);
        while (result.endsWith("0")) result = result.substring(0, result.length() - 1);
        return result;
    }
    private static String pct(double value) { return num(value) + "%"; }
    /**
     * Prefixes the multiplication sign, so 1.5 renders as "×1.5".
     */
    private static String x(double value) { return "\u00D7" + num(value); }

    /**
     * Every field starts at a neutral value: multipliers at 1, additive bonuses at 0, and cap at
     * 0.2. An empty loadout therefore returns these defaults.
     */
    static final class Effects {
        double value = 1, spawn = 1, size = 1, gateBonus = 1, obstacles = 1, obstaclesFlat;
        double click, gems = 1, gemChance, gravity = 1, price = 1, bounce = 1;
        double vipChance, vipValue = 1, tap = 1, magic, allIn, vipGate, multi;
        double cap = 0.2, steel, offline = 1, wide, luckyChance, luckyX = 1, luckySeconds;
        double sides = 1, middleCut, vipClick, vipPop, rebirth = 1, rebirthBoost, passive, team;
        int quickChallenge;
    }

    /**
     * Ids outside 0..COUNT-1 and cards with no owned copies are skipped. An id listed twice is
     * applied twice, so multiplied and added fields stack while assigned fields keep the later
     * value.
     */
    static Effects effects(List<Integer> equipped, int[] owned) {
        Effects result = new Effects();
        for (int card : equipped) {
            if (card < 0 || card >= COUNT || owned[card] <= 0) continue;
            // Converts copies to a level first, so column gets a level. For REBIRTH (legendary)
            // with 2 copies, level 2 maps to column 2, which sets rebirth to 1.65.
            int column = column(card, level(card, owned[card]));
            switch (card) {
                // Cuts the spawn factor, and it stacks with STATS. SPEED at level 3 (30) gives
                // 0.7, and STATS at legendary level 2 (20) then brings it to 0.56.
                case SPEED: result.spawn *= 1 - SPEED_V[column] / 100D; break;
                case VALUE: result.value *= VALUE_V[column]; break;
                case BIG:
                    result.value *= BIG_VALUE[column];
                    result.size *= 1 + BIG_SIZE[column] / 100D;
                    break;
                // Adds a flat fraction, separate from the multiplicative obstacles factor that
                // TINY reduces.
                case SHRINK: result.obstaclesFlat += FIVE_TO_25[column] / 100D; break;
                case GATE: result.gateBonus *= GATE_V[column]; break;
                case TINY: result.obstacles *= 1 - FIVE_TO_25[column] / 100D; break;
                case MAGIC: result.magic = MAGIC_V[column] / 100D; break;
                case CLICKER: result.click = CLICK_V[column]; break;
                case GEM_X: result.gems *= GEM_X_V[column]; break;
                case GEM_CHANCE: result.gemChance += GEM_CHANCE_V[column]; break;
                case GRAVITY: result.gravity *= GRAVITY_V[column]; break;
                case SALE: result.price *= 1 - TEN_TO_50[column] / 100D; break;
                case BOUNCY: result.bounce *= BOUNCY_V[column]; break;
                case MORE_VIP: result.vipChance += MORE_VIP_V[column]; break;
                case VIP_VALUE: result.vipValue *= VIP_VALUE_V[column]; break;
                case BIG_TAP: result.tap *= TAP_V[column]; break;
                // Reduces the same bounce field that BOUNCY raises; at level 5 the factor is 0, so
                // bounce ends at 0.
                case STICKY: result.bounce *= 1 - STICKY_V[column] / 100D; break;
                case ALL_IN: result.allIn = ALL_IN_V[column] / 100D; break;
                case VIP_GATE: result.vipGate = VIP_GATE_V[column] / 100D; break;
                case STATS:
                    result.value *= STATS_VALUE[column];
                    result.spawn *= 1 - STATS_SPEED[column] / 100D;
                    result.vipChance += ONE_TO_5[column];
                    result.price *= 1 - TWO_TO_10[column] / 100D;
                    result.size *= 1 - TWO_TO_10[column] / 100D;
                    result.vipValue *= STATS_VIP_VALUE[column];
                    result.multi += FIVE_TO_25[column] / 100D;
                    break;
                case MULTI: result.multi += MULTI_V[column] / 100D; break;
                case STEEL: result.steel = STEEL_V[column]; break;
                // Replaces the default cap of 0.2 with a lower value, from 0.18 at level 1 down to
                // 0.10 at level 5.
                case NO_CAP: result.cap = NO_CAP_V[column]; break;
                case OFFLINE: result.offline *= 1 + TEN_TO_50[column] / 100D; break;
                case WIDE: result.wide = TEN_TO_50[column] / 100D; break;
                case LUCKY:
                    result.luckyChance = LUCKY_CHANCE[column];
                    result.luckyX = LUCKY_X[column];
                    result.luckySeconds = LUCKY_SECONDS[column];
                    break;
                case SIDES:
                    result.sides = SIDES_X[column];
                    result.middleCut = SIDES_CUT[column] / 100D;
                    break;
                // The cast is exact because ONE_TO_5 holds whole numbers.
                case QUICK_CHALLENGE: result.quickChallenge = (int) ONE_TO_5[column]; break;
                case REBIRTH: result.rebirth = 1 + REBIRTH_V[column] / 100D; break;
                case VIP_CLICK:
                    result.vipClick = VIP_CLICK_V[column] / 100D;
                    result.vipPop = VIP_POP_V[column] / 100D;
                    break;
                case TEAM: result.team = TEAM_V[column]; break;
                case REBIRTH_BOOST: result.rebirthBoost = REBIRTH_BOOST_V[column]; break;
                case PASSIVE: result.passive = PASSIVE_V[column] / 100D; break;
            }
        }
        // STATS and MULTI both add to multi, so the total is clamped at 1. MULTI at 50% plus STATS
        // at 25% gives 0.75, which the clamp leaves unchanged.
        result.multi = Math.min(1, result.multi);
        return result;
    }

    /**
     * Square-ish card tile that paints a rarity-colored body, a polygon emblem, a rim, a title and
     * a bottom line; legendary tiles also animate a shine.
     */
    static final class Tile extends View {
        private final int rarity;
        /**
         * paint is reused for the body fill, the emblem and the rim stroke, while shine only
         * carries the legendary gradient.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Path shapePath = new Path();
        private final RectF box = new RectF();
        private String name, bottom;
        private boolean highlighted;
        Tile(Context context, int card) {
            super(context);
            rarity = RARITY[card];
            name = context.getString(NAME[card]);
            bottom = "";
            text.setTypeface(ZenUi.font(context));
            // The content description keeps the card name even after setTexts replaces the drawn
            // strings.
            setContentDescription(name);
        }
        /**
         * Null strings become empty, which label then skips.
         */
        void setTexts(String title, String extra) {
            name = title == null ? "" : title;
            bottom = extra == null ? "" : extra;
            invalidate();
        }
        void setHighlighted(boolean value) { highlighted = value; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float width = getWidth(), height = getHeight();
            float stroke = 3.5f * density, radius = 6f * density;
            // Insets the box by half the stroke so the rim is not clipped at the view edges.
            box.set(stroke / 2f, stroke / 2f, width - stroke / 2f, height - stroke / 2f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR[rarity]);
            canvas.drawRoundRect(box, radius, radius, paint);

            // The emblem sits slightly above middle, leaving room for the bottom label.
            float centerX = width / 2f, centerY = height * .46f;
            float shapeRadius = Math.min(width, height) * .36f;
            paint.setColor(SHAPE[rarity]);
            shapePath.reset();
            // The emblem has 3, 4 or 5 points for common, rare and epic. Legendary uses 10 points
            // whose odd vertices sit at 45% radius, forming a five-pointed star.
            int points = rarity == COMMON ? 3 : rarity == RARE ? 4 : rarity == EPIC ? 5 : 10;
            for (int index = 0; index < points; index++) {
                // Starting at -90° puts the first vertex at the top.
                double angle = Math.toRadians(-90D + index * 360D / points);
                float value = rarity == LEGENDARY && index % 2 == 1 ? shapeRadius * .45f : shapeRadius;
                float x = centerX + (float) Math.cos(angle) * value;
                float y = centerY + (float) Math.sin(angle) * value * (rarity == COMMON ? 1.05f : 1f);
                // Shifts the triangle down because its bottom edge sits closer to the center than
                // its top vertex.
                if (rarity == COMMON) y += shapeRadius * .18f;
                if (index == 0) shapePath.moveTo(x, y); else shapePath.lineTo(x, y);
            }
            shapePath.close();
            canvas.drawPath(shapePath, paint);

            if (rarity == LEGENDARY) {
                // The cycle lasts 2600 ms, but phase exceeds 1 after 1600 ms. The shine sweeps for
                // 1.6 s and then hides for 1 s.
                float phase = (SystemClock.uptimeMillis() % 2600) / 1600f;
                if (phase <= 1f) {
                    // The band travels from half a width left of the tile to half a width past its
                    // right edge.
                    float x = -width * .5f + phase * width * 2f, half = width * .35f;
                    shine.setShader(new LinearGradient(x - half, 0, x + half, height,
                            new int[]{0x00FFFFFF, 0x77FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(box, radius, radius, shine);
                }
                // Requests the next frame only while the view is shown, so the animation loop
                // stops once the view is hidden.
                if (isShown()) postInvalidateOnAnimation();
            }

            // The rim is drawn after the shine so it stays on top; highlighted tiles get a white
            // rim.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(highlighted ? 0xFFFFFFFF : RIM[rarity]);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            float fit = Math.min(width, height);
            // Text size is 13.5% of the smaller side. The title is centered on the emblem and may
            // wrap to three lines.
            float titleSize = fit * .135f;
            label(canvas, name, centerX, centerY, titleSize, (int) (width - 10 * density), true);
            // The bottom line sits just above the rim, on a single line at a slightly smaller
            // size.
            label(canvas, bottom, centerX, height - stroke - titleSize * .55f, titleSize * .95f,
                    (int) (width - 8 * density), false);
        }
        private void label(Canvas canvas, String value, float centerX, float centerY, float size, int max, boolean multi) {
            // Skips empty text and non-positive widths, which StaticLayout cannot lay out.
            if (value.isEmpty() || max <= 0) return;
            text.setTextSize(size);
            StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), text, max)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(multi ? 3 : 1)
                    .setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
            canvas.save();
            // Moves the layout's left edge half its width left of centerX, and its top half its
            // height above centerY, so the block is centered on that point.
            canvas.translate(centerX - max / 2f, centerY - layout.getHeight() / 2f);
            text.setStyle(Paint.Style.FILL);
            text.setColor(0xFFFFFFFF);
            text.setShadowLayer(size * .18f, 0f, size * .06f, 0xAA000000);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
