/*
 * Robolectric tests that drive MainActivity the way its photo page would. A local HTTP server on a
 * free loopback port plays the photo site, and the page's bridge calls go through the
 * JavaScriptInterface the activity registered. Tests finish system downloads by hand: they set a
 * request's status and send the completion broadcast. AsyncTask work waits on a paused executor,
 * so each test picks the moment background checks run by calling runTasks. Setup runs the app's
 * start-up online check once and keeps its toast and started intent for later assertions.
 */
package com.talvozo.pixco;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics make Bitmap drawing, JPEG encoding and decoding, and pixel reads real, which the
 * watermark checks rely on. The three shadows make downloads, request destinations and public
 * folders behave as they would on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MainActivityTest.DeviceDownloadManager.class, MainActivityTest.LegacyStorageRequest.class,
        MainActivityTest.DeviceEnvironment.class})
public class MainActivityTest {
    // The sku the whitelabel mode buys; marking it paid on the activity's helper makes that
    // purchase succeed.
    static final String WHITELABEL = "pixco_single_whitelabel_photo";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    // AsyncTask work queues here until runTasks runs it, so a test can inspect state first, such
    // as a showing progress dialog.
    PausedExecutorService executor = new PausedExecutorService();
    HttpServer server;
    String photoUrl;
    // Each request the server receives, as method and path, for example "GET /photo.jpg".
    List<String> photoRequests = new ArrayList<>();
    String startToast;
    Intent startIntent;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build photoUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            photoRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Only /photo.jpg answers 200 and any other path gets 404; -1 sends no body, so tests
            // write the photo file themselves.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/photo.jpg") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        photoUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg";
        // This must happen before the activity is built, so tasks started during setup already
        // land on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        runTasks(); // the online check: nothing answers here
        // Captured now because getNextStartedActivity consumes intents and later toasts replace
        // the latest one.
        startToast = ShadowToast.getTextOfLatestToast();
        startIntent = shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port before the next test starts a new server.
        server.stop(0);
    }

    // Order matters: background work runs first, then the main looper delivers the results those
    // tasks posted.
    void runTasks() {
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    /** The photo site's page: calls reach the app through the bridge and run on the main thread. */
    JavaScriptInterface page() {
        // androidPort is the name the page script must use; a null result means no bridge was
        // registered under it.
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("androidPort");
    }

    DownloadManager.Request lastRequest() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Returning null when nothing was enqueued lets tests assert that no download started.
        return downloads.getRequestCount() == 0 ? null : downloads.getRequest(downloads.getRequestCount() - 1); // ids count from 0
    }

    /** The page asks for the photo, the system fetches it (a plain white w x h JPEG) and says so. */
    Dialog downloadedPhoto(int w, int h) throws IOException {
        // The first idle runs the posted bridge call, which shows the progress dialog; runTasks
        // then runs the check and enqueues the download.
        page().prepareDownload(photoUrl);
        shadowOf(getMainLooper()).idle();
        runTasks();
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        // The photo is written at the path the request named, as a finished download would leave
        // it.
        try (FileOutputStream out = new FileOutputStream(activity.path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return downloadEnds(DownloadManager.STATUS_SUCCESSFUL);
    }

    Dialog downloadEnds(int status) {
        shadowOf(lastRequest()).setStatus(status);
        long id = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() - 1;
        // The broadcast carries the newest request's id, which is the download the activity waits
        // for.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
        // After success this is the mode choice; after a failure it is still a progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    Intent sharedPhoto() {
        // getNextStartedActivity removes the intent it returns, so each share is checked once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(new File(activity.path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        return share;
    }

    Bitmap freePhoto(int w, int h) throws IOException {
        // Tapping Free and then running tasks lets the watermark step finish before the file is
        // read back.
        downloadedPhoto(w, h).findViewById(R.id.btn_dialog_free).performClick();
        runTasks();
        try (FileInputStream in = new FileInputStream(activity.path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static void assertColour(int expected, int pixel) {
        // A tolerance of 40 per channel absorbs JPEG colour shifts; alpha is not compared.
        assertEquals(Color.red(expected), Color.red(pixel), 40);
        assertEquals(Color.green(expected), Color.green(pixel), 40);
        assertEquals(Color.blue(expected), Color.blue(pixel), 40);
    }

    @Test
    public void openTheApp() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // Script and DOM storage are on, while file URLs may not read other files.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertEquals(activity.getString(R.string.root_url), shadowOf(webView).getLastLoadedUrl());
        assertNotNull(page());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void offlineAtStartOpensSettings() {
        // The local check at setup finds nothing, so the app reports offline and opens settings.
        assertTrue(startToast.contains("you are offline"));
        assertEquals(Settings.ACTION_SETTINGS, startIntent.getAction());
    }

    @Test
    public void pageLoadErrors() throws IOException {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // This failure toasts the description, then the offline text, and loads the bundled
        // problem page.
        client.onReceivedError(webView, -2, "no host", "https://site.test/a");
        assertTrue(ShadowToast.showedToast("Oh no! Check your internet connection! no host"));
        assertEquals(activity.getString(R.string.offline_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/problem.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if problem.html is not packaged.
        activity.getAssets().open("problem.html").close();

        // With this code on a page other than the root, the app opens that URL in another app and
        // reloads the root.
        client.onReceivedError(webView, -6, "refused", "https://site.test/b");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://site.test/b"), view.getData());
        assertEquals(activity.getString(R.string.root_url), shadowOf(webView).getLastLoadedUrl());

        // The same code on the root URL itself starts no activity and shows the problem page
        // instead.
        client.onReceivedError(webView, -6, "refused", activity.getString(R.string.root_url));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("file:///android_asset/problem.html", shadowOf(webView).getLastLoadedUrl());
        // From here startActivity throws when nothing resolves the intent; the nohandler:x URL
        // must still end with the root reloaded and no crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.onReceivedError(webView, -10, "unsupported", "nohandler:x");
        assertEquals(activity.getString(R.string.root_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackWhenItCan() {
        // With history, a back press goes back one page and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageOpensSettings() {
        page().escortSetting();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void authorIsBookedOnlyWhileNoDownloadRuns() {
        // With no download running, the booking and the request both go through, so Ann is kept.
        page().bookAuthor("Ann");
        page().prepareDownload(photoUrl);
        shadowOf(getMainLooper()).idle();
        runTasks();
        assertEquals("Ann", activity.photoAuthor);

        // A running request makes the next ask refuse: Bo is not booked, a wait toast shows and no
        // second request is enqueued. DeviceDownloadManager's status filter is what lets the
        // activity see this.
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_RUNNING);
        page().bookAuthor("Bo");
        page().prepareDownload(photoUrl);
        shadowOf(getMainLooper()).idle();
        assertEquals("Ann", activity.photoAuthor);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wait for Pixco"));
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void askForAPhoto() {
        page().prepareDownload(photoUrl);
        shadowOf(getMainLooper()).idle();
        // The name is the prefix, digits and .jpg, such as Pixco_123.jpg, in a Pixco folder.
        assertTrue(activity.fileName.matches("Pixco_\\d+\\.jpg"));
        assertTrue(activity.path.endsWith("/Pixco/" + activity.fileName));
        // The progress dialog shows before the background check runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        runTasks();
        // Exactly one GET reaches the server; the download itself goes through the download
        // service.
        assertEquals(List.of("GET /photo.jpg"), photoRequests);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        DownloadManager.Request request = lastRequest();
        assertEquals(Uri.parse(photoUrl), shadowOf(request).getUri());
        assertEquals("Pixco", shadowOf(request).getTitle());
        assertEquals("Stand by for plendid pixels.", shadowOf(request).getDescription());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, shadowOf(request).getNotificationVisibility());
        // LegacyStorageRequest makes the destination the real public folder, which must match the
        // path the activity computed.
        assertEquals(activity.path, shadowOf(request).getDestination().getPath());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pixco is loading the photo"));
    }

    @Test
    public void photoThatIsMissingOrUnreachableIsNotDownloaded() {
        // /lost.jpg gets 404 from the server, while the port 1 URL below reaches no server and
        // gives the offline toast; neither case enqueues a download.
        page().prepareDownload(photoUrl.replace("photo", "lost"));
        shadowOf(getMainLooper()).idle();
        runTasks();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("How could 404 happen"));

        page().prepareDownload("http://127.0.0.1:1/photo.jpg");
        shadowOf(getMainLooper()).idle();
        runTasks();
        assertEquals("Oh, no.\nCheck your internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(lastRequest());
    }

    @Test
    public void finishedDownloadOffersTwoModes() throws IOException {
        Dialog dialog = downloadedPhoto(40, 30);
        assertTrue(dialog.isShowing());
        // Not cancelable, so the user must pick a mode.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString().startsWith("Pixco has two modes"));
        assertEquals("Free", ((TextView) dialog.findViewById(R.id.btn_dialog_free)).getText().toString());
        assertEquals("Whitelabel", ((TextView) dialog.findViewById(R.id.btn_dialog_whitelabel)).getText().toString());
        dialog.dismiss();

        page().prepareDownload(photoUrl);
        shadowOf(getMainLooper()).idle();
        runTasks();
        // After a failed download the latest dialog is a progress dialog, so no mode choice is
        // offered.
        assertTrue(downloadEnds(DownloadManager.STATUS_FAILED) instanceof ProgressDialog);
    }

    @Test
    public void freePhotoIsWatermarkedAndShared() throws IOException {
        int mark = Color.rgb(0xe5, 0x39, 0x35);
        page().bookAuthor("Ann");
        Bitmap landscape = freePhoto(400, 300); // mark 60 x 60 at the bottom centre: x 170-230, y 237-297
        // Sampled at the mark's centre, at a white point above it and at one to its left.
        assertColour(mark, landscape.getPixel(200, 267));
        assertColour(Color.WHITE, landscape.getPixel(200, 150));
        assertColour(Color.WHITE, landscape.getPixel(140, 267));
        // The author booked before the download appears in the share text.
        assertTrue(sharedPhoto().getStringExtra(Intent.EXTRA_TEXT).contains("Ann"));

        Bitmap portrait = freePhoto(300, 400); // drawn at 60-120 and turned -90 degrees round the centre: x 10-70, y 230-290
        assertColour(mark, portrait.getPixel(40, 260));
        assertColour(Color.WHITE, portrait.getPixel(90, 90));
        sharedPhoto();

        Dialog dialog = downloadedPhoto(40, 30);
        // With the file deleted before Free is tapped, the watermark step fails, a toast says
        // nothing was shared and no chooser starts.
        new File(activity.path).delete();
        dialog.findViewById(R.id.btn_dialog_free).performClick();
        runTasks();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Nothing was shared"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whitelabelPhotoIsSharedOnlyWhenPaid() throws IOException {
        // Without setPaid the purchase answers unpaid, so the whitelabel path shows the failure
        // toast and shares nothing.
        downloadedPhoto(40, 30).findViewById(R.id.btn_dialog_whitelabel).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("did not go through"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // mHelper is the activity's billing helper; from here on the whitelabel sku answers paid.
        activity.mHelper.setPaid(WHITELABEL);
        Dialog dialog = downloadedPhoto(40, 30);
        byte[] photo = Files.readAllBytes(new File(activity.path).toPath());
        dialog.findViewById(R.id.btn_dialog_whitelabel).performClick();
        runTasks();
        sharedPhoto();
        // The shared file is byte for byte the downloaded one, so whitelabel adds no mark.
        assertArrayEquals(photo, Files.readAllBytes(new File(activity.path).toPath()));
    }

    @Test
    public void tapOnTheDownloadNotification() {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oh, we are not that fast."));
    }

    @Test
    public void notificationOnLeaving() {
        // Stopping asks the page to run handleStopNotification; the page answers through
        // showNotification, which posts under MainActivity.notificationId.
        controller.pause().stop();
        assertEquals("handleStopNotification();", shadowOf(webView).getLastEvaluatedJavascript());
        page().showNotification("Come back for new photos", "Pixco misses you");
        shadowOf(getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MainActivity.notificationId);
        assertEquals("Pixco misses you", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for new photos", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.talvozo.pixco"), // no store app here
                shadowOf(notification.contentIntent).getSavedIntent().getData());
    }

    /** A device's download service: its query keeps to the status filter. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The query's status mask is read by reflection; null is treated as no filter.
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            Cursor all = super.query(query);
            // Only the status column is copied into the result.
            MatrixCursor matching = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS});
            while (all.moveToNext()) {
                int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Download statuses are single bits, so a mask of RUNNING|PENDING keeps a RUNNING
                // row and drops a SUCCESSFUL one.
                if (statuses == null || (status & statuses) != 0) {
                    matching.addRow(new Object[] {status});
                }
            }
            return matching;
        }
    }

    /** A device gives an app with legacy storage (target 23) the public folder it asks for. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The public folder is resolved and created first, and then the request points at
            // subPath inside it, so getDestination returns a full file path.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            // Returning the real request keeps builder chains working.
            return request;
        }
    }

    /** A device puts a public folder under external storage, even when its name starts with a slash. */
    @Implements(Environment.class)
    public static class DeviceEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // The base is called with null and type is appended as a child, so "Pixco" and
            // "/Pixco" give the same folder.
            return new File(ShadowEnvironment.getExternalStoragePublicDirectory(null), type);
        }
    }
}
