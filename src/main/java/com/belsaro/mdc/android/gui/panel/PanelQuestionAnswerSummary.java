/*
 * Shows a data-collection summary either as a filled PDF or as an HTML page, and the current
 * question picks which. In PDF mode, onAddComponents downloads the template, has the script engine
 * supply field values, fills a working copy and shows it in a MuPDF reader. Signature fields in
 * that reader open a signature form, and setDataFromActivityResult reloads the document when the
 * form returns. In HTML mode it gathers summary rows from the visualized questions, downloads
 * header and footer media, writes an HTML file and loads it in a WebView. The working PDF path is
 * the answer value, onValidate checks required signatures, and onShareMenuClick exports either
 * mode as a PDF to open or share.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.animation.AnimationFactory;
import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.OnDialogSingleChoice;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfField;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfMapper;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMSummaryPdf;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.FrmSignature;
import com.belsaro.mdc.android.gui.FrmSignatureAdvanced;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialogListener;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.model.WebviewJsInterface;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.os.MdcHandler;
import com.belsaro.mupdf.LinkInfoExternal;
import com.belsaro.mupdf.LinkInfoInternal;
import com.belsaro.mupdf.LinkInfoRemote;
import com.belsaro.mupdf.MuPDFCore;
import com.belsaro.mupdf.MuPDFPageAdapter;
import com.belsaro.mupdf.MuPDFReaderView;
import com.belsaro.mupdf.OnClickFieldListener;
import com.belsaro.mupdf.OnClickLinkListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

public class PanelQuestionAnswerSummary extends PanelQuestion implements View.OnClickListener{

	/**
	 * Root view inflated in onAddComponents; the other view fields are looked up inside it, so
	 * they stay null until that method runs.
	 */
	private LinearLayout 		panelContent = null;
	private FrameLayout 		mainPdfContentLLayout = null;
	private LinearLayout 		pdfContentLLayout = null;
	private LinearLayout		bottomBar = null;	
	private WebView 			webViewSummary = null;
	
	/**
	 * Bridge exposed to the summary page's JavaScript; it may be null, and then the WebView runs
	 * with JavaScript left at its default.
	 */
	private WebviewJsInterface	webviewJsInterface = null;
	
	// Summary
	private AppDataCollectionSummary summary = null;
	/**
	 * Header and footer media names are kept after onAddComponents because onShareMenuClick needs
	 * them again to render the PDF export.
	 */
	private String					 summaryHeaderRelativeFileName = "";
	private String					 summaryFooterRelativeFileName = "";
	
	// Form
	private static final String HTML_FILE_NAME = "panel_summary.html";
	
	// request code mediafile
	private static final int REQUEST_CODE_MEDIA_FILE_MUPDF_SIGN = 6759;
	
	// request code signature 2
	private static final int REQUEST_CODE_SIGNATURE2 = 8758;

	/**
	 * Stack of page indexes pushed when an internal PDF link is followed; onKeyBack pops the last
	 * one to jump back to where the user came from.
	 */
	private Vector<Integer>    mListOfLinkPdfPage;
	private MuPDFCore		   mCore;
	private MuPDFReaderView    mDocView;
	private TextView       	   txtPage;
	private SeekBar			   sbPages;
	/**
	 * Set once in onAddComponents, and it decides the behaviour of validation, answer values and
	 * sharing for the panel's whole life.
	 */
	private boolean 		   isPDFTemplate = false;
	/**
	 * Working copy of the filled summary PDF in the app's private files dir; it stays null until
	 * the mapping handler runs.
	 */
	private File	 		   pdfFile = null;
	
	private static final int   MAX_DOWNLOAD_PDF_RETRY_COUNT = 3;
	/**
	 * Counts re-downloads after a failed fill; it is compared with the limit using <=, so counts
	 * 0, 1, 2 and 3 all retry, giving up to four extra downloads.
	 */
	private int						mDownloadPdfRetryCount = 0;
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Each panel builds its own summary collector and an empty link stack; both are used later
	 * whichever mode is chosen.
	 */
	public PanelQuestionAnswerSummary(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question question, WebviewJsInterface webviewJsInterface){
		super(frmMdcApp, inflater, question);
		this.webviewJsInterface = webviewJsInterface;
		summary = new AppDataCollectionSummary(frmMdcApp);
		mListOfLinkPdfPage = new Vector<Integer>(); 
	}
	
	@Override
	public void onActivityConfigurationChanged(Configuration newConfig){
		// The reader only exists once a PDF has been shown, so a rotation before that does
		// nothing.
		if (mDocView!=null)
			mDocView.refresh(false);
	}
	
	@Override
	public boolean onKeyBack(){
		// When a link was followed, back returns to the page saved before the jump and returns
		// false; true comes back only when there is no saved page left.
		if (mListOfLinkPdfPage.size()>0){
			int page = mListOfLinkPdfPage.get(mListOfLinkPdfPage.size()-1);
			mListOfLinkPdfPage.remove(mListOfLinkPdfPage.size()-1);
			mDocView.setDisplayedViewIndex(page);
			return false;
		}
		else
			return true;
	}

	@Override
	@SuppressLint("JavascriptInterface")
	public PanelQuestionComponent onAddComponents() {
		
		// Inflated with a null parent; the view is handed to the returned PanelQuestionComponent
		// instead of being attached here.
		panelContent = (LinearLayout)mInflater.inflate(R.layout.panel_question_summary, null);
		webViewSummary = (WebView) panelContent.findViewById(R.id.webViewSummary);
		mainPdfContentLLayout = (FrameLayout) panelContent.findViewById(R.id.mainPdfContentLLayout);
		pdfContentLLayout = (LinearLayout) panelContent.findViewById(R.id.pdfContentLLayout);
		bottomBar  = (LinearLayout) panelContent.findViewById(R.id.bottomBar);
		txtPage = (TextView) panelContent.findViewById(R.id.txtPage);
		sbPages = (SeekBar) panelContent.findViewById(R.id.sbPages);
		
		// Se e' un summary PDF...
		if (mCurrentQuestion.isSummaryPDF()){
			
			// Black background with the page bar shown; the WebView is hidden because the PDF
			// reader will fill mainPdfContentLLayout.
			isPDFTemplate = true;
			webViewSummary.setVisibility(View.GONE);
			mainPdfContentLLayout.setBackgroundColor(0xff000000);
			txtPage.setText("");
			showBottomBar();
			
			// Disabilita i cambi pagina finche' non e' stato scaricato il pdf
			mFrmMdcApp.disableNextAndPrevGesture(); 
			// Navigation stays blocked until the PDF is shown or a failure path re-enables the
			// buttons; gestures are enabled again only in onRemoved.
			mFrmMdcApp.disableNextAndPrevButtons();
			
			// File PDF da scaricare
			final String pdfTemplateFileName = mCurrentQuestion.getSummaryPDF();
			
			// Download del PDF
			final FileDownloadDialog fdd = new FileDownloadDialog(mFrmMdcApp, pdfTemplateFileName, true);

			// Mostra pdf
			final MdcHandler showPdfHandler = new MdcHandler() {
						    
			    @Override
			    public void handleMessage(Message msg) {
	   
			    	// Ottiene le info per il mapping
			        JSMSummaryPdf jsmSummaryPdf = AppDataCollectionScript.getInstance().getJSMSummaryPdf();
					// The field list, page selection and link flag are read from the script
					// engine, which filled them during summaryPdfMappingQuestion before this
					// handler was posted.
					Vector<PdfField> listOfFields = jsmSummaryPdf.getFieldList();        						

					// Pagine da mostrare
		        	String strShowPages = jsmSummaryPdf.getShowPages();
		        	
		        	// Abilita i link nel pdf
		        	boolean bEnableLinks = jsmSummaryPdf.isProcessAnnotationLink();
		        	
					// pdf temporaneo di lavoro
					pdfFile = new File(mFrmMdcApp.getFilesDir(), getPdfFileName());
					
					// Crea l'oggetto di mapping
					PdfMapper pdfMapper = new PdfMapper(mFrmMdcApp,
							AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/" + pdfTemplateFileName, 
							pdfFile.getAbsolutePath(),
							strShowPages,
							bEnableLinks);
					
					// Mapping
					try{
						
						// Popola il pdf con i valori e prova a caricare il pdf
						pdfMapper.fillPdfIfNecessary(listOfFields);
						
						// Mostra il pdf riepilogo
						mainPdfContentLLayout.setVisibility(View.VISIBLE);
						// showPdf wraps any load failure in a RuntimeException, so a template that
						// MuPDF cannot open also ends up in the retry branch below.
						showPdf(pdfFile.getAbsolutePath());
						
						// Ferma la progressdialog e abilita i pulsanti dopo un ritardo di 1 secondo
						ProgressDialog.dismissWaitingDialog(1000);
						// The one-second delays match, so the waiting dialog and the locked
						// navigation are released together after the first render.
						mFrmMdcApp.enableNextAndPrevButtons(1000);
						
					}catch (Exception e) {
						
						// Logga l'errore
						ProgressDialog.dismissWaitingDialog();
						// The waiting dialog is dismissed right away here, because a retry starts
						// a fresh download dialog.
						Logger.e(e);
						
						// Riprova il download 
						if (mDownloadPdfRetryCount <= MAX_DOWNLOAD_PDF_RETRY_COUNT){
							mDownloadPdfRetryCount++;
							fdd.startDownload(false);
							// The script data is cleared before the next mapping, which
							// repopulates it when the retried download finishes.
							AppDataCollectionScript.getInstance().getJSMSummaryPdf().clear();
						}
						else{
							// Mostra messaggio di errore
							mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgUnableToDownloadFile) + " " + pdfTemplateFileName);
							// After the retries run out only the buttons are unlocked, and the
							// panel shows no document.
							mFrmMdcApp.enableNextAndPrevButtons(0);
						}
						
					}
					
			        // Cancella i dati utilizzati dal mapping
					jsmSummaryPdf.clear();
			    }
			};
			
			// Esegue il mapping del pdf scaricato
			final MdcHandler downloadHandler = new MdcHandler() {
						    
			    @Override
			    public void handleMessage(Message msg) {
			    	// The script maps values for this question's Idd and reports back
			    	// asynchronously; only after that can the fill step run.
			    	AppDataCollectionScript.getInstance().summaryPdfMappingQuestion(mCurrentQuestion.getIdd(), new JSReturnCallBack() {
						
						@Override
						public void onReturn(int sResult, boolean bResult) {
							
							// The fill is posted 500 ms later so the waiting dialog can appear
							// before the fill work runs.
							ProgressDialog.showWaitingDialog(mFrmMdcApp);
							showPdfHandler.sendEmptyMessageDelayed(0, 500);
						}
						
						@Override
						public void onError(String sError) {
							
							// Failures in mapping, download, abort and folder creation all unlock
							// the buttons, so the user is never stuck on this panel.
							mFrmMdcApp.enableNextAndPrevButtons(0);
							mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgUnableToDownloadFile) + " " + pdfTemplateFileName + " message " + sError);
						}
					});
			    }
			};
			
			fdd.setFileDownloadDialogListener(new FileDownloadDialogListener() {
				
				@Override
				public boolean onFileDownloadAlreadyExist(File downloadFinalFile) {
					// A template already on disk goes straight to mapping, exactly as after a
					// fresh download.
					downloadHandler.sendEmptyMessage(0);
					return false;
				}
				
				@Override
				public void onFileDownloadError(String message, File file) {
					mFrmMdcApp.enableNextAndPrevButtons(0);
					mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgUnableToDownloadFile) + " " + pdfTemplateFileName);
				}
				
				@Override
				public void onFileDownloadCompleted(File file) {
					downloadHandler.sendEmptyMessage(0);
				}
				
				@Override
				public void onFileDownloadAbort() {
					mFrmMdcApp.enableNextAndPrevButtons(0);
				}

				@Override
				public void onFileDownloadCreateFolderError(File folder) {
					mFrmMdcApp.enableNextAndPrevButtons(0);
				}
			});
			
			// Avvio della prima chiamata
			fdd.startDownload(true);
			
			// The fixed panel content and dark card background suit the full-screen PDF reader.
			PanelQuestionComponent panelQuestionComponent = new PanelQuestionComponent(null, false, false);
			panelQuestionComponent.setFixedPanelConent(panelContent, false, true);
			panelQuestionComponent.setSingleCardDarkBackground(true);
			
			return panelQuestionComponent;
		}
		else{
			
			isPDFTemplate = false;
			webViewSummary.setVisibility(View.VISIBLE);
			mainPdfContentLLayout.setVisibility(View.GONE);
			
			//=======================================================================================
			// Summary Header
			//=======================================================================================
			
			// Get all the visualized questions
			Vector<Question> visualizedQuestions = AppDataCollection.getInstance().getVisualizedQuestion();
			
			// Aggiunge unico riga con ID univoco per la raccolta dati
			if (mCurrentQuestion.isSummaryUniqueID()){
				
				// A synthetic question with only a label carries the unique-ID row through the
				// normal row generator.
				String UniqueIDLabel = mCurrentQuestion.getSummaryUniqueIDLabel();
				Question q = new Question(0, 0, UniqueIDLabel, 
											0, 0, 0, 
											"", 0, 
											"", "", "", "", 
											"", "", "", "", "", "");
				AppDataCollectionSummary.SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(q, false);
				// The row value is built from the current data collection's Idgr and the logged-in
				// user's id.
				summaryRowGenerator.setVal1(AppDataCollection.getInstance().getCurrentIdgr()+AppLogin.getInstance().getUserParams().getUserId());
				
				// add the summary to the list
				summaryRowGenerator.addRow();
				summary.addContent(summaryRowGenerator.getSummaryRow());
			}

			//=======================================================================================
			// Summary Items
			//=======================================================================================
			for (int i=0; i<visualizedQuestions.size(); i++){
				// Only questions flagged as having a summary add rows, and null rows inside a
				// question's list are skipped.
				Question q = visualizedQuestions.get(i);
				if (q.isSummaryPresent()){
					//Retrieve the list of summary row (note that the summary can be divided in more row)
					for (AppDataCollectionSummary.SummaryRow summaryRow : q.getSummaryRow()){
						// add the summary to the list
						if (summaryRow != null){
							summary.addContent(summaryRow);
						}
					}
				}
			}
			
			//=======================================================================================
			// Summary Header & Footer
			//=======================================================================================
			
			summaryHeaderRelativeFileName = mCurrentQuestion.getSummaryHeader();
			summaryFooterRelativeFileName = mCurrentQuestion.getSummaryFooter();
			
			// Download Header and Footer
			downloadMediaIfNecessary(summaryHeaderRelativeFileName, null);
			// Empty or null names are ignored by downloadMediaIfNecessary, so a question without
			// header or footer needs no check here.
			downloadMediaIfNecessary(summaryFooterRelativeFileName, null);
			
			//=======================================================================================
			// Summary Webview
			//=======================================================================================
			
			// Show Summary
			if (webviewJsInterface!=null) {
				webViewSummary.getSettings().setJavaScriptEnabled(true);
				// The interface is registered under the namespace the bridge itself provides, so
				// the page's scripts call it by that name.
				webViewSummary.addJavascriptInterface(webviewJsInterface, webviewJsInterface.getJsInterfaceNameSpace());
	        }
			
			// Get the form from the summary object
			File webViewSummaryOutputFile = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, HTML_FILE_NAME);
	        // The HTML is written to a fixed name in the public download folder, so each summary
	        // overwrites the previous one; when the call returns null the WebView stays blank.
	        File filePath = summary.getSummary().getHtmlSummaryFile(summaryHeaderRelativeFileName, summaryFooterRelativeFileName, webViewSummaryOutputFile);
	        if (filePath!=null){
	        	webViewSummary.loadUrl("file://"+filePath.getAbsolutePath());
	        }
			
			return new PanelQuestionComponent(panelContent, false, false);
		}

	}

	@Override
	public void onRemoved() {
		try{
			// The reader is destroyed before the core its adapter was built on; any exception is
			// swallowed so gestures are always re-enabled below.
			if(mDocView!=null){ mDocView.destroy(); 	mDocView = null; }
			if(mCore!=null){ mCore.destroy(); 	mCore = null;  }
			System.gc();
		}catch (Exception e) {}
		
		mFrmMdcApp.enableNextAndPrevGesture();
	}

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {

		// Both signature forms use their own request codes, and only a successful result reloads
		// the PDF so the new signature shows.
		if (((requestCode==REQUEST_CODE_SIGNATURE2) || (requestCode==REQUEST_CODE_MEDIA_FILE_MUPDF_SIGN)) && (resultCode==Activity.RESULT_OK)){
			try{
				// refreshPdf uses mCore and mDocView, so a failure to reload is ignored instead of
				// breaking result delivery; true is returned either way.
				refreshPdf();
			}catch (Exception e) {}
		}
		
		return true;
	}

	@Override
	public boolean onValidate() {
		
		// Se il riassunto visualizzato e' un pdf e la domanda è required...
		// ... controlla che ci siano firme obbligatorie da apporre
		if (isPDFTemplate){
			// Only required questions are checked; any required signature field still unsigned
			// blocks moving on.
			if (mCurrentQuestion.getRequired()>0){
				try{
					// If the PDF never loaded, mCore is null and the call throws; the catch then
					// also blocks validation.
					if (mCore.validateRequiredSignatureFields().size()>0){
						mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgSignatureRequired), mFrmMdcApp.getString(R.string.ok));
						return false;
					}
				}catch (Exception e) {
					Logger.e(e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * pdfFile is assigned before the fill is attempted, so the path is returned once the mapping
	 * handler has run, even if filling failed.
	 */
	@Override
	public String getCurrentAnswerValue() {

		// Se si tratta di un us pdf allora restituisce il percorso
		if ((isPDFTemplate) && (pdfFile!=null))
			return pdfFile.getAbsolutePath(); // percorso in cui e' stato salvato il pdf riepilogo
		else
			return "";	// nessuna risposta
	}

	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String langCode) {
		
		// HTML summaries yield an empty vector; PDF summaries yield one entry holding the working
		// file path.
		Vector<AnswerExt> listOfAnswersExt = new Vector<AnswerExt>();
		
		// Se si tratta di un us pdf allora restituisce il percorso 
		if ((isPDFTemplate)  && (pdfFile!=null))
			listOfAnswersExt.addElement(new AnswerExt(mCurrentQuestion.getIdq(),
					mCurrentQuestion.getIdd(),
					0,
					1,
					"",
					pdfFile.getAbsolutePath(), // percorso in cui e' stato salvato il pdf riepilogo
					"","","","","","","",
					"", "")); 
		
		return listOfAnswersExt;
	}

	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		// The panel adds no rows of its own to later summaries.
		return new Vector<AppDataCollectionSummary.SummaryRow>();
	}
	
	private String getPdfFileName()
	{
		// For example, Idq 5, Idd 12 and Idgr 3 give "5-12-3_summary.pdf", so each question in
		// each data collection has its own working file.
		String iddqName = mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd() + "-" + AppDataCollection.getInstance().getCurrentIdgr();
		return iddqName + "_summary.pdf";
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// 																				 		 //
	// Share save event																		 //
	//																				 		 //
	///////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onShareMenuClick(final int actionCode) {
		
		// Both modes export through the same fixed file in the public download folder, and every
		// share overwrites it.
		File attachmentFile = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, "attachment.pdf");
		
		// Save the summary file to the folder getSummary
		if (isPDFTemplate){
			if (pdfFile!=null){
				try{
					// The filled PDF is copied instead of shared directly; a failed copy logs and
					// cancels the whole action.
					FileUtils.copyFile(pdfFile, attachmentFile);
				}catch (Exception e) {
					Logger.e(e);
					return;
				}
			}
		}
		else{
			// The HTML summary is rendered to PDF with the same header and footer media used on
			// screen.
			summary.getSummary().getPdfSummaryFile(summaryHeaderRelativeFileName, summaryFooterRelativeFileName, attachmentFile);
		}
		
		try{
			
			// run the standard share
			if (actionCode == SHARE_MENU_CLICK_SCRIPT_PARAM_SHARE){
				// The two script action codes skip the chooser; any other code asks the user.
				GuiUtils.shareContent(mFrmMdcApp, "", "", attachmentFile, "application/pdf");
			}
			// run the standard save/open
			else if (actionCode == SHARE_MENU_CLICK_SCRIPT_PARAM_OPEN){
				GuiUtils.openLocalContentWithExternalApp(mFrmMdcApp, attachmentFile, "application/pdf");
			}
			// Allow to the user choose between share or save action
			else{
				
				final File pdfToOpenOrShare = attachmentFile;
				
				// Choose Open or Send Document
				final String[] items = {mFrmMdcApp.getString(R.string.lblItemOpenDocument), 
						mFrmMdcApp.getString(R.string.lblItemShareDocument)};
				CustomDialogBuilder builder = new CustomDialogBuilder(mFrmMdcApp);
				builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
				builder.setTitle(mFrmMdcApp.getString(R.string.select));
				// Item 0 opens the document and item 1 shares it, matching the order of items;
				// both buttons are built with a null listener.
				builder.setItems(items, 0, new OnDialogSingleChoice(){
	
					@Override
					public void onSelection(CustomDialog dialog, int position, CharSequence value) {
						switch (position) {
							case 0:
								GuiUtils.openLocalContentWithExternalApp(mFrmMdcApp, pdfToOpenOrShare, "application/pdf");						
								break;
							case 1:
								GuiUtils.shareContent(mFrmMdcApp, "", "", pdfToOpenOrShare, "application/pdf");
								break;
						}
					}
				});		 
				builder.setNegativeButton(mFrmMdcApp.getString(R.string.cancel), null);
				builder.setPositiveButton(mFrmMdcApp.getString(R.string.lblChoose), null);
				builder.show();
			}
			
		}catch (Exception e) {
			Logger.e(e);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// 																				 		 //
	// Utils																				 //
	//																				 		 //
	///////////////////////////////////////////////////////////////////////////////////////////

	private void downloadMediaIfNecessary(String fileName, AppResources.Callback callback){
		// Media is fetched as a public resource and the callback may be null; both calls in
		// onAddComponents pass null.
		if ((fileName != null) && (!fileName.isEmpty())){
			
			AppResources.with(mFrmMdcApp)
			.loadDefault(fileName)
			.visibility(AppResources.ResourceVisibility.PUBLIC)
			.listener(callback)
			.getResource();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// 																				 		 //
	// Menu																				  	 //
	//																				 		 //
	///////////////////////////////////////////////////////////////////////////////////////////
	private void showBottomBar(){
		// The animation is only attached when the bar is hidden, so repeated calls do not replay
		// it.
		if (bottomBar.getVisibility()!=View.VISIBLE){
			bottomBar.setAnimation(AnimationFactory.inFromBottomAnimation(0, null));
			bottomBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideBottomBar(boolean withAnimation){
		if (bottomBar.getVisibility()==View.VISIBLE){
			// Hiding with animation slides out over 500 ms; without it, any pending animation is
			// cleared so the bar disappears at once.
			if (withAnimation)
				bottomBar.setAnimation(AnimationFactory.outToBottomAnimation(500, null));
			else
				bottomBar.setAnimation(null);
			bottomBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called for taps on the PDF that miss every field, so a tap shows or hides the page controls.
	 */
	private void togleBottomBar(){
		if (bottomBar.getVisibility()==View.VISIBLE){
			hideBottomBar(true);
		}else{
			showBottomBar();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// 																				 		 //
	// Signature																  	 		 //
	//																				 		 //
	///////////////////////////////////////////////////////////////////////////////////////////

	private void showSignatureActivity(String pdfFileName, String signFieldName, Bitmap signatureBitmap){
		// NOTA: su doc visualization verificare se serve asyncTask
		ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);
		
		FileOutputStream out = null;
		File tempFile = null;
		String tempFilePath = "";
		try {
			// The tapped field's bitmap is saved as a PNG in the cache dir and passed as the form
			// background; the old file is deleted first.
			tempFile = new File(mFrmMdcApp.getCacheDir(), "signbackground.png");
			FileUtils.deleteQuietly(tempFile);
			out = new FileOutputStream(tempFile);
			signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); 
			out.close();
			// The path is only set after a successful write; on failure the form still opens with
			// an empty background path.
			tempFilePath = tempFile.getAbsolutePath();
		}catch (Exception e) {
			Logger.e(e);
			Logger.d("Background Bitmap Not Found.");
		}finally{
			IOUtils.closeSilently(out);
		}
		
		// Params for signature activity
		try{
			Bundle b = new Bundle();
			// The form receives the working PDF path and the field id, so it can write the
			// signature into that field of the same file.
			b.putSerializable("KEY_PDF", pdfFileName);
			b.putSerializable("KEY_BACKGROUND_PNG", tempFilePath);
			b.putSerializable("KEY_SIGN_FIELD_NAME", signFieldName);
			
			// Show signature form
        	
        	String PROMO_CODE = AppParams.getInstance().getStringValue("namirialpromocodefromstring");
        	// An empty value for this app parameter selects the basic signature form; any other
        	// value selects the advanced one. Each form has its own request code, and both are
        	// handled in setDataFromActivityResult.
        	if(PROMO_CODE.isEmpty()) {
        		mFrmMdcApp.showForm(FrmSignature.class, REQUEST_CODE_MEDIA_FILE_MUPDF_SIGN, b, true, false);
        	}else {
        		mFrmMdcApp.showForm(FrmSignatureAdvanced.class, REQUEST_CODE_SIGNATURE2, b, true, false);
        	}
		} catch (Exception e) {
			Logger.e(e);
		}
		
		// Nasconde la progress
		// NOTA: su doc visualization verificare se serve asyncTask
		ProgressDialog.dismissWaitingDialog(500);
	}
	
	/**
	 * Reload, update e refresh del documento
	 */
	private void refreshPdf(){
		// The core rereads the file from disk, which the signature form may have changed, and then
		// the reader rebuilds and redraws its pages.
		mCore.reload();
		mDocView.update();
		mDocView.refresh(true);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// 																				 		 //
	// PDF																  	 				 //
	//																				 		 //
	///////////////////////////////////////////////////////////////////////////////////////////
	
	private void showPdf(String filePath){

        // Handler delle attivita' di visualizzazione del pdf
		final MdcHandler finalshowPdfHandler = new MdcHandler() {
			// Runs 10 ms after setup so the reader is attached to its layout before it is
			// refreshed and made visible.
			@Override
			public void handleMessage(Message msg) {
				mDocView.refresh(true);
				mDocView.setVisibility(View.VISIBLE);
			}
		};
		
		// Prova il caricamento del core del pdf
		try{
			
			final String localPath = filePath;
			
			// Button highlight
			mCore = new MuPDFCore(mFrmMdcApp, localPath);
			mCore.addHighlightFileType(7, Color.parseColor("#55F80000"));
			
			// Visualizzazione della lista di pagine (primo controllo)
	        txtPage.setText(String.format("%d/%d", 1 , mCore.countPages()));
	        
	        // Veiwer schermata
	        mDocView = new MuPDFReaderView(mFrmMdcApp) {

			        @Override
			        protected void onMoveToChild(int i) {
			            super.onMoveToChild(i);
				        txtPage.setText(String.format("%d/%d", i + 1, mCore.countPages()));
				        // Keeps the seek bar in step with swipes, with progress equal to the
				        // zero-based page index.
				        sbPages.setProgress(i);
			        }

			};
			mDocView.setVisibility(View.GONE);
			mDocView.setLinksEnabled(true, true);
			
			mDocView.setOnClickLinkListener(new OnClickLinkListener() {
				
				@Override
				public void onClickInLinkInternal(LinkInfoInternal linkInfo) {
					// Only internal links push the current page, since they are the only ones that
					// move within this document.
					mListOfLinkPdfPage.add(mDocView.getDisplayedViewIndex());
				}
				
				@Override
				public void onClickInLinkRemote(LinkInfoRemote linkInfoRemote) {
				}

				@Override
				public void onClickInLinkExternal(LinkInfoExternal linkInfoExternal) {
				}
			});
			
			// Event listener
			OnClickFieldListener onClickFieldListener = new  OnClickFieldListener() {
				
				@Override
				public void onClickInField(int position, String fieldId, int fieldType, String fieldName, Bitmap fieldValue) {
					// 7: campo pulsante di firma
					if (fieldType==7){
						// An empty field name leads to the signature form; otherwise a dialog
						// reports that a signature is already in place.
						if (fieldName.isEmpty()) showSignatureActivity(localPath, fieldId, fieldValue);
						else mFrmMdcApp.showDialog("Firma già apposta", mFrmMdcApp.getString(R.string.ok));
							
						
					}
				}

				@Override
				public void onClickOutOfField() {
					togleBottomBar();
				}
			};
			
			// Cambio pagine
			mDocView.setAdapter(new MuPDFPageAdapter(mFrmMdcApp, mCore, onClickFieldListener));
	        // With max set to page count minus one, a 10-page document gives seek bar positions 0
	        // to 9.
	        sbPages.setMax(mCore.countPages() - 1);
	        sbPages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	            public void onStopTrackingTouch(SeekBar seekBar) {}

	            public void onStartTrackingTouch(SeekBar seekBar) {

	            }

	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                // Also fires when onMoveToChild sets the progress in code, not only for user
	                // drags.
	                mDocView.moveTo(progress + 1);
	            }
	        });
 
	        // Old content is cleared so a reload after a retry does not stack a second reader.
	        pdfContentLLayout.removeAllViews();
	        pdfContentLLayout.addView(mDocView);
			mDocView.setFitWidth(true);

	        // Refresh e visualizzazione ritardati del viewer
	        finalshowPdfHandler.sendEmptyMessageDelayed(0, 10);

		}catch (Throwable th){
			Logger.e(th);
			// Rethrown so the caller's catch in the mapping handler starts the download retry.
			throw new RuntimeException(th);
		}
	}


}
