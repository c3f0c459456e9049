/*
 * Lists the custom lighting modes saved under "modeListData" in PreferenceStore. From this list
 * the user can open CustomModeActivity to add or edit a mode, delete a mode, or send one through
 * the hosting ColorMainActivity. initViews loads the stored list once and wires ModeItemAdapter's
 * row buttons to a listener that acts on the row's position. onResume reloads the stored list, so
 * changes saved elsewhere appear on return. Each ScheduleData's endMinute selects both its effect
 * label and the play-style code that is sent. Its startMinute is shown as the speed and converted
 * into the speed byte. GridColorAdapter draws each mode's segment colours as swatches.
 */
package com.qc.ailed.widget.fragment

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.model.Resolution
import com.qc.ailed.model.ScheduleData
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.util.PreferenceStore
import com.qc.ailed.widget.MyGridView
import com.qc.ailed.widget.activity.ColorMainActivity
import com.qc.ailed.widget.activity.CustomModeActivity
import java.io.Serializable

class ModeListFragment : Fragment() {

    /**
     * The adapter keeps this exact list. After initViews it is only changed in place by clear,
     * addAll and removeAt, which keeps the adapter in sync.
     */
    private var modes: MutableList<ScheduleData> = ArrayList()

    private var listView: ListView? = null
    private var adapter: ModeItemAdapter? = null
    private var emptyView: TextView? = null


    private fun initViews(view: View) {
        listView = view.findViewById(R.id.fragment_custom_modelist_lstView)
        emptyView = view.findViewById(R.id.fragment_custom_modelist_tvempty)

        val addButton = view.findViewById<Button>(R.id.fragment_custom_modelist_btnAdd)
        addButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, CustomModeActivity::class.java)
                startActivity(intent)
            }
        })

        modes = ArrayList()
        val modeServer = PreferenceStore.INSTANCE.getItems(
            activity,
            "modeListData"
        )
        // A null or empty stored list leaves modes empty. The empty view's visibility is not set
        // here.
        if (modeServer != null && modeServer.size > 0) {
            modes.addAll(modeServer)
        }

        adapter = ModeItemAdapter(activity, 0, modes)
        adapter?.setListener(object : ModeItemAdapter.ItemActionListener {

            override fun onDelete(position: Int) {
                // The row is removed first, then the whole remaining list is written back under
                // "modeListData". With the last row gone the empty view shows again.
                modes.removeAt(position)
                if (modes.isEmpty()) {
                    emptyView?.visibility = View.VISIBLE
                }
                adapter?.notifyDataSetChanged()
                PreferenceStore.INSTANCE.putItems(
                    activity,
                    "modeListData",
                    modes
                )
            }

            // Passes the row index and the ScheduleData itself. The cast to Serializable throws if
            // ScheduleData does not implement it.
            override fun onEdit(position: Int) {
                val intent = Intent(activity, CustomModeActivity::class.java)
                val modeEntity = modes[position]
                intent.putExtra("pos", position)
                intent.putExtra("modeEntity", modeEntity as Serializable)
                startActivity(intent)
            }

            override fun onSend(position: Int) {
                val modeEntity = modes[position]
                // endMinute values 0, 1 and 2 each select a play-style code. Any other value sends
                // nothing.
                when (modeEntity.endMinute) {
                    0 -> buildAndSendColor(
                        modeEntity,
                        "3A"
                    )
                    1 -> buildAndSendColor(
                        modeEntity,
                        "3B"
                    )
                    2 -> buildAndSendColor(
                        modeEntity,
                        "3C"
                    )
                }
            }
        })
        listView?.adapter = adapter
    }


    /**
     * Builds one upper-cased hex command in this order: the header, three bytes per segment, a
     * speed byte, the play style and a fixed trailer. modeEntity and its segments must be
     * non-null, or the !! throws.
     */
    private fun buildAndSendColor(modeEntity: ScheduleData?, playStyle: String) {


        val buffer = StringBuffer()
        buffer.append("99") //包头
        for (color in modeEntity!!.segments!!) {
            // height packs RGB into its low 24 bits. For example, 0x12AB34 gives R=0x12, G=0xAB
            // and B=0x34. A zero height appends the fixed "010203" instead.
            if (color.height != 0) {
                val R = (color.height and 0xff0000) shr 16
                val G = (color.height and 0x00ff00) shr 8
                val B = color.height and 0x0000ff
                buffer.append(CommonUtils.formatHexByte(R))//red
                    .append(CommonUtils.formatHexByte(G))
                    .append(CommonUtils.formatHexByte(B))
            } else {
                buffer.append("010203")
            }
        }


        // For example, startMinute 40 gives RealProgress 60, which scales to 31*60/100=18. That is
        // non-zero, so 60 is sent.
        val RealProgress = 100 - modeEntity.startMinute!!
        var Progress = if (RealProgress == 0) 1 else RealProgress


        // The result is 0 when Progress is 1 to 3. So startMinute values of 97 to 100 all send 1.
        Progress = 31 * Progress / 100
        // the scaled value only decides whether 1 is sent instead of the raw value
        Progress = if (Progress == 0) 1 else RealProgress

        buffer.append(CommonUtils.formatHexByte(Progress))//速率


        buffer.append(playStyle)//闪烁效果
            .append("ff66")


        // The cast throws unless the fragment is hosted by ColorMainActivity.
        val colorMainActivity = activity as ColorMainActivity
        colorMainActivity.sendCommandToAll(buffer.toString().uppercase())


    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_custom_mode, null)
        initViews(view)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Refreshes only when the stored list is non-empty. Otherwise modes and the empty view are
     * left as they were.
     */
    override fun onResume() {
        super.onResume()
        val modeServer = PreferenceStore.INSTANCE.getItems(
            activity,
            "modeListData"
        )
        if (modeServer != null && modeServer.size > 0) {
            emptyView?.visibility = View.GONE
            modes.clear()
            modes.addAll(modeServer)
            adapter?.notifyDataSetChanged()
        }
    }


    private class ViewHolder {
        var gridView: MyGridView? = null
        var nameView: TextView? = null
        var typeView: TextView? = null
        var speedView: TextView? = null
        var deleteButton: Button? = null
        var editButton: Button? = null
        var sendButton: Button? = null
    }

    /**
     * items is the same list as modes. getView indexes it directly, so it must stay in step with
     * the count ArrayAdapter reports.
     */
    private class ModeItemAdapter(context: Context?, resource: Int, private val items: List<ScheduleData>) :
        ArrayAdapter<ScheduleData>(context, resource, items) {
        private var listener: ItemActionListener? = null


        private fun bindColorGrid(context: Context, gridView: MyGridView?, colors: List<Resolution>?) {
            val gridColorAdapter = GridColorAdapter(context, colors)
            gridView?.adapter = gridColorAdapter
        }

        fun setListener(listener: ItemActionListener) {
            this.listener = listener
        }


        /**
         * Reuses the row's ViewHolder through the view tag. All three click listeners are set
         * again on each bind, so a recycled row reports its current position rather than the
         * position it had before.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val viewHolder: ViewHolder?
            if (convertView == null) {
                viewHolder = ViewHolder()
                convertView = LayoutInflater.from(context).inflate(R.layout.item_custom_modelist, null)!!
                viewHolder.gridView = convertView.findViewById<View>(R.id.myGridView) as MyGridView?
                viewHolder.nameView = convertView.findViewById<View>(R.id.uc_cell_custom_modelist_tvModeName) as TextView?
                viewHolder.typeView = convertView.findViewById<View>(R.id.uc_cell_custom_modelist_tvModeType) as TextView?
                viewHolder.speedView = convertView.findViewById<View>(R.id.uc_cell_custom_modelist_tvSpeed) as TextView?
                viewHolder.deleteButton =
                    convertView.findViewById<View>(R.id.uc_cell_custom_modelist_btnDelete) as Button?
                viewHolder.editButton =
                    convertView.findViewById<View>(R.id.uc_cell_custom_modelist_btnEdit) as Button?
                viewHolder.sendButton =
                    convertView.findViewById<View>(R.id.uc_cell_custom_modelist_btnSend) as Button?
                convertView.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder?
            }

            viewHolder?.deleteButton?.setOnClickListener { listener?.onDelete(position) }

            viewHolder?.editButton?.setOnClickListener { listener?.onEdit(position) }

            viewHolder?.sendButton?.setOnClickListener { listener?.onSend(position) }

            val entity = items[position]
            bindColorGrid(context, viewHolder?.gridView, entity.segments)

            viewHolder?.nameView?.text = entity.label

            // Any endMinute other than 0 or 1 shows the third label.
            if (entity.endMinute == 0) {
                viewHolder?.typeView?.text = "渐变"
            } else if (entity.endMinute == 1) {
                viewHolder?.typeView?.text = "跳变"
            } else {
                viewHolder?.typeView?.text = "频闪"
            }
            viewHolder?.speedView?.text = entity.startMinute.toString()

            return convertView
        }

        interface ItemActionListener {
            fun onDelete(position: Int)

            fun onEdit(position: Int)

            fun onSend(position: Int)
        }
    }


    /**
     * Copies colorArray into its own list when constructed, so later changes to the source list
     * are not shown. A null or empty source gives zero swatches.
     */
    class GridColorAdapter(private val context: Context?, colorArray: List<Resolution>?) : BaseAdapter() {
        private val colors: MutableList<Resolution> = ArrayList()

        init {
            if (colorArray != null && colorArray.size > 0) {
                colors.addAll(colorArray)
            }
        }

        override fun getCount(): Int {
            return colors.size
        }

        /**
         * Returns the position itself, not the Resolution at that position.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v: View

            // 对ViewHolder的声明
            val viewHolder: ColorCellHolder

            if (convertView == null) {
                viewHolder = ColorCellHolder()

                // 获取view对象
                v = LayoutInflater.from(context).inflate(R.layout.cell_custom_gridview, null)
                viewHolder.swatchView = v.findViewById(R.id.view16Color)
                v.tag = viewHolder
            } else {
                v = convertView
                viewHolder = convertView.tag as ColorCellHolder
            }

            // 绑定数据
            val entity = colors[position]
            // height is passed as the colour int, so the swatch colour comes straight from the
            // packed value.
            viewHolder.swatchView?.setBackgroundColor(entity.height)


            return v
        }

        /**
         * 存放列表项控件句柄
         */
        inner class ColorCellHolder {

            var swatchView: View? = null

        }
    }
}
