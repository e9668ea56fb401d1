/*
 * Collects summary rows of collected answers in order and renders them either as an HTML page or
 * as an A4 PDF. Callers get a SummaryRowGenerator for a question, set val1, val2 and optionally a
 * TabGen record, and call addRow once per line. They then pass getSummaryRow() to addContent,
 * which drops rows that have no non-blank value. getSummary wraps the accumulated Vector in a
 * Summary, first adding a "data not found" row when nothing was accepted. That Summary writes HTML
 * with inline CSS, or a PDF through iText, optionally with header and footer images looked up in
 * the public download folder. The Summary holds the same Vector and uses the outer Context, so
 * rows added later through addContent also show up in its later renderings.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("serial")
public class AppDataCollectionSummary implements AppParams.ParamsKeys {

	/**
	 * Default output names: the HTML and PDF files go to the public download folder unless a
	 * location is passed, and the CSS file goes to the app's private files directory.
	 */
	public static final String HTML_FILE_NAME = "summary.html";
	public static final String PDF_FILE_NAME = "summary.pdf";
	public static final String CSS_FILE_NAME = "summary.css";

	/**
	 * getHtmlFileContent writes these placeholders into the body. getHtmlSummaryFile then replaces
	 * them with header or footer markup, or with an empty string when there is no usable image.
	 */
	private static final String HEADER_MARKER = "%HEADER%";
	private static final String FOOTER_MARKER = "%FOOTER%";

	/**
	 * These Font objects are static and shared by every Summary; pdfAddRowTable sets their color
	 * on each call, so a color set there stays in effect for every later use.
	 */
	private static final Font PDF_TAB_TITLE_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 14, Font.NORMAL);
	private static final Font PDF_TAB_CONTENT_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL);

	/**
	 * Margins are in PDF points and are passed to the iText Document. PDF_LEFT_MARGIN is also
	 * reused as the x offset of the header and footer tables and as the gap between the header
	 * table and the top edge.
	 */
	private static final int PDF_LEFT_MARGIN = 20;
	private static final int PDF_RIGHT_MARGIN = 50;
	private static final int PDF_TOP_MARGIN = 80;
	private static final int PDF_BOTTOM_MARGIN = 70;
	private static final int PDF_CELL_BORDER_COLOR = Color.parseColor("#EEEEEE");
	private static final int PDF_IMG_CELL_BORDER_COLOR = Color.parseColor("#EEEEEE");
	private static final int PDF_CELL_ODD_BACKGROUND_COLOR = Color.parseColor("#EEEEEE");
	/**
	 * Fixed height in points of the header and footer image cells; each image is scaled so its
	 * height equals this value.
	 */
	private static final int PDF_HEADER_HEIGHT = 40;

	// riferimento al contesto per accedere all'immagini negli asset
	private Context context = null;
	
	// ogni volta che aggiungo una riga, alla fine del vettore relativo, poi faccio visualizzare i dati del vettore
	private Vector<SummaryRow> summaryRows = null;
	
	// identifica se esiste almeno un contenuto da visualizzare a sinistra della Summary Table (che inizialmente è vuota)
	private boolean hasContent = false;	



	/**
	 * hasContent starts false and only addContent sets it; getSummary reads it to decide whether
	 * to add the "no data" row.
	 */
	public AppDataCollectionSummary(Context context) {
		this.context = context;
		summaryRows = new Vector<SummaryRow>();
		hasContent = false;
	}
	
	/**
	 * The match is case-sensitive and looks anywhere in the string, not just at the end. indexOf >
	 * 0 means an extension at position 0 does not count. For example "/sdcard/p.jpg" gives true,
	 * "p.JPG" gives false, and ".png" alone gives false.
	 */
	private static boolean containsImageFileName(String value) {
		if (value.indexOf(".jpg") > 0 || value.indexOf(".png") > 0 || value.indexOf(".bmp") > 0 || value.indexOf(".gif") > 0) {
			return true;
		} else {
			return false;
		}		
	}
	
	public static String getValContent(String val, boolean loadFile, boolean keepFileName) {
		if (containsImageFileName(val)) {
			if (loadFile == true) {
				val = "<img class='valimg' src='file://" + TextUtils.htmlEncode(val) + "'/>";
			} else if (keepFileName == false) {
				val = "Acquisita sul dispositivo";
			} else {
				//lasciare il val inalterato
			}			
		} else {
			//lasciare il val inalterato
		}
		return val;
	}
	
	/**
	 * Walks the field indices the question lists for the summary and joins the non-empty values
	 * with ", ". For example, fields "Rossi", "" and "Roma" give "Rossi, Roma". An empty result
	 * tells callers to fall back to the plain val1.
	 */
	private static String getValTabGen(Question q, TabGen tg) {
		// ritorna il valore per visualizzare il dato TabGen nel Riassunto.
		// se l'attributo riassunto della question è false o non si è impostato
		// nessun campo di TabGen da visualizzare, ritorna stringa vuota 		
		String val = "";
		if (q.isSummaryPresent() == true && tg != null) {
			Vector<Integer> vOfFieldIndex = q.getSummaryTabGenFields();
			int size = vOfFieldIndex.size();
			for (int k=0; k<size; k++) {
				int i = vOfFieldIndex.get(k);
				String v = tg.getVal(i);
				if (v.length() > 0) {
					val += (val.length() == 0) ? v : ", " + v; 
				}
			}
		}
		Logger.d("GetValTabGen OF: " + q.getDesc() + "  " + val);
		return val;
	}
	
	/**
	 * Converts an Android ARGB int to an iText color; if construction throws, the color built from
	 * 0 is returned instead.
	 */
	private static com.itextpdf.text.BaseColor getBaseColor(int color) {
		com.itextpdf.text.BaseColor rValue = new com.itextpdf.text.BaseColor(0);
		try {
			rValue = new com.itextpdf.text.BaseColor(color);
		} catch (Exception e) {
			Logger.d("Unable to return BaseColor of: " + color);
		}	
		return rValue;
	}

	/**
	 * hexColor is expected without '#', which is prepended here. If parsing fails, for example for
	 * "" or "zz", the color built from defaultBaseColorIfFailed is returned.
	 */
	private static com.itextpdf.text.BaseColor getBaseColor(String hexColor, int defaultBaseColorIfFailed) {
		com.itextpdf.text.BaseColor rValue = getBaseColor(defaultBaseColorIfFailed);
		try {
			rValue = new com.itextpdf.text.BaseColor(Color.parseColor("#" + hexColor));
		} catch (Exception e) {
			Logger.d("Unable to return BaseColor of: #" + hexColor);
		}	
		return rValue;
	}	
	
	public boolean hasContent() {
		return hasContent;
	}

	/**
	 * A row whose values are all blank after trimming is silently ignored, so hasContent becomes
	 * true only once some row has visible text.
	 */
	public void addContent(SummaryRow summaryRow) {
		if (summaryRow.hasConten() == true) {
			hasContent = true;
			summaryRows.add(summaryRow);
		}
	}	

	/**
	 * Aggiunge un contenuto all'indice 'index'.
	 * @param summaryRow
	 * @param index
	 */
	public void addContent(SummaryRow summaryRow, int index) {
		if (summaryRow.hasConten() == true) {
			hasContent = true;
			// Inserts before the element now at index and shifts later rows down. index must lie
			// in 0..size(), or Vector throws ArrayIndexOutOfBoundsException.
			summaryRows.insertElementAt(summaryRow, index);
		}
	}	

	
	public Summary getSummary() {
		
		// The placeholder Question has zero ids and the generator hides the header, so only the
		// message line is rendered. It is added only if the resource string is non-blank, because
		// addContent filters blank rows.
		if (hasContent == false) {
			// se non è stata riempita alcuna colonna della prima cella (a sinistra) significa che non ci sono dati da visualizzare
			Question q = new Question(0, 0, "", 0, 0, 0, "", 0, "", "", "", "", "", "", "", "","", "");
			SummaryRowGenerator srg = new SummaryRowGenerator(q, true);
			srg.setVal1(context.getString(R.string.msgSummaryDataNotFound));
			srg.addRow();
			// aggiungere un campo testuale con il messaggio di dati non trovati
			addContent( srg.getSummaryRow());
		}
		// The Summary receives this same Vector, not a copy.
		return new Summary(summaryRows);		
	}	

	
	public static SummaryRowGenerator getSummaryRowGenerator(Question q, boolean hideQuestionHeader) {
		return new SummaryRowGenerator(q, hideQuestionHeader); 
	}
	
	
	
	
	/**
	 * Metodo che gestisce header e footer della tabella PDF 
	 */
	private class TableHeader extends PdfPageEventHelper {
		private String header;
		private PdfTemplate total;
		/**
		 * An empty string means "draw nothing"; the constructor fills these fields only when the
		 * named file exists.
		 */
		private String headerImgFileName = "";
		private String footerImgFileName = "";
		
		public TableHeader(String headerImgFileName, String footerImgFileName) {
			// controllando la validità del nome file, tengo conto del fatto che
			// potrebbero essere stati passati dei nomi non validi			
			if (headerImgFileName != null && headerImgFileName.length() > 0) {
				// The name is lowercased and joined to the public download folder; if that file
				// does not exist, the field stays empty and onEndPage skips the header.
				String headerFilePath = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/" + headerImgFileName.toLowerCase();
				if (new File(headerFilePath).exists() == true) {
					this.headerImgFileName = headerFilePath;
				}
			}
			if (footerImgFileName != null && footerImgFileName.length() > 0) {
				String footerFilePath = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/" + footerImgFileName.toLowerCase();
				if (new File(footerFilePath).exists() == true) {
					this.footerImgFileName = footerFilePath;
				}
			}
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public void onOpenDocument(PdfWriter writer, Document document) {
			total = writer.getDirectContent().createTemplate(30, 16);
		}

		/**
		 * iText calls this at the end of every page. It draws the header and footer at absolute
		 * positions inside the top and bottom margins, independent of the flowing body. Each table
		 * is A4 width minus the document margins, about 595 - 20 - 50 = 525 points.
		 */
		public void onEndPage(PdfWriter writer, Document document) {

			if (headerImgFileName.length() > 0) {
				// Stampo l'immagine di Header in alto a sx e il numero pagina a destra
				try {
					PdfPTable headerTable= new PdfPTable(2);				
					headerTable.setTotalWidth((int)(PageSize.A4.getWidth() - document.rightMargin() - document.leftMargin()));
					headerTable.setLockedWidth(true);
					headerTable.getDefaultCell().setFixedHeight(PDF_HEADER_HEIGHT);

					Image image = Image.getInstance(headerImgFileName);
					float newHeight = PDF_HEADER_HEIGHT;
					// The scale keeps the aspect ratio and forces the height to PDF_HEADER_HEIGHT;
					// an image 200 units tall gives 40 / 200 * 100 = 20 percent.
					float percentage = newHeight / image.getHeight() * 100;
					image.scalePercent(percentage);

					PdfPCell imageCallHeader = new PdfPCell(image);
					imageCallHeader.setPadding(2);
					imageCallHeader.setBorderColor(getBaseColor(PDF_IMG_CELL_BORDER_COLOR));
					imageCallHeader.setBorder(Rectangle.BOTTOM);
					headerTable.addCell(imageCallHeader);
					
					PdfPCell cellNumPage = new PdfPCell(new Phrase(String.format("Pagina %d", writer.getPageNumber()), PDF_TAB_CONTENT_FONT));
					cellNumPage.setBorderColor(getBaseColor(PDF_IMG_CELL_BORDER_COLOR));
					cellNumPage.setHorizontalAlignment(Element.ALIGN_RIGHT);
					cellNumPage.setBorder(Rectangle.BOTTOM);
					headerTable.addCell(cellNumPage);
					
					// The table's top edge is placed 20 points below the page top. With a
					// 40-point-high row, the header ends above the 80-point top margin where body
					// content starts.
					headerTable.writeSelectedRows(0, -1, PDF_LEFT_MARGIN, (PageSize.A4.getHeight() - PDF_LEFT_MARGIN), writer.getDirectContent());

				} catch(Exception e) {
					// Page event methods cannot throw checked exceptions, so the error is wrapped
					// unchecked. It then surfaces from the iText call that ended the page and is
					// caught in getPdfSummaryFile.
					throw new ExceptionConverter(e);
				}
			} 
			if (footerImgFileName.length() > 0) {
				// Stampo l'immagine di Footer in basso
				try {
					PdfPTable footerTable= new PdfPTable(1);				
					footerTable.setTotalWidth((int)(PageSize.A4.getWidth() - document.rightMargin() - document.leftMargin()));
					footerTable.setLockedWidth(true);
					footerTable.getDefaultCell().setFixedHeight(PDF_HEADER_HEIGHT);

					Image image = Image.getInstance(footerImgFileName);
					float newHeight = PDF_HEADER_HEIGHT;
					float percentage = newHeight / image.getHeight() * 100;
					image.scalePercent(percentage);

					PdfPCell imageCallFooter = new PdfPCell(image);
					imageCallFooter.setPadding(2);
					imageCallFooter.setBorderColor(getBaseColor(PDF_IMG_CELL_BORDER_COLOR));
					imageCallFooter.setBorder(Rectangle.TOP);
					footerTable.addCell(imageCallFooter);
					
					// The top edge sits at 70 - 5 = 65 points above the page bottom, so the
					// 40-point footer fits in the 70-point bottom margin below the body.
					footerTable.writeSelectedRows(0, -1, PDF_LEFT_MARGIN, (PDF_BOTTOM_MARGIN - 5), writer.getDirectContent());
				} catch(Exception e) {
					throw new ExceptionConverter(e);
				}	
			} 
			
		} 
	}		
	
	
	
	
	
	/**
	 * An inner, non-static class: it needs the enclosing instance for context and reads the rows
	 * it was built with.
	 */
	public class Summary implements Serializable {	
		
		private static final long serialVersionUID = 2348711687629668345L;

		private Vector<SummaryRow> summaryRows;

		
		private Summary(Vector<SummaryRow> summaryRows) {
			this.summaryRows = summaryRows;
		}

		
		/**
		 * The three color arguments are hex digits without '#' and are pasted into the rules
		 * unchecked; the CSS adds the '#' itself.
		 */
		private StringBuffer getCssContent(String cssTitleTextColor, String cssTitleBackground, String cssTitleBorderColor) {
			
			StringBuffer cssContent = new StringBuffer();

			cssContent.append("\n * {"); 					
			cssContent.append("\n    -webkit-tap-highlight-color: rgba(0, 0, 0, 0);");
			cssContent.append("\n }");
			
			cssContent.append("\n html, body {");
			cssContent.append("\n \tmargin:0;");	
			cssContent.append("\n \tpadding-top:8px;");	
			cssContent.append("\n \tpadding-bottom:0px;");
			cssContent.append("\n \tpadding-left:4px;");
			cssContent.append("\n \tpadding-right:0px;");
			cssContent.append("\n }");
						
			cssContent.append("\n body {");
			cssContent.append("\n \tcolor:#757575;");	
			cssContent.append("\n }");

			cssContent.append("\n a {");
			cssContent.append("\n \toutline:0;");
			cssContent.append("\n }");
						
			cssContent.append("\n div.title {");
			cssContent.append("\n \tcolor:#" + cssTitleTextColor + ";");	
			cssContent.append("\n \tbackground-color:#" + cssTitleBackground + ";");
			cssContent.append("\n }");
			
			cssContent.append("\n div.title > div.text {");
			cssContent.append("\n \tmin-height:32px;");	
			cssContent.append("\n \tborder-bottom:1px #" + cssTitleBorderColor + " solid;");
			cssContent.append("\n \tmargin-bottom:5px;");
			cssContent.append("\n \tfont-size:14px;");						
			cssContent.append("\n \tfont-weight:bold;");
			cssContent.append("\n }");
			
			cssContent.append("\n div.title > div.icon {");
			cssContent.append("\n \tfloat:left;");	
			cssContent.append("\n \twidth:24px;");	
			cssContent.append("\n \theight:24px;");	
			cssContent.append("\n }");
			
			cssContent.append("\n div.title > div.icon > img {");
			cssContent.append("\n \twidth:24px;");	
			cssContent.append("\n \theight:24px;");	
			cssContent.append("\n }");
			
			cssContent.append("\n div.content {");
			cssContent.append("\n \tfont-size:14px;");						
			cssContent.append("\n \tmargin-bottom:10px;");						
			cssContent.append("\n }");
			
			cssContent.append("\n div.title > div.text, div.content {");
			cssContent.append("\n \tmargin-right:10px;");						
			cssContent.append("\n \tmargin-left:40px;");						
			cssContent.append("\n \tline-height:25px;");						
			cssContent.append("\n }");
			
			cssContent.append("\n table {");
			cssContent.append("\n \twidth:100%;");	
			cssContent.append("\n \tborder-spacing: 0;");
			cssContent.append("\n \tborder-collapse: collapse;");
			cssContent.append("\n }");
					 				
			cssContent.append("\n table td {");
			cssContent.append("\n \tvertical-align:middle;");						
			cssContent.append("\n }");			
			
			// Gives even table rows a light bottom border, so in the HTML a val2 line usually gets
			// the divider under it.
			cssContent.append("\n table tr:nth-child(even) td {");
			cssContent.append("\n \t border-bottom-style: solid;");
			cssContent.append("\n \t border-width: 1px;");
			cssContent.append("\n \t border-color: #F6F6F6;");
			cssContent.append("\n }");					
						
			cssContent.append("\n table td.val1 {");
			cssContent.append("\n \tvertical-align:middle;");						
			cssContent.append("\n }");
						
			cssContent.append("\n table td.val2 {");
			cssContent.append("\n \tpadding-left:40px;");						
			cssContent.append("\n \tvertical-align:middle;");						
			cssContent.append("\n }");
						
			cssContent.append("\n table td.val3 {");	
			cssContent.append("\n \twidth:1%;");	
			cssContent.append("\n }");
										
			cssContent.append("\n table td.val3 img {");
			cssContent.append("\n \twidth:32px;");	
			cssContent.append("\n \theight:32px;");	
			cssContent.append("\n \tvertical-align:middle;");	
			cssContent.append("\n }");
						
			cssContent.append("\n table img.valimg {");
			cssContent.append("\n \twidth:100%;");	
			cssContent.append("\n \tmargin-top:7px;");	
			cssContent.append("\n }");

			return cssContent;			
		}
		
		/**
		 * Writes the same stylesheet to the app's private files directory. Exceptions are only
		 * logged, and the File object is returned once it has been created.
		 */
		private File createCssContent(String cssTitleTextColor, String cssTitleBackground, String cssTitleBorderColor) {
			
			StringBuffer cssContent = getCssContent(cssTitleTextColor, cssTitleBackground, cssTitleBorderColor); 
			FileOutputStream fileOutputStream = null;
			File rFile = null;
			
            try{
               
    			try {
    				rFile = new File(context.getFilesDir(), CSS_FILE_NAME);
    				fileOutputStream = new FileOutputStream(rFile);
    				//writing string to stream
    				fileOutputStream.write(cssContent.toString().getBytes());				
    			} catch (Exception e) {
    				Logger.e(e);
    			} finally {
    		          try {
    		        	  fileOutputStream.close();
    		          }	catch (Exception e) { 
    		        	  //Ignore 
    		          }
    			}
                
            }catch( Exception e){
               Logger.e(e);
            }
			
            return rFile;
		}
				
		
		/**
		 * Builds a WebView asset URL for the question-type icon. A null question or a non-positive
		 * id gets the spacer icon, which the header and footer bars also use.
		 */
		private String getQuestionImageName(Question q) {
			
			String imgName = "";
			
			if (q == null || q.getIdd() <= 0) {
				imgName = "/android_asset/summary/ab_type_spacer.png";
			} else {				
				imgName = "/android_asset/summary/ab_type_" + q.getTipo() + ".png";
			}
			
			return imgName;
		}
		
		/**
		 * Loads the same icon from assets as raw bytes for iText. On any failure it logs and
		 * returns an empty array, so the later Image.getInstance in pdfAddRowTable fails and is
		 * caught there.
		 */
		private byte[] getQuestionImageBytes(Question q) {
			
			byte[] content = new byte[0];
			String path = "";

			InputStream is = null;
			try {
				path = "summary/ab_type_" + q.getTipo() + ".png";
				is = context.getAssets().open(path);
		    	content = IOUtils.toByteArray(is);				
			} catch (Exception e) {
				Logger.w("AppDatacollectionSummary.getQuestionImageBytes unable to retrieve bytes from file " + path);
			} finally {
				IOUtils.closeQuietly(is);
			}
						
			return content;
		}
		
		
		/**
		 * Image paths become img tags; any other value is HTML-encoded, so it shows as text.
		 */
		private String getHtmlValContent(String val) {
			if (containsImageFileName(val)) {
				return getValContent(val, true, false);
			}
			return TextUtils.htmlEncode(val);
		}

		private String toJsStringContent(Object value) {
			String text = String.valueOf(value);
			StringBuilder sb = new StringBuilder(text.length());
			for (char c : text.toCharArray()) {
				if (c < 128 && Character.isLetterOrDigit(c)) {
					sb.append(c);
				} else {
					sb.append(String.format("\\u%04x", (int) c));
				}
			}
			return sb.toString();
		}

		private String getHtmlFileContent() {

			StringBuffer html = new StringBuffer();
			AppParams appParams = AppParams.getInstance();
			String cssTitleBackground = appParams.getStringValue("guicustomsummarytitlebackgroundcolor");
			String cssTitleBorderColor = appParams.getStringValue("guicustomsummarytitlebordercolor");
			String cssTitleTextColor = appParams.getStringValue("guicustomsummarytitletextcolor");

			// The parameters may hold colors with or without a leading '#'; it is stripped because
			// the CSS adds its own.
			cssTitleBackground = (cssTitleBackground.startsWith("#") == true) ? cssTitleBackground.substring(1) : cssTitleBackground;
			cssTitleBorderColor = (cssTitleBorderColor.startsWith("#") == true) ? cssTitleBorderColor.substring(1) : cssTitleBorderColor;
			cssTitleTextColor = (cssTitleTextColor.startsWith("#") == true) ? cssTitleTextColor.substring(1) : cssTitleTextColor;
			
			html.append("\n   <!DOCTYPE html>");
			html.append("\n   <html>");
			html.append("\n   <head>");
			html.append("\n       <meta charset='UTF-8'/>");
			html.append("\n       <style type='text/css'>");			
			
			html.append(getCssContent(cssTitleTextColor, cssTitleBackground, cssTitleBorderColor).toString());						  			
			
			html.append("\n\t\t</style>");
			html.append("\n   </head>");
			
			html.append("\n   <body>");

			html.append(HEADER_MARKER);

			for (SummaryRow row : summaryRows) {
				
				Question q = row.getQ();
				
				if (row.isHideQuestionHeader() == false) {
					// The title is clickable only for a question with a positive id that does not
					// hide the goto; the click calls the page's htmlsummary JavaScript object with
					// that id. The description is inserted as HTML without encoding.
					if (row.getQ().getIdd() > 0 && row.getQ().isHideGotoInSummary() == false) {				
						html.append("\n   <div class='title' onClick='htmlsummary.goToQuestion(" + row.getQ().getIdd() + ")'>");
						html.append("\n       <div class='icon'><img src='" + getQuestionImageName(q) + "' alt=''/></div>");
						html.append("\n       <div class='text'>" + q.getDesc() + "</div>");
						html.append("\n   </div>");
					} else {
						html.append("\n   <div class='title'>");
						html.append("\n       <div class='icon'><img src='" + getQuestionImageName(q) + "' alt=''/></div>");
						html.append("\n       <div class='text'>" + q.getDesc() + "</div>");
						html.append("\n   </div>");
					}	
				}				
								
				html.append("\n\t\t<div class='content'>");

				html.append("\n\t\t\t<table>");				
				for (SummaryRowValue srv: row.getSummaryRowValueList()) {					

					// Preparare esistenza valori					
					boolean val1Content = (srv.getVal1().length() > 0);
					boolean val2Content = (srv.getVal2().length() > 0);
					// A detail link is shown only when both the table definition and the record
					// are set and the definition has more than one field.
					boolean tgContent = (srv.getTgDef() != null && srv.getTg() != null && srv.getTgDef().hasMoreOneFields() == true);					
					
					html.append("\n\t\t\t\t<tr>");

					// stampare val1 se esiste
					if (val1Content == true) {
						// In Lista di Nomi (Val1) mostro valori della tabella relativa
						String tgContentVal1 = getValTabGen(row.getQ(), srv.getTg());
						// When the TabGen summary text is non-empty, it replaces val1 and is
						// HTML-encoded; an image path in val1 is therefore never used in that
						// case.
						html.append("\n\t\t\t\t\t<td class='val1'>" + ((tgContentVal1.length() == 0) ? getHtmlValContent(srv.getVal1()) : TextUtils.htmlEncode(tgContentVal1)) + "</td>");
						
						// In Lista di Nomi (Val1) aggiungo la cella vuota del Dettaglio
						if (val2Content == true && tgContent == true) {
							// This empty cell keeps the val1 row at two columns when the following
							// val2 row carries the detail link.
							html.append("\n\t\t\t\t\t<td></td>");
						}
					}
					
					// stampare val2 se esiste
					if (val2Content == true) {
						// val2 closes the current row and opens a new one. With val1, val2 and a
						// record, the output is row 1 (val1, empty cell) and row 2 (val2, link).
						// With only val1 and a record, the link sits beside val1. With only val2,
						// an empty row comes first.
						html.append("\n\t\t\t\t</tr>");
						html.append("\n\t\t\t\t<tr>");
						html.append("\n\t\t\t\t\t<td class='val2'>" + getHtmlValContent(srv.getVal2()) + "</td>");
						// Se esiste anche link per il dettaglio deve stare accanto al val2
						if (tgContent == true) {
							html.append("\n\t\t\t\t\t<td class='val3'><a href='javascript:htmlsummary.showRecordDetail(\"" + 
									toJsStringContent(srv.getTg().getTabName()) + "\",\"" + toJsStringContent(srv.getTg().getKey()) + 
										"\");'><img src='/android_asset/summary/record_detail.png' alt=''/></a></td>");
						}
					// stampare link per il dettaglio se esiste e siamo rimasti sulla stessa riga di val1	
					} else if (tgContent == true) {
						html.append("\n\t\t\t\t\t<td class='val3'><a href='javascript:htmlsummary.showRecordDetail(\"" + 
								toJsStringContent(srv.getTg().getTabName()) + "\",\"" + toJsStringContent(srv.getTg().getKey()) + 
									"\");'><img src='/android_asset/summary/record_detail.png' alt=''/></a></td>");						
					}

					html.append("\n\t\t\t\t</tr>");
				}
				html.append("\n\t\t\t</table>");
				
				html.append("\n\t\t</div>");
			}
			
			html.append(FOOTER_MARKER);
			
			html.append("\n   </body>");
			html.append("\n</html>");
			
			String htmlPage = html.toString(); 
			htmlPage = StringUtils.replace(htmlPage, "??", "&agrave;");
			htmlPage = StringUtils.replace(htmlPage, "??", "&egrave;");
			htmlPage = StringUtils.replace(htmlPage, "??", "&egrave;");
			htmlPage = StringUtils.replace(htmlPage, "??", "&igrave;");
			htmlPage = StringUtils.replace(htmlPage, "??", "&ograve;");
			htmlPage = StringUtils.replace(htmlPage, "??", "&ugrave;");
			
			return htmlPage;

		}
		

		/**
		 * The shorter overloads pass empty image names, meaning no header or footer, and a null
		 * location, meaning the default file in the download folder.
		 */
		public File getHtmlSummaryFile() {
			return getHtmlSummaryFile("", "", null);
		}
		
		public File getHtmlSummaryFile(File location) {
			return getHtmlSummaryFile("", "", location);
		}

		public File getHtmlSummaryFile(String headerImgFileName, String footerImgFileName) {
			return getHtmlSummaryFile(headerImgFileName, footerImgFileName, null);
		}

		/**
		 * Builds the page, swaps the markers for header and footer markup when the image files
		 * exist, clears any marker left over, and writes the text to location. Write errors are
		 * logged, not rethrown.
		 */
		public File getHtmlSummaryFile(String headerImgFileName, String footerImgFileName, File location) {
			String htmlContent = getHtmlFileContent();
			File rFile = null;
			String appExternalDir = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME;
			FileOutputStream fos = null;

			if (headerImgFileName != null && headerImgFileName.length() > 0) {
				// The parameter is reused to hold the full lowercased path, which is then checked
				// for existence and used as the img source.
				headerImgFileName = appExternalDir + "/" + headerImgFileName.toLowerCase();
				if (new File(headerImgFileName).exists() == true) {
					StringBuffer html = new StringBuffer();
					html.append("<table class='mainTable' border='0' cellpadding='3' cellspacing='0'>");
					html.append("<tr>");
					html.append("<td>");
					html.append("<img src='" + TextUtils.htmlEncode(headerImgFileName) + "' style='width:100%'/>");
					html.append("</td>");
					html.append("</tr>");
					html.append("</table>");
					html.append("<br/>");

					// An empty title bar with the spacer icon separates the header image from the
					// first question, matching the look of question titles.
					html.append("<div class='title'>");
					html.append("    <div class='icon'><img src='" + getQuestionImageName(null) + "' alt=''/></div>");
					html.append("    <div class='text'></div>");
					html.append("</div>");
					html.append("<br/>");

					htmlContent = StringUtils.replace(htmlContent, HEADER_MARKER, html.toString());
				}				
			}
			if (footerImgFileName != null && footerImgFileName.length() > 0) {
				footerImgFileName = appExternalDir + "/" + footerImgFileName.toLowerCase();
				if (new File(footerImgFileName).exists() == true) {
					StringBuffer html = new StringBuffer();

					html.append("<br/>");

					html.append("<div class='title'>");
					html.append("    <div class='icon'><img src='" + getQuestionImageName(null) + "' alt=''/></div>");
					html.append("    <div class='text'></div>");
					html.append("</div>");
					html.append("<br/>");

					html.append("<table class='mainTable' border='0' cellpadding='3' cellspacing='0'>");
					html.append("<tr>");
					html.append("<td>");
					html.append("<img src='" + TextUtils.htmlEncode(footerImgFileName) + "' style='width:100%'/>");
					html.append("</td>");
					html.append("</tr>");
					html.append("</table>");
					html.append("<br/>");

					htmlContent = StringUtils.replace(htmlContent, FOOTER_MARKER, html.toString());
				}
			}

			// Clears the markers that remained because no image was given or the file was missing,
			// so they never appear as text.
			htmlContent = StringUtils.replace(htmlContent, HEADER_MARKER, "");
			htmlContent = StringUtils.replace(htmlContent, FOOTER_MARKER, "");
			
            try{               
            		try {
            			if (location == null) {
            				location = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, HTML_FILE_NAME);
            			}
            			rFile = location;
        				fos = new FileOutputStream(rFile);
        				//writing string to stream
        				fos.write(htmlContent.getBytes());				
        			} catch (Exception e) {
        				Logger.e(e);
        			} finally {
        		          try {
        		        	  fos.close();
        		          }	catch (Exception e) { 
        		        	  //Ignore 
        		          }
        			}                
            }catch( Exception e){
               Logger.e(e);
            }

            return rFile;            
		}

		
		
		/**
		 * A one-column, full-width outer table; each of its cells holds the nested table of one
		 * titled question plus any header-hidden rows after it.
		 */
		private PdfPTable pdfGetMainTable(com.itextpdf.text.Document pdf){
			PdfPTable rPdfTable = null;
			rPdfTable = new PdfPTable(1);
			rPdfTable.setWidthPercentage(100);
			return rPdfTable;
		}
		
		/**
		 * Each outer cell has no border and 8 points of padding, which sets the gap between
		 * question blocks.
		 */
		private PdfPCell pdfGetMainTableCell() {	
			PdfPCell rPdfCell = null;
			rPdfCell = new PdfPCell();
			rPdfCell.setBorder(Rectangle.NO_BORDER);		
			rPdfCell.setPadding(8);
			return rPdfCell;
		}

		private void pdfMainTableAddRow(PdfPTable pdfTable, PdfPCell pdfCell) {					
			pdfTable.addCell(pdfCell);
			pdfTable.completeRow();			
		}

		/**
		 * Builds a two-column table, 10 percent for the icon and 90 percent for text, and appends
		 * it to pdfCell. Several rows can add tables to the same cell.
		 */
		private void pdfAddRowTable(PdfPCell pdfCell, SummaryRow row) throws Exception {

			PdfPTable table = new PdfPTable(2);
			table.setWidthPercentage(100);
			table.setWidths(new float[]{0.10f, 0.90f});
			
			// Html.fromHtml strips any markup, since iText prints plain text.
			String questionDesc = Html.fromHtml(row.getQ().getDesc()).toString();
			Vector<String> vOfDataString = row.getSummaryRawDataStringList();

			AppParams appParams = AppParams.getInstance();
			String cssTitleBackground = appParams.getStringValue("guicustomsummarytitlebackgroundcolor");
			String cssTitleBorderColor = appParams.getStringValue("guicustomsummarytitlebordercolor");	
			String cssTitleTextColor = appParams.getStringValue("guicustomsummarytitletextcolor");
			
			
			PdfPCell imageCell = null;
			PdfPCell cell = null;
			if (row.isHideQuestionHeader() == false) {
				// l'icona occupa la cella 1 di 2
				PDF_TAB_TITLE_FONT.setColor(getBaseColor(cssTitleTextColor, Color.BLACK));
				try {
					Image questionImage = Image.getInstance(getQuestionImageBytes(row.getQ()));
					questionImage.scaleToFit(22, 22);
					questionImage.setAlignment(com.itextpdf.text.Image.MIDDLE);
					imageCell = new PdfPCell(questionImage);
					imageCell.setHorizontalAlignment(Element.ALIGN_CENTER);
					imageCell.setBorder(Rectangle.NO_BORDER);
					table.addCell(imageCell);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// il titolo occupa la cella 2 di 2
				cell = new PdfPCell(new Phrase(questionDesc, PDF_TAB_TITLE_FONT));				
				cell.setPaddingBottom(10);				
				cell.setUseAscender(true);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
				cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
				cell.setBorderWidthBottom(1);
				cell.setBorder(Rectangle.BOTTOM);
				cell.setBackgroundColor(getBaseColor(cssTitleBackground, Color.LTGRAY));
				cell.setBorderColor(getBaseColor(cssTitleBorderColor, Color.DKGRAY));
				table.addCell(cell);
			}
			
			boolean spacingLeftInserted = false;
			// Starts true so that the first toggle makes it false. The first line is unshaded, the
			// second shaded, and so on, counting val1 and val2 lines together.
			boolean backZebraAlreadyInserted = true;
			PDF_TAB_CONTENT_FONT.setColor(getBaseColor(Color.DKGRAY));

			// I dati sono la prima e la seconda riga di ogni stringa
			for (String rawString : vOfDataString) {
				// Each raw string holds val1 and, when present, val2 on separate lines, as built
				// by getSummaryRawDataStringList; n is the number of lines.
				StringTokenizerUtils stu = new StringTokenizerUtils(rawString, "\n");
				int n = stu.size();
				String val1 = n > 0 ? stu.getString(1) : "";
				String val2 = n > 1 ? stu.getString(2) : "";

				Font val1Font = new Font(PDF_TAB_CONTENT_FONT);
				Font val2Font = new Font(PDF_TAB_CONTENT_FONT);
				if (n > 0) {
					val1 = Html.fromHtml(val1).toString();
					val1Font.setSize(12);
				}
				if (n > 1) {
					val2 = Html.fromHtml(val2).toString();
					val2Font.setSize(10);
				}
												
				//La cella 1 di 2
				cell = new PdfPCell(new Phrase(""));
				cell.setBorder(Rectangle.NO_BORDER);
				table.addCell(cell);
				// La cella 2 di 2
				if (containsImageFileName(val1) == true) {		
					// A val1 that looks like an image path is loaded from that path by iText and
					// scaled to fit within 300 by 300 points, keeping its aspect ratio.
					Image img = Image.getInstance(val1);
					img.scaleToFit(300, 300);
					img.setAlignment(Image.MIDDLE);
					cell = new PdfPCell(img);
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setPadding(4);
				} else { 
					cell = new PdfPCell(new Phrase(val1, val1Font));
					cell.setHorizontalAlignment(Element.ALIGN_LEFT);
					cell.setPaddingBottom(6);
					if (n > 1) {
						// Indentation depends on whether a one-line entry has appeared yet. Before
						// that, a two-line entry gets val1 at 0 and val2 at 20. Afterwards,
						// two-line entries get val1 at 20 and val2 at 40.
						cell.setPaddingLeft((spacingLeftInserted) ? 20 : 0);
					}
				}
				cell.setBorder(Rectangle.NO_BORDER);		
				backZebraAlreadyInserted = !backZebraAlreadyInserted;
				if (backZebraAlreadyInserted == true) { 
					cell.setBackgroundColor(getBaseColor(PDF_CELL_ODD_BACKGROUND_COLOR));
				}
				table.addCell(cell);
				table.completeRow();			
				
				if (n > 1) {
					
					// Riga 2, cella 1 di 2
					cell = new PdfPCell(new Phrase(""));
					cell.setBorder(Rectangle.NO_BORDER);
					table.addCell(cell);
	
					// Riga 2, cella 2 di 2
					cell = new PdfPCell(new Phrase(val2, val2Font));
					cell.setPaddingLeft((spacingLeftInserted) ? 40 : 20);
					cell.setPaddingBottom(6);
					cell.setHorizontalAlignment(Element.ALIGN_LEFT);
					cell.setBorder(Rectangle.NO_BORDER);
					backZebraAlreadyInserted = !backZebraAlreadyInserted;
					if (backZebraAlreadyInserted == true) { 
						cell.setBackgroundColor(getBaseColor(PDF_CELL_ODD_BACKGROUND_COLOR));
					}
					table.addCell(cell);				
					table.completeRow();			
				}
				// Indica che è già apparso almeno un dato composto da una sola riga
				spacingLeftInserted = (n == 1) ? true : spacingLeftInserted;
			}
			
			// The nested table is added to the cell, not to the document; getPdfSummaryFile adds
			// the cell to the outer table later.
			pdfCell.addElement(table);		
		}
		
		public File getPdfSummaryFile() {
			return getPdfSummaryFile("", "", null);
		}

		public File getPdfSummaryFile(File location) {
			return getPdfSummaryFile("", "", location);
		}

		public File getPdfSummaryFile(String headerImgFileName, String footerImgFileName) {
			return getPdfSummaryFile(headerImgFileName, footerImgFileName, null);
		}
		
		/**
		 * Lays out all rows in one outer table and writes the result to location, by default the
		 * PDF file in the download folder. Any exception is logged and null is returned, and the
		 * stream is always closed quietly.
		 */
		public File getPdfSummaryFile(String headerImgFileName, String footerImgFileName, File location) {
			FileOutputStream fos = null;
					
			File rFile = null;

			try	{			
				if (location == null) {
					location = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, PDF_FILE_NAME);
				}
				rFile = location;
				
				// header e footer gestiti dall'evento di pagina TableHeader
				
				com.itextpdf.text.Document pdf = new com.itextpdf.text.Document(PageSize.A4, PDF_LEFT_MARGIN, PDF_RIGHT_MARGIN, PDF_TOP_MARGIN, PDF_BOTTOM_MARGIN);
				fos = new FileOutputStream(rFile);
				PdfWriter writer = PdfWriter.getInstance(pdf, fos);
				// The page event draws the optional header and footer images on every page as the
				// pages are finished.
				writer.setPageEvent(new TableHeader(headerImgFileName,footerImgFileName));				
				pdf.open();								

				PdfPTable mainTable = pdfGetMainTable(pdf);							
				PdfPCell mainTableCell = pdfGetMainTableCell();
				
				// A row with a visible title first flushes the current outer cell and starts a new
				// one; header-hidden rows are added to the current cell. When the first row has a
				// title, the initial empty cell is flushed as a padded blank row.
				for (SummaryRow row : summaryRows) {
					if (row.isHideQuestionHeader() == false) {
						pdfMainTableAddRow(mainTable, mainTableCell);
						mainTableCell = pdfGetMainTableCell();						
					}
					pdfAddRowTable(mainTableCell, row);
				}
				
				// Flushes the last cell, which the loop leaves pending.
				pdfMainTableAddRow(mainTable, mainTableCell);

				pdf.add(mainTable);
				// Closing the document finishes the last page, which runs onEndPage, and writes
				// the PDF to the stream.
				pdf.close();
			} catch (Exception e)	{
				Logger.e(e);
				rFile = null;
			} finally {
				IOUtils.closeQuietly(fos);
			}

            return rFile;            
		}


		/**
		 * Returns the shared Vector itself, so changes made through it affect later renderings.
		 */
		public Vector<SummaryRow> getSummaryRows() {
			return summaryRows;
		}

	}
	
	
	
	
	
	
	
	
	/**
	 * Holds one summary entry: val1 shows first, an optional val2 shows on a second line, and an
	 * optional record enables the summary text and the detail link.
	 */
	public static class SummaryRowValue implements Serializable {

		private static final long serialVersionUID = -6225990170729556486L;

		private String val1;
		private String val2;
		private TabGenDef tgDef;
		private TabGen tg;


		private SummaryRowValue(String val1, String val2, TabGenDef tgDef, TabGen tg) {
			this.val1 = val1;
			this.val2 = val2;
			this.tgDef = tgDef;
			this.tg = tg;
		}

		public String getVal1() {
			return val1;
		}

		public String getVal2() {
			return val2;
		}

		public TabGenDef getTgDef() {
			return tgDef;
		}

		public TabGen getTg() {
			return tg;
		}
	}
	
	
	
	
	/**
	 * Holds all entries of one question plus a flag that hides its title; built only through
	 * SummaryRowGenerator.getSummaryRow.
	 */
	public static class SummaryRow implements Serializable {

		private static final long serialVersionUID = -4325990170729554816L;
		
		// domanda corrente
		private Question q;
		private String tag = "";
		private boolean hideQuestionHeader;
		// vettore che contiene i dati da aggiungere alla riga della summary table
		private Vector<SummaryRowValue> vOfSummaryRowValue;


		/**
		 *  nel costruttore viene assegnato il vettore dei valori SummaryRowValue della riga
		 */
		private SummaryRow(Question q, boolean hideQuestionHeader, Vector vOfSummaryRowValue) {
			this.q = q;
			this.hideQuestionHeader = hideQuestionHeader;
			this.vOfSummaryRowValue = vOfSummaryRowValue;
		}
		
		public Question getQ() {
			return q;
		}

		/**
		 * Gives one string per entry, with val1 (or the non-empty TabGen summary text) and val2
		 * separated by a newline, leaving out empty values. For example "Mario" and "note" give
		 * "Mario\nnote". An entry with only val2 becomes a single line, which the PDF then lays
		 * out as val1.
		 */
		public Vector<String> getSummaryRawDataStringList() {
			
			Vector<String> vector = new Vector<String>();

			for (SummaryRowValue srv: vOfSummaryRowValue) {

				StringBuffer stringBuff = new StringBuffer();
				String newTabGenField = getValTabGen(q, srv.getTg());

				if (srv.getVal1().length() > 0) {
					String val1 = srv.getVal1();
					val1 = ((newTabGenField.length() == 0) ? val1 : newTabGenField);
					stringBuff.append(val1);
				}
				if (srv.getVal2().length() > 0) {
					String val2 = srv.getVal2();
					stringBuff.append((stringBuff.length() > 0) ? "\n" + val2 : val2);
				}

				String dataString = stringBuff.toString();
				vector.add(dataString);
			}
			
			return vector;
		}

		public Vector<SummaryRowValue> getSummaryRowValueList() {
			return vOfSummaryRowValue;
		}

		/**
		 * Concatenates the trimmed values entry by entry and stops at the first non-blank text; an
		 * empty list gives false.
		 */
		public boolean hasConten() {
			boolean rValue = false;
			StringBuffer stringBuff = new StringBuffer();
			for (SummaryRowValue srv: vOfSummaryRowValue) {
				stringBuff.append(StringUtils.trim(srv.getVal1()));
				stringBuff.append(StringUtils.trim(srv.getVal2()));
				if (stringBuff.length() > 0) {
					rValue = true;
					break;
				}
			}
			return rValue;
		}

		public boolean isHideQuestionHeader() {
			return hideQuestionHeader;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}

		@Override
		public String toString() {
			return "SummaryRow{" +
					"mCurrentQuestion=" + q +
					", tag='" + tag + '\'' +
					", vOfSummaryRowValue=" + vOfSummaryRowValue +
					'}';
		}
	}

	
	
	
	/**
	 * Accumulates entries for one question: setters fill the pending values and addRow captures
	 * them. resetSubValuesFields clears val1, val2 and tabgen but not tabgendef, so a definition
	 * set once carries over to later entries.
	 */
	public static class SummaryRowGenerator  {
		
		// valori che formeranno un unico SummaryRow:
		// ogni SummaryRowValue contiene i dati per 1 riga.
		private Vector<SummaryRowValue> vOfSummaryRowValue;
		private TabGenDef tabgendef;
		private TabGen tabgen;
		// domanda corrente
		private Question q;		
		private boolean hideQuestionHeader;
		private String val1;
		private String val2;			

		
		private SummaryRowGenerator(Question q, boolean hideQuestionHeader) {			
			this.q = q;
			this.hideQuestionHeader = hideQuestionHeader;
			vOfSummaryRowValue = new Vector<SummaryRowValue>();
			resetSubValuesFields();
		}
		
		private void resetSubValuesFields() {
			val1 = "";
			val2 = "";
			tabgen = null;
		}
		
		public void setVal1(String val1) {
			this.val1 = val1;
		}
		
		public void setVal2(String val2) {
			this.val2 = val2;
		}
		
		public void setValTable(TabGenDef tabgendef, TabGen tabgen) {			
			this.tabgendef = tabgendef;
			this.tabgen = tabgen;
		}
		
		public void addRow() {
			// Captures the pending values into an entry and then clears them, so each addRow
			// starts fresh apart from tabgendef.
			SummaryRowValue srv = new SummaryRowValue(val1, val2, tabgendef, tabgen);
			vOfSummaryRowValue.add(srv);
			resetSubValuesFields();
		}
		
		public SummaryRow getSummaryRow() {
			// The new row holds the generator's own Vector, so entries added by later addRow calls
			// also appear in it.
			return new SummaryRow(q, hideQuestionHeader, vOfSummaryRowValue);
		}

	}

}
