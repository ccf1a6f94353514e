// Stand-in for the in-app billing service: no store is reachable here, so billing is reported
// unsupported and every purchase request is answered as not paid (user cancelled).
package billing;

import android.content.Context;

public final class BillingService {
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId) {
		ResponseHandler.purchaseResponse(ResponseCode.RESULT_USER_CANCELED);
		return false;
	}

	public void unbind() {
		context = null;
	}
}
