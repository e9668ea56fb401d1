package com.belsaro.mdc.android.app;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Fluent loader for one resource: create it with with(context), pick the resource with a load
 * method, set options, then call getResource(). Each with() call builds a new instance, so no
 * settings carry over between resources.
 */
public class AppResources {

	/* Timeouts constants */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 3000; 		// millisecs
	public static final int DEFAULT_CONNECTION_READ_TIMEOUT = 3000; // millisecs
	
	/** Default retry download count */
	public static final int DEFAULT_RETRY_COUNT = 2;
	
	/** The Context */
	private Context mContext = null;
	
	/** The remote base path of the resources. */
	private String mRemoteBasePath = ""; 

	/** The remote absolute resource path. */
	private String mRemoteResourcePath = null;
	
	/** The visible folder. 
	 * <ul>
	 * <li> AUTO: the folder visibility was choose by default;
	 * <li> PUBLIC: local resource in visibile folder; 
	 * <li> PRIVATE: local resource in private protect folder visible only by the App.
	 * </ul>  
	 */
	private ResourceVisibility mVisibility = ResourceVisibility.AUTO;
	
	/** The local root folder path. */
	private String mLocalRootFolderPath = "";
	
	/** The local absolute resource path. Relative resource to the root local folder. */
	private String mLocalRelativeResourcePath = "";

	/** if true, force the re-download of the resource from server */
	private boolean mForceDownload = false;
	
	/** TAG object. passed back to the callback interface */
	private Object mTag = null;
	
	/** The callback interface */
	private Callback mCallback = null;
	
	/** The connection timeout. */
	private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

	/** The connection read timeout. */
	private int mConnectionReadTimeout = DEFAULT_CONNECTION_READ_TIMEOUT;

	/** The retry count in case of errors */
	private int mRetryCount = DEFAULT_RETRY_COUNT;

	/**
	 * Constructor
	 * 
	 * @param context the context
	 */
	private AppResources(Context context) {
		mContext = context;
		
		// Set the default server path: the server URL up to its last slash
		mRemoteBasePath = AppLogin.getInstance().getUserParams().getServerUrl();
		mRemoteBasePath = mRemoteBasePath.substring(0, mRemoteBasePath.lastIndexOf('/') + 1);
	
		// Set the default local folder
		mLocalRootFolderPath = AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME;

	}
	
	/**
	 * Create a new resource loader for the given context
	 * 
	 * @param context the context
	 * 
	 * @return the new object 
	 */
	public static AppResources with(Context context) {
		return new AppResources(context);
	}
	
	/**
	 * Load a resource. Define the absolute to the remote resource.
	 * 
	 * @param absolutePath the absolute path to the remote resource, it would like <b>http://server/ODM/folder/subfolder/resource.ext</b> 
	 * 
	 * @return this object
	 */
	public AppResources load(String absolutePath) {
		try {
			mRemoteResourcePath = absolutePath;
			
			// The local relative path is default the remote absolute path but without domain name and in lower case
			// e.g. https://host.example/folder/resource/picture.jpg ==> /folder/resource/picture.jpg
			URL url = new URL(absolutePath);
			// getPath() keeps the leading slash and drops any query string. Lowercasing means
			// remote paths that differ only in case share one local file. The remote path is
			// assigned before parsing, so a malformed URL still sets it while the local path keeps
			// its previous value.
			mLocalRelativeResourcePath = url.getPath().toLowerCase();
		} catch (Exception e) {
			Logger.d("AppResources - load(absolutePath) invalid URL: " + absolutePath);
		}
		
		return this;
	}
	
	/**
	 * Load a resource. Define the absolute to the remote resource and the relative for caching it in local.
	 * 
	 * @param absolutePath the absolute path to the remote resource, it would like <b>http://server/ODM/folder/subfolder/resource.ext</b> 
	 * @param relativePath the relative path where cache the resource, it would like <b>myfolder/subfolder/resource.ext</b> 
	 * 
	 * @return this object
	 */
	public AppResources load(String absolutePath, String relativePath) {
		try {
			mRemoteResourcePath = absolutePath;
			// The relative path is used exactly as given, with no lowercasing and no slash
			// handling.
			mLocalRelativeResourcePath = relativePath;
		} catch (Exception e) {
			Logger.d("AppResources - load(absolutePath, localName) invalid URL: " + absolutePath);
		}

		return this;
	}
	
	/**
	 * Load a resource. Define the relative default path of the resource on the server, e.g. <b>resource/filename.txt</b>. The absolute path is computed as:
	 * <pre>
	 * ......resources/
	 * ......path/of/resource/file.txt
	 * </pre> 
	 * 
	 * @param relativePath the relative remote resource
	 * @return this object
	 */
	public AppResources loadDefault(String relativePath) {
		String baseFolderLocal = "resources/";
		
		// If the string start with slash, then remove the slash
		relativePath = StringUtils.replace(relativePath, "\\", "/");
		// Only one leading slash is removed, e.g. "/img/a.png" becomes "img/a.png" and the remote
		// path becomes base + "resources/img/a.png". "//x" still becomes "/x", and "/" alone
		// becomes "".
		if (relativePath.startsWith("/")) {
			if (relativePath.length() > 1) {
				relativePath = relativePath.substring(1);
			} else {
				relativePath = "";
			}
		}
		
		// Compute the absolute path to the remote resource
		String absolutePath = mRemoteBasePath + baseFolderLocal + relativePath;

		try {
			mRemoteResourcePath = absolutePath;
			
			// The local relative path is default the relative path but in lower case
			// e.g.resource/filename.txt ==> resource/filename.txt
			mLocalRelativeResourcePath = relativePath.toLowerCase();
		} catch (Exception e) {
			Logger.d("AppResources - loadDefault(relativePath) invalid URL: " + absolutePath);
		}
		
		return this;
	}
	
	/**
	 * Set the local visibility of the folder. By default folder is private and the media will be hidden to other apps.
	 * 
	 * @param visibility
	 * @return this object
	 */
	public AppResources visibility(ResourceVisibility visibility) {
		mVisibility = visibility;
		return this;
	}
	
	/**
	 * Force the download resource from server when it is called. By default local resources are used. 
	 * 
	 * @param download if true download the resource from server
	 * @return this object
	 */
	public AppResources forceDownload(boolean download) {
		mForceDownload = download;
		return this;
	}
	
	/**
	 * TAG object. Passed back to the callback interface.
	 * 
	 * @param tag the tag object to use with the callback
	 * @return this object
	 */
	public AppResources tag(Object tag) {
		mTag = tag;
		return this;
	}
	
	/**
	 * Register a callback interface.
	 * 
	 * @param callback the callback interface
	 * @return this object
	 */
	public AppResources listener(Callback callback) {
		mCallback = callback;
		return this;
	}
	
    /**
     * Set the connection timeout value in milliseconds.
     * 
     * @param timeout the connection timeout value in milliseconds
     */
	public AppResources connectionTimeout(int timeout) {
		mConnectionTimeout = timeout;
		return this;
	}

    /**
     * Set the read timeout to a specified timeout, in milliseconds. A
     * non-zero value specifies the timeout when reading from Input stream when
     * a connection is established to a resource. If the timeout expires before
     * there is data available for read, a java.net.SocketTimeoutException is
     * raised. A timeout of zero is interpreted as an infinite timeout.
     * 
     * @param timeout the read timeout value in milliseconds
     */
	public AppResources readTimeout(int timeout) {
		mConnectionReadTimeout = timeout;
		return this;
	}

	/**
	 * Set the retry count in case of download errors.
	 * 
	 * @param count the retry count in case of download error
	 */
	public AppResources retry(int count) {
		mRetryCount = count;
		return this;
	}
	
	/**
	 * Download and get the media from url or from local cache.
	 * 
	 * @return the local absolute path of the media resource.
	 */
	public String getResource() {
		return getResource(false);
	}

	/**
	 * Download and get the media from url or from local cache.
	 * 
	 * @param forceRemoteUri if true the function return always the remote URI, otherwise return local or remote with default behavior
	 * @return the local absolute path of the media resource.
	 */
	public String getResource(boolean forceRemoteUri) {
		
		// Get the local absolute path
		String uri = getLocalResourceAbsolutePath();
		// The local path would resolve outside the root folder. The callback still gets exactly
		// one onFinish, with result false.
		if (uri == null) {
			Logger.d("AppResources - Local path outside root folder: " + mLocalRelativeResourcePath);
			if (mCallback != null) {
				mCallback.onFinish(false, null, mTag);
			}
			return null;
		}
		
		File resourceFile = new File(uri);
		boolean scaledAsyncDownload = false;
		
		// If the local file exists
		if ((resourceFile.exists() && !mForceDownload)) {
			
			// A cached file is reused without any freshness check unless forceDownload(true) was
			// set. Here the callback runs synchronously, before this method returns.
			Uri localUri = Uri.fromFile(resourceFile);
			if (mCallback != null) {
				Logger.d("AppResources - Return local media: " + localUri);
				mCallback.onFinish(true, localUri, mTag); 
			}
			
		} else {
			
			// Return remote uri
			if (forceRemoteUri) {
				// This only matters when there is no usable local file. When the cached file is
				// used, the local path is returned even if forceRemoteUri is true.
				uri = mRemoteResourcePath;
			}
			
			// Download in a background thread if the current thread has a looper to deliver the callback on
			if (Looper.myLooper() != null) {
				// On a thread with a Looper (such as the main thread), the download runs on a new
				// thread. getResource() then returns before the file exists, so the callback is
				// the only reliable signal. Without a Looper, the download blocks the caller.
				scaledAsyncDownload = true;
			}
			
			if (scaledAsyncDownload) {

				// This is always true inside this branch.
				final boolean haveALooper = scaledAsyncDownload;
				
		        final MdcHandler callbackHandler = new MdcHandler() {
		            @Override
		            public void handleMessage(Message message) {
		            	Uri localUri = null;
		            	if (message.obj != null) {
		            		localUri = (Uri)message.obj;
		            	}
		        		// The result is true only when a Uri was posted, that is, when the
		        		// download passed the size check. Messages are only sent when mCallback is
		        		// set.
		        		mCallback.onFinish((localUri != null), localUri, mTag);
		            }
		        };

		        final File localMediaFile = resourceFile;
		        Thread thread = new Thread() {
					@Override
					public void run() {
		            	Uri localUri = null;
						try {
							if (downloadFile(mRemoteResourcePath, localMediaFile)) {
								localUri = Uri.fromFile(localMediaFile);
							}
						} catch (Exception e) {
							Logger.e(e);
						}
						
		            	// With no callback registered, the outcome of the background download is
		            	// only logged.
		            	if (mCallback != null && haveALooper) {
					        Message message = callbackHandler.obtainMessage();
					        message.obj = localUri;
					        callbackHandler.sendMessage(message);
		            	}
						Logger.d("AppResources - Return thread media: " + localUri);
					}
				};
				thread.start();
				
			} else {

				Uri localUri = null; 
				try {
					// This is a blocking download on the calling thread. The callback fires before
					// the method returns.
					if (downloadFile(mRemoteResourcePath, resourceFile)) {
						localUri = Uri.fromFile(resourceFile);
					}
				} catch (Exception e) {
					Logger.e(e);
				}
				
				// Return the value in the callback
				if (mCallback != null) {
					mCallback.onFinish((localUri != null), localUri, mTag);
				}
				
			}
			
		}

		// The returned path is not proof of success. After a failed download it names a file that
		// does not exist, so the callback result must be checked.
		return uri;
	}

	/**
	 * Gets the local resource absolute path.
	 *
	 * @return the local resource absolute path, or null if it falls outside the local root folder
	 */
	private String getLocalResourceAbsolutePath() {
	
		// Set the visibility
		if (mVisibility == ResourceVisibility.PUBLIC) {
			// AUTO leaves the root unchanged, which by default is the private folder set in the
			// constructor. The chosen root is stored in the field, so later calls keep it.
			mLocalRootFolderPath = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME;
		} else if (mVisibility == ResourceVisibility.PRIVATE) {
			mLocalRootFolderPath = AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME;
		}

		// Create the root of the folder if not exists
		File rootFolder = new File(mLocalRootFolderPath);
		// The mkdirs() result is ignored. If the root cannot be created, the failure shows up
		// later when the output file is opened.
		rootFolder.mkdirs();
		
		// Compute the local absolute path of the resource file
		String path = mLocalRootFolderPath + "/" + mLocalRelativeResourcePath;
		// Relative paths containing ".." that resolve outside the root are rejected here, e.g.
		// "../x". So is an empty relative path, because it resolves to the root itself.
		if (!isInsideFolder(mLocalRootFolderPath, path)) {
			return null;
		}
		
		// Create the path if not exists
		int idx = path.lastIndexOf("/");
		// Parent folders must exist before FileOutputStream can create the file. idx > 0 skips a
		// path whose only slash is its first character.
		if (idx > 0) {
			String localAbsoluteFolder = path.substring(0, idx);
			File folderFile = new File(localAbsoluteFolder);
			if (!folderFile.exists()) {
				boolean created = folderFile.mkdirs();
				Logger.d("AppResources - create local folder: " + folderFile.toString() + " : " + created);
			}
		}
		
		return path;
	}
	
	/**
	 * Appending the separator stops a sibling such as "/data/resx/f" from matching the root
	 * "/data/res". Canonical paths resolve "..", "." and symbolic links before comparing. The root
	 * itself never matches, because its canonical form lacks the trailing separator. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath) {
		try {
			String base = new File(folderPath + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Makes mRetryCount attempts in total, not one plus retries. The default of 2 means at most
	 * two requests, and a count of 0 or less makes no attempt and returns false.
	 */
	private boolean downloadFile(String uri, File outLocalFile) {

		final int BUFFER_SIZE = 1024;
		
		Logger.d("AppResources - Downloading file: " + uri);
		
		boolean downloaded = false;
		
		retry: for (int i=0; i<mRetryCount; i++) {
			
			int recCount = 0;
			long remoteFileLength = -1;
			int errorCode = 0;
			InputStream input = null;
			OutputStream output = null;
			boolean setVisibilityFile = false;
			File partFile = null;
			HttpURLConnection urlConnection = null;
			
			try {
	
				// Gets the input stream for HTTP
				urlConnection = HttpURLConnectionHelper.getHttpURLConnection("GET", uri, new HashMap<String, String>(), mConnectionTimeout, mConnectionReadTimeout);
				// getContentLength() is -1 when the length is unknown or larger than an int. -1
				// never equals a file length, so such responses fail the size check below.
				remoteFileLength = Long.valueOf(urlConnection.getContentLength());
				// The response code is read before getInputStream(), so it is logged even when
				// HttpURLConnection throws for an error status.
				errorCode = urlConnection.getResponseCode();
				input = new BufferedInputStream(urlConnection.getInputStream());
				partFile = File.createTempFile("res", ".part", outLocalFile.getParentFile());
				output = new FileOutputStream(partFile);
				// This is set only once the output file is open. The cleanup below then deletes
				// only the temporary file this attempt created; a cached copy is replaced only by
				// a validated download.
				setVisibilityFile = true;
				
				/* Read and write all bytes */
				byte[] buff = new byte[BUFFER_SIZE];
				while( (recCount = input.read(buff)) != -1 ) { 
					output.write(buff, 0, recCount); 			
				} 
				downloaded = true;
				
				Logger.d("AppResources - Download file " + uri + " ok, now checking size...]");
	
			} catch (Exception e) {
				downloaded = false;
				Logger.d("AppResources - Download file " + uri + " error. [" + errorCode + " - " + e.getMessage() + "]");
			}
	
			// Close streams
			try { output.flush(); } catch(Exception e) { }
			// Streams are closed before partFile.length() is read, so the size includes every
			// written byte. A stream left null by an early failure throws into the empty catch.
			try { output.close(); } catch(Exception e) { }
			try {  input.close(); } catch(Exception e) { }
			try { urlConnection.disconnect(); } catch(Exception e) { }
	
			if (downloaded) {
				
				Logger.d("AppResources - Download file " + uri + " checking size...]");
				
				// Check size
				downloaded = false;
				try {
					long localFileLength = partFile.length();
					// Example: Content-Length 5120 with 5120 bytes on disk passes. A truncated
					// body of 4096 bytes fails and triggers deletion.
					if (remoteFileLength == localFileLength) {
						Logger.d("AppResources - Download file " + uri + " ok.]");
						downloaded = partFile.renameTo(outLocalFile);
					} else {
						Logger.d("AppResources - Downloaded file " + uri + " invalid size: [remote: " + remoteFileLength + " local: " + localFileLength + "]");
						downloaded = false;		
					}
				} catch (Exception e) {
					Logger.e(e);
				}
			}
			
			// If the temporary file was created but the download failed, remove it
			if (!downloaded && setVisibilityFile) {
				// Partial data is only ever written to the temporary file, so the exists() check
				// in getResource() never serves it as cached.
				boolean deleted = partFile.delete();
				Logger.d("AppResources - Local file " + partFile.getAbsolutePath() + " deleted " + deleted);
			}
			
			// Exit if file downloaded
			if (downloaded) {
				break retry;
			}
		
		}			
		
		return downloaded;
	}
	 
	/*******************************************
	 * Interfaces
	 ******************************************/	
	public interface Callback {
		/**
		 * On media cache finish download.
		 * 
		 * @param result true if the media was downloaded and validated
		 * @param uri the local uri
		 * @param tag TAG object, same as passed before the call
		 */
		void onFinish(boolean result, Uri uri, Object tag);
	}

	/**
	 * AUTO keeps the current root folder, which starts out as the private download folder.
	 */
	public static enum ResourceVisibility {

		/** AUTO: the folder visibility was choose by default. */
		AUTO,

		/** PUBLIC: the folder media would be visible. */
		PUBLIC,

		/** PRIVATE: the folder would be visible only by Apps. */
		PRIVATE
	};	


};
