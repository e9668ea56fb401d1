package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;

import java.io.Serializable;
import java.util.Vector;

/**
 * Definition of a lookup table (one row of tabgendef): its name, its description, and the labels
 * (descval01..descval20) of the twenty values of its TabGen records; an empty label ends the
 * list of the table's fields. The flag1..flag5 columns are held as custom1..custom5:
 * <ul>
 * <li>flag1 (custom1) &gt; 0: a record may be chosen only once among the answers of the questions
 * that share the table;</li>
 * <li>flag2 (custom2) &gt; 0: an alarm sounds when the sync appends records to the table;</li>
 * <li>flag3 (custom3) &gt; 0: the table is used as a counter (its record count is shown as a
 * badge);</li>
 * <li>flag4 (custom4): title of the record detail screen ("" keeps the default title);</li>
 * <li>flag5 (custom5): options as "|"-wrapped tags, like QuestionnaireExt.custom5:
 * "|PS:Title/SubTitle|" gives the title and subtitle of the printout of a record (no PS tag: the
 * record cannot be printed).</li>
 * </ul>
 * idxvalkey is the index of the value that holds the record key.
 */
public class TabGenDef implements ModelInterface, Serializable {

	private static final long serialVersionUID = 3169544712035722459L;

	/**
	 * Number of value labels. descval01..descval20 map to indices 0..19.
	 */
	private final static int MAX_FIELD_COUNT = 20;

	private String tabname;
	private String tabdesc;
	private int custom1;
	private int custom2;
	private int custom3;
	private String custom4;
	private String custom5;
	private int idxvalkey;

	private Vector<String> vDescVals;

	/**
	 * Arguments follow the columns: tabname, tabdesc, flag1..flag5, idxvalkey, descval01..descval20.
	 */
	public TabGenDef(String tabname, String tabdesc, int custom1, int custom2, int custom3, String custom4,
			String custom5, int idxvalkey,
			String descval01, String descval02, String descval03, String descval04, String descval05,
			String descval06, String descval07, String descval08, String descval09, String descval10,
			String descval11, String descval12, String descval13, String descval14, String descval15,
			String descval16, String descval17, String descval18, String descval19, String descval20) {
		this.tabname = tabname;
		this.tabdesc = tabdesc;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.idxvalkey = idxvalkey;

		vDescVals = new Vector<String>();
		for (int i = 0; i < MAX_FIELD_COUNT; i++) {
			vDescVals.add("");
		}
		vDescVals.set(0, descval01);
		vDescVals.set(1, descval02);
		vDescVals.set(2, descval03);
		vDescVals.set(3, descval04);
		vDescVals.set(4, descval05);
		vDescVals.set(5, descval06);
		vDescVals.set(6, descval07);
		vDescVals.set(7, descval08);
		vDescVals.set(8, descval09);
		vDescVals.set(9, descval10);
		vDescVals.set(10, descval11);
		vDescVals.set(11, descval12);
		vDescVals.set(12, descval13);
		vDescVals.set(13, descval14);
		vDescVals.set(14, descval15);
		vDescVals.set(15, descval16);
		vDescVals.set(16, descval17);
		vDescVals.set(17, descval18);
		vDescVals.set(18, descval19);
		vDescVals.set(19, descval20);
	}

	public String getTabName() {
		return tabname;
	}

	public String getTabDesc() {
		return tabdesc;
	}

	public void setTabDesc(String tabdesc) {
		this.tabdesc = tabdesc;
	}

	/**
	 * The table description (possibly translated), trimmed; "" when missing.
	 */
	public String getTabDescripion() {
		return StringUtils.trim(tabdesc);
	}

	/** The flag1 column. */
	public int getCustom1() {
		return custom1;
	}

	/** The flag2 column. */
	public int getCustom2() {
		return custom2;
	}

	/** The flag3 column. */
	public int getCustom3() {
		return custom3;
	}

	/** The flag4 column. */
	public String getCustom4() {
		return custom4;
	}

	/** The flag5 column. */
	public String getCustom5() {
		return custom5;
	}

	/** The idxvalkey column. */
	public int getIdxVal() {
		return idxvalkey;
	}

	public String getDescVal01() {
		return vDescVals.get(0);
	}

	public String getDescVal02() {
		return vDescVals.get(1);
	}

	public String getDescVal03() {
		return vDescVals.get(2);
	}

	public String getDescVal04() {
		return vDescVals.get(3);
	}

	public String getDescVal05() {
		return vDescVals.get(4);
	}

	public String getDescVal06() {
		return vDescVals.get(5);
	}

	public String getDescVal07() {
		return vDescVals.get(6);
	}

	public String getDescVal08() {
		return vDescVals.get(7);
	}

	public String getDescVal09() {
		return vDescVals.get(8);
	}

	public String getDescVal10() {
		return vDescVals.get(9);
	}

	public String getDescVal11() {
		return vDescVals.get(10);
	}

	public String getDescVal12() {
		return vDescVals.get(11);
	}

	public String getDescVal13() {
		return vDescVals.get(12);
	}

	public String getDescVal14() {
		return vDescVals.get(13);
	}

	public String getDescVal15() {
		return vDescVals.get(14);
	}

	public String getDescVal16() {
		return vDescVals.get(15);
	}

	public String getDescVal17() {
		return vDescVals.get(16);
	}

	public String getDescVal18() {
		return vDescVals.get(17);
	}

	public String getDescVal19() {
		return vDescVals.get(18);
	}

	public String getDescVal20() {
		return vDescVals.get(19);
	}

	public void setDescVal01(String value) {
		vDescVals.set(0, value);
	}

	public void setDescVal02(String value) {
		vDescVals.set(1, value);
	}

	public void setDescVal03(String value) {
		vDescVals.set(2, value);
	}

	public void setDescVal04(String value) {
		vDescVals.set(3, value);
	}

	public void setDescVal05(String value) {
		vDescVals.set(4, value);
	}

	public void setDescVal06(String value) {
		vDescVals.set(5, value);
	}

	public void setDescVal07(String value) {
		vDescVals.set(6, value);
	}

	public void setDescVal08(String value) {
		vDescVals.set(7, value);
	}

	public void setDescVal09(String value) {
		vDescVals.set(8, value);
	}

	public void setDescVal10(String value) {
		vDescVals.set(9, value);
	}

	public void setDescVal11(String value) {
		vDescVals.set(10, value);
	}

	public void setDescVal12(String value) {
		vDescVals.set(11, value);
	}

	public void setDescVal13(String value) {
		vDescVals.set(12, value);
	}

	public void setDescVal14(String value) {
		vDescVals.set(13, value);
	}

	public void setDescVal15(String value) {
		vDescVals.set(14, value);
	}

	public void setDescVal16(String value) {
		vDescVals.set(15, value);
	}

	public void setDescVal17(String value) {
		vDescVals.set(16, value);
	}

	public void setDescVal18(String value) {
		vDescVals.set(17, value);
	}

	public void setDescVal19(String value) {
		vDescVals.set(18, value);
	}

	public void setDescVal20(String value) {
		vDescVals.set(19, value);
	}

	/**
	 * Label of value idx, 1..20 (descval01..descval20). Any other index gives "".
	 */
	public String getDescIdxField(int idx) {
		String str = "";
		if (idx >= 1 && idx <= MAX_FIELD_COUNT) {
			str = vDescVals.get(idx - 1);
		}
		return str == null ? "" : str;
	}

	/**
	 * True when the table has more than one field, i.e. descval02 is not empty, so a record has
	 * more to show than its first value and a detail screen makes sense.
	 */
	public boolean hasMoreOneFields() {
		return !StringUtils.trim(getDescIdxField(2)).isEmpty();
	}

	/**
	 * flag1 &gt; 0: a record already chosen in the answer of a question sharing this table cannot
	 * be chosen again.
	 */
	public boolean isNotAcceptMultiAnswerAtSameRecord() {
		return custom1 > 0;
	}

	/**
	 * flag2 &gt; 0: the sync plays an alarm when it appends records to this table.
	 */
	public boolean isPlayAllarmWhenAppendRecord() {
		return custom2 > 0;
	}

	/**
	 * Title of the record detail screen: flag4, trimmed; "" when missing.
	 */
	public String getTabDetailDescription() {
		return StringUtils.trim(custom4);
	}

	/**
	 * The text after "|PS:" in flag5 up to the next pipe, e.g. "Title/Sub" from "|PS:Title/Sub|";
	 * "" without the tag or with no closing pipe.
	 */
	private String getPrintTitles() {
		String flags = StringUtils.trim(custom5);
		int pos = flags.indexOf("|PS:");
		if (pos >= 0) {
			int pos2 = pos + 4;
			int pos3 = flags.indexOf("|", pos2);
			if (pos3 >= pos2) {
				return flags.substring(pos2, pos3);
			}
		}
		return "";
	}

	/**
	 * Title of the printout of a record: the part of the PS tag before "/"; "" without a PS tag.
	 */
	public String getPrintTitle() {
		StringTokenizerUtils stringTokenizer = new StringTokenizerUtils(getPrintTitles(), "/");
		if (stringTokenizer.size() > 0) {
			return StringUtils.trim(stringTokenizer.getString(1));
		}
		return "";
	}

	/**
	 * Subtitle of the printout of a record: the part of the PS tag after "/"; "" when there is none.
	 */
	public String getPrintSubTitle() {
		StringTokenizerUtils stringTokenizer = new StringTokenizerUtils(getPrintTitles(), "/");
		if (stringTokenizer.size() > 1) {
			return StringUtils.trim(stringTokenizer.getString(2));
		}
		return "";
	}

	@Override
	public String toString() {
		return "TabGenDef [tabname=" + tabname + ", tabdesc=" + tabdesc + ", custom1=" + custom1 + ", custom2="
				+ custom2 + ", custom3=" + custom3 + ", custom4=" + custom4 + ", custom5=" + custom5
				+ ", idxvalkey=" + idxvalkey + ", vDescVals=" + vDescVals + "]";
	}

	@Override
	public String toXML() {
		return "";
	}
}
