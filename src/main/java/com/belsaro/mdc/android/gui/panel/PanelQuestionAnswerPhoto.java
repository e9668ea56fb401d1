package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Panel for a photo answer. The answer value is the absolute paths of the photos joined by "|",
 * kept in the same order as listOfPhotoFile and the thumbnails.
 */
public class PanelQuestionAnswerPhoto extends PanelQuestion implements AppParams.ParamsKeys, FrmModel.TakeOrPickPhotoCallback {

	private final static String PHOTO_SUB_FOLDER_NAME = "camera";

	private static final int REQUEST_PERMISSION_CAMERA = 253;
	private static final int CAMERA_PICK_REQUEST = 1337; 
	private static final int GALLERY_PICK_REQUEST = 33647; 

	private PhotoAction lastAction;

	// Gui components
	private LinearLayout llTopBar = null;
	private ImageButton btnEditPhoto = null;
	private ImageButton btnDeletePhoto = null;
	private LinearLayout llThumbBar = null;
	private LinearLayout llThumbContainer = null;
	private ImageView imgPhoto = null;
	private ImageButton btnTakeOrPickPhoto = null;
	private ImageButton btnAddPhoto = null;

	// Temp file for camera photo
	private File cameraTempPhotoFile = null;

	// The list of selected photos
	private Vector<File> listOfPhotoFile = null;
	private Vector<ImageView> listOfThumbImageView = null;

	public PanelQuestionAnswerPhoto(FrmMdcApp frmMdcApp, LayoutInflater layoutInflater, Question question) {
		super(frmMdcApp, layoutInflater, question);
	}

	@Override
	public PanelQuestionComponent onAddComponents() {

		boolean hasExistingPhoto = false;

		// Setup vector
		listOfPhotoFile = new Vector<File>();
		listOfThumbImageView = new Vector<ImageView>();

		// Load the photo list
		String photoFileNameList;
		// An empty answer value means no photos. A listed file that no longer exists is dropped
		// without notice, so the saved list can shrink on reload.
		if (mCurrentQuestion.getAnswer() != null && (photoFileNameList = mCurrentQuestion.getAnswer().getVal()).length() > 0) {
			StringTokenizerUtils strTokenizer = new StringTokenizerUtils(photoFileNameList, "|");
			while (strTokenizer.hasMoreElements()) {
				// Build the photo
				File photoFile = new File(strTokenizer.nextString());
				if (photoFile.exists()) {
					listOfPhotoFile.add(photoFile);
					hasExistingPhoto = true;
				}
			}
		}

		// Inflate panel layout
		LinearLayout rootLayout = (LinearLayout)  mInflater.inflate(R.layout.panel_question_photo, null);

		// Build top bar
		llTopBar = (LinearLayout) rootLayout.findViewById(R.id.llTopBar);
		// The top bar stays hidden until addPhotoGui adds the first thumbnail.
		llTopBar.setVisibility(View.GONE);
		
		// Build edit photo button
		btnEditPhoto = (ImageButton) rootLayout.findViewById(R.id.btnEditPhoto);
		btnEditPhoto.setImageResource(mCurrentQuestion.isPhotoPickFromGallery() ? R.drawable.big_ic_camera_or_pick_grey : R.drawable.big_ic_camera_grey);
		btnEditPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(PhotoAction.EDIT);
			}
		});

		// Build the delete button
		btnDeletePhoto = (ImageButton) rootLayout.findViewById(R.id.btnDeletePhoto);
		btnDeletePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete current photo
				deleteCurrentPhoto();
			}
		});

		// Build thumb bar
		llThumbBar = (LinearLayout) rootLayout.findViewById(R.id.llThumbBar);
		llThumbContainer = (LinearLayout) rootLayout.findViewById(R.id.llThumbContainer);
		llThumbContainer.removeAllViews();

		// Build add button
		btnAddPhoto = (ImageButton) rootLayout.findViewById(R.id.btnAddPhoto);
		btnAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(PhotoAction.ADD);
			}
		});

		// Build the take/pick photo button
		btnTakeOrPickPhoto = (ImageButton) rootLayout.findViewById(R.id.btnTakeOrPickPhoto);

		btnTakeOrPickPhoto.setImageResource(mCurrentQuestion.isPhotoPickFromGallery() ? R.drawable.big_ic_camera_or_pick_grey : R.drawable.big_ic_camera_grey);
		btnTakeOrPickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(PhotoAction.ADD);
			}
		});

		// Build the photo container
		imgPhoto = (ImageView) rootLayout.findViewById(R.id.imgPhoto);
		imgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Update gallery
		refreshGallery();

		// Autostart only runs when no listed file still existed on disk.
		if ((hasExistingPhoto == false) && (mCurrentQuestion.isAcquireAutostart())) {
			// If there is no photo and it is required to pick a photo as soon as
			// the panel is shown, take a new photo
			takePhoto(PhotoAction.ADD);
		}

		// Return the layout with the component
		return new PanelQuestionComponent(rootLayout, false, false);  
	}

	@Override
	public boolean setDataFromActivityResult( int requestCode, int resultCode, Intent data) {
		// Photos arrive through the onPhoto callback rather than through an activity result, so
		// this always returns true.
		return true;
	}

	@Override
	public String getCurrentAnswerValue() {
		// Return current photo file name
		StringBuffer sbPhotoFileName = new StringBuffer();
		for (File photoFile : this.listOfPhotoFile) {
			// The separator goes before every path but the first, e.g. "/a.jpg|/b.jpg", which is
			// the format onAddComponents splits on.
			if (sbPhotoFileName.length() > 0) sbPhotoFileName.append("|");
			sbPhotoFileName.append(photoFile.getAbsolutePath());
		}
		return sbPhotoFileName.toString();
	}

	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String uuidgr) {
		int npv = 0;
		Vector<AnswerExt> vAnswerExts = new Vector<AnswerExt>();
		for (File photoFile : this.listOfPhotoFile) {
			// npv numbers the photos from 1 in list order.
			vAnswerExts.addElement(new AnswerExt(mCurrentQuestion.getIdq(),
					mCurrentQuestion.getIdd(), 0, ++npv, "", photoFile.getAbsolutePath(), "", "", "", "", "", "", "", "", ""));
		}
		return vAnswerExts;
	}

	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		Vector<AppDataCollectionSummary.SummaryRow> vSummaryRows = new Vector<AppDataCollectionSummary.SummaryRow>();

		// Generate the Summary row
		AppDataCollectionSummary.SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
		// Every photo adds a row to one generator, and a single SummaryRow is returned for all of
		// them.
		for (File photoFile : this.listOfPhotoFile) {
			summaryRowGenerator.setVal1(photoFile.getAbsolutePath());
			summaryRowGenerator.addRow();
		}

		// Add the Summary row
		vSummaryRows.add(summaryRowGenerator.getSummaryRow());
		return vSummaryRows;
	}

	
	/**
	 * Rebuilds all thumbnails from listOfPhotoFile. Each addPhotoGui selects its own thumb, so the
	 * last photo ends up selected and an empty list shows the take/pick button instead.
	 */
	private void refreshGallery() {
		boolean hasPhoto = false;

		llTopBar.setVisibility(View.GONE);
		llThumbBar.setVisibility(View.GONE);
		llThumbContainer.removeAllViews();
		// Clears the selection first, so an empty list leaves no tag pointing at a removed thumb.
		imgPhoto.setTag(null);

		listOfThumbImageView.clear();

		for (File photoFile : this.listOfPhotoFile) {
			addPhotoGui(photoFile);
			hasPhoto = true;
		}

		if (hasPhoto == false) {
			btnTakeOrPickPhoto.setVisibility(View.VISIBLE);
			imgPhoto.setVisibility(View.GONE);
		} else {
			btnTakeOrPickPhoto.setVisibility(View.GONE);
			imgPhoto.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * imgPhoto's tag is the selected thumb ImageView, and that thumb's tag is its ImgThumbViewTag.
	 * With nothing selected this only refreshes the gallery.
	 */
	private void deleteCurrentPhoto() {
		// If there is an active photo delete it and remove from file/label list
		if (imgPhoto.getTag() != null) {
			// Retrieve current photo's attached photo file
			File photoFileToRemove = ((ImgThumbViewTag) ((ImageView) imgPhoto.getTag()).getTag()).getPhotoFile();

			// If the photo is taken from the device, delete it
			if (mCurrentQuestion.isPhotoPickFromGallery() == false) {
				photoFileToRemove.delete();
			}

			// Find in the Vector the corresponding photo and remove it
			int max = listOfPhotoFile.size();
			for (int i = 0; i < max; i++) {
				File photoFile = listOfPhotoFile.get(i);
				if (photoFile.getAbsolutePath().equals(photoFileToRemove.getAbsolutePath())) {
					listOfPhotoFile.remove(i);
					// Only the first path match is removed. The break also stops the loop before
					// the shrunken list makes max stale.
					break;
				}
			}
		}
		refreshGallery();
	}

	/**
	 * lastAction must be set before the camera or picker starts, because onPhoto uses it to choose
	 * between replacing and appending.
	 */
	private void takePhoto(PhotoAction photoAction) {
		lastAction = photoAction;

		// EDIT replaces the selected photo, so it is not limited by the max count. ADD is refused
		// once the list reaches getMaxPhotoCount().
		if ((photoAction != PhotoAction.EDIT) && 
				(listOfPhotoFile.size() >= mCurrentQuestion.getMaxPhotoCount())) {
			// Cannot add more photos if the max number of photo is reached
			mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgMaxPhotoCount));
		} else {
			// Take photo or pick the photo from the gallery
			if (mCurrentQuestion.isPhotoPickFromGallery() == true) {
				mFrmMdcApp.takeOrPickPhoto(this);
			}  else  {
				mFrmMdcApp.takePhoto(this);
			} 
		}
	}

	@Override
	public void onPhoto(Bitmap photo) {
		// Build the photo file
		boolean photoSuccess = true;
		// The file is always written to the app files dir under a fresh name, even when the source
		// was picked from the gallery.
		File photoFile = new File(mFrmMdcApp.getFilesDir(), getPhotoFileName(true));
		if (photo != null) {
			try {
				final int DEFAULT_WIDTH = 800;
				final int DEFAULT_HEIGHT = 600;
				int targetWidth = DEFAULT_WIDTH;
				int targetHeight = DEFAULT_HEIGHT;

				// Scale the image
				String mediaCaptureUriSpecs = AppParams.getInstance().getStringValue("mediacaptureurispecs");
				// Width and height come from the "mediacaptureurispecs" param. For
				// "height=600&width=798&format=png" the target becomes 798x600.
				if (mediaCaptureUriSpecs.length() > 0) {
					//  media_capture_uri_specs=height=600&width=798&format=png
					// Retrieve width 
					String paramString = "width=";
					// In the example, "width=" starts at 11, so start is 17, the next "&" is at
					// 20, and the substring is "798".
					int start = mediaCaptureUriSpecs.indexOf(paramString) + paramString.length();
					int end = mediaCaptureUriSpecs.indexOf("&", start);
					// With no "&" after the value, it runs to the end of the string.
					targetWidth = NumberUtils.convertStringToInteger(mediaCaptureUriSpecs.substring(start, end < 0 ? mediaCaptureUriSpecs.length() : end));
					// Retrieve height
					paramString = "height=";
					start = mediaCaptureUriSpecs.indexOf(paramString) + paramString.length();
					end = mediaCaptureUriSpecs.indexOf("&", start);
					targetHeight = NumberUtils.convertStringToInteger(mediaCaptureUriSpecs.substring(start, end < 0 ? mediaCaptureUriSpecs.length() : end));
					// If either dimension is not positive, both fall back to 800x600.
					if ((targetWidth <= 0) || (targetHeight <= 0)) {
						targetWidth = DEFAULT_WIDTH;
						targetHeight = DEFAULT_HEIGHT;
					}

				}

				// Compress the image and save it to file
				Bitmap resizeBmpPhoto = BitmapUtils.createScaledBitmap(photo, targetWidth, targetHeight, 2);
				FileOutputStream fos = new FileOutputStream(photoFile);
				// JPEG at quality 80, which matches the ".jpg" extension from getPhotoFileName.
				try {
					resizeBmpPhoto.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				} finally {
					fos.close();
				}

			} catch (Throwable e) {
				Logger.e(e);
				photoSuccess = false;
			}
		} else {
			// A null bitmap leaves the list and the view unchanged.
			photoSuccess = false;
		}

		// Add the photo to the Gui
		if (photoSuccess ) {
			if (lastAction == PhotoAction.EDIT) {
				setPhoto(photoFile);
			} else if (lastAction == PhotoAction.ADD) {
				addPhoto(photoFile);
			}
		}
	}

	/**
	 * Add a photo to the list
	 * @param photoFile
	 */
	private void addPhoto( File photoFile) {
		// Add to the list of photos
		listOfPhotoFile.add(photoFile);
		// Add to the gallery
		addPhotoGui(photoFile);
	}

	/**
	 * Add a thumbnail to the gallery
	 * @param photoFile
	 */
	private void addPhotoGui(final File photoFile) {

		// Build image view holding the thumb
		final ImageView imgThumb = new ImageView(mFrmMdcApp);
		// Store the associated file as tag
		imgThumb.setTag(new ImgThumbViewTag(photoFile));

		imgThumb.setImageURI(Uri.fromFile(photoFile));
		imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);

		// Size, border and margin of the thumb
		int thumbSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_size);
		int thumbBorderSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_border_size);
		int thumbMarginSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_margin_size);
		// Square thumbs with a right margin only. The padding over the black background forms the
		// border that selection recolors.
		LinearLayout.LayoutParams thumbLayoutParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
		thumbLayoutParams.setMargins(0, 0, thumbMarginSize, 0);
		imgThumb.setPadding(thumbBorderSize, thumbBorderSize, thumbBorderSize, thumbBorderSize);
		imgThumb.setLayoutParams(thumbLayoutParams);
		imgThumb.setBackgroundColor(Color.BLACK);

		// Set listener to show the selected photo
		imgThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrieve the associated photo object
				ImageView thumbView = ((ImageView) v);
				ImgThumbViewTag imgTag = (ImgThumbViewTag) thumbView.getTag();
				// Set the photo
				imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				imgPhoto.setImageURI(Uri.fromFile(imgTag.getPhotoFile()));
				// Tagging imgPhoto with the thumb view is what deleteCurrentPhoto and setPhoto use
				// to find the selected file.
				imgPhoto.setTag(thumbView);

				// Change visibility
				imgPhoto.setVisibility(View.VISIBLE);
				btnTakeOrPickPhoto.setVisibility(View.GONE);

				// Reset all the thumbs
				for (ImageView tmpImgThumb : listOfThumbImageView) {
					// Un-highlights every thumb so only the clicked one keeps the primary-color
					// border.
					tmpImgThumb.setBackgroundColor(Color.BLACK);
				}
				imgThumb.setBackgroundColor(AppGuiCustomization.getInstance().getPrimaryColor());
			}
		});

		// Add to the list of ImageView
		listOfThumbImageView.add(imgThumb);

		// Add to the gallery
		llTopBar.setVisibility(View.VISIBLE);
		llThumbBar.setVisibility(View.VISIBLE);
		// The thumb is already in listOfThumbImageView here, so the callOnClick below can
		// highlight it.
		llThumbContainer.addView(imgThumb);

		// Select the new thumb
		imgThumb.callOnClick();
	}

	/**
	 * Set a photo
	 * @param photoFile
	 */
	private void setPhoto( File photoFile) {
		// Update the view
		imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Shows the new file even if no thumb is selected. In that case the list is not changed.
		imgPhoto.setImageURI(Uri.fromFile(photoFile));
		imgPhoto.setVisibility(View.VISIBLE);
		btnTakeOrPickPhoto.setVisibility(View.GONE);

		// If the current photo is attached to a thumb
		if (imgPhoto.getTag() != null) {
			ImageView thumbView = (ImageView) imgPhoto.getTag();

			// Change the thumb
			thumbView.setImageURI(Uri.fromFile(photoFile));

			// Change the underlying file:
			// retrieve current photo's attached photo file
			File photoFileToRemove = ((ImgThumbViewTag) thumbView.getTag()).getPhotoFile();

			// If the photo is taken from the device, do delete it
			if (mCurrentQuestion.isPhotoPickFromGallery() == false) {
				// Only camera photos are deleted from disk. Files from the gallery are left in
				// place.
				photoFileToRemove.delete();
			}

			// Update the photo
			int max = listOfPhotoFile.size();
			for (int i = 0; i < max; i++) {
				File tmpPhotoFile = listOfPhotoFile.get(i);
				if (tmpPhotoFile.getAbsolutePath().equals(photoFileToRemove.getAbsolutePath())) {
					// Replacing in place keeps the order and count of the photos.
					listOfPhotoFile.set(i, photoFile);
					break;
				}
			}

			// Reset the tag
			thumbView.setTag(new ImgThumbViewTag(photoFile));
		}
	}

	/**
	 * Generate the photo file name for photo image. The file format is: idq-idd-idgr_date-time.jpg
	 * @param includeExtension
	 * @return
	 */
	private String getPhotoFileName(boolean includeExtension) {
		Date now = new Date();
		// Prefix idq-idd-idgr, the same one the signature panel uses. The date and time part keeps
		// names apart between captures.
		String photoFileName1 = mCurrentQuestion.getIdq() + "-" +  mCurrentQuestion.getIdd()  + "-" + AppDataCollection.getInstance().getCurrentIdgr(); 
		String photoFileName2 = AppDateTime.convertDateToString(now, 7 ) + "-" + AppDateTime.convertTimeToString( now, 22 );
		return photoFileName1 + "_" + (includeExtension ? photoFileName2 + getPhotoFileNameExtension() : photoFileName2);
	}

	private String getPhotoFileNameExtension() {
		return ".jpg";
	}

	@Override
	public boolean onValidate() {
		// Always valid, and no minimum photo count is checked here.
		return true;
	}

	/**
	 * ADD appends a new photo and EDIT replaces the selected one.
	 */
	private enum PhotoAction {
		ADD, EDIT
	};

	/**
	 * Tag stored on each thumb to link it to its file. On edit it is replaced rather than changed.
	 */
	private class ImgThumbViewTag {
		private File photoFile = null;
		public ImgThumbViewTag(File photoFile) {
			this.photoFile = photoFile;
		}
		public File getPhotoFile() {
			return photoFile;
		}
	}
}
