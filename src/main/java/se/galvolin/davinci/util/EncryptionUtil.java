package se.galvolin.davinci.util;

public final class EncryptionUtil {

	private EncryptionUtil() {
	}

	/**
	 * Two lower-case hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0aff".
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}
}
