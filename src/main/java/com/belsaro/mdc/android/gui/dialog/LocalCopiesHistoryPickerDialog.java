/*
 * Shows a dialog with a read-only planner calendar listing the stored PDF copies of questionnaire
 * idq, each drawn as an event on the day in its file name. For every day the calendar asks for,
 * the inner adapter scans the app's private files directory, turns each matching file into an
 * event titled with the timestamp from its name, and gives it a colour that is kept for later
 * calls. Clicking an event opens FrmPdfView on that file, so the context passed in must also be a
 * FrmModel.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.widget.planner.CalendarAdapter;
import com.belsaro.android.lib.gui.widget.planner.PlannerView;
import com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.FrmPdfView;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.QuestionnaireDraft;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class LocalCopiesHistoryPickerDialog implements View.OnClickListener, OnCalendarEventListener {

	private LayoutInflater inflater = null;
	private int idq = 0;
	private Vector<RadioButton> vOfRb = null;
	private QuestionnaireDraftsPickerDialogListener listener = null;
	private Context context = null;
	/**
	 * Event colours keyed by file name, so a file keeps the same colour each time its day is
	 * redrawn while this object lives.
	 */
	private Hashtable<String, Integer> hsEventColor = null;
	
	public LocalCopiesHistoryPickerDialog(Context context, int idq) {
		this.context = context;
		this.idq = idq;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vOfRb = new Vector<RadioButton>();
		hsEventColor = new Hashtable<String, Integer>();
	}
	
	public void show() {

		View mainView = inflater.inflate(R.layout.dialog_local_copies_history_picker, null);

		PlannerView plannerView = (PlannerView) mainView.findViewById(R.id.localcopiescalendar);
		plannerView.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
		plannerView.setCalendarEventListener(this);

		// The calendar opens on the current date.
		plannerView.setCalendarAdapter(new MyCalendarAdapter(context, Calendar.getInstance()));
		plannerView.setCalendarCreateEventType(EventType.NOTHING);
		plannerView.setEventSelectable(false);
		
		// Any exception while building or showing the dialog is only logged, and no dialog
		// appears.
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(context);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setView(mainView);
			builder.setCancelable(true);
			builder.setPositiveButton(context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LocalCopiesHistoryPickerDialog.this.onBtnOkClick();
				dialog.cancel();
				dialog.dismiss();
			}});
			builder.setNegativeButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LocalCopiesHistoryPickerDialog.this.onBtnAbortClick();
				dialog.cancel();
				dialog.dismiss();
			}});
			builder.show();
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void onBtnOkClick() {
		// Reports the tag of the first checked button only, cast to QuestionnaireDraft; if none is
		// checked or no listener is set, OK just closes the dialog.
		for(RadioButton rb:vOfRb) {
			if(!rb.isChecked()) continue;
			if(listener != null) listener.onDraftSelected((QuestionnaireDraft) rb.getTag());
			break;
		}
	}
	
	private void onBtnAbortClick() {
		
	}
	
	@Override
	public void onClick(View v) {
		// Makes the buttons act as one radio group: the clicked button stays checked and the first
		// other checked one is cleared. The loop stops there on the rule that at most one other
		// button is checked.
		if(v instanceof RadioButton) {
			RadioButton rb = (RadioButton) v;
			for (int i=0, len=vOfRb.size(); i<len; i++) {
				RadioButton c1 = vOfRb.get(i);
				if(c1 == rb) continue;
				if(c1.isChecked()) {
					c1.setChecked(false);
					break;
				}
			}
		}
	}

	@Override
	public void onEventClick(CalendarViewEvent event) {
		// Throws ClassCastException if the context is not a FrmModel.
		FrmModel frmModel = (FrmModel) context;
		Bundle params = new Bundle();
		// The event key is the absolute path with its extension removed (see getEventsOfDay), so
		// adding ".pdf" gives back the full file path.
		params.putSerializable("pdffilepath", event.getEventKey() + ".pdf");
		frmModel.showForm(FrmPdfView.class, 0, params, true, false);
	}
	
	@Override
	public void onEventCreate(CalendarViewEvent event, boolean isNew) {
	}

	@Override
	public void onEventRemove(CalendarViewEvent event) {
	}

	@Override
	public void onEventSelect(CalendarViewEvent event) {
	}

	@Override
	public void onRequestTabGenDetail(String tabGenTableName, String tabGenKey) {
	}
	
	@Override
	public void onDateChanged(String date) {
	}

	/**
	 * Inner class, so it reads idq, context and hsEventColor from the enclosing dialog; only
	 * isReadOnly and getEventsOfDay carry data, and the other getters return null.
	 */
	private class MyCalendarAdapter extends CalendarAdapter {

		public MyCalendarAdapter(Context context, Calendar currentDate) {
			super(context, currentDate);
		}

		@Override
		public boolean isReadOnly() {
			return true;
		}

		@Override
		public ItemDef getItemDef1() {
			return null;
		}

		@Override
		public ItemDef getItemDef2() {
			return null;
		}

		@Override
		public Vector<ItemDetail> getItemList1() {
			return null;
		}

		@Override
		public Vector<ItemDetail> getItemList2() {
			return null;
		}

		/**
		 * Lists the directory again on every call, so a file added or removed shows up the next
		 * time that day is drawn.
		 */
		@Override
		public Vector<CalendarViewEvent> getEventsOfDay(String sDate) {
			Vector<CalendarViewEvent> vOut = new Vector<CalendarViewEvent>();

			//Applico il filtro solo sulle date
			final String fileNameFilter = idq + "_" + sDate + "_";
			
			File dir = context.getFilesDir();
			// Keeps names of the form idq_sDate_..., ending in "pdf"; for idq 7 and sDate X the
			// prefix is "7_X_".
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename)
				{ return filename.startsWith(fileNameFilter) && filename.endsWith("pdf"); }
			});
	
			for(File f:files) {
				String sEventKey = f.getName();
				// Drops the extension and takes the text after the last underscore as the
				// timestamp: ".../7_X_1000.pdf" gives path ".../7_X_1000" and text "1000".
				String sPathName = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf('.'));
				int pdfReportSuffixIdx = sPathName.lastIndexOf('_');
				String sTsDataCollection = sPathName.substring(pdfReportSuffixIdx+1);
				
				//Title
				Logger.d("sTsDataCollection: " + sTsDataCollection);
				long tsDataCollection = NumberUtils.convertStringToLong(sTsDataCollection);
				// The number is read as milliseconds since the epoch and shown in the device's
				// default time zone.
				String sDateTime = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date(tsDataCollection));
				//Color
				int eColor = 0;
				if(hsEventColor.containsKey(sEventKey)) {
					eColor = hsEventColor.get(sEventKey);
				} else {
					Random rnd = new Random();
					// Fully opaque colour with each channel from 0 to 255, picked once per file
					// name and then reused through the map.
					eColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
					hsEventColor.put(sEventKey, eColor);
				}				
				// The key is the path without extension, which onEventClick relies on; the colour
				// map is keyed by the bare file name instead.
				CalendarViewEvent ce = new CalendarViewEvent(sPathName);
				ce.setTitle(sDateTime);
				ce.setColor(eColor);
				vOut.add(ce);
			}
			return vOut;
		}

		@Override
		public Vector<ColorListItem> getCalendarEventColors() {
			return null;
		}

		@Override
		public CalendarViewEvent getEvent(String eventKey) {
			return null;
		}
	}
}
