/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). Collects what a graphometric PDF signature needs: signer,
 * place, points and the two certificates from the licence. Signing needs those certificates'
 * keys, which only a licence brings; without them sign() refuses (error 103). The signing
 * engine itself, the vendor's native library, is not available either, so with certificates
 * sign() refuses too.
 */
package com.dalnedor.android.namirialfea;

import com.dalnedor.android.namirialfea.exceptions.FCException;

class PdfSigner extends FCSignatureGraphometric
{
	private FCCallback callback;
	private String signerName;
	private String reason;
	private String location;
	private CertificateUtils signingCertificate;
	private String fieldName;
	private float areaX;
	private float areaY;
	private float areaWidth;
	private float areaHeight;
	private int areaPage;

	PdfSigner(FCUtils.Device device)
	{
		super(device);
	}

	void setCallback(FCCallback callback)
	{
		this.callback = callback;
	}

	void setSignerInfo(String signerName, String reason, String location)
	{
		this.signerName = signerName;
		this.reason = reason;
		this.location = location;
	}

	void setSigningCertificate(CertificateUtils signingCertificate)
	{
		this.signingCertificate = signingCertificate;
	}

	/** Signs the existing empty signature field of this name. */
	void setSignatureField(String fieldName)
	{
		this.fieldName = fieldName;
	}

	/** Signs a new field of this name at this place of the page. */
	void setSignatureArea(float x, float y, float width, float height, int page, String fieldName)
	{
		this.areaX = x;
		this.areaY = y;
		this.areaWidth = width;
		this.areaHeight = height;
		this.areaPage = page;
		this.fieldName = fieldName;
	}

	boolean sign(String pdfPath, String password) throws FCException
	{
		if (certificate == null || certificate.isEmpty()
				|| signingCertificate == null || signingCertificate.isEmpty())
			throw refuse("No signing certificate: there is no signature licence", 103);
		throw refuse("The signing engine is not available", 100);
	}

	private FCException refuse(String message, int code)
	{
		if (callback != null)
			callback.error(message, code);
		return new FCException(message);
	}
}
