/*
 * Stand-in for the project's string decoder, which hides the project's own strings: it decodes
 * nothing. Each call returns a lower-case token made from its arguments (equal arguments, equal
 * token), so that callers passing the same tokens reach the code's branches.
 */
package decoder;

public final class StringDecoder {

	private StringDecoder() {
	}

	public static String decode(String value, char first, char second) {
		return token("d", value, first, second);
	}

	public static String decodeKeyed(String value, char first, char second, char third) {
		return token("k", value, first, second, third);
	}

	private static String token(String kind, String value, char... arguments) {
		StringBuilder token = new StringBuilder(kind);
		for (char c : value.toCharArray()) {
			token.append('.').append(Integer.toHexString(c));
		}
		token.append(':');
		for (char c : arguments) {
			token.append(Integer.toHexString(c)).append('.');
		}
		return token.toString();
	}
}
