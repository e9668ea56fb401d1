/*
 * Shows a calendar question in which the user picks, creates, edits or removes events in a planner
 * view, and the key of the picked event becomes the answer. onAddComponents loads the lookup rows
 * and the lookup table definition. It also loads events from a configured table when one is set,
 * configures the planner and restores a saved selection. The inner adapter then gives the planner
 * each day's events by merging stored events with the table events. getCalendarEvent and
 * getCalendarViewEvent translate between stored CalendarEvent records and planner
 * CalendarViewEvent objects, and the listener callbacks write creations, edits and soft deletions
 * back through the calendar-events DAO. onAddComponents fills tgDef, vData and the table-event
 * list, and the adapter and converters read them later, so onAddComponents must run first.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.widget.planner.CalendarAdapter;
import com.belsaro.android.lib.gui.widget.planner.PlannerView;
import com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.dao.AExtDAOAnswersItems;
import com.belsaro.mdc.android.dao.AExtDAOCalendarEvents;
import com.belsaro.mdc.android.dao.DAOTabGen;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.CalendarEvent;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements OnCalendarEventListener, so the planner reports selection, creation, edits, removals,
 * date changes and detail requests directly to this panel; validation always passes and activity
 * results are ignored.
 */
public class PanelQuestionAnswerCalendar extends PanelQuestion implements OnCalendarEventListener {

    /**
     * Set in onAddComponents; the answer, extension and summary getters read the current selection
     * from it, so they expect that method to have run first.
     */
    private PlannerView mPlannerView = null;

    /**
     * Key under which onDateChanged records the planner's displayed day in the question's extra
     * info.
     */
    private static final String Q_EXTRA_INFO_SELECTEDDATE = "selectedDate";

    /**
     * Lookup rows offered in the planner's table picker through getItemList1; left null if loading
     * throws before a search completes.
     */
    private Vector<TabGen> vData = null;
    /**
     * Definition of the lookup table; null when none is found or loading fails, in which case
     * getItemDef1 offers no table picker.
     */
    private TabGenDef tgDef = null;

    /**
     * Answer items offered as the second picker list; built only when the question has idri > 0,
     * otherwise left null and handed to the planner as null.
     */
    private Vector<ItemDetail> mListOfAnswerItems = null;
    /**
     * Events built from the configured events table; the adapter lets them replace or hide
     * same-key events from the database. Stays null when no events table is configured.
     */
    private Vector<CalendarViewEvent> mListOfTabgenCalendarViewEvents = null;
    /**
     * True when the question asks to show all stored events; otherwise each day shows only the
     * events recorded for the current question.
     */
    private boolean mEventVisibilityAll = false;

    public PanelQuestionAnswerCalendar(FrmMdcApp frm, LayoutInflater inflater, Question quest) {
        super(frm, inflater, quest);
    }

    @Override
    public boolean onValidate() {
        // No validation: any selection, including no selection, is accepted.
        return true;
    }

    /**
     * Static formatter shared by all instances for the planner's day string; a day on the 5th of
     * March formats as the four year digits followed by 0305.
     */
    private static SimpleDateFormat mSdfyyyyMMdd = new SimpleDateFormat("yyyyMMdd");

    @Override
    public PanelQuestionComponent onAddComponents() {
        // Inflated without a parent; it is attached to the returned component as its fixed content
        // further down.
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_closed_planner, null);

        final String lookupTab = mCurrentQuestion.getLookupTableName();
        final String lookupAlternativeTab = mCurrentQuestion.getLookupAlternativeTableName();
        // Reference value that filters the lookup search; an empty string means no filter and
        // selects the unfiltered search overloads below.
        final String refQuest = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
        final int lookupSearchField = mCurrentQuestion.getLookupSearchFieldIndex();
        final int lookupOrderField = mCurrentQuestion.getLookupOrderFieldIndex();
        // Any order type other than ASC maps to DESC.
        final DAOTabGen.SearchOrderType lookupOrder = mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC ? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC;
        // Carico il TabGenDef
        try {
            // Loaded before loadTabgenEvents runs further down, because the event converters build
            // ItemDefs from tgDef.
            tgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupTab);

            // Eseguo la ricerca
            final int maxRec = 300;
            // Each search returns at most maxRec rows of LIST type for this question's idq and
            // idd; with a reference value the search is filtered by it on the search field,
            // otherwise it is unfiltered.
            if (refQuest.length() > 0) {
                vData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTab, refQuest, lookupSearchField, "", lookupOrderField, lookupOrder, maxRec, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
            }else{
                vData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTab, lookupSearchField, "", lookupOrderField, lookupOrder, maxRec, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
            }

            // The alternative table is used only when the primary search found nothing. The
            // filtered search is tried there first when a reference exists, and the unfiltered
            // search runs when there is no reference or the filtered one is also empty.
            if (vData.size() == 0 && lookupAlternativeTab.length() > 0) {
                // Eseguo la ricerca
                if (refQuest.length() > 0) {
                    vData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTab, refQuest, lookupSearchField, "", lookupOrderField, lookupOrder, maxRec, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
                }
                if (refQuest.length() == 0 || vData.size() == 0) {
                    vData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTab, lookupSearchField, "", lookupOrderField, lookupOrder, maxRec, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
                }
            }

            // Check se è un lookup su tabella condiviso con altre domande e se compilabile solo 1 volta
            if (tgDef != null && tgDef.isNotAcceptMultiAnswerAtSameRecord()) {
                // Ricerco i TgKey in AnswerExt relativi alla tabella di LOOKUP trovata
                Vector<String> vAnsTgKey = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
                // Removes rows in place through the iterator, dropping every row whose key is
                // already used in an answer of this question, so one record can't be chosen twice;
                // removing through vData inside a for-each loop would throw
                // ConcurrentModificationException.
                for (Iterator<TabGen> iterator = vData.listIterator(); iterator.hasNext(); ) {
                    if (vAnsTgKey.contains((iterator.next()).getKey())) {
                        iterator.remove();
                    }
                }
            }

            // Counted after the removal above, so the toast appears only when exactly maxRec rows
            // remain: 300 found with none removed shows it, while 300 found with 2 removed leaves
            // 298 and shows nothing.
            final int foundValue = vData.size();
            if (foundValue == maxRec) {
                mFrmMdcApp.showToast(String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), foundValue));
            }

        } catch (Exception e) {
            // A lookup failure is only logged; the calendar is still built, with vData possibly
            // null or not yet filtered.
            Logger.e(e);
        }
        // Table events are loaded once here and kept for the adapter's per-day and per-key
        // lookups.
        if(!mCurrentQuestion.getCalendarEventsTableName().isEmpty()){
            loadTabgenEvents();
        }

        // Any other visibility setting keeps the default of filtering by the current question.
        if(mCurrentQuestion.getCalendarEventVisibility() == Question.CalendarEventVisibility.ALL){
            mEventVisibilityAll = true;
        }

        mPlannerView = (PlannerView) layout.findViewById(R.id.planner);

        mPlannerView.setCalendarViewType(0);

        mPlannerView.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());

        // Maps the question's item-definition type to the planner's event-creation mode; if none
        // of the four values matches, the planner keeps its own default.
        if(mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.LOOKUP_ONLY){
            mPlannerView.setCalendarCreateEventType(EventType.LOOKUP_ONLY);
        }else if(mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.FREE_ONLY){
            mPlannerView.setCalendarCreateEventType(EventType.FREE_ONLY);
        }else if(mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.LOOKUP_AND_FREE){
            mPlannerView.setCalendarCreateEventType(EventType.LOOKUP_AND_FREE);
        }else if(mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.NOTHING){
            mPlannerView.setCalendarCreateEventType(EventType.NOTHING);
        }

        if(mCurrentQuestion.isCalendarEventsUnselectable()){
            mPlannerView.setEventSelectable(false);
        }

        // Applied after the settings above, so read-only wins: no event creation and no selection,
        // whatever the item-def type or selectability flag.
        if(mCurrentQuestion.isReadOnly()){
            mPlannerView.setCalendarCreateEventType(EventType.NOTHING);
            mPlannerView.setEventSelectable(false);
        }

        // Each available answer item becomes an ItemDetail whose key is the item's idi as text, so
        // idi 12 gives key "12"; getCalendarEvent later joins these keys into the stored
        // selection.
        if(mCurrentQuestion.getIdri() > 0){
            mListOfAnswerItems = new Vector<>();
            Vector<AnswerItem> list = mCurrentQuestion.getAvailableAnswerItems();
            if(list != null){
                for (AnswerItem item : list){
                    mListOfAnswerItems.add(new ItemDetail(Integer.toString(item.getIdi()), item.getDesc()));
                }
            }
        }

        mPlannerView.lockMonth(this.mCurrentQuestion.isCalendarLockMonth());

        // The adapter is the planner's source for events, picker definitions and lists, colours
        // and the read-only flag; the listener routes the planner's callbacks to this panel.
        mPlannerView.setCalendarAdapter(new MyCalendarAdapter(mFrmMdcApp, Calendar.getInstance()));
        mPlannerView.setCalendarEventListener(this);

        // Defaults to now; a stored answer may move it to the saved day.
        Calendar selDate = Calendar.getInstance();

        if(mCurrentQuestion.getAnswer() != null){
            // A saved answer comes in two forms: a JSON object with eventkey and selecteddate, or
            // the bare event key.
            if(mCurrentQuestion.getAnswer().getVal().length() > 0) { // caricamento di una domanda già risposta
                String answer = mCurrentQuestion.getAnswer().getVal();
                //Controlla passando da Gson
                JSonAnswerValue jSonAnswerValue = null;
                // Parse failures are swallowed and leave null, so a value that isn't such a JSON
                // object is treated as the bare event key.
                try {
                    jSonAnswerValue = new Gson().fromJson(answer, JSonAnswerValue.class);
                } catch (Exception e) {}

                if(jSonAnswerValue != null){
                    mPlannerView.setSelectedCalendarViewEvent(jSonAnswerValue.eventkey);
                    selDate.setTime(AppDateTime.convertStringToDate(jSonAnswerValue.selecteddate, 7, new Date()));
                    // Rewrites the answer value to just the event key, the same form that
                    // getCurrentAnswerValue produces.
                    mCurrentQuestion.getAnswer().setVal(jSonAnswerValue.eventkey);

                }else{
                    // For a bare key, the day to show comes from the first extension record, used
                    // only if it has progressivo 1 and its val05 parses as a long of epoch
                    // milliseconds; otherwise the current time stays.
                    mPlannerView.setSelectedCalendarViewEvent(answer);
                    // controlla extra
                    long iniTime = 0;
                    Vector<AnswerExt> listExt = mCurrentQuestion.getListOfAnswersExt();
                    if(listExt != null && listExt.size() > 0 && listExt.get(0).getProgressivo() == 1) {
                        try{
                            iniTime = Long.parseLong(listExt.get(0).getVal05());
                        }catch(Exception e){
                            iniTime = 0;
                        }
                    }
                    if(iniTime != 0) {
                        selDate.setTimeInMillis(iniTime);
                    }
                }
            }
        }

        // The planner layout is returned as the fixed content of this component.
        PanelQuestionComponent panelComp = new PanelQuestionComponent(null, false, false);
        panelComp.setFixedPanelConent(layout);

        // Opens the planner on the selected day in yyyyMMdd form.
        mPlannerView.setDate(mSdfyyyyMMdd.format(selDate.getTime()));

        return panelComp;
    }

    @Override
    public String getCurrentAnswerValue() {
        // The answer is the selected event's key, or an empty string when nothing is selected.
        CalendarViewEvent event = mPlannerView.getSelectedCalendarViewEvent();
        return event != null ? event.getEventKey() : "";
    }

    /**
     * Builds up to three extension records for the selected event, numbered by progressivo: 1
     * holds the event's own data, 2 the linked lookup record and 3 the chosen answer items. With
     * nothing selected it returns an empty vector.
     */
    @Override
    public Vector<AnswerExt> getCurrentAnswerExtValue(String allRecords) {
        Vector<AnswerExt> lstExt = new Vector<>();
        CalendarViewEvent event = mPlannerView.getSelectedCalendarViewEvent();
        if(event != null){
            // Converted back to a CalendarEvent, so the stored fields match what onEventCreate
            // writes to the database.
            CalendarEvent calendarEvent = getCalendarEvent(event);
            AnswerExt extEvent = new AnswerExt(calendarEvent.getIdq(), calendarEvent.getIdd(), 0, 1, calendarEvent.getEventkey(), calendarEvent.getSourcetabname(), calendarEvent.getSourcereckey(), calendarEvent.getTitle(), calendarEvent.getDescription(), calendarEvent.getStartmillis(), calendarEvent.getEndmillis(), calendarEvent.getColor(), "", "", "");
            lstExt.add(extEvent);
            if(!calendarEvent.getTabname().isEmpty() && !calendarEvent.getReckey().isEmpty()) {
                // Written only when both the table name and the record key are set; table T and
                // key K are stored as "|T|-|K|".
                extEvent = new AnswerExt(calendarEvent.getIdq(), calendarEvent.getIdd(), 0, 2, calendarEvent.getEventkey(), "|" + calendarEvent.getTabname() + "|-|" + calendarEvent.getReckey() + "|", "", "", "", "", "", "", "", "", "");
                lstExt.add(extEvent);
            }
            if(calendarEvent.getIdri() > 0) {
                // The event's item-id string is stored next to idri as text; this record is
                // written only when idri > 0.
                extEvent = new AnswerExt(calendarEvent.getIdq(), calendarEvent.getIdd(), 0, 3, calendarEvent.getEventkey(), calendarEvent.getIdisString(), String.valueOf(calendarEvent.getIdri()), "", "", "", "", "", "", "", "");
                lstExt.add(extEvent);
            }
        }
        return lstExt;
    }

    /**
     * Collects the selected event's details into at most one summary row; the generator gathers
     * lines through setVal1 and addRow, and getSummaryRow returns them together.
     */
    @Override
    public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
        Vector<AppDataCollectionSummary.SummaryRow> lstRows = new Vector<>();

        AppDataCollectionSummary.SummaryRowGenerator rowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());

        // Set only by content lines; the time line alone never causes a row to be returned.
        boolean createRow = false;
        CalendarViewEvent event = mPlannerView.getSelectedCalendarViewEvent();
        if(event != null) {
            CalendarEvent calendarEvent = getCalendarEvent(event);

            Calendar initDay = Calendar.getInstance();
            // Start and end are stored as millisecond strings; a non-numeric value throws
            // NumberFormatException out of this method.
            initDay.setTimeInMillis(Long.parseLong(calendarEvent.getStartmillis()));

            Calendar endDay = Calendar.getInstance();
            endDay.setTimeInMillis(Long.parseLong(calendarEvent.getEndmillis()));

            // Compares only the day of the month. If the days differ, the end shows its day, as in
            // 05 Mar 09:00 - 06 Mar 10:00; on the same day only its time shows, as in 05 Mar 09:00
            // - 11:30. Month names follow the default locale.
            String dateFormatStr = initDay.get(Calendar.DATE) != endDay.get(Calendar.DATE) ? "dd MMM HH:mm" : "HH:mm";
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);

            // The linked lookup record adds its table fields, when the lookup definition is known,
            // and its first value as a line; any DAO error skips it without a line.
            if (!calendarEvent.getTabname().isEmpty() && !calendarEvent.getReckey().isEmpty()) {
                try {
                    TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(calendarEvent.getTabname(), calendarEvent.getReckey());
                    if (tg != null) {
                        try {
                            if(tgDef != null){
                                rowGenerator.setValTable(tgDef, tg);
                            }
                            rowGenerator.setVal1(tg.getVal01());
                            rowGenerator.addRow();
                        } catch (Exception e) {
                        }
                        // Set once the record exists, even if building its line threw.
                        createRow = true;
                    }

                } catch (Exception e) {
                }
            }

            if(!calendarEvent.getTitle().isEmpty()){
                rowGenerator.setVal1(calendarEvent.getTitle());
                rowGenerator.addRow();
                createRow = true;
            }

            if(!calendarEvent.getDescription().isEmpty()){
                rowGenerator.setVal1(calendarEvent.getDescription());
                rowGenerator.addRow();
                createRow = true;
            }

            // Each stored item id is resolved to its description within the idri list; ids with no
            // matching item add no line.
            if(calendarEvent.getIdri() > 0) {
                Vector<Integer> listOfIdis = calendarEvent.getIdisList();
                try {
                    AExtDAOAnswersItems daoAnswerItem = AppDb.getInstance().getDAOFactory().getDAOAnswersItems();
                    for (int i = 0; i < listOfIdis.size(); i++){
                        int idi = listOfIdis.get(i);
                        AnswerItem answItem = daoAnswerItem.getRecord(idi, calendarEvent.getIdri());
                        if(answItem != null) {
                            rowGenerator.setVal1(answItem.getDesc());
                            rowGenerator.addRow();
                            createRow = true;
                        }
                    }
                } catch (Exception ex) {
                }

            }

            // The time range is always added as the last line.
            String timeDescription = new SimpleDateFormat("dd MMM HH:mm").format(initDay.getTime()) + " - " + dateFormat.format(endDay.getTime());
            rowGenerator.setVal1(timeDescription);
            rowGenerator.addRow();
        }

        // Returns an empty vector when nothing is selected or the event has no content lines.
        if(createRow){
            lstRows.add(rowGenerator.getSummaryRow());
        }

        return lstRows;
    }

    /**
     * Gives the planner this panel's state: events per day and by key, the table and answer-item
     * picker definitions with their lists, the colour choices and the read-only flag.
     */
    private class MyCalendarAdapter extends CalendarAdapter {

        MyCalendarAdapter(Context context, Calendar calendar) {
            super(context, calendar);
        }

        /**
         * Order follows the HashMap's key iteration, so a day's events come back in no defined
         * order.
         */
        private Vector<CalendarViewEvent> toVector(HashMap<String, CalendarViewEvent> hashEventList){
            Vector<CalendarViewEvent> vector= new Vector<>();
            for (String key : hashEventList.keySet()) {
                vector.add(hashEventList.get(key));
            }
            return vector;
        }

        /**
         * Table-loaded events are searched first, then the calendar-events DAO; a miss or any
         * exception returns null.
         */
        private CalendarViewEvent getCalendarViewEventByEventKey(String key){
            try {

                if(mListOfTabgenCalendarViewEvents != null){
                    for(int i = 0; i < mListOfTabgenCalendarViewEvents.size(); i++){
                        if((mListOfTabgenCalendarViewEvents.get(i).getEventKey().equals(key))){
                            return mListOfTabgenCalendarViewEvents.get(i);
                        }
                    }
                }

                CalendarEvent calEvent = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents().getRecord(key);
                if(calEvent != null){
                    return getCalendarViewEvent(calEvent);
                }

            } catch (Exception e) {
            }
            return null;
        }


        /**
         * Merges stored events with table events by event key. Database events go in first, and a
         * table event on this day then replaces the entry with the same key, or removes it when
         * marked deleted. With database keys A and B and table events A deleted and B changed,
         * only the table's B is left.
         */
        @Override
        public Vector<CalendarViewEvent> getEventsOfDay(String day) {
            HashMap<String, CalendarViewEvent> hashEventList = new HashMap<>();
            Vector<CalendarEvent> eventList = null;
            AExtDAOCalendarEvents dao = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents();
            try {
                // Without the visibility flag, only events recorded for the question that
                // AppDataCollection holds as current are read.
                if(mEventVisibilityAll){
                    eventList = dao.getRecordOfDay(day);
                }else{
                    eventList = dao.getRecordOfDay(day, AppDataCollection.getInstance().getCurrentQuestion().getIdq(), AppDataCollection.getInstance().getCurrentQuestion().getIdd());
                }
            } catch (Exception e) {
                // A DAO failure leaves eventList null, so only table events appear for that day.
                e.printStackTrace();
            }

            if(eventList != null) {
                for(int i = 0; i < eventList.size(); i++){
                    CalendarEvent event = eventList.get(i);
                    CalendarViewEvent calendarEvent = getCalendarViewEvent(event);
                    hashEventList.put(calendarEvent.getEventKey(), calendarEvent);
                }
            }
            if(mListOfTabgenCalendarViewEvents != null){
                for (CalendarViewEvent calendarViewEvent : mListOfTabgenCalendarViewEvents) {
                    if (calendarViewEvent.isInDay(day)) {
                        if (calendarViewEvent.isDeleted()) {
                            if (hashEventList.containsKey(calendarViewEvent.getEventKey())) {
                                hashEventList.remove(calendarViewEvent.getEventKey());
                            }
                        } else {
                            hashEventList.put(calendarViewEvent.getEventKey(), calendarViewEvent);
                        }
                    }
                }
            }
            return toVector(hashEventList);
        }

        @Override
        public CalendarViewEvent getEvent(String eventKey) {
            return getCalendarViewEventByEventKey(eventKey);
        }


        @Override
        public boolean isReadOnly() {
            return mCurrentQuestion.isReadOnly();
        }

        /**
         * Definition of the table picker, built from tgDef; null when there is no lookup
         * definition.
         */
        @Override
        public ItemDef getItemDef1() {
            if (tgDef != null) {
                return new ItemDef(tgDef.getTabName(), tgDef.getTabDescripion(), true, true, false, tgDef.hasMoreOneFields(), ItemDef.Type.TABLE_DATA);
            }else{
                return null;
            }
        }

        /**
         * Lookup rows as key and first-value pairs; empty when the search found nothing or failed.
         */
        @Override
        public Vector<ItemDetail> getItemList1() {
            Vector<ItemDetail> itemList = new Vector<>();
            if(vData != null) {
                for (TabGen tg : vData) {
                    itemList.add(new ItemDetail(tg.getKey(), tg.getVal01()));
                }
            }
            return itemList;
        }

        /**
         * Fixed palette of five colours, each named by a string resource; getCalendarEvent stores
         * the chosen one as a hex string.
         */
        @Override
        public Vector<ColorListItem> getCalendarEventColors(){
            Vector<ColorListItem> colorList = new Vector<>();
            colorList.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameRed), Color.parseColor("#CC0000")));
            colorList.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameGreen), Color.parseColor("#669900")));
            colorList.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameAzure), Color.parseColor("#0099CC")));
            colorList.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameOrange), Color.parseColor("#FF8800")));
            colorList.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNamePurple), Color.parseColor("#9933CC")));
            return colorList;
        }

        /**
         * Answer-item picker, offered only when the question has idri > 0; idri as text identifies
         * it, and the question's title, required flag and multi-selection type configure it.
         */
        @Override
        public ItemDef getItemDef2() {
            if (mCurrentQuestion.getIdri() > 0) {
                return new ItemDef(Integer.toString(mCurrentQuestion.getIdri()), mCurrentQuestion.getCalendarAnswerItemsTitle(), mCurrentQuestion.isCalendarAnswerItemsRequired(), false, mCurrentQuestion.getCalendarAnswerItemsType() == Question.CalendarAnswerItemsType.MULTI, false, ItemDef.Type.FREE_DATA);
            }else{
                return null;
            }
        }

        /**
         * Null whenever getItemDef2 also returns null.
         */
        @Override
        public Vector<ItemDetail> getItemList2() {
            return mListOfAnswerItems;
        }

    }

    /**
     * A click needs no action; selection is handled in onEventSelect.
     */
    @Override
    public void onEventClick(CalendarViewEvent event){
    }

    /**
     * A new event is inserted as built from the view event. An edit replaces the stored record
     * only if one exists for its key. DAO failures are only logged.
     */
    @Override
    public void onEventCreate(CalendarViewEvent event, boolean isEditedEvent) {
        AExtDAOCalendarEvents dao = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents();
        CalendarEvent eventToDb = null;
        if(!isEditedEvent) {
            if (event != null) {
                eventToDb = getCalendarEvent(event);
                try {
                    dao.insertRecord(eventToDb, true);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }else{
            if (event != null) {
                CalendarEvent originalEvent = null;
                try {
                    originalEvent = dao.getRecord(event.getEventKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(originalEvent != null) {
                    eventToDb = getCalendarEvent(event);
                    // The record is rebuilt from the view event, given the stored progressivo
                    // plus one, and written back. Edits to keys not yet in the database
                    // are ignored.
                    eventToDb.setProgressivo(originalEvent.getProgressivo() + 1);
                    try {
                        dao.updateRecord(eventToDb, true);
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            }
        }

    }

    /**
     * Removal is a soft delete: the stored record is kept, marked deleted, given a progressivo one
     * higher and updated, so later reads see the deleted flag. Events not found in the database,
     * such as table-loaded ones, are left untouched.
     */
    @Override
    public void onEventRemove(CalendarViewEvent event){
        AExtDAOCalendarEvents dao = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents();
        if (event != null) {
            CalendarEvent originalEvent = null;
            try {
                originalEvent = dao.getRecord(event.getEventKey());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(originalEvent != null) {
                originalEvent.setProgressivo(originalEvent.getProgressivo() + 1);
                originalEvent.setDeleted(1);
                try {
                    dao.updateRecord(originalEvent, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When the question auto-advances, picking an event calls asyncNextUI to move on.
     */
    @Override
    public void onEventSelect(CalendarViewEvent event){
        if(event != null) {
            if(mCurrentQuestion.isAutoNext()){
                mFrmMdcApp.asyncNextUI();
            }
        }
    }


    /**
     * Guarded by PreventDblClick under this method's key, so a repeated tap is ignored; the
     * requested record is loaded and opened as a detail only if it is found.
     */
    @Override
    public void onRequestTabGenDetail(String tabName, String tabGenKey) {
        if (!PreventDblClick.canClick("PanelQuestionAnswerCalendar.onRequestTabGenDetail")) {
            return;
        }
        TabGen tg = null;
        try {
            tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabName, tabGenKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tg != null) {
            onDetailClick(new ViewTag(tg));
        }
    }

    /**
     * Records each change of displayed day in the question's extra info.
     */
    @Override
    public void onDateChanged(String selectedDate) {
        mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_SELECTEDDATE, selectedDate);
    }

    /**
     * Serializable holder that passes a lookup record to onDetailClick.
     */
    private class ViewTag implements Serializable {
        private static final long serialVersionUID = 1738920L;
        private TabGen tg = null;

        ViewTag(TabGen tgIn) {
            tg = tgIn;
        }

        public TabGen getTg() {
            return tg;
        }

    }

    @Override
    public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    /**
     * Opens the record together with the lookup table definition tgDef; failures are only logged.
     */
    private void onDetailClick(ViewTag tempTag) {

        //Apre il dettaglio del record di tabgen
        try {
            mFrmMdcApp.onLoockupRecordClick(tgDef, tempTag.getTg(), 0, -1, 0, null);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Builds mListOfTabgenCalendarViewEvents from each row returned for the configured events
     * table, skipping rows without calendar data. An exception stops the loop and keeps the events
     * built so far.
     */
    private void loadTabgenEvents(){

        mListOfTabgenCalendarViewEvents = new Vector<>();
        String tabName = mCurrentQuestion.getCalendarEventsTableName();
        Vector<TabGen> eventsTgList = null;

        try {
            eventsTgList = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabName);

            for (int i = 0; i < eventsTgList.size(); i++){
                TabGen tabEvent = eventsTgList.get(i);
                CalendarViewEvent calendarEvent = getCalendarViewEvent(tgDef, tabEvent);
                if(calendarEvent != null){
                    mListOfTabgenCalendarViewEvents.add(calendarEvent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a table row that carries calendar data into a view event, or returns null when it
     * has none. The tag records the row's own table and key, which getCalendarEvent later stores
     * as the event's source. A linked lookup record and answer items are attached as selections
     * only when their identifiers are present and resolve.
     */
    private CalendarViewEvent getCalendarViewEvent(TabGenDef tgDef, TabGen tabEvent){
        CalendarViewEvent calendarEvent = null;
        TabGen.TabGenCalendarEvent tabEventCalendar = tabEvent.getCalendarEvent();
        if(tabEventCalendar != null){
            String tableDestinationItemDefTitle = mCurrentQuestion.getCalendarAnswerItemsTitle();
            boolean tableDestinationItemDefRequired = mCurrentQuestion.isCalendarAnswerItemsRequired();
            boolean tableDestinationItemDefMultiSelect = mCurrentQuestion.getCalendarAnswerItemsType() == Question.CalendarAnswerItemsType.MULTI;
            calendarEvent = new CalendarViewEvent(tabEventCalendar.getEventID(), tabEventCalendar.getStartTime(), tabEventCalendar.getEndTime());
            calendarEvent.setTitle(tabEventCalendar.getTitle());
            calendarEvent.setDescription(tabEventCalendar.getDescription());
            try{
                // A colour that can't be parsed leaves the view event's default colour.
                calendarEvent.setColor(Color.parseColor(tabEventCalendar.getColor()));
            }catch (Exception ex){}
            // Any positive flag counts as true.
            calendarEvent.setDeleted(tabEventCalendar.getDeleted() > 0);
            calendarEvent.setSelectable(tabEventCalendar.getSelectable() > 0);
            calendarEvent.setTag(new CalendarViewEventTag(tabEvent.getTabName(), tabEvent.getKey()));

            if (!tabEventCalendar.getTabName().isEmpty() && !tabEventCalendar.getRecKey().isEmpty()) {
                ItemDef itemDef = new ItemDef(tabEventCalendar.getTabName(), tgDef.getTabDescripion(), true, true, false, tgDef.hasMoreOneFields(), ItemDef.Type.TABLE_DATA);
                try{
                    TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabEventCalendar.getTabName(), tabEventCalendar.getRecKey());
                    if (tg != null) {
                        calendarEvent.setSelectedItem(itemDef, new ItemDetail(tg.getKey(), tg.getVal01()));
                    }
                }catch (Exception e){
                    Logger.e(e);
                }
            }

            // Item ids with no matching answer item are dropped; if none resolve, no item
            // selection is set.
            if (tabEventCalendar.getIdri() > 0 && tabEventCalendar.getIdis().size() > 0) {
                ItemDef itemDef = new ItemDef(String.valueOf(tabEventCalendar.getIdri()), tableDestinationItemDefTitle, tableDestinationItemDefRequired, false, tableDestinationItemDefMultiSelect, false, ItemDef.Type.FREE_DATA);
                try{
                    AExtDAOAnswersItems daoAnswItem = AppDb.getInstance().getDAOFactory().getDAOAnswersItems();
                    Vector<ItemDetail> selectedItems = new Vector<>();
                    for(int item : tabEventCalendar.getIdis()){
                        AnswerItem answItem = daoAnswItem.getRecord(item, tabEventCalendar.getIdri());
                        if(answItem != null) {
                            selectedItems.add(new ItemDetail(String.valueOf(item), answItem.getDesc()));
                        }
                    }
                    if(selectedItems.size() > 0){
                        calendarEvent.setSelectedItems(itemDef, selectedItems);
                    }
                }catch (Exception e){
                    Logger.e(e);
                }
            }
        }
        return calendarEvent;
    }

    /**
     * Turns a view event into a stored record. Each of the three try blocks fills its own part, so
     * a missing tag, table selection or item selection leaves that part at "" or 0 and does not
     * stop the others.
     */
    private CalendarEvent getCalendarEvent(CalendarViewEvent event){

        String sourceTabName = "";
        String sourceRecKey = "";
        String tabName = "";
        String reckey = "";
        String selectedItems = "";
        int idri = 0;
        try {
            CalendarViewEventTag tag = (CalendarViewEventTag) event.getTag();
            sourceTabName = tag.getTabName();
            sourceRecKey = tag.getKey();
        } catch (Exception e) {}

        try {
            // Only the first TABLE_DATA definition and its first chosen item count; the
            // definition's type is stored as the table name.
            ItemDef itemDef2 = event.getItemDefByType(ItemDef.Type.TABLE_DATA).get(0);
            tabName = itemDef2.getType();
            Vector<ItemDetail> itemsDetails2 = event.getItemsDetails(itemDef2);
            reckey = itemsDetails2.get(0).getKey();
        } catch (Exception e) {}

        try {
            // Keys of all chosen items are joined with '|', so keys 3 and 7 give "3|7"; the
            // definition's type is parsed as idri.
            ItemDef itemDef1 = event.getItemDefByType(ItemDef.Type.FREE_DATA).get(0);
            idri = NumberUtils.convertStringToInteger(itemDef1.getType());
            Vector<ItemDetail> itemsDetails1 = event.getItemsDetails(itemDef1);
            for(ItemDetail itemDetail1 : itemsDetails1){
                selectedItems = selectedItems.length() == 0 ? itemDetail1.getKey() : selectedItems + "|" + itemDetail1.getKey();
            }

        } catch (Exception e) {}

        // Keeps only the low 24 bits and drops alpha, so 0x80123456 becomes "#123456".
        String color = String.format("#%06X", (0xFFFFFF & event.getColor()));

        // The record is tied to the current question's idq and idd, with start and end stored as
        // millisecond strings.
        return new CalendarEvent(color, "", "", "", "", "", event.getDescription(), Long.toString(event.getEndInMillis()), event.getEventKey(),  selectedItems, reckey, sourceRecKey, sourceTabName, Long.toString(event.getStartInMillis()), tabName, event.getTitle(), 0, 0, 0, 0, mCurrentQuestion.getIdd(), mCurrentQuestion.getIdq(), idri, 0);
    }

    /**
     * Converts a stored record into a view event, which is always returned; the tag is set only
     * when both source fields are non-empty, and the lookup and item selections are attached as in
     * the table-row converter.
     */
    private CalendarViewEvent getCalendarViewEvent(CalendarEvent event){
        String tableDestinationItemDefTitle = mCurrentQuestion.getCalendarAnswerItemsTitle();
        boolean tableDestinationItemDefRequired = mCurrentQuestion.isCalendarAnswerItemsRequired();
        boolean tableDestinationItemDefMultiSelect = mCurrentQuestion.getCalendarAnswerItemsType() == Question.CalendarAnswerItemsType.MULTI;

        // Parsing the millisecond strings throws NumberFormatException on non-numeric values.
        CalendarViewEvent calendarEvent = new CalendarViewEvent(event.getEventkey(), Long.parseLong(event.getStartmillis()), Long.parseLong(event.getEndmillis()));
        calendarEvent.setTitle(event.getTitle());
        calendarEvent.setDescription(event.getDescription());
        calendarEvent.setColor(Color.parseColor(event.getColor()));
        calendarEvent.setDeleted(event.getDeleted() > 0);

        if (!event.getSourcetabname().isEmpty() && !event.getSourcereckey().isEmpty()) {
            calendarEvent.setTag(new CalendarViewEventTag(event.getSourcetabname(), event.getSourcereckey()));
        }

        if (!event.getTabname().isEmpty() && !event.getReckey().isEmpty()) {
            ItemDef itemDef = new ItemDef(event.getTabname(), tgDef.getTabDescripion(), true, true, false, tgDef.hasMoreOneFields(), ItemDef.Type.TABLE_DATA);
            try{
                TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(event.getTabname(), event.getReckey());
                if (tg != null) {
                    calendarEvent.setSelectedItem(itemDef, new ItemDetail(tg.getKey(), tg.getVal01()));
                }
            }catch (Exception e){
                Logger.e(e);
            }
        }

        if (event.getIdri() > 0 && event.getIdisList().size() > 0) {
            ItemDef itemDef = new ItemDef(String.valueOf(event.getIdri()), tableDestinationItemDefTitle, tableDestinationItemDefRequired, false, tableDestinationItemDefMultiSelect, false, ItemDef.Type.FREE_DATA);
            try{
                AExtDAOAnswersItems daoAnswItem = AppDb.getInstance().getDAOFactory().getDAOAnswersItems();
                Vector<ItemDetail> selectedItems = new Vector<>();
                for(int item : event.getIdisList()){
                    AnswerItem answItem = daoAnswItem.getRecord(item, event.getIdri());
                    if(answItem != null) {
                        selectedItems.add(new ItemDetail(String.valueOf(item), answItem.getDesc()));
                    }
                }
                if(selectedItems.size() > 0){
                    calendarEvent.setSelectedItems(itemDef, selectedItems);
                }
            }catch (Exception e){
                Logger.e(e);
            }
        }

        return calendarEvent;
    }

    /**
     * Holds an event's source table name and record key; getCalendarEvent casts the view event's
     * tag back to this class.
     */
    private class CalendarViewEventTag implements Serializable {
        private static final long serialVersionUID = 17356220L;
        private String tabName;
        private String key;

        private CalendarViewEventTag(String tabName, String key) {
            this.tabName = tabName;
            this.key = key;
        }

        public String getTabName() {
            return tabName;
        }

        public String getKey() {
            return key;
        }
    }

    // Per passare driettamente i valori da JSon
    private class JSonAnswerValue implements Serializable{
        /**
         * Gson fills these fields by name from the stored JSON answer.
         */
        public String eventkey;
        public String selecteddate;
    }
}
