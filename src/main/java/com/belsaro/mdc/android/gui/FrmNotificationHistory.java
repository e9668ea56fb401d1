/*
 * Shows the stored notification history as a list whose rows can be swiped open to reveal a delete
 * button. onCreate calls refreshData, which loads the records through the notification-history DAO
 * and trims them to 50. It gives each record without a colour a persisted random colour, then
 * builds a ListViewAdapter and wires it to a callback that deletes records from the database. A
 * row deletion first removes the item from the adapter's in-memory list and only after a short
 * delay deletes it from the database. The toolbar delete action asks for confirmation, deletes
 * every record and reruns refreshData, which swaps the list for the message text once nothing is
 * left.
 */
package com.belsaro.mdc.android.gui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.dao.AExtDAONotificationHistory;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.NotificationHistory;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.Date;
import java.util.Vector;

public class FrmNotificationHistory extends FrmModel {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final int MAX_HISTORY_ITEM_COUNT 			= 50;

	// ===========================================================
	// Fields
	// ===========================================================

	private ListView mListView;
	private TextView mTxtMessage;
	private ListViewAdapter mAdapter;

	// Toolbar
	private MenuItem mnuDeleteAll;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set layout and title
		setContentView(R.layout.frm_notificationhistory);
		setTitle(R.string.barNotificationHistoryMenuLabel);

		// Set navigation back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Initialize GUI
		mListView = (ListView) findViewById(R.id.listview);
		// Text view shown instead of the list whenever there is nothing to display.
		mTxtMessage = (TextView) findViewById(R.id.txtMessage);

		// Refresh data and fill listview
		try {
			// A failure while loading is only printed, which leaves the list view empty.
			refreshData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

		// Item id 1 is what onOptionsItemSelected compares against to recognise the delete-all
		// action.
		mnuDeleteAll = menu.add(0, 1, 1, R.string.delete);
		mnuDeleteAll.setIcon(appGuiCustomization.getMenuIconDelete());
		mnuDeleteAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == mnuDeleteAll.getItemId()) {

			// Show will delete all message dialog
			showDialog(getString(R.string.msgQuestionDeleteAll), getString(R.string.ok), getString(R.string.cancel), new DialogCallback() {
				@Override
				public void onPositiveButton(String result) {
					// Runs only after the user confirms; cancel and neutral do nothing.
					AExtDAONotificationHistory daoNotificationHistory = AppDb.getInstance().getDAOFactory().getDAONotificationHistory();

					// Delete all history notification
					try {
						daoNotificationHistory.deleteAll();
						// Reloading after deleteAll finds no records, so refreshData hides the
						// list and shows the message view.
						refreshData();
					} catch (Exception e) {
						Logger.e(e);
					}
				}

				@Override
				public void onNegativeButton() {
				}

				@Override
				public void onNeutralButton() {
				}
			});


		} else if (item.getItemId() == android.R.id.home) {
			backActionPerformed();
		}
		// Every item is reported as handled, including ids this form does not recognise.
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back and the toolbar up arrow both just finish the activity.
			backActionPerformed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void refreshData() throws Exception {

		AExtDAONotificationHistory daoNotificationHistory = AppDb.getInstance().getDAOFactory().getDAONotificationHistory();

		// getRecord returns an untyped Vector, so items are cast to NotificationHistory or
		// ModelInterface where used.
		Vector mNotificationHistoryList = daoNotificationHistory.getRecord();
		// Example: 53 records makes the loop delete indexes 50, 51 and 52, and the list is then
		// read again so it holds the remaining 50.
		if (mNotificationHistoryList.size() > MAX_HISTORY_ITEM_COUNT) {
			for (int i = MAX_HISTORY_ITEM_COUNT; i < mNotificationHistoryList.size(); i++) {
				daoNotificationHistory.deleteRecord((ModelInterface) mNotificationHistoryList.get(i));
			}
			mNotificationHistoryList = daoNotificationHistory.getRecord();
		}

		// Assign a color to every item that has none yet
		for (int i = 0; i < mNotificationHistoryList.size(); i++) {
			NotificationHistory notificationHistory = (NotificationHistory) mNotificationHistoryList.get(i);

			// If check if color is empty, is the first execution. Set a random color and update the object,
			// otherwise the color is the same every time the list is refreshed
			if (notificationHistory.getCustom1().isEmpty()) {
				notificationHistory.setCustom1(String.valueOf(ColorGenerator.MATERIAL.getRandomColor()));
				// The colour is written back immediately, so it is only chosen once per record.
				daoNotificationHistory.updateRecord(notificationHistory, false);
			}
		}

		// An adapter is built only when there is at least one record; otherwise the message view
		// replaces the list.
		if (mNotificationHistoryList.size() > 0) {

			NotificationItemCallback mCallBack = new NotificationItemCallback() {
				@Override
				public void onDelete(NotificationHistory notificationHistory, int itemsRemaining) {
					// Runs after the adapter has already removed the item from its list, so this
					// step only removes the database row.
					try {
						daoNotificationHistory.deleteRecord(notificationHistory);

						// Hide listvew and show message textview if there are no more items
						if (itemsRemaining == 0) {
							mListView.setVisibility(View.GONE);
							mTxtMessage.setVisibility(View.VISIBLE);
						}

					} catch (Exception e) {
						Logger.e(e);
					}
				}
			};

			mAdapter = new ListViewAdapter(this, mNotificationHistoryList, mCallBack);
			mListView.setAdapter(mAdapter);
			mListView.setSelected(false);
			// Single mode lets only one row be swiped open at a time.
			mAdapter.setMode(Attributes.Mode.Single);

		} else {
			mListView.setVisibility(View.GONE);
			mTxtMessage.setVisibility(View.VISIBLE);
		}


	}

	private void backActionPerformed() {
		finish();
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private interface NotificationItemCallback {
		void onDelete(NotificationHistory notificationHistory, int itemsRemaining);
	}

	/**
	 * Binds NotificationHistory records to swipe rows and owns the in-memory list. Deletes go
	 * through a delayed handler that refreshes the list and then reports to the callback.
	 */
	private class ListViewAdapter extends BaseSwipeAdapter {

		/**
		 * Delay in milliseconds between closing the swipe layout and refreshing the list, giving
		 * the close animation time to run.
		 */
		private static final int DELETE_ANIMATION_DURATION = 300;

		/**
		 * Holds the item of the most recent delete tap; each delayed message carries its own item,
		 * so overlapping taps do not mix up records.
		 */
		private NotificationHistory mSelectedNotificationHistory;
		private Vector<NotificationHistory> mNotificationList;
		private Context mContext;
		private NotificationItemCallback mCallBack;

		public ListViewAdapter(Context context, Vector<NotificationHistory> list, NotificationItemCallback callback) {
			this.mContext = context;
			this.mNotificationList = list;
			this.mCallBack = callback;
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.notificationhistoryitem, null);
			return view;
		}

		private MdcHandler mHandlerNotifyDataChanged = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The list was already shortened in onClick, so this refresh removes the row on
				// screen before the callback deletes it from the database.
				notifyDataSetChanged();
				if (mCallBack != null) {
					// Passes the record carried by the message and the current list size as the
					// count of rows left.
					mCallBack.onDelete((NotificationHistory) msg.obj, mNotificationList.size());
				}
			}
		};

		@Override
		public void fillValues(final int position, View convertView) {
			final SwipeLayout swipeLayout = (SwipeLayout) convertView;
			final ImageView imageLeft = (ImageView) convertView.findViewById(R.id.imageText);
			final TextView datetime = (TextView) convertView.findViewById(R.id.datetime);
			final TextView message = (TextView) convertView.findViewById(R.id.message);
			final Button btnDelete = (Button) convertView.findViewById(R.id.btnDelete);

			// Delete NotificationModel
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// First delete the item to the list
					mNotificationList.remove((NotificationHistory) btnDelete.getTag());

					// Then close the swipe layout to show the animation remove
					swipeLayout.close();

					// Save NotificationModel object
					mSelectedNotificationHistory = (NotificationHistory) btnDelete.getTag();

					// Delete the model from listview and database in Handler
					mHandlerNotifyDataChanged.sendMessageDelayed(mHandlerNotifyDataChanged.obtainMessage(0, mSelectedNotificationHistory), DELETE_ANIMATION_DURATION);
				}
			});

			NotificationHistory notificationHistory = mNotificationList.get(position);

			// Get message to display
			String notificationMess = notificationHistory.getMessage();
			// The tag is refreshed on every bind, which keeps it in step with the position being
			// shown.
			btnDelete.setTag(notificationHistory);

			// Draw TEXT image with color random
			int color = NumberUtils.convertStringToInteger(notificationHistory.getCustom1(), 0);
			// The avatar letter is the first character of the trimmed message in upper case; for
			// example " hello" gives "H".
			TextDrawable drawable = TextDrawable.builder().buildRound(notificationMess.trim().substring(0, 1).toUpperCase(), color);
			imageLeft.setImageDrawable(drawable);

			// Set datetime
			Date date = AppDateTime.convertStringToDate(notificationHistory.getDttime().substring(0, 8), 7);
			Date time = AppDateTime.convertStringToTime(notificationHistory.getDttime().substring(8), 22);
			datetime.setText(AppDateTime.convertDateToString(date, 2) + " " + AppDateTime.convertTimeToString(time, 21));

			// Set message
			message.setText(notificationMess);
		}

		@Override
		public int getCount() {
			return mNotificationList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound straight from mNotificationList in fillValues, so items are not
			// looked up through here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


	}
}
