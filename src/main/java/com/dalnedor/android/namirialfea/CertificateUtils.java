/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). A certificate keystore for signing, as the licence hands
 * it over (null when there is no licence), and two file and date helpers.
 */
package com.dalnedor.android.namirialfea;

import com.itextpdf.text.pdf.PdfDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class CertificateUtils
{
	private final byte[] keystore;
	private final String password;

	public CertificateUtils(byte[] keystore, String password)
	{
		this.keystore = keystore;
		this.password = password;
	}

	/** True when no keystore was given: no licence. */
	boolean isEmpty()
	{
		return keystore == null || keystore.length == 0;
	}

	public static byte[] readBytes(File file) throws IOException
	{
		if (file == null)
			throw new IOException("No file");
		InputStream in = new FileInputStream(file);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0)
				out.write(chunk, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/** A PDF date ("D:YYYYMMDDHHmmSS..."), or null when there is none or it cannot be read. */
	public static Date parseDate(String pdfDate)
	{
		if (pdfDate == null || pdfDate.isEmpty())
			return null;
		try
		{
			Calendar calendar = PdfDate.decode(pdfDate);
			return calendar != null ? calendar.getTime() : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}
}
