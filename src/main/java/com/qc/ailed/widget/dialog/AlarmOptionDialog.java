/*
 * Offers edit, delete and cancel choices for an alarm, passes the choice to an AlarmOptionListener
 * and then closes.
 */
package com.qc.ailed.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.qc.ailed.R;

public final class AlarmOptionDialog extends b.a.a.a.a.a_2 implements View.OnClickListener {

    private final Context context;
    private AlarmOptionListener listener;

    public interface AlarmOptionListener {

        void onEdit();

        void onDelete();
    }

    /**
     * The listener may be null or set at any time, because onClick reads it only when a button is
     * clicked.
     */
    public final void setListener(AlarmOptionListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the option layout and routes the clicks of all three buttons to this dialog's
     * onClick.
     */
    @Override
    protected View a() {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.dialog_edit_alarm_option, null);
        view.findViewById(R.id.mTvCancel).setOnClickListener(this);
        view.findViewById(R.id.mTvDel).setOnClickListener(this);
        view.findViewById(R.id.mTvEdit).setOnClickListener(this);
        return view;
    }

    /**
     * Edit and delete call the listener when one is set; cancel and any other id reach the default
     * branch, and every path ends in dismiss.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvDel: {
                if (listener != null) {
                    listener.onDelete();
                }
                break;
            }
            case R.id.mTvEdit: {
                if (listener != null) {
                    listener.onEdit();
                }
                break;
            }
            default:
                break;
        }

        this.dismiss();
    }

    public AlarmOptionDialog(Context context) {
        super(context, true);
        this.context = context;
    }
}
