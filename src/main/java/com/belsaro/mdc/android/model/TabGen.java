package com.belsaro.mdc.android.model;

import com.google.gson.Gson;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

/**
 * One record of a lookup table (a row of the TABGEN table): table name, record key and twenty
 * values, plus the first and second segment (tabgens1 rows) that the joined reads attach.
 * <p>
 * A value as stored (the "complete" value, getCompleteValNN) is the text to show, which may be
 * HTML, optionally followed by blocks that describe it further, each written as
 * {@code <tag>content</tag>}:
 * <ul>
 * <li>{@code <hl>codes</hl>}: the value is a hyperlink of the listed kinds (codes separated by
 * "," or "|"): 1 navigation to the address, 2 address on the map, 3 phone number, 4 e-mail
 * address, 5 web link ("url[label]"; a link to a PDF, Word, Excel or PowerPoint file is opened as
 * an attachment), 6 amount to pay, 8 secure file ("file[label]");</li>
 * <li>{@code <geo>{"latitude":45.46,"longitude":9.19,"pushpinColor":"#FF0000"}</geo>}: position
 * of the address in the value (and the colour of its map pin); an "address" key replaces the
 * shown text as the address to look up;</li>
 * <li>{@code <cal>{...}</cal>}: the record is an event of a calendar question, with the keys of
 * TabGenCalendarEvent (eventID, startTime and endTime in epoch milliseconds, title, description,
 * color "#RRGGBB", deleted, selectable, tabName and recKey of a linked lookup record, idri and
 * idis of the linked answer items);</li>
 * <li>{@code <bc>[...]</bc>}: barcodes to print with the record (read by BtPrint).</li>
 * </ul>
 * getValNN returns the value without these blocks, trimmed, and never null. Other tags, e.g. the
 * HTML of the shown text, are kept.
 */
public class TabGen implements ModelInterface, Serializable {

	private static final long serialVersionUID = 7745532184190937131L;

	/**
	 * Number of value slots. val01..val20 map to indices 0..19.
	 */
	private final static int MAX_FIELD_COUNT = 20;

	/** Hyperlink kinds of a value (codes of its hl block). */
	private final static int HL_NAVIGATE = 1;
	private final static int HL_MAPS = 2;
	private final static int HL_AMOUNT = 6;

	private final static String TAG_HYPERLINK = "hl";
	private final static String TAG_GEO = "geo";
	private final static String TAG_CALENDAR = "cal";
	private final static String TAG_BARCODE = "bc";
	private final static String[] VALUE_TAGS = { TAG_HYPERLINK, TAG_GEO, TAG_CALENDAR, TAG_BARCODE };

	/* Campi della tabella TABGEN */
	private String tabname;
	private String reckey;

	private Vector<String> vVals;

	private TabGenSegment tabGenFirstSegment = null;
	private TabGenSegment tabGenSecondSegment = null;

	/**
	 * An empty record: table name and key "", all twenty values "".
	 */
	public TabGen() {
		this.tabname = "";
		this.reckey = "";
		vVals = new Vector<String>();
		for (int i = 0; i < MAX_FIELD_COUNT; i++) {
			vVals.add("");
		}
	}

	/**
	 * valNN goes to index NN-1. Values are stored as given (complete, with their blocks).
	 */
	public TabGen(String tabname, String reckey,
			String val01, String val02, String val03, String val04, String val05,
			String val06, String val07, String val08, String val09, String val10,
			String val11, String val12, String val13, String val14, String val15,
			String val16, String val17, String val18, String val19, String val20) {
		this();
		this.tabname = tabname;
		this.reckey = reckey;
		vVals.set(0, val01);
		vVals.set(1, val02);
		vVals.set(2, val03);
		vVals.set(3, val04);
		vVals.set(4, val05);
		vVals.set(5, val06);
		vVals.set(6, val07);
		vVals.set(7, val08);
		vVals.set(8, val09);
		vVals.set(9, val10);
		vVals.set(10, val11);
		vVals.set(11, val12);
		vVals.set(12, val13);
		vVals.set(13, val14);
		vVals.set(14, val15);
		vVals.set(15, val16);
		vVals.set(16, val17);
		vVals.set(17, val18);
		vVals.set(18, val19);
		vVals.set(19, val20);
	}

	// ------------------ Keys

	/** Never null: a missing table name reads as "". */
	public String getTabName() {
		return tabname == null ? "" : tabname;
	}

	/** The record key (reckey). Never null: a missing key reads as "". */
	public String getKey() {
		return reckey == null ? "" : reckey;
	}

	public void setTabName(String tabname) {
		this.tabname = tabname;
	}

	public void setKey(String reckey) {
		this.reckey = reckey;
	}

	// ------------------ Values

	/**
	 * The stored value idx, 1..20, with its blocks. Any other index gives ""; so does a null value.
	 */
	public String getCompleteVal(int idx) {
		String str = null;
		if (idx >= 1 && idx <= MAX_FIELD_COUNT) {
			str = vVals.get(idx - 1);
		}
		return str == null ? "" : str;
	}

	/**
	 * The value idx, 1..20, to show: without its blocks and trimmed. Any other index gives "".
	 */
	public String getVal(int idx) {
		return getValueWithoutBlocks(getCompleteVal(idx));
	}

	public String getVal01() {
		return getVal(1);
	}

	public String getVal02() {
		return getVal(2);
	}

	public String getVal03() {
		return getVal(3);
	}

	public String getVal04() {
		return getVal(4);
	}

	public String getVal05() {
		return getVal(5);
	}

	public String getVal06() {
		return getVal(6);
	}

	public String getVal07() {
		return getVal(7);
	}

	public String getVal08() {
		return getVal(8);
	}

	public String getVal09() {
		return getVal(9);
	}

	public String getVal10() {
		return getVal(10);
	}

	public String getVal11() {
		return getVal(11);
	}

	public String getVal12() {
		return getVal(12);
	}

	public String getVal13() {
		return getVal(13);
	}

	public String getVal14() {
		return getVal(14);
	}

	public String getVal15() {
		return getVal(15);
	}

	public String getVal16() {
		return getVal(16);
	}

	public String getVal17() {
		return getVal(17);
	}

	public String getVal18() {
		return getVal(18);
	}

	public String getVal19() {
		return getVal(19);
	}

	public String getVal20() {
		return getVal(20);
	}

	public String getCompleteVal01() {
		return getCompleteVal(1);
	}

	public String getCompleteVal02() {
		return getCompleteVal(2);
	}

	public String getCompleteVal03() {
		return getCompleteVal(3);
	}

	public String getCompleteVal04() {
		return getCompleteVal(4);
	}

	public String getCompleteVal05() {
		return getCompleteVal(5);
	}

	public String getCompleteVal06() {
		return getCompleteVal(6);
	}

	public String getCompleteVal07() {
		return getCompleteVal(7);
	}

	public String getCompleteVal08() {
		return getCompleteVal(8);
	}

	public String getCompleteVal09() {
		return getCompleteVal(9);
	}

	public String getCompleteVal10() {
		return getCompleteVal(10);
	}

	public String getCompleteVal11() {
		return getCompleteVal(11);
	}

	public String getCompleteVal12() {
		return getCompleteVal(12);
	}

	public String getCompleteVal13() {
		return getCompleteVal(13);
	}

	public String getCompleteVal14() {
		return getCompleteVal(14);
	}

	public String getCompleteVal15() {
		return getCompleteVal(15);
	}

	public String getCompleteVal16() {
		return getCompleteVal(16);
	}

	public String getCompleteVal17() {
		return getCompleteVal(17);
	}

	public String getCompleteVal18() {
		return getCompleteVal(18);
	}

	public String getCompleteVal19() {
		return getCompleteVal(19);
	}

	public String getCompleteVal20() {
		return getCompleteVal(20);
	}

	// ------------------ Segments

	public TabGenSegment getTabGenFirstSegment() {
		return tabGenFirstSegment;
	}

	public void setTabGenFirstSegment(TabGenSegment tabGenFirstSegment) {
		this.tabGenFirstSegment = tabGenFirstSegment;
	}

	public void setTabGenSecondSegment(TabGenSegment tabGenSecondSegment) {
		this.tabGenSecondSegment = tabGenSecondSegment;
	}

	/**
	 * The attached segment (first or second) of the given record type, or null when none of them
	 * has that type (a join that found no tabgens1 row gives a segment with no type).
	 */
	public TabGenSegment getTabGenSegment(TabGenSegment.RecType recType) {
		String strRecType = TabGenSegment.getRecTypeString(recType);
		if (tabGenFirstSegment != null && strRecType.equalsIgnoreCase(StringUtils.trim(tabGenFirstSegment.getRectype()))) {
			return tabGenFirstSegment;
		}
		if (tabGenSecondSegment != null && strRecType.equalsIgnoreCase(StringUtils.trim(tabGenSecondSegment.getRectype()))) {
			return tabGenSecondSegment;
		}
		return null;
	}

	// ------------------ Hyperlinks

	/**
	 * True when value idx (1..20) has an hl block with at least one hyperlink code.
	 */
	public boolean isHiperLink(int idx) {
		return getHiperlinkCodes(idx).size() > 0;
	}

	/**
	 * True when value idx (1..20) is a hyperlink of kind type (see the class comment).
	 */
	public boolean containsHiperlink(int idx, int type) {
		return getHiperlinkCodes(idx).contains(type);
	}

	/**
	 * Kind of the web link in value idx, from the file type of the link (the text before "[",
	 * without query or fragment): 110 PDF, 120 Word, 130 Excel, 140 PowerPoint document to open as
	 * an attachment, 100 any other (plain) web link.
	 */
	public int getWebHiperlinkAttachmentType(int idx) {
		String ext = getLinkExtension(getVal(idx));
		if (ext.equals("pdf")) {
			return 110;
		} else if (ext.equals("doc") || ext.equals("docx") || ext.equals("odt") || ext.equals("rtf")) {
			return 120;
		} else if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("ods") || ext.equals("csv")) {
			return 130;
		} else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("pps") || ext.equals("ppsx") || ext.equals("odp")) {
			return 140;
		}
		return 100;
	}

	/**
	 * Kind of the secure file in value idx, from the file type of its name (the text before "["):
	 * 1100 PDF, 1300 signed file (p7m, e.g. a signed PDF), 1200 any other document.
	 */
	public int getSecureFileHiperlinkAttachmentType(int idx) {
		String ext = getLinkExtension(getVal(idx));
		if (ext.equals("pdf")) {
			return 1100;
		} else if (ext.equals("p7m")) {
			return 1300;
		}
		return 1200;
	}

	/**
	 * The amount of the record: the value of the last field that is a hyperlink of kind 6, read
	 * as a number; 0 when there is none.
	 */
	public double getAmount() {
		double amount = 0;
		for (int i = 1; i <= MAX_FIELD_COUNT; i++) {
			if (containsHiperlink(i, HL_AMOUNT)) {
				amount = NumberUtils.convertStringToDouble(getVal(i));
			}
		}
		return amount;
	}

	// ------------------ Address

	/**
	 * The address of the record: that of the first value that is a navigation or map hyperlink
	 * (kinds 1 and 2) or, failing that, of the first value with a geo block. A record without
	 * one gives an empty address (isEmpty() true), never null.
	 */
	public TabGenAddress getAddress() {
		for (int i = 1; i <= MAX_FIELD_COUNT; i++) {
			if (containsHiperlink(i, HL_NAVIGATE) || containsHiperlink(i, HL_MAPS)) {
				return getTgAddressFromValue(getCompleteVal(i));
			}
		}
		for (int i = 1; i <= MAX_FIELD_COUNT; i++) {
			if (getBlock(getCompleteVal(i), TAG_GEO) != null) {
				return getTgAddressFromValue(getCompleteVal(i));
			}
		}
		return new TabGenAddress("", 0, 0, "");
	}

	/**
	 * The address described by a complete value: the shown text without its HTML markup (or the
	 * "address" key of its geo block) with the latitude, longitude and pin colour of the geo
	 * block (0, 0 and "" without one, or when the block cannot be read).
	 */
	public TabGenAddress getTgAddressFromValue(String completeValue) {
		String address = getPlainText(getValueWithoutBlocks(completeValue));
		double latitude = 0;
		double longitude = 0;
		String pushpinColor = "";
		String json = getBlock(completeValue, TAG_GEO);
		if (json != null) {
			try {
				GeoBlock geo = new Gson().fromJson(json, GeoBlock.class);
				if (geo != null) {
					latitude = geo.latitude;
					longitude = geo.longitude;
					pushpinColor = StringUtils.trim(geo.pushpinColor);
					if (!StringUtils.trim(geo.address).isEmpty()) {
						address = StringUtils.trim(geo.address);
					}
				}
			} catch (Exception e) {
				// An unreadable block leaves the text alone, with no position
			}
		}
		return new TabGenAddress(address, latitude, longitude, pushpinColor);
	}

	// ------------------ Calendar event

	/**
	 * The calendar event described by the first cal block among the values, or null when the
	 * record has none (or it cannot be read). A missing eventID is the record key, a missing title
	 * the first value; an event is selectable unless "selectable" is 0.
	 */
	public TabGenCalendarEvent getCalendarEvent() {
		for (int i = 1; i <= MAX_FIELD_COUNT; i++) {
			String json = getBlock(getCompleteVal(i), TAG_CALENDAR);
			if (json != null) {
				try {
					TabGenCalendarEvent event = new Gson().fromJson(json, TabGenCalendarEvent.class);
					if (event != null) {
						if (StringUtils.trim(event.eventID).isEmpty()) {
							event.eventID = getKey();
						}
						if (event.title == null) {
							event.title = getVal01();
						}
						return event;
					}
				} catch (Exception e) {
					// Unreadable: no event
				}
				return null;
			}
		}
		return null;
	}

	// ------------------ Helpers on complete values

	/**
	 * The content of the first {@code <tag>...</tag>} block of value, or null when there is none.
	 */
	private static String getBlock(String value, String tag) {
		if (value == null) {
			return null;
		}
		String open = "<" + tag + ">";
		String close = "</" + tag + ">";
		int start = value.indexOf(open);
		if (start >= 0) {
			int end = value.indexOf(close, start + open.length());
			if (end >= 0) {
				return value.substring(start + open.length(), end);
			}
		}
		return null;
	}

	/**
	 * value without its hl, geo, cal and bc blocks, trimmed; "" for null. An opening tag without
	 * its closing tag is kept as text.
	 */
	private static String getValueWithoutBlocks(String value) {
		if (value == null) {
			return "";
		}
		if (value.indexOf('<') < 0) {
			return value.trim();
		}
		String out = value;
		for (String tag : VALUE_TAGS) {
			String open = "<" + tag + ">";
			String close = "</" + tag + ">";
			int start = out.indexOf(open);
			while (start >= 0) {
				int end = out.indexOf(close, start + open.length());
				if (end < 0) {
					break;
				}
				out = out.substring(0, start) + out.substring(end + close.length());
				start = out.indexOf(open, start);
			}
		}
		return out.trim();
	}

	/**
	 * html as plain text: tags dropped, the common entities decoded, runs of blanks made one space.
	 */
	private static String getPlainText(String html) {
		if (html.indexOf('<') < 0 && html.indexOf('&') < 0) {
			return html;
		}
		String text = html.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * The hyperlink codes of value idx (its hl block); empty without one.
	 */
	private Vector<Integer> getHiperlinkCodes(int idx) {
		Vector<Integer> codes = new Vector<Integer>();
		String block = getBlock(getCompleteVal(idx), TAG_HYPERLINK);
		if (block != null) {
			StringTokenizerUtils tokenizer = new StringTokenizerUtils(StringUtils.replace(block, "|", ","), ",");
			for (int i = 1; i <= tokenizer.size(); i++) {
				int code = NumberUtils.convertStringToInteger(StringUtils.trim(tokenizer.getString(i)), 0);
				if (code > 0) {
					codes.add(code);
				}
			}
		}
		return codes;
	}

	/**
	 * The lowercase file extension of a link "url[label]": of the part before "[", without query
	 * and fragment; "" when there is none.
	 */
	private static String getLinkExtension(String link) {
		String url = StringUtils.trim(link);
		int pos = url.indexOf('[');
		if (pos >= 0) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf('?');
		if (pos >= 0) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf('#');
		if (pos >= 0) {
			url = url.substring(0, pos);
		}
		url = url.trim();
		int slash = url.lastIndexOf('/');
		int dot = url.lastIndexOf('.');
		if (dot > slash && dot < url.length() - 1) {
			return url.substring(dot + 1).toLowerCase(Locale.ROOT);
		}
		return "";
	}

	@Override
	public String toString() {
		return "TabGen [tabname=" + tabname + ", reckey=" + reckey + ", vVals=" + vVals + ", tabGenFirstSegment="
				+ tabGenFirstSegment + ", tabGenSecondSegment=" + tabGenSecondSegment + "]";
	}

	@Override
	public String toXML() {
		return "";
	}


	/**
	 * Content of a geo block, read with Gson: the field names are the JSON keys.
	 */
	private static class GeoBlock {
		private double latitude = 0;
		private double longitude = 0;
		private String pushpinColor = "";
		private String address = "";
	}

	/**
	 * An address of a record, with its position when known (latitude and longitude 0 when not)
	 * and the colour of its map pin ("#RRGGBB", "" for the default). toString gives the address
	 * text.
	 */
	public static class TabGenAddress implements Serializable {

		private static final long serialVersionUID = -6201549871063255214L;

		private String address;
		private double latitude;
		private double longitude;
		private String pushpinColor;

		public TabGenAddress(String address, double latitude, double longitude, String pushpinColor) {
			this.address = address == null ? "" : address;
			this.latitude = latitude;
			this.longitude = longitude;
			this.pushpinColor = pushpinColor == null ? "" : pushpinColor;
		}

		public String getAddress() {
			return address;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public String getPushpinColor() {
			return pushpinColor;
		}

		/**
		 * True when there is neither an address text nor a position.
		 */
		public boolean isEmpty() {
			return address.trim().isEmpty() && latitude == 0 && longitude == 0;
		}

		@Override
		public String toString() {
			return address;
		}
	}

	/**
	 * A calendar event described by a record (its cal block), read with Gson: the field names are
	 * the JSON keys. Start and end are epoch milliseconds; tabName and recKey name a lookup record
	 * linked to the event ("" for none), idri and idis the answer items linked to it (0 and empty
	 * for none).
	 */
	public static class TabGenCalendarEvent implements Serializable {

		private static final long serialVersionUID = 2903358124761870145L;

		private String eventID = "";
		private long startTime = 0;
		private long endTime = 0;
		private String title = null;
		private String description = "";
		private String color = "";
		private int deleted = 0;
		private int selectable = 1;
		private String tabName = "";
		private String recKey = "";
		private int idri = 0;
		private Vector<Integer> idis = new Vector<Integer>();

		/** Gson fills the fields through this constructor, so a missing key keeps its default. */
		private TabGenCalendarEvent() {
		}

		public String getEventID() {
			return StringUtils.trim(eventID);
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public String getTitle() {
			return StringUtils.trim(title);
		}

		public String getDescription() {
			return StringUtils.trim(description);
		}

		/** "#RRGGBB", or "" for the planner's default colour. */
		public String getColor() {
			return StringUtils.trim(color);
		}

		public int getDeleted() {
			return deleted;
		}

		public int getSelectable() {
			return selectable;
		}

		public String getTabName() {
			return StringUtils.trim(tabName);
		}

		public String getRecKey() {
			return StringUtils.trim(recKey);
		}

		public int getIdri() {
			return idri;
		}

		/** Never null. */
		public Vector<Integer> getIdis() {
			return idis != null ? idis : new Vector<Integer>();
		}
	}
}
