/*
 * Four string constants. The version and build values appear in the log view's header.
 */
package kpn.soft.dev.kpntunnel.util;

// Opaque placeholder tokens, read through natives.KPNCore
public class BuildInfo
{
	public static final String version = "TOKEN-VERSION";
	public static final String build = "TOKEN-BUILD";
	public static final String PRIMARY_TOKEN = "TOKEN-PRIMARY";
	public static final String SECONDARY_TOKEN = "TOKEN-SECONDARY";
}
