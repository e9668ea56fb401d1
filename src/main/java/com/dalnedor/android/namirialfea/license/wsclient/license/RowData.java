/*
 * Part of com.dalnedor.android.namirialfea.license.wsclient.license of the first commit, written
 * from its callers (this stand-in's own helper for the row types). A row of the licence web
 * service: named values, sent as child elements of the request and read from the child
 * elements of an answer.
 */
package com.dalnedor.android.namirialfea.license.wsclient.license;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class RowData
{
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	final String str(String name)
	{
		return values.get(name);
	}

	/** null when the value is missing or not a number. */
	final Integer integer(String name)
	{
		try
		{
			return Integer.valueOf(values.get(name).trim());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** 0 when the value is missing or not a number. */
	final long number(String name)
	{
		try
		{
			return Long.parseLong(values.get(name).trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	final void put(String name, Object value)
	{
		values.put(name, value != null ? String.valueOf(value) : null);
	}

	/** The values as child elements, for a request. */
	final String toXml(String elementName)
	{
		StringBuilder sb = new StringBuilder("<" + elementName + ">");
		for (Map.Entry<String, String> e : values.entrySet())
			if (e.getValue() != null)
				sb.append('<').append(e.getKey()).append('>')
						.append(LicenseService.xmlText(e.getValue()))
						.append("</").append(e.getKey()).append('>');
		return sb.append("</").append(elementName).append('>').toString();
	}

	/** Takes the child elements of an answer's row element as values. */
	final void readFrom(Element row)
	{
		for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				values.put(n.getLocalName(), n.getTextContent());
	}
}
