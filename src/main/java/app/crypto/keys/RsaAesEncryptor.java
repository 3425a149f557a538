/*
 * Encrypts data for the holder of an X.509 certificate with a hybrid scheme: each call makes a
 * fresh 128-bit AES key, encrypts that key with the certificate's RSA public key, and encrypts the
 * payload with AES-CBC under the key. One of the load methods must run first; it parses the
 * certificate, stores the public key and chunk size and sets initialized, while a failed load
 * records lastError, which checkInitialized later throws. encryptStream writes the RSA-wrapped key
 * and then one AES ciphertext per chunk, and the file, path and byte-array entry points all funnel
 * into it. Checked exceptions leave methods that do not declare them through sneakyThrow.
 */
package app.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import app.logging.LogUtil;

public class RsaAesEncryptor implements CryptoService
{

	/**
	 * Every AES encryption uses the UTF-8 bytes of this constant as the CBC IV; they must total 16
	 * bytes, the AES block size, or init fails with InvalidAlgorithmParameterException.
	 */
	private static final String iv = "cell$THJcell$THJ";

	/** The key size. */
	private static int keySize = 128;

	/**
	 * Leaves the instance uninitialized; a load method must be called before encrypting, or
	 * checkInitialized throws.
	 */
	public RsaAesEncryptor()
	{

	}

	/**
	 * Instantiates a new rsa aes encryption manager.
	 * 
	 * @param certificate
	 *            the server certificate
	 * @param buffersize
	 *            the chunk size, a non-zero multiple of 8
	 */
	public RsaAesEncryptor(File certificate, int buffersize)
	{

		// The logger is still null here, so nothing from this load is logged, and a bad argument
		// is only stored in lastError, surfacing at the first encrypt call.
		loadFile(certificate, buffersize);
	}

	public RsaAesEncryptor(InputStream certificate, int buffersize)
	{

		loadStream(certificate, buffersize);
	}

	public RsaAesEncryptor(String path, int buffersize)
	{

		loadPath(path, buffersize);
	}

	/** The logger. */
	public Logger logger = null;

	/**
	 * Set by loadStream from the certificate; rsaEncrypt splits its input according to this key's
	 * modulus size.
	 */
	private PublicKey publicKey;

	/**
	 * Holds the most recent load failure so checkInitialized can rethrow it instead of a generic
	 * not-initialized error.
	 */
	private CryptoException lastError;

	/** The chunk size. */
	private int chunkSize;

	/**
	 * Set true only by a successful loadStream and never reset, so a later failed load leaves the
	 * earlier key in use.
	 */
	private boolean initialized;

	public void loadFile(File certificate, int chunkSize)
	{

		// A chunk size that is zero or not a multiple of 8 is rejected, so 12 fails while 16
		// passes; the error is stored rather than thrown.
		if (certificate == null || !certificate.exists() || chunkSize == 0
				|| chunkSize % 8 != 0)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.debug("Invalid Parameter value.");
			}
			lastError = new CryptoException("Invalid Parameter Value.");
			return;
		}
		try
		{

			loadStream(new FileInputStream(certificate), chunkSize);
		}
		catch (FileNotFoundException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("File not found", e);
			}
			lastError = new CryptoException(e);
			// FileNotFoundException is wrapped and rethrown unchecked because this method declares
			// no exceptions.
			throw sneakyThrow(lastError);
		}
	}

	/**
	 * Parses one X.509 certificate from the stream, keeps its public key and the chunk size, and
	 * marks the instance ready; certificate parse errors are wrapped and thrown undeclared.
	 */
	@Override
	public void loadStream(InputStream certificate, int chunkSize)
	{

		if (LogUtil.isNotNull(logger))
		{

			logger.debug("Initializing Security Manager");
		}

		if (certificate == null || chunkSize == 0 || chunkSize % 8 != 0)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.debug("Invalid Parameter value.");
			}
			lastError = new CryptoException("Invalid Parameter Value.");
			return;
		}
		try
		{

			/** Create Certificate Factory */
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			/** Generate Certificate */
			if (LogUtil.isNotNull(logger))
			{

				logger.debug("Loading certificate");
			}
			Certificate cert = cf.generateCertificate(certificate);
			if (cert == null)
			{

				lastError = new CryptoException("No certificate found");
				if (LogUtil.isNotNull(logger))
				{

					logger.debug(lastError.getErrorMessage());
				}
				throw sneakyThrow(lastError);
			}
			if (LogUtil.isNotNull(logger))
			{

				logger.debug("Loading public key");
			}
			publicKey = cert.getPublicKey();
			// chunkSize and initialized are set only after the key is obtained, so a parse failure
			// leaves the previous state untouched.
			this.chunkSize = chunkSize;
			initialized = true;
			if (LogUtil.isNotNull(logger))
			{

				logger.debug("Security manager initialized");
			}
		}
		catch (CertificateException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Certificate Exception", e);
			}
			lastError = new CryptoException(e);
			throw sneakyThrow(lastError);
		}
	}

	/**
	 * Rejects a null or empty path before building a File, then defers to loadFile, which also
	 * checks that the file exists.
	 */
	public void loadPath(String path, int chunkSize)
	{

		if (path == null || path.length() < 1 || chunkSize == 0
				|| chunkSize % 8 != 0)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.debug("Invalid Parameter value.");
			}
			lastError = new CryptoException("Invalid Parameter Value.");
			return;
		}
		loadFile(new File(path), chunkSize);
	}

	/**
	 * Check initialized.
	 * 
	 * @throws CryptoException
	 *             the encryption exception
	 */
	@Override
	public boolean checkInitialized()
	{

		// Returns true or throws, so callers use it as a guard rather than a test.
		if (initialized)
		{

			return initialized;
		}
		if (LogUtil.isNotNull(logger))
		{

			logger.debug("Encryption Manager not initialized.");
		}
		// Prefers the recorded load error so the caller sees why initialization failed.
		if (lastError != null)
		{

			throw sneakyThrow(lastError);
		}
		else
		{

			throw sneakyThrow(new CryptoException("Encryption Manager not initialized."));
		}
	}

	/**
	 * Reads the file into memory through encryptStreamBytes; FileNotFoundException is logged and
	 * rethrown unchanged.
	 */
	@Override
	public byte[] encryptFileBytes(File file, CipherAlgorithm algo)
			throws IOException
	{

		try
		{

			return encryptStreamBytes(new FileInputStream(file), algo);
		}
		catch (FileNotFoundException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("I/O Exception", e);
			}
			throw e;
		}
	}

	@Override
	public byte[] encryptStreamBytes(InputStream is, CipherAlgorithm algo)
			throws IOException
	{

		try
		{

			byte[] buf = new byte[is.available()];
			is.read(buf);
			return encryptBytes(buf, algo);
		}
		catch (IOException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("I/O Exception", e);
			}
			throw e;
		}
	}

	/**
	 * The string is turned into bytes with the platform default charset.
	 */
	@Override
	public byte[] encryptStringBytes(String plain, CipherAlgorithm algorithm)
	{

		return encryptBytes(plain.getBytes(), algorithm);
	}

	/**
	 * Runs the in-memory data through encryptStream, so the result has the same layout as stream
	 * output: the RSA-wrapped AES key followed by one AES ciphertext per chunk.
	 */
	@Override
	public byte[] encryptBytes(byte[] data, CipherAlgorithm algorithm)
	{

		InputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		encryptStream(bais, baos);
		// encryptStream closes baos, but closing a ByteArrayOutputStream has no effect, so its
		// bytes can still be read here.
		return baos.toByteArray();
	}

	/**
	 * Encrypt bytes.
	 * 
	 * @param plain
	 *            the plain
	 * @return the byte[]
	 * @throws CryptoException
	 *             the encryption exception
	 */
	@Override
	public byte[] sealData(byte[] plain) throws CryptoException, IOException
	{

		// Produces one RSA-wrapped fresh AES key followed by a single AES-CBC ciphertext of the
		// whole input; with a 2048-bit key and 20 bytes of plain data that is 256 + 32 = 288
		// bytes.
		try
		{

			checkInitialized();
			/**
			 * Create AES Key
			 */
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			// 128 bits gives a 16-byte encoded key, well under the PKCS#1 input limit, so
			// rsaEncrypt wraps it in a single block.
			keyGen.init(keySize);
			SecretKey aesKey = keyGen.generateKey();
			/** RSA Encrypt AES Key */
			byte[] rsaEncrypted = rsaEncrypt(aesKey.getEncoded(),
					CipherAlgorithm.RSA_ECB_PKCS1Padding);
			// The same encoded key bytes wrapped above are used here, so unwrapping the prefix
			// recovers the key for this ciphertext.
			byte[] aesEncrypted = aesEncrypt(plain, aesKey.getEncoded());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The RSA part comes first and has the modulus length, which lets a reader split the
			// output without a separate length field.
			bos.write(rsaEncrypted);
			bos.write(aesEncrypted);
			return bos.toByteArray();
		}
		catch (NoSuchAlgorithmException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("No Such Algorithm Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (IOException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("IO Exception", e);
			}
			throw e;
		}
	}

	/**
	 * Rsa encrypt.
	 * 
	 * @param plain
	 *            the plain
	 * @param algo
	 *            the algo
	 * @return the byte[]
	 * @throws CryptoException
	 *             the encryption exception
	 */
	@Override
	public byte[] rsaEncrypt(byte[] plain, CipherAlgorithm algo)
			throws CryptoException, IOException
	{

		// Runs before anything else, so an uninitialized instance throws its recorded load error.
		checkInitialized();
		try
		{

			if (publicKey == null)
			{

				if (LogUtil.isNotNull(logger))
				{

					logger.error("public key not found");
				}
				throw new CryptoException("Public key not found");
			}
			/** Check if there is algorithm */
			if (algo == null)
			{

				if (LogUtil.isNotNull(logger))
				{

					logger.error("no algorithm given");
				}
				throw new CryptoException("No algorithm given");
			}
			/** Get instance of cipher */
			if (LogUtil.isNotNull(logger))
			{

				logger.debug("loading cipher");
			}
			Cipher pCipher = Cipher.getInstance(algo.toString());
			if (publicKey instanceof RSAPublicKey)
			{

				if (LogUtil.isNotNull(logger))
				{

					logger.info("RSA Public key");
				}
				RSAPublicKey key = (RSAPublicKey) publicKey;
				/** Compute Block Size */
				int blockSize = (key.getModulus().bitLength() / 8) - 11;
				if (LogUtil.isNotNull(logger))
				{

					logger.debug("initializing encryption with public key");
				}
				pCipher.init(Cipher.ENCRYPT_MODE, publicKey);
				// Input longer than one block is split into blockSize pieces that are encrypted
				// separately; 500 bytes under a 2048-bit key become pieces of 245, 245 and 10
				// bytes and 3 × 256 = 768 output bytes.
				if (blockSize < plain.length)
				{

					if (LogUtil.isNotNull(logger))
					{

						logger.debug(
								"data is larger than key, creating chunks");
					}
					int i = 0;
					/** A byte array output stream to accumulate to */
					ByteArrayOutputStream accumulator = new ByteArrayOutputStream();
					while (true)
					{

						/** If cipher offset is lesser than plain size */
						if ((i + blockSize) <= plain.length)
						{

							/** Update cipher */
							pCipher.update(plain, i, blockSize);
							// update buffers the piece, and the no-argument doFinal encrypts it as
							// one RSA block and resets the cipher for the next piece.
							accumulator.write(pCipher.doFinal());
						}
						else
						{

							/** Update cipher */
							pCipher.update(plain, i, plain.length - i);
							accumulator.write(pCipher.doFinal());
						}
						// The last piece is shorter when the length is not a multiple of
						// blockSize; the loop stops once the offset reaches or passes the end.
						i += blockSize;
						if (i >= plain.length)
						{

							break;
						}
					}
					if (LogUtil.isNotNull(logger))
					{

						logger.debug("returning cipher data");
					}
					return accumulator.toByteArray();
				}
				else
				{

					if (LogUtil.isNotNull(logger))
					{

						logger.debug("returning cipher data");
					}
					// Input that fits in one block, such as the 16-byte AES key, is encrypted in a
					// single call.
					return pCipher.doFinal(plain);
				}
			}
			if (publicKey instanceof DSAPublicKey)
			{

			}
			return null;
		}
		catch (IOException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("I/O Exception", e);
			}
			throw e;
		}
		catch (NoSuchAlgorithmException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("No Such Algorithm Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Invalid Key Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("No Such Padding Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Illegal Block Size Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (BadPaddingException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Bad Padding Exception", e);
			}
			throw new CryptoException(e);
		}
	}

	/**
	 * Aes encrypt.
	 * 
	 * @param plain
	 *            the plain
	 * @param key
	 *            the key
	 * @return the byte[]
	 * @throws CryptoException
	 *             the encryption exception
	 */
	private byte[] aesEncrypt(byte[] plain, byte[] key) throws CryptoException
	{

		// Each call builds a new cipher from the given key and the fixed IV and encrypts the whole
		// array in one doFinal.
		checkInitialized();
		/** Create cipher instance */
		try
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.info("initializing block encrption. key length: "
						+ key.length + ", data length: " + plain.length);
			}
			Cipher pCipher = Cipher
					.getInstance(CipherAlgorithm.AES_CBC_PKCS5Padding.toString());
			pCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(iv.getBytes("UTF-8")));
			// PKCS5 padding always adds 1 to 16 bytes, so 2048 input bytes give 2064 and 10 give
			// 16.
			byte[] cipher = pCipher.doFinal(plain);
			if (LogUtil.isNotNull(logger))
			{

				logger.info("returning encrypted block. length: "
						+ cipher.length);
			}
			return cipher;
		}
		catch (NoSuchAlgorithmException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("No Such Algorithm Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("No Such Padding Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (UnsupportedEncodingException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Unsupported Encoding Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Invalid Key Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (InvalidAlgorithmParameterException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Invalid Algorithm Parameter Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Illegal Block Size Exception", e);
			}
			throw new CryptoException(e);
		}
		catch (BadPaddingException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Bad Padding Exception", e);
			}
			throw new CryptoException(e);
		}
	}

	@Override
	public void encryptStream(InputStream plainStream,
			OutputStream encryptedSink)
	{

		// Runs before the null test, so an uninitialized instance throws its load error even when
		// the streams are null.
		checkInitialized();
		if (plainStream == null || encryptedSink == null)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("IO NULL");
			}
			throw sneakyThrow(new CryptoException(1, "I/O NULL"));
		}
		try
		{

			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			keygen.init(keySize);
			SecretKey aesKey = keygen.generateKey();
			// The raw key bytes are kept so that every chunk below is encrypted with this one key.
			byte[] aesKeyEncoded = aesKey.getEncoded();
			if (LogUtil.isNotNull(logger))
			{

				logger.info(
						"aes key: " + aesKey.getEncoded().length);
			}
			byte[] aesKeyEncrypted = rsaEncrypt(aesKeyEncoded,
					CipherAlgorithm.RSA_ECB_PKCS1Padding);
			if (LogUtil.isNotNull(logger))
			{

				logger.info("aes key after encryption: "
						+ aesKeyEncrypted.length);
			}
			// The wrapped key is written first, so the output always begins with one RSA block of
			// modulus length, even when the input is empty.
			encryptedSink.write(aesKeyEncrypted);
			/** Total bytes read so far */
			long totalEncrypted = 0;
			/** Bytes read since the last progress report */
			long readSinceReport = 0;
			// Default reporting granularity when no progress sink is set; otherwise the sink
			// supplies it.
			long blockSize = 128;
			if (progressSink != null)
			{

				blockSize = progressSink.getBlockSize();
			}
			// Loops while the stream reports bytes that can be read at once; each pass reads up to
			// chunkSize × 32 bytes.
			while (plainStream.available() > 0)
			{

				/** Bytes already read plus bytes still available */
				long total = plainStream.available() + totalEncrypted;
				// With chunkSize 64 this buffer is 2048 bytes, and a full chunk becomes a
				// 2064-byte ciphertext.
				byte[] plain = new byte[chunkSize * 32];
				int read = plainStream.read(plain);
				if (read == 0)
				{

					if (LogUtil.isNotNull(logger))
					{

						logger.info("read: " + read);
					}
				}
				else
				{

					totalEncrypted += read;
					readSinceReport += read;
				}
				// Each chunk is a separate CBC encryption with the same key and IV and its own
				// padding, so the output is a run of independently padded ciphertexts.
				byte[] cipher = aesEncrypt(Arrays.copyOf(plain, read), aesKeyEncoded);
				if (cipher == null || cipher.length < 1)
				{

					if (LogUtil.isNotNull(logger))
					{

						logger.info("encrypted data is null ");
					}
				}
				// When LogUtil.reportProgress returns true the counter restarts, so the next
				// report counts only bytes read after this one.
				if (LogUtil.reportProgress(progressSink, total,
						readSinceReport, blockSize, totalEncrypted))
				{

					readSinceReport = 0;
				}
				// Flushed after each chunk so the sink receives data as soon as it is produced.
				encryptedSink.write(cipher);
				encryptedSink.flush();
			}
		}
		catch (IOException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Exception", e);
			}
			throw sneakyThrow(e);
		}
		catch (Exception e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("Exception", e);
			}
			throw sneakyThrow(new CryptoException(e));
		}
		finally
		{

			// Both streams are closed here whether encryption succeeded or threw, and an exception
			// from a close replaces any earlier one.
			try
			{

				plainStream.close();
			}
			catch (Exception e)
			{

				if (LogUtil.isNotNull(logger))
				{

					logger.error("Exception", e);
				}
				throw sneakyThrow(new CryptoException(e));
			}
			try
			{

				encryptedSink.close();
			}
			catch (Throwable e)
			{

				if (LogUtil.isNotNull(logger))
				{

					logger.error("Exception", e);
				}
				throw sneakyThrow(new CryptoException(new Exception(e)));
			}
		}
	}

	/**
	 * Optional; when null no progress is reported and blockSize stays at 128.
	 */
	private ProgressSink progressSink;

	/**
	 * Must be set before encryptStream starts, which reads it once for the block size.
	 */
	public void setProgressSink(ProgressSink progressSink)
	{

		this.progressSink = progressSink;
	}

	/**
	 * Builds a File from the path and hands it to encryptFile, which checks existence and
	 * readability.
	 */
	@Override
	public void encryptPath(String path, OutputStream encryptedSink)
			throws CryptoException, FileNotFoundException
	{

		encryptFile(new File(path), encryptedSink);
	}

	@Override
	public void setLogger(Logger logger)
	{

		this.logger = logger;
	}

	/**
	 * Encrypts the file with RSA alone through encryptStreamInternal, with no AES layer;
	 * FileNotFoundException becomes a CryptoException.
	 */
	private byte[] encryptFileInternal(File file, CipherAlgorithm algo)
			throws CryptoException, IOException
	{

		try
		{

			return encryptStreamInternal(new FileInputStream(file), algo);
		}
		catch (FileNotFoundException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("I/O Exception", e);
			}
			throw new CryptoException(e);
		}
	}

	/**
	 * Encrypts the string's default-charset bytes directly with rsaEncrypt.
	 */
	private byte[] encryptStringInternal(String plain, CipherAlgorithm algorithm)
			throws CryptoException, IOException
	{

		return rsaEncrypt(plain.getBytes(), algorithm);
	}

	/**
	 * RSA-encrypts what the stream reports as available, so the output grows by one modulus-length
	 * block per blockSize bytes of input.
	 */
	private byte[] encryptStreamInternal(InputStream is, CipherAlgorithm algo)
			throws CryptoException, IOException
	{

		try
		{

			byte[] buf = new byte[is.available()];
			is.read(buf);
			return rsaEncrypt(buf, algo);
		}
		catch (IOException e)
		{

			if (LogUtil.isNotNull(logger))
			{

				logger.error("I/O Exception", e);
			}
			throw e;
		}
	}

	@Override
	public void encryptFile(File plain, OutputStream encryptedSink)
			throws CryptoException, FileNotFoundException
	{

		// A missing path or a directory gives code 3; an existing file that cannot be read gives
		// code 4.
		if (plain == null || !plain.exists() || !plain.isFile())
		{

			throw new CryptoException(3, " No file found ");
		}
		else
		{

			if (!plain.canRead())
			{

				throw new CryptoException(4, " Permission denied ");
			}
			// encryptStream closes this FileInputStream and also encryptedSink.
			encryptStream(new FileInputStream(plain), encryptedSink);
		}
	}

	/** Throws a checked exception from a method that does not declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T
	{

		// The cast is erased at runtime, so any Throwable passes through unchanged; at call sites
		// T is inferred as RuntimeException, and writing throw sneakyThrow(...) lets the compiler
		// treat the statement as ending the method.
		throw (T) thrown;
	}

}
