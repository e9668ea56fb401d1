package com.belsaro.mdc.android.model.persistence;

/**
 * Base of the objects that keep data-collection state in the dcpersistence table. A subclass
 * names its key fields with addPKeyField, in order, and getPkey joins them as "name=value;" pairs,
 * e.g. "idgr=5;idq=3;idd=7;". Because every pair ends with ";", a key made of the first fields of
 * another is a prefix of it ("idgr=5;idq=3;" for a questionnaire against its questions' keys) and
 * never of a key that only starts with the same digits ("idq=3;" is no prefix of "idq=31;"), so a
 * prefix match (deleteRecordByPartialPKey) finds exactly the rows below it.
 */
public abstract class Persistence {

	private final StringBuilder pkey = new StringBuilder();

	/**
	 * Appends one key field; the order of the calls is the order in the key.
	 */
	protected void addPKeyField(String name, int value) {
		pkey.append(name).append('=').append(value).append(';');
	}

	/**
	 * The key built so far; "" before any addPKeyField.
	 */
	protected String getPkey() {
		return pkey.toString();
	}

	/**
	 * Removes the persisted data this object stands for.
	 */
	public abstract void clearPersistence();
}
