/*
 * Wraps a Triple DES (DESede) cipher keyed from a string. The constructor encodes the key as
 * UTF-8, turns it into a SecretKey through the factory and creates a Cipher using the provider's
 * default mode and padding for DESede. Each getInstance call builds a new object. encrypt and
 * decrypt re-initialise the one shared Cipher on every call, so calls on one instance should not
 * overlap across threads. Cipher failures are printed and returned as null.
 */
package com.belsaro.mdc.android.app;

import java.io.File;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Encryption helper class
 * 
 */
public class AppEncryption{

    // Encryption variable
    private String myEncryptionKey;
    private String myEncryptionScheme;
    private byte[] keyAsBytes;
	private KeySpec myKeySpec;
	private SecretKeyFactory mySecretKeyFactory;
	private Cipher cipher;
	private SecretKey key;
	
	// Encrypiton static variable
	private final static String UNICODE_FORMAT = "UTF8";
	private static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
	
	
	public static AppEncryption getInstance(String encryptionKey) throws Exception{
		return new AppEncryption(encryptionKey);
	}
	
	/**
	 * DESedeKeySpec uses the first 24 key bytes and throws if fewer are supplied.
	 */
	private AppEncryption(String myEncryptionKey) throws Exception {
		super();
		this.myEncryptionKey = myEncryptionKey;
		this.myEncryptionScheme = DESEDE_ENCRYPTION_SCHEME;
		this.keyAsBytes = this.myEncryptionKey.getBytes(UNICODE_FORMAT);
		this.myKeySpec = new DESedeKeySpec(this.keyAsBytes);
		this.mySecretKeyFactory = SecretKeyFactory.getInstance(this.myEncryptionScheme);
		this.cipher = Cipher.getInstance(this.myEncryptionScheme);
		this.key = mySecretKeyFactory.generateSecret(this.myKeySpec);
	}

	/**
	 * Method To Encrypt The Bytes
	 */
	public byte[] encrypt(byte[] content) {
		
		byte[] toReturn = null;
		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
			toReturn = this.cipher.doFinal(content); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	
	/**
	 * Reads the whole file into memory; I/O errors propagate, while cipher errors still yield
	 * null.
	 */
	public byte[] decrypt(File file) throws Exception {
		byte[] f = FileUtils.readFileToByteArray(file);
		return decrypt(f); 
	}
	

	/**
	 * Method To DeCrypt The Bytes
	 */
	public byte[] decrypt(byte[] encryptedString){

		byte[] toReturn = null;
		
		try {
			this.cipher.init(Cipher.DECRYPT_MODE, this.key);
			toReturn = this.cipher.doFinal(encryptedString); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}
}
