/*
 * Lists cipher transformations; toString swaps underscores for slashes, so RSA_ECB_PKCS1Padding
 * becomes RSA/ECB/PKCS1Padding for Cipher.getInstance.
 */
package app.crypto.keys;

public enum CipherAlgorithm
{

	RSA, RSA_ECB_NoPadding, RSA_ECB_PKCS1Padding, AES_CBC_PKCS5Padding;

	@Override
	public String toString()
	{

		return super.toString().replaceAll("_", "/");
	}

}
