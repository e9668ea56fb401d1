/*
 * Holds the sender, recipients, subject, body text, language, template name and template field
 * values of one email, plus a flag for asynchronous sending. ServiceUtilClient.sendEmail
 * serializes the whole object to JSON. The shorter constructors fill the remaining fields with
 * empty strings, a null field map and false. The field map is created lazily on first use.
 */
package com.belsaro.mdc.android.advancedfeatures.serviceutil;

import java.io.Serializable;
import java.util.Hashtable;

public class EmailMessage implements Serializable{

	private String from; 
	private String to;
	private String cc;
	private String subject;
	private String object; 
	private String lang; 
	private String templatename; 
	private Hashtable<String, String> templatefields;
	private boolean asyncSend = false;
	
	public EmailMessage(String from, String to, String cc, String subject, String object, String lang, String templatename, Hashtable<String, String> templatefields, boolean doAsyncSend){
		this.from=from;
		this.to=to;
		this.cc=cc;
		this.subject=subject;
		this.object=object;
		this.lang=lang;
		this.templatename=templatename;
		this.templatefields=templatefields;
		this.asyncSend=doAsyncSend;
	}
	
	/**
	 * The body argument is stored in the object field, and templatefields stays null until it is
	 * first used.
	 */
	public EmailMessage(String from, String to, String cc, String subject, String body, String lang, String templatename){
		this(from, to, cc, subject, body, lang, templatename, null, false);
	}
	
	public EmailMessage(String from, String to, String cc, String subject, String body){
		// Language and template name become empty strings rather than null, so they still appear
		// in the JSON.
		this(from, to, cc, subject, body, "", "", null, false);
	}
	
	public void addTemplateFieldValue(String name, String value){
		// Hashtable rejects a null name or value with a NullPointerException.
		if(templatefields==null) templatefields = new Hashtable<String, String>();
		templatefields.put(name, value);
	}
	
	public void clearTemplateFieldValue(){
		if(templatefields==null) templatefields = new Hashtable<String, String>();
		templatefields.clear();
	}
	
	public void setAsyncSend(boolean async){
		this.asyncSend = async;
	}
	
	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getSubject() {
		return subject;
	}

	public String getObject() {
		return object;
	}

	public String getLang() {
		return lang;
	}

	public String getTemplatename() {
		return templatename;
	}

	public Hashtable<String, String> getTemplatefields() {
		// Never returns null. The returned table is the live one, so changes to it change the
		// message.
		if(templatefields==null) templatefields = new Hashtable<String, String>();
		return templatefields;
	}

	public boolean isAsyncSend() {
		return asyncSend;
	}
}
