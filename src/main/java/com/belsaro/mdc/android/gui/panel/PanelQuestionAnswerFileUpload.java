/*
 * Lets the user pick a document or image from device storage through a file chooser dialog and
 * records its absolute path as the answer. selectedFileName and fileDone change together.
 * setSelectedFile sets both when the dialog reports a file, and resetSelectedFile clears both on
 * each build and when the cancel icon is tapped. The answer value, summary row and answer
 * extension are produced only while fileDone is true.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileChooserDialog;
import com.belsaro.mdc.android.gui.dialog.FileChooserDialogListener;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.io.File;
import java.util.Vector;

public class PanelQuestionAnswerFileUpload extends PanelQuestion {
	
	// Const
    private static final String PHOTO_SUB_FOLDER_NAME = "camera";
	
    // UI
	private ImageButton btnChooseFile = null;
	private ImageView imgCancel = null;
	
	private TextView txtChoseFile = null;
	
	/**
	 * Absolute path of the chosen file, or "" when none; it is used only while fileDone is true.
	 */
	private String selectedFileName = "";
	private boolean fileDone = false;
	
	public PanelQuestionAnswerFileUpload(FrmMdcApp frmMyApp, LayoutInflater inflater, Question question) {
		super(frmMyApp, inflater, question);
	}

	@Override
	public PanelQuestionComponent onAddComponents() {
		
		// Clears any earlier pick first. On a first build txtChoseFile is still null, which
		// resetSelectedFile allows for.
		resetSelectedFile();
		
		// Check if there is a file already chosen (valid for "edit" mode)
		if (mCurrentQuestion.getAnswer() != null){
			String value = mCurrentQuestion.getAnswer().getVal();
			// A stored path is restored only if the file still exists, so a deleted file reopens
			// as unanswered.
			if (value.length() > 0){
				File file = new File(value);
				if (file.exists()) {
					selectedFileName = value;
					fileDone = true;
				}
			}
		}
		
		LinearLayout panel = (LinearLayout)mInflater.inflate(R.layout.panel_question_fileupload, null);
		
		btnChooseFile = (ImageButton)panel.findViewById(R.id.btnChooseFile);
		imgCancel = (ImageView)panel.findViewById(R.id.imgCancel);
		txtChoseFile = (TextView)panel.findViewById(R.id.txtChooseFile);
		
		btnChooseFile.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View arg0) {
					chooseFileClick();
				}
			}
		);
		
		imgCancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View arg0) {
					resetSelectedFile();
				}
			}
		);
		
		if (fileDone) {
			// A restored path is shown as plain text, unlike the bold-labelled HTML text that
			// setSelectedFile writes.
			txtChoseFile.setText(selectedFileName);
		}
		
		return new PanelQuestionComponent(panel, false, false);
	}

	@Override
	public String getCurrentAnswerValue() {
		
		String path = "";
		
		if (fileDone) {
			path = selectedFileName;
		}
			
		return path;
	}

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// do nothing
		return true;
	}

	@Override
	public boolean onValidate() {
		// do nothing
		return true;
	}
	
	@Override
	public Vector<SummaryRow> getCurrentAnswerSummaryValue() {
		
		Vector<SummaryRow> vSummary = new Vector<SummaryRow>();
		
		if (fileDone){
			String filePath = selectedFileName;
			if (filePath.length() > 0){
				SummaryRowGenerator srg = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
				srg.setVal1(filePath);
				srg.addRow();
				vSummary.add(srg.getSummaryRow());
			}
		}
		
		return vSummary;
	}
	
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String appVersion) {
		
		Vector<AnswerExt> vExt = new Vector<AnswerExt>();
		
		if (fileDone){
			// It's sufficient the path of the file choose by the user
			vExt.addElement(new AnswerExt(mCurrentQuestion.getIdq(), 
											mCurrentQuestion.getIdd(), 
											0, 
											1, 
											"", 
											selectedFileName, 
											"", 
											"", 
											"", 
											"", 
											"", 
											"", 
											"", 
											"", 
											"")
							);
		}
		
		return vExt;
	}

	private void chooseFileClick() {
		
		FileChooserDialog openFileChooserSignatureDialog = new FileChooserDialog(mFrmMdcApp);
		
		// The chooser lists only these extensions. With no file chosen, browsing starts in the
		// public Downloads folder; otherwise it starts in the folder holding the current file.
		openFileChooserSignatureDialog.setFileEndsWith(new String[]{"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "png", "jpeg", "jpg"});
		openFileChooserSignatureDialog.setFileSortedBy(1);
		openFileChooserSignatureDialog.setShowDirectoryOnly(false);
		openFileChooserSignatureDialog.setListFileFirst(false);
		openFileChooserSignatureDialog.setTitle(mFrmMdcApp.getResources().getString(R.string.fileUploadDialogTitle));
		
		// Init directory
		if (selectedFileName.equals("")){
			openFileChooserSignatureDialog.initDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
		} else {
			// Directory of the selected file
			File file = new File(selectedFileName);
			String pathDir = file.getParentFile().getAbsolutePath();
			openFileChooserSignatureDialog.initDirectory(pathDir);
		}
		
		// Callback method
		openFileChooserSignatureDialog.setFileChooserListener(
			new FileChooserDialogListener() {
				// Picking a file records it and returns true. Directory taps return false and
				// change nothing here.
				public boolean onFileSelected(File file) {
					setSelectedFile(file.getAbsolutePath());
					return true;
				}
				public boolean onDirectorySelected(File directory) {
					// do nothing
					return false;
				}
			}
		);
		
	    openFileChooserSignatureDialog.show();
	}
	
	private void resetSelectedFile() {
		// The cancel icon also ends up here, so afterwards the answer value is "" and no summary
		// or extension is produced.
		fileDone = false;
		selectedFileName = "";
		if (txtChoseFile != null){
			txtChoseFile.setText("");
		}
	}
	
	private void setSelectedFile(String filePath){
		fileDone = true;
		selectedFileName = filePath;
		// The label resource is shown in bold followed by ":" and a line break, then the full
		// path.
		String msg = "<b>" + mFrmMdcApp.getResources().getString(R.string.lblSelectedFile) + ":</b><br/>" + filePath;
		txtChoseFile.setText(Html.fromHtml(msg));
	}
	
}
