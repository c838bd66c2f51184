/*
 * Handles the install referrer once per installation. startInstallHandle stops early when an
 * initial transaction id is already stored. Otherwise it routes the referrer by its marker text to
 * channel handling or simple-link handling, or to DeferredChecker when the referrer is null.
 * Channel handling acts only on one channel value: it posts the referrer to the statistics server
 * and routes the deep link read from the JSON reply. Simple-link handling stores the transaction
 * id and short id in TransactionStore, then reports and routes the link if the install fetch flag
 * is not yet set. Each path past the early return ends with RequestOperator.setInstallFinished,
 * which lets queued requests start sending.
 */
package io.jalvato;

import android.content.Context;
import android.net.Uri;

import io.jalvato.networking.ABRequest;
import io.jalvato.networking.ABResponse;
import io.jalvato.networking.RequestOperator;
import io.jalvato.statistics.Stats;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class InstallHandler {


    public static void startInstallHandle(String referrer) {
        Context context = JalvaTo.getContext();

        //Check if previously Referrer handled before
        if (TransactionStore.getInitialTransactionId() != null) {
            // Returning here also skips setInstallFinished, so this method leaves the queue state
            // untouched in that case.
            return;
        }


        if (referrer != null) {

            // The channel path needs all three markers. Otherwise "udl" or "jalvato=true" alone
            // selects simple-link handling, and other referrers do nothing beyond finishing
            // install.
            if (referrer.contains("jalvato=true") && referrer.contains("jalvato_channel") && referrer.contains("jalvato_campaign")) {
                try {
                    linkHandlingWithChannelType(context, referrer);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (referrer.contains("udl") || referrer.contains("jalvato=true")) {
                try {
                    simpleLinkReferrerHandling(context, referrer);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // With no referrer at all, the deferred lookup is left to DeferredChecker.
            DeferredChecker.check(context);
        }

        // After this call, RequestOperator.enqueue drains the queue; requests enqueued earlier
        // stay queued until the next enqueue.
        RequestOperator.setInstallFinished();
    }


    static void linkHandlingWithChannelType(Context context, String referrer) throws UnsupportedEncodingException {
        Uri uri = Uri.parse(referrer);
        String uristring = uri.toString();

        String channel = "";

        String delims = "&";
        // Splitting the whole referrer on & leaves any leading text in the first pair; contains()
        // still finds the key there, and the value is whatever follows the first =.
        for (String pair : uristring.split(delims)){
            if (pair.contains("jalvato_channel")){
                // "jalvato_channel=google.adwords" yields "google.adwords", and an empty value "".
                // contains() matches any pair whose text includes the key.
                channel = pair.split("=", -1)[1];
                break;
            }
        }

        // Any other channel value, including an empty one, falls through and nothing more happens.
        if (channel.equals("google.adwords")){
            linkHandlingWithAdwordsChannel(context, referrer);
            return;
        }
    }

    static void linkHandlingWithAdwordsChannel(final Context context, final String referrer) {

        // The request goes out through callAsync rather than the queue, so it does not wait for
        // setInstallFinished; the callback runs when the reply arrives.
        Stats.noticeFinishReferrerWithChannelType(referrer, Stats.EVENT_REFERRER_CHANNELTYPE_GOOGLEADWORDS, new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                try {
                    JSONObject result = new JSONObject(response.body);
                    // getString throws if the key is absent, and that exception is logged by the
                    // catch below.
                    String deepLink = result.getString("rawDeeplink");
                    if (deepLink.isEmpty()) {
                        return;
                    }

                    // A reply without the simple-link marker is treated as a plain deferred deep
                    // link and routed through LinkHandler.handleUri.
                    if (!deepLink.contains("$$SIMPLELINK$$")) {
                        Logger.d("Got a deferred DeepLink : " + deepLink);
                        LinkHandler.handleUri(Uri.parse(deepLink), context);
                    } else {
                        TransactionStore.setTransactionId(result.getString("transactionId"));
                        String[] schemes = deepLink.split("\\$\\$");
                        if (schemes.length < 4) {
                            return;
                        }
                        String token = schemes[2];
                        String deeplinkUrl = schemes[3];
                        TransactionStore.setSimplelinkToken(token);
                        Stats.simpleLinkClicked();
                        LinkHandler.handleSimpleLink(Uri.parse(deeplinkUrl), context);
                    }

                } catch (Exception e) {
                    Logger.e("[JalvaTo] Failed to parse referrer response", e);
                }
            }
        });

        // The flag is set as soon as the request is sent, not in the callback, so it is set
        // whether or not the reply succeeds.
        SyncInstallFetched.getInstance().setInstallFetch(context, true);
    }

    static void simpleLinkReferrerHandling(Context context, String referrer) throws UnsupportedEncodingException {
        Uri uri = Uri.parse(referrer);
        String uristring = uri.toString();

        String transactionId = "";
        String token = "";

        String delims = "&";
        // Both keys are tested on every pair and the loop never breaks, so the last matching pair
        // wins for each key; an absent key stores an empty string.
        for (String pair : uristring.split(delims)){
            if(pair.contains("transaction_id")){
                transactionId = pair.split("=", -1)[1];
            }
            if (pair.contains("short_id")){
                token = pair.split("=", -1)[1];
            }
        }

        TransactionStore.setTransactionId(transactionId);
        TransactionStore.setSimplelinkToken(token);

        boolean isReferrerFinished = SyncInstallFetched.getInstance().getInstallFetch(context);


        // The install fetch flag keeps the install report and first click from being sent twice;
        // once it is set, later calls only overwrite the stored ids.
        if(!isReferrerFinished){

            // The ids are stored first so that installWithReferrer reads the short id just parsed
            // into its shortID field.
            Stats.installWithReferrer(referrer);


            /* Register 첫 클릭 Screen Event */
            Stats.simpleLinkClicked();
            SyncInstallFetched.getInstance().setInstallFetch(context, true);

            // Placing the referrer path after ? of a placeholder URI makes it the query part of
            // the URI passed to handleSimpleLink.
            Uri simpleLinkUri = Uri.parse("empty://?"+uri.getPath());

            LinkHandler.handleSimpleLink(simpleLinkUri, context);

        }
    }


}
