/*
 * Floating rounded bar of four equal-width buttons built from the parallel arrays BUTTONS, ICONS
 * and LABELS, which must keep the same length and order. Each button is a vertical LinearLayout
 * with the icon as child 0 and the label as child 1, and it takes its BUTTONS id as its view id. A
 * tap only passes that id to the consumer given to setOnSelect; the bar changes no highlight
 * itself, leaving its owner to call select(). The marked and unmarked colours are read from the
 * theme once, in the constructor.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Views;

import java.util.function.IntConsumer;

/**
 * The floating bar at the bottom of the dashboard: Chats, Profile, Settings and More (the sections
 * menu). A tap reports the button's id; select() only marks one.
 */
public class TabBar extends LinearLayout {

    /** The dashboard tabs the bar holds (More opens the sections menu and is no page). */
    public static final int[] IDS = {R.id.nav_chats, R.id.nav_profile, R.id.nav_settings_tab};

    /**
     * This order sets the buttons from left to right; the last entry must be More, the button
     * select() falls back to.
     */
    private static final int[] BUTTONS = {R.id.nav_chats, R.id.nav_profile, R.id.nav_settings_tab, R.id.nav_more};
    private static final int[] ICONS = {R.drawable.ic_chats, R.drawable.ic_person, R.drawable.ic_settings,
            R.drawable.ic_apps};
    private static final int[] LABELS = {R.string.nav_chats, R.string.nav_profile, R.string.nav_settings,
            R.string.nav_more};

    /**
     * One button per BUTTONS entry, at the same index, so select() can pair them.
     */
    private final LinearLayout[] items = new LinearLayout[BUTTONS.length];
    private IntConsumer onSelect;
    /**
     * The theme's primary colour for the marked button; off tints all the others.
     */
    private final int on;
    private final int off;

    public TabBar(Context context) {
        super(context);
        on = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, 0xFF3F7DE0);
        off = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF9A9AA0);
        setOrientation(HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(MaterialColors.getColor(context,
                com.google.android.material.R.attr.colorSurfaceContainerHigh, 0xFF2A2A30));
        // With a 25 dp radius the bar's ends look round as long as it is at most 50 dp tall.
        bg.setCornerRadius(Views.dp(context, 25));
        setBackground(bg);
        setElevation(Views.dp(context, 6));
        for (int i = 0; i < BUTTONS.length; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setId(BUTTONS[i]);
            ImageView icon = new ImageView(context);
            icon.setImageResource(ICONS[i]);
            item.addView(icon, new LayoutParams(Views.dp(context, 22), Views.dp(context, 22)));
            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            label.setTextSize(10);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine();
            item.addView(label);
            item.setContentDescription(label.getText());
            // The loop variable changes, so the lambda needs its own final copy of this button's
            // id.
            final int id = BUTTONS[i];
            // With no consumer set, a tap does nothing; it never marks the button by itself.
            item.setOnClickListener(v -> {
                if (onSelect != null) onSelect.accept(id);
            });
            items[i] = item;
            // A width of 0 with a weight of 1 splits the bar's width equally among the four
            // buttons.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Chats is marked when the bar is first built.
        select(R.id.nav_chats);
    }

    public void setOnSelect(IntConsumer onSelect) {
        this.onSelect = onSelect;
    }

    /** Marks the button with this id; a page the bar has no button for (contacts, the sections) marks More. */
    public void select(int id) {
        // More is the default: both select(R.id.nav_more) and an id the bar lacks end with index
        // 3.
        int chosen = BUTTONS.length - 1;
        for (int i = 0; i < BUTTONS.length; i++) if (BUTTONS[i] == id) chosen = i;
        for (int i = 0; i < items.length; i++) {
            int color = i == chosen ? on : off;
            ((ImageView) items[i].getChildAt(0)).setImageTintList(ColorStateList.valueOf(color));
            ((TextView) items[i].getChildAt(1)).setTextColor(color);
            // The selected state is set along with the colour, so the two always agree.
            items[i].setSelected(i == chosen);
        }
    }
}
