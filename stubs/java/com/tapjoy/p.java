// Stand-in for the Tapjoy ad library's logging switch; ads are not served here.
package com.tapjoy;

public final class p {
	public static void a() {
	}
}
