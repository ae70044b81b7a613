/*
 * A dialog that asks for a deletion reason before deleting a post or a comment through the
 * adapter. The reason code comes from getDeleteType in the base dialog. dialogType picks the
 * target: 1 for the post, 2 for the comment at position.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.widget.Toast;

import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.myview.BaseReasonDialog;

/**
 * 删除评论对话框1，申请删除评论或者动态
 */
final class DeleteReasonDialog extends BaseReasonDialog {
    /**
     * @param dialogType 1表示删除动态，2表示删除评论
     */
    DeleteReasonDialog(MamaQuanAdapter3 adapter, Context context, final int dialogType,
                       final MamaQuanDetail detail, final MamaQuanComment comment,
                       final int index) {
        super(context);
        this.adapter = adapter;
        this.dialogType = dialogType;
        this.detail = detail;
        this.comment = comment;
        this.position = index;
    }

    @Override
    public final void setconfirm() {
        final int type = getDeleteType();
        // 0 means no reason was picked; the dialog stays open and a prompt is shown.
        if (type == 0) {
            Toast.makeText(adapter.context, "请选择删除原因", Toast.LENGTH_SHORT).show();
        } else {
            // Any dialogType other than 1 or 2 deletes nothing, but the dialog is still closed.
            switch (dialogType) {
                case 1:
                    adapter.deleteDetail(detail, type);
                    break;
                case 2:
                    adapter.deleteComment(comment, position, type);
                    break;
            }
            dialog.cancel();
        }
    }

    @Override
    public final void setcancle() {
        dismissDialog();
    }

    @Override
    public final void setdismiss() {
    }

    private final MamaQuanAdapter3 adapter;
    private final int dialogType;
    private final MamaQuanDetail detail;
    private final MamaQuanComment comment;
    private final int position;
}
