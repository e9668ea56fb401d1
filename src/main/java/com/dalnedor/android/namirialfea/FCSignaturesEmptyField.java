/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). The empty signature fields of a PDF, read while the
 * constructor runs; emptyFields is null when the document could not be read.
 */
package com.dalnedor.android.namirialfea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FCSignaturesEmptyField
{
	public ArrayList<FCSignatureEmptyField> emptyFields;

	public FCSignaturesEmptyField(File pdfDocFile, String password, FCCallback callback)
	{
		byte[] fileBytes;
		try
		{
			fileBytes = CertificateUtils.readBytes(pdfDocFile);
		}
		catch (IOException e)
		{
			if (callback != null)
				callback.error("Cannot read the document: " + e.getMessage(), 100);
			return;
		}
		emptyFields = new ArrayList<FCSignatureEmptyField>();
		FCAndroid.setCallBack(callback);
		if (!FCAndroid.getEmptySignatureFieldsFromBytes(fileBytes, password, this))
			emptyFields = null;
	}

	void addEmptyField(String name, String description, boolean required, float x, float y, float width,
					   float height, int page)
	{
		FCSignatureEmptyField field = new FCSignatureEmptyField();
		field.name = name;
		field.description = description;
		field.required = required;
		field.x = x;
		field.y = y;
		field.width = width;
		field.height = height;
		field.page = page;
		emptyFields.add(field);
	}
}
