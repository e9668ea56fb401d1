package com.belsaro.mdc.android.gui;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Waits for an NFC tag and returns what it holds. While the form is in front it receives every tag
 * through the NFC foreground dispatch (the intents arrive in onNewIntent). The texts of the tag's
 * NDEF records (text, URI and text/plain records) become the data list; a tag with none of them
 * gives its id in hex instead. The result (RESULT_OK) carries, in the extra "nfcvalue", the JSON of
 * {@link NfcReturnData}, e.g. {"id":"04A224B2C35E80","datalist":["hello"]}. Back or Cancel returns
 * RESULT_CANCELED.
 * <p>
 * The view is built in code, so the form needs no layout.
 */
public class FrmNfcReader extends FrmModel {

	/** Result extra: the JSON of NfcReturnData. */
	public static final String KEY_EXTRA_NFC_VALUE = "nfcvalue";

	// Texts shown by the form (the resources hold none for NFC)
	private static final String MSG_APPROACH_TAG = "Hold an NFC tag near the device";
	private static final String MSG_NFC_UNAVAILABLE = "NFC is not available on this device.";
	private static final String MSG_NFC_DISABLED = "NFC is turned off. Turn it on in the settings.";

	/**
	 * What the form returns, as JSON in the "nfcvalue" extra. Gson writes and reads it, so the
	 * field names are the JSON keys.
	 */
	public static class NfcReturnData {
		/** The tag id in upper-case hex, "" when the tag gave none. */
		private String id = "";
		/** The texts read from the tag, or its id alone when it holds no text. */
		private ArrayList<String> datalist = new ArrayList<String>();

		public NfcReturnData() {
		}

		public NfcReturnData(String id, List<String> datalist) {
			this.id = id != null ? id : "";
			if (datalist != null) this.datalist.addAll(datalist);
		}

		public String getId() {
			return id;
		}

		public List<String> getDatalist() {
			return datalist;
		}
	}

	private NfcAdapter mNfcAdapter = null;
	private PendingIntent mPendingIntent = null;
	private TextView mTxtMessage = null;
	private ProgressBar mProgress = null;
	private Button mBtnSettings = null;
	private boolean mDone = false;

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(buildView());

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null) {
			showState(MSG_NFC_UNAVAILABLE, false, false);
			return;
		}

		// The dispatch brings the tag back to this same instance (onNewIntent)
		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The system adds the tag extras, so the intent must stay mutable
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		mPendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

		// Started by a tag intent
		handleNfcIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mNfcAdapter == null || mDone) return;
		if (!mNfcAdapter.isEnabled()) {
			showState(MSG_NFC_DISABLED, false, true);
			return;
		}
		showState(MSG_APPROACH_TAG, true, false);
		try {
			// No filter: every tag is delivered, as ACTION_TAG_DISCOVERED
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mNfcAdapter != null) {
			try {
				mNfcAdapter.disableForegroundDispatch(this);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleNfcIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ============================================================================
	// = VIEW
	// ============================================================================
	private View buildView() {
		int pad = dp(24);
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER);
		main.setPadding(pad, pad, pad, pad);

		mProgress = new ProgressBar(this);
		mProgress.setIndeterminate(true);
		main.addView(mProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mTxtMessage = new TextView(this);
		mTxtMessage.setGravity(Gravity.CENTER);
		mTxtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTxtMessage.setTypeface(mTxtMessage.getTypeface(), Typeface.BOLD);
		mTxtMessage.setPadding(0, pad, 0, pad);
		main.addView(mTxtMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mBtnSettings = new Button(this);
		mBtnSettings.setText(R.string.nav_menu_config);
		mBtnSettings.setVisibility(View.GONE);
		mBtnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNfcSettings();
			}
		});
		main.addView(mBtnSettings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button btnCancel = new Button(this);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		main.addView(btnCancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return main;
	}

	private void showState(String message, boolean waiting, boolean showSettings) {
		mTxtMessage.setText(message);
		mProgress.setVisibility(waiting ? View.VISIBLE : View.GONE);
		mBtnSettings.setVisibility(showSettings ? View.VISIBLE : View.GONE);
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private void openNfcSettings() {
		try {
			startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
		} catch (Exception e) {
			try {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			} catch (Exception ex) {
				Logger.e(ex);
			}
		}
	}

	// ============================================================================
	// = NFC
	// ============================================================================
	private void handleNfcIntent(Intent intent) {
		if (intent == null || mDone) return;
		String action = intent.getAction();
		if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				&& !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				&& !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			return;
		}

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (id == null && tag != null) id = tag.getId();
		String idHex = toHex(id);

		List<String> texts = new ArrayList<String>();
		for (NdefMessage message : getNdefMessages(intent, tag)) {
			if (message == null) continue;
			for (NdefRecord record : message.getRecords()) {
				String text = readRecord(record);
				if (text != null && text.trim().length() > 0) {
					texts.add(text.trim());
				}
			}
		}
		if (texts.isEmpty() && idHex.length() > 0) {
			texts.add(idHex);
		}
		Logger.d("FrmNfcReader tag " + idHex + " records " + texts.size());

		returnData(new NfcReturnData(idHex, texts));
	}

	/**
	 * The NDEF messages of the intent; for a tag dispatched without them, the message cached when
	 * the tag was discovered.
	 */
	private static List<NdefMessage> getNdefMessages(Intent intent, Tag tag) {
		List<NdefMessage> messages = new ArrayList<NdefMessage>();
		Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (raw != null) {
			for (Parcelable p : raw) {
				if (p instanceof NdefMessage) messages.add((NdefMessage) p);
			}
		}
		if (messages.isEmpty() && tag != null) {
			try {
				Ndef ndef = Ndef.get(tag);
				if (ndef != null && ndef.getCachedNdefMessage() != null) {
					messages.add(ndef.getCachedNdefMessage());
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		return messages;
	}

	/**
	 * The text of a text, URI or text/plain record; null for any other record.
	 */
	private static String readRecord(NdefRecord record) {
		try {
			short tnf = record.getTnf();
			byte[] payload = record.getPayload();
			if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
				// Status byte: bit 7 = UTF-16, bits 0-5 = length of the language code that follows
				if (payload == null || payload.length == 0) return null;
				int status = payload[0] & 0xFF;
				Charset charset = Charset.forName((status & 0x80) != 0 ? "UTF-16" : "UTF-8");
				int langLength = status & 0x3F;
				int start = 1 + langLength;
				if (start > payload.length) return null;
				return new String(payload, start, payload.length - start, charset);
			}
			if ((tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI))
					|| tnf == NdefRecord.TNF_ABSOLUTE_URI) {
				android.net.Uri uri = record.toUri();
				return uri != null ? uri.toString() : null;
			}
			if (tnf == NdefRecord.TNF_MIME_MEDIA && "text/plain".equals(record.toMimeType())) {
				return payload != null ? new String(payload, Charset.forName("UTF-8")) : null;
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return null;
	}

	private static String toHex(byte[] bytes) {
		if (bytes == null) return "";
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
		}
		return sb.toString();
	}

	// ============================================================================
	// = RESULT
	// ============================================================================
	private void returnData(NfcReturnData data) {
		mDone = true;
		Bundle b = new Bundle();
		b.putString(KEY_EXTRA_NFC_VALUE, new Gson().toJson(data, NfcReturnData.class));
		Intent intent = new Intent();
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void cancel() {
		mDone = true;
		setResult(RESULT_CANCELED);
		finish();
	}
}
