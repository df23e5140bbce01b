/*
 * Loads a packed bundle from the app's assets or from a private app directory and unpacks it.
 * setupBundle must run first. extractFiles then calls parseBundle, which calls readFile to load
 * every byte into data and splits it into parallel name and content arrays. parseBundle also pulls
 * the manifest text out of the footer, and readManifest later hex-decodes it into the SwadRT's
 * manifest lines. extractFiles writes each entry under the target directory.
 */
package com.dorvalix.swadrt;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class TBundleFile {    
	    int bundleLength;
	    String bundleName = "";
	    /**
	     * contents, contentSizes, fileNames and nameSizes are parallel arrays indexed by entry
	     * number and sized to fileCount by parseBundle.
	     */
	    byte [][] contents = null;		    	
	    int fileCount;
	    int [] contentSizes = null;
	    String [] fileNames = null;
	    int [] nameSizes = null;
	    byte [] data = null;
	    
	    String dirName = "";
	    String manifestText  = "";
	    String separator = "";
	    Boolean fromAssets;
	    
	    AssetManager assets;
	    List<String> assetList = null;
	    
	    protected static final char[] HEX_DIGITS = {
	        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	    /**
	     * Turns each pair of hex characters into one byte, high digit first; for example "4A"
	     * gives (4 << 4) + 10 = 74.
	     */
	    public static byte[] hexToBytes(String str) {
	        final byte[] bytes;
	        int len = str.length();
	        bytes = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            bytes[i / 2]
	                = (byte) ((Character.digit(str.charAt(i), 16) << 4)
	                        + Character.digit(str.charAt(i + 1), 16));
	        }
	        return bytes;
	    }

	    String hexToString(String s)
	    {
	    	return new String(hexToBytes(s));
	    }
	    	    	    
	    void extractFiles(Context appContext, SwadRT swadrt)

	    {
	    	File dir;
	    	File outputFile;
	    	FileOutputStream os;
	    	
	    	parseBundle(appContext, swadrt);
	    	
	    	// bundleLength stays 0 when the bundle was missing or unread, so nothing is deleted or
	    	// written.
	    	if (bundleLength > 0)
	    	{
	    		// From assets, the whole private directory is emptied and recreated by getDir.
	    		// Otherwise only its HTML subdirectory is replaced, so the bundle file that
	    		// readFile read from that directory survives.
	    		if (fromAssets)
	    		{
	    			deleteRecursive(appContext.getDir(dirName, Context.MODE_PRIVATE));
	    			dir = appContext.getDir(dirName, Context.MODE_PRIVATE);
	    		} else
	    		{
	    			dir = new File(appContext.getDir(dirName, Context.MODE_PRIVATE), "HTML");
	    			deleteRecursive(dir);
	    			dir.mkdirs();
	    		}	    		
	    	    		
	    		for (int i = 0; i < fileCount; i++)
	    		{
	    			// Entries whose names resolve outside dir, for example through "../", are
	    			// skipped without writing.
	    			if (!isInsideDir(dir, new File(dir, fileNames[i])))
	    				continue;
	    			String s = swadrt.getParentPath(fileNames[i]);	    			
	    			if (s.length() > 0)
	    			{
	    				// Drops the last character of the parent path, splits it on '/', and
	    				// creates each level in turn.
	    				s = swadrt.substringOneBased(s, 1, s.length() - 1);
	    				String [] subDirs = s.split("/");
	    				File subDir = dir;
	    				for (String sd : subDirs)
	    				{
	    					subDir = new File(subDir, sd);
	    					subDir.mkdirs();
	    				}
	    			}
	    			outputFile = new File(dir, fileNames[i]);	
	    			try {
	    				os = new FileOutputStream(outputFile);
	    				try {
	    					os.write(contents[i]);
	    				} finally {
	    					os.close();
	    				}
	    			} catch (IOException e) {
	    				// A failed write is only logged, and the loop goes on with the next entry.
	    				e.printStackTrace();
	    			}
	    		}	    	
	    	}    	
	    }
    
	    private static boolean isInsideDir(File base, File target)
	    {
	    	try {
	    		// The trailing separator keeps a sibling such as "app_x2" from matching base
	    		// "app_x", and means base itself does not count as inside.
	    		String basePath = base.getCanonicalPath() + File.separator;
	    		return target.getCanonicalPath().startsWith(basePath);
	    	} catch (IOException e) {
	    		return false;
	    	}
	    }

	    void readFile(Context appContext, String fileName)
	    {    
	    	InputStream fi = null;
	        Boolean fileMissing;

	        fileMissing = false;
	        // Reset first, so that a missing asset leaves bundleLength 0 and parseBundle does
	        // nothing.
	        bundleLength = 0;	        
	        if (fromAssets)
	        {
	        	if (!assetExists(appContext, fileName))
	        	{
	        		fileMissing = true;
	        		Toast.makeText(appContext, "Missing Asset: " + fileName, Toast.LENGTH_LONG).show();
	        	}
	        }
	        if (!fileMissing)
	        {
			    try {
			    	if (fromAssets)
			    		fi = appContext.getResources().getAssets().open(fileName);
			    	else
			    		fi = new FileInputStream(new File(appContext.getDir(dirName, Context.MODE_PRIVATE), fileName));
			        bundleLength = fi.available();
			        data = new byte [bundleLength];
			        new DataInputStream(fi).readFully(data);
			        fi.close();
			    } catch (Exception e)
			    {
			    	// On any read error, bundleLength is zeroed and the stream closed before the
			    	// failure is rethrown unchecked to the caller.
			    	bundleLength = 0;
			    	try {
			    		if (fi != null)
			    			fi.close();
			    	} catch (IOException closeError) {
			    	}
			    	throw new RuntimeException(e);		    	
			    }
	    	}
		}             
	 
	    void readManifest(SwadRT swadrt)
	    {    	
	    	Log.d("DEBUG", "ManifestRead");
		    // Decodes the hex manifest text to a string and splits it into lines at every "==".
		    swadrt.manifestLines = hexToString(manifestText).split("==");
	     }
	    	    	    
	    void deleteRecursive(File fileOrDirectory) 
	    {
	        // Children are removed before their directory, since File.delete fails on a non-empty
	        // directory.
	        if (fileOrDirectory.isDirectory())
	            for (File child : fileOrDirectory.listFiles())
	                deleteRecursive(child);

	        fileOrDirectory.delete();
	    }	    

	    
	    /**
	     * Must be called before extractFiles or parseBundle, which rely on the names, source flag
	     * and separator stored here.
	     */
	    void setupBundle(String bundleDir, String fileName, Boolean fromAssets)
	    {
	    	dirName = bundleDir;
	    	bundleName = fileName;
	    	separator = "<=>";
	        manifestText  = "";
	        this.fromAssets = fromAssets;
	     }
	      	    
	    void parseBundle(Context appContext, SwadRT swadrt)
	    {
	    	ByteBuffer buf;
	    	byte [] dataPortion;
	  	    int curPos;
	  	    int fileSize;

	    	readFile(appContext, bundleName);
	    	if (bundleLength > 0)
	    	{
	    		buf = ByteBuffer.wrap(data);
	    		buf.order(ByteOrder.LITTLE_ENDIAN);

	    		// All integers are little-endian. The layout is a 4-byte entry count, then an
	    		// 8-byte header per entry holding name length and content length, then each
	    		// entry's name bytes followed by its content bytes.
	    		fileCount = buf.getInt(0);	    		
	    		contents = new byte[fileCount][];
	    		contentSizes = new int [fileCount];
	      		fileNames = new String [fileCount];
	    		nameSizes = new int[fileCount];
	    		
	    	    // Entry data starts just past the headers; with 3 entries that is 4 + 8 * 3 = 28.
	    	    curPos = 4 + 8 * fileCount;
		  	    for (int i = 0; i < fileCount; i++) 
			    {	
	              this.nameSizes [i] = buf.getInt(4 + i*8);
	              this.contentSizes[i] = buf.getInt(8 + i*8);
	      		  buf.position(curPos);
	              
	              dataPortion = new byte [this.nameSizes[i]];
	              buf.get(dataPortion);
	              this.fileNames[i] = new String(dataPortion);
	              curPos += this.nameSizes[i];
	       		  buf.position(curPos);

	              contents[i] = new byte [this.contentSizes[i]];
	              buf.get(contents[i]);
	              curPos += this.contentSizes[i];
	             }
		  	    
	  	    	// The last 20 bytes are read as the footer. When positionOf gives 0 for the
	  	    	// separator there, the manifest is left empty.
	  	    	buf.position(bundleLength - 20);
	  	    	dataPortion = new byte [20];
	  	    	buf.get(dataPortion);
		  	    String footer = new String(dataPortion);
		  	    int i = swadrt.positionOf(separator, footer);
		  	    if (i == 0)
		  	  	{
		  	    	manifestText = "";
		  	   	} else
		  	   	{	  	    
		  	    	// Parses the footer text after the three-character separator as fileSize, the
		  	    	// manifest byte count.
		  	    	fileSize = swadrt.parseInt(swadrt.substringOneBased(footer, i + 3, footer.length() - i - 2));
		  	  	    // The manifest sits just before the separator. With bundleLength 1000, i 5 and
		  	  	    // fileSize 100, reading starts at 884 and stops at 984, which is footer start
		  	  	    // 980 plus i - 1.
		  	  	    curPos = i + bundleLength - 20 - fileSize - 1;
		  	  	    buf.position(curPos);  	  	   
		  	  	    dataPortion = new byte [fileSize];
		  	  	    buf.get(dataPortion);
		  	  	    manifestText = new String(dataPortion);
		  	   }	  	    
	    	}
	    }
	    
	    public boolean assetExists(Context appContext, String filePath) {
	        // The asset root listing is fetched once and cached, so only top-level asset names can
	        // match.
	        if (assetList == null) {
	            assets = appContext.getAssets();
	            try {
	                assetList = Arrays.asList(assets.list(""));
	            } catch (IOException e) {
	            }
	        }

	        return assetList.contains(filePath);
	    }


}
