/*
 * Runs an app integrity check through a native library, using one shared instance whose fields
 * hold the server settings, hash and SSL options, and the file paths the native call needs. Each
 * check method first records the SDK level, then calls loadXAS, which loads the crypto and XAS
 * native libraries and fills in the APK, library and crypto-library paths. With live update on,
 * loadXAS first keeps a private copy of the XAS library, updated from the packaged one according
 * to a stored version number. The check then reads the APK signature scheme v2 content digest with
 * apksig and passes it, the paths and the settings to a native CheckApp overload. setXASContext
 * must run before any check, because its values are joined into the service URL and the app
 * identifier string.
 */
package com.nortevia.xas;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.android.apksig.ApkSigningBlockExtractor;
import com.android.apksig.internal.apk.v2.V2SchemeVerifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;


public class XecureAppShield {

	/**
	 * Created once when the class loads; getInstance only hands back this object, so every caller
	 * shares the configuration and paths below.
	 */
	private static XecureAppShield xasInstance = new XecureAppShield();
	
	/**
	 * Chooses the loading mode in loadXAS: true loads a private copy under the app's files
	 * directory, false loads the packaged library by name.
	 */
	private boolean SO_LIVE_UPDATE = false;
	

	private String				XAS_DOMAIN = null;
	/**
	 * Joined with XAS_APP_VER as "id|ver" for the native check, so "app01" and "1.0" give
	 * "app01|1.0".
	 */
	private String				XAS_APP_ID = null;
	private String				XAS_APP_VER = null;

	
	private int					nSID = 0;
	private String				strToken;
	private String				soUpdateUrl;

	private String				identifier;	
	
	/**
	 * Filled in by loadXAS before each native check; null if the package lookup failed.
	 */
	private String				mAPKPath;
	/**
	 * Path of the XAS library that was actually loaded, either the private copy or the one in the
	 * native library directory.
	 */
	private String				mSOPath;
	/**
	 * Only passed to native code on GINGERBREAD or later, where getSOPath returns the native
	 * library directory instead of null.
	 */
	private String				mCMVPPath;		
	
	/**
	 * Set from Build.VERSION.SDK_INT at the start of every check method, before loadXAS, because
	 * getSOPath and copyLibraryToPrivate branch on it; until the first check runs it is 0.
	 */
	private int					mSDKVersion;


	public final int			SUCCESS_CODE = 0;
	public final int			UPDATE_CODE = -1;
	public final int			ROOTED_KERNEL_STATUS = 1;

	public boolean				UPDATE_RESULT = false;
	public boolean				LOGIN_SUCCESS = false;
	public boolean				SHOW_RESULT = false;

	/**
	 * Relative to the app's data directory; the private library copy and its version file live
	 * here.
	 */
	public final String			COPY_PATH = "/files";
	/**
	 * A folder under COPY_PATH; if it exists, the library inside it replaces the private copy on
	 * the next load.
	 */
	public final String			TEMP_PATH = "/temp";

	public final String			LIB_NAME = "libXAS_jni.so";
	/**
	 * Properties file holding the key "so.version", read both from the assets and from the private
	 * copy directory.
	 */
	public final String			LIB_VERSION = "library.properties";

	/**
	 * Keeps the private copy from being loaded twice in one process; once true, later live-update
	 * loads skip System.load, keep the first mSOPath and still report success.
	 */
	private boolean				mLoadLibrary = false;
	
	private String				mPhone_number = null;
	private String				mPhone_imei = null;
	private String				mIdentifier = null;
	
	/**
	 * Defaults handed to every native check until setHashFunction or setSSLConfig replace them.
	 */
	private int 			mHashID = XASConfig.HASH_ALGORITHM.SHA256;
	private boolean 		mBase64Enable = false;
	private int				mSslType = XASConfig.SSL_TYPE.INTERNAL;
	private int				mSslVersion = XASConfig.SSL_VERSION.TLS10;
	
	
	private native int CheckApp ( String strAuthUrl, String strDomain, String mAPKPath, int mHashID, boolean mBase64Enable, byte[] apksigned, int apksignedlenth);
	/**
	 * Overloads that take the library and crypto paths are used on GINGERBREAD or later; the
	 * others are used below it.
	 */
	private native int CheckApp ( String strAuthUrl, String strDomain, String mAPKPath, String mSOPath, String mCMVPPath, int mHashID, boolean mBase64Enable, byte[] apksigned, int apksignedlenth);
	
	/**
	 * checkApp uses the overloads ending in the SSL type and version.
	 */
	private native int CheckApp ( String strAuthUrl, String strDomain, String mAPKPath, int mHashID, boolean mBase64Enable, byte[] apksigned, int apksignedlenth, int mSslType, int	mSslVersion);
	private native int CheckApp ( String strAuthUrl, String strDomain, String mAPKPath, String mSOPath, String mCMVPPath, int mHashID, boolean mBase64Enable, byte[] apksigned, int apksignedlenth, int mSslType, int	mSslVersion);
	
	/**
	 * checkAppSkip uses the overloads ending in this flag, always passing true.
	 */
	private native int CheckApp ( String strAuthUrl, String strDomain, String mAPKPath, int mHashID, boolean mBase64Enable, byte[] apksigned, int apksignedlenth, boolean isOnlyRD);
	private native int CheckApp ( String strAuthUrl, String strDomain, String mAPKPath, String mSOPath, String mCMVPPath, int mHashID, boolean mBase64Enable, byte[] apksigned, int apksignedlenth, boolean isOnlyRD);	

	public native int SOUpdate (String strAuthUrl );
	public native String GetErrorMsg ( int errorCode );	
	
	private XecureAppShield() {}
	
	public static synchronized XecureAppShield getInstance() {
		return xasInstance;
	}
	
	/**
	 * Must be called before any check, or the service URL and the identifier string are built with
	 * the text "null".
	 */
	public void setXASContext(String pDomain, String pAppId, String pAppver, boolean pIsLiveUpdateOn) {
		XAS_DOMAIN = pDomain;
		XAS_APP_ID = pAppId;
		XAS_APP_VER = pAppver;
		
		SO_LIVE_UPDATE = pIsLiveUpdateOn;
	}

	public void setHashFunction(int hashId) {
		this.mHashID = hashId;
	}

	public void setSSLConfig(int sslType, int sslVersion) {
		this.mSslType = sslType;
		this.mSslVersion = sslVersion;
	}
	
	/**
	 * Returns true when the native libraries are loaded and the paths set; any loading error is
	 * logged and gives false, which the checks turn into -100.
	 */
	private boolean loadXAS ( Context pContext, boolean pUseLiveUpdate ) {		
		String aLibraryPath = null;
		boolean aResult = false;
		File aFilesLibrary = null;
		
		// The copy is refreshed before anything is loaded, so System.load below reads the current
		// file.
		if ( pUseLiveUpdate ) {
			aLibraryPath = copyLibraryToPrivate( pContext );
		}

		try {
			// Loaded by name in both modes; if it cannot be linked, the UnsatisfiedLinkError catch
			// makes the result false.
			System.loadLibrary("XecureCrypto");
			mCMVPPath 	= getSOPath(pContext) + "/" + "libXecureCrypto.so";
			
			if ( pUseLiveUpdate ) {
				
				if ( aLibraryPath != null ) {
					if(!mLoadLibrary) {
						System.load ( aLibraryPath );
						mLoadLibrary = true;
						mSOPath = aLibraryPath;
					} 
				}
				else
					Log.d("XecureAppShield", "library copy process failed!" );
			}
			else {
				// Without live update, an old private copy is removed so that a later live-update
				// run takes the fresh-copy branch of copyLibraryToPrivate; the version file is
				// left in place.
				aFilesLibrary = new File ( "/data/data/" + pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME );
				if ( aFilesLibrary.exists() )
					aFilesLibrary.delete();
				System.loadLibrary("XAS_jni");

				mSOPath = getSOPath(pContext) + "/" + LIB_NAME;
			}

			// Resolved on every load; a null result is not rejected here, and the digest step and
			// the check later fail, ending in -100.
			mAPKPath = getAPKPath ( pContext );

			// With live update, the check can run only once the private copy is loaded.
			aResult = !pUseLiveUpdate || mLoadLibrary;
		}
		catch ( SecurityException aException ) {
			Log.d("XecureAppShield", "security exception occurred. loading library failed." );
		}
		catch ( UnsatisfiedLinkError aException ) {
			Log.d("XecureAppShield", "unsatisfied link error. loading library failed." );
		}
		catch ( Exception aException ) {
			Log.d("XecureAppShield", "Exception occurred. loading library failed." );
		}
		
		return aResult;
	}

	/**
	 * Builds "/data/data/<package>/lib/lib<name>.so", so "foo" gives ".../lib/libfoo.so", and
	 * loads it; returns false if the file is missing or cannot be linked.
	 */
	private boolean loadSO(Context context, String libName) {

		StringBuilder strblibpath = new StringBuilder(128);
		strblibpath.append("/data/data/");
		strblibpath.append(context.getPackageName());
		strblibpath.append("/lib/lib");
		strblibpath.append(libName);
		strblibpath.append(".so");
		String strlibpath = strblibpath.toString();

		Log.d("XecureAppShield", "## strlibpath : " + strlibpath);

		File f = new File(strlibpath);

		if(f.exists()) {
			try{
				System.load(strlibpath);
				return true;
			}catch(UnsatisfiedLinkError ex) {
				ex.printStackTrace();
				return false;
			}
		}else
			return false;
	}

	/**
	 * Keeps files/libXAS_jni.so in line with the bundled library and returns its path, or null
	 * when the bundled version file could not be read.
	 */
	private String copyLibraryToPrivate ( Context pContext ) {
		BufferedInputStream aBufferedInputStream = null;
		BufferedOutputStream aBufferedOutputStream = null;
		AssetManager aAssetManager = null;
		File aFile = null;
		File aCopyFile = null;
		Properties aVersionProperties = null;
		String aLatestVersion = null;
		String aCurrentVersion = null;
		long aFileSize = 0L;
		
	    aAssetManager = pContext.getResources().getAssets();

	    try {
	    	// The version bundled with the app; it is compared with the version stored beside the
	    	// private copy.
	    	aBufferedInputStream = new BufferedInputStream ( aAssetManager.open( LIB_VERSION ) );

	    	aVersionProperties = new Properties();
	    	aVersionProperties.load( aBufferedInputStream );
	    	aLatestVersion = aVersionProperties.getProperty("so.version");
	    	
	    	aBufferedInputStream.close();
	    	aBufferedInputStream = null;

			aCopyFile = new File ( "/data/data/" + pContext.getPackageName() + COPY_PATH );

			if ( aCopyFile.exists() == false ) {
				aCopyFile.mkdirs();
			}

	    	// The update branch runs only when both the library copy and its version file exist;
	    	// otherwise the library is copied fresh and the version recorded.
	    	if ( new File ( aCopyFile.getPath(), LIB_NAME ).exists() && new File ( aCopyFile.getPath(), LIB_VERSION ).exists() ) {
	    		aFile = new File ( aCopyFile.getPath() + TEMP_PATH );
	    		
	    		// A staged temp folder takes priority: its library overwrites the copy and the
	    		// whole folder is deleted, while the stored version is left as it was.
	    		if ( aFile.exists() ) {
	    			copyFile ( new FileInputStream ( aCopyFile.getPath() + TEMP_PATH + "/" + LIB_NAME ), "/data/data/" + pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME );
	    			deleteFolder ( aFile );
	    		}
	    		else {
	    			// Reuses the same Properties object; loading the stored file overwrites
	    			// "so.version" with the current value.
	    			aBufferedInputStream = new BufferedInputStream ( new FileInputStream ( new File ( aCopyFile.getPath(), LIB_VERSION) ) );
	    	    	aVersionProperties.load( aBufferedInputStream );
	    	    	aCurrentVersion = aVersionProperties.getProperty("so.version");
	    	    	aBufferedInputStream.close();
	    	    	aBufferedInputStream = null;
	    	    	
	    	    	// Compared as numbers: bundled "2.1" against stored "2.0" gives 2.1 > 2.0, so
	    	    	// the library is copied again; equal or lower versions keep the existing copy.
	    	    	// A missing or non-numeric value throws and is caught below.
	    	    	if ( Double.parseDouble ( aLatestVersion ) > Double.parseDouble ( aCurrentVersion ) ) {
	    	    		// On GINGERBREAD or later the source is the library the installer put in
	    	    		// the native library directory; below that it is read from the assets.
	    	    		if ( mSDKVersion >= Build.VERSION_CODES.GINGERBREAD ) {
	    	    			copyFile ( new FileInputStream (  getSOPath(pContext) + "/" +LIB_NAME ), "/data/data/" + pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME );
	    	    		}
	    	    		else {
	    	    			copyFile ( aAssetManager.open( LIB_NAME ), "/data/data/" + pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME );
	    	    		}
	    	    		// Records the bundled version so that the next start compares equal and
	    	    		// skips the copy.
	    	    		aBufferedOutputStream = new BufferedOutputStream( new FileOutputStream( new File ( aCopyFile.getPath(), LIB_VERSION) ) );
	    	    		aVersionProperties.setProperty( "so.version", aLatestVersion );
	    	    		aVersionProperties.store( aBufferedOutputStream, null );
	    	    		aBufferedOutputStream.close();
		    	    	Log.d("XecureAppShield", "[ xas library updated as latest version ]" );
	    	    	}
	    		}
			}
			else {
	    		
	    		if ( mSDKVersion >= Build.VERSION_CODES.GINGERBREAD ) {
	    			copyFile ( new FileInputStream (  getSOPath(pContext) + "/" +LIB_NAME ), "/data/data/" + pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME );
	    		}
	    		else {
	    			copyFile ( aAssetManager.open( LIB_NAME ), "/data/data/" + pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME );
	    		}
				aBufferedOutputStream = new BufferedOutputStream( new FileOutputStream( new File ( aCopyFile.getPath(), LIB_VERSION) ) );
	    		aVersionProperties.setProperty( "so.version", aLatestVersion );
	    		aVersionProperties.store( aBufferedOutputStream, null );
	    		aBufferedOutputStream.close();
			}
	    }
	    catch ( IOException aException ) {
	    	Log.d("XecureAppShield", "IO exception occurred. Copy library failed." );
	    }
	    catch ( Exception aException ) {
	    	Log.d("XecureAppShield", "Exception occurred. Copy library failed." );
	    }

		// the copy directory is unknown when reading the bundled version file failed
		if ( aCopyFile == null )
			return null;

		// Returned whenever the directory was resolved, whether or not the copy succeeded; a
		// missing file then fails in System.load and is caught in loadXAS.
		return aCopyFile.getPath() + "/" + LIB_NAME;		
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty; the result is
	 * only that of deleting the folder itself.
	 */
	private boolean deleteFolder ( File pTargetFolder ) {
		File[] aChildFile = null;
		int aSize = 0;
		
		aChildFile = pTargetFolder.listFiles();
		aSize = aChildFile.length;

		if ( aSize > 0 ) {
			for ( int i = 0; i < aSize; i++ ) {
				if ( aChildFile[i].isFile() )
					aChildFile[i].delete();
				else
					deleteFolder ( aChildFile[i] );
			}
		}

		return pTargetFolder.delete();
	}

	private String getAPKPath ( Context pContext ) {
		String aResult = null;

		PackageManager pm = pContext.getPackageManager();
		ApplicationInfo ai;

		try {
			ai = pm.getApplicationInfo( pContext.getApplicationContext().getPackageName(), 0);
			// publicSourceDir is the APK file that the signing-block extractor reads.
			aResult = ai.publicSourceDir;
		}
		catch ( PackageManager.NameNotFoundException aException ) {
			Log.d("XecureAppShield", "Name Not Found exception occurred." );
		}
		catch ( Exception aException ) {
			Log.d("XecureAppShield", "Exception occurred." );
		}

		return aResult;
	}
	
	private String getSOPath ( Context pContext ) {
		String aResult = null;

		// GINGERBREAD is API level 9; below it the method returns null and callers use the
		// path-free native overloads.
		if(mSDKVersion >= Build.VERSION_CODES.GINGERBREAD)
			aResult = pContext.getApplicationInfo().nativeLibraryDir;

		return aResult;
	}
	
	/**
	 * Returns the native check's code, or -100 when loading fails or any exception escapes the
	 * check.
	 */
	public int checkApp ( Context pContext ) {
		int aResult = SUCCESS_CODE;
		
		// Has to be set before loadXAS, which reads it through getSOPath and copyLibraryToPrivate.
		mSDKVersion = Build.VERSION.SDK_INT;

		if ( loadXAS ( pContext, SO_LIVE_UPDATE ) ) {
			
			try {
				byte[] digest=null;
				
				try{
					ApkSigningBlockExtractor ext = new ApkSigningBlockExtractor(new File(mAPKPath));
					ext.extractSigningBlockFromApk();
					List<V2SchemeVerifier.Result.SignerInfo.ContentDigest> extractedDigest = ext.getContentDigests();

					// Each pass overwrites digest, so only the last content digest in the list is
					// sent.
					for (V2SchemeVerifier.Result.SignerInfo.ContentDigest contentDigest : extractedDigest)
					{
						digest = contentDigest.getValue();
					}
				}catch (Exception e) {
					
				}
					
					
				if ( mSDKVersion >= Build.VERSION_CODES.GINGERBREAD ) {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mSOPath, mCMVPPath, this.mHashID, this.mBase64Enable, digest, digest.length,this.mSslType, this.mSslVersion);
				}
				else {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, this.mHashID, this.mBase64Enable, digest, digest.length,this.mSslType, this.mSslVersion);
				}
			}
			catch ( Exception aException ) {
				Log.d("XecureAppShield", "CheckApp Error" );
				// The Java-side failure code, separate from SUCCESS_CODE 0 and UPDATE_CODE -1.
				aResult = -100;
			}
		} else {
			aResult = -100;
		}
		
		return aResult;
	}
	
	/**
	 * Does the same steps as checkApp but calls the overloads that take the true flag in place of
	 * the SSL type and version.
	 */
	public int checkAppSkip ( Context pContext ) {
		int aResult = SUCCESS_CODE;
		
		mSDKVersion = Build.VERSION.SDK_INT;
		
		if ( loadXAS ( pContext, SO_LIVE_UPDATE ) ) {
			try {
				byte[] digest=null;
				
				try{
					ApkSigningBlockExtractor ext = new ApkSigningBlockExtractor(new File(mAPKPath));
					ext.extractSigningBlockFromApk();
					List<V2SchemeVerifier.Result.SignerInfo.ContentDigest> extractedDigest = ext.getContentDigests();

					for (V2SchemeVerifier.Result.SignerInfo.ContentDigest contentDigest : extractedDigest)
					{
						digest = contentDigest.getValue();
						
					}
				}catch (Exception e) {
					
				}
				if ( mSDKVersion >= Build.VERSION_CODES.GINGERBREAD ) {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mSOPath, mCMVPPath, this.mHashID, this.mBase64Enable, digest, digest.length, true);
				}
				else {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, this.mHashID, this.mBase64Enable, digest, digest.length, true);
				}
			}
			catch ( Exception aException ) {
				Log.d("XecureAppShield", "CheckApp(skip) Error" );
				aResult = -100;
			}
		} else {
			aResult = -100;
		}

		return aResult;
	}
	
	/**
	 * Does the same steps and calls as checkApp(Context).
	 */
	public int checkApp ( Context pContext, String pIdentifier) {
		int aResult = SUCCESS_CODE;
		
		mSDKVersion = Build.VERSION.SDK_INT;

		if ( loadXAS ( pContext, SO_LIVE_UPDATE ) ) {
			
			try {
				byte[] digest=null;
				
				try{
					ApkSigningBlockExtractor ext = new ApkSigningBlockExtractor(new File(mAPKPath));
					ext.extractSigningBlockFromApk();
					List<V2SchemeVerifier.Result.SignerInfo.ContentDigest> extractedDigest = ext.getContentDigests();

					for (V2SchemeVerifier.Result.SignerInfo.ContentDigest contentDigest : extractedDigest)
					{
						digest = contentDigest.getValue();
						
					}
				}catch (Exception e) {
					
				}
					
				if ( mSDKVersion >= Build.VERSION_CODES.GINGERBREAD ) {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mSOPath, mCMVPPath, this.mHashID, this.mBase64Enable, digest, digest.length, this.mSslType, this.mSslVersion);
				}
				else {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, this.mHashID, this.mBase64Enable, digest, digest.length, this.mSslType, this.mSslVersion);
				}
			}
			catch ( Exception aException ) {
				Log.d("XecureAppShield", "CheckApp Error" );
				aResult = -100;
			}
		} else {
			aResult = -100;
		}
		
		return aResult;
	}
	
	/**
	 * Does the same steps and calls as checkAppSkip(Context).
	 */
	public int checkAppSkip ( Context pContext, String pIdentifier) {
		int aResult = SUCCESS_CODE;
		
		mSDKVersion = Build.VERSION.SDK_INT;
		
		if ( loadXAS ( pContext, SO_LIVE_UPDATE ) ) {
			try {
				byte[] digest=null;
				
				try{
					ApkSigningBlockExtractor ext = new ApkSigningBlockExtractor(new File(mAPKPath));
					ext.extractSigningBlockFromApk();
					List<V2SchemeVerifier.Result.SignerInfo.ContentDigest> extractedDigest = ext.getContentDigests();

					for (V2SchemeVerifier.Result.SignerInfo.ContentDigest contentDigest : extractedDigest)
					{
						digest = contentDigest.getValue();
						
					}
				}catch (Exception e) {
					
				}
				
				if ( mSDKVersion >= Build.VERSION_CODES.GINGERBREAD ) {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mSOPath, mCMVPPath, this.mHashID, this.mBase64Enable, digest, digest.length, true);
				}
				else {
					aResult = CheckApp ( XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, this.mHashID, this.mBase64Enable, digest, digest.length, true);
				}
			}
			catch ( Exception aException ) {
				Log.d("XecureAppShield", "CheckApp(skip) Error" );
				aResult = -100;
			}
		} else {
			aResult = -100;
		}

		return aResult;
	}	
	
	public String getAppId () {
		return XAS_APP_ID;
	}
	
	public String getAppver () {
		return XAS_APP_VER;
	}
	
	public String getCheckSecureSessioinUrl () {
		// Returns null while no domain is set; otherwise appends the session-check page path to
		// the domain.
		if ( XAS_DOMAIN == null )
			return null;
		else
			return XAS_DOMAIN + "jsp/checkSecureSession.jsp";
	}
	
	public String getXASDomain () {
		return XAS_DOMAIN;
	}
	
	public String getSID () {
		// Formats the session id as eight uppercase hex digits, so 255 gives "000000FF".
		return String.format ( "%08X",  nSID );
	}

	public String getToken () {
		return strToken;
	}
	
	public String getUpdateURL () {
		// Joins the domain and the update path as they stand, with no null check.
		return XAS_DOMAIN + soUpdateUrl;
	}
	
	/**
	 * Copies in 1024-byte chunks and overwrites target; the caller's stream is consumed and closed
	 * here, even when the copy fails.
	 */
	private void copyFile ( InputStream file, String target ) throws IOException {
    	FileOutputStream outputStream = new FileOutputStream ( target );
    	BufferedInputStream bin = new BufferedInputStream ( file );
    	BufferedOutputStream bout = new BufferedOutputStream ( outputStream );

		int bytesRead = 0;
		byte[] buffer = new byte[1024];

		try {
			while ( ( bytesRead = bin.read ( buffer, 0, 1024 ) ) != -1 ) {
				bout.write ( buffer, 0, bytesRead );
			}
		}
		finally {
			bin.close();
			file.close();
			// Closing the buffered writer flushes its last bytes into the file before the file
			// stream is closed.
			bout.close();
			outputStream.close();
		}
    }
}
