/*
 * Runs a debug screen for the current question's script as a tabbed pager: a log tab, a script tab
 * and, for two question types only, an HTML tab. onCreate builds all three fragments up front, and
 * the inner PagerAdapter hands those same instances to the pager by position, so the tab count
 * passed to the adapter decides whether the HTML fragment is ever shown. Selecting a tab moves the
 * pager, shows the Clear item only on the log tab and reloads the log text. Share copies the log
 * and script files into a tmp folder under the public download root and sends those that are not
 * empty, plus htmlpanel.html from that folder when the HTML tab is in use.
 */
package com.belsaro.mdc.android.gui;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FrmJsDebug extends FrmModel {
	
	// Costant values	
	private static final int TAB_LOG_IDX 			= 0;
	/**
	 * Tab indices follow the order of addTab in onCreate and are the positions
	 * PagerAdapter.getItem switches on.
	 */
	private static final int TAB_SCRIPT_IDX			= 1;
	private static final int TAB_HTML_IDX			= 2;
	
	// Gui elements
	private TabLayout tabLayout 					= null;
	private ViewPager viewPager		 				= null;

	private MenuItem mnuClear 						= null;
	private MenuItem mnuShare						= null;
	
	private PagerAdapter mAdapter					= null;
	private LogFragment logFragment					= null;
	private ScriptFragment scriptFragment			= null;
	private HtmlFragment htmlFragment				= null;
	
	/**
	 * Set once in onCreate from the question type; it decides both whether the third tab exists
	 * and whether htmlpanel.html is attached when sharing.
	 */
	private boolean mShowHtmlFragment				= false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_jsdebug);

		// Needs a current question to be set in AppDataCollection before this screen starts.
		int typeQuestion = AppDataCollection.getInstance().getCurrentQuestion().getTipo();
		
		// Html question types
		mShowHtmlFragment = (typeQuestion == 19 || typeQuestion == 190);
		
		// Set the form title
		setTitle("Debug");
		
	    // Instance of the fragment
		scriptFragment = new ScriptFragment();
		logFragment = new LogFragment();
		// Built even when no HTML tab is added; with a tab count of 2 the pager never asks for
		// position 2, so it stays unused.
		htmlFragment = new HtmlFragment();
		
		// Set the tab layout
		tabLayout = (TabLayout) findViewById(R.id.tabBar);
	    tabLayout.addTab(tabLayout.newTab().setText("Logger"));
	    tabLayout.addTab(tabLayout.newTab().setText("Script"));
	    
	    // Show Html for Html questions
	    if (mShowHtmlFragment) {
	    	tabLayout.addTab(tabLayout.newTab().setText("HTML"));
	    }

	    // Set the tab gravity fill
	    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
	    
	    
	    // Set the view pager
	    viewPager = (ViewPager) findViewById(R.id.pager);
	    // The tab count is 2 or 3, depending on whether the HTML tab was added just above.
	    mAdapter = new PagerAdapter (getSupportFragmentManager(), tabLayout.getTabCount());
	    viewPager.setAdapter(mAdapter);
	    // Keeps the tab strip in step when the user swipes; the listener below does the reverse
	    // and moves the pager when a tab is tapped.
	    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

	    // Add the callback for the tabbar
	    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
	        
	    	@Override
	        public void onTabSelected(TabLayout.Tab tab) {
	            int position = tab.getPosition();
	            viewPager.setCurrentItem(position);
	            // mnuClear stays null until onCreateOptionsMenu runs, and the empty catch keeps an
	            // early tab event from ending the activity.
	            try { 
	                if (position == TAB_LOG_IDX) { 
	                    mnuClear.setVisible(true);
	                    logFragment.refreshLog();
	                } else { 
	                    mnuClear.setVisible(false); 
	                } 
	            } catch (Exception e) { }
	        }

	        @Override
	        public void onTabUnselected(TabLayout.Tab tab) {
	        }

	        @Override
	        public void onTabReselected(TabLayout.Tab tab) {
	        }
	    });

	}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppGuiCustomization.getInstance();
		// Add the clear menu on the custom action bar
		mnuClear = menu.add(Menu.NONE, 1, 1, "Clear");
		mnuClear.setIcon(R.drawable.ab_clear_log);
		mnuClear.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		mnuShare = menu.add(Menu.NONE, 2, 2, R.string.shareMenu);
		mnuShare.setIcon(R.drawable.ab_share);
		mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Allow to clear all logs 
		if (item.getItemId() == mnuClear.getItemId()) {
			// The log is cleared first and then re-read, so the log tab shows the emptied log at
			// once.
			AppDataCollectionScript appDataCollectionScript = AppDataCollectionScript.getInstance();
			appDataCollectionScript.clearJsLogMessage();
			logFragment.refreshLog();
		
		// Allow to share all logs and scripts
		} else if (item.getItemId() == mnuShare.getItemId()) {
			shareLogAndScript();		
		
		// Back
		} else if (item.getItemId() == android.R.id.home) {  
	    	backActionPerformed();
	    } 
		// Returns true for every item, including ones not matched above.
		return true;
	}


	private void backActionPerformed() {
		finish();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same route as the action bar home button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backActionPerformed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private void shareLogAndScript () {
		try {
			String folderTmp 	= AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/tmp"; 
		
			File fFolderTmp = new File(folderTmp);
			// mkdirs does nothing if the folder already exists, so repeated shares reuse it.
			fFolderTmp.mkdirs();
			
			File f = AppDataCollectionScript.getInstance().getDataCollectionLogFile();
			File s = AppDataCollectionScript.getInstance().getDataCollectionScriptFile();
			// The copies keep the source file names, so each share overwrites the copies left by
			// the previous one.
			File ft = new File(fFolderTmp, f.getName());
			File fs = new File(fFolderTmp, s.getName());
			
			FileUtils.copyFile(f, ft);
			FileUtils.copyFile(s, fs);
			
			// Nothing here writes htmlpanel.html; it is attached only if it already exists in the
			// tmp folder with content, the same path HtmlFragment reads.
			File fHtmlPanel	= new File(fFolderTmp, "htmlpanel.html");
			
			String subject = "Debug information for " + AppDataCollection.getInstance().getCurrentQuestionnaire().getNormalizedDesc(); 
			
			Vector<File> vAttach = new Vector<File>();
			// Missing or empty files are dropped, so the share can carry fewer attachments than
			// expected, or none.
			if (ft.exists() && (ft.length() > 0)){
				vAttach.add(ft);
			}
			if (fs.exists() && (fs.length() > 0)){
				vAttach.add(fs);
			}
			if (mShowHtmlFragment) {
				if (fHtmlPanel.exists() && (fHtmlPanel.length() > 0)){
					vAttach.add(fHtmlPanel);
				}
			}
			
			GuiUtils.shareContent(this, subject, "Sending debug information...", vAttach, "text/html");
		} catch (Exception ex) {
			// Any failure, such as a missing source file, is only logged and nothing is shared.
			Logger.e(ex);
		}
	}
		

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
	
	
	/**
	 * Shows the part of the data-collection script file lying between a START and an END marker
	 * line, inserted into a syntax-highlighter template loaded from the assets.
	 */
	public static class ScriptFragment extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    final AppDataCollectionScript appDataCollectionScript = AppDataCollectionScript.getInstance(); 
			
			WebView wb = new WebView(this.getActivity());
			wb.getSettings().setJavaScriptEnabled(true);
			    
		    StringBuffer sbOut = new StringBuffer();
		    BufferedReader reader = null;
		    BufferedReader templateReader = null;

            try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(appDataCollectionScript.getScriptFileName()), "UTF-8"));
				boolean startRecord = false;
				boolean endRecord = false;
				// Keep only the lines between the start and end markers
				for (String line; (line = reader.readLine()) != null;) {
					// END is checked before appending and START after it, so neither marker line
					// is kept; for lines A, START, B, C, END, D the result is "B\nC\n". Without a
					// START line the result is empty, and nothing after the first END is kept.
					if (line.indexOf("// ----- END ----- ") >= 0) {
						endRecord = true;
					}
					if (startRecord && !endRecord) {
						sbOut.append(line + "\n");
					}
					if (line.indexOf("// ----- START ----- ") >= 0) {
						startRecord = true;
					}
				}
				
	            String idqStr = String.valueOf(AppDataCollection.getInstance().getCurrentQuestion().getIdq());
	            String publicFolderBase = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/appsdata/" + idqStr + "/";
	            String privateFolderBase = AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME + "/appsdata/" + idqStr + "/";

	            String code = sbOut.toString();
	            code = StringUtils.replace(code, "file://" + publicFolderBase, "");
	            code = StringUtils.replace(code, "file://" + privateFolderBase, "");
	            
	            
	            
	            AssetManager assetManager = this.getActivity().getAssets();
	            
				templateReader = new BufferedReader(new InputStreamReader(assetManager.open("syntaxhighlighter/template_js.html")));
				StringBuffer sbTemplateOut = new StringBuffer();
	            for (String templateLine; (templateLine = templateReader.readLine()) != null;) {
	            	// A template line containing %VALUE% is replaced whole by the code, and all
	            	// other template lines are joined without newlines.
	            	if (templateLine.indexOf("%VALUE%") >= 0) {
	            		sbTemplateOut.append(code);
	            	} else {
	            		sbTemplateOut.append(templateLine);
	            	}
	            }
	            
                // The base URL points into the asset folder, so relative script and style
                // references in the template resolve to the bundled highlighter files.
                wb.loadDataWithBaseURL("file:///android_asset/syntaxhighlighter/", sbTemplateOut.toString(), "text/html", "UTF-8", "");
			} catch (Exception ex) {
				// On any failure the WebView is still returned, left empty or partly loaded.
				ex.printStackTrace();
			} finally {
				IOUtils.closeQuietly(reader);
				IOUtils.closeQuietly(templateReader);
			}
		    return wb;
		}
	}
	
	
	public static class LogFragment extends Fragment {        
	
		// Gui elements
	    private EditText txtLog								= null;

	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frm_jsdebug_log_fragment, null);
	        
			txtLog					= (EditText) view.findViewById(R.id.txtLog);
			// Fills the text as soon as the view exists; later updates come from the tab listener
			// and the Clear action.
			refreshLog();
	        return view;
	    }
        
	    
	    /**
	     * Before onCreateView has run, txtLog is null and the resulting exception is caught and
	     * logged.
	     */
	    public void refreshLog() {
			try {
				AppDataCollectionScript appDataCollectionScript = AppDataCollectionScript.getInstance();
				txtLog.setText(appDataCollectionScript.getJslLogMessage());
			} catch (Exception ex) {
				Logger.e(ex);
			}
		}
	}
	
	
	/**
	 * Shows the saved htmlpanel.html from the tmp folder as highlighted source text, inside the
	 * HTML template from the assets.
	 */
	public static class HtmlFragment extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			String folderTmp = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/tmp";
			String fileTmp = folderTmp + "/htmlpanel.html";
			
			WebView wb = new WebView(this.getActivity());
			wb.getSettings().setJavaScriptEnabled(true);
			       

		    BufferedReader htmlReader = null;
		    BufferedReader templateReader = null;
		    try {
		    	StringBuffer sbOut = new StringBuffer();

				htmlReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileTmp), "UTF-8"));
				for (String line; (line = htmlReader.readLine()) != null;) {
					sbOut.append(line + "\n");
				}

		    	// Turning < and > into entities makes the template show the markup as text instead
		    	// of rendering it.
		    	String OUT_html = StringUtils.replace(sbOut.toString(), "<", "&lt;");
				OUT_html = StringUtils.replace(OUT_html, ">", "&gt;");

				Question question = AppDataCollection.getInstance().getCurrentQuestion();
				// Here the folder name joins idq and idd, so idq 12 and idd 3 give "12_3", whereas
				// ScriptFragment uses idq alone.
				String idqidd = question.getIdq() + "_" + question.getIdd();
				String folderBase = AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/appsdata/" + idqidd + "/";
				String folderBase_s = AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME + "/appsdata/" + idqidd + "/";
				String html = StringUtils.replace(OUT_html, "file://" + folderBase, "");
				html = StringUtils.replace(html, "file://" + folderBase_s, "");

				AssetManager assetManager = this.getActivity().getAssets();
	            
				templateReader = new BufferedReader(new InputStreamReader(assetManager.open("syntaxhighlighter/template_html.html")));
				StringBuffer sbTemplateOut = new StringBuffer();
	            for (String templateLine; (templateLine = templateReader.readLine()) != null;) {
	            	if (templateLine.indexOf("%VALUE%") >= 0) {
	            		sbTemplateOut.append(html);
	            	} else {
	            		sbTemplateOut.append(templateLine);
	            	}
	            }
	            
                wb.loadDataWithBaseURL("file:///android_asset/syntaxhighlighter/", sbTemplateOut.toString(), "text/html", "UTF-8", "");

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				IOUtils.closeQuietly(htmlReader);
				IOUtils.closeQuietly(templateReader);
			}
		    return wb;
		}
	}
	
	
	/**
	 * Returns the activity's own fragment instances by tab position rather than creating new ones,
	 * and null for any other position.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
	    int mNumOfTabs;
	 
	    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
	        super(fm);
	        this.mNumOfTabs = NumOfTabs;
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	      switch (position) {
	      case TAB_LOG_IDX:
	        return logFragment;
	      case TAB_SCRIPT_IDX:
	        return scriptFragment;
	      case TAB_HTML_IDX:
		        return htmlFragment;
	      }
	      return null;
	    }
	 
	    @Override
	    public int getCount() {
	        return mNumOfTabs;
	    }
	}

}
