/*
 * Converts single primitives, primitive arrays, strings and boolean arrays to and from byte
 * arrays, and wraps Java object serialization. Each array encoder calls the matching single-value
 * encoder once per element and copies the result into the slot at index times width. Each array
 * decoder copies every width-sized slice into one reused scratch array and hands it to the
 * single-value decoder. Single-value decoders return zero or false unless the input has exactly
 * the expected length. Array decoders return null on null input or on a length that is not a
 * multiple of the width. String and boolean arrays carry a 4-byte count header, which is read back
 * with bytesToInt.
 */
package ValdaTor.Driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Byte-level encoding / decoding helpers used by the capture pipeline.
 *
 * <p>All integers, longs, floats and doubles are serialized in big-endian
 * (most-significant byte first). Strings are serialized with a 4-byte
 * count prefix followed by 4-byte per-string length prefixes and the
 * strings' bytes in the platform default charset. Object serialization
 * uses the standard {@link java.io.ObjectOutputStream} format. Booleans
 * are packed most-significant bit first into a byte array with a 4-byte
 * count prefix.</p>
 *
 * <p>The {@link #BIT_ONE}, {@link #BIT_TWO}, {@link #BIT_FOUR} and
 * {@link #BIT_EIGHT} constants are byte-width helpers (1, 2, 4 and 8
 * bytes).</p>
 */
public class ByteCodec {

	public static int BIT_ONE = 1;
	public static int BIT_TWO = 2;
	public static int BIT_FOUR = 4;
	public static int BIT_EIGHT = 8;
	/**
	 * Width of the count and length prefixes read by bytesToStrings and bytesToBooleans; the
	 * matching encoders write those prefixes through intToBytes, so they are always 4 bytes
	 * regardless of this field.
	 */
	public static int WORD_SIZE = 4;

	/**
	 * Reinterprets the big-endian long bits as an IEEE 754 double. Null or any length other than 8
	 * yields 0.0, which cannot be told apart from an encoded zero.
	 */
	public static double bytesToDouble(byte[] src){
		double result = 0.0;
		if(src != null && src.length == 8){
			long tmpLong = ByteCodec.bytesToLong(src);
			result = Double.longBitsToDouble(tmpLong);
		}
		return result;
	}
	public static double[] bytesToDoubles(byte[] src) {
		double[] result = null;
		if(src == null)
			result = null;
		else if(src.length % 8 != 0)
			result = null;
		else {
			// Reused for every element; each slice is decoded before the next iteration overwrites
			// it. For example, 16 input bytes give 2 doubles, the second built from src[8..15].
			byte[] byDelim = new byte[8];

			result = new double[src.length / 8];
			for(int i = 0; i < result.length; i++){
				byDelim[0] = src[i*8 + 0];
				byDelim[1] = src[i*8 + 1];
				byDelim[2] = src[i*8 + 2];
				byDelim[3] = src[i*8 + 3];
				byDelim[4] = src[i*8 + 4];
				byDelim[5] = src[i*8 + 5];
				byDelim[6] = src[i*8 + 6];
				byDelim[7] = src[i*8 + 7];
				result[i] = bytesToDouble(byDelim);
			}
		}
		return result;
	}

	public static float bytesToFloat(byte[] src) {
		float result = 0.0f;
		if(src != null && src.length == 4){
			int local_int = ByteCodec.bytesToInt(src);
			result = Float.intBitsToFloat(local_int);
		}
		return result;
	}
	public static float[] bytesToFloats(byte[] src) {
		float[] result = null;
		if(src == null)
			result = null;
		else if(src.length % 4 != 0)
			result = null;
		else {
			byte[] byDelim = new byte[4];
			result = new float[src.length / 4];
			for(int i = 0; i < result.length; i++){
				byDelim[0] = src[i*4 + 0];
				byDelim[1] = src[i*4 + 1];
				byDelim[2] = src[i*4 + 2];
				byDelim[3] = src[i*4 + 3];
				result[i] = bytesToFloat(byDelim);
			}
		}
		return result;
	}

	public static int bytesToInt(byte[] src) {
		int result = 0;
		if(src != null && src.length == 4){
			// Masking with 0xFF undoes Java's signed bytes; without it, 0x80 would sign-extend to
			// -128 and set every higher bit. For example, {0x00,0x00,0x01,0xFF} gives 256 + 255 =
			// 511.
			result = (src[0] & 0xFF) << 24;
			result |= (src[1] & 0xFF) << 16;
			result |= (src[2] & 0xFF) << 8;
			result |= (src[3] & 0xFF) << 0;
		}
		return result;
	}

	public static int[] bytesToInts(byte[] src) {
		int[] result = null;
		if(src == null)
			result = null;
		else if(src.length % 4 != 0)
			result = null;
		else {
			byte[] byDelim = new byte[4];

			result = new int[src.length / 4];
			for(int i = 0; i < result.length; i++){
				byDelim[0] = src[i*4 + 0];
				byDelim[1] = src[i*4 + 1];
				byDelim[2] = src[i*4 + 2];
				byDelim[3] = src[i*4 + 3];
				result[i] = bytesToInt(byDelim);
			}
		}
		return result;
	}

	public static long bytesToLong(byte[] src) {
		long result = 0;
		if(src != null && src.length == 8){
			// The cast to long must come before the shift, because an int shifted by 56 only moves
			// 56 & 31 = 24 bits and would put the byte in the wrong position.
			result = (long)(src[0] & 0xFF) << 56;
			result |= (long)(src[1] & 0xFF) << 48;
			result |= (long)(src[2] & 0xFF) << 40;
			result |= (long)(src[3] & 0xFF) << 32;
			result |= (long)(src[4] & 0xFF) << 24;
			result |= (long)(src[5] & 0xFF) << 16;
			result |= (long)(src[6] & 0xFF) << 8;
			result |= (long)(src[7] & 0xFF) << 0;
		}
		return result;
	}

	public static long[] bytesToLongs(byte[] src) {
		long[] result = null;
		if(src == null)
			result = null;
		else if(src.length % 8 != 0)
			result = null;
		else {
			byte[] byDelim = new byte[8];

			result = new long[src.length / 8];
			for(int i = 0; i < result.length; i++){
				byDelim[0] = src[i*8 + 0];
				byDelim[1] = src[i*8 + 1];
				byDelim[2] = src[i*8 + 2];
				byDelim[3] = src[i*8 + 3];
				byDelim[4] = src[i*8 + 4];
				byDelim[5] = src[i*8 + 5];
				byDelim[6] = src[i*8 + 6];
				byDelim[7] = src[i*8 + 7];
				result[i] = bytesToLong(byDelim);
			}
		}
		return result;
	}

	public static short bytesToShort(byte[] src) {
		short result = 0;
		if(src != null && src.length == 2){
			// The shift happens in int arithmetic and is narrowed by the cast; the compound |= on
			// the next line narrows back to short implicitly.
			result = (short) ((src[0] & 0xFF) << 8);
			result |= (short) ((src[1] & 0xFF) << 0);
		}
		return result;
	}

	public static short[] bytesToShorts(byte[] src) {
		short[] result = null;
		if(src == null)
			result = null;
		else if(src.length % 2 != 0)
			result = null;
		else {
			byte[] byDelim = new byte[2];

			result = new short[src.length / 2];
			for(int i = 0; i < result.length; i++){
				byDelim[0] = src[i*2 + 0];
				byDelim[1] = src[i*2 + 1];
				result[i] = bytesToShort(byDelim);
			}
		}
		return result;
	}

	/**
	 * Decodes with the platform default charset, so a round trip through stringToBytes only
	 * matches when both ends run under the same default.
	 */
	public static String bytesToString(byte[] src) {
		String result = null;
		if(src != null)
			result = new String(src);
		return result;
	}

	/**
	 * Reads the layout written by stringsToBytes: a count, then that many 4-byte byte lengths,
	 * then the concatenated string bytes. For {"ab", null} the input is 00000002 00000002 00000000
	 * 'a' 'b' (14 bytes), giving lengths [2,0] and the result {"ab", null}.
	 */
	public static String[] bytesToStrings(byte[] src){
		String[] result = null;
		if(src == null || src.length < WORD_SIZE)
			result = null;
		else {
			byte[] byDelim;
			int elements;
			int curOffset;

			byDelim = new byte[WORD_SIZE];
			System.arraycopy(src, 0, byDelim, 0, WORD_SIZE);
			elements = bytesToInt(byDelim);
			curOffset = WORD_SIZE;

			// The long arithmetic keeps WORD_SIZE*elements from overflowing for huge counts, and a
			// negative count is rejected here before any array is allocated.
			if(elements < 0 || src.length < curOffset + (long) WORD_SIZE*elements)
				result = null;
			else {
				int[] lengths;
				int lenArrLength = WORD_SIZE * elements;

				byDelim = new byte[lenArrLength];
				System.arraycopy(src, curOffset, byDelim, 0, lenArrLength);
				lengths = bytesToInts(byDelim);
				curOffset += lenArrLength;

				if(lengths == null)
					result = null;
				else {
					result = new String[elements];
					for(int i = 0; i < elements; i++){
						// A zero or negative length produces a null element and consumes no bytes,
						// so an empty string that was encoded comes back as null.
						if(lengths[i] <= 0)
							result[i] = null;
						else {
							byte[] strBytes;
							// A string that runs past the end discards every element decoded so
							// far and makes the whole call return null.
							if(src.length < (long) curOffset + lengths[i])
								return null;
							strBytes = new byte[lengths[i]];
							System.arraycopy(src, curOffset, strBytes, 0, lengths[i]);
							curOffset += lengths[i];
							result[i] = bytesToString(strBytes);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Throws IOException, such as NotSerializableException, when the object graph is not
	 * serializable. toByteArray still returns the content after close, because closing a
	 * ByteArrayOutputStream has no effect on its buffer.
	 */
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream outCtrl = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(outCtrl);
		os.writeObject(obj);
		os.flush();
		os.close();
		outCtrl.close();
		return outCtrl.toByteArray();
	}
	/**
	 * The ObjectInputStream constructor reads the stream header at once, so input that does not
	 * start with a serialization header fails there with StreamCorruptedException.
	 */
	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream inCtrl = new ByteArrayInputStream(bytes);
		ObjectInputStream is = new ObjectInputStream(inCtrl);
		Object result = is.readObject();
		is.close();
		inCtrl.close();
		return result;
	}

	/**
	 * Any nonzero first byte counts as true and later bytes are ignored; this matches
	 * booleanToBytes, which writes 1 or 0.
	 */
	public static boolean bytesToBoolean(byte[] src){
		boolean result = false;
		if(src != null && src.length != 0)
			result = (src[0] != 0);
		return result;
	}
	public static boolean[] bytesToBooleans(byte[] src){
		boolean[] result = null;

		if(src == null || src.length < WORD_SIZE)
			return null;

		int length = bytesToInt( new byte[]{src[0], src[1], src[2], src[3]} );
		// A count beyond the packed bytes present returns null, like the other decoders.
		if(length < 0 || src.length - WORD_SIZE < (length + 7L) / 8)
			return null;
		result = new boolean[length];

		// idx counts packed bytes after the header, and bIdx walks from bit 7 down to 0 before
		// wrapping to the next byte. For example, count 10 with packed bytes 0xA0 0x40 decodes to
		// true,false,true, five falses, false,true.
		int idx = 0;
		int bIdx = 7;
		for(int i = 0; i < length; i++){
			result[i] = ((src[WORD_SIZE + idx] >> bIdx) & 1) == 1;
			if(bIdx - 1 < 0){
				idx++;
				bIdx = 7;
			} else{
				bIdx--;
			}
		}

		return result;
	}
	public static byte[] byteToBytes(byte b) {
		return new byte[]{b};
	}

	/**
	 * Writes the UTF-16 code unit high byte first. This is not a charset encoding, so its output
	 * differs from stringToBytes for the same text.
	 */
	public static byte[] charToBytes(char c){
		return new byte[]{
				(byte)((c >> 8) & 0xFF),
				(byte)((c >> 0) & 0xFF) };
	}

	public static byte[] doubleToBytes(double d){
		// Raw bits keep NaN payloads intact, so bytesToDouble returns the identical bit pattern.
		long fDataAsLong = Double.doubleToRawLongBits(d);
		return longToBytes(fDataAsLong);
	}

	public static byte[] floatToBytes(float f){
		int fDataAsInt = Float.floatToRawIntBits(f);
		return intToBytes(fDataAsInt);
	}

	/**
	 * High byte first; for example, 511 becomes {0x00,0x00,0x01,0xFF}, which bytesToInt turns back
	 * into 511.
	 */
	public static byte[] intToBytes(int n) {
		return new byte[]{
				(byte)((n >> 24) & 0xFF),
				(byte)((n >> 16) & 0xFF),
				(byte)((n >> 8) & 0xFF),
				(byte)((n >> 0) & 0xFF) };
	}

	public static byte[] longToBytes(long n) {
		return new byte[]{
				(byte)((n >> 56) & 0xFF),
				(byte)((n >> 48) & 0xFF),
				(byte)((n >> 40) & 0xFF),
				(byte)((n >> 32) & 0xFF),
				(byte)((n >> 24) & 0xFF),
				(byte)((n >> 16) & 0xFF),
				(byte)((n >> 8) & 0xFF),
				(byte)((n >> 0) & 0xFF) };
	}

	/**
	 * Uses the default charset, so the byte count can exceed the character count for multibyte
	 * characters. That is why stringsToBytes stores byte lengths rather than string lengths.
	 */
	public static byte[] stringToBytes(String str) {
		byte[] result = null;
		if(str != null)
			result = str.getBytes();
		return result;
	}

	public static byte[] shortToBytes(short s) {
		return new byte[]{
				(byte)((s >> 8) & 0xFF),
				(byte)((s >> 0) & 0xFF) };
	}

	public static byte[] booleanToBytes(boolean b){
		return new byte[]{ (byte)(b ? 1 : 0) };
	}
	/**
	 * Returns the same array instance, so later changes through either reference are visible to
	 * the other.
	 */
	public static byte[] byteArrayToBytes(byte[] ba) {
		return ba;
	}

	public static byte[] charsToBytes(char[] cs){
		byte[] result = null;
		if(cs == null)
			result = null;
		else {
			byte[] byDelim;

			result = new byte[cs.length * 2];
			for(int i = 0; i < cs.length; i++){
				byDelim = charToBytes(cs[i]);
				System.arraycopy(byDelim, 0, result, i*2, 2);
			}
		}
		return result;
	}

	public static byte[] doublesToBytes(double[] daArr) {
		byte[] result = null;
		if(daArr == null)
			result = null;
		else {
			byte[] byDelim;

			result = new byte[daArr.length * 8];
			for(int i = 0; i < daArr.length; i++){
				byDelim = doubleToBytes(daArr[i]);
				System.arraycopy(byDelim, 0, result, i*8, 8);
			}
		}
		return result;
	}

	public static byte[] floatsToBytes(float[] faArr){
		byte[] result = null;

		if(faArr == null)
			result = null;
		else {
			byte[] byDelim;

			result = new byte[faArr.length * 4];
			for(int i = 0; i < faArr.length; i++){
				byDelim = floatToBytes(faArr[i]);
				System.arraycopy(byDelim, 0, result, i*4, 4);
			}
		}
		return result;
	}

	public static byte[] intsToBytes(int[] values){
		byte[] result = null;
		if(values == null)
			result = null;
		else {
			byte[] byDelim;

			result = new byte[values.length * 4];
			for(int i = 0; i < values.length; i++){
				byDelim = intToBytes(values[i]);
				System.arraycopy(byDelim, 0, result, i*4, 4);
			}
		}
		return result;
	}

	public static byte[] longsToBytes(long[] laArr){
		byte[] result = null;

		if(laArr == null)
			result = null;
		else {
			byte[] byDelim;

			result = new byte[laArr.length * 8];
			for(int i = 0; i < laArr.length; i++){
				byDelim = longToBytes(laArr[i]);
				System.arraycopy(byDelim, 0, result, i*8, 8);
			}
		}
		return result;
	}

	public static byte[] stringsToBytes(String[] strArr) {
		byte[] result = null;
		if ( strArr == null ) {
			result = null;
		}
		else {
			byte[] strLenArr;
			int[] intArr;
			byte[ ] intArrBytes;
			int resLength = 0;
			int curOffset = 0;
			byte[][] strBytesArr;
			byte[] byDelim;

			// The first pass sizes the output and caches each string's bytes so that getBytes runs
			// once per string; the second pass copies everything into place. Null and empty
			// strings are both stored with length 0.
			strLenArr = intToBytes(strArr.length);
			resLength += strLenArr.length;

			intArr = new int[strArr.length];
			// Reserves one 4-byte length entry per string, including null ones.
			resLength += 4 * strArr.length;

			strBytesArr = new byte[strArr.length][];
			for (int i = 0; i < strArr.length; i++) {
				if (strArr[i] != null) {
					strBytesArr[i] = stringToBytes(strArr[i]);
					intArr[i] = strBytesArr[i].length;
					resLength += strBytesArr[i].length;
				} else {
					intArr[i] = 0;
					strBytesArr[i] = new byte[0];
				}
			}
			// resLength now equals 4 + 4*n + the total string bytes, so the copies below fill the
			// array exactly.
			result = new byte[resLength];
			System.arraycopy(strLenArr, 0, result, curOffset, 4);
			curOffset += strLenArr.length;

			intArrBytes = intsToBytes(intArr);
			System.arraycopy(intArrBytes, 0, result, curOffset, intArrBytes.length);
			curOffset += intArrBytes.length;

			for (int i = 0; i < strBytesArr.length; i++) {
				byDelim = strBytesArr[i];
				System.arraycopy(byDelim, 0, result, curOffset, byDelim.length);
				curOffset += byDelim.length;
			}
		}

		return result;
	}

	public static byte[] shortsToBytes(short[] sArr){
		byte[] result = null;
		if(sArr == null)
			result = null;
		else {
			byte[] byDelim;

			result = new byte[sArr.length * 2];
			for(int i = 0; i < sArr.length; i++){
				byDelim = shortToBytes(sArr[i]);
				System.arraycopy(byDelim, 0, result, i*2, 2);
			}
		}
		return result;
	}

	public static byte[] booleansToBytes(boolean[] baArr){
		byte[] result = null;

		if(baArr == null)
			return null;

		int length = baArr.length;
		byte[] lengthBytes = intToBytes(length);
		// The size is 4 header bytes plus the bit count divided by 8, rounded up. For example, 10
		// booleans need 4 + 1 + 1 = 6 bytes, and an empty array yields only the header.
		result = new byte[lengthBytes.length + (length / 8) + (length % 8 != 0 ? 1 : 0)];
		System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);

		int idx = lengthBytes.length;
		int bIdx = 7;
		for(boolean b : baArr){
			// OR-ing into a freshly zeroed byte leaves false bits at 0; unused low bits of the
			// last byte also stay 0.
			result[idx] = (byte) (result[idx] | (((b) ? 1 : 0) << bIdx));
			if(bIdx - 1 < 0){
				idx++;
				bIdx = 7;
			} else
				bIdx--;
		}

		return result;
	}
	/**
	 * Null or empty input yields 0; bytes after the first are ignored.
	 */
	public static byte bytesToByte(byte[] bytes) {
		byte result = 0;

		if(bytes != null && bytes.length != 0)
			result = bytes[0];

		return result;
	}
	public static byte[] byteToByte(byte[] bytes) {
		return bytes;
	}

	/**
	 * Mirrors charToBytes; anything other than exactly 2 bytes yields the char 0.
	 */
	public static char bytesToChar(byte[] src) {
		char result = 0;
		if(src != null && src.length == 2){
			result = (char) ((src[0] & 0xFF) << 8);
			result |= (char) ((src[1] & 0xFF) << 0);
		}
		return result;
	}
	public static char[] bytesToChars(byte[] src) {
		char[] result = null;

		if(src == null)
			result = null;
		else if(src.length % 2 != 0)
			result = null;
		else {
			byte[] byDelim = new byte[2];

			result = new char[src.length / 2];
			for(int i = 0; i < result.length; i++){
				byDelim[0] = src[i*2 + 0];
				byDelim[1] = src[i*2 + 1];
				result[i] = bytesToChar(byDelim);
			}
		}

		return result;
	}
}
