/*
 * Holds the state for sharing one downloaded photo and gates paid sharing behind in-app billing.
 * onCreate reads the root URL and app title from resources and derives the photo name prefix.
 * Other code fills path and, optionally, photoAuthor, and then either calls launchShareIntent
 * directly or calls launchInAppPurchaseFlow, which shares only when the purchase comes back paid.
 * setupIabHelper must run before any purchase flow, because it creates the helper that the flow
 * uses. Its showErrors flag decides whether billing failures are reported by toast.
 */
package com.talvozo.pixco;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.talvozo.pixco.util.IabHelper;

import java.io.File;

public class IabActivity extends Activity {
    /**
     * Request code passed to every purchase flow this class launches.
     */
    public static final int purchaseRequestCode = 10001;

    WebView view;
    String rootURL;
    String appTitle;
    String photoPrefix;
    String photoAuthor;
    String fileName;
    String path;
    String backupURL;

    /**
     * Stays null until setupIabHelper runs, so getIabHelper returns null before then.
     */
    private IabHelper iabHelper = null;
    private boolean showBillingErrors = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootURL = getString(R.string.root_url);
        appTitle = getString(R.string.app_name);
        // Prefix for saved photo names: an app_name of Pixco gives "Pixco_".
        photoPrefix = appTitle + "_";
    }

    public void launchShareIntent(){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // The credit line is added only when an author was booked; otherwise only the image is
        // sent.
        if (photoAuthor != null) {
            share.putExtra(Intent.EXTRA_TEXT, "Photo by " + photoAuthor + " on " + appTitle);
        }
        startActivity(Intent.createChooser(share, "Share the photo"));
    }

    public void setupIabHelper(boolean debugLogging, boolean showErrors){
        // Stored before setup starts, so the setup callback, which may run at once, already sees
        // the choice.
        showBillingErrors = showErrors;
        iabHelper = new IabHelper(this);
        iabHelper.enableDebugLogging(debugLogging);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(boolean success) {
                if (!success && showBillingErrors) {
                    Toast.makeText(IabActivity.this, "In-app billing is not available.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public IabHelper getIabHelper(){
        return iabHelper;
    }

    /**
     * setupIabHelper must have run first; while iabHelper is null this call throws.
     */
    public void launchInAppPurchaseFlow(Activity activity, String sku){
        iabHelper.launchPurchaseFlow(activity, sku, purchaseRequestCode, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(String sku, boolean paid) {
                // Only a paid purchase leads to sharing, and the file at path is shared unchanged.
                if (paid) {
                    launchShareIntent();
                }
                else if (showBillingErrors) {
                    Toast.makeText(IabActivity.this, "The purchase of " + sku + " did not go through. Nothing was shared.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
