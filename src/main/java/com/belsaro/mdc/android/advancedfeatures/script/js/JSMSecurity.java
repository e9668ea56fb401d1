/*
 * Gives page scripts RSA encryption and decryption. The four encrypt methods differ only in the
 * key size they pass to RSACipher.getInstance before calling encrypt with the text and public key.
 * The class keeps no state, and every result and error comes from RSACipher.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.advancedfeatures.crypto.RSACipher;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

public class JSMSecurity extends AJSM {

	//
	// Constructors
	//
	public JSMSecurity(FrmMdcApp activity, JSMEventListener listener) {
		super(activity, listener);
	}

	
	//
	// Methods
	//
	@JavascriptInterface
	public String getBase64EncryptedString_RSA512(String plainText, String publicKey) {
		// The key size is chosen by which method the script calls, not by the key it passes.
		return RSACipher.getInstance(RSACipher.CryptoBits.C_512).encrypt(plainText, publicKey);
	}

	@JavascriptInterface
	public String getBase64EncryptedString_RSA1024(String plainText, String publicKey) {
		return RSACipher.getInstance(RSACipher.CryptoBits.C_1024).encrypt(plainText, publicKey);
	}
	
	@JavascriptInterface
	public String getBase64EncryptedString_RSA2048(String plainText, String publicKey) {
		return RSACipher.getInstance(RSACipher.CryptoBits.C_2048).encrypt(plainText, publicKey);
	}
	
	@JavascriptInterface
	public String getBase64EncryptedString_RSA4096(String plainText, String publicKey) {
		return RSACipher.getInstance(RSACipher.CryptoBits.C_4096).encrypt(plainText, publicKey);
	}
	
	@JavascriptInterface
	public String getDecryptedStringFromBase64_RSA(String encryptedBase64Text, String privateKey) {
		// Only one decrypt exists, and it always asks for the DEFAULT size, whatever size was used
		// to encrypt.
		return RSACipher.getInstance(RSACipher.CryptoBits.DEFAULT).decrypt(encryptedBase64Text, privateKey);
	}

	
	public static final String getName() {
		return "JSMSecurity";
	}
}
