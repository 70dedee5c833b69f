/*
 * The arcade's list of games. Each constant carries four resource ids: title, description, short
 * description and icon. create() maps each constant to a newly built board. Constant names are
 * also used as string keys elsewhere: GameActivity sends name() in its intent and stores bests
 * under "best_" plus the name, and GameData.SCORED lists three of these names.
 */
package com.cyronix.messenger.games;

import android.content.Context;

import com.cyronix.messenger.R;

/** The arcade catalogue. */
public enum Game {

    /**
     * Renaming a constant changes the string key its saved best score and intent extra depend on.
     */
    PET(R.string.game_pet, R.string.game_pet_desc, R.string.game_pet_short, R.drawable.ic_game_pet),
    ZEN(R.string.game_zen, R.string.game_zen_desc, R.string.game_zen_short, R.drawable.ic_game_zen),
    TYCOON(R.string.game_tycoon, R.string.game_tycoon_desc, R.string.game_tycoon_short, R.drawable.ic_game_tycoon),
    BUBBLES(R.string.game_bubbles, R.string.game_bubbles_desc, R.string.game_bubbles_short, R.drawable.ic_game_bubbles),
    ROULETTE(R.string.game_roulette, R.string.game_roulette_desc, R.string.game_roulette_short, R.drawable.ic_game_roulette),
    SLOTS(R.string.game_slots, R.string.game_slots_desc, R.string.game_slots_short, R.drawable.ic_game_slots),
    BLOCKS(R.string.game_blocks, R.string.game_blocks_desc, R.string.game_blocks_short, R.drawable.ic_game_blocks),
    TICTACTOE(R.string.game_ttt, R.string.game_ttt_desc, R.string.game_ttt_short, R.drawable.ic_game_ttt),
    MERGE(R.string.game_2048, R.string.game_2048_desc, R.string.game_2048_short, R.drawable.ic_game_2048),
    WATER(R.string.game_water, R.string.game_water_desc, R.string.game_water_short, R.drawable.ic_game_water),
    COIN(R.string.game_coin, R.string.game_coin_desc, R.string.game_coin_short, R.drawable.ic_game_coin);

    /**
     * Android resource ids, read by screens that list or open games.
     */
    public final int title, description, shortDescription, icon;

    Game(int title, int description, int shortDescription, int icon) {
        this.title = title; this.description = description;
        this.shortDescription = shortDescription; this.icon = icon;
    }

    /** Builds a fresh board of this kind. */
    GameBoard create(Context context) {
        // MERGE has no case of its own and is served by default, as is any constant left without a
        // case.
        switch (this) {
            case BUBBLES:  return new BubbleView(context);
            case ROULETTE: return new RouletteView(context);
            case SLOTS:    return new SlotsView(context);
            case BLOCKS:   return new BlocksView(context);
            case TICTACTOE: return new TicTacToeView(context);
            case ZEN:      return new ZenView(context);
            case PET:      return new PetView(context);
            case TYCOON:   return new TycoonView(context);
            case WATER:    return new WaterView(context);
            case COIN:     return new CoinView(context);
            default:       return new MergeView(context);
        }
    }
}
