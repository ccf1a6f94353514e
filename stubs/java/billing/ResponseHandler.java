// Stand-in for the in-app billing library's response dispatcher: keeps the registered observer
// and hands it each purchase answer on the observer's handler (the main thread).
package billing;

public final class ResponseHandler {
	private static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	public static synchronized void purchaseResponse(final ResponseCode responseCode) {
		final PurchaseObserver target = observer;
		if (target != null) {
			target.handler.post(new Runnable() {
				public void run() {
					target.onPurchaseResponse(responseCode);
				}
			});
		}
	}
}
