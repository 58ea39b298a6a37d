package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.ExcelViewerService;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.Workbooks;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /** Starts what the screen asked for, as Android would, and runs the service's conversion. */
    static ExcelToHtmlViewActivity openInOldViewer(Intent viewerIntent) throws Exception {
        // Android runs no more of the lifecycle of an activity that finishes in onCreate
        ExcelViewerActivity eva = Robolectric.buildActivity(ExcelViewerActivity.class, viewerIntent).create().get();
        Intent toOld = shadowOf(eva).getNextStartedActivity();
        assertEquals(ExcelToHtmlViewActivity.class.getName(), toOld.getComponent().getClassName());
        assertTrue(eva.isFinishing());

        ExcelToHtmlViewActivity old = Robolectric.buildActivity(ExcelToHtmlViewActivity.class, toOld).setup().get();
        Intent service = shadowOf(old).getNextStartedService();
        Robolectric.buildService(ExcelViewerService.class, service).create().startCommand(0, 1);
        WebView web = (WebView) old.findViewById(R.id.webview);
        for (int i = 0; i < 300 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("sheet_") && !old.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return old;
    }

    static String shownPage(ExcelToHtmlViewActivity old) throws Exception {
        String url = shadowOf((WebView) old.findViewById(R.id.webview)).getLastLoadedUrl();
        return FileUtils.readFileToString(new File(url.substring("file:///".length())));
    }

    @Test
    public void theLauncherListsTheWorkbooksAndOpensTheTappedOne() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        Workbooks.twoSheets(new File(root, "book.xls"));
        Workbooks.twoSheets(new File(root, "other.xls"));

        FileSelectorActivity fsa = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        ListView list = fsa.getListView();
        int book = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("book.xls".equals(list.getAdapter().getItem(i))) {
                book = i;
            }
        }
        assertTrue(book >= 0);
        shadowOf(list).performItemClick(book);

        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(fsa).getNextStartedActivity());
        String page = shownPage(old);
        assertTrue(page, page.contains("Apples") && page.contains("Pears") && page.contains("42"));
        assertTrue(((ExcelViewerApplication) old.getApplication()).getInMemoryWorkbook() != null);
    }
}
