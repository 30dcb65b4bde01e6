/*
 * Feeds files to the main screen's import path as if returned from the document picker. It checks
 * the toasts, the selected set and the rows added to element_info, question and section. SET is a
 * four-problem set, and write and zip put it, or other text, into the cache folder as a plain or
 * zipped file.
 */
package jp.quasatro.pssalpha;

import static jp.quasatro.pssalpha.AppRunner.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Three problems carry no qid and one carries 1001, so the tests can tell new rows from
     * updated ones.
     */
    static final String SET = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<question-set>\n"
            + "<element-info><name>追加の単語</name><description>test</description><author>me</author>"
            + "<writer>me</writer><ctime>1</ctime><utime>2</utime></element-info>\n"
            + "<problem><question>猫%no</question><answer>cat</answer></problem>\n"
            + "<problem><question>犬%no</question><answer>dog</answer></problem>\n"
            + "<problem><question>鳥%no</question><answer>bird</answer></problem>\n"
            + "<problem><qid>1001</qid><question>りんご（果物）%no</question><answer>apple</answer></problem>\n"
            + "</question-set>\n";

    private static File write(String name, String text) throws Exception {
        File file = new File(AppRunner.context().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static File zip(String name, String entry, String text) throws Exception {
        File file = new File(AppRunner.context().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // A null entry leaves an archive with no entries, which the refused-files test uses.
            if (entry != null) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** 設定 → 問題集のインポート → はい, then the picked file comes back with request 1002. */
    private static void importFile(PssAlphaActivity main, File file) {
        ShadowToast.reset();
        // Request 4 with result 2 is the settings return that asks to import; pressing its
        // dialog's positive button should then start the picker.
        main.onActivityResult(4, 2, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(10);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Hands the file back as the picked document under request 1002, then waits for the toast
        // that ends every import.
        main.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        AppRunner.idle(100);
    }

    @Test
    public void aPlainAndAZippedSetBecomeNewSelectedSets() throws Exception {
        PssAlphaActivity main = AppRunner.launch().get();
        importFile(main, write("words.pssdb7x", SET));
        assertEquals("インポートが完了しました", ShadowToast.getTextOfLatestToast());
        assertEquals(10001, main.getSelectedSectionId());
        assertEquals("追加の単語", main.elementInfoList.get(2).name);
        // All four problems join section 10001, the updated 1001 included.
        assertEquals(4, count(main.db, "SELECT COUNT(*) FROM section WHERE sid=10001"));
        // new qids above 100000; a given qid is updated in place
        assertEquals(3, count(main.db, "SELECT COUNT(*) FROM question WHERE qid BETWEEN 100001 AND 100003"));
        assertEquals(1, count(main.db, "SELECT COUNT(*) FROM question WHERE qid=1001 AND question='りんご（果物）%no'"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // One progress step per problem gives a maximum of 4.
        assertEquals("the progress reports reach the dialog", 4, progress.getMax());

        importFile(main, zip("words.pssdb7z", "words.pssdb7x", SET));
        assertEquals("インポートが完了しました", ShadowToast.getTextOfLatestToast());
        // The second import continues the numbering: sid 10002 and qids 100004 to 100006.
        assertEquals(10002, main.getSelectedSectionId());
        assertEquals(3, count(main.db, "SELECT COUNT(*) FROM question WHERE qid BETWEEN 100004 AND 100006"));

        LearningActivity learning = AppRunner.startSession(main);
        // A session on the new set asks all four of its questions.
        assertEquals(4, learning.qidList.length);
        assertEquals(10002, learning.eid);
    }

    @Test
    public void refusedFilesEndInTheirMessageWithNoRowsAdded() throws Exception {
        PssAlphaActivity main = AppRunner.launch().get();
        // A file rooted in folder instead of question-set is refused with its own message.
        importFile(main, write("folder.pssdb7x", "<?xml version=\"1.0\"?>\n<folder><name>x</name></folder>\n"));
        assertEquals("フォルダをエクスポートしたファイルは未対応です", ShadowToast.getTextOfLatestToast());
        // The last problem tag never closes, so parsing fails; the counts below show that the
        // earlier valid problem left no row either.
        importFile(main, write("broken.pssdb7x", "<question-set><element-info><name>x</name></element-info>\n"
                + "<problem><question>a</question><answer>b</answer></problem>\n<problem <<\n"));
        assertEquals("インポートに失敗しました", ShadowToast.getTextOfLatestToast());
        importFile(main, zip("empty.pssdb7z", null, null));
        assertEquals("empty.pssdb7z から問題集ファイルを抽出できませんでした", ShadowToast.getTextOfLatestToast());
        // The file is never written, so opening it fails.
        importFile(main, new File(AppRunner.context().getCacheDir(), "missing.pssdb7x"));
        assertEquals("ファイルのオープンに失敗しました", ShadowToast.getTextOfLatestToast());
        // The two sets, 30 questions and 30 section rows present after launch are all that remain.
        assertEquals(2, count(main.db, "SELECT COUNT(*) FROM element_info"));
        assertEquals(30, count(main.db, "SELECT COUNT(*) FROM question"));
        assertEquals(30, count(main.db, "SELECT COUNT(*) FROM section"));
        assertTrue(main.elementInfoList.size() == 2);
    }
}
