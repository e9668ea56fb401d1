package com.belsaro.mdc.android.advancedfeatures.pdf;

import com.belsaro.mdc.android.log.Logger;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * PDF helpers on iText 5.
 */
public class PdfUtil {

	private PdfUtil() {
		// Static methods only
	}

	/**
	 * Compresses a PDF file in place: page contents recompressed at the best level, unused
	 * objects dropped, full compression (object and cross-reference streams, PDF 1.5).
	 * The file is replaced only when the result is smaller. Files carrying digital signatures are
	 * left alone, since rewriting them would break the signatures; so are files that cannot be
	 * read (for example encrypted ones).
	 * Never throws: errors are logged.
	 * @param filePath the PDF file
	 * @return true if the file was replaced by a smaller one
	 */
	public static boolean optimize(String filePath) {

		File file = new File(filePath);
		if (!file.isFile()) {
			Logger.d("PdfUtil.optimize file not found: " + filePath);
			return false;
		}

		File tmpFile = null;
		PdfReader reader = null;
		PdfStamper stamper = null;
		FileOutputStream fos = null;
		boolean replaced = false;

		try {
			reader = new PdfReader(file.getAbsolutePath());

			// Signed files must not be rewritten
			List<String> signatures = reader.getAcroFields().getSignatureNames();
			if (signatures != null && !signatures.isEmpty()) {
				Logger.d("PdfUtil.optimize signed file left as it is: " + filePath);
				return false;
			}

			// Recompress the page contents
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				reader.setPageContent(i, reader.getPageContent(i), PdfStream.BEST_COMPRESSION);
			}
			reader.removeUnusedObjects();

			tmpFile = File.createTempFile("pdfutil", ".tmp", file.getAbsoluteFile().getParentFile());
			fos = new FileOutputStream(tmpFile);
			stamper = new PdfStamper(reader, fos, PdfWriter.VERSION_1_5);
			stamper.getWriter().setCompressionLevel(PdfStream.BEST_COMPRESSION);
			stamper.setFullCompression();
			stamper.close();
			stamper = null;
			fos.close();
			fos = null;
			reader.close();
			reader = null;

			long before = file.length();
			long after = tmpFile.length();
			if (after > 0 && after < before) {
				// Renaming over the file replaces it in one step (same folder)
				if (!tmpFile.renameTo(file)) {
					FileUtils.copyFile(tmpFile, file);
				}
				replaced = true;
				Logger.d("PdfUtil.optimize " + filePath + ": " + before + " -> " + after + " bytes");
			} else {
				Logger.d("PdfUtil.optimize " + filePath + ": no gain (" + before + " -> " + after + " bytes), file left as it is");
			}
		} catch (Exception e) {
			Logger.e(e);
		} finally {
			if (stamper != null) {
				try { stamper.close(); } catch (Exception e) { }
			}
			if (fos != null) {
				try { fos.close(); } catch (Exception e) { }
			}
			if (reader != null) {
				try { reader.close(); } catch (Exception e) { }
			}
			if (tmpFile != null) {
				FileUtils.deleteQuietly(tmpFile);
			}
		}
		return replaced;
	}
}
