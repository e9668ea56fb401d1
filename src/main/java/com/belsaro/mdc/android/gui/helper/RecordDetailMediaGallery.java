package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.belsaro.android.lib.gui.helper.imageview.PhotoViewAttacher;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.util.Vector;

/**
 * Builds a thumbnail strip for the media named in a TabGenSegment, downloads each one through
 * AppResources, and shows the selected one in the image or video view.
 */
public class RecordDetailMediaGallery {

    // Final var
    private final static int MEDIA_TYPE_IMG = 1;
    private final static int MEDIA_TYPE_VIDEO = 2;
    private final static int MEDIA_TYPE_UNDEFINED = 0;
    private final static int THUMB_WIDTH = 100;
    private final static int THUMB_HEIGHT = 100;

    // Class var
    private Context context;

    // Controls
    private LinearLayout linearLayoutThumbnailContent;
    private ProgressBar progressBar;
    private ImageView detailImage;
    private FrameLayout detailVideoContainer;
    private VideoView detailVideo;

    // Support var
    private LayoutInflater mInflater;
    private Vector<String> remoteMediaNames;
    private Vector<Uri> localMediaNames;
    private Vector<LinearLayout> thumbBorderLayout;
    private TabGenSegment tgS1DetailImages;
    private ImageView lastSelectedImgThumb;
    private PhotoViewAttacher detailImageAttacher;
    private boolean forceDownload;

    private int mediaToShow;

    public RecordDetailMediaGallery (Context context,
                                     LinearLayout linearLayoutThumbnailContent,
                                     ProgressBar progressBar,
                                     ImageView detailImage,
                                     FrameLayout detailVideoContainer,
                                     VideoView detailVideo,
                                     TabGenSegment tgS1DetailImages) {

        this.context = context;

        // Set controls
        this.linearLayoutThumbnailContent = linearLayoutThumbnailContent;
        this.progressBar = progressBar;
        this.detailImage = detailImage;
        this.detailVideoContainer = detailVideoContainer;
        this.detailVideo = detailVideo;

        // Set data
        this.tgS1DetailImages = tgS1DetailImages;

        // If field isUpdated is valued this mean that we have to download again the images
        forceDownload = (tgS1DetailImages.getIsUpdated() > 0);

        // Set support obj
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbBorderLayout = new Vector<>();
        localMediaNames = new Vector<>();
        remoteMediaNames = new Vector<>();
        detailImageAttacher = new PhotoViewAttacher(detailImage);

        // Parse name media present on the database
        String mediaName = "";
        // Reads at most 10 values and stops at the first empty one. For values "a.jpg", "",
        // "c.mp4", only a.jpg is loaded.
        for (int i = 0; i < 10; i++) {
            mediaName = tgS1DetailImages.getVal(i);

            if (mediaName.length() > 0) {
                // Init remote and local media name
                remoteMediaNames.add(tgS1DetailImages.getRectype() + "/" + mediaName);
                // Uri.EMPTY holds the slot so indexes stay aligned with remoteMediaNames until the
                // download replaces it.
                localMediaNames.add(Uri.EMPTY);
            } else {
                break;
            }
        }

        // Set var that indicates the total media to show
        mediaToShow = remoteMediaNames.size();
    }

    /**
     * Method that populate the gallery of thumbnails and load first image
     */
    public void populateGallery () {

        // Show progress bar
        if (remoteMediaNames.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        int size = remoteMediaNames.size();
        for (int i = 0; i < size; i++) {

            // Add a thumbnail
            addThumbnamil (remoteMediaNames.get(i), i);
        }
    }

    /**
     * Method that notifies that one image is showed and call hide progress bar when all image is showed
     */
    private void notifyImageShowed () {
        // Called once per finished download, whether or not it succeeded.
        mediaToShow--;
        if (mediaToShow <= 0) {
            // Hide progress bar
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Manage the click on thumbnail add refresh the gallery layout
     * @param layout    The layout to which apply the effect
     * @param index     The index of thumb in order to get the media name
     */
    private void thumbnailClick (final LinearLayout layout, final ImageView imgThumb, final int index) {
        this.lastSelectedImgThumb = imgThumb;

        // Manage thumbnail background and click
        int size = thumbBorderLayout.size();
        for (int i = 0; i < size; i++) {
            // All borders go back to gray first, so only the clicked one looks selected.
            thumbBorderLayout.get(i).setBackgroundColor(context.getResources().getColor(R.color.gray));
        }

        layout.setBackgroundColor(AppGuiCustomization.getInstance().getThumbnailBorderSelectedColor());

        // Before its download finishes, a thumbnail's entry is Uri.EMPTY, which gives
        // MEDIA_TYPE_UNDEFINED, so a click only changes the border.
        switch (getMediaType(localMediaNames.get(index))) {
            case MEDIA_TYPE_IMG:
                detailVideoContainer.setVisibility(View.GONE);
                detailVideo.setVisibility(View.GONE);
                // Stops a playing video so it does not keep running behind the image.
                detailVideo.stopPlayback();

                detailImage.setVisibility(View.VISIBLE);
                detailImage.setImageURI(localMediaNames.get(index));
                // The attacher has to be updated after the drawable changes, or zoom and pan keep
                // using the old image bounds.
                detailImageAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                detailImageAttacher.update();
                break;


            case MEDIA_TYPE_VIDEO:
                detailImage.setVisibility(View.GONE);
                detailVideoContainer.setVisibility(View.VISIBLE);

                detailVideo.setVisibility(View.VISIBLE);
                detailVideo.setVideoURI(localMediaNames.get(index));

                detailVideo.start();
                break;
        }


    }


    /**
     * Method that add a thumbnail place holder on the layout for Images Thumbnail
     * @param remoteName    The resource name
     * @param idx           The index of thumb in order to get the media name
     */
    private void addThumbnamil(final String remoteName, final int idx) {
        View vMediaThumb = mInflater.inflate(R.layout.panel_record_detail_thumbnail, null);
        final LinearLayout borderLayout = (LinearLayout) vMediaThumb.findViewById(R.id.thumbBorderLayout);
        final ImageView imgThumb = (ImageView) vMediaThumb.findViewById(R.id.thumbImage);

        borderLayout.setBackgroundColor(context.getResources().getColor(R.color.gray));

        // Set click according with the type of media
        imgThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbnailClick(borderLayout, imgThumb, idx);
            }
        });

        // Callbacks can arrive in any order, so each one works only on its own captured idx,
        // thumbnail and border.
        AppResources.with(context).loadDefault(remoteName).forceDownload(forceDownload).listener(new AppResources.Callback() {
            @Override
            public void onFinish(boolean success, Uri uri, Object tag) {
                // Notify the image showed so we can hide progress bar when job has finished
                notifyImageShowed();


                if (uri != null) {
                    try {
                        // Set media is updated
                        tgS1DetailImages.setIsUpdated(0);
                        AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().updateRecord(tgS1DetailImages, true);
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                    switch (getMediaType(uri)) {
                        case MEDIA_TYPE_IMG:

                            imgThumb.setImageBitmap(BitmapUtils.decodeSampledBitmapFromPath(uri.getPath(), THUMB_WIDTH, THUMB_HEIGHT));
                            break;


                        case MEDIA_TYPE_VIDEO:
                            imgThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.thumb_play));
                            break;
                    }

                    //Set local path to all media
                    localMediaNames.set(idx, uri);


                    // If is the first on the list I display the image on touched according with the type of media
                    if (idx == 0) {
                        thumbnailClick(borderLayout, imgThumb, idx);
                    }
                }
            }
        }).getResource();


        thumbBorderLayout.add(borderLayout);
        linearLayoutThumbnailContent.addView(vMediaThumb);
    }

    /**
     * Matching is on substrings of the encoded path and is case sensitive. "/a.JPG" is UNDEFINED,
     * and "/a.jpg.mp4" counts as an image because images are checked first.
     */
    private int getMediaType (Uri uri) {
        int toReturn = MEDIA_TYPE_UNDEFINED;
        String mediaName = "";

        try {
            mediaName = uri.getEncodedPath();
        } catch (Exception ignored) {
        }

        // Log fileName
        Logger.d("MEDIA TYPE NAME : " + mediaName);

        // Image extensions must not start the path (> 0). ".mp4" may (>= 0).
        if (mediaName.indexOf(".jpg") > 0 || mediaName.indexOf(".jpeg") > 0 || mediaName.indexOf(".png") > 0 || mediaName.indexOf(".gif") > 0 || mediaName.indexOf(".bmp") > 0) {
            toReturn = MEDIA_TYPE_IMG;
        } else if (mediaName.indexOf(".mp4") >= 0) {
            toReturn = MEDIA_TYPE_VIDEO;
        }

        return toReturn;
    }
}
