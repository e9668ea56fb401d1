/*
 * Downloads a file from a URL into a folder under the public download root, showing a modal
 * progress dialog with a Cancel button and reporting the outcome to an optional listener. The
 * constructor derives the remote URL and the local folder and file paths. startDownload may ask
 * the listener about an existing copy, then shows the dialog and starts the background task. The
 * task creates the folder and checks that the target stays inside it. It skips the transfer when
 * the local length equals the reported remote length, and otherwise streams the file while
 * publishing percent progress. Completion closes the dialog and picks one listener callback, while
 * Cancel closes it and reports an abort.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

public class FileDownloadDialog {
	
	/**
	 * Subfolder under the download root, used only when removeCustomerOrDeliveryFolder is false.
	 */
	private final static String DOCUMENT_SUB_FOLDER_NAME = "doc";
	/**
	 * An existing local file must be larger than 100 bytes before the listener is asked about it;
	 * a smaller or missing file is downloaded without asking.
	 */
	private final static long MIN_SIZE_OF_VALID_FILE = 100;
	
	private Context mContext = null;	
	private String mFileUrl = "";
	private DownloadFileAsync mDownloadFileAsync = null;	
	private CustomDialog mProgressDialog = null;	
	private ProgressBar mPrg = null;
	private FileDownloadDialogListener mFddl = null;
	
	private String mFileName = "";
	private String mCompleteFolderName = "";
	private String mCompleteFileName = "";

	
	/**
	 * 
	 * @param context
	 * @param fileUrl
	 * @param removeCustomerOrDeliveryFolder
	 */
	public FileDownloadDialog(Context context, String fileUrl, boolean removeCustomerOrDeliveryFolder) {
		mContext = context;
		mFileUrl = fileUrl;
		
		// If the file is a resource included in the server
		if(removeCustomerOrDeliveryFolder){
			String serverUrl = AppLogin.getInstance().getUserParams().getServerUrl();
			// The +1 keeps the trailing slash, so "a/b/c" becomes "a/b/" before "resources/" is
			// appended; with no slash at all, iend is 0 and the prefix becomes empty.
			int iend = serverUrl.lastIndexOf('/')+1;
			
			// Remove text after / of  serverUrl
			serverUrl = serverUrl.substring(0, iend);
			mFileUrl = serverUrl + "resources/" + fileUrl;
		}	
		
		// Path and File name
		mFileName = fileUrl.substring(fileUrl.lastIndexOf('/')+1);	
			
		// In the resources case the local path keeps fileUrl's subfolders below the root;
		// otherwise only the last path segment is stored under the doc subfolder.
		if(removeCustomerOrDeliveryFolder){
			mCompleteFolderName = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME;
			mCompleteFileName = mCompleteFolderName + "/" + fileUrl;	
		}else{
			mCompleteFolderName = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/" + DOCUMENT_SUB_FOLDER_NAME;
			mCompleteFileName = mCompleteFolderName + "/" + mFileName;	
		}			
		
		// File download check if the directory doesn't exist create it
		File dir = new File(FileNameUtils.getFullPath(mCompleteFileName));
		// The directory is created only when the canonical file path lies inside the folder, so a
		// fileUrl whose ".." segments escape the folder creates nothing here.
		if(!dir.exists() && isInsideFolder(mCompleteFolderName, mCompleteFileName))
			dir.mkdirs();
		
		Logger.d("remote FileName : " + mFileUrl);
		Logger.d("local FileName : " + mFileName);
		Logger.d("completeFileName : " + mCompleteFileName);
	}
	
	public void setFileDownloadDialogListener(FileDownloadDialogListener fddl){
		mFddl = fddl;
	}
	
	/**
	 * With checkExistingFile false the listener is not consulted, but the task still skips the
	 * transfer when the local and remote lengths match.
	 */
	public void startDownload(boolean checkExistingFile){
		boolean startDownload = true;
		
		if(checkExistingFile)
		{
			File file = new File(mCompleteFileName);
			// Without a listener an existing file is downloaded again.
			if(file.exists() && getFileSize(file) > MIN_SIZE_OF_VALID_FILE)
				if(mFddl != null)
					startDownload = mFddl.onFileDownloadAlreadyExist(file);			
		}
		
		if(startDownload){
			// The dialog is built before the task starts, so mPrg exists when the first progress
			// update arrives.
			showProgressDialog();
			mDownloadFileAsync = new DownloadFileAsync();
			mDownloadFileAsync.execute();
		}
	}	

    /**
     * Called from the Cancel button. After cancel, AsyncTask does not call onPostExecute, so the
     * listener receives only onFileDownloadAbort.
     */
    private void abortDownload(){    	
    	if (mDownloadFileAsync!=null)
    		mDownloadFileAsync.cancel(true);
    	
        try{
        	if (mProgressDialog!=null){
        		mProgressDialog.cancel();
        		mProgressDialog.dismiss();
        	}
        }catch(Exception e){Logger.e(e);}
        
        if(mFddl != null)
        	mFddl.onFileDownloadAbort();
    }
    
    /**
     * Same cleanup as abortDownload but without a listener callback; onPostExecute uses it and
     * then reports the result itself.
     */
    private void stopDownload(){    	
    	if (mDownloadFileAsync!=null)
    		mDownloadFileAsync.cancel(true);
    	
        try{
        	if (mProgressDialog!=null){
        		mProgressDialog.cancel();
        		mProgressDialog.dismiss();
        	}
        }catch(Exception e){Logger.e(e);}
    }
    
    /**
     * Canonical paths resolve ".." segments. The appended separator keeps a sibling such as
     * "doc2/x" from matching the folder "doc". An IOException counts as outside, which blocks the
     * download.
     */
    private static boolean isInsideFolder(String folderName, String fileName){
    	try {
    		String base = new File(folderName).getCanonicalPath();
    		String target = new File(fileName).getCanonicalPath();
    		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	} catch (IOException e) {
    		Logger.e(e);
    		return false;
    	}
    }
    
    /**
     * Returns 0 when the size cannot be read, so such a file is treated as too small to count as
     * an existing copy.
     */
    private long getFileSize(File file){
		long lenght = 0;
		try {
			lenght = FileUtils.sizeOf(file);
		} catch (Exception e) {
			Logger.e(e);
		}
		return lenght;
	}
    
    /**
     * 
     * @param value
     */
    private void setProgress(int value){
        try{
            // Updates that arrive while the dialog is missing or already closed are ignored.
            if (mProgressDialog!=null && mProgressDialog.isShowing())
                if (mPrg!=null)
                    mPrg.setProgress(value);
        }catch(Exception e){Logger.e(e);}
    }
        
    private void showProgressDialog(){
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View v = inflater.inflate(R.layout.dialog_progress_appupdate, null);    	
    	
    	// Underscores replace "%20" and spaces only in the displayed name; mFileName and the local
    	// path are unchanged.
    	String remoteFileName = mFileName;
    	remoteFileName = StringUtils.replace(remoteFileName, "%20", "_");   
    	remoteFileName = StringUtils.replace(remoteFileName, " ", "_");    	
    	TextView txtTitle = (TextView) v.findViewById(R.id.lblValue);
    	txtTitle.setText(mContext.getString(R.string.downloadof) + " " + remoteFileName);
    	
    	mPrg = (ProgressBar) v.findViewById(R.id.progressValue);
    	mPrg.setProgress(0);
        
        // Show the ProgressDialog 
    	String title = "";
    	// If the title cannot be read, the dialog title stays empty.
    	try {
			title = AppGuiCustomization.getInstance().getActionBarTitle();
		} catch (Exception e) {}
    	try {
			CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(mContext);
			dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			dialogBuilder.setTitle(title);
			dialogBuilder.setView(v);
			// Not cancelable, so the dialog closes only through the Cancel button, which runs the
			// abort path, or when the task finishes.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setNegativeButton(mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	abortDownload();
                        }
                    });        	
			// If building the dialog fails, mProgressDialog stays null, the download still runs,
			// and setProgress skips every update.
			mProgressDialog = dialogBuilder.show();
		} catch (Exception e) {Logger.e(e);}
    }
	
    private class DownloadFileAsync extends AsyncTask<Void, Integer, Void> {
		
    	/**
    	 * Stays false only if mkdirs throws. onPostExecute uses it to choose the folder-error
    	 * callback over the download-error callback.
    	 */
    	private boolean downloadfolderCreated = false;
    	private boolean downloadOk = false;
    	private File mdcDownloadFolder = null;
    	private File localFile = null;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground, so both File fields are
			// set before the background work reads them.
			mdcDownloadFolder = new File(mCompleteFolderName);			
			localFile = new File(mCompleteFileName);
		}		

		@Override
		protected Void doInBackground(Void... aurl) {			
            InputStream input = null;
            OutputStream output = null;
            
            boolean makeDownload = false;
            
            // Create download folder hierarchy if doesn't exist
            try {
            	mdcDownloadFolder.mkdirs();
            	downloadfolderCreated = true;
            	// If the target lies outside the folder, nothing is fetched and downloadOk stays
            	// false, so onPostExecute reports onFileDownloadError.
            	makeDownload = isInsideFolder(mCompleteFolderName, mCompleteFileName);
			} catch (Exception e) {Logger.e(e);}
			
            // Start download
			if(makeDownload){
	            try {
	            	// Open connection and get file length 
	                URL url = new URL(mFileUrl);
	                URLConnection urlConnection = url.openConnection();
	                urlConnection.connect();	                
	                // getContentLength returns -1 when the length is unknown. A local file then
	                // never matches, so it is downloaded again, and no percent progress is
	                // published.
	                int remoteLenght = urlConnection.getContentLength();
	                
	                boolean download = true;
                    if(localFile.exists()){
                    	long localLenght = localFile.length();
                    	Logger.d("localLenght " + localLenght + "  remoteLenght " + remoteLenght);
                    	// Only the sizes are compared: a 2048-byte local file and a reported 2048
                    	// bytes skip the transfer, publish 100 and still count as a success.
                    	if(localLenght == remoteLenght)
                            download = false;
                    } 
                    
                    if(download){
                        // download the file
                        input = new BufferedInputStream(urlConnection.getInputStream());                        
                        output = new FileOutputStream(localFile);
                        
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // Breaking out still reaches downloadOk = true; the deletion after the
                            // streams close handles the cancelled case.
                            if (isCancelled())
                                break;
                            // The product is computed in long so that it does not overflow int on
                            // large files; 512 of 2048 bytes gives (512*100)/2048 = 25.
                            total += count;
                            // publishing the progress....
                            if (remoteLenght > 0)
                                publishProgress((int)((total*100)/remoteLenght));
                            // writing data to file
                            output.write(data, 0, count);                            
                        }                		
                    }else{
                        // No download start, 100%
                        if (urlConnection instanceof HttpURLConnection)
                            ((HttpURLConnection) urlConnection).disconnect();
                        publishProgress(100);
                    }	                	            	
	           
	           // Download ok
	           downloadOk = true;
	            
	            } catch (Exception e) { Logger.e(e); }
	            
				// Flushing output 
	            try {
		            // Flushing before closing pushes any buffered bytes to the file; a failure
		            // here is ignored so that the streams still get closed.
		            if (output!=null)
		            	output.flush();
				} catch (Exception e) {}
	            // Closing streams
	            try {
		            if (output!=null)
		            	output.close();
				} catch (Exception e) {}
	            try {
		            if (input!=null)
		            	input.close();
				} catch (Exception e) {}
	            // A partly written file is removed so it is not taken as a valid local copy.
	            if (output!=null && (!downloadOk || isCancelled()))
	            	localFile.delete();
			}
            
			return null;
        }
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread, which is where the progress bar may be touched.
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
        	// The dialog is closed first, then exactly one listener callback is chosen: completed,
        	// folder error or download error.
        	stopDownload();
            if(downloadOk){
            	if(mFddl != null)
            		mFddl.onFileDownloadCompleted(localFile);
            }
            else{
            	if(!downloadfolderCreated){
            		if(mFddl != null)
            			mFddl.onFileDownloadCreateFolderError(mdcDownloadFolder);
            	}else{
            		if(mFddl != null)
            			mFddl.onFileDownloadError(mFileUrl, localFile);
            	}
            }
        }
	}
}
