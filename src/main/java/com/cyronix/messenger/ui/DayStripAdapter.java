/*
 * Shows one item per day of a month in a RecyclerView. submit replaces the month, the selected
 * date and today's date and rebinds every item. Each bind derives its date from the position,
 * fills the weekday and day number, marks the selected day and today through the view's selected
 * and activated states, and sends the date to the click callback.
 */
package com.cyronix.messenger.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyronix.messenger.R;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.function.Consumer;

/** Лента дней месяца. */
public class DayStripAdapter extends RecyclerView.Adapter<DayStripAdapter.Holder> {

    /**
     * Starts at the current month, so the item count is valid before the first submit; until then,
     * selected and today are null and match no item.
     */
    private YearMonth month = YearMonth.now();
    private LocalDate selected;
    private LocalDate today;
    private final Consumer<LocalDate> onDayClick;

    public DayStripAdapter(Consumer<LocalDate> onDayClick) {
        this.onDayClick = onDayClick;
    }

    public void submit(YearMonth month, LocalDate selected, LocalDate today) {
        this.month = month;
        this.selected = selected;
        this.today = today;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Position is zero-based and days start at 1, so position 27 binds day 28.
        LocalDate date = month.atDay(position + 1);
        holder.weekday.setText(Texts.weekdayShort(holder.itemView.getContext(), date));
        holder.number.setText(String.valueOf(date.getDayOfMonth()));
        holder.itemView.setSelected(date.equals(selected));
        holder.itemView.setActivated(date.equals(today));
        // The listener is replaced on every bind and captures the date of the current binding, so
        // recycled items report the right day.
        holder.itemView.setOnClickListener(v -> onDayClick.accept(date));
    }

    @Override
    public int getItemCount() {
        // One item per day of the month, from 28 to 31.
        return month.lengthOfMonth();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView weekday;
        final TextView number;

        Holder(View itemView) {
            super(itemView);
            weekday = itemView.findViewById(R.id.dayWeekday);
            number = itemView.findViewById(R.id.dayNumber);
        }
    }
}
