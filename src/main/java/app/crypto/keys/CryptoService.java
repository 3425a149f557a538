/*
 * Contract for a certificate-based encryptor. One of the load methods must succeed before any
 * encrypt method is called, and checkInitialized reports or throws on that state. The stream, file
 * and path encrypt methods write to a sink supplied by the caller, while the Bytes methods and
 * sealData return the ciphertext as an array.
 */
package app.crypto.keys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public interface CryptoService {

	/**
	 * buffersize fixes the chunk size later used when encrypting streams.
	 */
	public void loadFile(File certificate, int buffersize);

	public void encryptFile(File plain, OutputStream encryptedSink)
			throws CryptoException, FileNotFoundException;

	public void loadStream(InputStream certificate, int buffersize);

	public void encryptStream(InputStream plain, OutputStream encryptedSink);

	public void loadPath(String path, int buffersize);

	public void encryptPath(String path, OutputStream encryptedSink)
			throws CryptoException, FileNotFoundException;

	public void setLogger(Logger logger);

	/**
	 * In RsaAesEncryptor this returns true or throws, and never returns false.
	 */
	public boolean checkInitialized();

	public byte[] encryptFileBytes(File file, CipherAlgorithm algo)
			throws IOException;

	public byte[] encryptStreamBytes(InputStream is, CipherAlgorithm algo)
			throws IOException;

	public byte[] encryptStringBytes(String plain, CipherAlgorithm algorithm);

	public byte[] sealData(byte[] plain) throws CryptoException, IOException;

	public byte[] rsaEncrypt(byte[] plain, CipherAlgorithm algo)
			throws CryptoException, IOException;

	public byte[] encryptBytes(byte[] secret, CipherAlgorithm algorithm);

}
