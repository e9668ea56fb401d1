package com.dalnedor.android.namirialfea;

import java.util.Date;

/**
 * Plain holder for one signature read from a signed PDF. Every field is public and mutable, and
 * nothing is checked or converted on the way in.
 */
public class FCSignatureData
{
	/** True if the signature is valid. */
	public boolean valid;

	/** Name of the signature field. */
	public String name;

	/** The specified hash algorithm. */
	public String hashAlgorithm;

	/** True if the signature covers the whole document. */
	public boolean coverWholeDocument;


	// Signature data:

	/** Date when the signing has been done. */
	public Date date;

	/** Date from which the signature is valid. */
	public Date certNotBefore;

	/** Date within which the signature is valid. */
	public Date certNotAfter;

	/** The algorithm used to create the signature. */
	public String certAlgorithm;

	/** Location of origin of the certificate root authority. */
	public String certRootState;

	/** Organization of origin of the certificate root authority. */
	public String certRootOrganization;

	/** Organization unity of origin of the certificate root authority. */
	public String certRootOrganizationUnity;

	/** Certificate root authority. */
	public String certRootAuthority;

	/** Location of origin of the certificate user. */
	public String certUserState;

	/** Organization of origin of the certificate user. */
	public String certUserOrganization;

	/** Name of the certificate owner (signer). */
	public String certUserName;

	/** Serial number of the certificate. */
	public String certUserSerialNumber;


	// Other signature data:

	/** Location of signature creation. */
	public String location;

	/** Reason of signature creation. */
	public String reason;

	/** Contact info. */
	public String contactInfo;

	/** Page of the signature. */
	public int page;


	/**
	 * The Date arguments are stored as given, so changing one of those Date objects later also
	 * changes this record. The three dates are whatever CertificateUtils.parseDate produced for
	 * the source strings.
	 */
	public FCSignatureData(boolean valid, String name, String hashAlgorithm, boolean coverWholeDocument,
						   Date date, Date certNotBefore, Date certNotAfter, String certAlgorithm,
						   String certRootState, String certRootOrganization, String certRootOrganizationUnity, String certRootAuthority,
						   String certUserState, String certUserOrganization, String certUserName, String certUserSerialNumber,
						   String location, String reason, String contactInfo, int page)
	{
		this.valid = valid;

		this.name = name;
		this.hashAlgorithm = hashAlgorithm;
		this.coverWholeDocument = coverWholeDocument;

		this.date = date;
		this.certNotBefore = certNotBefore;
		this.certNotAfter = certNotAfter;
		this.certAlgorithm = certAlgorithm;

		this.certRootState = certRootState;
		this.certRootOrganization = certRootOrganization;
		this.certRootOrganizationUnity = certRootOrganizationUnity;
		this.certRootAuthority = certRootAuthority;

		this.certUserState = certUserState;
		this.certUserOrganization = certUserOrganization;
		this.certUserName = certUserName;
		this.certUserSerialNumber = certUserSerialNumber;

		this.location = location;
		this.reason = reason;
		this.contactInfo = contactInfo;

		this.page = page;
	}
}
