/**
 * Separators come only after non-empty output: {"", "a"} gives "a", {"a", "", "b"} gives "a,,b".
 */
public class TextHelper {
	public static String join(String[] strings, char separator) {
		StringBuilder res = new StringBuilder();
		for (String s : strings) {
			if (res.length() > 0)
				res.append(separator);
			res.append(s);
		}
		return res.toString();
	}
}
