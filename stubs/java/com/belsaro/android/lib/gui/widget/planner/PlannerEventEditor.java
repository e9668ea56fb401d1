/*
 * Part of the stand-in for the maker's library package com.belsaro.android.lib.gui.widget.planner
 * (not served by any registry): the event dialog of PlannerView. A helper of the stand-in, not a
 * class the callers use. Own code, written from the callers and the lib spec, not recalled from
 * any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.DateDialog;
import com.belsaro.android.lib.gui.dialog.TimeDialog;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Shows one event. When the planner allows editing it is a form (title, description, day and
 * times, colour, linked items) that saves a copy of the event, or deletes it; otherwise a read-only
 * summary. Linked table items with a detail view get a "Details" link either way.
 */
final class PlannerEventEditor {

    private static final long HOUR = 3600000L;
    private static final int[] FALLBACK_COLORS = {0xFFCC0000, 0xFF669900, 0xFF0099CC, 0xFFFF8800, 0xFF9933CC};

    private final PlannerView planner;
    private final Context context;
    private final CalendarViewEvent original;
    private final boolean editable;
    private final boolean timed;
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private final Map<ItemDef, Vector<ItemDetail>> chosen = new LinkedHashMap<>();
    private final List<ItemDef> shownDefs = new ArrayList<>();
    private final DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final DateFormat timeFormat;
    private int color;

    private EditText titleInput;
    private EditText descriptionInput;
    private TextView dayView;
    private TextView startView;
    private TextView endView;
    private final List<View> swatches = new ArrayList<>();

    /** {@code event} null: a new event starting at {@code newStartMillis}, one hour long. */
    PlannerEventEditor(PlannerView planner, CalendarViewEvent event, long newStartMillis) {
        this.planner = planner;
        this.context = planner.getContext();
        this.original = event;
        this.editable = planner.canEdit();
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        CalendarAdapter adapter = planner.getAdapter();
        if (event != null) {
            timed = event.hasTime();
            start.setTimeInMillis(event.getStartInMillis());
            end.setTimeInMillis(event.getEndInMillis());
            color = event.getColor();
            chosen.putAll(event.getSelectedItems());
        } else {
            timed = true;
            start.setTimeInMillis(newStartMillis);
            end.setTimeInMillis(newStartMillis + HOUR);
            List<ColorListItem> colors = adapter != null ? adapter.getCalendarEventColors() : null;
            color = colors != null && !colors.isEmpty() ? colors.get(0).getColor() : planner.accentColor();
        }
        if (editable) {
            EventType type = planner.getCreateEventType();
            boolean lookup = type == EventType.LOOKUP_ONLY || type == EventType.LOOKUP_AND_FREE;
            boolean free = type == EventType.FREE_ONLY || type == EventType.LOOKUP_AND_FREE;
            if (lookup && adapter.getItemDef1() != null) shownDefs.add(adapter.getItemDef1());
            if (free && adapter.getItemDef2() != null) shownDefs.add(adapter.getItemDef2());
        } else {
            shownDefs.addAll(chosen.keySet());
        }
    }

    void show() {
        if (!editable && original == null) return;
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(8), dp(24), dp(8));

        if (editable) {
            titleInput = input("Title", original != null ? original.getTitle() : "", false);
            descriptionInput = input("Description", original != null ? original.getDescription() : "", true);
            form.addView(titleInput);
            form.addView(descriptionInput);
        } else {
            TextView title = text(original.getTitle(), 18, true);
            form.addView(title);
            if (!original.getDescription().isEmpty()) form.addView(text(original.getDescription(), 14, false));
        }

        if (timed) {
            LinearLayout times = new LinearLayout(context);
            times.setOrientation(LinearLayout.HORIZONTAL);
            times.setPadding(0, dp(8), 0, dp(8));
            dayView = text("", 15, false);
            startView = text("", 15, false);
            endView = text("", 15, false);
            times.addView(dayView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
            times.addView(startView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            times.addView(endView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            form.addView(times);
            if (editable) {
                link(dayView);
                link(startView);
                link(endView);
                dayView.setOnClickListener(v -> pickDay());
                startView.setOnClickListener(v -> pickTime(true));
                endView.setOnClickListener(v -> pickTime(false));
            }
            showTimes();
        }

        if (editable) form.addView(colorRow());

        for (ItemDef def : shownDefs) addItemSection(form, def);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(form);

        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        builder.setAccentColor(planner.accentColor());
        if (editable) builder.setTitle(original == null ? "New event" : "Event");
        builder.setView(scroll);
        builder.setCancelable(true);
        builder.setAutoDismiss(false);
        if (editable) {
            builder.setPositiveButton(android.R.string.ok, (d, which) -> save(d::dismiss));
            builder.setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss());
            if (original != null) builder.setNeutralButton("Delete", (d, which) -> confirmDelete(d::dismiss));
        } else {
            builder.setPositiveButton(android.R.string.ok, (d, which) -> d.dismiss());
        }
        builder.show();
    }

    // ---- sections ---------------------------------------------------------------------------

    private View colorRow() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, dp(8));
        CalendarAdapter adapter = planner.getAdapter();
        List<ColorListItem> items = adapter.getCalendarEventColors();
        List<Integer> colors = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (ColorListItem item : items) {
                colors.add(item.getColor());
                names.add(item.getName());
            }
        } else {
            colors.add(planner.accentColor());
            names.add(null);
            for (int c : FALLBACK_COLORS) {
                colors.add(c);
                names.add(null);
            }
        }
        if (color != 0 && !colors.contains(color)) {
            colors.add(0, color);
            names.add(0, null);
        }
        for (int i = 0; i < colors.size(); i++) {
            final int c = colors.get(i);
            View swatch = new View(context);
            swatch.setTag(c);
            swatch.setContentDescription(names.get(i));
            swatch.setOnClickListener(v -> {
                color = c;
                paintSwatches();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
            lp.rightMargin = dp(8);
            row.addView(swatch, lp);
            swatches.add(swatch);
        }
        if (color == 0) color = colors.get(0);
        paintSwatches();
        return row;
    }

    private void paintSwatches() {
        for (View s : swatches) {
            int c = (Integer) s.getTag();
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(c);
            if (c == color) d.setStroke(dp(3), Color.BLACK);
            s.setBackground(d);
        }
    }

    private void addItemSection(LinearLayout form, ItemDef def) {
        TextView label = text((def.getTitle() != null ? def.getTitle() : "") + (editable && def.isRequired() ? " *" : ""), 13, true);
        label.setPadding(0, dp(12), 0, 0);
        form.addView(label);
        TextView value = text("", 15, false);
        value.setPadding(0, dp(4), 0, dp(4));
        form.addView(value);
        TextView details = text("Details", 14, false);
        link(details);
        form.addView(details);
        Runnable update = () -> {
            Vector<ItemDetail> items = chosen.get(def);
            value.setText(items == null || items.isEmpty() ? "\u2014" : describe(items));
            boolean hasDetail = def.getKind() == ItemDef.Type.TABLE_DATA && def.isDetailAvailable() && items != null && !items.isEmpty();
            details.setVisibility(hasDetail ? View.VISIBLE : View.GONE);
        };
        details.setOnClickListener(v -> {
            Vector<ItemDetail> items = chosen.get(def);
            if (items != null && !items.isEmpty()) planner.requestItemDetail(def.getType(), items.get(0).getKey());
        });
        if (editable) {
            link(value);
            value.setOnClickListener(v -> pickItems(def, update));
        }
        update.run();
    }

    private void pickItems(ItemDef def, Runnable onChange) {
        CalendarAdapter adapter = planner.getAdapter();
        Vector<ItemDetail> all = def.equals(adapter.getItemDef1()) ? adapter.getItemList1() : adapter.getItemList2();
        List<ItemDetail> items = all != null ? new ArrayList<>(all) : new ArrayList<>();
        Vector<ItemDetail> current = chosen.get(def);
        if (def.isMultiSelect()) {
            List<Integer> checked = new ArrayList<>();
            CharSequence[] texts = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++) {
                texts[i] = items.get(i).toString();
                if (current != null && containsKey(current, items.get(i).getKey())) checked.add(i);
            }
            new MaterialDialog.Builder(context)
                    .title(def.getTitle() != null ? def.getTitle() : "")
                    .items(texts)
                    .widgetColor(planner.accentColor())
                    .positiveColor(planner.accentColor())
                    .negativeColor(planner.accentColor())
                    .itemsCallbackMultiChoice(checked.toArray(new Integer[0]), (dialog, which, text) -> {
                        Vector<ItemDetail> picked = new Vector<>();
                        for (Integer i : which) picked.add(items.get(i));
                        setChosen(def, picked);
                        onChange.run();
                        return true;
                    })
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .show();
            return;
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        ArrayAdapter<ItemDetail> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        if (def.isSearchable()) {
            EditText filter = input("Filter", "", false);
            filter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                }

                @Override
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    listAdapter.getFilter().filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(24);
            lp.rightMargin = dp(24);
            content.addView(filter, lp);
        }
        ListView list = new ListView(context);
        list.setAdapter(listAdapter);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (context.getResources().getDisplayMetrics().heightPixels * 0.45f)));

        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        builder.setAccentColor(planner.accentColor());
        builder.setTitle(def.getTitle() != null ? def.getTitle() : "");
        builder.setView(content);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (!def.isRequired()) {
            builder.setNeutralButton("None", (d, which) -> {
                setChosen(def, null);
                onChange.run();
            });
        }
        CustomDialog dialog = builder.show();
        list.setOnItemClickListener((parent, view, position, id) -> {
            Vector<ItemDetail> picked = new Vector<>();
            picked.add(listAdapter.getItem(position));
            setChosen(def, picked);
            onChange.run();
            dialog.dismiss();
        });
    }

    // ---- times ------------------------------------------------------------------------------

    private void pickDay() {
        DateDialog dialog = new DateDialog(context, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        dialog.setAccentColor(planner.accentColor());
        dialog.setOnDateDialogListener(picked -> {
            long length = end.getTimeInMillis() - start.getTimeInMillis();
            start.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            end.setTimeInMillis(start.getTimeInMillis() + length);
            showTimes();
        });
        dialog.show();
    }

    private void pickTime(boolean isStart) {
        Calendar c = isStart ? start : end;
        TimeDialog dialog = new TimeDialog(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        dialog.setAccentColor(planner.accentColor());
        dialog.setOnTimeDialogListener((hour, minute, time) -> {
            long length = end.getTimeInMillis() - start.getTimeInMillis();
            if (isStart) {
                start.set(Calendar.HOUR_OF_DAY, hour);
                start.set(Calendar.MINUTE, minute);
                end.setTimeInMillis(start.getTimeInMillis() + Math.max(length, 0));
            } else {
                end.setTimeInMillis(start.getTimeInMillis());
                end.set(Calendar.HOUR_OF_DAY, hour);
                end.set(Calendar.MINUTE, minute);
                if (!end.after(start)) end.add(Calendar.DAY_OF_MONTH, 1); // ends after midnight
            }
            showTimes();
        });
        dialog.show();
    }

    private void showTimes() {
        if (!timed) return;
        dayView.setText(dayFormat.format(start.getTime()));
        startView.setText(timeFormat.format(start.getTime()));
        String endText = timeFormat.format(end.getTime());
        if (!sameDay(start, end)) endText = dayFormat.format(end.getTime()) + " " + endText;
        endView.setText(endText);
    }

    // ---- save / delete ----------------------------------------------------------------------

    private void save(Runnable close) {
        for (ItemDef def : shownDefs) {
            Vector<ItemDetail> items = chosen.get(def);
            if (def.isRequired() && (items == null || items.isEmpty())) {
                Toast.makeText(context, "Please choose: " + (def.getTitle() != null ? def.getTitle() : ""), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (timed && !end.after(start)) {
            Toast.makeText(context, "The end must come after the start.", Toast.LENGTH_LONG).show();
            return;
        }
        String key = original != null ? original.getEventKey() : UUID.randomUUID().toString();
        CalendarViewEvent event = timed
                ? new CalendarViewEvent(key, start.getTimeInMillis(), end.getTimeInMillis())
                : new CalendarViewEvent(key);
        event.setTitle(titleInput.getText().toString().trim());
        event.setDescription(descriptionInput.getText().toString().trim());
        event.setColor(color);
        if (original != null) {
            event.setSelectable(original.isSelectable());
            event.setTag(original.getTag());
        }
        for (Map.Entry<ItemDef, Vector<ItemDetail>> e : chosen.entrySet()) event.setSelectedItems(e.getKey(), e.getValue());
        close.run();
        planner.onEditorSaved(event, original != null);
    }

    private void confirmDelete(Runnable closeEditor) {
        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        builder.setAccentColor(planner.accentColor());
        builder.setContent("Delete this event?");
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, (d, which) -> {
            closeEditor.run();
            original.setDeleted(true);
            planner.onEditorDeleted(original);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    // ---- helpers ----------------------------------------------------------------------------

    private void setChosen(ItemDef def, Vector<ItemDetail> items) {
        if (items == null || items.isEmpty()) chosen.remove(def);
        else chosen.put(def, items);
    }

    private static boolean containsKey(List<ItemDetail> items, String key) {
        for (ItemDetail d : items) {
            if (d.getKey() != null && d.getKey().equals(key)) return true;
        }
        return false;
    }

    private static String describe(List<ItemDetail> items) {
        StringBuilder sb = new StringBuilder();
        for (ItemDetail d : items) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(d);
        }
        return sb.toString();
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private EditText input(String hint, String value, boolean multiLine) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setText(value);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        return e;
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView t = new TextView(context);
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    /** Styles a text as tappable, in the accent colour. */
    private void link(TextView t) {
        t.setTextColor(planner.accentColor());
        t.setPadding(t.getPaddingLeft(), dp(6), t.getPaddingRight(), dp(6));
        TypedValue bg = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, bg, true)) {
            t.setBackgroundResource(bg.resourceId);
        }
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
