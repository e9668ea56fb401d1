package com.belsaro.mdc.android.advancedfeatures.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.log.Logger;

import java.util.Hashtable;

/**
 * Card payment through the Setefi mPOS app installed on the phone.
 * <p>
 * The caller checks that the app is there ({@link #checkApp()}), starts the intent from
 * {@link #getIntent(double)} with startActivityForResult (the payment panels use request code
 * {@link #REQUEST_CODE_PAYMENT}) and passes the extras of the result intent to
 * {@link #parseActivityResul(Bundle)}; then it reads the outcome from
 * {@link #getPaymentResultCode()} and the returned values from
 * {@link #getPaymentResultExtrasList()}.
 * <p>
 * Intent contract (what the mPOS app, or a test driver playing it, receives and returns):
 * <ul>
 * <li>Request: action {@value #ACTION_PAYMENT}, package {@value #PACKAGE_NAME}, extras
 * {@value #EXTRA_AMOUNT} (long, the amount in euro cents, e.g. 12.50 -> 1250) and
 * {@value #EXTRA_CURRENCY} (String, always {@value #CURRENCY_EUR}).</li>
 * <li>Result: an intent whose extras hold {@value #EXTRA_RESULT_CODE} (int, or a String of digits):
 * {@value #RESULT_CODE_APPROVED} means the payment was approved, any other value that it was
 * not. Any further extras (for instance {@value #EXTRA_TRANSACTION_ID},
 * {@value #EXTRA_AUTHORIZATION_CODE}, {@value #EXTRA_AMOUNT}, {@value #EXTRA_RESULT_MESSAGE}) are
 * kept as text, all of them including the result code, and the panels save them with the
 * answer. The activity result code (RESULT_OK / RESULT_CANCELED) is not read; a result
 * without extras (e.g. the user backed out) counts as not approved.</li>
 * </ul>
 */
public class SetefiMPos {

	/**
	 * Request code the payment panels start the mPOS app with.
	 */
	public static final int REQUEST_CODE_PAYMENT = 31243;

	// mPOS app
	public static final String PACKAGE_NAME = "it.setefi.mpos";
	public static final String ACTION_PAYMENT = "it.setefi.mpos.action.PAYMENT";

	// Request extras
	public static final String EXTRA_AMOUNT = "amount";
	public static final String EXTRA_CURRENCY = "currency";
	public static final String CURRENCY_EUR = "EUR";

	// Result extras
	public static final String EXTRA_RESULT_CODE = "resultCode";
	public static final String EXTRA_RESULT_MESSAGE = "resultMessage";
	public static final String EXTRA_TRANSACTION_ID = "transactionId";
	public static final String EXTRA_AUTHORIZATION_CODE = "authorizationCode";

	/**
	 * Result code of an approved payment.
	 */
	public static final int RESULT_CODE_APPROVED = 190;

	/**
	 * Result code before a result has been parsed, or when the result has none.
	 */
	public static final int RESULT_CODE_NONE = 0;

	private final Context mContext;
	private int mPaymentResultCode = RESULT_CODE_NONE;
	private Hashtable<String, String> mPaymentResultExtras = new Hashtable<String, String>();

	public SetefiMPos(Context context) {
		mContext = context;
	}

	/**
	 * True if an app on the phone answers the payment intent.
	 */
	public boolean checkApp() {
		try {
			Intent intent = new Intent(ACTION_PAYMENT);
			intent.setPackage(PACKAGE_NAME);
			return intent.resolveActivity(mContext.getPackageManager()) != null;
		} catch (Exception e) {
			Logger.e(e);
			return false;
		}
	}

	/**
	 * The intent that asks the mPOS app to charge the amount.
	 * @param amount amount in euro, rounded to the cent
	 */
	public Intent getIntent(double amount) {
		long amountCents = Math.round(amount * 100d);
		Intent intent = new Intent(ACTION_PAYMENT);
		intent.setPackage(PACKAGE_NAME);
		intent.putExtra(EXTRA_AMOUNT, amountCents);
		intent.putExtra(EXTRA_CURRENCY, CURRENCY_EUR);
		Logger.d("SetefiMPos.getIntent amount: " + amountCents + " cents");
		return intent;
	}

	/**
	 * Reads the extras of the mPOS result intent. The previous result is dropped first; null
	 * extras leave the result code at RESULT_CODE_NONE and no extras.
	 */
	public void parseActivityResul(Bundle extras) {
		mPaymentResultCode = RESULT_CODE_NONE;
		mPaymentResultExtras = new Hashtable<String, String>();

		if (extras == null) {
			Logger.d("SetefiMPos.parseActivityResul no result extras");
			return;
		}

		try {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Hashtable takes no null keys or values
				if (key != null && value != null) {
					mPaymentResultExtras.put(key, String.valueOf(value));
				}
			}

			Object code = extras.get(EXTRA_RESULT_CODE);
			if (code instanceof Number) {
				mPaymentResultCode = ((Number) code).intValue();
			} else if (code != null) {
				mPaymentResultCode = NumberUtils.convertStringToInteger(String.valueOf(code).trim(), RESULT_CODE_NONE);
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		Logger.d("SetefiMPos.parseActivityResul result code: " + mPaymentResultCode + ", extras: " + mPaymentResultExtras);
	}

	/**
	 * RESULT_CODE_APPROVED (190) for an approved payment.
	 */
	public int getPaymentResultCode() {
		return mPaymentResultCode;
	}

	/**
	 * Every extra of the last result as text, keyed by extra name; empty before a result.
	 */
	public Hashtable<String, String> getPaymentResultExtrasList() {
		return mPaymentResultExtras;
	}
}
