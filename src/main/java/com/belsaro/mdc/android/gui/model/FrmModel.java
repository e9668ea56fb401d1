/*
 * Base activity shared by the app's forms: it records the last resumed form, links a parent form
 * to the child it opened through a static table so that finishing the parent also finishes a live
 * child, and shuts the App down when the form registered as main is destroyed. Every
 * setContentView or addContentView call applies the accent color, wires the toolbar and an
 * optional drawer, then reapplies GUI customization, which onCreate and onResume also do. Results
 * of started activities pass through onActivityResult in a fixed order: photo results from
 * takePhoto or pickPhoto are decoded first, then the one-shot showForm listener, the registered
 * listeners, the close-all cascade and finally the onActivityResultEvent hook. Toasts, message and
 * input dialogs, permission requests and swipe detection are offered to subclasses as helpers
 * built on that shared state.
 */
package com.belsaro.mdc.android.gui.model;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.MaterialSimpleListAdapter;
import com.belsaro.android.lib.gui.dialog.MaterialSimpleListItem;
import com.belsaro.android.lib.gui.dialog.OnDialogInput;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.gui.toolbar.ActionBarDrawerToggleExt;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppActionLog;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppTtsProcess;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class of the application forms.<br>
 */
@SuppressLint("HandlerLeak")
abstract public class FrmModel extends AppCompatActivity implements AppParams.ParamsKeys {

    //****************************************************************************************
    // Activity result
    //****************************************************************************************

    private static final int ACTIVITY_RESULT_CODE_CLOSE_APP = 187324;

    //****************************************************************************************
    // Toast
    //****************************************************************************************

    public static final int MESSAGE_TIME_SHORT = 0;
    public static final int MESSAGE_TIME_LONG = 1;

    //****************************************************************************************
    // Hashtable con i riferimenti ai form aperti
    //****************************************************************************************

    // Static hashtable with FrmDescription (key is the form class name)
    private static final Hashtable<String, FrmDescription> fHsFrmDescription = new Hashtable<>();
    /**
     * One parent-to-child link in fHsFrmDescription. The table key is the opening form's simple
     * class name and className names the child class that showForm started. frm stays null until
     * the child's onCreate finds the entry and stores itself. The parent's finish closes the child
     * only once frm is set, so a child that never reached onCreate is not touched.
     */
    private class FrmDescription {
        private String className;
        private FrmModel frm;
        public FrmDescription(String className, FrmModel frm) {
            this.className = className;
            this.frm = frm;
        }
        public String getClassName() {
            return className;
        }
        public FrmModel getFrm() {
            return frm;
        }
        /**
         * Called from the child's onCreate, which is the only place the shown code fills in the
         * instance.
         */
        public void setFrm(FrmModel frm) {
            this.frm = frm;
        }
    }

    // Reference to last showed form
    private static FrmModel fLastShowedForm = null;

    // Reference to main form
    private static String fMainFormModelClassName = "";

    //****************************************************************************************
    // Gesture detector
    //****************************************************************************************

    // Swipe detector
    private static final int MIN_SENSITY_TO_DETECT_SWIPE = 100;
    /**
     * Swipe thresholds used by onFling. The horizontal velocity reported by GestureDetector must
     * exceed 6000 in absolute value, and the horizontal distance between the down and the current
     * event must exceed 100. For example, a fling from x=500 to x=300 at velocityX -7000 passes
     * both checks and counts as right to left, while the same path at 5000 is ignored.
     */
    private static final int MIN_VELOCITY_TO_DETECT_SWIPE = 6000;

    // Gesture detector
    private GestureDetector mGestureDetector;

    // Drawer slide offset, needed to adjust status bar color
    private float mDrawerSlideOffset = 0.0f;

    // Flag to control if the gestures has to be managed or not
    private boolean mGestureDetectorEnabled = true;

    //****************************************************************************************
    // Callback
    //****************************************************************************************

    // Callback called after a form has been shown
    private OnActivityResultListener mShowFormOnActivityResultListener = null;
    /**
     * Long-lived listeners that onActivityResult notifies on every result, in insertion order,
     * after the one-shot showForm listener has run. A listener added twice fires twice per result.
     * Removing a listener that was never added does nothing.
     */
    private Vector<OnActivityResultListener> mListOfOnActivityResultListener = new Vector<OnActivityResultListener>();

    //****************************************************************************************
    // Toolbar e DrawerLayout
    //****************************************************************************************

    // Toolbar
    private Toolbar mToolbar = null;

    // Dialog title
    protected String mDialogTitle = "";

    //****************************************************************************************
    // Permession process
    //****************************************************************************************

    private RequestPermessionCallback mRequestPermissionCallback = null;


    //****************************************************************************************
    // Take photo
    //****************************************************************************************

    private static final int ACTIVITY_REQUEST_CODE_TAKE_PHOTO_ACTIVITY = 36592;

    /**
     * Temporary JPEG the camera app writes into. takePhoto creates it before the camera starts.
     * onActivityResult reads its EXIF data, decodes it and then deletes it.
     */
    private File mTempPhotoFile = null;
    /**
     * Content uri for mTempPhotoFile that is handed to the camera app. The read and write grants
     * given in takePhoto are revoked through this same uri after the photo has been handled.
     */
    private Uri mTakePhotoURI = null;

    /**
     * Callback method triggered after the execution of {@link FrmModel#takePhoto(TakeOrPickPhotoCallback)}
     * or {@link #pickPhoto(TakeOrPickPhotoCallback)}.
     */
    public interface TakeOrPickPhotoCallback {
        /**
         * Method triggered when a photo has been retrieved.
         *
         * @param mBitmap   the bitmap taken or selected by the user.
         */
        public void onPhoto(Bitmap mBitmap);
    }

    /**
     * Shared by takePhoto, pickPhoto and takeOrPickPhoto. Each call replaces it, and
     * onActivityResult hands the decoded bitmap to whichever callback was set last. It is not
     * cleared after delivery, so it stays in place for the next photo result.
     */
    private TakeOrPickPhotoCallback mTakeOrPickPhotoCallback = null;

    //****************************************************************************************
    // Drawer
    //****************************************************************************************
    private DrawerLayout mDrawer = null;
    /**
     * Created in setToolbarAndDrawerLayout only when a drawer view is found. The drawer helpers
     * therefore check mDrawer first and then use mToggle.
     */
    private ActionBarDrawerToggleExt mToggle = null;

    //****************************************************************************************
    // Construttore
    //****************************************************************************************

    /**
     * If the value screenPadding is greater than zero calls setViewAsPopup, then calls onCreate(Bundle).<br>
     *
     * @param savedInstanceState	instance state.
     * @param screenPadding 		if > 0 call setViewAsPopup, value is the padding of the popup over the screen.
     */
    protected void onCreate(Bundle savedInstanceState, int screenPadding) {
        // The window is resized before the regular onCreate runs, so a subclass calling this
        // overload has its popup size set before it sets its content view.
        if (screenPadding > 0) {
            setViewAsPopup(screenPadding);
        }
        // On create
        Logger.d("FrmModel.onCreate screenPadding("+screenPadding+") " + this.getLocalClassName());
        // Delegates to the overridden onCreate below. The full base setup (toast handler,
        // customization, gesture detector and parent-table link) therefore runs for popup forms as
        // well.
        this.onCreate(savedInstanceState);
    }

    //****************************************************************************************
    // Ciclo di vita del Form
    //****************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set activity keep screen always on
        if(AppParams.getInstance().getIntValue("guicustomdisplayalwayson")!=0){
            // The screen stays on for the life of this window whenever the integer parameter is
            // non-zero. This class only adds the flag and never clears it.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // getLocalClassName gives the class name relative to the application package. It is used
        // both for logging and to look up this form's entry in the parent table below.
        String localClassName = this.getLocalClassName();

        // On create
        Logger.d("FrmModel.onCreate " + localClassName);

        // Toast handler
        mToastHandler = new MdcHandler() {
            // Toasts are posted through this handler rather than shown directly, so showToast only
            // queues a message. The text is parsed as HTML and reduced to plain text, so
            // "<b>Done</b>" is shown as "Done". The short duration is always used.
            @Override
            public void handleMessage(Message msg) {
                try {
                    String msgText = (String)msg.obj;
                    String msgTextHtml = "";
                    // The flags overload of Html.fromHtml exists from Android N on. Older devices
                    // use the single-argument form.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                        msgTextHtml = Html.fromHtml(msgText, Html.FROM_HTML_MODE_LEGACY).toString();
                    } else {
                        msgTextHtml = Html.fromHtml(msgText).toString();
                    }
                    Toast.makeText(FrmModel.this, msgTextHtml, Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {
                    // A message whose obj is not a String, or any failure while building the
                    // toast, is logged and dropped so the handler keeps working.
                    Logger.e(e);
                }
            }
        };

        // Settaggi GUI
        setGuiCustomization();

        // Gesture
        initGestureDetector();

        // Link this instance to the description registered by the form that opened it
        Enumeration<FrmDescription> elements = fHsFrmDescription.elements();
        // Walks every entry that a parent registered in showForm and stores this instance in the
        // first entry whose child class name equals this form's local class name. That link is
        // what lets the parent's finish close this form later. When nothing matches, no link is
        // made.
        FrmDescription frmDescription = null;
        while (elements.hasMoreElements()) {
            frmDescription = elements.nextElement();
            if (frmDescription.getClassName().equals(localClassName)) {
                frmDescription.setFrm(this);
                break;
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("FrmModel.onStart " + this.getLocalClassName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.d("FrmModel.onRestart " + this.getLocalClassName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        String localClassName = this.getLocalClassName();
        Logger.d("FrmModel.onResume " + localClassName);

        // Set last showed form
        fLastShowedForm = this;


        // The subclass hook runs before the customization and the status bar color are reapplied,
        // so both reflect their state after the hook has run.
        onResumed();

        // Customization is reapplied on every resume, so settings changed while this form was in
        // the background take effect when it returns.
        setGuiCustomization();
        // Restores the status bar tint from the drawer offset saved in onDrawerSlide.
        updateStatusBarColor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("FrmModel.onPause " + this.getLocalClassName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("FrmModel.onStop " + this.getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Chiudo la finestra di attesa
        ProgressDialog.dismissWaitingDialog();

        // The simple class name is used here because showForm stores fMainFormModelClassName with
        // getSimpleName. When the form with that name is destroyed, App is shut down after the
        // waiting dialog has been dismissed.
        String localClassName = this.getClass().getSimpleName();
        Logger.d("FrmModel.onDestroy " + localClassName + " ( main form is : " + fMainFormModelClassName + ")");



        //
        // Deinizializzo la classe App
        //
        if ( localClassName.equals(fMainFormModelClassName) == true ) {
            App.getInstance().shutDown();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d("FrmModel.onConfigurationChanged " + this.getLocalClassName());
        // When the activity handles a configuration change itself (as declared in the manifest),
        // the status bar is recolored from the current drawer offset.
        updateStatusBarColor();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("FrmModel.onSaveInstanceState " +  this.getLocalClassName());
    }

    /**
     * Static and updated only in onResume, so it points to the form that was most recently resumed
     * in any instance of this class.
     */
    public static FrmModel getLastShowedForm() {
        return fLastShowedForm;
    }




    /**
     * Method called when the current activity is closed.
     */
    @UiThread
    @Override
    public void finish() {
        // super.finish runs first. The table cleanup below then removes links where this form is
        // the child. If this form opened a child that is still linked, that child is finished too,
        // and its own finish repeats the same cleanup further down the chain.
        super.finish();

        String localClassName = this.getClass().getSimpleName();
        Logger.d("FrmModel.finish " + localClassName + " ( main form is : " + fMainFormModelClassName + ")");

        // Remove every entry that points to the closing form as child
        Enumeration<String> keys = fHsFrmDescription.keys();
        FrmDescription tmpFrmDescription = null;
        String key = null;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            tmpFrmDescription = fHsFrmDescription.get(key);
            if (tmpFrmDescription.getClassName().equals(localClassName)) {
                fHsFrmDescription.remove(key);
                Logger.d("FrmModel.finish Removing child (" + localClassName + ") from " + key);
            }
        }
        // If the closing form has an open child, close the child too
        if (fHsFrmDescription.containsKey(localClassName)==true) {
            tmpFrmDescription = fHsFrmDescription.get(localClassName);
            // A null frm means the child never linked itself in onCreate. In that case nothing is
            // finished and the entry stays in the table.
            if (tmpFrmDescription.getFrm()!=null) {
                // The link is removed before the child's finish runs, so the recursive cleanup no
                // longer finds it.
                fHsFrmDescription.remove(tmpFrmDescription.getClassName());
                Logger.d("FrmModel.finish Closing child (" + tmpFrmDescription.getClassName() + ")");
                tmpFrmDescription.getFrm().finish();
            }
        }
    }


    /**
     * Closes the drawer after a short delay.
     */
    protected void closeDrawerMenu() {
        // The drawer is closed 100 milliseconds later through a one-off handler message rather
        // than at once. mDrawer is read when the message is handled, not when this method is
        // called.
        new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                FrmModel.this.mDrawer.closeDrawer(Gravity.START);
            }
        }.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Method to know if the drawer is open or not.
     */
    protected boolean isDrawerOpen() {
        // Returns false for layouts without a drawer_layout view, because mDrawer is then null.
        if (mDrawer!=null) {
            return mDrawer.isDrawerOpen(Gravity.START);
        }else {
            return false;
        }
    }

    /**
     * Method to hide the drawer indicator and show the home button.
     */
    protected void hideDrawerIndicatorAndShowHomeButton() {
        // Acts only when a drawer exists and its indicator is currently shown, so repeated calls
        // do nothing. It replaces the drawer indicator with the up arrow and locks the drawer
        // closed so it cannot be swiped open.
        if ( (mDrawer!=null) && (mToggle.isDrawerIndicatorEnabled()==true) ) {

            // Set other properties
            mToggle.setDrawerIndicatorEnabled(false);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Set additional property
            try {
                // Any exception from this extra call is ignored, and the settings made just above
                // stay in effect.
                getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Method to show the drawer indicator and hide home button.
     */
    protected void showDrawerIndicatorAndHideHomeButton() {
        // Mirror of hideDrawerIndicatorAndShowHomeButton. It acts only while the indicator is off:
        // it turns the up arrow off, restores the indicator and unlocks the drawer so it can be
        // swiped open again.
        if ( (mDrawer!=null) && (mToggle.isDrawerIndicatorEnabled()==false) ) {
            // Set other properties
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            // Set additional property
            try {
                getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
            } catch (Exception e) {
            }
            // Set other properties
            mToggle.setDrawerIndicatorEnabled(true);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    //****************************************************************************************
    // Touch events
    //****************************************************************************************

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // Every touch is fed to the gesture detector first and then dispatched normally. The
        // detector's return value is ignored, so a detected swipe never keeps the touch from
        // reaching the views.
        try {

            // Dispatch touch event
            if (mGestureDetector!=null) {
                mGestureDetector.onTouchEvent(ev);
            }

            return super.dispatchTouchEvent(ev);

        } catch (Exception e) {
            e.printStackTrace();
            // An exception anywhere in dispatch is printed and the event is reported as not
            // handled.
            return false;
        }
    }

    //****************************************************************************************
    // MATERIAL GUI customization
    //****************************************************************************************

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        super.setContentView(layoutResId);

        // For a layout id, the accent color can only be applied after super.setContentView has
        // inflated it. The first child of the android.R.id.content container is taken as the form
        // view. Any failure leaves the layout uncolored.
        try {
            // Applay accent color
            View frmView = ((ViewGroup)((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
            ColorHelper.applyAccentColor(frmView, AppGuiCustomization.getInstance().getAccentColor());
        }catch (Exception e) {
        }

        // Setup toolbar and drawer layout
        setToolbarAndDrawerLayout();

        // Gui customization
        setGuiCustomization();
    }

    /**
     * The view-based variants color the given view before attaching it, then run the same toolbar,
     * drawer and customization steps as the layout-id version.
     */
    @Override
    public void setContentView(View view) {

        // Applay accent color
        ColorHelper.applyAccentColor(view, AppGuiCustomization.getInstance().getAccentColor());

        // Call super
        super.setContentView(view);

        // Setup toolbar and drawer layout
        setToolbarAndDrawerLayout();

        // Gui customization
        setGuiCustomization();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        // Applay accent color
        ColorHelper.applyAccentColor(view, AppGuiCustomization.getInstance().getAccentColor());

        // Call super
        super.setContentView(view, params);

        // Setup toolbar and drawer layout
        setToolbarAndDrawerLayout();

        // Gui customization
        setGuiCustomization();
    }

    /**
     * addContentView also reruns the toolbar and drawer lookup, so a toolbar or drawer inside the
     * added view is picked up and replaces the earlier references.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {

        // Applay accent color
        ColorHelper.applyAccentColor(view, AppGuiCustomization.getInstance().getAccentColor());

        // Call super
        super.addContentView(view, params);

        // Setup toolbar and drawer layout
        setToolbarAndDrawerLayout();

        // Gui customization
        setGuiCustomization();
    }

    /**
     * Null until a content view that contains an R.id.toolbar view has been set.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Returns the first child of the content container. It returns null when the container is
     * missing or the child is not a ViewGroup, because the exception is swallowed.
     */
    protected View getRootView() {
        ViewGroup rootView = null;
        try {
            rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        } catch (Exception e) {
        }
        return rootView;
    }

    /**
     * Called from setContentView() to set up the toolbar and the drawer layout
     */
    private void setToolbarAndDrawerLayout() {

        // StateListAnimator and view elevation are available only from Lollipop on, so older
        // devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Applay elevation in order to show a shadow below the ActionBar
            try {
                float elevation = getResources().getDimension(R.dimen.app_bar_elevation);
                if (elevation >= 0) {
                    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.toolbarlayout);
                    StateListAnimator stateListAnimator = new StateListAnimator();
                    ObjectAnimator rippleAnim = ObjectAnimator.ofFloat(appBarLayout, "elevation", elevation);
                    // An animator registered for the empty state set matches every state. The app
                    // bar therefore keeps this elevation in all states, in place of its default
                    // state animator.
                    stateListAnimator.addState(new int[]{}, rippleAnim);
                    appBarLayout.setStateListAnimator(stateListAnimator);
                }
            }catch (Throwable t) {
            }
        }

        // Setup toolbar
        try {
            // A layout without R.id.toolbar leaves mToolbar null and the support action bar is not
            // set.
            mToolbar  = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar!=null) {
                setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }catch (Throwable t) {
        }

        // Setup drawer layout
        try {
            // mDrawer becomes null for layouts without R.id.drawer_layout, which turns every
            // drawer helper into a no-op. mToggle is only created when a drawer exists.
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (mDrawer!=null) {
                // Start custom ActionBarDrawerToggleExt
                mToggle = new ActionBarDrawerToggleExt(this, mDrawer, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                mDrawer.setDrawerListener(mToggle);
                // syncState aligns the toggle icon with the drawer's current open or closed state.
                mToggle.syncState();
                mToggle.setOnActionBarDrawerToggleListener(new ActionBarDrawerToggleExt.OnActionBarDrawerToggleListener() {
                    // The slide offset goes from 0 when closed to 1 when open. Storing it lets
                    // updateStatusBarColor tint the status bar in step with the drawer, and the
                    // offset is then passed on to the listener set with setDrawerLayoutListener.
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // Save current slide offeset
                        mDrawerSlideOffset = slideOffset;
                        // Update status bar color according with teh current slide offset
                        updateStatusBarColor();
                        // Notify the event
                        if (mOnDrawerListener!=null) {
                            mOnDrawerListener.onDrawerSlide(drawerView, slideOffset);
                        }
                    }
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Notify the event
                        if (mOnDrawerListener!=null) {
                            mOnDrawerListener.onDrawerOpened(drawerView);
                        }
                    }
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Notify the event
                        if (mOnDrawerListener!=null) {
                            mOnDrawerListener.onDrawerClosed(drawerView);
                        }
                    }
                });
                // Toolbar navigation clicks that the toggle passes on are forwarded to the
                // onToolbarHomeClick hook, which does nothing unless a subclass overrides it.
                mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onToolbarHomeClick();
                    }
                });
            }
        } catch (Throwable t) {
        }
    }

    //****************************************************************************************
    // Drawer Listener interface
    //****************************************************************************************

    /**
     * Callbacks listener for the drawer layout
     */
    private OnDrawerListener mOnDrawerListener = null;
    /**
     * Only one listener is kept. A later call replaces it, and passing null stops the
     * notifications.
     */
    protected void setDrawerLayoutListener(OnDrawerListener onDrawerListener) {
        mOnDrawerListener = onDrawerListener;
    }

    //****************************************************************************************
    // Gesture detector class
    //****************************************************************************************

    /**
     * Look for swipe in order to call onSwipeRightToLeft and onSwipeLeftToRight
     */
    private void initGestureDetector() {
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // While detection is disabled the fling still reaches the default handler; only
                // the swipe hooks are skipped.
                if (mGestureDetectorEnabled==true) {
                    // Only the horizontal velocity is tested; the vertical velocity is ignored. A
                    // diagonal fling therefore counts as a swipe if its horizontal speed and
                    // horizontal distance pass both thresholds.
                    if (Math.abs(velocityX)>MIN_VELOCITY_TO_DETECT_SWIPE)
                    {
                        // e1 is the down event and e2 the current one. A positive e1 minus e2
                        // means the finger moved left, which counts as a right-to-left swipe.
                        if(e1.getX() - e2.getX() > MIN_SENSITY_TO_DETECT_SWIPE)
                        {
                            onSwipeRightToLeft();
                        }else if(e2.getX() - e1.getX() > MIN_SENSITY_TO_DETECT_SWIPE)
                        {
                            onSwipeLeftToRight();
                        }
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };
        mGestureDetector = new GestureDetector(this, simpleOnGestureListener);
        // Detection starts enabled each time the detector is rebuilt.
        mGestureDetectorEnabled = true;
    }

    /**
     * Update status bar color according to the drawer slide offset
     */
    protected void updateStatusBarColor() {
        // The drawer offset from 0 to 1 is scaled to an alpha of 0 to 255 and truncated. For
        // example, 0.5 gives 127 and a closed drawer gives 0.
        int alpha = (int)(mDrawerSlideOffset * 255f);
        AppGuiCustomization.getInstance().updateStatusBarColor(this, alpha);
    }

    //****************************************************************************************
    // Gesture related methods
    //****************************************************************************************

    /**
     * To be overridden by the subclass activity
     * to detect the left to right swipe gesture.
     */
    protected void onSwipeLeftToRight() {
        // Do nothing
    }

    /**
     * To be overridden by the subclass activity
     * to detect the right to left swipe gesture.
     */
    protected void onSwipeRightToLeft() {
        // Do nothing
    }

    /**
     * To be overridden by the subclass activity to manage toolbar home navigation icon clicked.
     */
    protected void onToolbarHomeClick() {
        // Do nothing
    }

    /**
     * Allow to enable gesture detection
     */
    protected void enableGestureDetector() {
        mGestureDetectorEnabled = true;
    }

    /**
     * Allow to disable gesture detection
     */
    protected void disableGestureDetector() {
        mGestureDetectorEnabled = false;
    }

    /**
     * Close keyboard
     */
    protected void closeKeyboard() {
        // The work is handed to MainThreadUtil.runOnMainThread. Inside it, a window with no
        // focused view makes getWindowToken throw; that error is swallowed, so the call then does
        // nothing.
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window window = getWindow();
                    View focusedView = window.getCurrentFocus();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Set gui customization
     */
    private void setGuiCustomization() {

        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

        // Set dialog title
        String dialogTitle = getResources().getString(R.string.message_dialog_title);
        // The literal "APP_NAME" in the message_dialog_title resource acts as a marker. With it,
        // dialog titles come from the action bar title in AppGuiCustomization instead of the
        // resource text.
        if (dialogTitle.equals("APP_NAME")) {
            mDialogTitle = appGuiCustomization.getActionBarTitle();
        }else {
            mDialogTitle = dialogTitle;
        }

        // Applay gui customizations
        appGuiCustomization.applyGuiCustomizaztions(this);

    }

    /**
     * Set activity as a popup, method called on the onCreate().
     *
     * @param padding	pixels subtracted from the screen width and height.
     */
    private void setViewAsPopup(int padding) {
        // The padding is subtracted once from each full dimension, not once per side. A 1080x1920
        // display with padding 100 gives a 980x1820 window, fully opaque, with the content behind
        // it dimmed by half.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        Window theWindows = super.getWindow();
        WindowManager.LayoutParams params = theWindows.getAttributes();
        params.height = height - padding;
        params.width = width - padding;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        theWindows.setAttributes(params);
    }

    //****************************************************************************************
    // Gestione visualizzazione MsgBox
    //****************************************************************************************

    /**
     * Show Sync Dialog
     */
    public void showSyncDialog() {
        ProgressDialog.showSyncDialog(this);
    }

    /**
     * Shows the given form.
     */
    public void showForm(Class<?> showClass, boolean parentStartRunning, boolean isMainForm) {
        // Uses request code 0, with no bundle and no result listener.
        showForm(showClass, 0, null, parentStartRunning, isMainForm);
    }

    /**
     * Shows the given form.
     */
    public void showForm(Class<?> showClass, int requestCode, boolean parentStartRunning, boolean isMainForm) {
        showForm(showClass, requestCode, null, parentStartRunning, isMainForm);
    }

    /**
     * Shows the given form.
     */
    public void showForm(Class<?> showClass, int requestCode, Bundle bundle, boolean parentStartRunning, boolean isMainForm) {
        showForm(showClass, requestCode, bundle, parentStartRunning, isMainForm, null);
    }

    /**
     * Shows the given form.
     * If parentStartRunning is false the current form is closed, otherwise it is kept open
     * and registered as parent of the new form.
     * If isMainForm is true the new form becomes the main form.
     */
    public void showForm(Class<?> showClass, int requestCode, Bundle bundle, boolean parentStartRunning, boolean isMainForm, OnActivityResultListener showFormOnActivityResultListener) {

        // mShowFormOnActivityResultListener is overwritten on every call, and a null argument
        // clears any listener left by an earlier showForm.
        Logger.d("FrmModel.showForm " + showClass.getSimpleName());

        // Set call back
        mShowFormOnActivityResultListener = showFormOnActivityResultListener;


        // The main form is remembered by its simple class name. When the form with that name is
        // destroyed, onDestroy shuts App down.
        if (isMainForm == true) {
            fMainFormModelClassName = showClass.getSimpleName();
            Logger.d("FrmModel.showForm set main form: " + fMainFormModelClassName);
        }

        Intent intent = new Intent(this, showClass);

        // Set bundle
        if (bundle!=null) {
            intent.putExtras(bundle);
        }

        // Start activity
        startActivityForResult(intent, requestCode);

        // After start activity
        if (parentStartRunning) {
            // The current form is recorded as the parent of the new form under its own simple
            // class name. Only one child per parent is kept, so a later showForm with
            // parentStartRunning replaces the earlier link. The new form's onCreate then fills in
            // its instance. Otherwise this form finishes right after starting the new one, which
            // also runs the table cleanup in finish.
            fHsFrmDescription.put(this.getClass().getSimpleName(), (new FrmDescription(showClass.getName(), null)));
        }else {
            // Chiudiamo la activity
            finish();
        }
    }


    private MdcHandler mToastHandler = null;

    /**
     * Show toast
     */
    public void showToast(String msg) {
        // Messages sent before onCreate has created the handler are dropped without notice.
        if (mToastHandler!=null) {
            Message msgMessage = mToastHandler.obtainMessage();
            msgMessage.obj = msg;
            mToastHandler.sendMessage(msgMessage);
        }
    }

    /**
     * Show an alert messagebox.
     */
    public void showDialog(String msg, String okButton) {
        // Every showDialog overload ends in the eight-argument version with an empty title, no
        // image id (0) and no title color (0).
        this.showDialog(msg, okButton, null, null, null);
    }

    /**
     * For input dialogs, onPositiveButton receives the entered text. onNegativeButton fires from
     * the cancel button.
     */
    public interface DialogCallback {
        void onPositiveButton(String inputText);
        void onNegativeButton();
        void onNeutralButton();
    }

    /**
     * Show an alert messagebox.
     */
    public void showDialog(String msg, String okButton, final DialogCallback callback) {
        this.showDialog(msg, okButton, null, null, callback);
    }

    /**
     * Show an alert messagebox.
     */
    public void showDialog(String msg, String okButton, String cancelButton, final DialogCallback callback) {
        this.showDialog(msg, okButton, cancelButton, null, callback);
    }

    /**
     * Show an alert messagebox.
     */
    public void showDialog(String msg, String okButton, String cancelButton, String neutralButton, final DialogCallback callback) {
        this.showDialog("", msg, okButton, cancelButton, neutralButton, 0, 0, callback);
    }

    /**
     * Show a messagebox.
     */
    public void showDialog(String title, String msg, String okButton, String cancelButton, String neutralButton, int idImageView, int titleColor, final DialogCallback callback) {
        // A null or blank title such as "  " is passed on as null, so GuiUtils receives no title.
        GuiUtils.showDialog(this, title!=null && title.trim().length() > 0?title:null, msg, okButton, cancelButton, neutralButton, idImageView, titleColor, callback);
    }

    /**
     * Show an input messagebox.
     */
    public void showInputDialog(String msg, boolean isPassword, String okButton, String cancelButton, final DialogCallback callback) {
        // The limits -1 and -1 skip the length range, so this overload accepts input of any
        // length.
        showInputDialog(msg, isPassword, -1, -1, okButton, cancelButton, callback);
    }

    /**
     * Show an input messagebox.
     */
    public void showInputDialog(String content, boolean isPassword, int minInputLength, int maxInputLength, String okButton, String cancelButton, final DialogCallback callback) {
        try {

            // Crea e inizializza il dialogo
            final CustomDialogBuilder mCustomDialogBuilder = new CustomDialogBuilder(this);
            // The title comes from setGuiCustomization, and a blank title is left off the dialog.
            if ( (mDialogTitle!=null) && (mDialogTitle.trim().length()>0) ) {
                mCustomDialogBuilder.setTitle(mDialogTitle);
            }
            // The content is shown as rendered HTML, while the text-to-speech step below receives
            // the raw string with its tags.
            mCustomDialogBuilder.setContent(Html.fromHtml(content));
            // The dialog cannot be cancelled from outside, so it closes only through one of its
            // buttons.
            mCustomDialogBuilder.setCancelable(false);

            // Set password input in order to convert the input text in the dots dialog version
            if (isPassword) {
                // The password variation shows typed characters as dots.
                mCustomDialogBuilder.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }else {
                mCustomDialogBuilder.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // A length range is applied only when both limits are zero or more.
            if ( (minInputLength>=0) && (maxInputLength>=0) ) {
                mCustomDialogBuilder.setInputRange(minInputLength, maxInputLength);
            }
            // The input listener is what reports the text when OK is pressed. The positive button
            // itself gets no click listener.
            mCustomDialogBuilder.setInput(false, new OnDialogInput() {
                @Override
                public void onInput(CustomDialog dialog, CharSequence input) {
                    if (callback!=null) {
                        // Return the input text
                        callback.onPositiveButton(input.toString());
                    }
                }
            });

            // Set pulsante positivo sempre abilitato
            mCustomDialogBuilder.setPositiveButton(okButton, null);

            // Set pulsante negativo
            if ( (cancelButton!=null) && (cancelButton.trim().length()>0) ) {
                // The cancel button is shown only when its label is not blank. Without it, the
                // dialog can only be closed through OK.
                mCustomDialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback!=null) {
                            // Call the negative button
                            callback.onNegativeButton();
                        }
                    }
                });
            }

            mCustomDialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            mCustomDialogBuilder.show();
        } catch (Exception e) {
            Logger.e(e);
        }

        //
        // Speak alerts
        //
        if (AppParams.getInstance().getIntValue("speakalerts")!=0) {
            AppTtsProcess instance = AppTtsProcess.getInstance();
            if (instance!=null) {
                instance.speak(content);
            }
        }
    }

    //****************************************************************************************
    // Handling onActivityResultEvent
    //****************************************************************************************

    /**
     * Closes this form and asks the calling forms to close too.
     */
    public void closeAllActivities() {
        // This special result code reaches the parent's onActivityResult, which sets the same
        // result and finishes itself. The close therefore travels up through every form that was
        // started for a result.
        setResult(ACTIVITY_RESULT_CODE_CLOSE_APP);
        finish();
    }

    /**
     * Handles the photo results, then notifies the listeners and onActivityResultEvent.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Camera result: mTempPhotoFile must still hold the file set by takePhoto. The orientation
        // is read from the file's EXIF data before decoding, because the decoded Bitmap carries no
        // EXIF tag.
        if ((requestCode == ACTIVITY_REQUEST_CODE_TAKE_PHOTO_ACTIVITY) && (resultCode == RESULT_OK)) {

            Bitmap bitmapImage = null;
            FileInputStream fis = null;
            try {
                ExifInterface exif = new ExifInterface(mTempPhotoFile.getAbsolutePath());
                int bitmapOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                fis = new FileInputStream(mTempPhotoFile);
                bitmapImage = BitmapFactory.decodeStream(fis);
                fis.close();

                //Per eliminare il file temp
                mTempPhotoFile.delete();

                // Fix to resolve orientation problem
                Bitmap rotatedBitmap = null;
                // EXIF orientations of 90, 180 or 270 degrees are undone by rotating the bitmap by
                // that angle. Normal orientation and every other value, including mirrored ones,
                // leave it unchanged.
                switch (bitmapOrientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotatedBitmap = BitmapUtils.rotateBmp(bitmapImage, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotatedBitmap = BitmapUtils.rotateBmp(bitmapImage, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotatedBitmap = BitmapUtils.rotateBmp(bitmapImage, 270);
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                        default:
                            rotatedBitmap = bitmapImage;
                }


                // A failed decode yields null and skips the callback. The callback stays set
                // either way.
                if (rotatedBitmap!=null && mTakeOrPickPhotoCallback!=null) {
                    mTakeOrPickPhotoCallback.onPhoto(rotatedBitmap);
                }

                // Revoke Uri permission
                revokeUriPermission(mTakePhotoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } catch (Exception e1) {
                // Any failure here is only logged, so the grant revoke may be skipped and the
                // generic dispatch below still runs.
                Logger.e(e1);
            }
        }

        else if ((requestCode == ACTIVITY_REQUEST_CODE_PICK_PHOTO_ACTIVITY) && (resultCode == RESULT_OK) && (data!=null)) {

            // Gallery result: the picked content uri is queried for the MediaStore DATA column to
            // obtain a file path, which is then opened as an ordinary file.
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imgDecodableString = cursor.getString(columnIndex);
            cursor.close();

            FileInputStream fis = null;
            try {

                File file = new File(imgDecodableString);
                if (file.exists() == false) {
                    // The file does not exist, opening it below fails and is logged
                    this.showToast("Elemento non selezionabile.");
                }

                // A missing file fails here after the toast above, and the error is logged in the
                // catch.
                fis = new FileInputStream(imgDecodableString);
                Bitmap bitmapImage = BitmapFactory.decodeStream(fis);

                fis.close();

                if (bitmapImage!=null && mTakeOrPickPhotoCallback!=null) {
                    mTakeOrPickPhotoCallback.onPhoto(bitmapImage);
                }

            } catch (Throwable t) {
                Logger.e(t);
            }finally {
                // The stream is closed a second time in finally, and any error from that close is
                // ignored.
                try {
                    fis.close();
                } catch (Exception e) {
                    //Se fallisce la close del file dentro il finally non gestisco nulla.
                }


            }

        }

        // The showForm listener is one-shot. It receives whatever result arrives next, including
        // photo results, and is then cleared.
        if (mShowFormOnActivityResultListener!=null) {
            mShowFormOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
            mShowFormOnActivityResultListener = null;
        }

        // Registered listeners see every result and stay registered until
        // removeActivityResultListener is called.
        if (mListOfOnActivityResultListener!=null) {
            for (OnActivityResultListener listener : mListOfOnActivityResultListener) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }


        // A child closed with closeAllActivities passes its close code on here, so this form
        // finishes too and hands the same code to its own parent. onActivityResultEvent below
        // still runs after finish.
        if (resultCode == ACTIVITY_RESULT_CODE_CLOSE_APP) {
            setResult(ACTIVITY_RESULT_CODE_CLOSE_APP);
            finish();
        }

        onActivityResultEvent(requestCode, resultCode, data);

    }

    /**
     * Add result listener
     */
    public void addActivityResultListener(OnActivityResultListener onActivityResultListener) {
        // Vector methods are synchronized, so add and remove may be called while the list is also
        // used elsewhere.
        mListOfOnActivityResultListener.add(onActivityResultListener);
    }

    /**
     * Remove result listener
     */
    public void removeActivityResultListener(OnActivityResultListener onActivityResultListener) {
        mListOfOnActivityResultListener.remove(onActivityResultListener);
    }

    /**
     * To be overridden by the subclass activity to manage onActivityResult event.
     * The method is called at the end of the internal method onActivityResult.
     */
    protected void onActivityResultEvent(int requestCode, int resultCode, Intent data) {

    }

    //****************************************************************************************
    // Abstract methods (uno per ciascun form)
    //****************************************************************************************

    /**
     * Tells if the current form is an auto sync form.
     */
    protected abstract boolean isAutoSyncForm();


    //****************************************************************************************
    // Core method
    //****************************************************************************************

    /**
     * To be overridden by the subclass activity to manage onResume event.
     * The method is called by the internal method onResume.
     */
    protected void onResumed() {

    }

    /**
     * Requests the given permission, or notifies the callback at once if it is already granted.
     */
    public void getPermission(@NonNull String permission, @NonNull int reqCode, @NonNull RequestPermessionCallback requestPermessionCallback) {
        // Handles one permission per request. The callback is kept in a single field, so a second
        // request made before the first answer arrives replaces the callback that
        // onRequestPermissionsResult will call. When the permission is already granted,
        // onPermissionGranted runs synchronously inside this call.
        final String[] permissions = new String[1]; permissions[0] = permission;
        FrmModel.this.mRequestPermissionCallback = requestPermessionCallback;
        if (App.checkSelfPermission(FrmModel.this, permission)!=PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Let's ask the user
            ActivityCompat.requestPermissions(FrmModel.this, permissions, reqCode);
        }else {
            // Permession has been granted
            mRequestPermissionCallback.onPermissionGranted(reqCode);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        try {
            boolean granted = false;
            // Only the first entry of grantResults decides the outcome. An empty array, as Android
            // delivers when a request is interrupted, throws here and is swallowed, so neither
            // callback runs and nothing is logged.
            if (grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }

            if (mRequestPermissionCallback!=null) {
                if (granted) {
                    mRequestPermissionCallback.onPermissionGranted(requestCode);
                } else {
                    mRequestPermissionCallback.onPermissionDenied(requestCode);
                }
            }

            // The outcome is logged as two strings, for example "PERMISSION:
            // android.permission.CAMERA" and "GRANTED: true".
            String[] paramsValues = new String[2];
            paramsValues[0] = "PERMISSION: "+permissions[0];
            paramsValues[1] = "GRANTED: "+granted;
            AppActionLog.getInstance().addActionLog(AppActionLog.Action.REQUEST_PERMISSION, paramsValues);

        }catch (Exception e) {
            return;
        }
    }


    /**
     * Asks for the CAMERA permission with request code 0 and starts the camera only once it is
     * granted. A denial is ignored, but the callback stored here stays set.
     */
    public void takePhoto(@NonNull TakeOrPickPhotoCallback takePhotoCallback) {

        mTakeOrPickPhotoCallback = takePhotoCallback;

        getPermission(Manifest.permission.CAMERA, 0, new RequestPermessionCallback() {
            @Override
            public void onPermissionGranted(int reqCode) {
                try {
                    // Temporary folder for the photo
                    File photoFolder = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, "tmp");
                    photoFolder.mkdirs();
                    // The file name starts with the current time in milliseconds, so each shot
                    // gets a new temp file inside a tmp subfolder that mkdirs creates when it is
                    // missing.
                    final String fileName = System.currentTimeMillis()+"_tmpPhoto.jpg";
                    mTempPhotoFile = new File(photoFolder, fileName);
                    // FileProvider turns the file into a content uri under the given authority.
                    // The file must lie inside a path that the provider exposes, otherwise
                    // getUriForFile throws and the error is logged below.
                    mTakePhotoURI = FileProvider.getUriForFile(FrmModel.this, "com.belsaro.mdc.android.gui.smmob.provider", mTempPhotoFile);
                    final Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, mTakePhotoURI);
                    // Let every camera app write to the photo uri
                    for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        // Each app that can handle the capture intent gets read and write access
                        // to the uri, because the chooser may pick any of them.
                        grantUriPermission(packageName, mTakePhotoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // The result comes back in onActivityResult under the take-photo request code.
                    startActivityForResult(i, ACTIVITY_REQUEST_CODE_TAKE_PHOTO_ACTIVITY);
                } catch (Exception e1) {
                    Logger.e(e1);
                }
            }
            @Override
            public void onPermissionDenied(int reqCode) {
                // Do nothing
            }
        });
    }

    /**
     * Request code for the gallery pick. Like the take-photo code, it fits in 16 bits, and it must
     * not match a code that subclasses pass to showForm, or a RESULT_OK from that form would be
     * treated as a photo.
     */
    private static final int ACTIVITY_REQUEST_CODE_PICK_PHOTO_ACTIVITY = 56592;
    public void pickPhoto(@NonNull TakeOrPickPhotoCallback takePhotoCallback) {
        mTakeOrPickPhotoCallback = takePhotoCallback;
        try {
            final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // No permission is requested here. The picked image is handled in onActivityResult
            // under this request code.
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PICK_PHOTO_ACTIVITY);
        } catch (Exception e1) {
            Logger.e(e1);
        }
    }

    public void takeOrPickPhoto(@NonNull TakeOrPickPhotoCallback takePhotoCallback) {

        final TakeOrPickPhotoCallback callback = takePhotoCallback;
        // Stored now as well, so mTakeOrPickPhotoCallback already holds the new callback even if
        // the dialog is cancelled.
        mTakeOrPickPhotoCallback = takePhotoCallback;
        try {

            // Set list items and on item listener
            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(CustomDialog dialog, int index, MaterialSimpleListItem item) {

                    // Dismiss dialog
                    dialog.dismiss();

                    // Show selected item
                    int idx = (int)item.getId();
                    // Item ids 100 and 101, built below, map to the camera and the gallery, and
                    // any other id does nothing. The dialog is dismissed first, then the chosen
                    // method receives the callback and stores it again.
                    switch (idx) {
                        case 100:
                            takePhoto(callback);
                            break;
                        case 101:
                            pickPhoto(callback);
                            break;
                    }
                }
            });
            // Set list items
            adapter.add(new MaterialSimpleListItem.Builder(this)
                    .id(100)
                    .content(getString(R.string.lblChooseCamera))
                    .icon(R.drawable.ic_camera_grey)
                    .backgroundColor(Color.WHITE)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(this)
                    .id(101)
                    .content(getString(R.string.lblChooseGallery))
                    .icon(R.drawable.ic_image_grey)
                    .backgroundColor(Color.WHITE)
                    .build());

            // Show dialog
            CustomDialogBuilder mCustomDialogBuilder = new CustomDialogBuilder(this);
            mCustomDialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            mCustomDialogBuilder.setTitle(getString(R.string.lblTitleChooseCameraOrGallery));
            // The dialog is cancelable and has a cancel button, so closing it without choosing
            // starts neither the camera nor the gallery.
            mCustomDialogBuilder.setCancelable(true);
            mCustomDialogBuilder.adapter(adapter, null);
            mCustomDialogBuilder.setNegativeButton(R.string.cancel, null);
            mCustomDialogBuilder.show();

        } catch (Exception e1) {
            Logger.e(e1);
        }

    }

    /**
     * Callback of {@link #getPermission(String, int, RequestPermessionCallback)}.
     */
    public interface RequestPermessionCallback {
        /**
         * onPermissionGranted runs either synchronously inside getPermission or later from
         * onRequestPermissionsResult. Both methods receive the request code that getPermission was
         * given.
         */
        public void onPermissionGranted(int reqCode);
        public void onPermissionDenied(int reqCode);
    }

}
