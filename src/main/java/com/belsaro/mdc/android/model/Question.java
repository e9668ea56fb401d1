/*
 * Holds one questionnaire question and interprets its configuration strings. The constructor fills
 * the fields, and getMacroTipo folds the fine-grained tipo into a group code that most other
 * methods test first. Flags are read from condizione as pipe-enclosed tags such as "|RO|" or key
 * entries such as "|LFO:2|". Positional values come from condizionep1, condizionep2, azione or
 * azionep2 split on "|". Answers, extra info and summary rows are read and written by building a
 * new QuestionPersitence around this object on every call, so none of that answer state lives in
 * the fields below.
 */
package com.belsaro.mdc.android.model;

import com.google.gson.Gson;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.modelinterface.SortableInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.persistence.QuestionPersitence;
import com.belsaro.mdc.android.model.specs.QActionButton;
import com.belsaro.mdc.android.model.specs.QImageHeader;
import com.belsaro.mdc.android.model.specs.QLookupListButton;
import com.belsaro.mdc.android.model.specs.QLookupListThumbnail;
import com.belsaro.mdc.android.model.specs.QNextSaveButton;
import com.belsaro.mdc.android.model.specs.QUiTheme;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Ordered through SortableInterface by qorder alone. The tag-reading methods dereference
 * condizione directly, so they throw NullPointerException if it was null.
 */
public class Question implements ModelInterface, SortableInterface, Serializable, QuestionType
{

	/**
	 * Fixed serialization id; changing it makes previously serialized Question instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -3854162573747185379l;

	/**
	 * Delimiter passed to StringTokenizerUtils to split condizionep1, condizionep2, azione and
	 * azionep2 into positional fields; the code reads field 1 only after a size() >= 1 check and
	 * field 2 only after size() >= 2.
	 */
	public static final String FIELD_VALUES_SEPARATOR = "|";
	public static final String FIELD_VALUES_SEPARATOR_SPECS = ":";
	/**
	 * Splits condizionep1 into reference rows in the two reference-lookup methods; each row is
	 * then split again with FIELD_VALUES_SEPARATOR.
	 */
	public static final String MULTI_VALUES_SEPARATOR = "||";

	/**
	 * Chosen by getLookupOrderType: DESC when the "|LFO:" value starts with "-", otherwise ASC.
	 */
	public enum LookupOrderType
	{
		ASC, DESC
	}
	
	/**
	 * getCalendarEventVisibility returns ALL only for an "|EV:ALL|" entry on a tipo 18 question;
	 * any other case gives CURRENT_QUESTION.
	 */
	public enum CalendarEventVisibility
	{
		CURRENT_QUESTION, ALL
	}
	
	/**
	 * Mapped from the "|W:" entry: "OL" gives LOOKUP_ONLY, "OF" FREE_ONLY, "N" NOTHING; any other
	 * value, or no entry, keeps LOOKUP_AND_FREE.
	 */
	public enum CalendarItemDefType
	{
		LOOKUP_AND_FREE, 
		LOOKUP_ONLY, 
		FREE_ONLY, 
		NOTHING
	}
	
	/**
	 * MULTI only when a tipo 18 question has "|GC:M|"; every other case is SINGLE.
	 */
	public enum CalendarAnswerItemsType
	{
		SINGLE, 
		MULTI
	}

	/**
	 * Keeps the description given to the constructor; setDesc replaces only desc, so the first
	 * text stays readable afterwards.
	 */
	private String originalDesc;
	private String desc;
	private String valdef;
	private int idd;
	private int idq;
	/**
	 * Not set by the constructor, so it stays 0 until setIdgr is called.
	 */
	private int idgr = 0;
	private int idri;
	private int qorder;
	private int required;
	private int tipo;
	/**
	 * Null until setAvailaAnswerItems is called; callers of getAvailableAnswerItems must handle
	 * null.
	 */
	private Vector<AnswerItem> vAnswerItems = null;
	private Vector<TabGenAcq> vTabGenAcq = null;
	/**
	 * Empty means no forced value; isForcedReferenceValue trims before testing the length, so
	 * blanks also count as absent.
	 */
	private String mForcedReferenceValue = "";
	/**
	 * Starts null and is reset to null by clearAnswerValue.
	 */
	private String mLastReferenceValueUsed = null;
	/**
	 * Filled only through setSummaryPDF, already trimmed; when non-empty it replaces the "|PDF:"
	 * file name in getSummaryPDF.
	 */
	private String mForcedSummaryPdfFileName = "";
	private String mTitle = "";

	/**
	 * Raw configuration strings. condizione carries the tag flags and key entries read throughout
	 * this class. condizionep1, condizionep2, azione, azionep1 and azionep2 carry positional
	 * values read by the lookup, range, length and group methods.
	 */
	private String azione;
	private String azioneelse;
	private String azioneelsep1;
	private String azioneelsep2;
	private String azionep1;
	private String azionep2;
	private String condizione;
	private String condizionep1;
	private String condizionep2;
	private String condizioneval;

	
	/**
	 * Stores every argument as given, with no checks; desc seeds both originalDesc and desc.
	 */
	public Question(int idq, int idd, String desc, int tipo, int idri, int qorder, String valdef, int required, String condizioneval, String condizione, String condizionep1, String condizionep2, String azione, String azioneelse, String azionep1, String azionep2, String azioneelsep1, String azioneelsep2)
	{
		
		this.azione = azione;
		this.azioneelse = azioneelse;
		this.azioneelsep1 = azioneelsep1;
		this.azioneelsep2 = azioneelsep2;
		this.azionep1 = azionep1;
		this.azionep2 = azionep2;
		this.condizione = condizione;
		this.condizionep1 = condizionep1;
		this.condizionep2 = condizionep2;
		this.condizioneval = condizioneval;
		
		this.originalDesc = desc;
		this.desc = desc;
		this.valdef = valdef;
		this.idd = idd;
		this.idq = idq;
		this.idri = idri;
		this.qorder = qorder;
		this.required = required;
		this.tipo = tipo;
	}

	
	//////////////////////////////////////////////////
	// *** GETTERS
	//////////////////////////////////////////////////

	public String getOriginalDesc()
	{
		return originalDesc;
	}

	public String getDesc()
	{
		return desc;
	}
	
	public String getValdef()
	{
		return valdef;
	}
	
	
	public int getIdgr()
	{
		return idgr;
	}

	public int getIdd()
	{
		return idd;
	}

	public int getIdq()
	{
		return idq;
	}

	public int getIdri()
	{
		return idri;
	}

	public int getQorder()
	{
		return qorder;
	}

	public int getRequired()
	{
		return required;
	}

	public int getTipo()
	{
		return tipo;
	}

	
	/**
	 * Answer access is delegated on every call to a freshly built QuestionPersitence; nothing is
	 * cached in this object, so two calls can return different results if the stored data changed
	 * in between.
	 */
	public Answer getAnswer()
	{
		return new QuestionPersitence(this).getAnswer();
	}
	
	public Vector<AnswerExt> getListOfAnswersExt()
	{
		return new QuestionPersitence(this).getListOfAnswersExt();
	}

	public Vector<AnswerExtra> getListOfExtraValueAnswersExtra()
	{
		return new QuestionPersitence(this).getListOfExtraValueAnswersExtra();
	}

	public Vector<AnswerExtraMedia> getListOfExtraValueAnswersExtraMedia()
	{
		return new QuestionPersitence(this).getListOfExtraValueAnswersExtraMedia();
	}
	
	/**
	 * Returns exactly the vector passed to setAvailableTabGenAcq, or null if it was never set.
	 */
	public Vector<TabGenAcq> getAvailableTabGenAcq()
	{
		return vTabGenAcq;
	}

	
	public Hashtable<String, String> getExtraInfo()
	{
		return new QuestionPersitence(this).getExtraInfo();
	}

	
	public String getAzione()
	{
		return azione;
	}
	public String getAzioneelse()
	{
		return azioneelse;
	}
	public String getAzioneelsep1()
	{
		return azioneelsep1;
	}
	public String getAzioneelsep2()
	{
		return azioneelsep2;
	}
	public String getAzionep1()
	{
		return azionep1;
	}
	public String getAzionep2()
	{
		return azionep2;
	}
	public String getCondizione()
	{
		return condizione;
	}
	public String getCondizionep1()
	{
		return condizionep1;
	}
	public String getCondizionep2()
	{
		return condizionep2;
	}
	public String getCondizioneval()
	{
		return condizioneval;
	}

	public String getForcedReferenceValue()
	{
		return mForcedReferenceValue;
	}
	
	public String getTitle()
	{
		// Trimmed on read, so setTitle can store text with surrounding blanks.
		return StringUtils.trim(mTitle);
	}
	
	public boolean isForcedReferenceValue()
	{
		// True only when at least one non-blank character remains after trimming, so "  " counts
		// as no forced value.
		return StringUtils.trim(mForcedReferenceValue).length() > 0;
	}

	public String getLastRefereceValueUsed()
	{
		return mLastReferenceValueUsed;
	}
	
	public boolean isLastRefereceValueUsed()
	{
		// Same trimmed-length test as isForcedReferenceValue, applied to the last reference value,
		// which starts out null.
		return StringUtils.trim(mLastReferenceValueUsed).length() > 0;
	}
	
	
	public Vector<AppDataCollectionSummary.SummaryRow> getSummaryRow()
	{
		return new QuestionPersitence(this).getSummaryRow();
	}
	
	
	//////////////////////////////////////////////////
	// **** SETTERS
	//////////////////////////////////////////////////

	public void setDesc(String val)
	{
		desc = val;
	}

	public void setValdef(String idpr)
	{
		valdef = idpr;
	}
	
	
	public void setIdgr(int idgr)
	{
		this.idgr = idgr;
	}

	public void setIdd(int idd)
	{
		this.idd = idd;
	}

	public void setIdq(int idq)
	{
		this.idq = idq;
	}

	public void setIdri(int idri)
	{
		this.idri = idri;
	}

	public void setQorder(int qorder)
	{
		this.qorder = qorder;
	}

	public void setRequired(int required)
	{
		this.required = required;
	}

	public void setTipo(int tipo)
	{
		this.tipo = tipo;
	}

	public void setAvailaAnswerItems(Vector<AnswerItem> vAnswerItems)
	{
		this.vAnswerItems = vAnswerItems;
	}
	
	public Vector<AnswerItem> getAvailableAnswerItems()
	{
		return this.vAnswerItems;
	}
	
	

	public void setAnswer(Answer answer)
	{
		// Writes go through a new QuestionPersitence each time, like the reads above; the clear
		// methods below follow the same pattern.
		new QuestionPersitence(this).setAnswer(answer);
	}
	
	public void setListOfAnswersExt(Vector<AnswerExt> Answer)
	{
		new QuestionPersitence(this).setListOfAnswersExt(Answer);
	}
	
	public void clearAnswersExt()
	{
		new QuestionPersitence(this).clearAnswersExt();
	}
	
	

	public void setListOfExtraValueAnswersExtra(Vector<AnswerExtra> answers)
	{
		new QuestionPersitence(this).setListOfExtraValueAnswersExtra(answers);
	}
	public void clearListOfExtraValueAnswersExtra()
	{
		new QuestionPersitence(this).clearListOfExtraValueAnswersExtra();
	}

	public void setListOfExtraValueAnswersExtraMedia(Vector<AnswerExtraMedia> answers)
	{
		new QuestionPersitence(this).setListOfExtraValueAnswersExtraMedia(answers);
	}
	public void clearListOfExtraValueAnswersExtraMedia()
	{
		new QuestionPersitence(this).clearListOfExtraValueAnswersExtraMedia();
	}


	public void setAvailableTabGenAcq(Vector<TabGenAcq> vTabGenAcq)
	{
		this.vTabGenAcq = vTabGenAcq;
	}
	
	
	public void setAzione(String azione)
	{
		this.azione = azione;
	}
	public void setAzioneelse(String azioneelse)
	{
		this.azioneelse = azioneelse;
	}
	public void setAzioneelsep1(String azioneelsep1)
	{
		this.azioneelsep1 = azioneelsep1;
	}
	public void setAzioneelsep2(String azioneelsep2)
	{
		this.azioneelsep2 = azioneelsep2;
	}
	public void setAzionep1(String azionep1)
	{
		this.azionep1 = azionep1;
	}
	public void setAzionep2(String azionep2)
	{
		this.azionep2 = azionep2;
	}
	public void setCondizione(String condizione)
	{
		this.condizione = condizione;
	}
	public void setCondizionep1(String condizionep1)
	{
		this.condizionep1 = condizionep1;
	}
	public void setCondizionep2(String condizionep2)
	{
		this.condizionep2 = condizionep2;
	}
	public void setCondizioneval(String condizioneval)
	{
		this.condizioneval = condizioneval;
	}

	public void setForcedReferenceValue(String value)
	{
		mForcedReferenceValue = value;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setLastRefereceValueUsed(String value)
	{
		mLastReferenceValueUsed = value;
	}
	
	
	public void setSummaryRow(Vector<AppDataCollectionSummary.SummaryRow> summaryRow)
	{
		new QuestionPersitence(this).setSummaryRow(summaryRow);
	}

	public void clearSummaryRow()
	{
		new QuestionPersitence(this).clearSummaryRow();
	}
	

	public void addExtraInfo(String key, String value)
	{
		// Read-modify-write: loads the whole extra-info table, adds or replaces one key, then
		// writes the full table back through the same QuestionPersitence instance.
		QuestionPersitence qp = new QuestionPersitence(this);
		Hashtable<String, String> hash = qp.getExtraInfo();
		hash.put(key, value);
		qp.setExtraInfo(hash);
	}
	public void removeExtraInfo(String key)
	{
		// Same read-modify-write as addExtraInfo, removing the key instead; removing a key that is
		// absent still writes the table back unchanged.
		QuestionPersitence qp = new QuestionPersitence(this);
		Hashtable<String, String> hash = qp.getExtraInfo();
		hash.remove(key);
		qp.setExtraInfo(hash);
	}
	public void clearExtraInfo()
	{
		new QuestionPersitence(this).clearExtraInfo();
	}

	
	
	/**
	 * Clear the answer 'text' property, reset all extra properties and ext answers
	 *
	 * @param aid
	 * @param clearExtraAnswers - Remove extra lookup info ans media of answer
	 */
	public void clearAnswerValue(int aid, boolean clearExtraAnswers)
	{
		// Reset before the answer is replaced, so the remembered reference value does not outlive
		// the answer it came from.
		this.setLastRefereceValueUsed(null);

		// Only an answer that already exists is overwritten; when there is none, no empty answer
		// is created. The replacement keeps idq and idd, takes the given aid, and uses "" for both
		// text values.
		if (this.getAnswer() != null)
		{
			Answer newAnswer = new Answer(this.idq, aid, this.idd, "", "");
			this.setAnswer(newAnswer);
		}

		// Extra info, ext answers and summary rows are always cleared, whatever the flag.
		this.clearExtraInfo();

		this.clearAnswersExt();

		this.clearSummaryRow();

		// Extra lookup values and media are kept unless the caller asks for them to go.
		if (clearExtraAnswers)
		{
			this.clearListOfExtraValueAnswersExtra();

			this.clearListOfExtraValueAnswersExtraMedia();
		}
	}
	
	
	
	
	///////////////////////////////////////////
	// Lookup & question specs
	///////////////////////////////////////////
	
	public String getLookupTableName()
	{
		// Applies only to the lookup groups 10006 to 10010 and 10015. It returns the first "|"
		// field of condizionep1, e.g. "ITEMS|3|..." gives "ITEMS". Other types, or an empty
		// condizionep1, give "".
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10015 || 
				this.getMacroTipo() == 10008)
		{
//			Tipo di riferimento|idgr tabella addiz|idd;strRif rif1|idd;strRif rif2| ... |idd;strRif rifN
			StringTokenizerUtils str = new StringTokenizerUtils(this.getCondizionep1(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 1)
			{
				return str.getString(1);
			}
		}
		
		return "";
	}
	
	public String getLookupAlternativeTableName()
	{
		// Same rule as getLookupTableName, but the first field is read from condizionep2.
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10015 || 
				this.getMacroTipo() == 10008)
		{
//			Tipo di riferimento2|idgr tabella addiz|idd;strRif rif1|idd;strRif rif2| ... |idd;strRif rifN
			StringTokenizerUtils str = new StringTokenizerUtils(this.getCondizionep2(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 1)
			{
				return str.getString(1);
			}
		}

		return "";
	}
	
	public QLookupListThumbnail getLookupUseDefaultListThumbnail()
	{
		// Unlike the table-name methods, group 10015 is excluded here.
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10008)
		{
			// Key entries are read the same way throughout this class. With condizione
			// "|LDT:{...}|RO|", indexOf finds the token at 0, so posIni is 5 and posEnd is the
			// next "|". When the token is missing, indexOf gives -1 and posIni becomes 4, below
			// token.length() of 5, so the entry is skipped. The value cannot itself contain "|".
			String token = "|LDT:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String json = this.condizione.substring(posIni, posEnd);
				try
				{
					Gson gson = new Gson();
					// Any Gson parse failure is swallowed, and the method then returns null, the
					// same as when the entry is missing.
					return gson.fromJson(json, QLookupListThumbnail.class);
				}
				catch (Exception e)
				{}
			}
		}
		
		return null;
	}
	
	public QLookupListButton[] getLookupListButtons()
	{		
		QLookupListButton[] qLookupListButtonArray = null;
		
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10008)
		{
			// The "|LDBT:" value is first read as a JSON array of buttons, e.g. "|LDBT:[{...}]|".
			String token = "|LDBT:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String json = this.condizione.substring(posIni, posEnd);
				try
				{
					Gson gson = new Gson();
					qLookupListButtonArray = gson.fromJson(json, QLookupListButton[].class);
				}
				catch (Exception e1)
				{}
				
				// Fallback when the value is not a button array: it is read as an integer style,
				// e.g. "|LDBT:3|" gives one button with style 3.
				if (qLookupListButtonArray == null)
				{
					int buttonStyle = NumberUtils.convertStringToInteger(json, 0);
					if (buttonStyle > 0)
					{
						String fontText;
						// Styles 1 to 9 each map to a fixed glyph text, and any larger style maps
						// to a shared default glyph. Zero or a non-numeric value creates no
						// button.
						switch (buttonStyle)
						{
							case 1:
								fontText = "\ue105"; break;
							case 2:
								fontText = "\ue122"; break;
							case 3:
								fontText = "\ue108"; break;
							case 4:
								fontText = "\ue149"; break;
							case 5:
								fontText = "\ue722"; break;
							case 6:
								fontText = "\ue1a3"; break;
							case 7:
								fontText = "\ue107"; break;
							case 8:
								fontText = "\ue10c"; break;
							case 9:
								fontText = "\ue0e3"; break;
							default:
								fontText = "\ue946"; break;
						}
						qLookupListButtonArray = new QLookupListButton[1];
						qLookupListButtonArray[0] = new QLookupListButton(fontText, buttonStyle);
					}
				}
			}
		}
		
		// Null when the type is not a lookup group, the entry is missing, or neither form gives
		// buttons.
		return qLookupListButtonArray;
	}
	
	public boolean isReferenced()
	{
		Vector<Integer> referenceId = getReferenceLookupQuestionId();
	
		// True only when the first reference row yields an id of 0 or more; no rows at all, or a
		// missing or non-numeric first id (-1), gives false.
		return referenceId.size() > 0 && referenceId.get(0) >= 0;
	}
	
	/**
	 * Return question references id
	 * @return
	 */
	public Vector<Integer> getReferenceLookupQuestionId()
	{
		// Returns one id per reference row of condizionep1, only for the lookup groups. For
		// example, rows "T|12|a" and "34|b" give [12, 34]. Other types give an empty vector.
		Vector<Integer> referenceIdVector = new Vector<Integer>();
		
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10015 || 
				this.getMacroTipo() == 10008)
		{
			String condizionep1 = this.getCondizionep1();
//			Tipo di riferimento|idgr tabella addiz|idd;strRif rif1|idd;strRif rif2| ... |idd;strRif rifN	

			StringTokenizerUtils otherFieldVector = new StringTokenizerUtils(condizionep1, Question.MULTI_VALUES_SEPARATOR);			

			int i = 0;
			while (otherFieldVector.hasMoreElements())
			{
				String dataRow = otherFieldVector.nextString();
				
				StringTokenizerUtils dataRowVector = new StringTokenizerUtils(dataRow, Question.FIELD_VALUES_SEPARATOR);

				// -1 marks a row whose id field is absent or not numeric, so the result stays
				// aligned one-to-one with the rows.
				int referenceId = -1;

				// The first row starts with a reference-type field, so its id is the second field.
				// Every later row starts with the id itself.
				if (i == 0)
				{
//					idd;strRif rif1			
					if (dataRowVector.size() >= 2)
					{
						referenceId = NumberUtils.convertStringToInteger(dataRowVector.getString(2), -1);
					}
				}
				else
				{
//					idd;strRif rif2		
					if (dataRowVector.size() >= 1)
					{
						referenceId = NumberUtils.convertStringToInteger(dataRowVector.getString(1), -1);
					}
				}
				referenceIdVector.add(referenceId);
	
				i++;
			}
		}
		
		return referenceIdVector;
	}
	
	/**
	 * Return datarow field value
	 * @return
	 */
	public Vector<String> getReferenceLookupTabgenValRef()
	{
		// Parallel to getReferenceLookupQuestionId over the same rows. It takes the field after
		// the id: the third field in the first row and the second in later rows, or "" when
		// absent. Index i in both vectors therefore refers to the same row; for the rows "T|12|a"
		// and "34|b" it gives ["a", "b"].
		Vector<String> datarowFieldVector = new Vector<String>();
		
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10015 || 
				this.getMacroTipo() == 10008)
		{
			String condizionep1 = this.getCondizionep1();
//			Tipo di riferimento|idgr tabella addiz|idd;strRif rif1|idd;strRif rif2| ... |idd;strRif rifN	

			StringTokenizerUtils otherFieldVector = new StringTokenizerUtils(condizionep1, Question.MULTI_VALUES_SEPARATOR);			

			int i = 0;
			while (otherFieldVector.hasMoreElements())
			{
				String dataRow = otherFieldVector.nextString();
				
				StringTokenizerUtils dataRowVector = new StringTokenizerUtils(dataRow, Question.FIELD_VALUES_SEPARATOR);

				String dataRowField;

				if (i == 0)
				{
//					idd;strRif rif1			
					if (dataRowVector.size() >= 3)
					{
						dataRowField = dataRowVector.getString(3);
					}
					else
					{
						dataRowField = "";
					}
				}
				else
				{
//					idd;strRif rif2		
					if (dataRowVector.size() >= 2)
					{
						dataRowField = dataRowVector.getString(2);
					}
					else
					{
						dataRowField = "";
					}
				}
				datarowFieldVector.add(dataRowField);
	
				i++;
			}
		}
		
		return datarowFieldVector;
	}
	
	
	public boolean isCameraBarcodeAcquireMandatory()
	{
		// The barcode, camera and masking flags share one type gate: tipo 3, 4 or 30, or groups
		// 10006 and 10008. For any other type the tag is ignored. Tags must have a "|" on both
		// sides, so a tag at the very start of condizione without a leading pipe is not seen.
		return (this.getTipo() == 3 || 
					this.getTipo() == 4 || 
					this.getTipo() == 30 || 
					this.getMacroTipo() == 10006 || 
					this.getMacroTipo() == 10008) && 
					this.condizione.contains("|BC|");
	}
	
	public boolean isCameraBarcodeAcquireOptional()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|BO|");
	}
	
	public boolean isKdcBarcodeAcquireMandatory()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|KC|");
	}
	
	public boolean isKdcBarcodeAcquireOptional()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|KO|");
	}
	
	public boolean useCameraIfKdcIsNotAvailable()
	{
		// Read independently of "|KC|" and "|KO|"; callers combine these flags themselves.
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|KUC|");
	}
	
	
	public boolean isCameraBarcodeUseFrontCamera()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|CF|");
	}
	
	public boolean isIntegratedBarcodeAcquireMandatory()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|BSC|");
	}
	
	public boolean isCameraBarcodeForceLandscape()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|CFL|");
	}

	public boolean isCameraBarcodeForcePortrait()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|CFP|");
	}

	
	public boolean isBarcodeBulkMode()
	{
		// Bulk mode uses a narrower gate than the other barcode flags: plain tipo 3, 4 or 30 only,
		// not the lookup groups.
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30) && 
				this.condizione.contains("|BB|");
	}
	
	public boolean isBarcodeBulkModeAcceptDuplicateCode()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getTipo() == 30) && 
				this.condizione.contains("|BD|");
	}
	
	public boolean isAcquireAutostart()
	{
		// The gate also admits tipo 13 and 15 besides the barcode types.
		return (this.getTipo() == 3 || 
				this.getTipo() == 30 || 
				this.getTipo() == 4 || 
				this.getTipo() == 15 || 
				this.getTipo() == 13 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) &&  
				this.condizione.contains("|CA|");
	}
	
	public boolean isNfcAcquireObligatory()
	{
		// NFC flags apply only to tipo 3 and 4.
		return (this.getTipo() == 3 || 
				this.getTipo() == 4) && 
				this.condizione.contains("|NF|");
	}
	
	public boolean isNfcAcquireOptional()
	{
		return (this.getTipo() == 3 || 
				this.getTipo() == 4) && 
				this.condizione.contains("|NO|");
	}
	
	public boolean isMapsAddressAcquireObligatory()
	{
		// Accepts either the bare tag "|MF|" or an entry with a value such as "|MF:GPS|"; only
		// tipo 3 qualifies.
		return (this.getTipo() == 3) && 
				(this.condizione.contains("|MF|") || this.condizione.contains("|MF:"));
	}
	
	public boolean isMapsAddressAcquireOptional()
	{
		return (this.getTipo() == 3) && 
				(this.condizione.contains("|MO|") || this.condizione.contains("|MO:"));
	}
	
	public boolean isMapsAddressAcquireForceGPSProvider()
	{
		// Not gated by tipo, unlike the two maps flags above; it matches the whole "|MO:GPS|" or
		// "|MF:GPS|" entry.
		return  Pattern.compile("\\|M[O,F]:GPS\\|").matcher(this.condizione).find();
	}
	
	public boolean isMasked()
	{
		return ((this.getTipo() == 3 || 
				this.getTipo() == 4 || 
				this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) && 
				this.condizione.contains("|MK|"));
	}
		
	public boolean isReadOnly()
	{
		// These flags apply to every type except group 10011, i.e. tipo 50.
		return this.getMacroTipo() != 10011 && 
				this.condizione.contains("|RO|");
	}
	
	public boolean isAmountFieldPresent()
	{
		return this.getMacroTipo() != 10011 && 
				this.condizione.contains("|TO|");
	}

	public boolean isScannerAcquire()
	{
		return this.getMacroTipo() != 10011 && 
				this.condizione.contains("|SC|");
	}
	
	public boolean isSummaryPresent()
	{
		// Either the bare "|P|" or a field list "|P:...|" turns the summary on.
		return (this.getMacroTipo() != 10011 && 
				(this.condizione.contains("|P|") || this.condizione.contains("|P:")));
	}
		
	
	public String getCalendarEventsTableName()
	{
		// Calendar settings apply only to tipo 18; the "|ET:" value is returned as is, and "" when
		// the entry is absent.
		if (this.getTipo() == 18)
		{
			String token = "|ET:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				return this.condizione.substring(posIni, posEnd);
			}
		}
		
		return "";
	}
	
	public boolean isCalendarEventsUnselectable()
	{
		return this.getTipo() == 18 && this.condizione.contains("|US|");
	}
	
	public String getCalendarAnswerItemsTitle()
	{
		if (this.getTipo() == 18)
		{
			String token = "|GH:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				return this.condizione.substring(posIni, posEnd);
			}
		}
		
		return "";
	}
	

	public boolean isCalendarEventTableIsMaster()
	{
		if (this.getTipo() == 18)
		{
			String token = "|MT:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String strVal = this.condizione.substring(posIni, posEnd);
				
				// Only the exact value "E" gives true; any other value, a missing entry or a
				// non-calendar type gives false.
				if (strVal.equals("E"))
				{
					return true;
				}
				else //default
				{
					return false;
				}
			}
		}
		
		return false;
	}
	
	
	public CalendarAnswerItemsType getCalendarAnswerItemsType()
	{
		CalendarAnswerItemsType type = CalendarAnswerItemsType.SINGLE;
		
		if (this.getTipo() == 18)
		{
			String token = "|GC:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String strVal = this.condizione.substring(posIni, posEnd);
				
				if (strVal.equals("M"))
				{
					type = CalendarAnswerItemsType.MULTI;
				}
			}
		}
		
		return type;
	}
	
	
	public CalendarItemDefType getCalendarItemDefType()
	{
		CalendarItemDefType type = CalendarItemDefType.LOOKUP_AND_FREE;
		
		// Unlike the other calendar readers, this one has no tipo 18 check, so any question with a
		// "|W:" entry gets a non-default type.
		String token = "|W:";
		int posIni = this.condizione.indexOf(token) + token.length();
		int posEnd = this.condizione.indexOf("|", posIni);
		if (posIni >= token.length())
		{
			String strVal = this.condizione.substring(posIni, posEnd);
			
			if (strVal.equals("OL"))//solo lookup
			{
				type = CalendarItemDefType.LOOKUP_ONLY;
			}
			
			if (strVal.equals("OF"))//solo libero
			{
				type = CalendarItemDefType.FREE_ONLY;
			}
			
			if (strVal.equals("N"))//nessuna
			{
				type = CalendarItemDefType.NOTHING;
			}
		}
		
		return type;
	}
	
	
	public CalendarEventVisibility getCalendarEventVisibility()
	{
		CalendarEventVisibility visibility = CalendarEventVisibility.CURRENT_QUESTION;
		
		if (this.getTipo() == 18)
		{
			String token = "|EV:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String strVisibility = this.condizione.substring(posIni, posEnd);
				
				if (strVisibility.equals("ALL"))
				{
					visibility = CalendarEventVisibility.ALL;
				}
			}
		}
		
		return visibility;
	}

	
	public boolean isCalendarAnswerItemsRequired()
	{
		return this.getTipo() == 18 && this.condizione.contains("|GO|");		
	}

	public boolean isCalendarLockMonth()
	{
		return this.getTipo() == 18 && this.condizione.contains("|CLM|");		
	}

	
	public Vector<Integer> getSummaryTabGenFields()
	{
		Vector<Integer> fieldVector = new Vector<Integer>();
		
		// Requires isSummaryPresent. A bare "|P|" passes that check but has no "|P:" entry, so it
		// yields an empty vector.
		if (this.isSummaryPresent())
		{
			String token = "|P:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String fieldList = this.condizione.substring(posIni, posEnd);
				Logger.d("FIELD LIST: " + fieldList);
				// The field list is comma-separated; "|P:2,5,7|" gives [2, 5, 7].
				StringTokenizerUtils str = new StringTokenizerUtils(fieldList, ",");
				

				while (str.hasMoreElements())
				{
					int val = NumberUtils.convertStringToInteger(str.nextString());
					fieldVector.add(val);
				}
			}
		}
		
		return fieldVector;
	}
	
	
	public String getSummaryHeader()
	{
		// Header, footer, sharing, unique-id and PDF settings apply only to group 10012, i.e. tipo
		// 48. A bare "|PH|" passes the check but returns "" because no "|PH:" value exists.
		if (this.getMacroTipo() == 10012 && 
				(this.condizione.contains("|PH|") || this.condizione.contains("|PH:")))
		{
			String token = "|PH:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String fileName = this.condizione.substring(posIni, posEnd);
				Logger.d("Summary header file name: " + fileName);
				return fileName;
			}
		}
		
		return "";
	}
	
	
	public String getSummaryFooter()
	{
		if (this.getMacroTipo() == 10012 && 
				(this.condizione.contains("|PF|") || this.condizione.contains("|PF:")))
		{
			String token = "|PF:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String fileName = this.condizione.substring(posIni, posEnd);
				Logger.d("Summary footer file name: " + fileName);
				return fileName;
			}
		}
		
		return "";
	}
	
	
	public boolean isSummarySharing()
	{
		return this.getMacroTipo() == 10012 && this.condizione.contains("|PSH|");
	}
	
	
	public boolean isSummaryUniqueID()
	{
		return this.getMacroTipo() == 10012 && 
				(this.condizione.contains("|PID|") || this.condizione.contains("|PID:"));
	}
	
	
	public String getSummaryUniqueIDLabel()
	{
		// Only the "|PID:" form carries a label; the bare "|PID|" enables the id in
		// isSummaryUniqueID but leaves the label "".
		if (this.getMacroTipo() == 10012 && 
				this.condizione.contains("|PID:"))
		{
			String token = "|PID:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String fileName = this.condizione.substring(posIni, posEnd);
				Logger.d("UID Label: " + fileName);
				return fileName;
			}
		}
		
		return "";
	}
	
	
	public boolean isSummaryPDF()
	{
		return 
			this.getMacroTipo() == 10012 && 
			(this.condizione.contains("|PDF|") || this.condizione.contains("|PDF:"));
	}
	

	public void setSummaryPDF(String Pdf)
	{
		mForcedSummaryPdfFileName = StringUtils.trim(Pdf);
	}
	
	public String getSummaryPDF()
	{
		String fileName = "";
		
		// The forced name from setSummaryPDF takes effect only when condizione has a "|PDF:"
		// entry. A bare "|PDF|" returns "" even when a name was forced, and a forced name wins
		// over the entry's own value.
		if (this.getMacroTipo() == 10012 && 
				this.condizione.contains("|PDF:"))
		{
			if (mForcedSummaryPdfFileName.length() > 0)
			{				
				fileName = mForcedSummaryPdfFileName;
			}
			else
			{
				String token = "|PDF:";
				int posIni = this.condizione.indexOf(token) + token.length();
				int posEnd = this.condizione.indexOf("|", posIni);
				if (posIni >= token.length())
				{
					fileName = this.condizione.substring(posIni, posEnd);
				}
			}
			
			Logger.d("getSummaryPDF : " + fileName);
		}
		
		return fileName;
	}
	
	
	public boolean isHideGotoInSummary()
	{
		return this.getMacroTipo() != 10011 && 
				this.condizione.contains("|HGT|");
	}

	public boolean isAutoNext()
	{
		return this.getMacroTipo() != 10011 && 
				this.condizione.contains("|AN|");
	}
	
	
	/**
	 * Single lookup map presentation
	 * @return true if presentation may be used
	 */
	public boolean isSingleLookupMapsPresentation()
	{
		
		// Only tipo 126; the "|MP:" form also carries the maximum distance read by
		// getMapsPresentationMaxDistanceMeters.
		return this.getTipo() == 126 && 
				(this.condizione.contains("|MP|") || this.condizione.contains("|MP:"));
	}
	
	
	public boolean isPaymentRequiredOk()
	{
		return (this.getTipo() == 134 || this.getTipo() == 63) && 
				 this.condizione.contains("|POK|");
	}


	public int getIddOfLookupForPayment()
	{
		// Tipo 63 only. It returns the "|QLN:" value as an int, and -1 when the type differs, the
		// entry is absent or the value is not numeric.
		if (this.getTipo() == 63)
		{
			String token = "|QLN:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String strId = this.condizione.substring(posIni, posEnd);
				
				return NumberUtils.convertStringToInteger(strId, -1);
			}
		}
		
		return -1;
	}

	
	public int getMapsPresentationMaxDistanceMeters()
	{
		if (this.isSingleLookupMapsPresentation())
		{
			String token = "|MP:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String str = this.condizione.substring(posIni, posEnd);
				return NumberUtils.convertStringToInteger(str);
			}
		}
		
		// 10000 applies when the maps presentation is off or enabled only by the bare "|MP|".
		return 10000; //default
	}
	
	public int getLookupSearchFieldIndex()
	{
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008)
		{
			String token = "|LFI:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				String str = this.condizione.substring(posIni, posEnd);
				// A missing or non-numeric "|LFI:" value falls back to 1, the same as the default
				// for non-lookup types.
				return NumberUtils.convertStringToInteger(str, 1);
			}
		}

		//Default 
		return 1;
	}
	
	public int getLookupOrderFieldIndex()
	{
		// Shares its source string with getLookupOrderType: the number picks the field, and a
		// leading "-" in the same value, e.g. "|LFO:-3|", switches the order to DESC.
		return NumberUtils.convertStringToInteger(this.getLookupOrderFieldIndexValue(), 1);
	}

	public LookupOrderType getLookupOrderType()
	{			
		LookupOrderType value = LookupOrderType.ASC;

		if (this.getLookupOrderFieldIndexValue().startsWith("-"))
		{
			value = LookupOrderType.DESC;
		}
		
		return value;
	}
	
	private String getLookupOrderFieldIndexValue()
	{
		// Returns "" for non-lookup types or a missing "|LFO:" entry, which leaves the index at 1
		// and the order at ASC.
		if (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10015 || 
				this.getMacroTipo() == 10008)
		{
			String token = "|LFO:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				return this.condizione.substring(posIni, posEnd);
			}
		} 
		
		return "";
	}
	
	
	public boolean isLookupExplodeOnStart()
	{
		return (this.getMacroTipo() == 10006 || 
				this.getMacroTipo() == 10008) 
					&& 
				this.condizione.indexOf("|LX|") >= 0;
	}
	
	public boolean isLookupNumberInputType()
	{
		return (this.getMacroTipo() == 10006) 
					&& 
				this.condizione.indexOf("|LN|") >= 0;		
	}
	
	public boolean isClearOnEnter()
	{
		// No type gate: any question with "|CLE|" qualifies, as do the stop and header-omission
		// tags below.
		return this.condizione.indexOf("|CLE|") >= 0;		
	}

	
	public boolean isStopBack()
	{
		return this.condizione.indexOf("|STB|") >= 0;		
	}
	public boolean isStopNext()
	{
		return this.condizione.indexOf("|STN|") >= 0;		
	}

	
	public boolean isPhotoPickFromGallery()
	{
		// Allowed for groups 10010 and 10013 and plain tipo 15.
		return ((this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10013) || 
				this.getTipo() == 15) && 
				this.condizione.indexOf("|PHG|") >= 0;		
	}
	public boolean isHeaderOmittedInSummary()
	{
		return this.condizione.indexOf("|PNH|") >= 0;		
	}

	
	public boolean isAnswerItemsRequiredInMultiAcq()
	{		
		return (this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10013) && 
				this.condizione.indexOf("|RQI|") >= 0;
	}
	
	public boolean isAnswerItemsTopInMultiAcq()
	{		
		return (this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10013) && 
				this.condizione.indexOf("|RBF|") >= 0;
	}
	
	public boolean isTgaAnswerItemsSingleSelect()
	{		
		// Parses all of azione as one integer and compares it to 2; this differs from getMinChars,
		// which splits azione into fields.
		return (this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10013) && 
				NumberUtils.convertStringToInteger(this.getAzione()) == 2;
	}
	
	public int getIdgrAcq()
	{		
		// This local variable shadows the field idgr, which is neither read nor changed here.
		int idgr = 0;
		if (this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10013)
		{
			try
			{
				// Any parse failure, including a null or non-numeric azionep1, is swallowed and
				// leaves the result at 0.
				idgr = Integer.parseInt(this.getAzionep1());
			}
			catch (Exception e)
			{}
		}
		
		return idgr;
	}
	

	public boolean isActionsAutoExpand()
	{
		return this.condizione.indexOf("|AXA|") >= 0;
	}

	public int getMaxPhotoCount()
	{
		int maxPhotoCount = 1;
		
		if (this.getTipo() == 15)
		{
			String token = "|MPC:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				// Only tipo 15; the "|MPC:" value falls back to 1 when it is not numeric.
				maxPhotoCount = NumberUtils.convertStringToInteger(this.condizione.substring(posIni, posEnd), 1);
			}
		}
		
		return maxPhotoCount;
	}
	
	
	public double getRangeMin()
	{
		// -Double.MAX_VALUE is the most negative finite double, so with no limit configured every
		// value passes the minimum check.
		double minValue = -Double.MAX_VALUE;

		if (this.getTipo() == 5 || this.getTipo() == 4) 
		{
			// Tipo 4 and 5 read the range from condizionep1, while tipo 10, 11, 128 and 129 read
			// it from azionep2. In both cases "0|100" gives minimum 0 and maximum 100, and an
			// unparsable field keeps the open bound.
			StringTokenizerUtils str = new StringTokenizerUtils(this.getCondizionep1(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 1)
			{
				minValue = NumberUtils.convertStringToDouble(str.getString(1), -Double.MAX_VALUE);
			}
		}
		else if (this.getTipo() == 128 ||
					this.getTipo() == 129 ||
					this.getTipo() == 10 ||
					this.getTipo() == 11)
		{			
			StringTokenizerUtils str = new StringTokenizerUtils(this.getAzionep2(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 1)
			{
				minValue = NumberUtils.convertStringToDouble(str.getString(1), -Double.MAX_VALUE);
			}			
		}			

		return minValue;		
	}

	public double getRangeMax()
	{
		double maxValue =  Double.MAX_VALUE;

		if (this.getTipo() == 5 || this.getTipo() == 4) 
		{
			StringTokenizerUtils str = new StringTokenizerUtils(this.getCondizionep1(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 2)
			{
				maxValue = NumberUtils.convertStringToDouble(str.getString(2), Double.MAX_VALUE);
			}
		}
		else if (this.getTipo() == 128 ||
					this.getTipo() == 129 ||
					this.getTipo() == 10 ||
					this.getTipo() == 11)
		{			
			StringTokenizerUtils str = new StringTokenizerUtils(this.getAzionep2(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 2)
			{
				maxValue = NumberUtils.convertStringToDouble(str.getString(2), Double.MAX_VALUE);
			}			
		}
		
		return maxValue;
	}
	
	public int getMinChars()
	{
		int minChar = 0;
		
		if (this.getTipo() == 3 || this.getTipo() == 30 || 
				this.getTipo() == 9 || this.getTipo() == 127 || this.getTipo() == 133)
		{
			// Length limits come from the first two "|" fields of azione: "3|20" gives a minimum
			// of 3 and a maximum of 20. A missing or non-numeric field gives 0.
			StringTokenizerUtils str = new StringTokenizerUtils(this.getAzione(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 1)
			{
				minChar = NumberUtils.convertStringToInteger(str.getString(1), 0);
			}			
		}
		
		return minChar;
	}
	
	
	public int getMaxChars()
	{
		int maxChar = 0;
		
		if (this.getTipo() == 3 || this.getTipo() == 30 || 
				this.getTipo() == 9 || this.getTipo() == 127 || this.getTipo() == 133)
		{
			StringTokenizerUtils str = new StringTokenizerUtils(this.getAzione(), Question.FIELD_VALUES_SEPARATOR);
			if (str.size() >= 2)
			{
				maxChar = NumberUtils.convertStringToInteger(str.getString(2), 0);
			}			
		}
		
		return maxChar;
	}	

	
	public boolean isShowQuestionText()
	{
		// Shown unless the "|HQD|" tag is present; no type gate.
		return !this.condizione.contains("|HQD|");
	}

	public boolean isShowQuestionImageHeader()
	{
		return this.condizione.contains("|QHI:");
	}
	
	public QImageHeader getQuestionImageHeader()
	{
		// No type gate. It returns null when "|QHI:" is absent or its JSON does not parse.
		String token = "|QHI:";
		int posIni = this.condizione.indexOf(token) + token.length();
		int posEnd = this.condizione.indexOf("|", posIni);
		if (posIni >= token.length())
		{
			String json = this.condizione.substring(posIni, posEnd);
			try
			{
				Gson gson = new Gson();
				return gson.fromJson(json, QImageHeader.class);
			}
			catch (Exception e)
			{}
		}
		
		return null;
	}	

	
	public boolean isLookupSortEnable()
	{
		// Enabled for all six lookup groups, while getLookupSortTitle reads the title only for
		// 10007, 10009, 10010 and 10015, so 10006 and 10008 get "".
		return 
				(this.getMacroTipo() == 10007 || 
						this.getMacroTipo() == 10009 || 
						this.getMacroTipo() == 10010 || 
						this.getMacroTipo() == 10015 || 
						this.getMacroTipo() == 10006 || 
						this.getMacroTipo() == 10008) && 
						this.condizione.contains("|LSE:");
	}
	

	public String getLookupSortTitle()
	{
		if (this.getMacroTipo() == 10007 || 
				this.getMacroTipo() == 10009 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10015)
		{
			String token = "|LSE:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				return this.condizione.substring(posIni, posEnd);
			}
		} 
		
		return "";
	}

	
	
	

	public QUiTheme getUiTheme()
	{
		QUiTheme.UiThemeName uiThemeName = QUiTheme.UiThemeName.STANDARD;
		
		String token = "|THM:";
		int posIni = this.condizione.indexOf(token) + token.length();
		int posEnd = this.condizione.indexOf("|", posIni);
		if (posIni >= token.length())
		{
			String theme = this.condizione.substring(posIni, posEnd);
			// Case-insensitive match on A to E; any other value, or no "|THM:" entry, keeps
			// STANDARD.
			if (theme.equalsIgnoreCase("A"))
			{
				uiThemeName = QUiTheme.UiThemeName.A;
			}
			else if (theme.equalsIgnoreCase("B"))
			{
				uiThemeName = QUiTheme.UiThemeName.B;
			}
			else if (theme.equalsIgnoreCase("C"))
			{
				uiThemeName = QUiTheme.UiThemeName.C;
			}
			else if (theme.equalsIgnoreCase("D"))
			{
				uiThemeName = QUiTheme.UiThemeName.D;
			}
			else if (theme.equalsIgnoreCase("E"))
			{
				uiThemeName = QUiTheme.UiThemeName.E;
			}			
		}
		
		QUiTheme.UiThemeSpecs uiThemeSpecs = null;
//		Take specs inside
		try
		{
			// The specs JSON is read from the "|"-delimited segment that follows the theme value's
			// closing separator, e.g. "|THM:A|{...}|". Any failure leaves the specs null, and a
			// theme object is still returned.
			int specsEnd = this.condizione.indexOf("|", posEnd + 1);
			String json = this.condizione.substring(posEnd + 1, specsEnd);
			Gson gson = new Gson();
			uiThemeSpecs = gson.fromJson(json, QUiTheme.UiThemeSpecs.class);
		}
		catch (Exception e)
		{}
		

		return new QUiTheme(uiThemeName, uiThemeSpecs);	
	}
	

	public QNextSaveButton getNextSaveButtonType()
	{
		// Type 0 is used when "|NSBT:" is absent or its value is not numeric.
		QNextSaveButton qNextSaveButton = new QNextSaveButton(0);

		String token = "|NSBT:";
		int posIni = this.condizione.indexOf(token) + token.length();
		int posEnd = this.condizione.indexOf("|", posIni);
		if (posIni >= token.length())
		{
			int nextSaveButtonType = NumberUtils.convertStringToInteger(this.condizione.substring(posIni, posEnd), 0);
			qNextSaveButton = new QNextSaveButton(nextSaveButtonType);
		}

		return qNextSaveButton;
	}

	
	public String getHtmlExternalUrl()
	{
		// Tipo 19 only; the URL is the raw "|LEU:" value and so cannot contain "|".
		if (this.getTipo() == 19)
		{
			String token = "|LEU:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				return this.condizione.substring(posIni, posEnd);
			}
		}
		
		return "";
	}

	
	public int getHtmlCachePolicy()
	{
		// Read for tipo 19 and 190; 0 when the type differs or the entry is absent.
		if (this.getTipo() == 19 || this.getTipo() == 190)
		{
			String token = "|WVC:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				return NumberUtils.convertStringToInteger(this.condizione.substring(posIni, posEnd));
			}
		}
	
		return 0;
	}

	
	public int getLookupHtmlRowHeight()
	{
		if (this.getTipo() == 190)
		{
			String token = "|HRH:";
			int posIni = this.condizione.indexOf(token) + token.length();
			int posEnd = this.condizione.indexOf("|", posIni);
			if (posIni >= token.length())
			{
				// 30 applies when the type is not 190 or the entry is missing; a present but
				// non-numeric value gives -1 instead.
				return NumberUtils.convertStringToInteger(this.condizione.substring(posIni, posEnd), -1);
			}
		}
		
		return 30; //Default
	}

	
	public boolean isHtmlShowNavigationBar()
	{
		return this.getTipo() == 19 && this.condizione.contains("|SNB|");
	}
	
	
	
	public boolean isASingleForm()
	{
		return this.condizione.indexOf("|SNGL|") >= 0;
	}

	
	public QActionButton getActionButtonDefinition()
	{
		// Default button with both values 0, kept when "|ABD:" is absent or its JSON fails to
		// parse.
		QActionButton qActionButton = new QActionButton(0, 0);

		String token = "|ABD:";
		int posIni = this.condizione.indexOf(token) + token.length();
		int posEnd = this.condizione.indexOf("|", posIni);
		if (posIni >= token.length())
		{
			String json = this.condizione.substring(posIni, posEnd);
			try
			{
				Gson gson = new Gson();
				qActionButton = gson.fromJson(json, QActionButton.class);
			}
			catch (Exception e)
			{}
		}

		return qActionButton;
	}

	
	public Vector getMediaPaths()
	{
		// Raw Vector of absolute path strings, filled only for the media-bearing groups 10004,
		// 10005, 10010, 10012 and 10013.
		Vector fileVector = new Vector();
		
		if (this.getMacroTipo() == 10004 || 
				this.getMacroTipo() == 10005 || 
				this.getMacroTipo() == 10012 || 
				this.getMacroTipo() == 10010 || 
				this.getMacroTipo() == 10013)
		{			
			String path;
			File file;

			Vector<AnswerExt> vAnswerExt = this.getListOfAnswersExt();

			if (vAnswerExt != null)
			{
				for (AnswerExt answer : vAnswerExt)
				{
					// Each ext answer's val01 is taken as a file path. Blank paths and files that
					// do not exist on disk are skipped, so the result can be shorter than the ext
					// answer list.
					path = StringUtils.trim(answer.getVal01());
					if (!path.isEmpty())
					{
						file = new File(path);
						if (file.exists())
						{							
							fileVector.add(file.getAbsolutePath());
						}
					}
				}
			}	
		}
		
		return fileVector;
	}
	
	
	public int getMacroTipo() 
	{
		// Collapses tipo into a group code, e.g. tipo 121 gives 10006 and 1290 gives 10008. Any
		// tipo not listed, such as 7, falls through to 10002. Tipo 18 is grouped with 10007, which
		// is why the lookup methods also apply to calendar questions.
		int tipo = this.getTipo();

		if (tipo == 1 || tipo == 2)
		{
			return 10001;
		}
		else if (tipo == 50)
		{
			return 10011;
		}
		else if (tipo == 9 || tipo == 10 || tipo == 11)
		{
			return 10003;
		}
		else if (tipo == 13 || tipo == 14)
		{
			return 10004;
		}
		else if (tipo == 15 || tipo == 17)
		{
			return 10005;
		}
		else if (tipo == 12 || tipo == 121 || tipo == 1300)
		{
			return 10006;
		}
		else if (tipo == 125 || tipo == 126 || tipo == 130 || tipo == 134 || tipo == 18)
		{
			return 10007;
		}
		else if (tipo == 127 || tipo == 128 || tipo == 129 || tipo == 131 || tipo == 132 || tipo == 133)
		{
			return 10009;
		}
		else if (tipo == 1270 || tipo == 1280 || tipo == 1290 || tipo == 1310 || tipo == 1320 || tipo == 1330)
		{
			return 10008;
		}
		else if (tipo == 16 || tipo == 161)
		{
			return 10010;
		}
		else if (tipo == 20)
		{
			return 10013;
		}
		else if (tipo == 48)
		{
			return 10012;
		}
		else if (tipo == 190)
		{
			return 10015;
		}
		else if (tipo == 19)
		{
			return 10016;
		}
		else 
		{
			return 10002;
		}
	}	
	


	////////////////////////////////////////////////////
	// Sortable Interface
	////////////////////////////////////////////////////
	@Override
	public int compare(Object o, int sortIndex)
	{
		// Ascending by qorder; sortIndex is ignored, and an argument that is not a Question throws
		// ClassCastException. Equal qorder values compare as 0.
		return this.getQorder() < ((Question) o).getQorder() ? -1 : this.getQorder() > ((Question) o).getQorder() ? 1 : 0;
	}
	
	@Override
	public String toString()
	{
		// Uses the current desc, not originalDesc, followed by idd in parentheses.
		return getDesc() + " (" + getIdd() + ")";
	}

	
	////////////////////////////////////////////////////
	// Other interface
	////////////////////////////////////////////////////
	@Override
	public String toXML()
	{
		return "";
	}
}
