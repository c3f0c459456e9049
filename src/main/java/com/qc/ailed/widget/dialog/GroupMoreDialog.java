/*
 * Offers delete-group, rename-group and cancel choices, forwards the pick to a GroupMoreListener
 * and then closes itself.
 */
package com.qc.ailed.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.qc.ailed.R;

public final class GroupMoreDialog extends b.a.a.a.a.a_2 implements View.OnClickListener {

    private final Context context;
    /**
     * Read at click time, so it may be set after the view is built; while it is null, clicks only
     * close the dialog.
     */
    private GroupMoreListener listener;


    public final void setListener(GroupMoreListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the content from dialog_show_more and points the clicks of all three buttons at
     * onClick.
     */
    @Override
    protected View a() {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.dialog_show_more, null);
        view.findViewById(R.id.tvCancel).setOnClickListener(this);
        view.findViewById(R.id.tvDelGroup).setOnClickListener(this);
        view.findViewById(R.id.tvRenameGroup).setOnClickListener(this);
        return view;
    }

    /**
     * Every click dismisses the dialog, including cancel, which has no case of its own and goes
     * through default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDelGroup: {
                if (null != listener) {
                    listener.onDelete();
                }
                break;
            }
            case R.id.tvRenameGroup: {
                if (null != listener) {
                    listener.onRename();
                }
                break;
            }
            default:
                break;
        }

        this.dismiss();
    }

    public GroupMoreDialog(Context context) {
        super(context, true);
        this.context = context;
    }


    public interface GroupMoreListener {

        void onDelete();

        void onRename();
    }
}
