/*
 * Shows the sync history from AppSyncLog as HTML-formatted text and lets the user clear it.
 * onResume rebuilds the text each time the screen comes to the front, and Clear empties the log
 * and rebuilds it at once.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppSyncLog;
import com.belsaro.mdc.android.gui.model.FrmModel;

import java.util.Vector;

public class FrmLogSync extends FrmModel  {
	
	// GUI elements 
	private TextView txtLog							= null;
	private MenuItem mnuClear 						= null;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_logsync);
		setTitle(R.string.barSyncHistoryMenuLabel);
		
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        txtLog = (TextView) findViewById(R.id.txtLog);
	}


	public void onResume() {
		super.onResume();
		// Get the log sync and refresh the layout
		refreshData();
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
		
		mnuClear = menu.add(Menu.NONE, 1, 1, R.string.clearLogSyncMenu);
		mnuClear.setIcon(appGuiCustomization.getMenuIconDelete());
		mnuClear.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == mnuClear.getItemId()) {
			AppSyncLog.getInstance().clear();
			refreshData();			
		} else if (item.getItemId() == android.R.id.home) {  
	    	backActionPerformed();
	    } 
		// Returns true for every item, including ones not matched above.
		return true;
	}

	
	private void refreshData() {
		// Clear the log 
		txtLog.setText("");
		// Newlines count only as whitespace to Html.fromHtml, so visible line breaks come from
		// markup inside the log lines.
		Vector<String> vLog = AppSyncLog.getInstance().getHtmlLogLines();
		// Stays true only when the vector has no lines, in which case the no-history message is
		// shown in their place.
		boolean empty = true;
		StringBuffer sbLog = new StringBuffer();
		for (String s : vLog) {
			empty = false;
			sbLog.append(s + "\n");
		}
		
		// If the log is empty
		if (empty) {
			sbLog.append(getString(R.string.msgNoSyncHistory));
		}
		
		// Set the log sync
		txtLog.setText(Html.fromHtml(sbLog.toString()));
	}
	

	private void backActionPerformed() {
		finish();
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)  {
			backActionPerformed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
	
}
