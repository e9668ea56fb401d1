/*
 * Wraps Glide in a fluent builder that loads an image and then either shows it in an ImageView or
 * only fetches it. The image is named by a path or by a file name under the login server's
 * resources folder. with(Context) makes a fresh instance for each load. Calls then go to load or
 * loadDefault, then optionally resize, displayWidth or progress, and finally into or intoCache.
 * The request builder, the options and the progress bar are per-instance state that into reads
 * when it attaches its listener. Results reach the caller through Callback, with Glide's data
 * source mapped to ResourceDataSource.
 */
package com.belsaro.mdc.android.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppImage {

    private static final boolean CLEAR_CACHE_FIRST_CALL = false;
    private static AtomicBoolean mFirstTimeCacheCleared = new AtomicBoolean(CLEAR_CACHE_FIRST_CALL);

    /**
     * Base URL of the server resources folder, built once in the constructor, so it normally ends
     * with a slash.
     */
    private String mRemoteResourcePath = "";
    private RequestManager mRequestManager = null;
    private RequestBuilder mRequestBuilder = null;
    private RequestOptions mOptions = null;
    private ProgressBar mPb = null;

    /**
     * Mirrors Glide's DataSource values one to one, so callers need no Glide types; UNDEFINED is
     * what onSuccess receives when no case matches.
     */
    public static enum ResourceDataSource {
        UNDEFINED,                          // No method has been invoked
        LOCAL,                              // Loaded from local file as part of the application package
        REMOTE,                             // Loaded remote (uri, web page)
        DATA_DISK_CACHE,                    // Loaded from Glide disk cache from the cached url
        RESOURCE_DISK_CACHE,                // Loaded from Glide disk cache either from the cached url or after decoding and/or transforming the original data
        MEMORY_CACHE                        // Loaded from Glide memory cache
    };

    public static interface Callback {
        void onSuccess(ResourceDataSource source);
        void onError();
    }

    // ==========================================================================================================
    // Init
    // ==========================================================================================================

    private AppImage(Context ctx) {
        // Glide.with binds the request manager to the given context, so its requests follow that
        // context's lifecycle.
        mRequestManager = Glide.with(ctx);
        String updateServerUrl = AppLogin.getInstance().getUserParams().getServerUrl();
        // Keeps the server URL up to and including its last slash: "a/b/login" gives index 3 + 1 =
        // 4, so the base is "a/b/resources/". With no slash, lastIndexOf returns -1, the cut is at
        // 0 and the base is just "resources/".
        int lastSlashPos = updateServerUrl.lastIndexOf('/')+1;
        mRemoteResourcePath = updateServerUrl.substring(0,lastSlashPos) + "resources/";
    }

    public String getDefaultRemoteResourcePath(String imgFileName) {
        // Return the path to an image hosted in the resources folder of the server (the one of the login)
        String resPath = mRemoteResourcePath;
        // Guard for a base without a trailing slash; "logo.png" then becomes
        // "a/b/resources/logo.png".
        if (!resPath.endsWith("/")) {
            resPath += "/";
        }
        resPath += imgFileName;
        return resPath;
    }

    /**
     * Each call returns a new instance, so options and the progress bar from one load never carry
     * over to the next.
     */
    public static AppImage with(Context ctx) {
        return new AppImage(ctx);
    }

    // Paths
    public AppImage load(String imgFilePath) {
        Logger.d("AppImage - load: " + imgFilePath);
        try {
            // If Glide throws, the exception is dropped and mRequestBuilder keeps its previous
            // value, null for a new instance, so a later into does nothing.
            mRequestBuilder = mRequestManager.load(imgFilePath);
        } catch (Exception ex) {}
        return this;
    }

    public AppImage loadDefault(String imgFileName) {
        // Load default image
        load(getDefaultRemoteResourcePath(imgFileName));
        return this;
    }

    public AppImage resize(int width, int height) {
        if (mOptions == null) {
            mOptions = new RequestOptions();
        }
        // Override fixes the decoded size in pixels; creating options here also means into will
        // not add its default centerInside and placeholder.
        mOptions.override(width, height);
        return this;
    }

    public AppImage resize(int width) {
        if (mOptions == null) {
            mOptions = new RequestOptions();
        }
        // The single-value override uses the same size for width and height.
        mOptions.override(width);
        return this;
    }

    public AppImage displayWidth(int maxWidth, int maxHeight) {
        if (mOptions == null) {
            mOptions = new RequestOptions();
        }
        // Same effect as resize(width, height): the values become a fixed override size, not an
        // upper bound.
        mOptions.override(maxWidth, maxHeight);
        return this;
    }

    public AppImage progress(ProgressBar pb) {
        mPb = pb;
        // Shown at once; only the listener in into hides it again, so a progress bar set without a
        // later successful into stays visible.
        if (mPb != null) { mPb.setVisibility(View.VISIBLE); }
        return this;
    }

    @SuppressLint("CheckResult")
    public void into(ImageView img, Callback callback) {
        // Without a successful load there is no request, and neither callback method is invoked.
        if (mRequestBuilder != null) {
            // Load result listener
            mRequestBuilder.listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                    Logger.d("AppImage - onLoadFailed");
                    if (mPb != null) { mPb.setVisibility(View.GONE); }
                    if (e != null) { e.printStackTrace(); }
                    if (callback != null) {
                        callback.onError();
                    }
                    // Returning false lets Glide go on and notify the target as usual.
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    Logger.d("AppImage - onResourceReady");
                    if (mPb != null) { mPb.setVisibility(View.GONE); }
                    if (callback != null) {
                        // Glide's DataSource is translated case by case; for example, a hit in
                        // memory reports MEMORY_CACHE.
                        ResourceDataSource rDataSource = ResourceDataSource.UNDEFINED;
                        switch (dataSource) {
                            case LOCAL:                 { rDataSource = ResourceDataSource.LOCAL; break; }
                            case REMOTE:                { rDataSource = ResourceDataSource.REMOTE; break; }
                            case DATA_DISK_CACHE:       { rDataSource = ResourceDataSource.DATA_DISK_CACHE; break; }
                            case RESOURCE_DISK_CACHE:   { rDataSource = ResourceDataSource.RESOURCE_DISK_CACHE; break; }
                            case MEMORY_CACHE:          { rDataSource = ResourceDataSource.MEMORY_CACHE; break; }
                        }
                        callback.onSuccess(rDataSource);
                    }
                    return false;
                }
            });
                // These defaults apply only when no resize or displayWidth call created options
                // earlier.
                if (mOptions == null) {
                    mOptions = new RequestOptions();
                    mOptions.centerInside();
                    // Default options: center inside with a placeholder drawable
                    mOptions.placeholder(R.drawable.default_img_placeholder);
                }
                mRequestBuilder.apply(mOptions);
                // The target copies the drawable into the view. When img is null, as from
                // intoCache, the image is only loaded, which fills Glide's caches, and the
                // callback still fires.
                mRequestBuilder.into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        if (img != null && resource != null) {
                            try {
                                img.setImageDrawable(resource);
                                // Makes the view visible in case the caller hid it until an image
                                // arrived.
                                img.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }
                    }
                });
        }
    }

    public void into(ImageView img) {
        into(img, null);
    }

    public void intoCache(Callback callback) {
        into(null, callback);
    }

}
