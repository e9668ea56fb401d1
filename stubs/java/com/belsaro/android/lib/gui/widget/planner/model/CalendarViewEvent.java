/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * One event of the planner. An event made with a key only has no time: the planner lists it as an
 * all-day entry of the day whose adapter returned it. Times are epoch milliseconds, the end
 * exclusive.
 */
public class CalendarViewEvent {

    private final String eventKey;
    private final long startMillis;
    private final long endMillis;
    private String title = "";
    private String description = "";
    private int color;
    private boolean deleted;
    private boolean selectable = true;
    private Object tag;
    private final Map<ItemDef, Vector<ItemDetail>> selectedItems = new LinkedHashMap<>();

    public CalendarViewEvent(String eventKey) {
        this(eventKey, 0, 0);
    }

    public CalendarViewEvent(String eventKey, long startMillis, long endMillis) {
        this.eventKey = eventKey;
        this.startMillis = startMillis;
        this.endMillis = Math.max(startMillis, endMillis);
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description != null ? description : "";
    }

    /** 0 means the planner's accent colour. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public long getStartInMillis() {
        return startMillis;
    }

    public long getEndInMillis() {
        return endMillis;
    }

    /** True when the event has a start and end time. */
    public boolean hasTime() {
        return startMillis != 0 || endMillis != 0;
    }

    /**
     * True when the event's time overlaps the local day {@code yyyyMMdd}. A zero-length event
     * counts for the day holding its start. An event without time is in no day.
     */
    public boolean isInDay(String yyyyMMdd) {
        if (!hasTime() || yyyyMMdd == null) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setLenient(false);
        Calendar day = Calendar.getInstance();
        try {
            day.setTime(f.parse(yyyyMMdd));
        } catch (ParseException e) {
            return false;
        }
        long dayStart = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = day.getTimeInMillis();
        if (endMillis == startMillis) return startMillis >= dayStart && startMillis < dayEnd;
        return startMillis < dayEnd && endMillis > dayStart;
    }

    /** Links the event to one item of {@code def}, replacing earlier choices from that list. */
    public void setSelectedItem(ItemDef def, ItemDetail item) {
        Vector<ItemDetail> v = new Vector<>();
        if (item != null) v.add(item);
        setSelectedItems(def, v);
    }

    /** Links the event to {@code items} of {@code def}; an empty or null list removes the link. */
    public void setSelectedItems(ItemDef def, Vector<ItemDetail> items) {
        if (items == null || items.isEmpty()) selectedItems.remove(def);
        else selectedItems.put(def, new Vector<>(items));
    }

    /** The item lists of the given kind the event is linked to, in the order they were set. */
    public List<ItemDef> getItemDefByType(ItemDef.Type type) {
        List<ItemDef> out = new ArrayList<>();
        for (ItemDef def : selectedItems.keySet()) {
            if (def.getKind() == type) out.add(def);
        }
        return out;
    }

    /** The items chosen from {@code def}; empty when none. */
    public Vector<ItemDetail> getItemsDetails(ItemDef def) {
        Vector<ItemDetail> v = selectedItems.get(def);
        return v != null ? new Vector<>(v) : new Vector<>();
    }

    /** All linked lists with their items. */
    public Map<ItemDef, Vector<ItemDetail>> getSelectedItems() {
        return new LinkedHashMap<>(selectedItems);
    }
}
