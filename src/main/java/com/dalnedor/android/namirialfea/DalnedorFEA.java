package com.dalnedor.android.namirialfea;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dalnedor.android.namirialfea.DalnedorFEAData.SignatureFieldEmpty;
import com.dalnedor.android.namirialfea.DalnedorFEAData.SignatureFieldSigned;
import com.dalnedor.android.namirialfea.exceptions.FCException;
import com.dalnedor.android.namirialfea.license.LicenseData;
import com.dalnedor.android.namirialfea.license.multilicense.License;
import com.dalnedor.android.namirialfea.license.multilicense.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Class to be used to read and sign PDF signature fields.
 */
public class DalnedorFEA implements FCCallback
{
	private OnDalnedorFEAErrorListener errorListener;

	private float margin = 20f;
	private String pdfPath;
	private String password;
	private File pdfFile;

	/**
	 * Log messages from the signing engine are discarded.
	 */
	@Override
	public void log(String s){}

	@Override
	public boolean error(String s, int err)
	{
		// Codes 101 to 105 map to their enum constants and every other code maps to
		// ERROR_UNEXPECTED. The listener is optional, but the error is always logged.
		if(DalnedorFEA.this.errorListener != null){
			DalnedorFEAError error;
			switch(err){
				case 101:
					error = DalnedorFEAError.ERROR_CRYPTED_DOCUMENT;
					break;
				case 102:
					error = DalnedorFEAError.ERROR_ENCRYPT_ERROR_FMT;
					break;
				case 103:
					error = DalnedorFEAError.ERROR_SIGNING_CERTIFICATE_INVALID;
					break;
				case 104:
					error = DalnedorFEAError.ERROR_CERTIFICATE_ISSUER_UNKNOWN;
					break;
				case 105:
					error = DalnedorFEAError.ERROR_BIOMETRICDATA_ENCRYPT_ERROR;
					break;
				default:
					error = DalnedorFEAError.ERROR_UNEXPECTED;
			}
			this.errorListener.onError(error, s);
		}
		Log.e("DalnedorFEA", "err = "+err+"; msg: "+s);
		// Always returns false.
		return false;
	}

	/** Error codes reported by the library */
	public enum DalnedorFEAError
	{
		/**
		 * These values match the codes handled in error(), so a new code needs both a constant
		 * here and a case there.
		 */
		ERROR_UNEXPECTED(100),
		ERROR_CRYPTED_DOCUMENT(101),
		ERROR_ENCRYPT_ERROR_FMT(102),
		ERROR_SIGNING_CERTIFICATE_INVALID(103),
		ERROR_CERTIFICATE_ISSUER_UNKNOWN(104),
		ERROR_BIOMETRICDATA_ENCRYPT_ERROR(105);

		public final int getValue(){
			return value;
		}

		private final int value;

		DalnedorFEAError(int value){
			this.value = value;
		}
	}

	/** Listener interface represent a listener to detect library errors */
	public interface OnDalnedorFEAErrorListener{
		void onError(DalnedorFEAError error, String message);
	}

	/**
	 * Constructor
	 *
	 * @param pdfPath Path used to open a PDF file
	 * @param password password used to open a PDF file
	 */
	public DalnedorFEA(String pdfPath, String password){
		this.pdfPath = pdfPath; 
		this.password = password; 
		this.pdfFile = new File(this.pdfPath);
	}

	/**
	 * Constructor
	 */
	public DalnedorFEA(){
		// With this constructor pdfFile stays null, so setPDF must be called before any read or
		// sign method.
		this.pdfPath = ""; 
		this.password = ""; 
		this.pdfFile = null; 
	}


	/**
	 * Method to set / change the PDF file to open
	 *
	 * @param pdfPath Path used to open a PDF file
	 * @param password password used to open a PDF file
	 */
	public void setPDF(String pdfPath, String password){
		this.pdfPath = pdfPath;
		this.password = password;
		this.pdfFile = new File(this.pdfPath);
	}

	/**
	 * Method to set a listener to detect errors catched by the library
	 *
	 * @param listener DalnedorFEA.OnDalnedorFEAErrorListener
	 */
	public void setOnDalnedorFEAErrorListener(OnDalnedorFEAErrorListener listener){
		this.errorListener = listener;
	}

	/**
	 * Method to add 'a company logo' to an existing PDF page
	 *
	 * @param ctx Activity context
	 * @param signerName signerName
	 * @param reason signature reason
	 * @param location signature location
	 *
	 * @return True if the signature succeeded.
	 */
	public boolean addLogo(Context ctx, String signerName, String reason, String location){

		// FCAndroid.setEnvironment runs at the start of every operation that reaches the signing
		// engine.
		FCAndroid.setEnvironment();

		byte[] keystore;
		byte[] keystoreInter;
		// In multi-license mode, selectLicense throws IllegalStateException when licenses exist
		// but none is selected. Otherwise the single license supplies both keystores.
		if (LicenseManager.getInstance().isMultiLicense()) {
			License license = selectLicense(ctx);
			keystore = license.getCertificateBrand(ctx);
			keystoreInter = license.getCertificate(ctx);
		} else {
			LicenseData licenseData = com.dalnedor.android.namirialfea.license.License.getInstance(ctx).getLicenseData();
			keystore = licenseData.getCertificateBrand(ctx);
			keystoreInter = licenseData.getCertificate(ctx);
		}


		FCUtils.Device device;
		if(FCUtils.isDeviceSupported())
			device = FCUtils.getDevice();
		else
			device = FCUtils.getGenericDevice(ctx);
		PdfSigner instance = new PdfSigner(device);
		instance.setCallback(this);

		instance.setSignerInfo(signerName, reason, location);

		// Set the certificate:
		instance.certificate = new CertificateUtils(keystore, "");

		instance.setSigningCertificate(new CertificateUtils(keystoreInter, "@DEFAULT"));

		// prepareDevice must run before addPoint. The 25 x 25 size matches the 25 x 25 signature
		// area set below.
		instance.prepareDevice(25, 25);

		float xOffset = 0;
		// A single point is added so the signer's point list is not null. The signature is then
		// made invisible.
		instance.addPoint(100f, 12.5f, xOffset, 0);

		//set invisible signature
		instance.setEnabled(false);
		//set large signature field
		instance.setSignatureArea(20f, 20f, 25f, 25f, 1, "digital_logo");
		//set border color of signature
		instance.setOrigin(Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK));
		try {
			// FCException is reported as false; other runtime exceptions propagate to the caller.
			return instance.sign(pdfPath, password);
		} catch (FCException e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Method to sign an existing Signature Field in a PDF
	 *
	 * @param ctx Activity context
	 * @param fieldName Name of the SignatureField
	 * @param visibleSig Visible or invisible signature
	 * @param signature SignatureData
	 *
	 * @return True if the signature succeeded.
	 */
	public boolean signField(Context ctx, String fieldName,
							 boolean visibleSig, DalnedorFEAData.SignatureData signature){

		FCAndroid.setEnvironment();
		byte[] keystore;
		byte[] keystoreInter;
		if (LicenseManager.getInstance().isMultiLicense()) {
			License license = selectLicense(ctx);
			keystore = license.getCertificateBrand(ctx);
			keystoreInter = license.getCertificate(ctx);
		} else {
			LicenseData licenseData = com.dalnedor.android.namirialfea.license.License.getInstance(ctx).getLicenseData();
			keystore = licenseData.getCertificateBrand(ctx);
			keystoreInter = licenseData.getCertificate(ctx);
		}

		int width = signature.width;
		int height = signature.height;

		// Get the points array:
		ArrayList<DalnedorFEAData.InkPoint> points = signature.points;

		PdfSigner instance = new PdfSigner(signature.device);
		instance.setCallback(this);

		instance.setSignerInfo(signature.name, signature.reason, signature.location);

		// Set the certificate:
		instance.certificate = new CertificateUtils(keystore, "");

		instance.setSigningCertificate(new CertificateUtils(keystoreInter, "@DEFAULT"));

		// The device is prepared before any point is added, as prepareDevice requires.
		// signature.points must not be null for the loop below.
		instance.prepareDevice(width, height);

		// Add all points to the signer:
		for (DalnedorFEAData.InkPoint point : points)
		{
			instance.addPoint(point.x, point.y, point.pressure, point.time);
		}

		instance.setEnabled(visibleSig);

		instance.setSignatureField(fieldName);

		// Set border color of signature:
		int penColor = signature.color;
		instance.setOrigin(Color.red(penColor), Color.green(penColor), Color.blue(penColor));
		try {
			return instance.sign(pdfPath, password);
		} catch (FCException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Method to sign an Area in a PDF
	 *
	 * @param ctx Activity context
	 * @param name Name of the area
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param width width
	 * @param height height
	 * @param page page number
	 * @param visibleSig Visibile o invisibile
	 * @param signature SignatureData
	 *
	 * @return True if the signature succeeded.
	 */
	public boolean signArea(@NonNull Context ctx, String name, float x, float y,
							float width, float height, int page, boolean visibleSig,
							DalnedorFEAData.SignatureData signature){
		boolean result;
		// A null area name becomes an empty string before it reaches setSignatureArea.
		if (name == null) name = "";

		FCAndroid.setEnvironment();

		byte[] keystore;
		byte[] keystoreInter;
		if (LicenseManager.getInstance().isMultiLicense()) {
			License license = selectLicense(ctx);
			keystore = license.getCertificateBrand(ctx);
			keystoreInter = license.getCertificate(ctx);
		} else {
			LicenseData licenseData = com.dalnedor.android.namirialfea.license.License.getInstance(ctx).getLicenseData();
			keystore = licenseData.getCertificateBrand(ctx);
			keystoreInter = licenseData.getCertificate(ctx);
		}

		// Get the dimensions:
		int sigWidth = signature.width;
		int sigHeight = signature.height;

		// Get the points array:
		ArrayList<DalnedorFEAData.InkPoint> points = signature.points;

		// Get the pen color:
		int penColor = signature.color;

		PdfSigner instance = new PdfSigner(signature.device);
		instance.setCallback(this);

		instance.setSignerInfo(signature.name, signature.reason, signature.location);

		// Set the certificate:
		instance.certificate = new CertificateUtils(keystore, "");

		instance.setSigningCertificate(new CertificateUtils(keystoreInter, "@DEFAULT"));

		instance.prepareDevice(sigWidth, sigHeight);

		// Copy all points in the old points array:
		for (DalnedorFEAData.InkPoint point : points)
		{
			// Adjust the point:
			float ptx = point.x;
			float pty = point.y;
			long time = point.time;
			float pressure = point.pressure;

			// Add the adjusted point to the new points list:
			instance.addPoint(ptx, pty, pressure, time);
		}

		instance.setEnabled(visibleSig);

		instance.setSignatureArea(x, y, width, height, page, name);

		// Set border color of signature:
		instance.setOrigin(Color.red(penColor), Color.green(penColor), Color.blue(penColor));
		try {
			result = instance.sign(pdfPath, password);
		} catch (FCException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Method to sign an Area in a PDF with cropping option
	 *
	 * @param ctx Activity context
	 * @param areaName Name of the area
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param width width
	 * @param height height
	 * @param page page number
	 * @param isVisible Visibile o invisibile
	 * @param signature SignatureData
	 *
	 * @return True if the signature succeeded.
	 */
	public boolean signAreaCrop(Context ctx, String areaName,
								float x, float y, float width, float height,
								int page, boolean isVisible, DalnedorFEAData.SignatureData signature){
		// New signature data holding the cropped signature:
		DalnedorFEAData.SignatureData croppedSignature = new DalnedorFEAData.SignatureData();

		float offsetX = 0;
		float offsetY = 0;
		float cropWidth = 0;
		float cropHeight = 0;


		// Initialize maxs and mins:
		float maxX = 0;
		float maxY = 0;
		float minX = signature.width;
		float minY = signature.height;


		// Search in the points list:
		synchronized (signature.points){
			for (DalnedorFEAData.InkPoint iterator : signature.points) {

				// Only points with positive pressure define the bounding box, so pen-up moves do
				// not widen the crop. The box starts inverted (max 0, min at the pad size), so the
				// first pressed point sets it.
				if (iterator.pressure > 0) {
					// Adjust limits:
					maxX = Math.max(maxX, iterator.x);
					minX = Math.min(minX, iterator.x);
					maxY = Math.max(maxY, iterator.y);
					minY = Math.min(minY, iterator.y);
				}
			}
		}

		// Add some margin to the rectangle:
		maxY += margin;
		minY -= margin;
		maxX += margin;
		// The box grows by margin (20) on each side. Pressed x from 100 to 300 gives minX 80, maxX
		// 320, cropWidth 240 and offsetX 80.
		minX -= margin;

		// Set the offset:
		offsetY = minY;
		offsetX = minX;

		// Set the crop size:
		cropWidth = (maxX - minX);
		cropHeight = (maxY - minY);

		// Get width and height:
		int width1 = (int)cropWidth;
		// The crop size is truncated to whole pad units for the new SignatureData.
		int height1 = (int)cropHeight;

		// Instantiate an effective points list:
		ArrayList<DalnedorFEAData.InkPoint> effectivePoints = new ArrayList<DalnedorFEAData.InkPoint>();

		// Get the points into the effective points array:
		synchronized (signature.points)
		{
			// Copy all points in the old points array:
			for (DalnedorFEAData.InkPoint point : signature.points) {
				// Adjust the point:
				float ptx = point.x - offsetX;
				float pty = point.y - offsetY;
				long time = point.time;
				float pressure = point.pressure;

				// Check coordinates:
				if (ptx >= 0 && pty >= 0)
				{
					// Add the adjusted point to the new points list:
					effectivePoints.add(new DalnedorFEAData.InkPoint(ptx, pty, time, pressure));
				}
			}
		}

		// This is pad units per area unit, computed in float because width is a float. A 500 wide
		// pad in a 250 wide area gives 2.
		float scaleFactorX = (signature.width / width);
		float scaleFactorY = (signature.height / height);

		// Set the new signature size to the cropped SignatureData:
		croppedSignature.width = width1;
		croppedSignature.height = height1;

		// Copy the signer data and pen color:
		croppedSignature.name = signature.name;
		croppedSignature.location = signature.location;
		croppedSignature.reason = signature.reason;
		croppedSignature.color = signature.color;

		// Set the new signature points to the cropped SignatureData:
		croppedSignature.points = effectivePoints;
		croppedSignature.device = signature.device;

		// The crop offset is mapped into area units. With offsetX 80 and scale 2, the new area
		// starts 40 to the right of x.
		float newX = x + (offsetX) / scaleFactorX;
		// The scaled maxY is subtracted from the area's top edge y + height. With y 100, height
		// 200, maxY 320 and scale 2, newY is 140.
		float newY = y + height - maxY / scaleFactorY;
		float newWidth = cropWidth / scaleFactorX;
		float newHeight = cropHeight / scaleFactorY;
		return signArea(ctx, areaName, newX, newY, newWidth, newHeight, page, isVisible, croppedSignature);
	}


	/**
	 * Method to a list of existing signature fields in a PDF
	 * that are empty (they are not yet signed)
	 *
	 * @return ArrayList<SignatureFieldEmpty>.
	 */
	@Deprecated
	public ArrayList<SignatureFieldEmpty> getEmptySignatureFieldsEmpty(){
		return getSignatureFieldsEmpty();
	}

	/**
	 * Method to a list of existing signature fields in a PDF
	 * that are empty (they are not yet signed)
	 *
	 * @return ArrayList<SignatureFieldEmpty>.
	 */
	public ArrayList<SignatureFieldEmpty> getSignatureFieldsEmpty(){

		FCAndroid.setEnvironment();

		FCSignaturesEmptyField data = new FCSignaturesEmptyField(pdfFile, password, this);
		ArrayList<FCSignatureEmptyField> signaturesEmptyFields = data.emptyFields;

		ArrayList<SignatureFieldEmpty> emptyFields = null;
		if (signaturesEmptyFields != null)
		{
			emptyFields = new ArrayList<SignatureFieldEmpty>();
			for (FCSignatureEmptyField signaturesEmptyField : signaturesEmptyFields)
			{
				SignatureFieldEmpty obj = new SignatureFieldEmpty();
				obj.name = signaturesEmptyField.name;
				obj.description = signaturesEmptyField.description;
				obj.required = signaturesEmptyField.required;
				obj.width = signaturesEmptyField.width;
				obj.height = signaturesEmptyField.height;
				obj.page = signaturesEmptyField.page;
				obj.x = signaturesEmptyField.x;
				obj.y = signaturesEmptyField.y;
				emptyFields.add(obj);

				// A negative width or height is flipped to positive and x or y moves to the other
				// corner, so x 300 with width -100 becomes x 200 with width 100. The object is
				// already in the list, so the change shows there.
				if(obj.width < 0){
					obj.width *= -1;
					obj.x -= obj.width;
				}
				if(obj.height < 0){
					obj.height *= -1;
					obj.y -= obj.height;
				}
			}
		}
		// Sorting uses SignatureFieldEmpty's own ordering. The result is null when the extractor
		// gave no list.
		if(emptyFields != null && emptyFields.size() > 0)
			Collections.sort(emptyFields);
		return emptyFields;
	}

	/**
	 * Method to a list of existing signature fields in a PDF
	 * that are already signed
	 *
	 * @return ArrayList<SignatureFieldSigned>.
	 */
	public ArrayList<SignatureFieldSigned> getSignatureFieldsSigned() throws IOException {

		FCAndroid.setEnvironment();

		// Each call reads and parses the whole PDF again.
		FCSignaturesData data = new FCSignaturesData(pdfFile, password, this);
		ArrayList<FCSignatureData> signaturesDataFields = data.signaturesData;
		ArrayList<SignatureFieldSigned> signaturesSignedFields = null;
		if (signaturesDataFields != null)
		{
			signaturesSignedFields = new ArrayList<SignatureFieldSigned>();
			for (FCSignatureData signaturesDataField : signaturesDataFields)
			{
				SignatureFieldSigned obj = new SignatureFieldSigned();
				obj.valid = signaturesDataField.valid;
				obj.name = signaturesDataField.name;
				obj.hashAlgorithm = signaturesDataField.hashAlgorithm;
				obj.coverWholeDocument = signaturesDataField.coverWholeDocument;
				obj.date = signaturesDataField.date;
				obj.certNotBefore = signaturesDataField.certNotBefore;
				obj.certNotAfter = signaturesDataField.certNotAfter;
				obj.certAlgorithm = signaturesDataField.certAlgorithm;
				obj.certRootState = signaturesDataField.certRootState;
				obj.certRootOrganization = signaturesDataField.certRootOrganization;
				obj.certRootOrganizationUnity = signaturesDataField.certRootOrganizationUnity;
				obj.certRootAuthority = signaturesDataField.certRootAuthority;
				obj.certUserState = signaturesDataField.certUserState;
				obj.certUserOrganization = signaturesDataField.certUserOrganization;
				obj.certUserName = signaturesDataField.certUserName;
				obj.certUserSerialNumber = signaturesDataField.certUserSerialNumber;
				obj.location = signaturesDataField.location;
				obj.reason = signaturesDataField.reason;
				obj.contactInfo = signaturesDataField.contactInfo;
				obj.page = signaturesDataField.page;
				signaturesSignedFields.add(obj);
			}
		}
		return signaturesSignedFields;
	}

	/**
	 * Method to a list of existing signature fields in a PDF
	 * that are already signed
	 *
	 * @return ArrayList<String>.
	 */
	public ArrayList<String> getSignatureFieldSignedNames() throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<SignatureFieldSigned> signaturesSignedFields = getSignatureFieldsSigned();
		if (signaturesSignedFields != null)
			for (SignatureFieldSigned dataField:signaturesSignedFields)
				result.add(dataField.name);
		return result;
	}

	/**
	 * Method to a list of existing signature fields in a PDF
	 * that are empty (they are not yet signed)
	 *
	 * @return ArrayList<String>.
	 */
	public ArrayList<String> getSignatureFieldEmptyNames(){
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<SignatureFieldEmpty> emptyFields = getSignatureFieldsEmpty();
		if (emptyFields != null)
			for (SignatureFieldEmpty empField:emptyFields)
				result.add(empField.name);
		return result;
	}

	/**
	 * Method to a list of existing signature fields in a PDF
	 *
	 * @return ArrayList<String>.
	 */
	public ArrayList<String> getSignatureFieldNames() throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> fieldSignedNames = getSignatureFieldSignedNames();
		ArrayList<String> fieldEmptyNames = getSignatureFieldEmptyNames();
		// Signed names come first, then empty ones; duplicates are not removed.
		result.addAll(fieldSignedNames);
		result.addAll(fieldEmptyNames);
		return result;
	}

	/**
	 * Method to check if there are required Signature Fields still to be signed
	 *
	 * @return True if all the required Signature Fields have been signed, False otherwise.
	 */
	public boolean allRequiredSignaturesSigned(){
		ArrayList<DalnedorFEAData.SignatureFieldEmpty> sfe = getSignatureFieldsEmpty();
		// Also true when the document has no empty signature field, or when the extractor gave no
		// list (that failure goes to the error listener).
		if (sfe != null)
		for (DalnedorFEAData.SignatureFieldEmpty sef : sfe) {
			if (sef.required)
				return false;
		}
		return true;
	}

	@NonNull
	private static License selectLicense(@NonNull Context ctx) {
		LicenseManager lm = LicenseManager.getInstance();
		License selectedLic = lm.getSelectedLicense(ctx);
		// A default License is used only when neither licenses nor test licenses are installed.
		// Having some installed without a selection is an error.
		if (selectedLic == null && (lm.getLicenses(ctx).size() > 0 || lm.getTestLicenses(ctx).size() > 0)) {
			throw new IllegalStateException("DalnedorFEA Exception: No license selected");
		}

		if (selectedLic == null) {
			selectedLic = new License();
		}
		return selectedLic;
	}

}
