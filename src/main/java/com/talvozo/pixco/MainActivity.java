/*
 * Hosts the app's web page in a WebView and turns the page's requests into native photo downloads,
 * watermarking, sharing and notifications. Page script reaches the activity through a
 * JavaScriptInterface registered as androidPort, with this activity as its callback.
 * prepareDownload records the file name, path and URL; asyncURLCheck probes the URL;
 * executeDownload then enqueues the file with the system DownloadManager. When that download
 * succeeds, the onComplete receiver offers a free or a whitelabel choice: free runs asyncWatermark
 * over the file at path and shares it, while whitelabel starts an in-app purchase. Each resume
 * also probes a public site so the user is warned when the device goes offline.
 */
package com.talvozo.pixco;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvozo.pixco.util.IabHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends IabActivity implements JavaScriptInterface.Callback{
    /**
     * Fixed notification ID, so each call to showNotification replaces the previous notification
     * instead of adding another one.
     */
    public static final  int  notificationId = 1;

    IabHelper mHelper = null;
    private DownloadManager dManager=null;
    /**
     * Holds the result of the last connectivity probe, so the offline warning fires only when the
     * state changes from online to offline, not on every resume.
     */
    private boolean wasOffline = false;

    BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Looks up the finished download by the ID in the broadcast, restricted to successful
            // status. A failed download gives an empty cursor, so moveToFirst is false and no
            // dialog appears. A missing ID extra becomes -1, which matches no download.
            Cursor cursor = dManager.query(new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)).setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));
            boolean successful = cursor.moveToFirst();
            cursor.close();
            if (!successful) return;
            // The dialog's two buttons decide what happens next to the downloaded file at path.
            IabDialog alert = new IabDialog();
            alert.showDialog(MainActivity.this, "Pixco has two modes\n\nFree\nphoto with a tiny pixco text\n\nWhitelabel\nexclusive photo without the logo");

        }
    };

    BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Tapping the download's system notification only shows this toast; it does not open
            // the file.
            Toast.makeText(ctxt, "Oh, we are not that fast.\nConnect to a faster WiFi if you are in a hurry.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before engine(), because makeUI looks up the WebView in it.
        setContentView(R.layout.activity_main);
        engine();
        // Both receivers and the bookAuthor and prepareDownload checks query dManager, so it must
        // be assigned here before any of them can run.
        dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        setupIabHelper( true, true);
        mHelper = getIabHelper();
        mHelper.enableDebugLogging(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a connectivity probe on every resume; its result is handled in
        // asyncStartCheck.onPostExecute on the main thread.
        new asyncStartCheck().execute("http://www.google.com/");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two registerReceiver calls in onCreate.
        unregisterReceiver(onComplete);
        unregisterReceiver(onNotificationClick);
    }

    @Override
    protected void onStop() {
        // Runs the page's handleStopNotification function each time the activity stops being
        // visible, before the superclass handles the stop.
        prepareToShowNotification();
        super.onStop();
    }

    public void engine(){
        makeUI();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first; the activity finishes as usual only when
        // there is no earlier page.
        view = findViewById(R.id.webView);
        if(view.canGoBack()) {
            view.goBack();
        }
        else {
            super.onBackPressed();
        }
    }


    private void makeUI(){
        view = findViewById(R.id.webView);
        WebSettings settings = view.getSettings();
        settings.setDomStorageEnabled(true);
        // The page needs JavaScript and DOM storage. File URLs may not read other files or cross
        // origins, and that also limits the bundled problem page.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Exposes the activity's callbacks to page script under the name androidPort.
        view.addJavascriptInterface(new JavaScriptInterface(this), "androidPort");
        view.loadUrl(rootURL);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies are off by default, so they are enabled
            // explicitly for this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
            CookieManager.getInstance().acceptThirdPartyCookies(view);
        }

        final Activity activity = this;
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
                // 10000, so 50 percent becomes 5000.
                activity.setProgress(progress * 100);
            }
        });
        view.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! Check your internet connection! " + description, Toast.LENGTH_SHORT).show();
                // A DNS failure, or a failure of the root page itself, means the app cannot work,
                // so the bundled problem page replaces it. Any other failing URL is handed to
                // whatever app can view it, and the WebView returns to the root page.
                if (errorCode == ERROR_HOST_LOOKUP || rootURL.equals(failingUrl)) {
                    Toast.makeText(activity, getString(R.string.offline_toast), Toast.LENGTH_SHORT).show();
                    view.loadUrl("file:///android_asset/problem.html");
                }
                else {
                    Uri uri = Uri.parse(failingUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {}
                    view.loadUrl(rootURL);
                }
            }
        });
    }

    public void prepareToShowNotification(){
        // evaluateJavascript exists from KitKat on; older versions run the same call through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("handleStopNotification();", null);
        }
        else{
            view.loadUrl("javascript:handleStopNotification();");
        }
    }

    @Override
    public void escortSetting() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    @Override
    public void showNotification(String TextToBeShown,String titleToBeShown) {
        // Builds the notification in three steps: a store link as its tap action, then the
        // content, then posting it under notificationId.
        PendingIntent notificationIntent = preparePendingIntent();
        Notification notification = createBasicNotification(notificationIntent,TextToBeShown,titleToBeShown);
        displayNotification(notification);
    }

    public void displayNotification(Notification notification){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId,notification);
    }

    public PendingIntent preparePendingIntent(){
        PendingIntent pendingIntent;
        final String appPackageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    appPackageName));
            // resolveActivity returns null when no app handles market: links. Throwing here routes
            // that case into the catch, which uses the web store URL instead.
            if (intent.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch(ActivityNotFoundException anfe) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @SuppressWarnings("deprecation")
    public Notification createBasicNotification(PendingIntent notificationIntent,String TextToBeShown, String titleToBeShown){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // The notification stays after it is tapped. The vibration pattern waits 0 ms, vibrates
        // 200 ms, pauses 300 ms and vibrates 300 ms. BigTextStyle shows the full text when the
        // notification is expanded.
        Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(titleToBeShown)
                                    .setContentText(TextToBeShown)
                                    .setAutoCancel(false)
                                    .setContentIntent(notificationIntent)
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                    .setWhen(java.util.Calendar.getInstance().getTimeInMillis() + 60 * 60 *1000)
                                    .setVibrate(new long[] { 0, 200, 300, 300 })
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(TextToBeShown)).build();
        return notification;
    }

    /*Pixco's technical parts*/

    public void executeDownload(){
        // Downloads the URL stored by prepareDownload into the public folder named after appTitle,
        // under the fileName chosen there. That is the same file that path points to, which
        // asyncWatermark later reads and overwrites.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(backupURL));
        request.setTitle(appTitle);
        request.setDescription("Stand by for plendid pixels.");
        // Requires Honeycomb or later. VISIBILITY_VISIBLE shows the download in the notification
        // bar while it runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
        }

        request.setDestinationInExternalPublicDir("/" + appTitle, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }


    @Override
    public void bookAuthor(String author) {

        // The status flags are combined with bitwise OR, so one query matches any active download.
        // The author is taken only when none is active, so a running download keeps the author it
        // started with.
        Cursor cursor = dManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED));
        boolean downloading = cursor.moveToFirst();
        cursor.close();
        if (downloading == false){
            photoAuthor = author;
        }
    }

    @Override
    public void prepareDownload(String url){
        Cursor cursor = dManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED));
        boolean downloading = cursor.moveToFirst();
        cursor.close();
        if (downloading == false){
            // The millisecond count in the name keeps each photo's file distinct: photoPrefix,
            // then the current time in milliseconds, then .jpg.
            fileName = photoPrefix + System.currentTimeMillis() + ".jpg";
            // Must match the destination that executeDownload uses, because asyncWatermark reads
            // and overwrites this path later.
            path = Environment.getExternalStoragePublicDirectory("/" + appTitle) + "/" + fileName;
            backupURL = url;
            // The download starts only if asyncURLCheck gets status 200 back.
            new asyncURLCheck().execute(url);
        }
        else{
            Toast.makeText(getBaseContext(),"Wait for " + appTitle + " to load the previous photo. \nSee progress in the top bar.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after the free choice. It reads the downloaded photo, draws the watermark over it,
     * writes it back to the same file and then shares it. A null result marks a load or save
     * failure.
     */
    class asyncWatermark extends AsyncTask<Void, Void, String> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(
                    MainActivity.this);
            pDialog.setMessage(
                    "Stand by.\n\nOne last thing...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                Bitmap bitmap = loadBitmapFromMemory();
                if (bitmap == null) return null;
                bitmap = addWaterMark(bitmap);
                if (!saveBitMapToMemory(bitmap)) return null;
            }
            catch (OutOfMemoryError e){
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "The photo has too exquisite quality for your phone. \nTry another photo. \nOtherwise contact us inside the app!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed on both outcomes, before the result is reported.
            pDialog.dismiss();
            if (s == null) {
                Toast.makeText(MainActivity.this, "The photo could not be watermarked. Nothing was shared.", Toast.LENGTH_LONG).show();
                return;
            }
            launchShareIntent();
        }

        public Bitmap loadBitmapFromMemory(){
            Bitmap bitmap = null;
            File f = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, which halves memory for large
            // photos: 4000 by 3000 takes about 24 MB instead of 48 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try (FileInputStream in = new FileInputStream(f)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        public Bitmap addWaterMark(Bitmap src){
            int w = src.getWidth();
            int h = src.getHeight();
            // Draws onto a new mutable bitmap with the same size and config, because a decoded
            // bitmap cannot be drawn on directly.
            Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(src, 0, 0, null);
            // The watermark is a square whose side is one fifth of the shorter side of the photo.
            int waterMarkWidth = determineWaterMarkDimensions(w,h);
            int waterMarkHeight = waterMarkWidth;
            Bitmap waterMark = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.watermark), waterMarkWidth, waterMarkHeight, false);
            // In landscape, the mark is centred horizontally and sits 1 percent of the height
            // above the bottom edge. For 4000 by 3000 the mark is 600, drawn at x 1700 and y 2370.
            if (w > h) {
                canvas.drawBitmap(waterMark, w / 2 - waterMarkWidth / 2, h - (h / 100) - waterMarkHeight, null);
            } else {
                // In portrait, the canvas is turned a quarter turn counter-clockwise around its
                // centre, and the mark is drawn at an offset equal to its own side. restore then
                // undoes the rotation.
                canvas.save();
                canvas.rotate(-90, w / 2, h / 2);
                canvas.drawBitmap(waterMark, waterMarkHeight, waterMarkHeight, null);
                canvas.restore();
            }
            return result;
        }

        /**
         * Uses integer division, so 3000 by 4000 gives 600, and a shorter side under 5 gives 0.
         */
        public int determineWaterMarkDimensions(int w, int h){
            int constant = 5;
            int dimension;
            if (w > h){
                dimension =  h / constant;
            }
            else {
                dimension =  w / constant;
            }
            return dimension;
        }

        public boolean saveBitMapToMemory (Bitmap src){
            File f = new File(path);
            try (OutputStream fOut = new FileOutputStream(f)) {
                // Quality 100 is the highest JPEG setting. The file at path is overwritten, and
                // the return value of compress reports success.
                boolean saved = src.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                return saved;
            }
            catch (IOException e) {
                return false;
            }
        }

    }


    /**
     * Probes the chosen image URL before downloading. Any exception yields 0, which ends in the
     * connection message.
     */
    private class asyncURLCheck extends AsyncTask<String, Integer, Integer> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(
                    MainActivity.this);
            pDialog.setMessage(
                    "Just one second.\n\nWe are validating the pixels.");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... arg) {
            String url = arg[0];
                try {
                    URL u = new URL(url);
                    HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                    huc.setRequestMethod("GET");
                    huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                    huc.connect();
                    int code = huc.getResponseCode();
                    // Only the status code is read; the response body is never consumed.
                    huc.disconnect();
                    return code;
                } catch (MalformedURLException e) {
                } catch (IOException e) {}
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result){
            pDialog.dismiss();
            // 200 enqueues the download and 404 reports a lost picture. Any other code, including
            // 0 from an exception, is treated as a connection problem.
            if (result == HttpURLConnection.HTTP_OK) {
                executeDownload();
                Toast.makeText(getBaseContext(),appTitle + " is loading the photo. \nSee progress in the top bar.",Toast.LENGTH_SHORT).show();
            }
            else if (result == HttpURLConnection.HTTP_NOT_FOUND){
                Toast.makeText(getBaseContext(),"How could " + result + " happen to us?\n\nReport the lost picture to us!", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(getBaseContext(),"Oh, no.\nCheck your internet connection.",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same probe as asyncURLCheck but with no dialog; its only use is the offline check.
     */
    private class asyncStartCheck extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... arg) {
            String url = arg[0];
            try {
                URL u = new URL(url);
                HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                huc.setRequestMethod("GET");
                huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                huc.connect();
                int code = huc.getResponseCode();
                huc.disconnect();
                return code;
            } catch (MalformedURLException e) {
            } catch (IOException e) {}
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result){
            // A 404 still proves the network answered. Only other codes, including 0 from an
            // exception, count as offline.
            boolean offline = result != HttpURLConnection.HTTP_OK && result != HttpURLConnection.HTTP_NOT_FOUND;
            // Warns and opens system settings only on the switch to offline. Being offline on two
            // resumes in a row gives a single warning.
            if (offline && !wasOffline){
                Toast.makeText(getBaseContext(),"Oh, no. It seems like you are offline.\nCheck your internet connection.",Toast.LENGTH_LONG).show();
                escortSetting();
            }
            wasOffline = offline;
        }
    }

    /**
     * Modal choice shown after a successful download. Back and outside touches do not close it, so
     * one of the two buttons must be pressed.
     */
    public class IabDialog {
            public void showDialog(Activity activity, String msg){
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.iab_dialog);
                TextView text = dialog.findViewById(R.id.text_dialog);
                text.setText(msg);
                Button dialogButtonFree = dialog.findViewById(R.id.btn_dialog_free);
                dialogButtonFree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Choose","Free");
                        // Watermarking works on the file at path set earlier by prepareDownload.
                        new asyncWatermark().execute();
                        dialog.dismiss();
                    }
                });
                Button dialogButtonWhitelabel = dialog.findViewById(R.id.btn_dialog_whitelabel);
                dialogButtonWhitelabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Choose","Whitelabel");
                        dialog.dismiss();
                        // Starts the purchase flow for one whitelabel photo. This branch leaves
                        // the downloaded file unchanged.
                        launchInAppPurchaseFlow(MainActivity.this, "pixco_single_whitelabel_photo");
                    }
                });
                dialog.show();
            }
        }

}
