/*
 * Keeps one application license on an Android device, stored as a single pipe-delimited record in
 * an app-private file and kept in step with a licensing server over HTTP GET. Every public entry
 * point first calls loadLicenseData, which sets the shared static context and fills the instance
 * fields from the file; the fields are then changed and written back whole through
 * buildLicenseData and writeLicenseFile. Server calls are fire-and-forget: a request method stores
 * a command code in the static pendingBundle, sendRequest runs the fetch on an AsyncTask, and
 * handleResponse later passes the reply text to the handler chosen by that code, which checks the
 * reply checksum before touching state. updateExpiry sets the status to EXPIRED once the stored
 * license type, limit and times show that a limit has passed.
 */
package com.dorvalix.cloudrt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Passed whole to the activation, trial and options activities as the "cloudrt" Intent extra,
 * hence Serializable; static fields such as the context and pending bundle are not part of the
 * serialized state.
 */
public class CloudRT implements Serializable {
	String version = "20180501";
	/**
	 * When true, the setup and options paths show a demo-edition toast.
	 */
	Boolean demoMode=false;

	/**
	 * Values set by this class are NOSETUP, UNACTIVATED, ACTIVATED, EXPIRED, NOTFOUND, BLOCKED,
	 * SUSPENDED and NOCONNECTION; a loaded record may hold anything.
	 */
	String status = "";
	/**
	 * "?" means not yet activated; restore, reset and release refuse to run while it holds that
	 * value.
	 */
	String activationCode = "";
	String serialNumber = "";
	String licenseKey = "";

	/**
	 * A fresh 10-digit random number per request, added into the checksum a reply must carry, so a
	 * reply is only accepted against the latest request made.
	 */
	String requestId = "";
	/**
	 * After initLicense it already ends in a query ("?product=" or "?x="), so request builders
	 * append "&data=".
	 */
	String serverUrl = "";
	String productId = "";
	String licenseType = "";
	String licenseLimit = "";
	String checkMode = "";
	String parameterNames = "";
	String parameterValues = "";
	String emailSerial = "";
	/**
	 * Filled once from the first successful trial activation reply; empty means none has been
	 * received yet.
	 */
	String expectedCode = "";
	String usageData = "";
	/**
	 * Device fingerprint saved as field 14; on load, a record whose value differs from the current
	 * device's is ignored.
	 */
	String deviceId = "";
	String storageFile = "";
	String extraData = "";
	/**
	 * Put back into activationCode when a trial-type activation fails.
	 */
	String pendingCode = "";
	boolean realSerial;
	boolean debugMode;

	/**
	 * lastCheckTime and activationTime are in the seconds scale of currentTimeSeconds, so they are
	 * subtracted from it directly.
	 */
	long lastCheckTime;
	/**
	 * Consecutive unusable validate replies; a good reply resets it to 0.
	 */
	long failureCount;
	long activationTime;
	long useCount;
	/**
	 * Number of unusable validate replies tolerated before status becomes NOCONNECTION.
	 */
	long maxFailures;
	long remainingTime;
	long serverTime;

	static char [] quoteChars = {0x22};
	private static String quoteMark = new String(quoteChars); // "

	static char [] newlineChars = {0x0a};
	private static String newline = new String(newlineChars);
	static char [] crlfChars = {0x0a,0x0d};
	private static String crlf = new String(crlfChars);
	/**
	 * Shared by all instances: holds the "Command" code, and for activation the
	 * "ResponseParmCount", of the latest request, read when its reply arrives; each new request
	 * replaces it.
	 */
	static Bundle pendingBundle = null;
	/**
	 * Set by every loadLicenseData call; file access, toasts and activity launches all use it, so
	 * one of the public entry points must run first.
	 */
	static Context appContext;


	// -----------------------------------------
	static int minimum(int a, int b) {
		if (a < b) { return a; }
		else { return b; }
	}
	// -----------------------------------------
	int countOccurrences(String haystack, String needle) {
		return haystack.split(needle,-1).length;
	}
	// -----------------------------------------
	long currentTimeSeconds() {
		return (new Date().getTime() / 1000L) + parseLong("2082819609");
	}
	// -----------------------------------------
	long parseLong(String str)
	{
		try {
			return Long.valueOf(str);
		} catch (Exception e) {
			return Long.valueOf("0");
		}
	}
	// -----------------------------------------
	static int findPosition(String needle, String haystack)
	{
		return haystack.indexOf(needle) + 1;
	}
	// -------------------------------------
	static int getErrorCommand()
	{
		if (pendingBundle == null) {
		return(0);
		} else { return(pendingBundle.getInt("OnErrorCommand")); }
	}
	// -----------------------------------------
	static long randomUpTo(long num)
	{
		Random randomGenerator = new Random(); 
		return (long)randomGenerator.nextInt((int)num) + 1;
	}
	// ---------------------------------------
	Boolean verifyChecksum(String checksum) {
		int slen = serialNumber.length();

		// For a 10-character serial, start 9 with length 3 runs past the end and is clipped to the
		// last two characters.
		String customorCheck = substringSafe(serialNumber, slen-2, 3);
		Long customerNum = parseLong(customorCheck);
		Long prodNum = parseLong(productId);
		Long check = (prodNum + (customerNum * customerNum));
		Long reqNum = parseLong(requestId);
		String ckcheck = Long.toString(check + reqNum);
		if (checksum.equals(ckcheck)) {
			return(true);
		} else { return(false); }
	}
	//---------------------------------------------------------------------------------------
	String substringSafe(String sourceString, int startPosition, int subLength)
	{
		try
		{
			int strLen = sourceString.length();
			int endPosition = startPosition + subLength;

			if (startPosition > strLen) { return(""); }

			endPosition--;
			return(sourceString.substring(startPosition-1, CloudRT.minimum(endPosition, strLen)));
		} catch (Exception e) {return("");}
	}
	// -----------------------------------------
	static boolean fileExists(Context incomingContext, String fname)
	{
		if (TextUtils.isEmpty(fname)) return false;

		File file = incomingContext.getFileStreamPath(fname);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}
	//-----------------------------------------
	static int getResourceId(String pPackageName, String pResourcename, String pVariableName)
	{
		try {
			Class<?> classResource = null;
			Class<?>[] classes = Class.forName( pPackageName + ".R").getClasses();
			for( int i=0; i<classes.length; i++ )
				if ( classes[i].getName().split("\\$")[1].equals( pResourcename ) ) {
					classResource = classes[i];
				    break;
				}

			if ( classResource != null ) {
				return classResource.getField( pVariableName ).getInt( classResource );
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		return (0);
	}
	// -----------------------------------------
	static long computeDeviceId(Context context)
	{
		long DeviceNum = Long.decode("0x" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 10));
		String nString = Long.toString(DeviceNum);
		String cpuSerial = getCpuSerial();
		String rv = (cpuSerial + nString + "1234567890").substring(0, 10);

		return(Long.valueOf(rv));
	}
	// -----------------------------------------
	static String getDeviceIdString() {
		Long newNum = computeDeviceId(appContext);
		return Long.toString(newNum);
	}
	//------------------------------------------
	static String getCpuSerial()
	{
		// Get device serial number from /proc/cpuinfo. If it cannot be evaluated then return "555".
		String cStrSerial = "";

		try {
			Process process = new ProcessBuilder().command("/system/bin/cat", "/proc/cpuinfo").start();
			InputStream is = process.getInputStream();
			byte[] stReader = new byte[1024];

			while (is.read(stReader) != -1)
			{
				cStrSerial = cStrSerial + new String(stReader);
			}
			is.close();
		} catch (IOException e) { e.printStackTrace(); }

		cStrSerial.replaceAll("\\s", "");
		// Only the first "Serial" in the text is used, then the six characters after the next
		// colon.
		int intif = cStrSerial.indexOf("Serial");

		if (intif <0)
			return("555");

		int fpos = cStrSerial.indexOf(":", intif);
		String cSerial = cStrSerial.substring(fpos+1, fpos+7); // Take 6 characters after "Serial:" position.

		// remove leading blanks or zero
		long nserial = 0;

		try {
			// Strips leading zeros and spaces: " 000123" becomes 123. An all-zero value empties
			// the string, charAt throws and "555" is returned; hex digits such as "00012a" fail to
			// parse and also give "555".
			while (cSerial.charAt(0)=='0' || cSerial.charAt(0)==' ') {
				cSerial = cSerial.substring(1,cSerial.length());
			}
			nserial = Long.valueOf(cSerial);
			if (nserial <=0)
				return("555");
		} catch (Exception e) { return("555"); }

		return(String.valueOf(nserial));
	}
	// -----------------------------------
	static String unshiftChars(String sourceData)
	{
		int pos, count, asc;
		int shiftBy = 0;
		String result;

		count = sourceData.length();
		char[] bbb = new char[count];
		for (pos = 0; pos < count; pos++)
		{
			asc = (int)(sourceData.charAt(pos));
			bbb[pos] = (char)(asc - shiftBy);

			if (shiftBy == 1)
				shiftBy = 0;
			else shiftBy++;
		}

		result = new String(bbb);
		return(result);
	}
	// -----------------------------------
	static String shiftChars(String sourceData)
	{
		int pos, count, asc;
		int shiftBy = 0;
		String result;

		count = sourceData.length();
		char[] bbb = new char[count];

		for (pos = 0; pos < count; pos++)
		{
			asc = (int)(sourceData.charAt(pos));
			bbb[pos] = (char)(asc + shiftBy);

			if (shiftBy == 1) 
				shiftBy = 0; 
			else shiftBy++;
		}

		result = new String(bbb);
		return(result);
	}
	// -----------------------------------------
	static String urlEncode(String pValue)
	{
		pValue = pValue.replace("&", "");
		pValue = pValue.replace(",", "");
		return(Uri.encode(pValue));
	}
	//---------------------------------------------
	static String getErrorMessage(String incomingCode)
	{
		String rv = incomingCode;
		if (incomingCode.equals("EMPTYFIELD")) {
			rv = "Activation screen contains empty or invalid data.";
		} else if (incomingCode.equals("TIMEOUT")) {
			rv = "Timeout occurred communicating with activation server.";
		} else if (incomingCode.equals("INVALIDDATA")) {
			rv = "Invalid data was sent to the activation server.";
		} else if (incomingCode.equals("SUSPENDSERIALNUMBER")) {
			rv = "The vendor has suspended this Serial Number.";
		} else if (incomingCode.equals("INVALIDSERIALNUMBER")) {
			rv = "Serial Number is not valid for this application.";
		} else if (incomingCode.equals("FAILED")) {
			rv = "Activation failed, try again.";
		} else if (incomingCode.equals("MAXACTIVATIONS")) {
			rv = "Serial Number is valid but already used.";		 
		} else if (incomingCode.equals("NOREACTIVATION")) {
			rv = "This license does not allow reactivation.";		 
		}
		return(rv);
	}

	// -----------------------------------------
	static String fetchUrlContent(String pUrlLocation)
	{
		String result = "";
		InputStream stream = null;

		try
		{
			stream = openUrlStream(pUrlLocation);
			if (stream == null)
			{
				if (pendingBundle != null)
				{
					pendingBundle.putInt("Command", getErrorCommand());
				}

				return ("");
			}

			InputStreamReader isr = new InputStreamReader(stream);
			int read;
			char[] inputBuffer = new char[2000];

			try {
				while ((read = isr.read(inputBuffer)) > 0) {
					String readData = String.copyValueOf(inputBuffer, 0, read);
					result = result + readData;
					inputBuffer = new char[2000];
				}

				stream.close();

			} catch (IOException e) {
				// A read failure part-way always routes to command 0, whatever OnErrorCommand
				// holds.
				if (pendingBundle != null)
					pendingBundle.putInt("Command", 0);
				return "";
			}
		} catch (IOException e) {
			System.out.println(e.toString());
			if (pendingBundle != null)
				pendingBundle.putInt("Command", getErrorCommand());
			return("");
		}
		
		return(result);
	}
	// ------------------------------------------
	static InputStream openUrlStream(String urlString) throws IOException
	{
		// Turns off HTTP keep-alive for the whole process, not just this connection.
		System.setProperty("http.keepAlive", "false");

		URL url = new URL(urlString);
		URLConnection c = url.openConnection();
		if (!(c instanceof HttpURLConnection)) throw(new IOException("No HTTP connection"));

		try
		{
			HttpURLConnection httpConnection = (HttpURLConnection) c;
			httpConnection.setRequestProperty("User-Agent", "QuickLicense");
			httpConnection.setAllowUserInteraction(false);
			httpConnection.setInstanceFollowRedirects(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.setUseCaches(false);
			httpConnection.setConnectTimeout(20000);
			httpConnection.setReadTimeout(20000);

			httpConnection.connect();
			int status = httpConnection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
			InputStream str = httpConnection.getInputStream();
			return str;
			}
			return null;
		} catch (Exception e) {
			String msg = e.toString();
			throw new IOException("Connection Error " + msg);
		}
	}
	// ------------------------------------------
	String buildLicenseData() {
		String lv = "";
		lv += serialNumber + "|";
		lv += activationCode + "|";
		lv += serverUrl + "|";
		lv += productId + "|";
		lv += licenseType + "|";
		lv += licenseLimit + "|";
		lv += checkMode + "|";
		lv += status + "|";
		lv += parameterNames + "|";
		lv += parameterValues + "|";
		lv += licenseKey + "|";
		lv += expectedCode + "|";
		lv += emailSerial + "|";
		String rsn = "0";
		if (realSerial == true) rsn = "1";
		String dmn = "0";
		if (debugMode == true) dmn = "1";
		// usageData is rebuilt here from the numeric fields, so any loaded text in it is replaced
		// on the next save.
		usageData = Long.toString(lastCheckTime) + "," + Long.toString(failureCount) + "," + Long.toString(activationTime) + "," + Long.toString(useCount) + "," + Long.toString(maxFailures) + "," + Long.toString(remainingTime) + "," + Long.toString(serverTime) + "," + rsn + "," + dmn;
		lv += usageData + "|";
		lv += deviceId + "|";
		lv += extraData;
		return lv;
	}
	// -----------------------------------------
	void writeLicenseFile(String incomingData) {
		try {
			String ldata = shiftChars(incomingData);
			OutputStreamWriter creaderData = new OutputStreamWriter(appContext.openFileOutput(storageFile,  appContext.MODE_PRIVATE));
			creaderData.write(ldata);
			creaderData.flush();
			creaderData.close();
		} catch (IOException e) {	e.printStackTrace(); }
	}
	// ------------------------------------------------------------------------------------
	String readLicenseFile()
	{
		String rv = "";
		InputStreamReader inputReader;

		boolean cexists = fileExists(appContext, storageFile);

		if (cexists == true) 
		{
			try {
				inputReader = new InputStreamReader(appContext.openFileInput(storageFile));
				int read;
				char[] inputBuffer = new char[5000];

				while ((read = inputReader.read(inputBuffer)) > 0)
				{
					String readData = String.copyValueOf(inputBuffer, 0, read);
					rv = rv + readData;
					inputBuffer = new char[5000];
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		rv = unshiftChars(rv);

		return(rv);
	}
	// ----------------------------------------------
	void loadLicenseData(Context myContext, String incomingFilename)
	{
		appContext = myContext;
		if (incomingFilename.length() == 0)
			storageFile = "licensedata.txt";
		else
			storageFile = incomingFilename;

		String str = readLicenseFile().toString();
		String dloc[] = null;
		String tloc;
		int numParms = 0;
		int pos2;
		
		if (str.length() == 0)
		{
			numParms = 0;
		} else {
			pos2 = countOccurrences(str, "\\|");
			// A 15-part record lacks the trailing extraData field; appending "|" gives 16 parts
			// with extraData empty.
			if (pos2 == 15)
				str = str + "|";

			dloc = str.split("\\|",-1);
			numParms = dloc.length;
		}

		// Check to make sure we have uniqueness
		if (numParms == 16)
		{
			deviceId = dloc[14];
			// A record copied from another device fails this match and is treated as absent.
			if (getDeviceIdString().equals(deviceId) == false) numParms = 0;
		}
		
		if (numParms == 16)
		{
			serialNumber = dloc[0];
			activationCode = dloc[1];
			serverUrl = dloc[2];
			productId = dloc[3];
			licenseType = dloc[4];
			licenseLimit = dloc[5];
			checkMode = dloc[6];
			status = dloc[7];
			parameterNames = dloc[8];
			parameterValues = dloc[9];
			licenseKey = dloc[10];
			expectedCode = dloc[11];
			emailSerial = dloc[12];
			usageData = dloc[13];
			extraData = dloc[15];

			tloc = ",";
			String pvslocs[] = usageData.split(tloc,-1);
			// Counters are read only when all 9 usage values are present; otherwise they keep
			// their in-memory values.
			if (pvslocs.length == 9)
			{
				lastCheckTime = parseLong(pvslocs[0]);
				failureCount = parseLong(pvslocs[1]);
				activationTime = parseLong(pvslocs[2]);
				useCount = parseLong(pvslocs[3]);
				maxFailures = parseLong(pvslocs[4]);
				remainingTime = parseLong(pvslocs[5]);
				serverTime = parseLong(pvslocs[6]);
				realSerial = false;
				if (parseLong(pvslocs[7]) == 1) realSerial = true;
				debugMode = false;
				if (parseLong(pvslocs[8]) == 1) debugMode = true;
			}			
		}

		if (TextUtils.isEmpty(status)) {
			status = "NOSETUP";
		}
		
		if (TextUtils.isEmpty(licenseKey)) {
			licenseKey = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		}
	}
	// -------------------------------------------------
	public String getStatus(Context context, String filename) {
		loadLicenseData(context, filename);
		updateExpiry();
		return(status);
	}
	// -------------------------------------------------
	public void checkLicense(Context context, String filename) {
		runLicenseCheck(context, filename);
	}
	// --------------------------------------------------
	void initLicense(Context context, String licenseFile, String licenseString) {
		int pos;
		loadLicenseData(context, licenseFile);
		activationCode = "?";
		status = "UNACTIVATED";
		deviceId = getDeviceIdString();

		// Make sure all the string components are there
		if ((int)countOccurrences(licenseString, "\\|") == 10)
			licenseString = licenseString + "|";

		// Ten parts means the last field was left off; the "|" appended above makes eleven with an
		// empty extraData.
		String[] parts = licenseString.split("\\|",-1);	
		if (parts.length != 11)
		{
			status = "NOSETUP";
			writeLicenseFile(buildLicenseData());	
			if (demoMode==true) {showToast("CloudRT Demo Edition.");}
			return;
		}	

		serverUrl = parts[0];
		String ss = parts[1];
		String rs = parts[2];
		productId = parts[3];
		licenseType = parts[4];
		licenseLimit = parts[5];
		checkMode = parts[6];
		maxFailures = parseLong(parts[7]);
		long seedSerial = parseLong(parts[8]);
		parameterNames = parts[9];

		// An empty second field gives the query "?product=" followed by the third field unchanged.
		if (ss.length() == 0)
		{
			serverUrl = serverUrl + "?product=" + rs;
		} else
		{
			// The third field is left-padded with zeros to three characters: "7" becomes "007".
			if (rs.length()==1) { rs="00"+rs; }
			else if (rs.length()==2) { rs="0"+rs; }

			String bssb;
			// Eight characters get the prefix "3"; otherwise text before the first "-" is the
			// prefix and text after it becomes ss, so "AB-12345678" gives prefix "AB" and ss
			// "12345678".
			if (ss.length() == 8)
			{
				//Regular Serial Number - Separate out
				bssb = "3";
			} else
			{
				//CustomSerial with leading character - Separate out
				pos = CloudRT.findPosition("-", ss);
				bssb = substringSafe(ss, 1, (pos-1));
				ss = substringSafe(ss, pos+1, ss.length()-pos);
			}

			// Drops the first two characters of ss and joins prefix, remainder and padded third
			// field: "12345678" with "3" and "007" gives "?x=3345678007".
			String cst = substringSafe(ss, 3, (ss.length()-2));
			ss = bssb + cst + rs;
			serverUrl = serverUrl + "?x=" + ss;
		}

		// activationTime, useCount, remainingTime and serverTime are not reset here and keep what
		// loadLicenseData gave them.
		failureCount = 0;
		lastCheckTime = 0;
		realSerial = false;
		debugMode = false;

		parameterValues = "";
		extraData = parts[10];

		// Pairs values with names by position, stopping at the shorter list; empty values are
		// skipped, a leading "$" is removed and the rest are joined by ";". Names "a,b" with
		// "$x;y" give "x;y".
		if (extraData.length() > 0) {
			String[] values = extraData.split(";",-1);

			long parmNum = values.length;
			// countOccurrences gives the number of comma-separated names, not the number of
			// commas.
			long parmCount = countOccurrences(parameterNames, ",");

			for (int x = 1; (x <= parmCount) && (x <= parmNum); x++) {
				String pvalue = values[x-1];
				if (pvalue.length() > 0) {
					if (pvalue.substring(0, 1).equals("$"))
						pvalue = pvalue.substring(1);
					parameterValues = parameterValues + pvalue + ";";
				}
			}
			pos = parameterValues.length();
			// Removes the trailing ";" left by the loop.
			parameterValues = substringSafe(parameterValues, 1, pos - 1);
		}

		expectedCode = "";
		// Seed 0 reuses the device id as the serial; any other value makes a random 10-digit
		// serial.
		if (seedSerial==0) {
			serialNumber = getDeviceIdString();
		} else {
			String nSerial = Long.toString(randomUpTo(999999999) + 1000000000);
			serialNumber = nSerial;
		}

		writeLicenseFile(buildLicenseData());
		if (demoMode==true) {showToast("CloudRT Demo Edition.");}
	}
	// ----------------------------------------
	void handleCheckResponse(String dataString)
	{
		int pos3;
		String dloc3[];

		pos3 = countOccurrences(dataString, ";");
		if (pos3 == 3)
		{
			dloc3 = dataString.split(";",-1);
			boolean isValid = verifyChecksum(dloc3[0]);
			if (isValid == true)
			{
				if (parseLong(dloc3[2]) >= 0) 
				{
					serverTime = parseLong(dloc3[1]);
					writeLicenseFile(buildLicenseData());
				} else {
					serverTime = 0;
				}
			} else {
				serverTime = 0;			
			}
		} else {
			serverTime = 0;
		}
	}
	// ----------------------------------------
	public void openOptions(Context context, String licenseFile, String parms) {
		launchOptions(context, licenseFile, parms);
	}
	// -------------------------------------------------
	public void setupLicense(Context context, String licenseFile, String licenseString)
	{
		initLicense(context, licenseFile, licenseString);
	}
	// -------------------------------------------------
	public String checkStatus(Context context, String filename) {
		loadLicenseData(context, filename);
		updateExpiry();
		return(status);
	}
	// -------------------------------------------------
	void runLicenseCheck(Context context, String filename) {
		loadLicenseData(context, filename);

		if (TextUtils.isEmpty(status)) {
			status = "NOSETUP";
		} else if (status.equals("UNACTIVATED"))
		{
			launchActivation();
		} else if (status.equals("ACTIVATED")) {
			if (checkMode.equals("ONCE")) {
				return;
			} else if (checkMode.equals("ALWAYS")) {
				validateLicense();
			} else if (checkMode.equals("MINUTE")) {
				if ((currentTimeSeconds() - lastCheckTime) > 60)
				{
					validateLicense();
				}
			} else if (checkMode.equals("HOUR")) {
				if ((currentTimeSeconds() - lastCheckTime) > 3600)
				{
					validateLicense();
				}
			} else if (checkMode.equals("DAY")) {
				if ((currentTimeSeconds() - lastCheckTime) > 86400)
				{
					validateLicense();
				}
			} else if (checkMode.equals("WEEK")) {
				if ((currentTimeSeconds() - lastCheckTime) > 604800)
				{
					validateLicense();
				}
			} else if (checkMode.equals("MONTH")) {
				if ((currentTimeSeconds() - lastCheckTime) > 2592000)
				{
					validateLicense();
				}
			}
		} else {
			validateLicense();
		}
	}
	// ------------------------------------------------
	void deleteLicenseFile() {
		if (fileExists(appContext,storageFile) == true)
			appContext.deleteFile(storageFile);		
	}
	// --------------------------------------------------
	void handleSerialResponse(String dataString)
	{	
		String nSerial = "";
		String[] requestData = dataString.split(";",-1);
		if (requestData.length ==2)
		{
			nSerial = requestData[1];
		} else {
			nSerial = Long.toString(randomUpTo(999999999) + 1000000000);
		}
			
		serialNumber = nSerial;
		writeLicenseFile(buildLicenseData());	
	}
	// ---------------------------------------------------
	void launchActivation() {
		Intent myIntent = new Intent(appContext, com.dorvalix.cloudrt.ActivationActivity.class);
		myIntent.putExtra("cloudrt", this);
		appContext.startActivity(myIntent);
	}
	// ---------------------------------------------------
	void launchTrialActivity() {
		Intent myIntent = new Intent(appContext, com.dorvalix.cloudrt.TrialActivationCodeActivity.class);
		myIntent.putExtra("cloudrt", this);
		appContext.startActivity(myIntent);
	}
	// --------------------------------------------------
	void launchOptions(Context context, String filename, String parms) {		
		if (demoMode==true) {showToast("CloudRT Demo Edition.");}
		loadLicenseData(context, filename);
		Intent myIntent = new Intent(context, com.dorvalix.cloudrt.OptionsActivity.class);
		myIntent.putExtra("cloudrt", this);
		myIntent.putExtra("data",parms);
		context.startActivity(myIntent);
	}
	// --------------------------------------------------
	static void showToast(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
	}
	// --------------------------------------------------
	void updateExpiry() {
		int greaterPos=0;

		if (this.status.equals("ACTIVATED") == false)
		{
			return;
		}

		long currentTime = currentTimeSeconds();
		greaterPos = findPosition("@", activationCode);
		// An "@" in the activation code marks an email-based trial activation.
		boolean hasEmail = (greaterPos > 0);

		if (licenseType.equals("Product")) {
			return;
		} else if (licenseType.equals("TimeLimitedDays")) {
			long activationTimeLimit=86400*parseLong(licenseLimit);
			long timeTaken = currentTime-activationTime;
			remainingTime = activationTimeLimit-timeTaken;
			// Reaching the limit exactly still counts as valid; expiry starts one second later.
			if (timeTaken <= activationTimeLimit) return;
		} else if (licenseType.equals("TimeLimitedHours")) {
			long activationTimeLimit=3600*parseLong(licenseLimit);
			long timeTaken = currentTime-activationTime;
			remainingTime = activationTimeLimit-timeTaken;
			if (timeTaken <= activationTimeLimit) return;
		} else if (licenseType.equals("TimeLimitedMinutes")) {
			long activationTimeLimit=60*parseLong(licenseLimit);
			long timeTaken = currentTime-activationTime;
			remainingTime = activationTimeLimit-timeTaken;
			if (timeTaken <= activationTimeLimit) return;
		} else if (licenseType.equals("ExecutionLimited")) {
			// Uses the use count last reported by the server; expires once it exceeds the limit.
			if (useCount <= parseLong(licenseLimit)) return;
		} else if (licenseType.equals("DateLimited")) {
			Date date=new Date();
			// yyyyMMdd numbers sort in calendar order, so a numeric comparison works and the
			// license stays valid through the limit day.
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
			String currlicenseDate = dateFormat.format(date);
			long licenseDate = parseLong(licenseLimit);
			long systemDate = parseLong(currlicenseDate);

			if (systemDate <= licenseDate) return;
		} else if (licenseType.equals("Subscription")) {
			long activationTimeLimit=86400*parseLong(licenseLimit);
			long timeTaken = currentTime-activationTime;
			remainingTime = activationTimeLimit-timeTaken;
			if (timeTaken <= activationTimeLimit) return;
		} else if (licenseType.equals("TrialToProductDays")) {
			//Actual serial must be used for trial to product to return "ACTIVATED"
			if (hasEmail==false) return;
			// Reached only with "@"; without it the trial-to-product license stays ACTIVATED with
			// no time limit.
			long activationTimeLimit=86400*parseLong(licenseLimit);
			long timeTaken = currentTime-activationTime;
			remainingTime = activationTimeLimit-timeTaken;
			if (timeTaken <= activationTimeLimit) return;
		} else if (licenseType.equals("TrialToProductHours")) {
			//Actual serial must be used for trial to product to return "ACTIVATED"
			if (hasEmail==false) return;
			long activationTimeLimit=3600*parseLong(licenseLimit);
			long timeTaken = currentTime-activationTime;
			remainingTime = activationTimeLimit-timeTaken;
			if (timeTaken <= activationTimeLimit) return;
		} else if (licenseType.equals("TrialToProductMinutes")) {
			//Actual serial must be used for trial to product to return "ACTIVATED"
			if (hasEmail==false) return;
			long activationTimeLimit=60*parseLong(licenseLimit);
			long timeTaken = currentTime-activationTime;
			remainingTime = activationTimeLimit-timeTaken;
			if (timeTaken <= activationTimeLimit) return;
		} else if (licenseType.equals("TrialToSubscriptionDays")) {
			// Both branches apply the same day limit; the else branch writes EXPIRED itself
			// instead of reaching the shared tail.
			if (hasEmail==true) {
				long activationTimeLimit=86400*parseLong(licenseLimit);
				long timeTaken = currentTime-activationTime;
				remainingTime = activationTimeLimit-timeTaken;
				if (timeTaken <= activationTimeLimit) return;
			} else {
				long activationTimeLimit=86400*parseLong(licenseLimit);
				long timeTaken = currentTime-activationTime;
				remainingTime = activationTimeLimit-timeTaken;
				if (timeTaken <= activationTimeLimit) return;
				remainingTime = 0;
				status = "EXPIRED";
				writeLicenseFile(buildLicenseData());
				return;
			}
		} else {
			return;
		}

		remainingTime = 0;
		status = "EXPIRED";
		writeLicenseFile(buildLicenseData());
	}
	// ----------------------------------------------------
	void validateLicense() {
		// The id must be made before the URL is built, since it goes into the request and the
		// expected reply checksum.
		generateRequestId();

		String validateString = serverUrl + "&data=Validate;" + serialNumber + ";" + activationCode + ";" + requestId;
		pendingBundle = new Bundle();
		pendingBundle.putInt("Command", 3);  // Validate Response
		sendRequest(validateString);
	}
	// --
	void generateRequestId() {
		long nguid;
		String nguidString;

		nguid = randomUpTo(999999999) + 1000000000;
		nguidString = Long.toString(nguid);
		requestId = nguidString;
	}
	// ----------------------------------------------------
	void handleValidateResponse(String responseData) {
		String[] resp = responseData.split(";",-1);

		if (resp.length != 5)
		{
			failureCount++;
			if (failureCount > maxFailures)
				status = "NOCONNECTION";
			writeLicenseFile(buildLicenseData());
			return;
		}

		String returnFlag = resp[0];
		boolean isValid = verifyChecksum(returnFlag);
		if (isValid == true) 	// Check Return Flag
		{
			long remainingFlags = parseLong(resp[4]);
			// Status is set from the code first; key, check time, failure count and use count are
			// refreshed only for non-negative codes.
			applyStatusCode(remainingFlags);
			if (remainingFlags >= 0)
			{
				licenseKey = resp[3];
				lastCheckTime = currentTimeSeconds();
				failureCount = 0;
				useCount = parseLong(resp[1]);
			}

			writeLicenseFile(buildLicenseData());
		} else {
			return;
		}
	}
	// ----------------------------------------------------
	void applyStatusCode(long statusCode)
	{
		switch ((int)statusCode)
		{
		case -1: status = "EXPIRED"; break;
		case -2: status = "NOTFOUND"; break;
		case -8: status = "UNACTIVATED"; break;
		case -9: status = "EXPIRED"; break;
		case -14: break;  // status is left unchanged
		case -24: status = "EXPIRED"; break;
		case -25: status = "BLOCKED"; break;
		case -27: status = "SUSPENDED"; break;
		default: status = "ACTIVATED"; break;
		}
	}
	// ---------------------------------------------------
	class ServerRequestTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
				return(fetchUrlContent(urls[0]));
		}
		@Override
		protected void onPostExecute(String results)
		{
			handleResponse(results);
		}
	}
	//----------------------------------------------------
	void sendRequest(String incomingUrl)
	{
		incomingUrl = incomingUrl.replaceAll(" ", "%20");
		new ServerRequestTask().execute(incomingUrl);

		// Debug mode shows and logs every URL sent.
		if (debugMode==true)
		{
			showToast("URL:" + incomingUrl);
			Log.d("URL:", incomingUrl);
			// You can use the ADB Logcat to check the URL
		}
	}
	//---------------------------------------------------
	void handleResponse(String dataString) {
		if (pendingBundle != null)
		{

			if (debugMode==true)
			{
				showToast("Response:" + dataString);
				Log.d("Response:", dataString);
				// You can use the ADB Logcat to check the response
			}
			int reqCommand = pendingBundle.getInt("Command");

			switch (reqCommand)
			{
			case 0:
				showToast("Communication Error");
				break;
			case 1:
				handleSerialResponse(dataString);
				break;
			case 2:
				handleActivationResponse(dataString);
				break;
			case 3:
				handleValidateResponse(dataString);
				break;
			case 4:
				handleResetResponse(dataString);
				break;
			case 5:
				handleReleaseResponse(dataString);
				break;
			case 6:
				handleRestoreResponse(dataString);
				break;
			case 7:
				handleCheckResponse(dataString);
				break;
			case 8:
				showToast(dataString);
				showToast(dataString);
				break;

			}
		}
	}
	// ----------------------------------------------------
	void activate()
	{
		String extraParmString = "";
		String groupString = "";
		String tempRequestString;
		long groupNum;
		String[] extraValues;
		String[] groupValues;
		boolean requiresValidation = false;

		groupValues = parameterNames.split(",",-1);	
		groupNum = groupValues.length;
		extraValues = parameterValues.split(";",-1);	

		if ((licenseType.equals("TrialToProductDays")) || (licenseType.equals("TrialToProductHours")) || (licenseType.equals("TrialToProductMinutes")) || (licenseType.equals("TrialToSubscriptionDays"))) requiresValidation = true;

		int responseCount = 3;
		generateRequestId();

		if ((requiresValidation==true) && (realSerial==true)) {
			tempRequestString = "ActivateRealSN;" + serialNumber + ";" + emailSerial + ";" + activationCode + ";" + requestId;
			extraParmString = serverUrl + "&data=" + tempRequestString; 
		} else 	if (requiresValidation==true) {
			// TrialToProduct
			emailSerial = activationCode;
			// emailSerial now holds the entered code, so a later ActivateRealSN request sends it.
			tempRequestString = "ActivateEmailSN;" + serialNumber + ";" + activationCode + ";" + requestId;
			responseCount = 4;
			extraParmString = serverUrl + "&data=" + tempRequestString;
		} else {
			tempRequestString = "Activate;" + serialNumber + ";" + activationCode + ";" + requestId;
			extraParmString = serverUrl + "&data=" + tempRequestString;
		}

		for (int x = 0; x < groupNum; x++) {
			tempRequestString = groupValues[x];
			// Each value is paired with the name at the same position.
			groupString = groupString + "&" + tempRequestString + "=" + urlEncode(extraValues[x]);
		}						

		extraParmString = extraParmString + groupString;

		pendingBundle = new Bundle();
		pendingBundle.putInt("Command", 2);  // Activation Response
		pendingBundle.putInt("ResponseParmCount", responseCount); // expected number of response fields
		sendRequest(extraParmString);
	}
	// ----------------------------------------------------
	void handleActivationResponse(String dataString) {
		String[] requestData;

		boolean requiresValidation = false;

		if ((licenseType.equals("TrialToProductDays")) || (licenseType.equals("TrialToProductHours")) || (licenseType.equals("TrialToProductMinutes")) || (licenseType.equals("TrialToSubscriptionDays"))) requiresValidation = true;

		requestData = dataString.split(";",-1);	

		if (requestData.length == pendingBundle.getInt("ResponseParmCount")) {
			// 3 Parameters from normal and real serial activation
			// 4 Parameters from email serial activation
			String hashValue = requestData[0];

			if (verifyChecksum(hashValue)==true)
			{
				String incomingMessage = getErrorMessage(requestData[1]);
				long remainingFlags = parseLong(requestData[2]);

				if (remainingFlags < 0) // Error Conditions
				{
					showToast(incomingMessage);
					if (requiresValidation==true) {
						activationCode = pendingCode;
					} else {
						activationCode = "?";
					}
					applyStatusCode(remainingFlags);
					writeLicenseFile(buildLicenseData());
				} else {
					// A trial activated without a real serial stays unactivated; only the first
					// expected code received is stored.
					if ((requiresValidation==true) && (realSerial==false)) {
						if (TextUtils.isEmpty(expectedCode)) {	
							expectedCode = requestData[1];
							String rrr = "ExpectedAC received";
							Log.d("DEBUG", rrr);
							writeLicenseFile(buildLicenseData());				
						} else {
							String rrr = "ExpectedAC already set";
							Log.d("DEBUG", rrr);
						}
					} else {
						status = "ACTIVATED";
						activationTime = currentTimeSeconds();
						useCount = 0;

						writeLicenseFile(buildLicenseData());				
						// Saving first keeps the activation even if validation fails;
						// validateLicense replaces the pending bundle, so it must be the last
						// step.
						validateLicense();
					}
				}
			} else {
				return;

			}
		} else {
			showToast("Communication Failed");
		}
	}
	// ----------------------------------------------------
	void restoreLicense() {
		if (activationCode.equals("?"))
		{
			showToast("Not Activated");
			return;
		}

		generateRequestId();
		String validateString = serverUrl + "&data=Restore;" + serialNumber + ";" + activationCode + ";" + requestId;
		pendingBundle = new Bundle();
		pendingBundle.putInt("Command", 6);  // Restore Response
		sendRequest(validateString);
	}
	// ----------------------------------------------------
	void resetLicense() {
		if (activationCode.equals("?"))
		{
			showToast("Not Activated");
			return;
		}

		generateRequestId();
		String validateString = serverUrl + "&data=Reset;" + serialNumber + ";" + activationCode + ";" + requestId;
		pendingBundle = new Bundle();
		pendingBundle.putInt("Command", 4);  // Reset Response
		sendRequest(validateString);
	}

	void releaseLicense() {
		if (activationCode.equals("?"))
		{
			showToast("Not Activated");
			return;
		}

		generateRequestId();
		String validateString = serverUrl + "&data=Release;" + serialNumber + ";" + activationCode + ";" + requestId;
		pendingBundle = new Bundle();
		pendingBundle.putInt("Command", 5);  // Release Response
		sendRequest(validateString);
	}

	// ---------------------------------------------------
	void handleResetResponse(String dataString)
	{
		String[] requestData;

		requestData = dataString.split(";",-1);	
		if (requestData.length == 2) {
			String hashValue = requestData[0];
			boolean isValid = verifyChecksum(hashValue);
			long returnCode = parseLong(requestData[1]);

			if (isValid == true)
			{
				String displayMessage;
				if (returnCode == -15)
				{
					displayMessage = "Reset Failed";
				} else if (returnCode == -19)
				{
					deleteLicenseFile();

					activationCode = "?";
					status = "UNACTIVATED";
					lastCheckTime = 0;
					failureCount = 0;
					parameterValues = "";
					expectedCode = "";
					remainingTime = 0;
					serverTime = 0;
					licenseKey = "";					

					writeLicenseFile(buildLicenseData());				
					displayMessage = "Reset Success";
				} else {
					return;
				}
				showToast(displayMessage);
			} else {
				return;
			}
		} else {
			showToast("Communication Failed");
		}
	}
	// ----------------------------------------------------
	void handleReleaseResponse(String dataString)
	{
		String[] requestData;

		requestData = dataString.split(";",-1);	
		if (requestData.length == 2) {
			String hashValue = requestData[0];
			boolean isValid = verifyChecksum(hashValue);
			long returnCode = parseLong(requestData[1]);

			if (isValid == true)
			{
				String displayMessage;
				if (returnCode == -25)
				{
					status = "BLOCKED";
					writeLicenseFile(buildLicenseData());				
					displayMessage = "License Released";
				} else {
					displayMessage = "Command Failed";
				}				 
				showToast(displayMessage);
			} else {
				return;
			}
		} else {
			showToast("Communication Failed");
		}
	}

	// ----------------------------------------------------
	void handleRestoreResponse(String dataString) {
		String[] requestData;

		requestData = dataString.split(";",-1);	
		if (requestData.length == 5)
		{
			String hashValue = requestData[0];
			boolean isValid = verifyChecksum(hashValue);

			if (isValid == true)
			{
				String displayMessage;
				long returnCode = parseLong(requestData[4]);

				if (returnCode >= 0)
				{
					status = "ACTIVATED";
					if (returnCode >= 0)
						licenseKey = requestData[3];
					writeLicenseFile(buildLicenseData());				
					validateLicense();
					writeLicenseFile(buildLicenseData());
					displayMessage = "License Restored";
				} else {
					displayMessage = "Command Failed";
				}
				showToast(displayMessage);
			} else {
				return;
			}
		} else {
			showToast("Communication Failed");
		}
	}	
}
