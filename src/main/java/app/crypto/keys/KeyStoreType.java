package app.crypto.keys;

/**
 * The Enum KeyStoreType.
 */
public enum KeyStoreType
{

	/** The JKS. */
	JKS,
	/** The PKCS12. */
	PKCS12;
}
