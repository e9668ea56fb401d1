/*
 * Bridges scripts running in an Android WebView to the questions of the running data collection,
 * held by the AppDataCollection singleton. Each exposed method finds a Question either by an
 * explicit idd or through the current question, then reads it or changes its answer, extra values,
 * description, title, summary path or condition flags. Values cross the bridge as JSON text, which
 * Gson turns into the JS model objects or builds from them. Failures go back to the script through
 * the inherited printJsError/printJsExceprion helpers and to the log. Abort and title changes are
 * passed on as JSM events to the listener given to the constructor.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventID;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSAppStatus;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSForm;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValue;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExt;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExtra;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExtraMedia;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.Question;

import java.util.Hashtable;
import java.util.Vector;

public class JSMDataCollection extends AJSM {

	public JSMDataCollection(final FrmMdcApp appContext, final JSMEventListener jsmEventListener) {
		super(appContext, jsmEventListener);
	}

	/**
	 * Returns null for any idd of zero or below without touching the singleton, so the -1 from
	 * getCurrentFormIdd turns the callers that null-check into silent no-ops.
	 */
	private Question _getQuestion(final int questionIdd) {
		Question question = null;
		if (questionIdd > 0) {
			AppDataCollection appDataCollection = AppDataCollection.getInstance();
			question = appDataCollection.getRawQuestion(questionIdd);
		}
		return question;
	}

	/**
	 * Yields -1 and reports a script error when no question is current; callers hand that -1 to
	 * _getQuestion rather than testing it themselves.
	 */
	private int getCurrentFormIdd() {
		int currentFormIdd = -1;
		Question currentForm = AppDataCollection.getInstance().getCurrentQuestion();
		if (currentForm != null) {
			currentFormIdd = currentForm.getIdd();
		} else {
			printJsError(getClass().getName(), "getCurrentFormIdd()", "Current form is null");
		}
		return currentFormIdd;
	}

	/**
	 * The question is not null-checked before JSForm is built; any exception while building or
	 * serialising is reported, and the script then gets an empty string instead of pretty-printed
	 * JSON.
	 */
	@JavascriptInterface
	public String getForm(int questionIdd) {
		Question question = _getQuestion(questionIdd);
		String jsFormValueStr = "";
		try {
			// Convert response in json
			jsFormValueStr = new GsonBuilder().setPrettyPrinting().create().toJson(new JSForm(question));
			Logger.d(jsFormValueStr);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "getForm(int idd)", e);
			Logger.e(e);
		}
		return jsFormValueStr;
	}

	@JavascriptInterface
	public String getCurrentForm() {
		int questionIdd = getCurrentFormIdd();
		return getForm(questionIdd);
	}

	@JavascriptInterface
	public void setFormDescription(int questionIdd, String description) {
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			question.setDesc(description);
		}
	}

	@JavascriptInterface
	@Deprecated
	public void setFormValue(int questionIdd, String jsonJSValue) {
		printJsDeprecated(getClass().getName(), "setFormValue(int idd, String jsonJSValue) Replaced by: setCurrentFormValue(String jsonJSValue)");
		Question question = _getQuestion(questionIdd);
		if (question != null) {

			// Convert to answer object
			Answer answer = question.getAnswer();
			// When the question has no answer yet, a new one is built from the questionnaire id,
			// the current group id and the idd, with empty value and date that are overwritten
			// just below.
			if (answer == null) {
				AppDataCollection appDataCollection = AppDataCollection.getInstance();
				answer = new Answer(question.getIdq(), appDataCollection.getCurrentIdgr(), question.getIdd(), "", "");
			}

			// Get the jsFormValue from json and set value
			JSFormValue jsFormValue = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSValue, JSFormValue.class);
			// Value and date are trimmed before storing, so " 42 " from the script is saved as
			// "42".
			String val = StringUtils.trim(jsFormValue.value);
			String date = StringUtils.trim(jsFormValue.dttime);
			answer.setVal(val);
			answer.setDttime(date);

			Logger.d("setFormValue:(" + question.getIdd() + "): " + answer);

			// Set new answer in question object
			question.setAnswer(answer);
		}
	}

	@JavascriptInterface
	public void setCurrentFormValue(String jsonJSValue) {
		int idd = getCurrentFormIdd();
		Question question = _getQuestion(idd);
		if (question != null) {
			// Convert to answer object
			Answer answer = question.getAnswer();
			if (answer == null) {
				AppDataCollection appDataCollection = AppDataCollection.getInstance();
				answer = new Answer(question.getIdq(), appDataCollection.getCurrentIdgr(), question.getIdd(), "", "");
			}
			// Get the jsFormValue from json and set value
			JSFormValue jsFormValue = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSValue, JSFormValue.class);
			String val = StringUtils.trim(jsFormValue.value);
			String date = StringUtils.trim(jsFormValue.dttime);
			answer.setVal(val);
			answer.setDttime(date);

			Logger.d("setCurrentFormValue:(" + question.getIdd() + "): " + answer);

			// Set new answer in question object
			question.setAnswer(answer);
		}
	}

	/**
	 * Deprecated form of setCurrentFormReferenceValue; like it, this always targets the current
	 * form, and it first makes the value end with "||", so "ABC" becomes "ABC||" while "ABC||" is
	 * left as is.
	 */
	@JavascriptInterface
	// Reference value for answer
	@Deprecated
	public void setFormReferenceValue(String referenceValue) {
		// Make sure the value ends with the separator
		if (!referenceValue.endsWith("||"))
			referenceValue = referenceValue + "||";

		printJsDeprecated(getClass().getName(), "setFormReferenceValue(referenceValue) Replaced by: setCurrentFormReferenceValue(referenceValue)");

		Question question = _getQuestion(getCurrentFormIdd());
		if (question != null) {
			question.setForcedReferenceValue(referenceValue);
		}
	}

	/**
	 * Same "||" suffix rule as the deprecated variant, without the deprecation warning.
	 */
	@JavascriptInterface
	// Reference value for answer
	public void setCurrentFormReferenceValue(String referenceValue) {
		// Make sure the value ends with the separator
		if (!referenceValue.endsWith("||"))
			referenceValue = referenceValue + "||";

		Question question = _getQuestion(getCurrentFormIdd());
		if (question != null) {
			question.setForcedReferenceValue(referenceValue);
		}
	}

	/**
	 * Clearing is left to Question.clearAnswerValue, given the current group id and false; nothing
	 * happens for an unknown idd.
	 */
	@JavascriptInterface
	public void clearFormValue(int questionIdd) {
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			question.clearAnswerValue(AppDataCollection.getInstance().getCurrentIdgr(), false);
		}
	}

	@JavascriptInterface
	public void clearCurrentFormValue() {
		int idd = getCurrentFormIdd();
		Question question = _getQuestion(idd);
		if (question != null) {
			question.clearAnswerValue(AppDataCollection.getInstance().getCurrentIdgr(), false);
		}
	}

	/**
	 * Deprecated: parses one AnswerExt from JSON and appends it to the question's list, creating
	 * the list when absent; equal entries are appended again, not merged.
	 */
	@JavascriptInterface
	@Deprecated
	public void addFormValueExt(int questionIdd, String jsonJSValueExt) {
		printJsDeprecated(getClass().getName(), "addFormValueExt(int idd, String jsonJSValueExt) Replaced by: addFormExtraValue(int idd, String jsonJSValueExt)");
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			// Get the JSFormValueExt from json
			JSFormValueExt jsFormValueExt = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSValueExt, JSFormValueExt.class);
			// get Answer
			AnswerExt ans = jsFormValueExt.getAnswerExt();

			Vector<AnswerExt> answersExt = question.getListOfAnswersExt();
			if (answersExt == null) {
				answersExt = new Vector<AnswerExt>();
			}
			answersExt.add(ans);

			// Storing the list back is what attaches a newly created vector to the question.
			question.setListOfAnswersExt(answersExt);
		}
	}

	/**
	 * Empties the existing list in place and stores it back; a question with no list is left
	 * without one.
	 */
	@JavascriptInterface
	@Deprecated
	public void clearFormValueExt(int questionIdd) {
		printJsDeprecated(getClass().getName(), "addFormValueExt(int idd, String jsonJSValueExt) Replaced by: clearFormExtraValue(int idd)");
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			Vector<AnswerExt> answers = question.getListOfAnswersExt();
			if (answers != null) {
				answers.clear();
				question.setListOfAnswersExt(answers);
			}
		}
	}

	/**
	 * Same append pattern as addFormValueExt, applied to the AnswerExtra list; each call adds one
	 * entry parsed from the JSON.
	 */
	@JavascriptInterface
	public void addFormExtraValue(int questionIdd, String jsonJSValueExtra) {
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			AppDataCollection appDataCollection = AppDataCollection.getInstance();
			// Get the JsFormValueExtra from json
			JSFormValueExtra jsFormValueExtra = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSValueExtra, JSFormValueExtra.class);
			// get Answer
			AnswerExtra ans = jsFormValueExtra.getAnswerExtra();

			Vector<AnswerExtra> answersExtra = question.getListOfExtraValueAnswersExtra();
			if (answersExtra == null) {
				answersExtra = new Vector<AnswerExtra>();
			}
			answersExtra.add(ans);

			question.setListOfExtraValueAnswersExtra(answersExtra);
		}
	}

	@JavascriptInterface
	public void clearFormExtraValue(int questionIdd) {
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			Vector<AnswerExtra> answersExtra = question.getListOfExtraValueAnswersExtra();
			if (answersExtra != null) {
				answersExtra.clear();
				question.setListOfExtraValueAnswersExtra(answersExtra);
			}
		}
	}

	/**
	 * Same append pattern again, this time for the AnswerExtraMedia list.
	 */
	@JavascriptInterface
	public void addFormExtraMediaValue(int questionIdd, String jsonJSValueExtraMedia) {
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			AppDataCollection appDataCollection = AppDataCollection.getInstance();
			// Get the JsFormValueExtraMedia from json
			JSFormValueExtraMedia jsFormValueExtraMedia = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSValueExtraMedia, JSFormValueExtraMedia.class);
			// get Answer
			AnswerExtraMedia ans = jsFormValueExtraMedia.getAnswerExtraMedia();

			Vector<AnswerExtraMedia> answersExtraMedia = question.getListOfExtraValueAnswersExtraMedia();
			if (answersExtraMedia == null) {
				answersExtraMedia = new Vector<AnswerExtraMedia>();
			}
			answersExtraMedia.add(ans);

			question.setListOfExtraValueAnswersExtraMedia(answersExtraMedia);
		}
	}

	@JavascriptInterface
	public void clearFormExtraMediaValue(int questionIdd) {
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			Vector<AnswerExtraMedia> answersExtraMedia = question.getListOfExtraValueAnswersExtraMedia();
			if (answersExtraMedia != null) {
				answersExtraMedia.clear();
				question.setListOfExtraValueAnswersExtraMedia(answersExtraMedia);
			}
		}
	}

	/**
	 * Passes only the confirmation flag on to the listener as an abort event.
	 */
	@JavascriptInterface
	public void abortApplication(boolean withoutConfirmation) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_ABORT_COLLECTION, null, withoutConfirmation);
	}

	/**
	 * Only applies when the current question has isSummaryPDF(); a path starting with "/" loses
	 * that slash ("/docs/a.pdf" becomes "docs/a.pdf"), any other path is put under "SUMMARY/"
	 * ("a.pdf" becomes "SUMMARY/a.pdf").
	 */
	@JavascriptInterface
	public void setCurrentFormSummaryPDF(String summaryPDF) {
		int idd = getCurrentFormIdd();
		Question question = _getQuestion(idd);
		if (question != null) {
			if (question.isSummaryPDF()) {
				if (summaryPDF.startsWith("/"))
					question.setSummaryPDF(summaryPDF.substring(1));
				else
					question.setSummaryPDF("SUMMARY/" + summaryPDF);
			}
		}
	}

	/**
	 * Uses a plain Gson, so the output is compact; with no current question the table is null and
	 * Gson writes the text "null".
	 */
	@JavascriptInterface
	public String getCurrentFormExtraInfo() {
		String json = null;
		int idd = getCurrentFormIdd();
		Question question = _getQuestion(idd);
		Hashtable<String, String> hashtable = question != null ? question.getExtraInfo() : null;
		Gson gson = new Gson();
		json = gson.toJson(hashtable, Hashtable.class);
		return json;
	}

	/**
	 * Adds a flag that carries no specification, such as "|KC|".
	 */
	private String addFlagToString(String condizioni, String flag) {
		return addFlagToString(condizioni, flag, "");
	}

	/**
	 * Removing the flag first keeps it in the string only once, even when its specs change.
	 * Example: "|KC|" plus "BC" gives "|KC||BC|" and then "|KC|BC|" once "||" is collapsed; ""
	 * plus LEU with specs "5" gives "|LEU:5|".
	 */
	private String addFlagToString(String condizioni, String flag, String specs) {
		condizioni = removeFlagFromString(condizioni, flag);
		if (specs.isEmpty()) {
			condizioni = condizioni + "|" + flag + "|";
		} else {
			condizioni = condizioni + "|" + flag + ":" + specs + "|";
		}
		condizioni = StringUtils.replace(condizioni, "||", "|");
		return condizioni;
	}

	/**
	 * A plain "|flag|" is tried first; failing that, "|flag:" and its specification are cut up to
	 * the next "|". Example: removing LEU from "|LEU:5|KC|" cuts "|LEU:5", leaving "||KC|", which
	 * collapses to "|KC|".
	 */
	private String removeFlagFromString(String condizioni, String flag) {
		String oldFlag = "|" + flag + "|";
		if (condizioni.indexOf(oldFlag) >= 0) {
			// Simple replace of "|flag|" with "|"
			condizioni = StringUtils.replace(condizioni, oldFlag, "|");
		} else {
			// Replace "|flag:" with "|" and everything until next "|"
			oldFlag = "|" + flag + ":";
			int idx0 = condizioni.indexOf(oldFlag);
			if (idx0 >= 0) {
				// The search starts after "|flag:", so the pipe found is the one closing this
				// flag's specification.
				int idx1 = condizioni.indexOf("|", idx0 + oldFlag.length());
				String val2Search = condizioni.substring(idx0, idx1);
				condizioni = StringUtils.replace(condizioni, val2Search, "|");
			}
		}
		condizioni = StringUtils.replace(condizioni, "||", "|");
		return condizioni;
	}

	/**
	 * Same as the two-argument form with empty specs.
	 */
	@JavascriptInterface
	public void addCurrentFormFlag(int typeFlag) {
		addCurrentFormFlag(getCurrentFormIdd(), typeFlag, "");
	}

	@JavascriptInterface
	public void addCurrentFormFlag(int typeFlag, String specs) {
		addCurrentFormFlag(getCurrentFormIdd(), typeFlag, specs);
	}

	/**
	 * Maps each numeric code in the switch to a flag name and adds it to the question's condition
	 * string; codes outside the switch leave the string unchanged.
	 */
	private void addCurrentFormFlag(int questionIdd, int typeFlag, String specs) {
		Question question = _getQuestion(questionIdd);
		if (question != null) {
			String condizioni = question.getCondizione();
			switch (typeFlag) {
			case 110:
				condizioni = addFlagToString(condizioni, "KC");
				break;
			case 111:
				condizioni = addFlagToString(condizioni, "KO");
				break;
			case 112:
				condizioni = addFlagToString(condizioni, "KUC");
				break;
			case 120:
				condizioni = addFlagToString(condizioni, "BC");
				break;
			case 121:
				condizioni = addFlagToString(condizioni, "BO");
				break;
			case 123:
				condizioni = addFlagToString(condizioni, "CF");
				break;
			case 130:
				condizioni = addFlagToString(condizioni, "BSC");
				break;
			case 140:
				// Only code 140 takes specs; without them an error goes to the script and the
				// condition is stored back unchanged.
				if (specs != null && !specs.isEmpty()) {
					condizioni = addFlagToString(condizioni, "LEU", specs);
				} else {
					printJsError(getClass().getName(), "addCurrentFormFlag(int flag, String specs)", "specs must be valued.");
				}
				break;
			}
			// Written back on every path, including codes that matched no case.
			question.setCondizione(condizioni);
		}
	}

	@JavascriptInterface
	public void removeCurrentFormFlag(int typeFlag) {
		removeCurrentFormFlag(getCurrentFormIdd(), typeFlag);
	}

	private void removeCurrentFormFlag(int questionIdd, int typeFlag) {
		Question question = _getQuestion(getCurrentFormIdd());
		if (question != null) {
			String condizioni = question.getCondizione();
			switch (typeFlag) {
			case 110:
				condizioni = removeFlagFromString(condizioni, "KC");
				break;
			case 111:
				condizioni = removeFlagFromString(condizioni, "KO");
				break;
			case 112:
				condizioni = removeFlagFromString(condizioni, "KUC");
				break;
			case 120:
				condizioni = removeFlagFromString(condizioni, "BC");
				break;
			case 121:
				condizioni = removeFlagFromString(condizioni, "BO");
				break;
			case 123:
				condizioni = removeFlagFromString(condizioni, "CF");
				break;
			case 130:
				condizioni = removeFlagFromString(condizioni, "BSC");
				break;
			// LEU is removed through the "|LEU:" branch of removeFlagFromString, so no specs are
			// needed to remove it.
			case 140:
				condizioni = removeFlagFromString(condizioni, "LEU");
				break;
			}
			question.setCondizione(condizioni);
		}
	}

	/**
	 * Any exception while reading the group id is swallowed without a report, and the script gets
	 * 0.
	 */
	@JavascriptInterface
	public int getCurrentDataCollectionIdgr() {
		int idgr = 0;
		try {
			AppDataCollection appDataCollection = AppDataCollection.getInstance();
			idgr = appDataCollection.getCurrentIdgr();
		} catch (Exception ex) {
		}
		return idgr;
	}

	/**
	 * The question's title is changed first, then the listener gets an event carrying the new
	 * title; an unknown current form does neither.
	 */
	@JavascriptInterface
	public void setCurrentFormTitle(String title) {
		Question question = _getQuestion(getCurrentFormIdd());
		if (question != null) {
			question.setTitle(title);
			fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_SET_TITLE, null, title);
		}
	}

	/**
	 * A missing question ends up in the catch block, so the script gets an empty string instead of
	 * a JSON array.
	 */
	@JavascriptInterface
	public String getCurrentFormMediaPaths() {
		String jsFileInfoStr = "";
		Question question = _getQuestion(getCurrentFormIdd());
		try {
			// Convert response in json
			jsFileInfoStr = new GsonBuilder().setPrettyPrinting().create().toJson(question.getMediaPaths(), Vector.class);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "getCurrentFormMediaPaths()", e);
			Logger.e(e);
		}
		return jsFileInfoStr;
	}

	/**
	 * Deletes the stored local sort order keyed by the question's questionnaire id and the given
	 * idd; failures, including an unknown idd, are reported, not thrown.
	 */
	@JavascriptInterface
	public void clearLookupManualSortOrder(int questionIdd) {
		Question question = _getQuestion(questionIdd);
		try {
			AppDb.getInstance().getDAOFactory().getDAOTabGenLocalSortOrder().deleteRecord(question.getIdq(), questionIdd);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "clearLookupManualSortOrder(idd)", e);
			Logger.e(e);
		}
	}

	/**
	 * Same deletion for the current form, keyed by its own idq and idd.
	 */
	@JavascriptInterface
	public void clearCurrentFormLookupManualSortOrder() {
		Question question = _getQuestion(getCurrentFormIdd());
		try {
			AppDb.getInstance().getDAOFactory().getDAOTabGenLocalSortOrder().deleteRecord(question.getIdq(), question.getIdd());
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "clearCurrentFormLookupManualSortOrder()", e);
			Logger.e(e);
		}
	}

	/**
	 * Reads the current questionnaire's idq with no null check or try block before delegating.
	 */
	@JavascriptInterface
	public String getCurrentStatus() {
		AppDataCollection appDataCollection = AppDataCollection.getInstance();
		int idq = appDataCollection.getCurrentQuestionnaire().getIdq();
		return getStatus(idq);
	}

	/**
	 * The three counts are read one by one; a failing read is reported and leaves its count at 0,
	 * so a status object is returned in every case.
	 */
	@JavascriptInterface
	public String getStatus(int idq) {
		String status = null;
		int draftsCount = 0;
		try {
			draftsCount = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts().getCountOfQuestionnaire(idq);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "getStatus(idq)", e);
			Logger.e(e);
		}
		int filesCount = 0;
		try {
			filesCount = AppDb.getInstance().getDAOFactory().getDAOFileToSend().getCountOfQuestionnaire(idq);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "getStatus(idq)", e);
			Logger.e(e);
		}
		int answersCount = 0;
		try {
			answersCount = AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getCountOfQuestionnaire(idq);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "getStatus(idq)", e);
			Logger.e(e);
		}
		JSAppStatus appAppStatus = new JSAppStatus(draftsCount, filesCount, answersCount);
		status = new GsonBuilder().setPrettyPrinting().create().toJson(appAppStatus, JSAppStatus.class);
		return status;
	}

	/**
	 * Fixed name of this module, "JSMDc".
	 */
	public static final String getName() {
		return "JSMDc";
	}

}
