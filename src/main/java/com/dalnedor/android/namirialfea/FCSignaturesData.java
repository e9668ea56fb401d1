package com.dalnedor.android.namirialfea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * ONLY FOR INTERNAL USE!.<br>
 * This class can be used to get all data signatures of a signed document.
 *
 * @hide
 */
public class FCSignaturesData
{
	/** Internal reference to the signature callback instance. */
	protected FCCallback mCallBack;

	/** Document to be opened. */
	private byte[] fileBytes;

	/** Password of the document. */
	private String password;

	/** List of all signatures data fields in the document. */
	public ArrayList<FCSignatureData> signaturesData;


	/**
	 * Cunstructor ONLY FOR INTERNAL USE!.
	 *
	 * @param pdfDocFile PDF document.
	 * @param password Password of the document if the document is encrypted.
	 * @param callback Callback.
	 */
	public FCSignaturesData(File pdfDocFile, String password, FCCallback callback) throws IOException {
		// The list is filled while the constructor runs. getSignaturesDataFromBytes is handed this
		// instance so it can report each signature through addSignatureData.
		signaturesData = new ArrayList<FCSignatureData>();

		// Read the file:
		fileBytes = CertificateUtils.readBytes(pdfDocFile);
		// readBytes can throw IOException before the callback is registered, so a read failure
		// never reaches the callback.
		this.password = password;
		this.mCallBack = callback;

		//get signatures
		signaturesData.clear();
		// The callback is set on FCAndroid itself, not per instance. It is set again right before
		// each extraction so errors go to this caller.
		FCAndroid.setCallBack(mCallBack);
		FCAndroid.getSignaturesDataFromBytes(fileBytes, this.password, this);
	}

	/**
	 * Cunstructor ONLY FOR INTERNAL USE!.
	 *
	 * @param pdfDocBytes PDF document bytes.
	 * @param password Password of the document if the document is encrypted.
	 * @param callback Callback.
	 */
	public FCSignaturesData(byte[] pdfDocBytes, String password, FCCallback callback) {
		signaturesData = new ArrayList<FCSignatureData>();

		// Read the file:
		fileBytes = pdfDocBytes;
		this.password = password;
		this.mCallBack = callback;

		//get signatures
		signaturesData.clear();
		FCAndroid.setCallBack(mCallBack);
		FCAndroid.getSignaturesDataFromBytes(fileBytes, this.password, this);
	}

	/**
	 * Adds the data of one signature, ONLY FOR INTERNAL USE!.
	 *
	 * @param valid True if the signature is valid.
	 * @param name Name of the signature field.
	 * @param hashAlgorithm The specified hash algorithm.
	 * @param coverWholeDocument True if the signature covers the whole document.
	 * @param date Date when the signing has been done.
	 * @param certNotBefore Date from which the signature is valid.
	 * @param certNotAfter Date within which the signature is valid.
	 * @param certAlgorithm The algorithm used to create the signature.
	 * @param certRootState Location of origin of the certificate root authority.
	 * @param certRootOrganization Organization of origin of the certificate root authority.
	 * @param certRootOrganizationUnity Organization unity of origin of the certificate root authority.
	 * @param certRootAuthority Certificate root authority.
	 * @param certUserState Location of origin of the certificate user.
	 * @param certUserOrganization Organization of origin of the certificate user.
	 * @param certUserName Name of the certificate owner (signer).
	 * @param certUserSerialNumber Serial number of the certificate.
	 * @param location Location of signature creation.
	 * @param reason Reason of signature creation.
	 * @param contactInfo Contact info.
	 * @param page Page of the signature.
	 */
	public void addSignatureData(boolean valid, String name, String hashAlgorithm, boolean coverWholeDocument,
								 String date, String certNotBefore, String certNotAfter, String certAlgorithm,
								 String certRootState, String certRootOrganization, String certRootOrganizationUnity, String certRootAuthority,
								 String certUserState, String certUserOrganization, String certUserName, String certUserSerialNumber,
								 String location, String reason, String contactInfo, int page)
	{
		FCSignatureData data = new FCSignatureData(valid, name, hashAlgorithm, coverWholeDocument,
								CertificateUtils.parseDate(date), CertificateUtils.parseDate(certNotBefore), CertificateUtils.parseDate(certNotAfter), certAlgorithm,
								certRootState, certRootOrganization, certRootOrganizationUnity, certRootAuthority,
								certUserState, certUserOrganization, certUserName, certUserSerialNumber,
								location, reason, contactInfo, page);
		// Entries keep the order in which addSignatureData is called. The three date strings are
		// turned into Date values by CertificateUtils.parseDate.
		signaturesData.add(data);
	}
}
