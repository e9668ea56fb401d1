/*
 * Lets the user reorder lookup entries by dragging, then passes the new order to the script layer
 * and back to the caller. The caller passes idq, idd, a serializable collection of TabGen and a
 * title under the KEY_ constants; onCreate reads them, wraps each entry in a numbered pair and
 * binds the list to a DragListView. After the user confirms, the order in mItemArray goes to
 * lookupManualSortCallback, and when the script returns an idd of at least 1, the order is saved
 * to the local sort-order table and returned with RESULT_OK.
 */
package com.belsaro.mdc.android.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.dao.AExtDAOTabGenLocalSortOrder;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.LookupDragSortItemAdapter;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenLocalSortOrder;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Vector;

public class FrmLookupDragSort extends FrmModel {

	public static final String KEY_IDQ 					= "keyidq";
	public static final String KEY_IDD 					= "keyidd";
	public static final String KEY_TAB_GEN_ARRAY_DATA	= "keytabgenarraydata";
	public static final String KEY_TITLE				= "keytitle";
	/**
	 * Result extras: the sorted Vector of TabGen and the next idd returned by the script.
	 */
	public static final String RETURN_REQUEST_NEXT_IDD	= "keyrequestnextidd";
	public static final String RETURN_SORTED_DATA 		= "keyreturndata";
	public static final int REQUEST_CODE 				= 28590;

	private DragListView mDragListView;
	private ArrayList<Pair<Long, TabGen>> mItemArray; 


	private MenuItem mnuDone = null;

	// Attributes
	private int mIdq				 	= 0;
	private int mIdd				 	= 0;
	/**
	 * Starts empty, so the list still builds when no extras arrive or reading them fails.
	 */
	private ArrayList<TabGen> mVData	 		= null;
	private String mTitle					= "";		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_lookup_drag_sort);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mVData = new ArrayList<TabGen>();

		// A failure partway through keeps the values read so far; if the cast fails, mIdq and mIdd
		// are set but the list stays empty and the title stays "".
		Bundle extras = getIntent().getExtras();
		if (extras != null) { 
			try {
				mIdq = extras.getInt(KEY_IDQ);
				mIdd = extras.getInt(KEY_IDD);
				// Unchecked cast: the caller puts a collection of TabGen (a Vector) under this key.
				mVData = new ArrayList<TabGen>((java.util.Collection<TabGen>) extras.getSerializable(KEY_TAB_GEN_ARRAY_DATA)); 
				mTitle = extras.getString(KEY_TITLE); 
			} catch (Exception ex) {
				Logger.e(ex);
			}
		}

		// mTitle can be null here if the extras carry no title.
		setTitle(mTitle);

		createListView();

		setupListView();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

		// Done button
		mnuDone = menu.add(Menu.NONE, 1, 1, getString(R.string.confirmMenu));
		mnuDone.setIcon(appGuiCustomization.getMenuIconConfirm());
		mnuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == mnuDone.getItemId()) {
			done();
		} else if (item.getItemId() == android.R.id.home) {  
			finish();
		} 
		return super.onOptionsItemSelected(item);
	}


	private void done() {
		DialogCallback dialogCallback = new DialogCallback() {

			@Override
			public void onPositiveButton(String value) {
				// Takes the entries in their current list order, which is the order that is sent
				// to the script, stored and returned.
				final Vector<TabGen> vData = new Vector<TabGen>();
				for (Pair<Long, TabGen> pair : mItemArray) {
					vData.add(pair.second);
				}
				
				AppDataCollectionScript appDataCollectionScript = AppDataCollectionScript.getInstance();
				
				appDataCollectionScript.lookupManualSortCallback(mIdd, vData, new JSReturnCallBack() {
					
					@Override
					public void onError(String errorMessage) {
						JSUtils.showJSErrorDialog(FrmLookupDragSort.this, errorMessage);
					}
					
					@Override
					public void onReturn(int idd, boolean result) {
						// An idd below 1 leaves the screen open, with nothing saved or returned.
						if (idd >= 1) {
							// Store the new order
							storeOrder();
							
							returnData(vData, idd);
						}
					}
				});	
			}

			@Override
			public void onNegativeButton() {}

			@Override
			public void onNeutralButton() {}
		};
		showDialog(getString(R.string.msgConfirmLookupManualSort), 
				getString(R.string.ok),  
				getString(R.string.cancel),
				dialogCallback);

	}
	
	
	/**
	 * The next idd is stored under RETURN_REQUEST_NEXT_IDD together with the data, and finish
	 * closes the screen with RESULT_OK.
	 */
	private void returnData(Vector<TabGen> vData, int nextIdd) {
		Bundle resultBundle = new Bundle();
		resultBundle.putSerializable(FrmLookupDragSort.RETURN_SORTED_DATA, vData);
		resultBundle.putSerializable(FrmLookupDragSort.RETURN_REQUEST_NEXT_IDD, nextIdd);
		
		Intent result = new Intent();
		result.putExtras(resultBundle);
		setResult(RESULT_OK, result);
		finish();
	}


	private void createListView() {
		mDragListView = (DragListView) findViewById(R.id.dragListView);
		mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
		mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
			@Override
			public void onItemDragStarted(int position) {
			}

			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
			}
		});

		mItemArray = new ArrayList<>();
		// Numbering starts at 1, so three entries get the ids 1, 2 and 3, one id per entry.
		long counter = 0;
		for (TabGen tabGen : mVData) {
			mItemArray.add(new Pair<>(++counter, tabGen));
		}	
	}


	private void setupListView() {
		LookupDragSortItemAdapter listAdapter = new LookupDragSortItemAdapter(this, mItemArray, R.layout.row_lookup_drag_sort, R.id.itemLayout, true);
		mDragListView.setLayoutManager(new LinearLayoutManager(this));
		mDragListView.setAdapter(listAdapter, true);
		// Restricts dragging to vertical moves within the list.
		mDragListView.setCanDragHorizontally(false);
		mDragListView.setCustomDragItem(new MyDragItem(this, R.layout.row_lookup_drag_sort));
	}


	private void storeOrder() {
		try {
			// Writes one record per entry, carrying its key, table name, mIdd, mIdq and its
			// 1-based position.
			AExtDAOTabGenLocalSortOrder daoTabGenLocalSortOrzer = AppDb.getInstance().getDAOFactory().getDAOTabGenLocalSortOrder();
			
			int order = 0;
			for (Pair<Long, TabGen> pair : mItemArray) {
				order++;
				TabGen tabGen = pair.second;
				
				TabGenLocalSortOrder tabGenLocalSortOrder = new TabGenLocalSortOrder(tabGen.getKey(), tabGen.getTabName(), mIdd, mIdq, order);
				daoTabGenLocalSortOrzer.massiveInsertOrReplaceRecord(tabGenLocalSortOrder, true);
			}		
			
		} catch (Exception ex) {
			// Errors are only logged, and returnData still runs afterwards.
			Logger.e(ex);
		}
	}


	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}



	/**
	 * Builds the floating view shown while a row is dragged by copying the text and image of the
	 * touched row.
	 */
	private static class MyDragItem extends DragItem {

		MyDragItem(Context context, int layoutId) {
			super(context, layoutId);
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			CharSequence text = ((TextView) clickedView.findViewById(R.id.itemValue)).getText();
			Bitmap bitmap = null;
			try {
				// When the image is missing or is not a BitmapDrawable, bitmap stays null and the
				// drag view keeps the image from its layout.
				bitmap = ((BitmapDrawable) ((ImageView) clickedView.findViewById(R.id.itemImage)).getDrawable()).getBitmap();
			} catch (Exception ex) {
				
			}
			((TextView) dragView.findViewById(R.id.itemValue)).setText(text);
			if (bitmap != null)  
				((ImageView) dragView.findViewById(R.id.itemImage)).setImageBitmap(bitmap);
			dragView.findViewById(R.id.itemLayout).setBackgroundColor(dragView.getResources().getColor(R.color.lightSeparator));
		}
	}

}
