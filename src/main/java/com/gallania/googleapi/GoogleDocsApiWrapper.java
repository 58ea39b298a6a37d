/*
 * Signs in to Google's ClientLogin endpoint for one named service at a time and keeps the returned
 * Auth token for each service. Those tokens then authorise uploading a file to the Document List
 * feed, downloading an exported spreadsheet to a local file, and deleting a document. Each request
 * method first sets responseCode to -1 and then stores the final HTTP status, so getResponseCode
 * and isResponseCodeOK describe only the most recent call. A failed request fills errorDetails
 * from the key=value lines of the error body. googleLogin must have succeeded for the matching
 * service before upload, downloadSpreadsheet or deleteSpreadsheet, or they throw
 * IllegalStateException.
 */
package com.gallania.googleapi;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class GoogleDocsApiWrapper {
	/*
	 * Service names for Client Login: Google Spreadsheet Data API - wise,
	 * Google Document List Data API - writely
	 */
	public static final String SERVICE_SPREADSHEET_API = "wise";
	public static final String SERVICE_DOC_LIST_API   = "writely";

	public static final String URL_SERVICE_LOGIN = "https://www.google.com/accounts/ClientLogin";
	public static final String URL_DISPLAY_UNLOCK_CAPTCHA = "https://www.google.com/accounts/DisplayUnlockCaptcha";

	public static final String URL_DOC_LIST_API =
	    "https://docs.google.com/feeds/default/private/full";

	/**
	 * Stays -1 when a request throws before its status is read, so isResponseCodeOK is false in
	 * that case.
	 */
	private int responseCode;
	private boolean loginOk;
	private boolean uploadOk;
	/**
	 * Set only after a download has copied the whole body; getConvertedFile wraps it.
	 */
	private String convertedFullFilename;

	private String username;
	private String pwd;
	private Exception lastException;

	/**
	 * Maps a service name to its Auth token; only googleLogin writes it, and only on a 200 reply.
	 */
	private Map<String, String> servicesTokens = new HashMap<String, String>();
	/**
	 * Maps each uploaded uri to the src of the content link in the upload reply.
	 */
	private Map<Uri, String> uploads = new HashMap<Uri, String>();
	/**
	 * A TreeMap keeps the keys sorted, so getErrorDetailsAsString lists them in alphabetical
	 * order.
	 */
	private Map<String, String> errorDetails = new TreeMap<String, String>();

	/**
	 * The address of one of Google's services, or the same path on the host that the setting
	 * "googleapi.host" names (e.g. "http://127.0.0.1:8080"), for a stand-in on this machine.
	 */
	static String at(String googleUrl) {
		String host = System.getProperty("googleapi.host");
		int path = googleUrl.indexOf('/', "https://".length());
		return host == null ? googleUrl : host + (path < 0 ? "" : googleUrl.substring(path));
	}

	/**
	 * Instantiates a new google api.
	 */
	public GoogleDocsApiWrapper(String username, String pwd) {
		this.username = username;
		this.pwd = pwd;
	}

	/**
	 * Resolves the name twice and logs the address each time; lookup failures are ignored and the
	 * result is discarded, so the call never fails.
	 */
	protected void tryToReachHost(String host) {
		final int tentative = 2;
		for (int i = 0; i < tentative; i++) {
			try {
				InetAddress inetAddr = InetAddress.getByName(host);
				Log.i(getClass().getSimpleName(), inetAddr.getHostAddress());
			}
			catch (UnknownHostException e) {
				// ignore
			}
		}
	}

	public int googleLogin(String service) throws Exception {
		setResponseCode(-1);

		/*
		 * try to resolve the host addresses before connecting
		 */
		tryToReachHost("www.google.com");
		tryToReachHost("docs.google.com");

		// This probe connection's failures are swallowed; only the login request below can throw.
		tryToConnectHttps(at("https://www.google.com:443"));

		URL url = new URL(at(URL_SERVICE_LOGIN));
		loginOk = false;
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("GData-Version", "3.0");
		conn.setDoOutput(true);
		// Only the connect phase is limited, to 30 seconds; no read timeout is set.
		conn.setConnectTimeout(30 * 1000);
		conn.connect();

		StringBuffer message = new StringBuffer();
		// The body is form-encoded; username and password are URL-encoded, but service is inserted
		// as given.
		message.append("accountType=GOOGLE&");
		message.append("Email=" + URLEncoder.encode(username) + "&");
		message.append("Passwd=" + URLEncoder.encode(pwd) + "&");
		message.append("service=" + service + "&");
		message.append("source=samplevendor-ExcelXlsViewer-1.00");

		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		writer.write(message.toString());
		writer.flush();
		writer.close();

		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// We're logged in
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer result = new StringBuffer();
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				result.append(line);
			}
			reader.close();

			// Lines are joined without separators, so the token is everything after "Auth=" to the
			// end of the body. If "Auth=" is absent, index 1 throws ArrayIndexOutOfBoundsException
			// and loginOk stays false.
			String[] responseParts = StringUtils.splitByWholeSeparator(result.toString(), "Auth=");
			String auth = responseParts[1];
			servicesTokens.put(service, auth);
			loginOk = true;
		}
		else {
			parseKeyValueResponse(conn);
		}

		conn.disconnect();

		// HttpURLConnection caches the status once it has been read, so this returns the value
		// checked above even after disconnect.
		this.responseCode = conn.getResponseCode();
		return this.responseCode;
	}
	
	
	private void tryToConnectHttps(String address) {
		try {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			connection.disconnect();
		}
		catch (IOException e) {
			// do nothing
		}
	}

	/**
	 * Clears earlier details, then records the status message and one entry per body line. Lines
	 * split only at the first '=', so "Url=a=b" gives key "Url" and value "a=b". A bare
	 * "CaptchaRequired" line gives that key with an empty value, which is the only form
	 * isCaptchaError matches. Empty lines produce no tokens and are skipped.
	 */
	protected void parseKeyValueResponse(HttpURLConnection conn) throws IOException {
		errorDetails.clear();
		errorDetails.put("Google response", conn.getResponseMessage());

		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
		String line;
		while (true) {
			line = reader.readLine();
			if (line == null) {
				break;
			}
			String[] decodeErrorMsg = StringUtils.split(line, "=", 2);
			if (decodeErrorMsg != null && 0 != decodeErrorMsg.length) {
				if (decodeErrorMsg.length > 1) {
					// Entry with 2 elements like CaptchaUrl=...
					errorDetails.put(decodeErrorMsg[0], decodeErrorMsg[1]);
				}
				else {
					// Entry with only one element like CaptchaRequired
					errorDetails.put(decodeErrorMsg[0], "");
				}
			}
		}
		reader.close();
	}

	protected String extractNameFromUri(Uri uri) {
		String uriString = uri.toString();
		String xlsFile;

		try {
			if (uriString.startsWith("file://")) {
				xlsFile = URLDecoder.decode(uriString.substring("file://".length()));
			}
			else {
				xlsFile = URLDecoder.decode(uriString);
			}
		}
		catch (Exception e) {
			// NOTE: only "%", "+", "&" are removed
			xlsFile = FilenameUtils.normalize(uriString);
			xlsFile = StringUtils.replace(xlsFile, "%", "");
			xlsFile = StringUtils.replace(xlsFile, "+", "");
			xlsFile = StringUtils.replace(xlsFile, "&", "");
		}
		return xlsFile;
	}

	/**
	 * Validate rejects a null stream or an empty MIME type with IllegalArgumentException before
	 * the token check. The body is copied in 1 KB chunks, and the input stream is closed here, so
	 * the caller must not reuse it.
	 */
	public int upload(InputStream is, String mimeType, Uri uri) throws Exception {
		setResponseCode(-1);
		uploadOk = false;
		Validate.notNull(is);
		Validate.notEmpty(mimeType);
		if (servicesTokens.get(SERVICE_DOC_LIST_API) == null)
			throw new IllegalStateException("Must have a valid token for [" + SERVICE_DOC_LIST_API
			    + "] service (Google Document List API)");

		URL url = new URL(at(URL_DOC_LIST_API));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Authorization", "GoogleLogin auth="
		    + servicesTokens.get(SERVICE_DOC_LIST_API));
		conn.setRequestProperty("GData-Version", "3.0");
		conn.setRequestProperty("Content-Type", mimeType);
		conn.setRequestProperty("Slug", extractNameFromUri(uri));
		conn.setDoOutput(true);
		conn.connect();

		OutputStream out = conn.getOutputStream();
		byte[] buf = new byte[1024];
		int len;

		while ((len = is.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		is.close();
		out.flush();
		out.close();

		if (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
			// We've uploaded OK
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Only the first reply line is read. From "...<content type='text/html' src='X'/>..."
			// the first split leaves "X'/>...", and the second split leaves "X". If the marker is
			// missing, splitted[1] throws.
			String line = reader.readLine();
			String[] splitted = StringUtils.splitByWholeSeparator(line, "<content type='text/html' src='");
			splitted = StringUtils.splitByWholeSeparator(splitted[1], "'/>");

			uploads.put(uri, splitted[0]);
			uploadOk = true;
		}
		else {
			parseKeyValueResponse(conn);
		}
		conn.disconnect();

		this.responseCode = conn.getResponseCode();
		return this.responseCode;
	}

	/**
	 * The export URL is used exactly as given and does not pass through at(). An existing file at
	 * localFullFilename is overwritten. The finally block closes both streams even if copying
	 * fails, and in that case convertedFullFilename stays unchanged.
	 */
	public int downloadSpreadsheet(String googleExportDocUrl, String localFullFilename)
	    throws Exception {
		setResponseCode(-1);
		if (servicesTokens.get(SERVICE_SPREADSHEET_API) == null)
			throw new IllegalStateException("Must have a valid token for ["
			    + SERVICE_SPREADSHEET_API + "] service (Google Spreadsheet API)");

		URL url = new URL(googleExportDocUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", "GoogleLogin auth="
		    + servicesTokens.get(SERVICE_SPREADSHEET_API));
		conn.setRequestProperty("GData-Version", "3.0");
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.connect();

		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream is = new BufferedInputStream(conn.getInputStream());
			OutputStream out = new BufferedOutputStream(new FileOutputStream(localFullFilename));
			byte[] buf = new byte[1024];
			int len;
			try {
				while ((len = is.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				is.close();
				out.close();
			}

			convertedFullFilename = localFullFilename;
		}
		else {
			parseKeyValueResponse(conn);
		}
		conn.disconnect();

		this.responseCode = conn.getResponseCode();
		return this.responseCode;
	}

	public int deleteSpreadsheet(String googleExportDocUrl) throws Exception {
		setResponseCode(-1);
		if (servicesTokens.get(SERVICE_DOC_LIST_API) == null)
			throw new IllegalStateException("Must have a valid token for [" + SERVICE_DOC_LIST_API
			    + "] service (Google Document List API)");

		// delete by document id
		String sUrl = at(URL_DOC_LIST_API) + "/" + extractDocId(googleExportDocUrl) + "?delete=true";
		URL url = new URL(sUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("DELETE");
		conn.setRequestProperty("Authorization", "GoogleLogin auth="
		    + servicesTokens.get(SERVICE_DOC_LIST_API));
		conn.setRequestProperty("GData-Version", "3.0");
		// If-Match "*" asks for deletion whatever the document's current version is.
		conn.setRequestProperty("If-Match", "*");
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.connect();

		// Only 200 is treated as success here; any other status, including other 2xx codes, fills
		// errorDetails.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			parseKeyValueResponse(conn);
		}
		conn.disconnect();

		this.responseCode = conn.getResponseCode();
		return this.responseCode;
	}

	/**
	 * Expects the id right after the first '='. "...?id=ABC" splits into ["...?id", "ABC"] and
	 * returns "ABC"; a URL without '=' makes index 1 throw.
	 */
	private String extractDocId(String googleExportDocUrl) {
		// the document id is the value after the first "="
		String[] splitted = StringUtils.split(googleExportDocUrl, "=");
		return splitted[1];
	}

	// ---------------------------------------------------------------------
	// Getters & Setters
	// ---------------------------------------------------------------------

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public Map<String, String> getServicesTokens() {
		// Returns the live map, so changes made by the caller affect later requests.
		return servicesTokens;
	}

	public Map<Uri, String> getUploads() {
		return uploads;
	}

	public Map<String, String> getErrorDetails() {
		return errorDetails;
	}

	public Object getErrorDetailsAsString() {
		// Builds one "key = value" line per entry in sorted key order; with no details it returns
		// an empty string.
		StringBuilder sb = new StringBuilder();

		for (Iterator<String> iter = errorDetails.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			sb.append(key).append(" = ").append(errorDetails.get(key))
			    .append(System.getProperty("line.separator"));
		}

		return sb.toString();
	}

	public boolean isCaptchaError() {
		return errorDetails.containsKey("CaptchaRequired");
	}

	public int getResponseCode() {
		return responseCode;
	}

	public boolean isResponseCodeOK() {
		// Any 2xx status passes: 201 from upload and 200 from download both count, while the reset
		// value -1 does not.
		return responseCode >= 200 && responseCode < 300;
	}

	public File getConvertedFile() {
		// new File(null) throws NullPointerException, so this fails until a download has
		// succeeded.
		return new File(convertedFullFilename);
	}

	public boolean isLoginOk() {
		return loginOk;
	}

	public boolean isUploadOk() {
		return uploadOk;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public Exception getLastException() {
		return lastException;
	}

	public void setLastException(Exception lastException) {
		this.lastException = lastException;
	}

}
