package com.belsaro.mdc.android.gui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.dao.DAOTabGen;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.Vector;

/**
 *  <b>Class summary:</b><br>
 *  Dialog for searching and selecting a record of a TabGen lookup table.
 */
public class LookupTabGenDialog implements AppParams.ParamsKeys {

	private String                     mLookupTableName   	= null;
	private String                     mFindRef				= null;
	private int                        mSearchFieldIndex	= 0;
	private int                        mOrderFieldIndex		= 0;
	private DAOTabGen.SearchOrderType  mOrderType         	= null;
	private TabGen                     mSelectedTg        	= null;
	private TabGenDef                  mTgDef             	= null;
	private LookupTabGenDialogListener mLookupTabGenDialogListener = null;
	private View mainView                         = null;
	private ImageButton btnSearch                 = null;
	private EditText txtSearch                    = null;
	private LayoutInflater inflater               = null;
	private CompoundButton mLastChecked 		  = null;
	private Vector<CompoundButton> mVOfCb         = new Vector<CompoundButton>();
	private CustomDialog mDialog                  = null;
	/**
	 * refreshData skips the query when the trimmed text equals this value.
	 */
	private String mLastSearchText                = null;
	private boolean mLastSearchDataFound          = false;
	private TypingSearchThread mTypingSearchThread= null;
	/**
	 * True while a search is posted but has not run yet. Requests that arrive meanwhile are
	 * dropped, not queued.
	 */
	private boolean mIsSearching                  = false;
	private Context mContext                      = null;
	private MdcHandler mSelectedHandler			  = null;
	private LinearLayout panelSearch 			  = null;
	private ScrollView scrollViewResult           = null;
	private LinearLayout panelResult              = null;
	private LinearLayout panelProgress            = null;
	private TextView txtDataNotFound			  = null;

	/**
	 * Builds the view and the dialog once, so show() can be called again for other tables.
	 */
	public LookupTabGenDialog(final Context context) {
		// Init data
		mContext = context;
		
		//Init handler in ui thread
		mSelectedHandler = new MdcHandler() {
      // Runs 300 ms after a click. It closes the dialog only when a listener is set. A null obj
      // means the user unchecked the item, which is reported as (null, null).
      public void handleMessage(Message msg) {
      	// Perform an action when the dialog is hiding
      	if (mLookupTabGenDialogListener != null) {
      		mDialog.dismiss();
  				MessageObj mObj = (MessageObj) msg.obj;
  				if(mObj != null) {
  					mLookupTabGenDialogListener.onSelected(mObj.getTgDef(), mObj.getTg());
  				} else {
  					mLookupTabGenDialogListener.onSelected(null, null);
  				}
      	}
			}
    };
		
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		// Init view
		mainView = inflater.inflate(R.layout.lookup_tabgen_dialog, null);
		panelSearch = (LinearLayout) mainView.findViewById(R.id.panelSearch);
		scrollViewResult = (ScrollView) mainView.findViewById(R.id.scrollViewResult);
		panelResult = (LinearLayout) mainView.findViewById(R.id.panelResult);
		panelProgress = (LinearLayout) mainView.findViewById(R.id.panelProgress);
		btnSearch = (ImageButton) mainView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	search(true);
      }
		});

		txtSearch = (EditText) mainView.findViewById(R.id.txtSearch);
		
		//Only if disableincrementalsearch params is set to false 
		//the search is gone when in writing the word
		if (!AppParams.getInstance().getBooleanValue("disableincrementalsearch")) {
  		txtSearch.addTextChangedListener(new TextWatcher() {
  			public void onTextChanged(CharSequence s, int start, int before, int count) {
          typingSearch();
        }
  			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  			public void afterTextChanged(Editable s) {}
  		});
		}
		
		txtDataNotFound = (TextView) mainView.findViewById(R.id.txtDataNotFound);

		// Create dialog
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setView(mainView);
			builder.setCancelable(true);
			// Cancel only dismisses the dialog and does not notify the listener.
			builder.setNegativeButton(mContext.getString(R.string.btn_dialog_cancel), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	      	dialog.dismiss();
	      }
			});
			// The dialog is only created here. show() displays it.
			mDialog = builder.create();
		} catch (Exception e) {
			Logger.d("AboutDialog.show() error : " + e.getMessage());
		}
	}
	
	/**
	 * Show the Record of the TabGen
	 */
	public void show(String title, String lookupTableName, TabGen selectedTg, String findRef, int searchFieldIndex, int orderFieldIndex, DAOTabGen.SearchOrderType orderType) {
		// Reset
		mLookupTableName = lookupTableName;
		mFindRef = findRef;
		mSearchFieldIndex = searchFieldIndex;
		mOrderFieldIndex = orderFieldIndex;
		mOrderType = orderType;
		mSelectedTg = null;
		mLastSearchText = null;
		// A selection without a key counts as none. This keeps getKey() non-null when rows are
		// matched in refreshData.
		if(selectedTg != null && selectedTg.getKey() != null) mSelectedTg = selectedTg;
		scrollViewResult.setVisibility(View.GONE);
		
		// Hide the not found message
		txtDataNotFound.setVisibility(View.GONE);
		
		//Show progress
		panelProgress.setVisibility(View.VISIBLE);
		
		//If the search index is > 0 then show the panelSearch
		if(searchFieldIndex > 0) {
			panelSearch.setVisibility(View.VISIBLE);
		} else {
			panelSearch.setVisibility(View.GONE);
		}
		
		// Show the dialog
		mDialog.setTitle(title);
		mDialog.show();		
		// The window exists only once the dialog is shown, so the keyboard mode is set afterwards.
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Show data
		search(true);
	}
	
	/**
	 * Set listener for the dialog events.
	 * @param listener
	 */
	public void setLookupTabGenDialogListener(LookupTabGenDialogListener listener) {
		mLookupTabGenDialogListener = listener;
	}
	
	/**
   * Used for dynamics research, auto response after the user stops typing.
   */
  private void typingSearch() {
    // Each keystroke aborts the pending thread and starts a new one. Only a pause of 250 ms leads
    // to a search.
    if(mTypingSearchThread == null) {
      mTypingSearchThread = new TypingSearchThread();
    } else {
      mTypingSearchThread.abort();
      mTypingSearchThread = new TypingSearchThread();
    }
    mTypingSearchThread.start();
  }

	/**
	 * Search in the database according to the parameters. The search is posted to the handler, delayed if asyncronus is set.
	 */
	private synchronized void search(boolean asyncronus) {

		// A search is already pending, so this request is dropped.
		if(mIsSearching) return;
		mIsSearching = true;

		// Hide the results and the not found message
		scrollViewResult.setVisibility(View.GONE);
		txtDataNotFound.setVisibility(View.GONE);
		
		// Show data
		MdcHandler h = new MdcHandler() {
      public void handleMessage(Message msg) {
      	try {
	      	// Show data
	        refreshData();
	        //Remove progress
					scrollViewResult.setVisibility(View.VISIBLE);
					panelProgress.setVisibility(View.GONE);
	        // Show to the user a message for a not found data
	        if (!mLastSearchDataFound) txtDataNotFound.setVisibility(View.VISIBLE);
	        // Application of accent color to customized dialog parts (eg. scroller)
	        ColorHelper.applyAccentColor(mainView, AppGuiCustomization.getInstance().getAccentColor());
        } catch(Exception e) {
	    		Logger.e(e);
        }
        // Cleared outside the try block, so a failed refresh does not block later searches.
        mIsSearching = false;
			}
		};
		// Both branches post to the handler, so refreshData never runs inside this call. The
		// asynchronous path waits 100 ms.
		if(asyncronus) {
			h.sendEmptyMessageDelayed(0, 100);
		} else {
			h.sendEmptyMessageDelayed(0, 0);
		}
	}
	
	/**
	 * Fill the list with the records matching the search text.
	 */
	private void refreshData() throws Exception {
		String text = StringUtils.trim(txtSearch.getText().toString());
		// The first call after show() always queries because show() resets the last text to null.
		// Unchanged text keeps the current rows.
		if(mLastSearchText != null && text.equals(mLastSearchText)) return;
		mLastSearchText = text;
		
		panelResult.removeAllViews();
		mVOfCb.clear();
		
		//Browse the data set
		View view = null;

		//Recupero le informazione relative al TabGenDef
		mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(mLookupTableName);
		
		//Recupero la lista dei valori 
		Vector<TabGen> vOfTabGen = null;

		// mFindRef must not be null. A non-empty value selects the search overload that also
		// filters by reference. Both overloads return at most 300 records.
		if(mFindRef.length() > 0) {
			vOfTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
					mLookupTableName,
					mFindRef,
					mSearchFieldIndex,
					text,
					mOrderFieldIndex,
					mOrderType,
					300,
					TabGenSegment.RecType.LIST,
					0,
					0);
		} else {
			vOfTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
					mLookupTableName,
					mSearchFieldIndex,
					text,
					mOrderFieldIndex,
					mOrderType,
					300,
					TabGenSegment.RecType.LIST,
					0,
					0);
		}

		boolean isDataFound = false;
		for(final TabGen tg:vOfTabGen) {
			isDataFound = true;
			view = inflater.inflate(R.layout.row_dialog_lookup_tabgen_radiobutton, null);

			final CompoundButton cb = (CompoundButton) view.findViewById(R.id.itemValue);
			
			//Set the label text 
			cb.setText(Html.fromHtml(tg.getVal01()));
			cb.setTag(tg);
			
			//Select previously the code to be shown if present
			if(mSelectedTg != null && mSelectedTg.getKey().equals(tg.getKey())) {
				cb.setChecked(true);
				mLastChecked = cb;
			}
			
			cb.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	      	cbOnClick(cb);
	      }
			});
			
			//Refresh data list
			mVOfCb.add(cb);
			
			ImageButton btnDetail = (ImageButton) view.findViewById(R.id.itemButton);
			//Switch visibility of the button for preview of the elements.
			if(mTgDef != null && mTgDef.hasMoreOneFields()) {
				btnDetail.setVisibility(View.VISIBLE);
			} else {
				btnDetail.setVisibility(View.GONE);
			}
			
			//Set click event for the preview
			btnDetail.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	      	if(mLookupTabGenDialogListener != null) mLookupTabGenDialogListener.onButtonDetailClick(mTgDef, tg);
	      }
			});
			
			panelResult.addView(view);
		}
		
		// Drives the "not found" message shown after the refresh.
		mLastSearchDataFound = isDataFound;
	}

	/**
	 * CB ItemOnClick event fire.
	 */
	private void cbOnClick(CompoundButton cb) {
		CompoundButton newcb = cb; 
		try {
			// Moving focus to the search button and hiding the keyboard are best effort. Failures
			// are ignored.
			btnSearch.setFocusable(true);
			btnSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(),0);
		} catch(Exception e) {}
		
			
		// Clicking the checked item again unchecks it and reports an empty selection. Any other
		// click selects the item.
		if(newcb != mLastChecked) {
			mLastChecked = newcb;
		} else {
			//Unselect checked item if press again
			newcb.setChecked(false);
			mLastChecked = null;
			//Unselect it and exit
			mSelectedHandler.sendEmptyMessageDelayed(0, 300);
			return;
		}
		
		//Check the control
		newcb.setChecked(true);
		
		// At most one other item can be checked, so the loop stops at the first one found.
		for (int i=0, len=mVOfCb.size(); i<len; i++) {
			CompoundButton c1 = mVOfCb.get(i);
			if(c1 == newcb) continue;
			if(c1.isChecked()) {
				c1.setChecked(false);
				break;
			}
		}
		
		// Close dialog after a short delay
		Message msg = mSelectedHandler.obtainMessage();
		msg.obj = new MessageObj(mTgDef, (TabGen) newcb.getTag());
		// The 300 ms delay lets the check mark show before the dialog closes.
		mSelectedHandler.sendMessageDelayed(msg, 300);
	}
	
	/**
	 * This class represent the recipe used by the Handler that select the element in the dialog.
	 */
	private class MessageObj {
		
		private TabGenDef tgDef = null;
		private TabGen tg = null;
		
		public MessageObj(TabGenDef tgDef, TabGen tg) {
			this.tgDef = tgDef;
			this.tg = tg;
		}
		
		public TabGenDef getTgDef() {
			return tgDef;
		}
		
		public TabGen getTg() {
			return tg;
		}
	}
	
	/**
   * TypingSearchThread used for dynamics research.
   */
  private class TypingSearchThread extends Thread {
   
  	private boolean mIsAlive = false;

    @Override
    public void run() {
    	// abort() clears this flag and interrupts the sleep. The interrupt exception is swallowed,
    	// so an aborted thread never searches.
    	mIsAlive = true;
    	
    	try {
    		//Wait the time to user stops typing.
        Thread.sleep(250);
        //If the thread is not interrupted.
        if(mIsAlive) {
        	((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
            	//Search the string
            	search(false);
            }
          });
        }
      } catch (Exception e) {
    	
      }
    }
    
    public void abort() {
    	mIsAlive = false;
  		this.interrupt();
    }
  }
}
