/*
 * Exposes an Android account authenticator through a bound service, so the system AccountManager
 * can add and remove this app's accounts. The service hands out the binder of one lazily created,
 * static authenticator that every service instance shares. Adding an account returns an intent for
 * the rxsem activity, carrying the AccountManager response for it to answer. Removing an account
 * is always allowed: the matching provider row is deleted by jid, and if that jid is online it is
 * disconnected in MelodyService and the status notification is refreshed.
 */
package info.teldano.android.nawrs;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import info.teldano.android.NotificationHelper;
import info.teldano.android.dbsqlitfor.MelodyProvider;

public class AuthenticationService extends Service {

    /**
     * Static, so the context of the first service instance stays inside the authenticator for all
     * later binds.
     */
    private static AccountAuthenticator authenticator;
    
    private AccountAuthenticator getAuthenticator() {
        if (authenticator == null)
            authenticator = new AccountAuthenticator(this);
        return authenticator;
    }
	
    @Override
    public IBinder onBind(Intent intent) {
        // Only the system's authenticator bind action gets the binder; any other action gets null,
        // so that bind yields no interface.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            return getAuthenticator().getIBinder();
        return null;
    }
    
    private static class AccountAuthenticator extends AbstractAccountAuthenticator {
        private Context context;
        
        public AccountAuthenticator(Context context) {
            super(context);
            this.context = context;
        }
    
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            // AccountManager starts this intent, and the response extra lets the activity send its
            // result back to the waiting caller.
            Intent intent = new Intent(context, rxsem.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    
        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
            // The account name serves as the jid both for the provider lookup and for
            // MelodyService.
            String jid = account.name;
            Bundle result = super.getAccountRemovalAllowed(response, account);
            // The result flag is set to true explicitly, so removal is never refused here.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            
            Cursor cursor = context.getContentResolver().query(MelodyProvider.accountUri, null, "jid = ?", new String[]{jid}, null);
            // Only the first matching row is deleted, by its _id; with no match nothing is
            // deleted, and the cursor is closed on both paths.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String accountId = cursor.getString(cursor.getColumnIndex("_id"));
                cursor.close();
                context.getContentResolver().delete(MelodyProvider.accountUri, "_id = ?", new String[]{accountId});
            } else if (cursor != null) {
                cursor.close();
            }
            
            MelodyService mService = MelodyService.getInstance();
            // The notification changes only for an online account: after the disconnect it stays
            // online if another authenticated connection remains, otherwise it shows offline with
            // the service's reconnect message.
            if (mService.isOnline(jid)) {
                mService.disconnectAccount(jid);
                if (mService.hasAuthenticatedConnection()) {
                    NotificationHelper.showOnlineNotification();
                }
                else
                    NotificationHelper.showOfflineNotification(mService, mService.getReconnectMessage());
            }
            return result;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }
    }
}
