/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's PDF engine, here in Java on iText). Reads a PDF's signature
 * fields: the empty ones with their place, and the signed ones with what their signature
 * dictionary says. Checking a signature and reading its certificate is the vendor's native
 * engine's work, which is not available: signed fields come back with valid false and no
 * certificate data but the signer's name the dictionary gives. Errors go to the callback: 101 for a document the password does not open,
 * 100 for any other.
 */
package com.dalnedor.android.namirialfea;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class FCAndroid
{
	private static FCCallback callback;

	private FCAndroid()
	{
	}

	/** Nothing to prepare for the Java reader. */
	public static void setEnvironment()
	{
	}

	public static void setCallBack(FCCallback callBack)
	{
		callback = callBack;
	}

	static boolean getEmptySignatureFieldsFromBytes(byte[] pdf, String password, FCSignaturesEmptyField out)
	{
		PdfReader reader = null;
		try
		{
			reader = open(pdf, password);
			AcroFields fields = reader.getAcroFields();
			for (String name : fields.getBlankSignatureNames())
			{
				List<AcroFields.FieldPosition> positions = fields.getFieldPositions(name);
				if (positions == null || positions.isEmpty())
					continue;
				AcroFields.FieldPosition position = positions.get(0);
				Rectangle r = position.position;
				PdfDictionary field = fields.getFieldItem(name).getMerged(0);
				PdfNumber flags = field.getAsNumber(PdfName.FF);
				boolean required = flags != null && (flags.intValue() & PdfFormField.FF_REQUIRED) != 0;
				String description = string(field, PdfName.TU);
				out.addEmptyField(name, description != null ? description : "", required,
						r.getLeft(), r.getBottom(), r.getWidth(), r.getHeight(), position.page);
			}
			return true;
		}
		catch (Exception e)
		{
			report(e);
			return false;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	public static boolean getSignaturesDataFromBytes(byte[] pdf, String password, FCSignaturesData out)
	{
		PdfReader reader = null;
		try
		{
			reader = open(pdf, password);
			AcroFields fields = reader.getAcroFields();
			for (String name : fields.getSignatureNames())
			{
				PdfDictionary signature = fields.getSignatureDictionary(name);
				List<AcroFields.FieldPosition> positions = fields.getFieldPositions(name);
				int page = positions != null && !positions.isEmpty() ? positions.get(0).page : 0;
				out.addSignatureData(false, name, null, fields.signatureCoversWholeDocument(name),
						string(signature, PdfName.M), null, null, null,
						null, null, null, null,
						null, null, string(signature, PdfName.NAME), null,
						string(signature, PdfName.LOCATION), string(signature, PdfName.REASON),
						string(signature, PdfName.CONTACTINFO), page);
			}
			return true;
		}
		catch (Exception e)
		{
			report(e);
			return false;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	private static PdfReader open(byte[] pdf, String password) throws java.io.IOException
	{
		byte[] owner = password != null && !password.isEmpty() ? password.getBytes(StandardCharsets.ISO_8859_1) : null;
		return new PdfReader(pdf, owner);
	}

	private static String string(PdfDictionary dictionary, PdfName key)
	{
		if (dictionary == null)
			return null;
		PdfString value = dictionary.getAsString(key);
		return value != null ? value.toUnicodeString() : null;
	}

	private static void report(Exception e)
	{
		if (callback == null)
			return;
		if (e instanceof BadPasswordException)
			callback.error("The document is encrypted: " + e.getMessage(), 101);
		else
			callback.error("Cannot read the document: " + e, 100);
	}
}
