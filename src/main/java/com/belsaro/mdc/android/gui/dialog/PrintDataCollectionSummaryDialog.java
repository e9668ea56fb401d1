/*
 * Shows a non-cancellable end-of-questionnaire dialog with an OK button and a Print button, and
 * prints a summary of the current data collection over Bluetooth when Print is pressed. Pressing
 * Print disables the button, builds heading and content vectors from the summary rows of the
 * visualized questions, and passes them with any table data to the shared BtPrintManager. Print
 * outcomes come back through a BtPrintListener and are posted to the handler. The handler
 * re-enables the button and, when a message text is attached, posts a second message that shows
 * that text as a toast. OK only notifies the registered listener, if one is set, before closing
 * the dialog.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintListener;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintManager;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowValue;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.Iterator;
import java.util.Vector;

@SuppressLint("HandlerLeak")
@SuppressWarnings("unused")
public class PrintDataCollectionSummaryDialog  implements AppParams.ParamsKeys {	
	
	// ============================================================================
	// = PROPERTY
	// ============================================================================
	private Context context = null;
	/**
	 * Obtained once in the constructor and reused by every show() call.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Optional; when null, pressing OK just closes the dialog.
	 */
	private PrintDataCollectionSummaryDialogListener listener = null;
	/**
	 * Assigned only in show(). Both onBtnPrintClick and the handler depend on it, which holds
	 * because printing can only start from this button.
	 */
	private ImageButton btnPrint = null;


    /**
     * The handler is created here, before show(), because the print callbacks and the failure path
     * in printSummary post to it.
     */
    public PrintDataCollectionSummaryDialog(Context context) {
		this.context = context;
		inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initHandler();
	}
	
	public void setPrintDataCollectionSummaryDialogListener(PrintDataCollectionSummaryDialogListener listener) {
		this.listener = listener;
	}
	
	// ============================================================================
	// = PUBLIC
	// ============================================================================		
	public void show() {		
		View view = inflater.inflate(R.layout.dialog_print_data_collection_summary, null);
		btnPrint = (ImageButton) view.findViewById(R.id.btnPrint);	
		
		TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
		// The message joins the end-of-questionnaire text and the print prompt, separated by a
		// blank line.
		String text = context.getString(R.string.msgFrmQuestionEndOk) + "\n\n" + context.getString(R.string.msgPrintDataCollectionSummary);
		txtMessage.setText(text);
		
		
		// Set onclick listener for button Print
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBtnPrintClick();
			}
		});
		
		String title = "";
		// The title falls back to an empty string when the customization lookup throws.
		try { title = AppGuiCustomization.getInstance().getActionBarTitle(); } catch(Exception e) {}
		
		// Any exception while building the dialog is logged, and no dialog is shown.
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(context);		
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(title);
			builder.setView(view);
			// Not cancellable, so the OK button is the only way to close it.
			builder.setCancelable(false);
			builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener runs before the dialog is closed.
					onBtnOkClick();
					dialog.cancel();
					dialog.dismiss();
				}
			});
			builder.show();
		} catch(Exception e) {
            Logger.e(e);
		}
	}

	
	// ============================================================================
	// = LISTENER
	// ============================================================================
	private void onBtnOkClick() {
		if (listener!= null) {
			listener.onBtnOkClick();
		}
	}
	
	private void onBtnPrintClick() {
		// Disabled so that a second tap cannot start another print while one is running. It is
		// re-enabled through HANDLE_MSG_ENABLE_BTNPRINT by every print callback except
		// onStartBtPrint, and by the catch block in printSummary.
		btnPrint.setEnabled(false);
		printSummary();
	}
	
	private void printSummary() {
        Logger.d("Start Print Summary");
		try {
			AppDataCollectionSummary summary = new AppDataCollectionSummary(context);
			QuestionnaireExt qExt = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt();
			// Guarantees at most one unique-id row even when several questions meet the condition
			// below.
			boolean isUniqueIdAdded = false;

			@SuppressWarnings("rawtypes")
			Iterator iterQuestions = AppDataCollection.getInstance().getVisualizedQuestion().iterator();
			while(iterQuestions.hasNext()) {
				Question q = (Question)iterQuestions.next();

				// Unique id row (macro type 10012) is added once, at the top of the summary
				if (q.getMacroTipo() == 10012 && isUniqueIdAdded == false && q.isSummaryUniqueID()) {
					String uniqueLabel = q.getSummaryUniqueIDLabel();
					// A question built from nothing but the configured label, so the row generator
					// has a question to attach the unique-id row to.
					Question uq = new Question(0, 0, uniqueLabel, 0, 0, 0, "", 0, "", "", "", "", "", "", "", "", "", "");
					SummaryRowGenerator srg = AppDataCollectionSummary.getSummaryRowGenerator(uq, false);
					// The row's first value is built from the current idgr and the logged-in user
					// id.
					srg.setVal1(AppDataCollection.getInstance().getCurrentIdgr() + AppLogin.getInstance().getUserParams().getUserId());
					srg.addRow();
					SummaryRow srUniqueID = srg.getSummaryRow();
					// Uses the indexed overload at position 0, while ordinary rows below go
					// through the single-argument addContent.
					summary.addContent(srUniqueID, 0);
					isUniqueIdAdded = true;
				}
				
				
				if (q.isSummaryPresent()) {
					Vector<SummaryRow> srListSplitted = q.getSummaryRow();
					for (SummaryRow summaryRow : srListSplitted) {
						// Null entries in a question's split row list are skipped.
						if (summaryRow != null) {
							summary.addContent(summaryRow);
						}
					}
				}
			}
			
			Vector<SummaryRow> summaryRowVect = summary.getSummary().getSummaryRows();
			Vector<String> headVect = new Vector<String>();
			Vector<String> contentVect = new Vector<String>();
			Vector<TabGen> tabVect = new Vector<TabGen>();
			// headVect and contentVect each receive exactly one entry per summary row, so index i
			// in both refers to the same row. tabVect only collects non-null tables and is not
			// aligned with them.
			for (int i = 0, length = summaryRowVect.size(); i < length; i++) {
				String tempContent = "";
				SummaryRow sumRow = summaryRowVect.get(i);
				if (sumRow.getQ().isHeaderOmittedInSummary()) {
					// An empty heading is still added to keep headVect aligned with contentVect.
					headVect.add("");
				} else {
					headVect.add(sumRow.getQ().getDesc());
				}
				// Each raw value is formatted and ends with a newline, so two values a and b give
				// "a\nb\n". A row with no raw data contributes an empty string.
				for (String rawData : sumRow.getSummaryRawDataStringList()) {
					tempContent += AppDataCollectionSummary.getValContent(rawData, false, true) + "\n";
				}
				contentVect.add(tempContent);
				Vector<SummaryRowValue> summaryRowValueList = sumRow.getSummaryRowValueList();
				if (summaryRowValueList != null) {
					for (SummaryRowValue summaryRowValue : summaryRowValueList) {
						TabGen tab = summaryRowValue.getTg();
						if (tab != null) {
							tabVect.add(tab);
						}
					}
				}
			}
			
			
			// A new listener is installed on every print, so the callbacks always refer to this
			// dialog's handler.
			BtPrintManager manager = BtPrintManager.getInstance();
			manager.setBtPrintListener(new BtPrintListener() {
				@Override
				public void onStartBtPrint() {						
				}
				
				@Override
				public void onErrorBtUnsupported() {
					String msg = context.getString(R.string.msgBTUnsupported);
					// Error callbacks attach the text as obj, so the handler shows it as a toast
					// after re-enabling the button.
					Message mex = handler.obtainMessage(HANDLE_MSG_ENABLE_BTNPRINT, msg);
					handler.sendMessage(mex);
				}
				
				@Override
				public void onErrorBtPrinterNotFound(String printerId) {
					// Replaces the %s placeholder in the localized text with the printer id that
					// was not found.
					String msg = StringUtils.replace(context.getString(R.string.msgBTPrinterNotFound), "%s", printerId);
					Message mex = handler.obtainMessage(HANDLE_MSG_ENABLE_BTNPRINT, msg);
					handler.sendMessage(mex);
				}
				
				@Override
				public void onErrorBtIsOff() {
					String msg = context.getString(R.string.msgBTOff);
					Message mex = handler.obtainMessage(HANDLE_MSG_ENABLE_BTNPRINT, msg);
					handler.sendMessage(mex);
				}
				
				@Override
				public void onEndBtPrint(int state) {
					// With no obj attached, the handler only re-enables the button, whatever the
					// end state.
					Message mex = handler.obtainMessage(HANDLE_MSG_ENABLE_BTNPRINT);
					handler.sendMessage(mex);
				}
			});
			// The printer type and id come from the app parameters on each print, so a change to
			// the settings takes effect on the next press.
			int printerType = AppParams.getInstance().getIntValue("printertype");
			String printerId = AppParams.getInstance().getStringValue("printerid");

			manager.print(
					printerType, 
					printerId, 
					qExt.getPrintSummaryTitle(), 
					qExt.getPrintSummarySubTitle(), 
					headVect, 
					contentVect, 
					tabVect, 
					0
			);
		
			
		} catch(Exception e) {
			// On any failure while building or starting the print, the button is re-enabled
			// without a message.
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(HANDLE_MSG_ENABLE_BTNPRINT));
		}

	}
	
	// ============================================================================
	// = MESSAGE
	// ============================================================================	
	private static final int HANDLE_MSG_SHOW_MESSAGE = 1;
	/**
	 * Used for all print outcomes. A non-null obj is forwarded as a HANDLE_MSG_SHOW_MESSAGE
	 * message.
	 */
	private static final int HANDLE_MSG_ENABLE_BTNPRINT = 2;
	private MdcHandler handler = null;
	private void initHandler() {
		this.handler = new MdcHandler() {				
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case HANDLE_MSG_SHOW_MESSAGE: {
						String mex = (String) msg.obj;
						try {						
							// Toasts need a FrmModel context. If the context is not one, the cast
							// exception is swallowed and nothing is shown.
							FrmModel f = (FrmModel)context;
							f.showToast(mex);
						} catch (Exception e) {
							// Do nothing
						}
					} break;
					case HANDLE_MSG_ENABLE_BTNPRINT: {
						btnPrint.setEnabled(true);
						if (msg.obj != null) {
							// The text is re-posted as a separate show-message message instead of
							// being shown here directly.
							handler.sendMessage(handler.obtainMessage(HANDLE_MSG_SHOW_MESSAGE, msg.obj));
						}
					} break;
				}
			}
		};		
	}
	
	
	
	
	// =========================================================================================================
	// = INNER CLASS
	// =========================================================================================================
	public interface BluetoothPrinterPickerDialogListener {
	    public void onPrinterSelect(String printername);
	}	
	
}
