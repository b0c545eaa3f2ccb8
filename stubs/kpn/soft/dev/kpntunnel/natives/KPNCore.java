// Stand-in for the app's native library, which can't be had here: it gives back what it is given.
package kpn.soft.dev.kpntunnel.natives;

public class KPNCore
{
	public static String parseValidate(String value)
	{
		return value;
	}
}
