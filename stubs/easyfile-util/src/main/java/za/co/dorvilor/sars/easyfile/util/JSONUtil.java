/*
 * Stand-in for JSONUtil of the maker's EasyFile utility library, which no registry serves.
 * Holds only what this project calls: it adds one "key" : value member to a JSON object being built.
 */
package za.co.dorvilor.sars.easyfile.util;

public class JSONUtil
{
	/**
	 * Adds "key" : "value" to the object in sb; a null value does not exist and is left out.
	 */
	public static void addNotExist(StringBuilder sb, String value, String key)
	{
		if (value != null)
			addMember(sb, key, "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
	}

	public static void addNotExist(StringBuilder sb, boolean value, String key)
	{
		addMember(sb, key, String.valueOf(value));
	}

	private static void addMember(StringBuilder sb, String key, String json)
	{
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '{')
			sb.append(",");
		sb.append("\"").append(key).append("\" : ").append(json);
	}
}
