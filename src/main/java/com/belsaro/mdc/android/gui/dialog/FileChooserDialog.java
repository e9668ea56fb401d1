package com.belsaro.mdc.android.gui.dialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Browses the device storage from a start folder. The list shows "../" to go up (when the parent
 * can be read), then the sub-folders (ending with "/") and the files, hidden entries left out.
 * Tapping a folder opens it, tapping a file passes it to the listener's onFileSelected; a long press
 * on a folder passes it to onDirectorySelected. With setShowDirectoryOnly(true) files are not
 * listed and the Select button passes the open folder to onDirectorySelected. The dialog closes
 * when the listener returns true, or with Cancel.
 */
public class FileChooserDialog {

	/** Entries in file-system order. */
	public static final int SORT_BY_NONE = 0;
	/** Entries by name, ignoring case. */
	public static final int SORT_BY_NAME = 1;
	/** Entries by last modification, newest first. */
	public static final int SORT_BY_DATE = 2;
	/** Entries by size, largest first (folders by name). */
	public static final int SORT_BY_SIZE = 3;

	/** Request code of the storage permission request. */
	private static final int REQUEST_CODE_READ_STORAGE_PERMISSION = 23812;

	private static final String PARENT_ENTRY = "../";

	private Context mContext = null;
	private FileChooserDialogListener mListener = null;
	private String mTitle = null;
	private String[] mFileEndsWith = null;
	private int mFileSortedBy = SORT_BY_NAME;
	private boolean mShowDirectoryOnly = false;
	private boolean mListFileFirst = false;
	private File mCurrentDir = null;

	private CustomDialog mDialog = null;
	private TextView mTxtPath = null;
	private ArrayAdapter<String> mAdapter = null;
	/** False until the first folder has been shown. */
	private boolean mLoaded = false;
	/** Files of the list rows, index for index; null for the "../" row. */
	private final List<File> mEntries = new ArrayList<File>();

	public FileChooserDialog(Context context) {
		mContext = context;
	}

	// ============================================================================
	// = SETTINGS
	// ============================================================================
	public void setFileChooserListener(FileChooserDialogListener listener) {
		mListener = listener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Lists only the files whose name ends with one of the extensions, ignoring case, e.g.
	 * {"pdf", "docx"} (a leading dot is optional). Null, an empty array or a "*" entry list every
	 * file.
	 */
	public void setFileEndsWith(String[] extensions) {
		mFileEndsWith = extensions;
	}

	/**
	 * One of SORT_BY_NONE, SORT_BY_NAME (default), SORT_BY_DATE, SORT_BY_SIZE.
	 */
	public void setFileSortedBy(int sortedBy) {
		mFileSortedBy = sortedBy;
	}

	/**
	 * With true only folders are listed and the Select button picks the open folder.
	 */
	public void setShowDirectoryOnly(boolean showDirectoryOnly) {
		mShowDirectoryOnly = showDirectoryOnly;
	}

	/**
	 * With true files are listed before folders; with false (default) folders come first.
	 */
	public void setListFileFirst(boolean listFileFirst) {
		mListFileFirst = listFileFirst;
	}

	/**
	 * The folder opened first. A folder that does not exist is replaced by its nearest existing
	 * parent; with none, the external storage root is used.
	 */
	public void initDirectory(File directory) {
		File dir = directory;
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			dir = Environment.getExternalStorageDirectory();
		}
		mCurrentDir = dir;
	}

	public void initDirectory(String directoryPath) {
		initDirectory(TextUtils.isEmpty(directoryPath) ? null : new File(directoryPath));
	}

	// ============================================================================
	// = PUBLIC
	// ============================================================================
	public void show() {
		if (mCurrentDir == null) {
			initDirectory((File) null);
		}
		// Up to Android 12 the shared storage can only be listed with READ_EXTERNAL_STORAGE: ask
		// for it first. The dialog opens in any case (a denied permission shows empty folders).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				&& mContext instanceof FrmModel
				&& App.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			((FrmModel) mContext).getPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_READ_STORAGE_PERMISSION, new FrmModel.RequestPermessionCallback() {
				@Override
				public void onPermissionGranted(int reqCode) {
					showDialog();
				}

				@Override
				public void onPermissionDenied(int reqCode) {
					showDialog();
				}
			});
		} else {
			showDialog();
		}
	}

	// ============================================================================
	// = DIALOG
	// ============================================================================
	private void showDialog() {
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			if (mTitle != null && mTitle.length() > 0) {
				builder.setTitle(mTitle);
			}
			builder.setView(buildView());
			builder.setCancelable(true);
			if (mShowDirectoryOnly) {
				// Closed by hand, only when the listener accepts the folder
				builder.setPositiveButton(mContext.getString(R.string.select), false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDirectoryPicked(mCurrentDir);
					}
				});
			}
			builder.setNegativeButton(mContext.getString(R.string.cancel), null);
			mDialog = builder.show();
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private View buildView() {
		LinearLayout main = new LinearLayout(mContext);
		main.setOrientation(LinearLayout.VERTICAL);

		// Path of the open folder
		mTxtPath = new TextView(mContext);
		mTxtPath.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mTxtPath.setPadding(dp(24), dp(4), dp(24), dp(8));
		main.addView(mTxtPath, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Entries: a ListView scrolls by itself, so the dialog view is not wrapped in a scroll view
		ListView listView = new ListView(mContext);
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEntryClick(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return onEntryLongClick(position);
			}
		});
		main.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(360)));

		mLoaded = false;
		loadDirectory(mCurrentDir);
		return main;
	}

	/**
	 * Opens the folder. A folder that cannot be listed is not opened, and the list stays as it is.
	 */
	private boolean loadDirectory(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null) {
			Logger.d("FileChooserDialog: unable to list " + dir);
			if (mLoaded) {
				return false;
			}
			// First load: show the folder empty rather than nothing
			files = new File[0];
		}
		mCurrentDir = dir;
		mLoaded = true;

		List<File> dirs = new ArrayList<File>();
		List<File> plainFiles = new ArrayList<File>();
		for (File f : files) {
			if (f.isHidden() || f.getName().startsWith(".")) continue;
			if (f.isDirectory()) {
				dirs.add(f);
			} else if (!mShowDirectoryOnly && isAccepted(f)) {
				plainFiles.add(f);
			}
		}
		sort(dirs);
		sort(plainFiles);

		mEntries.clear();
		List<String> labels = new ArrayList<String>();
		File parent = dir != null ? dir.getParentFile() : null;
		if (parent != null && parent.listFiles() != null) {
			mEntries.add(null);
			labels.add(PARENT_ENTRY);
		}
		List<File> first = mListFileFirst ? plainFiles : dirs;
		List<File> second = mListFileFirst ? dirs : plainFiles;
		for (File f : first) {
			mEntries.add(f);
			labels.add(getLabel(f));
		}
		for (File f : second) {
			mEntries.add(f);
			labels.add(getLabel(f));
		}

		mAdapter.clear();
		mAdapter.addAll(labels);
		mAdapter.notifyDataSetChanged();
		if (mTxtPath != null) {
			mTxtPath.setText(dir != null ? dir.getAbsolutePath() : "");
		}
		return true;
	}

	private static String getLabel(File f) {
		return f.isDirectory() ? f.getName() + "/" : f.getName();
	}

	private boolean isAccepted(File file) {
		if (mFileEndsWith == null || mFileEndsWith.length == 0) return true;
		String name = file.getName().toLowerCase(Locale.ROOT);
		boolean anyExtension = false;
		for (String ext : mFileEndsWith) {
			if (ext == null) continue;
			String e = ext.trim().toLowerCase(Locale.ROOT);
			if (e.equals("*") || e.equals("*.*")) return true;
			while (e.startsWith(".")) e = e.substring(1);
			if (e.isEmpty()) continue;
			anyExtension = true;
			if (name.endsWith("." + e)) return true;
		}
		// A list with no usable extension filters nothing
		return !anyExtension;
	}

	private void sort(List<File> files) {
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		};
		switch (mFileSortedBy) {
			case SORT_BY_NAME:
				Collections.sort(files, byName);
				break;
			case SORT_BY_DATE:
				Collections.sort(files, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						return Long.compare(f2.lastModified(), f1.lastModified());
					}
				});
				break;
			case SORT_BY_SIZE:
				Collections.sort(files, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						if (f1.isDirectory() || f2.isDirectory()) return f1.getName().compareToIgnoreCase(f2.getName());
						return Long.compare(f2.length(), f1.length());
					}
				});
				break;
			default:
				// File-system order
				break;
		}
	}

	private int dp(int value) {
		return Math.round(value * mContext.getResources().getDisplayMetrics().density);
	}

	// ============================================================================
	// = LISTENER
	// ============================================================================
	private void onEntryClick(int position) {
		if (position < 0 || position >= mEntries.size()) return;
		File f = mEntries.get(position);
		if (f == null) {
			loadDirectory(mCurrentDir.getParentFile());
		} else if (f.isDirectory()) {
			loadDirectory(f);
		} else if (mListener != null) {
			if (mListener.onFileSelected(f)) {
				dismiss();
			}
		}
	}

	private boolean onEntryLongClick(int position) {
		if (position < 0 || position >= mEntries.size()) return false;
		File f = mEntries.get(position);
		if (f != null && f.isDirectory()) {
			onDirectoryPicked(f);
			return true;
		}
		return false;
	}

	private void onDirectoryPicked(File dir) {
		if (mListener != null && dir != null) {
			if (mListener.onDirectorySelected(dir)) {
				dismiss();
			}
		}
	}

	private void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
