/*
 * Holds the state of one opened bundle and is passed between activities as a Serializable extra.
 * open extracts the bundle into a private directory named after the URI's base name, reads the
 * manifest lines, and takes the document type and file from fixed line indexes. It then unzips
 * (epub), extracts a second bundle (html), or opens the document list (pdfs), and starts a viewer
 * activity. The string helpers use 1-based positions, with positionOf returning 0 when nothing is
 * found.
 */
package com.dorvalix.swadrt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SwadRT implements Serializable {

	String bundleDir;
	String documentFile;
	String documentType;
	/**
	 * Static, so it is not serialized with the object; open sets it and the activities use it.
	 */
	static Context appContext;
	Boolean hasLicense;
	
	/**
	 * Indexes into manifestLines read by getLine.
	 */
	static int typeIndex = 1;
	static int fileIndex = 7;
	
	/**
	 * Read by getLine; open reads lines only after calling readManifest.
	 */
	String manifestLines[] = null;

	// constructor
	public SwadRT() {
		hasLicense = false;
	}

	static int min(int a, int b) {
		return (a < b) ? a : b;
	}

	/**
	 * Looks up a resource id by reflection over the nested classes of R, matching the part after
	 * '$', e.g. "R$layout" for "layout". Returns 0 when the class or field is missing or on any
	 * caught reflection error.
	 */
	static int getResourceId(String pckgName, String resType, String resName) {
		try {
			final Class<?>[] classes = Class.forName(pckgName + ".R").getClasses();
			Class<?> desiredClass = null;

			for (int i = 0; i < classes.length; ++i)
				if (classes[i].getName().split("\\$")[1].equals(resType)) {
					desiredClass = classes[i];
					break;
				}

			int val = 0;
			if (desiredClass != null)
				val = desiredClass.getField(resName).getInt(desiredClass);

			return val;
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final SecurityException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final NoSuchFieldException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Extracts the archive inside the bundle directory into that same directory, and returns false
	 * on any IOException.
	 */
	private boolean unzipArchive(String baseName, String filename) {
		ZipInputStream zis = null;
		try {
			File dir = appContext.getDir(baseName, Context.MODE_PRIVATE);
			zis = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(new File(dir, filename))));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			String dirPath = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as "app_book2" from passing a prefix
			// test against "app_book".
			String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				String fname = ze.getName();
				File newFile = new File(dir, fname);
				String newPath = newFile.getCanonicalPath();
				// Entries whose canonical path lies outside the directory are skipped.
				if (!newPath.equals(dirPath) && !newPath.startsWith(dirPrefix)) {
					continue;
				}

				if (ze.isDirectory()) {
					newFile.mkdirs();
				} else {
					FileOutputStream fos = new FileOutputStream(newFile);
					try {
						while ((count = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}
					} finally {
						fos.close();
					}
					zis.closeEntry();
				}
			}

			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (zis != null)
					zis.close();
			} catch (IOException closeError) {
			}
			return false;
		}

		return true;
	}

	public int positionOf(String pattern, String str) {
		// Example: positionOf(".", "a.b") is 2, and a missing pattern gives indexOf -1 plus 1,
		// which is 0.
		return 1 + str.indexOf(pattern);
	}

	String getLine(int num) {
		int len = manifestLines.length;
		if (len == 0)
			return "";
		// An out-of-range line number gives "".
		return (num < len) ? manifestLines[num] : "";
	}

	/**
	 * Returns the text up to and including the last '/', e.g. "a/b/c.html" gives "a/" then "a/b/";
	 * a URL without '/' gives "".
	 */
	public String getParentPath(String url) {
		String parent = "";
		int pos = positionOf("/", url);
		while (pos > 0) {
			parent += substringOneBased(url, 1, pos);
			url = substringOneBased(url, pos + 1, url.length() - pos);
			pos = positionOf("/", url);
		}
		return parent;
	}

	/**
	 * pos is 1-based and len is clipped at the end, e.g. ("abcdef", 2, 3) gives "bcd". A pos past
	 * the end or a failing substring, such as one with negative len, gives "".
	 */
	public String substringOneBased(String str, int pos, int len) {
		try {
			int l = str.length();
			int end = pos + len - 1;
			if (pos > l)
				return "";
			return str.substring(pos - 1, min(end, l));
		} catch (Exception e) {
			return "";
		}
	}

	void openDocument() {
		String data = readFile(documentFile);
		Intent intent;
		String extraName = "data";
		// Data without '|' is a single title;url entry, so it opens directly in the viewer instead
		// of in the list.
		if (positionOf("|", data) == 0) {
			String[] fields = data.split(";");
			intent = new Intent(appContext, EpubView.class);
			intent.putExtra("data", "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(fields[1]));
			intent.putExtra("documenttype", documentType);
			extraName = "title";
			// The title is the file name without its last five characters, sent under "title"
			// instead of "data".
			data = substringOneBased(documentFile, 1, documentFile.length() - 5);
		} else {
			intent = new Intent(appContext, DocumentListActivity.class);
			intent.putExtra("swadrt", this);
		}
		intent.putExtra(extraName, data);
		appContext.startActivity(intent);
	}

	/**
	 * Starts the viewer with "close" = "1"; CLEAR_TOP and SINGLE_TOP let a running instance handle
	 * it in onNewIntent and finish.
	 */
	public void showLicenseError(Context context, Boolean rawMode) {
		Intent newIntent;
		if (documentType.equals("epub") || documentType.equals("html")) {
			newIntent = new Intent(context, EpubView.class);
		} else
			newIntent = new Intent(context, VideoActivity.class);

		newIntent.putExtra("close", "1");
		context.startActivity(newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	public void open(Context context, String uri,
					 Boolean hasLicense, Boolean isDemo) {

		// get current context
		appContext = context;

		if (isDemo)
			Toast.makeText(appContext, "Demo Edition Created with DocProtect", Toast.LENGTH_LONG).show();
		// open the bundle file
		TBundleFile tBundle = new TBundleFile();
		bundleDir = getBaseName(uri);
		this.hasLicense = hasLicense;
		tBundle.setupBundle(bundleDir, uri, true);
		tBundle.extractFiles(context, this);
		// A zero bundle length is treated as failure, and nothing is opened.
		if (tBundle.bundleLength == 0)
			Toast.makeText(appContext, "Out Of RAM", Toast.LENGTH_LONG).show();
		else {
			tBundle.readManifest(this);
			documentType = getLine(typeIndex);
			documentFile = getLine(fileIndex);
			Boolean ok = true;
			// ok stays true for every type except epub, where it reflects the unzip result.
			if (documentType.equals("epub"))
				ok = unzipArchive(bundleDir, "data.zip");
			else if (documentType.equals("html")) {
				// open the data file
				tBundle = new TBundleFile();
				tBundle.setupBundle(bundleDir, "data.bundle", false);
				tBundle.extractFiles(context, this);
			}
			if (ok) {
				if (documentType.equals("pdfs"))
					openDocument();
				else {
					Intent newIntent;
					if (documentType.equals("epub")
							|| documentType.equals("html")) {
						newIntent = new Intent(context, EpubView.class);
					} else
						newIntent = new Intent(context, VideoActivity.class);

					newIntent.putExtra("swadrt", this);
					// epub opens "SafeWebAppMain.html"; html opens documentFile under "HTML/"; any
					// other type passes documentFile as it is.
					newIntent.putExtra("data",
							(documentType.equals("epub") ? "SafeWebAppMain.html"
									: (documentType.equals("html") ? "HTML/"
											+ documentFile : documentFile)));
					newIntent.putExtra("documenttype", documentType);
					newIntent.putExtra("close", "0");
					// The title is the URI without its last five characters.
					newIntent.putExtra("title", substringOneBased(uri, 1,
							uri.length() - 5));
					context.startActivity(newIntent);
				}
			}
		}
	}

	public int parseInt(String str) {
		int i;
		try {
			// Non-numeric or null text gives 0.
			i = Integer.valueOf(str);
		} catch (Exception e) {
			i = 0;
		}

		return i;
	}

	String getBaseName(String filename) {
		// Returns the text before the first '.', e.g. "book.x" gives "book"; with no '.' the
		// length is -1, the substring fails, and the result is "".
		return substringOneBased(filename, 1, positionOf(".", filename) - 1);
	}

	/**
	 * Reads the whole file as text in 5000-character chunks, using the platform default charset.
	 * On an IOException it returns whatever was read before the error.
	 */
	public String readFile(String filename) {
		String output = "";
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					new File(appContext.getDir(bundleDir, Context.MODE_PRIVATE),
							filename)));
			char[] inputBuffer = new char[5000];
			int charRead;

			while ((charRead = isr.read(inputBuffer)) > 0) {
				output += String.copyValueOf(inputBuffer, 0, charRead);
			}
			isr.close();
			return output;
		} catch (final IOException ioe) {
			ioe.printStackTrace();
		}

		return output;
	}

}
