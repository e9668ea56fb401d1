/*
 * Shows a lookup question as HTML in a WebView, with one templated block per row of a lookup
 * table. refresh loads the table definition and up to 300 rows into mTgDef and mVData, then calls
 * initWebView. getUserContent and getMainStyleSheet supply the row markup and CSS for the
 * inherited HTML page. Sorting goes through showLookupDragSort and then calls refresh again, so
 * the page is rebuilt from the data as it is stored.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGen;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.dao.DAOTabGen;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.specs.QUiTheme;

import java.util.Vector;

import org.apache.commons.text.StringEscapeUtils;

public class PanelQuestionAnswerLookupHtml extends PanelQuestionAnswerHtml implements View.OnClickListener{
	/**
	 * Definition of the table that actually supplied mVData; it switches to the alternative table
	 * when that table provides the rows.
	 */
	private TabGenDef mTgDef = null;
	/**
	 * The rows shown in the page, in the order the DAO returned them; getUserContent emits them in
	 * this order.
	 */
	private Vector<TabGen> mVData = null;

	public PanelQuestionAnswerLookupHtml(FrmMdcApp frmCntAct, LayoutInflater inflater, Question question, 
			JSMEventListener jsEventHandler) {
		super(frmCntAct, inflater, question, jsEventHandler);
	}

	//---------------------------------------------------------------------------------------------

	@SuppressLint("JavascriptInterface")
	@Override
	public PanelQuestionComponent onAddComponents() {
		panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_html, null);
		webViewContent = (WebView) panelContent.findViewById(R.id.webViewContent);
		// The WebView starts invisible, and the component is returned as a fixed panel content
		// rather than a regular question panel.
		webViewContent.setVisibility(View.INVISIBLE);
		refresh();
		PanelQuestionComponent component = new PanelQuestionComponent(null, false, false);
		component.setFixedPanelConent(panelContent, false, true);
		return component;
	}

	@Override
	public void refresh() {
		String lookupTableName = mCurrentQuestion.getLookupTableName();
		String lookupAlternativeTableName = mCurrentQuestion.getLookupAlternativeTableName();
		
		// A non-empty reference value narrows the search to rows that match it; an empty one
		// searches the whole table.
		String refFieldValue = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
		
		int searchFieldIndex = mCurrentQuestion.getLookupSearchFieldIndex();
		int orderFieldIndex = mCurrentQuestion.getLookupOrderFieldIndex();
		DAOTabGen.SearchOrderType orderType = (mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC) ? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC;
		
		try {
			mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupTableName);
			
			// The UI theme A reads rows as DETAIL records; every other theme uses LIST.
			TabGenSegment.RecType recType = TabGenSegment.RecType.LIST ; 
			if(mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A ){
				recType = TabGenSegment.RecType.DETAIL ; 
			}
			// I parametri di ricerca sono impostati nell'oggetto question
			if (refFieldValue.length() > 0) {
				// At most 300 rows are requested, ordered by the question's order field and
				// direction.
				mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTableName, refFieldValue, searchFieldIndex, "", orderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			}									
			else {
				mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTableName, searchFieldIndex, "", orderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());				
			}

			// The fallback applies only when the main table returned nothing and an alternative
			// table is configured. It first tries the alternative table with the reference value
			// and then without it, if that is still empty or there is no reference.
			if (mVData.size() == 0 && lookupAlternativeTableName.length() > 0) {
				// Cerco con il Reference Value se ci sono reference settati
				if (refFieldValue.length() > 0) {
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTableName, refFieldValue, searchFieldIndex, "", orderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());				
				}
				// Cerco senza Reference Value
				if (refFieldValue.length() == 0 || mVData.size() == 0) {					
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTableName, searchFieldIndex, "", orderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}
				if (mVData.size() > 0) {
					// The definition is switched only when the alternative table produced rows, so
					// an empty result keeps the main table's definition.
					mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupAlternativeTableName);				
				}
			}

			int logSize = mVData.size();
			// Reaching exactly the 300 limit means more rows may exist, so the user is shown a
			// toast with the count.
			if (logSize == 300) {
				mFrmMdcApp.showToast( String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), logSize) );				
			}
			
			initWebView();
			
		}
		catch (Exception _ex) {
			// On failure, mVData and mTgDef keep whatever they held before, and initWebView is not
			// called.
			Logger.e(_ex);
		}	
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public void onSortButtonClick(final OnSortCallback callback){
		// The caller's callback is wrapped so this panel reloads its rows before the caller is
		// notified of the new order and the selected key.
		showLookupDragSort(mVData, new OnSortCallback() {
			
			@Override
			public void onSort(Vector<TabGen> output, int selectedRowKey) {
				// Refresh local object
				PanelQuestionAnswerLookupHtml.this.refresh();
				// Chiamta al callback originale
				callback.onSort(output, selectedRowKey);
			}
		});
	}
	
	//---------------------------------------------------------------------------------------------
	
	// This method is called when configuration changes
	@Override
	public void onActivityConfigurationChanged(Configuration newConfig){
		// Do nothing
	}

	//---------------------------------------------------------------------------------------------

	@Override
	protected String getMainStyleSheet(){
		// Pixel dimensions are divided by the dp_reference dimension to get CSS px. For example,
		// if dp_reference is 3 and cards_spacing is 24 px, marginBottom is "8.0px" and the border
		// is about 0.333px.
		float density = mFrmMdcApp.getResources().getDimension(R.dimen.dp_reference);
		String colorBg = ColorHelper.getHexColor(mFrmMdcApp.getResources().getColor(R.color.colorDefaultBackground));
		String colorCard = ColorHelper.getHexColor(mFrmMdcApp.getResources().getColor(R.color.cardBackground));
		String colorBorderCard = ColorHelper.getHexColor(mFrmMdcApp.getResources().getColor(R.color.cardBorder));
		String marginBottom = String.valueOf( (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing) / density ) + "px";
		String borderWidth = String.valueOf(  (double) 1 / (double) density ) + "px";
		String padding = String.valueOf( (int) ((int) mFrmMdcApp.getResources().getDimension(R.dimen.panel_html_question_padding) / density) ) + "px";
		// A positive row height fixes every row block to that many px; zero or less leaves the
		// height as auto.
		int height = mCurrentQuestion.getLookupHtmlRowHeight();
		
		String background = 
		"        html {\n" + 
		"            margin: 1px 0 0 0 !important;\n" + 
		"            height: 100% !important;\n" + 
		"            width: 100% !important;\n" + 
		"        }\n" + 
		"\n" + 
		"        .MDC_template_body {\n" + 
		"            margin: 0 !important;\n" + 
		"            padding: 0 !important;\n" + 
		"            background-color: " + colorBg + " !important;\n" +
		"            height: 100% !important;\n" + 
		"            width: 100% !important;\n" + 
		"        }\n" + 
		"\n" + 
		"        .MDC_template_main_content {\n" + 
		"            height: 100% !important;\n" + 
		"            width: 100% !important;\n" + 
		"        }\n" + 
		"\n" + 
		"        .MDC_template_row_layout {\n" + 
		"            margin: 0 !important;\n" + 
		"            padding: 0 !important;\n" + 
		"            margin-bottom: " + marginBottom + " !important;\n" + 
		"            height: " + ( (height > 0) ? (height + "px !important" ) : "auto" ) + ";\n" + 
		"            background-color: " + colorCard + " !important;\n" + 
		"            box-shadow: 0 "+borderWidth+" 0 " + colorBorderCard + ", 0 -"+borderWidth+" 0 " + colorBorderCard + ";\n" +
		"            overflow: hidden !important;\n" + 
		"        }\n" + 
		"\n" + 
		"        .MDC_template_row_user {\n" + 
		"            margin: 0px !important;\n"+ 
		"            padding: "+ padding +" !important;\n" + 
		"            overflow: hidden !important;\n" + 
		"        }\n" + 
		"\n";
		return background;		
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	protected String getUserContent(String userContent) {
		StringBuilder sb = new StringBuilder();
		Gson gson = new GsonBuilder().create();
		// Each row is wrapped in the template layout classes, and the inner div is given the id
		// "TG_KEY_" plus the row key, so each block can be told apart by its key.
		for(TabGen tab : mVData){
			sb.append("<div class=\"MDC_template_row_layout\">\n");
			sb.append("    <div class=\"MDC_template_row_content\">\n");
			sb.append("        <div id=\"TG_KEY_"); sb.append(tab.getKey()); sb.append("\" class=\"MDC_template_row_user\">\n");
			sb.append("\n");
			String tgGsonStr = gson.toJson( new JSTabGen(tab, true) );
			// The JSON is escaped so that it can sit inside the quoted string passed to
			// JSON.parse, and the emitted line then declares tg for the user content that follows.
			tgGsonStr = StringEscapeUtils.escapeJson(tgGsonStr);
			sb.append("            <% var tg = JSON.parse('"); sb.append(tgGsonStr); sb.append("'); %>\n");
			// The same user template is repeated for every row, indented by 12 spaces to match the
			// surrounding markup.
			sb.append( indent(userContent,12) );
			sb.append("\n");
			sb.append("        </div>\n");
			sb.append("    </div>\n");
			sb.append("</div>\n");
			sb.append("\n");
		}
		return sb.toString();
	}
}
