/*
 * Static facade over one SharedPreferences file. initAndLoad must run first, and every getter and
 * setter reads the prefs it stores. LinkHandler writes transaction ids from links; the tests read
 * them back.
 */
package io.jalvato;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Transaction ids and the simple-link token, kept in the SharedPreferences Constants.PREFS.
 * The first transaction id ever set also becomes the initial one and is never cleared.
 */
public class TransactionStore {

    private static final String INITIAL_TRANSACTION_ID = "initialTransactionId";
    private static final String TRANSACTION_ID = "transactionId";
    private static final String SIMPLELINK_TOKEN = "simplelinkToken";

    /**
     * Null until initAndLoad runs; any getter or setter called before that throws
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void initAndLoad(Context context) {
        prefs = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
    }

    public static String getInitialTransactionId() {
        return prefs.getString(INITIAL_TRANSACTION_ID, null);
    }

    public static String getTransactionId() {
        return prefs.getString(TRANSACTION_ID, null);
    }

    /**
     * Setting tx-9 and then tx-5 leaves current tx-5 and initial tx-9, as ChannelReferrerTest
     * checks.
     */
    public static void setTransactionId(String transactionId) {
        SharedPreferences.Editor editor = prefs.edit().putString(TRANSACTION_ID, transactionId);
        // Both keys go into one editor, so the first id lands in a single apply.
        if (!prefs.contains(INITIAL_TRANSACTION_ID)) {
            editor.putString(INITIAL_TRANSACTION_ID, transactionId);
        }
        editor.apply();
    }

    /**
     * Clears the current id only; the initial one stays.
     */
    public static void clearTransactionId() {
        prefs.edit().remove(TRANSACTION_ID).apply();
    }

    public static String getSimplelinkToken() {
        return prefs.getString(SIMPLELINK_TOKEN, null);
    }

    /**
     * Stored in the same prefs file as the transaction ids.
     */
    public static void setSimplelinkToken(String token) {
        prefs.edit().putString(SIMPLELINK_TOKEN, token).apply();
    }
}
