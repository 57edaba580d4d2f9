package info.teldano.android;

/**
 * Holds AccountItem, the account an account row of a list shows (RowHolders.AccountRowHolder).
 */
public class Accounts {

	public static class AccountItem {
	}
}
