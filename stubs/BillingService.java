/**
 * Stand-in for the operator's billing service, which can't be had here. It answers every
 * purchase unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class BillingService {

	private static boolean paid = false;

	static void setPaid(boolean answer) {
		paid = answer;
	}

	static boolean pay(String price) {
		return paid;
	}
}
