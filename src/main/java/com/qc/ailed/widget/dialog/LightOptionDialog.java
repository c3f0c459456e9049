/*
 * Offers actions on one light and reports the pick through a LightOptionListener: move or add to a
 * group, remove from group, rename, choose type, or cancel. The type passed to the constructor
 * decides, when the view is built, whether the remove-from-group row shows and how the move row is
 * labelled. Every click closes the dialog.
 */
package com.qc.ailed.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qc.ailed.R;

public final class LightOptionDialog extends b.a.a.a.a.a_2 implements View.OnClickListener {

    private final Context context;
    /**
     * Zero selects the add-to-group layout; any other value selects the move-group layout with the
     * remove row shown.
     */
    private final int type;
    private LightOptionListener listener;

    public final void setListener(LightOptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected View a() {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.dialog_show_child_more, null);
        TextView tvMoveLight = (TextView) view.findViewById(R.id.tvMoveLight);

        // For example, type 0 hides llRemoveGroupLayout and labels tvMoveLight with
        // LIST_Add_To_Group, while type 2 shows the row and uses LIST_Move_Group.
        if (this.type == 0) {
            View removeGroupLayout = view.findViewById(R.id.llRemoveGroupLayout);
            removeGroupLayout.setVisibility(View.GONE);
            // Without a context the label text is set to null.
            tvMoveLight.setText(context != null ? context.getString(R.string.LIST_Add_To_Group) : null);
        } else {
            View removeGroupLayout = view.findViewById(R.id.llRemoveGroupLayout);
            removeGroupLayout.setVisibility(View.VISIBLE);
            tvMoveLight.setText(context != null ? context.getString(R.string.LIST_Move_Group) : null);
        }

        // tvRemoveGroup gets a click listener in both cases, whether or not its row is visible.
        view.findViewById(R.id.tvCancel).setOnClickListener(this);
        tvMoveLight.setOnClickListener(this);
        view.findViewById(R.id.tvRenameLight).setOnClickListener(this);
        view.findViewById(R.id.tvSelectLightType).setOnClickListener(this);
        view.findViewById(R.id.tvRemoveGroup).setOnClickListener(this);
        return view;
    }

    /**
     * Each of the four action ids calls one listener method when a listener is set; cancel falls
     * to default, and the dialog is dismissed afterwards in every case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvMoveLight: {
                if (null != listener) {
                    listener.onMove();
                }
                break;
            }
            case R.id.tvRemoveGroup: {
                if (null != listener) {
                    listener.onRemove();
                }
                break;
            }
            case R.id.tvRenameLight: {
                if (null != listener) {
                    listener.onRename();
                }
                break;
            }
            case R.id.tvSelectLightType: {
                if (null != listener) {
                    listener.onSelectType();
                }
                break;
            }
            default:
                break;
        }

        this.dismiss();
    }

    public LightOptionDialog(Context context, int type) {
        super(context, true);
        this.context = context;
        this.type = type;
    }


    public interface LightOptionListener {

        void onMove();

        void onRemove();

        void onRename();

        void onSelectType();
    }

}
