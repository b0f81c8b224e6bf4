/*
 * Keeps one lazily created instance holding the raw bytes of the ssocacerts file in the user's
 * home directory. getInstance loads it under a class lock; if load throws, the instance stays null
 * and callers get null. reload drops the instance so the next lookup rereads the file.
 */
package nets.sso.agent.web.common.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;

/**
 * A management class for certificate storage files used for secure communication.
 */
public class SsoCaCerts {
	
	/**
	 * Volatile, so callers that skip the lock see a fully loaded instance.
	 */
	private static volatile SsoCaCerts instance = null;
	private byte[] bytesSsoCaCerts = null; 
	
	private SsoCaCerts() {
		 
	}

	public static SsoCaCerts getInstance() {

		if (instance == null) {
			synchronized (SsoCaCerts.class) {
				SsoCaCerts its = instance;
				if (its == null) {
					synchronized(SsoCaCerts.class){
					its = new SsoCaCerts();
					try {
						its.load();
						// The instance is published only after load returns.
						instance = its;
					} catch (Throwable e) {
						instance = null;
						SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
					}
					}
				}
			}
		}
		return instance;
	}

	private void load() throws SSOException {
		File file = new File(System.getProperty("user.home") + File.separatorChar + "ssocacerts");
		SSOLogger.log(SSOLogger.LogLevel.DEBUG, "Attempts to load the certificate store file(" + file.getAbsolutePath() + ").", null);

		if (! file.exists()) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, 
					"The certificate store file for secure communication is not exist.");
		}
		if(! file.isFile()) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, 
					"The certificate store file for secure communication is an abnormal file.");
		}
		
		FileInputStream fileInputStream = null;
		// The buffer is sized from the file length, cast to int.
		byte[] bytesArray = new byte[(int) file.length()];
		
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bytesArray);
			fileInputStream.close();
			
	        // If an IOException occurs, load still returns normally with the bytes left null, so
	        // getBytesSsoCaCerts can return null from a published instance.
	        bytesSsoCaCerts = bytesArray;

		} catch (FileNotFoundException e) { 
			SSOLogger.log(SSOLogger.LogLevel.ERROR, 
					"The file(" + file.getAbsolutePath() + ") is not exist.", null);
		} catch (IOException e) {
			SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
		} finally {
			if(fileInputStream!= null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
				}
			}
		}
	}
	
	/**
	 * Clears the instance before reloading, so a failed reload leaves it null.
	 */
	protected void reload() {
		instance = null;
		getInstance();
	}

	
	public byte[] getBytesSsoCaCerts() {
		return	bytesSsoCaCerts;
	}
}
