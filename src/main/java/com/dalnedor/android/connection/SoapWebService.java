/*
 * Part of com.dalnedor.android.connection of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). A small SOAP client: builds the envelope, POSTs it over
 * HTTP to http://<host>/<baseUrl><url> for each host added, in turn, until one answers, and
 * returns the answer's body element. A SOAP fault becomes a SoapFaultException, any other
 * failure an IOException. SOAP 1.1 here; Soap12WebService switches to 1.2.
 */
package com.dalnedor.android.connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapWebService
{
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private String baseUrl = "";
	private String url = "";
	private final List<String> hosts = new ArrayList<String>();

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl != null ? baseUrl : "";
	}

	public void setUrl(String url)
	{
		this.url = url != null ? url : "";
	}

	public void clearHosts()
	{
		hosts.clear();
	}

	public void addHost(String host)
	{
		hosts.add(host);
	}

	protected String getSoapEnvelopeNS()
	{
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}

	protected boolean IsSoapActionRequired()
	{
		return true;
	}

	protected String getContentType(String soapAction)
	{
		return "text/xml; charset=utf-8";
	}

	/**
	 * Sends one request. bodyXml is the content of the SOAP Body, already XML. Returns the first
	 * element inside the answer's Body.
	 */
	protected Element call(String soapAction, String bodyXml) throws IOException, SoapFaultException
	{
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + getSoapEnvelopeNS() + "\"><soap:Body>"
				+ bodyXml + "</soap:Body></soap:Envelope>";
		byte[] request = envelope.getBytes(StandardCharsets.UTF_8);

		if (hosts.isEmpty())
			throw new IOException("No host");
		IOException last = null;
		for (String host : hosts)
		{
			try
			{
				return post(endpoint(host), soapAction, request);
			}
			catch (IOException e)
			{
				last = e;
			}
		}
		throw last;
	}

	private String endpoint(String host)
	{
		String path = baseUrl + url;
		if (!path.startsWith("/"))
			path = "/" + path;
		return "http://" + host + path;
	}

	private Element post(String address, String soapAction, byte[] request) throws IOException, SoapFaultException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try
		{
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", getContentType(soapAction));
			if (IsSoapActionRequired())
				connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String response = in != null ? readAll(in) : "";

			Element body = parseBody(response);
			if (body != null)
			{
				Element first = firstElement(body);
				if (first != null && "Fault".equals(first.getLocalName()))
					throw fault(first, response);
				if (status == HttpURLConnection.HTTP_OK)
					return first;
			}
			throw new IOException("HTTP " + status + " from " + address);
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0)
			buffer.write(chunk, 0, n);
		in.close();
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The Body element of an answer, or null when it is not a SOAP envelope. */
	private Element parseBody(String response)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try
			{
				// An answer may not bring its own DTD.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception e)
			{
				// not offered by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Errors end in the catch below instead of being printed.
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(new InputSource(new StringReader(response)));
			Element envelope = document.getDocumentElement();
			if (envelope == null || !"Envelope".equals(envelope.getLocalName()))
				return null;
			for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && "Body".equals(n.getLocalName()))
					return (Element) n;
		}
		catch (Exception e)
		{
			// not XML
		}
		return null;
	}

	private static SoapFaultException fault(Element fault, String response)
	{
		// SOAP 1.1: faultcode/faultstring; SOAP 1.2: Code/Value and Reason/Text.
		String code = text(find(fault, "faultcode"));
		String string = text(find(fault, "faultstring"));
		String reason = null;
		Element code12 = find(fault, "Code");
		if (code12 != null)
			code = text(find(code12, "Value"));
		Element reason12 = find(fault, "Reason");
		if (reason12 != null)
			reason = text(find(reason12, "Text"));
		return new SoapFaultException(code, string, response, reason);
	}

	protected static Element firstElement(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** The first child element of parent with this local name, or null. */
	protected static Element find(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	protected static String text(Element element)
	{
		return element != null ? element.getTextContent() : null;
	}

	/** Text escaped for an XML element. */
	protected static String escape(String value)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
