/*
 * Acts on the choice made in the element options menu. Item 0 (delete) leads to a dialog, and any
 * other index does nothing. Built-in sets, those with eid below 10000, only get a notice that they
 * cannot be deleted. Any other set gets an OK/Cancel confirmation, where OK removes its rows and
 * then refreshes the PssAlphaActivity.
 */
package app.learn.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.db.ElementInfo;
import app.db.LearningDao;

import jp.quasatro.pssalpha.PssAlphaActivity;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final PssAlphaActivity activity;
    public final ElementInfo element;

    public DeleteConfirmListener(PssAlphaActivity pssAlphaActivity, ElementInfo elementInfo) {
        this.activity = pssAlphaActivity;
        this.element = elementInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The index matches the items array built in ElementOptionsListener: 0 is delete and 1 is
        // cancel, which falls through with no dialog.
        if (which == 0) {
            AlertDialog.Builder builder;
            // ID 10000 未満は標準問題集
            if (this.element.eid < 10000) {
                builder = new AlertDialog.Builder(this.activity);
                builder.setMessage("標準問題集は削除できません");
                builder.setPositiveButton("OK", null);
            } else {
                builder = new AlertDialog.Builder(this.activity);
                builder.setMessage("削除した問題集は元に戻せません。よろしいですか？");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        PssAlphaActivity owner = activity;
                        int eid = element.eid;
                        LearningDao dao = new LearningDao(owner.db);
                        // The section rows whose sid equals the set's eid are removed first, then
                        // its element_info row. These are two separate statements.
                        dao.execSql("DELETE FROM section WHERE sid=?", new Integer[]{Integer.valueOf(eid)});
                        dao.execSql("DELETE FROM element_info WHERE eid=?", new Integer[]{Integer.valueOf(eid)});
                        // The activity's reload steps run in this order, and only after both
                        // DELETE statements have been issued.
                        owner.loadElementInfoList();
                        owner.setupSectionSpinner();
                        owner.restoreLastEid();
                        owner.refreshStats();
                        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                        builder.setMessage("削除しました");
                        builder.setPositiveButton("OK", null);
                        builder.show();
                    }
                });
                builder.setNegativeButton("キャンセル", null);
            }
            builder.show();
        }
    }
}
