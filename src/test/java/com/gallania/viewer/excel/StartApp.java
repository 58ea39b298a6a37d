/*
 * Drives the app under Robolectric, from the launcher through to the screen that ends up shown.
 * Control runs from the folder preference, through the file list and a click, into follow. Follow
 * builds each activity the previous one started and runs any ExcelViewerService it started. A
 * confirmation and login path for Google Docs sits between two follow calls. When the chain stops,
 * the last activity's content is printed and its decor view is rendered to a PNG.
 */
package com.gallania.viewer.excel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.googledocs.GoogleDocsStandIn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallania.googleapi.ConvertionConfirmActivity;
import com.gallania.googleapi.GoogleProcessActivity;
import com.gallania.viewer.excel.view.ExcelToHtmlViewActivity;
import com.gallania.viewer.excel.view.ExcelViewerActivity;
import com.gallania.viewer.excel.view.FileSelectorActivity;

/**
 * The start command (see README): runs the app as Android would, under Robolectric. It starts the
 * launcher on -Dfolder, taps -Dfile, lets the conversion service run, prints what the screen shows
 * and saves a PNG of the window to -Dpng (default target/screen.png). An .xlsx goes through the
 * Google Docs stand-in, logged in as -Dlogin (email:password). The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The folder is made absolute so the preference holds a full path. It defaults to the
        // working directory.
        String folder = new File(System.getProperty("folder", ".")).getAbsolutePath();
        // The empty default matches no list entry, so the run stops after listing the folder.
        String file = System.getProperty("file", "");
        // The folder is committed before the launcher is built, so that the launcher, set up next,
        // finds it.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("pref_default_workbooks_folder", folder).commit();

        FileSelectorActivity launcher = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        ListView list = launcher.getListView();
        System.out.println("Launcher: " + ((TextView) launcher.findViewById(R.id.folder)).getText());
        int tapped = -1;
        // Every entry is printed. If names repeat, the last match is the one tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
            if (file.equals(list.getAdapter().getItem(i))) {
                tapped = i;
            }
        }
        if (tapped < 0) {
            System.out.println("No file named " + file + " in " + folder);
            return;
        }
        System.out.println("Tapping " + file);
        // The click only records the intent it starts. Nothing runs until follow builds that
        // activity.
        shadowOf(list).performItemClick(tapped);

        GoogleDocsStandIn google = new GoogleDocsStandIn();
        // The host property is set before any activity that may reach the service is built.
        System.setProperty("googleapi.host", google.address());
        Activity shown = follow(launcher, shadowOf(launcher).getNextStartedActivity());
        // Only a file routed to the conversion confirmation goes through the login steps. Any
        // other file goes straight to printing.
        if (shown instanceof ConvertionConfirmActivity) {
            System.out.println("Screen: " + shown.getClass().getSimpleName() + " - converting through Google Docs (the local stand-in)");
            shown.findViewById(R.id.convert_using_google_docs).performClick();
            // The convert click shows an AlertDialog, and its positive button is what continues.
            Dialog trial = ShadowDialog.getLatestDialog();
            System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) trial).getMessage());
            ((android.app.AlertDialog) trial).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs the main-looper work the click posted, so that the next activity is
            // requested.
            shadowOf(Looper.getMainLooper()).idle();
            Activity process = Robolectric.buildActivity(GoogleProcessActivity.class, shadowOf(shown).getNextStartedActivity()).setup().get();
            // The split limit of 2 keeps any ':' in the password. Without -Dlogin a default login
            // is typed.
            String[] login = System.getProperty("login", "user@example.org:secret").split(":", 2);
            ((TextView) process.findViewById(R.id.login_email)).setText(login[0]);
            ((TextView) process.findViewById(R.id.login_pwd)).setText(login[1]);
            process.findViewById(R.id.login_connect).performClick();
            // The loop polls up to 400 × 50 ms = 20 s for the login to start an activity. It idles
            // the main looper each time so that results posted to the main thread get delivered.
            for (int i = 0; i < 400 && shadowOf(process).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shown = follow(process, shadowOf(process).getNextStartedActivity());
        }
        google.stop();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        if (shown instanceof ExcelToHtmlViewActivity) {
            String url = shadowOf((WebView) shown.findViewById(R.id.webview)).getLastLoadedUrl();
            System.out.println("Page: " + url);
            if (url != null && url.contains("sheet_")) {
                String html = FileUtils.readFileToString(new File(url.substring("file:///".length())));
                String table = html.substring(html.indexOf("<table"));
                for (String row : table.split("</tr>")) {
                    // Within each table row, cell ends become " | ", the other tags are removed
                    // and &nbsp; becomes a space. Rows left empty are not printed.
                    String cells = row.replaceAll("</td>", " | ").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
                    if (cells.length() > 0) {
                        System.out.println("  " + cells);
                    }
                }
            }
        } else {
            View text = shown.findViewById(R.id.text);
            if (text instanceof TextView) {
                // Only the first line of the text view is printed.
                System.out.println(((TextView) text).getText().toString().split("\n")[0]);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is reported only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        savePng(shown, new File(System.getProperty("png", "target/screen.png")));
    }

    /** Starts each activity the previous one asked for, and runs the conversion service. */
    private Activity follow(Activity from, Intent next) throws Exception {
        // If next is null, from is returned unchanged.
        Activity current = from;
        while (next != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // ExcelViewerActivity only goes through create. Every other activity gets a full setup
            // (create, start, resume).
            current = cls == ExcelViewerActivity.class ? Robolectric.buildActivity(cls, next).create().get()
                    : Robolectric.buildActivity(cls, next).setup().get();
            // Robolectric does not start services by itself. The service the activity asked for is
            // built and given one start command here, with flags 0 and start id 1.
            Intent service = shadowOf(current).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(ExcelViewerService.class, service).create().startCommand(0, 1);
                WebView web = (WebView) current.findViewById(R.id.webview);
                // The loop waits up to 20 s for the web view to load a "sheet_" page, or for the
                // activity to finish. String.valueOf turns a null URL into "null", so the check
                // does not throw.
                for (int i = 0; i < 400 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("sheet_") && !current.isFinishing(); i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            // The chain ends with the first activity that starts no other.
            next = shadowOf(current).getNextStartedActivity();
        }
        return current;
    }

    private void savePng(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Nothing lays the window out on a real screen, so the decor view is measured and laid out
        // at exactly 480×800 before it is drawn into a bitmap of that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The parent folders are created so the default target/screen.png can be written. The
        // quality of 100 does not matter for PNG, which is lossless.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window saved to " + png.getAbsolutePath());
    }
}
