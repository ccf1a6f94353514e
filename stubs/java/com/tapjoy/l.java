// Stand-in for the Tapjoy ad library's listener interface; the game overrides none of it.
package com.tapjoy;

public interface l {
}
