/*
 * Lists the saved groups, except the one at the given index, so a device can be moved to another
 * group. Tapping a row reports that group's title to an OnGroupSelectListener. When the view is
 * built, the dialog reads group data from PreferenceStore, hands the trimmed list to GroupAdapter
 * and attaches the adapter to the recycler view. The listener is copied into the adapter at that
 * moment, so setListener must be called before the view is built. Cancel only closes the dialog,
 * and picking a row does not close it here.
 */
package com.qc.ailed.widget.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qc.ailed.R;
import com.qc.ailed.model.GroupData;
import com.qc.ailed.model.Option;
import com.qc.ailed.util.PreferenceStore;

import java.util.List;

public final class MoveDeviceDialog extends b.a.a.a.a.a_2 {

    private final Context context;
    /**
     * This is the index, within the stored group items, of the group to leave out. It must be a
     * valid index of that list, or remove throws IndexOutOfBoundsException.
     */
    private final int groupIndex;
    private GroupAdapter adapter;
    private RecyclerView recyclerView;
    private OnGroupSelectListener listener;

    public MoveDeviceDialog(Context context, int groupIndex) {
        super(context, true);
        this.context = context;
        this.groupIndex = groupIndex;
    }

    public final void setListener(OnGroupSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected View a() {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.dialog_move_device, null);
        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                MoveDeviceDialog.this.dismiss();
            }
        });
        this.recyclerView = (RecyclerView) view.findViewById(R.id.groupRecyclerView);
        // The adapter takes whatever listener is set at this point; a later setListener call does
        // not reach it.
        this.adapter = new GroupAdapter(this.context, this.listener);
        GroupData groupData = PreferenceStore.INSTANCE.getGroupData(this.context);
        // When there is no group data, the recycler view is left without a layout manager or
        // adapter, so it shows nothing.
        if (groupData != null && groupData.getItems() != null) {
            // For items [A, B, C] and groupIndex 1, the rows become A and C; remove acts on the
            // very list that getItems returned.
            List<Option> groupList = groupData.getItems();
            // the entry at groupIndex is left out of the choices
            groupList.remove(this.groupIndex);
            if (adapter != null) {
                adapter.setGroups(groupList);
            }

            LinearLayoutManager manager = new LinearLayoutManager(this.context);
            if (recyclerView != null) {
                recyclerView.setLayoutManager(manager);
                recyclerView.setAdapter(this.adapter);
            }
        }

        return view;
    }

    public interface OnGroupSelectListener {

        void onSelected(String title);
    }

    public static final class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
        private List<Option> groups;
        private final Context context;
        private final OnGroupSelectListener listener;

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.item_group_move, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, final int position) {
            TextView nameView = holder.getNameView();
            if (nameView != null) {
                // Rows show each option's subtitle, while a selection reports its title.
                nameView.setText(groups.get(position).getSubtitle());
            }

            View divider = holder.getDivider();
            if (divider != null) {
                // Only the last row drops its bottom line.
                divider.setVisibility(position == groups.size() - 1 ? View.GONE : View.VISIBLE);
            }

            // position is the value captured at bind time, and the listener is read through
            // getListener on each click.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View it) {
                    OnGroupSelectListener listener = getListener();
                    if (listener != null) {
                        listener.onSelected(groups.get(position).getTitle());
                    }

                }
            });
        }

        public final void setGroups(List<Option> list) {
            this.groups = list;
        }

        public final OnGroupSelectListener getListener() {
            return this.listener;
        }

        public GroupAdapter(Context context, OnGroupSelectListener listener) {
            super();
            this.context = context;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // setGroups must run before the adapter is attached, because this reads groups
            // directly.
            return groups.size();
        }

        public final class GroupViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private View divider;

            public final TextView getNameView() {
                return this.nameView;
            }

            public final View getDivider() {
                return this.divider;
            }

            public GroupViewHolder(View itemView) {
                super(itemView);

                this.nameView = (TextView) itemView.findViewById(R.id.tvGroupName);
                this.divider = itemView.findViewById(R.id.vBottomLine);
            }
        }
    }
}
