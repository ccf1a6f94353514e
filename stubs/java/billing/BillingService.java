// Stand-in for the in-app billing service: no store is reachable here, so billing is reported
// unsupported and every purchase request is answered as not paid (user cancelled), unless a test
// sets another answer.
package billing;

import android.content.Context;

public final class BillingService {
	private ResponseCode answer = ResponseCode.RESULT_USER_CANCELED;

	/** Only a test sets this: the answer its next purchase requests get. */
	public void setAnswer(ResponseCode answer) {
		this.answer = answer;
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId) {
		ResponseHandler.purchaseResponse(answer);
		return false;
	}

	public void unbind() {
	}
}
