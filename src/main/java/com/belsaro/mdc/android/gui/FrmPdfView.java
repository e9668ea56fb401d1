/*
 * Displays a PDF whose location arrives in an intent extra, either a local path or an http address
 * that is first downloaded. showPdf opens the file in a MuPDFCore and builds a reader view whose
 * page-change hook keeps the page label, the seek bar and the previous/next menu items in step.
 * The seek bar jumps to pages, and a tap on the document shows or hides the bottom bar holding
 * them. onCreateOptionsMenu must have created the menu items before a page change arrives, since
 * the hook enables and disables them. onDestroy releases the view and core and clears both fields,
 * after which the previous and next actions do nothing.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.animation.AnimationFactory;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialogListener;
import com.belsaro.mdc.android.gui.helper.TouchEventToClickEvent;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mupdf.MuPDFCore;
import com.belsaro.mupdf.MuPDFPageAdapter;
import com.belsaro.mupdf.MuPDFReaderView;

import java.io.File;

public class FrmPdfView extends FrmModel
{
	/**
	 * Callers put the PDF location under this key; a value starting with http is downloaded,
	 * anything else is treated as a file path.
	 */
	public static final String KEY_EXTRA_LOCAL_FILE_PATH = "pdffilepath"; // This property contain local filepath of PDF document

	private LinearLayout pdfContentLLayout 	= null;
	private LinearLayout bottomBar 			= null;
	
	private TextView txtPage;
	private SeekBar sbPages;

	private MenuItem mnuNext	= null; 
	private MenuItem mnuPrev	= null;
	private MenuItem mnuOpenWith= null;

	private MuPDFCore mCore;
	private MuPDFReaderView mDocView;
	private String pdfUrl;

	/**
	 * Download dialog kept for a remote PDF; it stays null for a local file.
	 */
	private FileDownloadDialog fdd = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set Layout
		setContentView(R.layout.frm_preview_pdf);

		// Get Extras
		Bundle extras = getIntent().getExtras();
		pdfUrl 		= (String) extras.get(KEY_EXTRA_LOCAL_FILE_PATH);

		// Set title
		setTitle(R.string.frmPreviewSubTitle);
		
		// Show up navigation icon (back icon) 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get Views
		txtPage			= (TextView)findViewById(R.id.txtPage);
		txtPage.setText("");
		sbPages			= (SeekBar)findViewById(R.id.sbPages);
		pdfContentLLayout 		= (LinearLayout)findViewById(R.id.pdfContentLLayout);
		bottomBar		= (LinearLayout)findViewById(R.id.bottomBar);

		// Lower-casing first makes the test case-insensitive, and it matches https as well as
		// http.
		if (pdfUrl.toLowerCase().startsWith("http") == true)
		{
			downloadAttachment(pdfUrl);
		}
		else
		{
			showPdf(new File(pdfUrl));
		}
		
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		// Each resume hides the bottom bar without animation, so it is only shown after a tap on
		// the document.
		hideBottomBar(false);
	} 

	@Override
	public void onPause() { 
		super.onPause(); 
	} 

	@Override 
	public void onDestroy() { 
		super.onDestroy();

		try 
		{
			if (mDocView != null)
			{
				// Core and view are released on destroy and set to null. The null checks in the
				// menu handlers then turn prev/next into no-ops.
				mDocView.destroy();
				mDocView = null; 
			}

			if (mCore != null)
			{
				mCore.destroy();
				mCore = null; 
			}

			// Call garbage collector
			System.gc();

		} catch (Exception e) {}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

		mnuOpenWith = menu.add(0, 1, 1, R.string.openWithMenu);
		mnuOpenWith.setIcon(appGuiCustomization.getMenuIconOpen());
		mnuOpenWith.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
		// The open-with item is created hidden and nothing here makes it visible.
		mnuOpenWith.setVisible(false);

		mnuPrev = menu.add(0, 2, 2, R.string.previousMenu);
		mnuPrev.setIcon(appGuiCustomization.getMenuIconBack());
		mnuPrev.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
		// Previous starts disabled because the document opens on the first page; the page-change
		// hook updates both items.
		mnuPrev.setEnabled(false);

		mnuNext = menu.add(0, 3, 3, R.string.nextMenu);
		mnuNext.setIcon(appGuiCustomization.getMenuIconForward());
		mnuNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == mnuPrev.getItemId()) {
			if (mDocView != null)mDocView.moveToPrevious();
		} else if (item.getItemId() == mnuNext.getItemId()) {
			if (mDocView != null)mDocView.moveToNext();
		}
		else if (item.getItemId() == android.R.id.home) {
			backActionPerformed();
		}
		
		// Runs after every handled item, including the up arrow, so a menu action always hides the
		// bottom bar.
		hideBottomBar(true);

		return true;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			backActionPerformed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
	
	// ======================================================================================
	// Methods
	// ======================================================================================

	private void showBottomBar()
	{
		// The visibility check prevents restarting the slide-in animation when the bar is already
		// showing.
		if (bottomBar.getVisibility() != View.VISIBLE)
		{
			bottomBar.setAnimation(AnimationFactory.inFromBottomAnimation(0, null));
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideBottomBar(boolean makeAnimation)
	{
		if (bottomBar.getVisibility() == View.VISIBLE)
		{
			if (makeAnimation)
			{
				bottomBar.setAnimation(AnimationFactory.outToBottomAnimation(500, null));
			}
			else
			{
				bottomBar.setAnimation(null);
			}
			// GONE rather than INVISIBLE lets the document area take the bar's space.
			bottomBar.setVisibility(View.GONE);
		}
	}

	private void togleBottomBar()
	{
		if (bottomBar.getVisibility() == View.VISIBLE)
		{
			hideBottomBar(true);
		}
		else
		{
			showBottomBar();
		}
	}

	/**
	 * Show PDF from a local file
	 * @param file
	 */
	private void showPdf(File file)
	{
		// Request to show PDF
		showPdf(file.getAbsolutePath());
	}
	
	
	@SuppressWarnings("deprecation")
	private void showPdf(String path)
	{
		try {
            mCore = new MuPDFCore(this, path);
            
            // The label starts at "1/N", where N is the page count reported by the core.
            txtPage.setText(String.format("%d/%d", 1, mCore.countPages()));

            mDocView = new MuPDFReaderView(this) {
				
                @Override
				protected void onMoveToChild(int i) {
                    super.onMoveToChild(i);
                    
					// i is the zero-based page index, so i + 1 == 1 means the first page; with 10
					// pages, i = 9 shows "10/10" and disables next.
					if (i + 1 == 1) {
						mnuPrev.setEnabled(false);
					} else {
						mnuPrev.setEnabled(true);
					}

					if (i + 1 == mCore.countPages()) {
						mnuNext.setEnabled(false);
					} else {
						mnuNext.setEnabled(true);
					}

                    txtPage.setText(String.format("%d/%d", i + 1, mCore.countPages()));
                    
                    // setProgress fires the seek bar listener too, and that listener does not
                    // check fromUser, so a page change also reaches moveTo.
                    sbPages.setProgress(i);
                }
            };
            
			// Toggle the bottom bar on tap
			mDocView.setOnTouchListener(new View.OnTouchListener() {

				TouchEventToClickEvent touchEventToClickEvent = new TouchEventToClickEvent() {
					@Override
					public void onClick() {
						togleBottomBar();
					}
				};

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					touchEventToClickEvent.touch(event);
					// Returning false leaves the event to the reader view, so scrolling and
					// zooming still work while taps are detected.
					return false;
				}
			});
            
            mDocView.setVisibility(View.VISIBLE);
            mDocView.setAdapter(new MuPDFPageAdapter(this, mCore, null));
                
            // Maximum is the page count minus one, which makes seek bar progress match the
            // zero-based page index.
            sbPages.setMax(mCore.countPages()-1);
            
            sbPages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Passes the progress plus one to the reader view.
					mDocView.moveTo(progress+1);
				}
			});

            pdfContentLLayout.addView(mDocView);
            mDocView.setFitWidth(true);
    	} 
		catch (Throwable e) {
			Logger.e(e);
        }

	}

	private void backActionPerformed() {
		finish();
	}

	private void downloadAttachment(String url)
	{
		fdd = new FileDownloadDialog(this, url, false);
		fdd.setFileDownloadDialogListener(new FileDownloadDialogListener() {
			@Override
			public void onFileDownloadCreateFolderError(File path) {
				Logger.d("Downlaod onFileDownloadCreateFolderError");
			}

			@Override
			public void onFileDownloadError(String filename, File path) {

				// On a failed download an existing copy at the target path is shown with a toast;
				// only with no copy at all does the error dialog appear.
				if (path.exists())
				{
					showPdf(path);
					showToast(getString(R.string.msgUnableVerifyMoreRecentDoc));
				}
				else
				{
					showDialog(getString(R.string.msgUnableDownloadDoc), getString(R.string.ok));
				}

			}

			@Override
			public void onFileDownloadCompleted(File fileDownloaded) {
				showPdf(fileDownloaded);
			}

			@Override
			public void onFileDownloadAbort() {
			}

			@Override
			public boolean onFileDownloadAlreadyExist(File fileToDownload) {
				// Returns false to the dialog for an already existing file; the dialog decides
				// what that means.
				return false;
			}
		});
		fdd.startDownload(false);
	}
}
