/*
 * Opens external pages from a context: one app's store listing, a publisher listing in each store,
 * any URL, and an email chooser. Most store helpers first try a store-specific URI scheme. If
 * starting that throws, usually ActivityNotFoundException when no installed app handles the
 * scheme, they retry with an http address that a browser can open. Every started intent gets
 * FLAG_ACTIVITY_NEW_TASK, because startActivity needs a new task when the context is not an
 * activity, such as an application context or a service. Of the string constants, only
 * INTENT_SHARE is used in this file, as the chooser title.
 */
package com.selravo.salattimes.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selravo.salattimes.R;

public class UtilInfos {

    public static final String INTENT_SHARE = "Share";
    public static final String RATE_KEY = "rate";
    public static final String WEBSITE_KEY = "website";
    public static final String DONATE_KEY = "donate";
    public static final String CONTACT_KEY = "contact";
    public static final String OTHERS_KEY = "others";
    public static final String ABOUT_KEY = "about"; 

    /**
     * A null context or appName makes this a no-op. appName is appended unencoded as the package
     * id, so it must already be a plain package name.
     */
    public static void launchMarketLink(Context context, String appName) {

        if (context != null) {
            if (appName != null) {
                try {
                    Intent toMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appName));
                    toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(toMarket);
                } catch (Exception exc) {
                    Intent toMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
                    toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(toMarket);
                }
            }
        }
    }

    /**
     * The lint suppression covers FLAG_INCLUDE_STOPPED_PACKAGES, a constant newer than the minimum
     * API. The SDK check below adds it only from HONEYCOMB_MR1 (API 12), where it exists.
     */
    @SuppressLint("InlinedApi")
	public static void launchSamsungLink(Context context, String appName) {

        if (context != null) {
            if (appName != null) {
                try {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("samsungapps://ProductDetail/" + appName));
                    
                    // CLEAR_TOP plus NEW_TASK means that if the target activity is already in its
                    // task, the activities above it are cleared instead of another copy being
                    // stacked.
                    int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;

                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
                        flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES; 
                    }

                    intent.addFlags(flags);
                    context.startActivity(intent);
                } catch (Exception exc) {
                    Intent toMarket = new Intent();
                    toMarket.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + appName));

                    int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;

                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
                        flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES; 
                    }

                    toMarket.addFlags(flags);
                    context.startActivity(toMarket);
                }
            }
        }
    }

    public static void launchSlideme(Context context, String appName) {

        if (context != null) {
            if (appName != null) {
                try {
                    Intent toMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("sam://details?bundleId=YOUR_SLIDEME_BUNDLE_ID"));
                    toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(toMarket);
                } catch (Exception exc) {
                    Intent toMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://slideme.org/application/matrix-effect"));
                    toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(toMarket);
                }
            }
        }
    }

    /**
     * Follows the same app-then-web pattern as launchMarketLink, with appName passed as the p
     * query value.
     */
    public static void launchAmazon(Context context, String appName) {

        if (context != null) {
            if (appName != null) {
                try {
                    Intent toMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("amzn://apps/android?p=" + appName));
                    toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(toMarket);
                } catch (Exception exc) {
                    Intent toMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appName));
                    toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(toMarket);
                }
            }
        }
    }

    /**
     * Takes no app name. Both attempts open a fixed publisher search, and the web form is used
     * only if the app scheme has no handler.
     */
    public static void searchMarketLink(Context context) {

        if (context != null) {
            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=Jane+Doe&c=apps"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception exc) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/search?q=Jane+Doe&c=apps"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    @SuppressLint("InlinedApi")
	public static void searchSamsungLink(Context context) {

        if (context != null) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse("samsungapps://SellerDetail/YOUR_SAMSUNG_SELLER_ID"));

                int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
                    flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES; 
                }

                intent.addFlags(flags);
                context.startActivity(intent);
            } catch (Exception exc) {
                Intent toMarket = new Intent();
                toMarket.setData(Uri
                        .parse("http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=YOUR_SAMSUNG_SELLER_ID"));

                int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
                    flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES; 
                }

                toMarket.addFlags(flags);
                context.startActivity(toMarket);
            }
        }
    }

    public static void searchSlideme(Context context) {
        if (context != null) {
            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("sam://search?q=pub:janedoe"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception exc) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://slideme.org/user/janedoe"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    public static void searchAmazon(Context context) {
        if (context != null) {
            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("amzn://apps/android?s=Jane Doe"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception exc) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=Jane Doe"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Ignores a null, empty or whitespace-only url: for example, "  " trims to "" and starts
     * nothing. Any other string is parsed as given. Unlike the store helpers, this method does not
     * catch the exception thrown when no handler exists.
     */
    public static void launchUrl(Context context, String url) {

        if (context != null) {
            if (url != null && !"".equals(url.trim())) {
                Intent toUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                toUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toUrl);
            }
        }
    }

    /**
     * Unlike the other helpers, this method has no null check. The context must be non-null,
     * because it resolves the address and subject string resources before anything is started.
     */
    public static void contact(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        // EXTRA_EMAIL takes a String array of recipients, here the single address from resources.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.email) });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject));
        // The chooser shows the app picker every time instead of using a saved default. NEW_TASK
        // goes on the chooser, because the chooser is the intent actually started.
        Intent chooserIntent = Intent.createChooser(sendIntent, UtilInfos.INTENT_SHARE);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }
}
