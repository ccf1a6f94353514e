// Stand-in for the in-app billing library's observer base class: keeps the activity and the
// handler on which purchase answers are delivered.
package billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	final Activity activity;
	final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onPurchaseResponse(ResponseCode responseCode);
}
