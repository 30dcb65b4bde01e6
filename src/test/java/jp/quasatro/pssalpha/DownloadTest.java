/*
 * Runs the set-download path against a local DownloadServer that serves two set files from a
 * temporary folder. It covers the list and detail dialogs, the import, the kept list copy once the
 * server is gone, a refused archive name, the failure messages, and redirects in the HTTP helpers.
 * The tests rely on a system property, set before each test and cleared after, to point downloads
 * at the local server.
 */
package jp.quasatro.pssalpha;

import static jp.quasatro.pssalpha.AppRunner.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import app.global.HttpClientUtil;
import app.global.TextFetcher;
import app.importer.QuestionListDownloader;

import com.sun.net.httpserver.HttpServer;

import downloadserver.DownloadServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private DownloadServer server;

    @Before
    public void startServer() throws Exception {
        File folder = Files.createTempDirectory("sets").toFile().getAbsoluteFile();
        Files.write(new File(folder, "animals.pssdb7x").toPath(), ImportTest.SET.getBytes(StandardCharsets.UTF_8));
        // The second file is the first with its name, author and description replaced. The
        // description carries escaped b tags, which the detail message is expected to show
        // without.
        Files.write(new File(folder, "colours.pssdb7x").toPath(), ImportTest.SET
                .replace("追加の単語", "色の単語").replace("<author>me", "<author>作者B")
                .replace("<description>test", "<description>&lt;b&gt;基本&lt;/b&gt;の色")
                .getBytes(StandardCharsets.UTF_8));
        server = new DownloadServer(folder, 0);
        System.setProperty("pssalpha.download.base", server.base());
        // Clearing the cached list makes each test start with a fresh fetch; one test sets it
        // instead.
        QuestionListDownloader.Companion.setCachedQuestionJson(null);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("pssalpha.download.base");
    }

    private static AlertDialog awaitDialog(String title, AlertDialog previous) {
        // Requires a new dialog, not just the title: when a list is shown again, the previous one
        // may carry the same title.
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** ▼問題集のダウンロード in the set spinner, then はい on the notice. */
    private static AlertDialog openList(PssAlphaActivity main) {
        Spinner sections = main.findViewById(R.id.sectionSpinner);
        int chosen = sections.getSelectedItemPosition();
        // The last entry is the download item, and choosing it should put the spinner back on the
        // set that was chosen.
        sections.setSelection(sections.getCount() - 1);
        AppRunner.idle(100);
        assertEquals("the spinner goes back to the set", chosen, sections.getSelectedItemPosition());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return awaitDialog("ダウンロードする問題集の選択", notice);
    }

    @Test
    public void aChosenSetIsDownloadedImportedAndSelected() {
        PssAlphaActivity main = AppRunner.launch().get();
        AlertDialog list = openList(main);
        assertEquals("追加の単語", shadowOf(list).getItems()[0].toString());
        assertEquals("色の単語", shadowOf(list).getItems()[1].toString());
        // Index 1 is the colours set, in the order the server lists them.
        shadowOf(list).clickOnItem(1);
        AlertDialog detail = awaitDialog("ダウンロード確認", list);
        String message = shadowOf(detail).getMessage().toString();
        assertTrue(message.contains("・作者：作者B"));
        assertTrue(message.contains("・備考：基本の色"));
        ShadowToast.reset();
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        AppRunner.idle(100);
        assertEquals("インポートが完了しました", ShadowToast.getTextOfLatestToast());
        // 10001 is the first id an added set gets. Launch left two sets, so the new one lands at
        // index 2.
        assertEquals(10001, main.getSelectedSectionId());
        assertEquals("色の単語", main.elementInfoList.get(2).name);
        // The downloaded archive is kept under its archive name in the app's external files
        // folder.
        assertTrue(new File(main.getExternalFilesDir(null), "colours.zip").isFile());

        // again: asked first; キャンセル shows the list again from the kept copy
        server.stop();
        list = openList(main);
        shadowOf(list).clickOnItem(1);
        detail = awaitDialog("ダウンロード確認", list);
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = awaitDialog("再ダウンロード確認", detail);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle(10);
        AlertDialog shownAgain = awaitDialog("ダウンロードする問題集の選択", again);
        assertNotSame(list, shownAgain);
        // Still three sets, so declining the re-download added no row.
        assertEquals(3, count(main.db, "SELECT COUNT(*) FROM element_info"));
    }

    @Test
    public void anArchiveNameThatLeavesTheFilesFolderIsIgnored() {
        PssAlphaActivity main = AppRunner.launch().get();
        QuestionListDownloader.Companion.setCachedQuestionJson(
                "[{\"title\":\"x\",\"author\":\"a\",\"desc\":\"d\",\"archive\":\"../escape.zip\"}]");
        AlertDialog list = openList(main);
        shadowOf(list).clickOnItem(0);
        AlertDialog detail = awaitDialog("ダウンロード確認", list);
        ShadowToast.reset();
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(500);
        // The test expects no toast, no file beside the files folder and no added set.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(main.getExternalFilesDir(null).getParentFile(), "escape.zip").exists());
        assertEquals(2, count(main.db, "SELECT COUNT(*) FROM element_info"));
    }

    @Test
    public void failedFetchAndANonJsonListShowTheirMessages() {
        PssAlphaActivity main = AppRunner.launch().get();
        // A base whose path the server does not serve makes the list fetch fail before any dialog
        // appears.
        System.setProperty("pssalpha.download.base", server.base().replace("/pss/", "/none/"));
        openList(main);
        assertEquals("ダウンロードに失敗しました(2)。しばらく待ってからやり直してください。", ShadowToast.getTextOfLatestToast());

        server.stop();
        System.setProperty("pssalpha.download.base", server.base());
        ShadowToast.reset();
        // A settings-screen return, request 4 with result 6, brings up a dialog; pressing its
        // positive button with the server stopped should give the (1) message.
        main.onActivityResult(4, 6, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ダウンロードに失敗しました(1)。しばらく待ってからやり直してください。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redirectsAreFollowedAndFailuresEndInNull() throws Exception {
        // Bound to loopback on port 0, so the system picks a free port, which is read back through
        // getAddress().
        HttpServer redirects = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String list = server.base() + "additional_questions/pssalpha.php";
        redirects.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", list);
            // A length of -1 sends no body. /loop below points back at itself, so it never
            // settles.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirects.createContext("/loop", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + redirects.getAddress().getPort() + "/loop");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        redirects.start();
        String base = "http://127.0.0.1:" + redirects.getAddress().getPort();
        try {
            // fetchText is expected to follow the 302 to the served list.
            assertTrue(TextFetcher.fetchText(base + "/moved").contains("\"title\":\"色の単語\""));
            // a client that leaves redirects to the caller: the loop follows up to five
            OkHttpClient manual = HttpClientUtil.getClient().newBuilder().followRedirects(false).build();
            try (InputStream in = HttpClientUtil.openStream(manual, base + "/moved")) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("[{"));
            }
            // A self-redirect never ends, so openStream is expected to give up with null.
            assertNull(HttpClientUtil.openStream(manual, base + "/loop"));
        } finally {
            redirects.stop(0);
        }
        server.stop();
        // With the server stopped, the failed fetch is expected to return null rather than throw.
        assertNull(TextFetcher.fetchText(list));
    }
}
