// Stand-in for the Tapjoy ad library's connection entry points: no ad service is reached, so each
// call only lets the game start.
package com.tapjoy;

import android.content.Context;

public final class h {
	public static void a(Context context, String appId, String secretKey) {
	}

	public static void a() {
	}

	public static void a(l listener) {
	}
}
