/*
 * Shows the saved light groups and their devices in an expandable list, and turns taps and long
 * presses into calls on the hosting ColorMainActivity, which every cast here assumes is the host.
 * The adapter holds the shared state: a list of group options and a list of device lists that are
 * kept at matching indexes. Edits change both lists in place, then saveAndRefresh writes copies
 * through PreferenceStore and redraws. A separate address-to-group-index map stored as "localData"
 * is kept in step on delete, move and remove. loadDeviceData replaces the adapter lists on a
 * worker thread and posts DEVICE_LIST_UPDATE to MessageHandler so the redraw happens on the
 * handler's thread.
 */
package com.qc.ailed.widget.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.adapter.DeviceGroupAdapter
import com.qc.ailed.model.BleDevice
import com.qc.ailed.model.GroupData
import com.qc.ailed.model.Option
import com.qc.ailed.util.AppCache
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.util.PreferenceStore
import com.qc.ailed.widget.activity.ColorMainActivity
import com.qc.ailed.widget.activity.HelpActivity
import com.qc.ailed.widget.dialog.ContentDialog
import com.qc.ailed.widget.dialog.GroupMoreDialog
import com.qc.ailed.widget.dialog.LightOptionDialog
import com.qc.ailed.widget.dialog.MoveDeviceDialog

/**
 * 首页左侧内容
 *
 */
class HomeLeftFragment : Fragment() {
    // region 本地变量
    private var expandableList: ExpandableListView? = null
    /**
     * Created in initViews. Until then every adapter?. call here does nothing, so a loadDeviceData
     * run before initViews leaves the list unfilled.
     */
    private var adapter: DeviceGroupAdapter? = null
    /**
     * Built together with the fragment, so it is bound to that thread's looper. Worker threads
     * post DEVICE_LIST_UPDATE through it instead of touching views themselves.
     */
    private val handler: MessageHandler = MessageHandler()
    private var cache: HashMap<String, String>? = null
    // endregion

    // region 生命周期函数

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Views are wired here because initViews reads the fragment's view, which exists only
        // after onCreateView has returned.
        initViews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_home_left, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the cache map each time the view is torn down.
        clearCache()
    }
    // endregion

    /**
     * 删除分组对应的全部设备，并把删除地址设置到默认分组
     */
    private fun removeGroup(group: Int) {
        // Callers never pass 0. The long-press menu skips flat position 0, which is the default
        // group's header. The lists read here are the adapter's live ones, so edits show directly.
        val deviceList = adapter?.getChildren()
        // May be null, but the loop below forces it with !!, so a group that has devices needs the
        // stored map to exist.
        val localData = PreferenceStore.INSTANCE.getIntMap(activity, "localData")
        if (deviceList != null) {
            val devices = deviceList[group]// 当前分组
            if (!devices.isNullOrEmpty()) {
                // 遍历副本，因为循环中会从当前分组删除设备
                val snapshot = devices.toList()
                // Every device of the removed group is reset to group 0 in localData and moved
                // into the default group's list. The map is saved once, below.
                for (i in snapshot.indices) {
                    localData!![snapshot[i].address] = 0// 当前设备是没有被选中的
                    adapter?.getChildren()!![0].add(snapshot[i])
                    adapter?.getChildren()!![group].remove(snapshot[i])
                }
            }
        }
        // Example: removing group 2 out of groups 0 to 4 turns stored values 3 and 4 into 2 and 3.
        // Values 0, 1 and 2 stay, and the removed group's devices were already set to 0 above.
        if (localData != null) {
            // The lights of the later groups move down by one position with their group.
            localData.entries.filter { it.value > group }.forEach { it.setValue(it.value - 1) }
            PreferenceStore.INSTANCE.putStringIntMap(activity, "localData", localData)
        }
        // The option and its device list are removed at the same index so the two lists stay
        // parallel. The default list already holds the moved devices.
        adapter?.getGroups()?.removeAt(group)
        adapter?.getChildren()?.removeAt(group)
        // Saves after the adapter lists have changed, so the stored data no longer has the group.
        saveAndRefresh()
    }

    private fun initViews() {
        // Each lookup below is null-safe, so without a view the listeners are simply not set.
        val rootView = view
        // 蓝牙设备组
        expandableList = rootView?.findViewById(R.id.list)
        val ivHelper = rootView?.findViewById<ImageView>(R.id.ivHelper)
        ivHelper?.setOnClickListener {
            startActivity(Intent(activity, HelpActivity::class.java))
        }
        // 设备分组添加监听器
        val addMenu = rootView?.findViewById<Button>(R.id.tvAddMenu)
        addMenu?.setOnClickListener {
            // Passes -1 because a new group has no index yet. showGroupDialog reads the index only
            // for "edit".
            showGroupDialog("add", -1)
        }
        val refreshButton = rootView?.findViewById<ImageButton>(R.id.ibRefresh)
        refreshButton?.setOnClickListener {
            Log.i("666", "this is scanLeDevice again")
            // Empties each group's device list in memory and keeps the group headers. The stored
            // group data is not rewritten here.
            adapter?.getChildren()?.forEach { it.clear() }
            adapter?.notifyDataSetChanged()
            (activity as ColorMainActivity).disconnectAllDevices()
        }
        // A group header's power switch asks toggleLights to begin with index 0 of that group's
        // unconnected devices.
        adapter = DeviceGroupAdapter(activity, object : DeviceGroupAdapter.OnGroupPowerListener {
            override fun onGroupPowerChanged(on: Boolean, group: Int) {
                toggleLights(group, on, 0)
            }
        })
        expandableList?.setAdapter(adapter)
        // 展开分组
        expandGroups()
        // Tapping group 0 passes null to onDeviceSelected, and any other header goes through
        // connectGroup.
        expandableList?.setOnGroupClickListener { _, _, groupPosition, _ ->
            if (groupPosition == 0) {
                (activity as ColorMainActivity).onDeviceSelected(null)
            } else {
                connectGroup(groupPosition)
            }
            // Returning true consumes the click, so tapping a header does not expand or collapse
            // it.
            true
        }
        expandableList?.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            AppCache.ScanManager.getInstance().getBleCache()?.getTargetAddresses()?.clear()
            // Looks up the tapped device by the same group and child indexes that the adapter
            // uses.
            val device = adapter?.getChildren()!![groupPosition][childPosition]
            // A device counts as named when a string is stored under its address via putString.
            // Only a named device that is also connected opens directly. Any other device goes
            // through connectDevice.
            val isNamed = !TextUtils.isEmpty(PreferenceStore.INSTANCE.getString(activity, device.address))// 当前设备是否有名字
            if (isNamed) {
                // The name cache is keyed by address, and a non-empty entry is what counts as
                // connected here. The cache must exist, because it is forced with !!.
                val connectedDevices = AppCache.ScanManager.getInstance().getBleCache()?.getNameCache()
                val connectedName = connectedDevices!![device.address]
                if (!TextUtils.isEmpty(connectedName)) {
                    (activity as ColorMainActivity).onDeviceSelected(device)
                    return@setOnChildClickListener true
                }
            }
            val params = HashMap<String, String>()
            params["mac"] = "8A:FF:0A:0D:00:05"
            (activity as ColorMainActivity).connectDevice(device)
            // true tells the list that the child click was handled.
            true
        }
        // 长按列表，删除与修改
        expandableList?.setOnItemLongClickListener(itemLongClickListener)
    }

    /**
     * Expands only groups that hold at least one device and never collapses any. It reads one
     * device list per group, so it relies on the lists being parallel.
     */
    private fun expandGroups() {
        if (adapter == null) return
        if (adapter?.groupCount!! > 0) {
            for (i in 0 until adapter?.groupCount!!) {
                // Example: after the not-loaded branch of loadDeviceData there is one group but no
                // device lists, so this check skips the index read and nothing expands.
                if (!adapter?.getChildren().isNullOrEmpty()) {
                    if (!adapter?.getChildren()!![i].isNullOrEmpty()) {
                        expandableList?.expandGroup(i)
                    }
                }
            }
        }
    }

    private fun saveAndRefresh() {
        val lightsList = GroupData()
        // The save gets copies of the lists, because it runs off the main thread while the main
        // thread goes on changing them; the list refresh below happens before the write finishes.
        lightsList.setItems(adapter?.getGroups()?.toList())
        lightsList.setGroups(adapter?.getChildren()?.map { it.toList() })
        Thread(Runnable {
            PreferenceStore.INSTANCE.saveGroupData(activity, lightsList)
        }).start()
        // The redraw and re-expansion run right away on the calling thread.
        adapter?.notifyDataSetChanged()
        // Expands groups that have just gained devices, such as the target group after a move.
        expandGroups()
    }

    /**
     * 加载本地的共享配置文件，其中包含了所有设备的详情，分组详情等
     */
    fun loadDeviceData() {
        // The whole body runs on a worker thread. It replaces the adapter's lists there and leaves
        // the redraw to the handler.
        Thread(Runnable {
            // isListLoaded decides between reading the stored data and building an unsaved
            // default.
            val mainActivity = activity as ColorMainActivity
            if (mainActivity.isListLoaded) {
                // 有本地数据就加载，没有就创建一份
                var lightsList = PreferenceStore.INSTANCE.getGroupData(activity)
                // First run: create the default group with an empty device list and save it, so
                // later reads find a file.
                if (lightsList == null) {// 没有，就新建
                    lightsList = GroupData()
                    // The id "100" and this fixed title make up the default group, which starts
                    // selected.
                    val group = Option("100", "我的设备")
                    group.setSelected(true)
                    val groupsList = ArrayList<Option>()
                    groupsList.add(group)
                    lightsList.setItems(groupsList)
                    // One empty device list matches the one default group, which keeps the two
                    // lists parallel.
                    lightsList.setGroups(arrayListOf<MutableList<BleDevice>>(ArrayList()))
                    // 把文件保存到本地
                    PreferenceStore.INSTANCE.saveGroupData(activity, lightsList)
                }
                // A stored file with no groups gets the default group back. Its device lists are
                // kept as they were read.
                if (lightsList.getItems().isEmpty()) {
                    val group = Option("100", "我的设备")
                    group.setSelected(true)
                    val groupsList = ArrayList<Option>()
                    groupsList.add(group)
                    lightsList.getItems().clear()
                    lightsList.setItems(groupsList)
                }
                adapter?.setGroups(lightsList.getItems())
                adapter?.setChildren(lightsList.groups)
                handler.sendEmptyMessage(DEVICE_LIST_UPDATE)
            } else {
                // Nothing is read or saved in this branch. The adapter gets one default group and
                // no device lists at all, which expandGroups handles by skipping.
                val lightsList = GroupData()
                val group = Option("100", "我的设备")
                group.setSelected(true)
                val groupsList = ArrayList<Option>()
                groupsList.add(group)
                lightsList.setItems(groupsList)
                lightsList.setGroups(ArrayList<MutableList<BleDevice>>())
                adapter?.setGroups(lightsList.getItems())
                adapter?.setChildren(lightsList.groups)
                handler.sendEmptyMessage(DEVICE_LIST_UPDATE)
            }
        }).start()
    }

    // region 长按分组和设备菜单的方法

    private fun showRenameDeviceDialog(group: Int, child: Int) {
        // Reuses the group dialog layout with device wording.
        val inflater = LayoutInflater.from(activity)
        val contentView: View = inflater.inflate(R.layout.dialog_modify_group, null)
        val titleView: TextView = contentView.findViewById(R.id.tvGroupName)
        titleView.setText("设备重命名")
        val contentInputView: EditText = contentView.findViewById(R.id.etGroup)
        contentInputView.setHint("请输入设备名称")
        val childrenData = adapter?.getChildren()
        // Pre-fills the input with the in-memory name when there is one.
        val deviceName = childrenData!![group][child].name
        if (!TextUtils.isEmpty(deviceName)) {
            contentInputView.setText(deviceName)
        }
        val contentDialog = ContentDialog(activity, contentView)
        val cancelButton: View = contentView.findViewById(R.id.mTvCancel)
        val okButton: View = contentView.findViewById(R.id.mTvOK)
        cancelButton.setOnClickListener(DeviceDialogCancelListener(contentDialog))
        okButton.setOnClickListener {
            val groupName = contentInputView.text.toString()
            // Empty input shows a toast and leaves the dialog open.
            if (TextUtils.isEmpty(groupName)) {
                CommonUtils.showToast(activity, "请输入设备名称")
            } else {
                val device = adapter?.getChildren()!![group][child]
                device.name = groupName
                // The name is stored under the device address. That stored string is what marks a
                // device as named elsewhere in this class: a named device opens directly on tap
                // and gets the long-press menu.
                PreferenceStore.INSTANCE.putString(activity, device.address, groupName)
                saveAndRefresh()
                contentDialog.dismiss()
            }
        }
        contentDialog.show()
    }

    /**
     * type is "add" or "edit". group is read only for "edit".
     */
    private fun showGroupDialog(type: String, group: Int) {
        val inflater = LayoutInflater.from(activity)
        val contentView = inflater.inflate(R.layout.dialog_modify_group, null)
        val titleView: TextView = contentView.findViewById(R.id.tvGroupName)
        titleView.setText(if (type == "add") "新增分组" else "重命名分组")
        val contentInputView: EditText = contentView.findViewById(R.id.etGroup)
        if (type == "edit") {
            val groupData = adapter?.getGroups()?.get(group)!!
            val groupName = groupData.subtitle
            if (!TextUtils.isEmpty(groupName)) {
                contentInputView.setText(groupName)
            }
        }
        val contentDialog = ContentDialog(activity, contentView)
        val cancelButton: View = contentView.findViewById(R.id.mTvCancel)// dialog需要取消，所以需要知道那个dialog
        val okButton: View = contentView.findViewById(R.id.mTvOK)
        cancelButton.setOnClickListener(GroupDialogCancelListener(contentDialog))
        okButton.setOnClickListener {
            val groupName = contentInputView.getText().toString()
            if (TextUtils.isEmpty(groupName)) {
                CommonUtils.showToast(activity, "请输入分组名称")
            } else {
                // Both branches run only when stored data exists. Without it nothing changes, but
                // the dialog still closes.
                val lightsList = PreferenceStore.INSTANCE.getGroupData(activity)
                if (lightsList != null && lightsList.getItems() != null) {
                    // 判断是添加分组还是修改分组
                    if (type == "add") {
                        val groupsList = lightsList.getItems()
                        // Gives a Double from 1000 up to, but not including, 10000. Example: a
                        // random value of 0.5 gives 5.5 * 1000 = 5500.0, so the id string is
                        // "5500.0". Ids are not checked for repeats.
                        val id = (Math.random() * 9 + 1) * 1000
                        val groupItem = Option(id.toString(), groupName)
                        groupsList.add(groupItem)
                        lightsList.setItems(groupsList)// 到此，分组里面有了新分组，设备列表却没有对应分组
                        val childList = ArrayList<BleDevice>()
                        // A new empty device list keeps groups and their lists at matching
                        // indexes.
                        lightsList.groups.add(childList)
                        PreferenceStore.INSTANCE.saveGroupData(activity, lightsList)// 保存文件
                        // The adapter takes the lists that were just read from storage and saved,
                        // in place of its in-memory ones.
                        adapter?.setGroups(lightsList.getItems())
                        adapter?.setChildren(lightsList.groups)
                    } else {
                        // A rename edits the adapter's option in place and saves the adapter's own
                        // lists, not copies, on the calling thread.
                        val editedGroup = adapter?.getGroups()?.get(group)!!
                        editedGroup.subtitle = groupName
                        // 重命名之后保存到本地
                        val newLightsList = GroupData()
                        newLightsList.setItems(adapter?.getGroups())
                        newLightsList.setGroups(adapter?.getChildren())
                        PreferenceStore.INSTANCE.saveGroupData(activity, newLightsList)// 保存文件
                    }
                    adapter?.notifyDataSetChanged()
                }
                contentDialog.dismiss()
            }
        }
        contentDialog.show()
    }

    /**
     * position is the flat row index. Row 0 is the default group's header and gets no menu. Every
     * case returns true, so the long press is always consumed.
     */
    private val itemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
        if (position != 0) {// 默认的分组不可以长按
            val expPosition = expandableList?.getExpandableListPosition(position)
            // Unpacks the flat row into a group index and a child index.
            val groupIndex = ExpandableListView.getPackedPositionGroup(expPosition!!)// 获取分组索引
            val childIndex = ExpandableListView.getPackedPositionChild(expPosition)// 获取子项索引
            // A child index of -1 means the row is a group header.
            if (childIndex == -1) {
                // 分组菜单
                val dialog = GroupMoreDialog(activity)
                dialog.setListener(object : GroupMoreDialog.GroupMoreListener {
                    override fun onDelete() {
                        removeGroup(groupIndex)
                        dialog.dismiss()
                    }

                    override fun onRename() {
                        showGroupDialog("edit", groupIndex)
                        dialog.dismiss()
                    }
                })
                dialog.show()
            } else {
                // 灯光菜单
                val group = adapter?.getChildren()
                val device = group!![groupIndex][childIndex]
                // Only devices with a stored name get the menu.
                if (device != null && !TextUtils.isEmpty(PreferenceStore.INSTANCE.getString(activity, device.address))) {// 有名字才弹出菜单
                    val dialog = LightOptionDialog(activity, groupIndex)
                    dialog.setListener(object : LightOptionDialog.LightOptionListener {
                        override fun onSelectType() {
                            (activity as ColorMainActivity).sendCommandToAll("E20177")
                        }

                        override fun onRename() {
                            showRenameDeviceDialog(groupIndex, childIndex)
                        }

                        override fun onMove() {
                            // 移动
                            val moveDialog = MoveDeviceDialog(activity, groupIndex)
                            moveDialog.setListener(object : MoveDeviceDialog.OnGroupSelectListener {
                                override fun onSelected(lightGroupName: String) {
                                    // Matches the chosen name against option titles and gets -1
                                    // when none matches.
                                    val moveIndex = findGroupIndex(lightGroupName)// 获取补移动设备的新索引
                                    val groups = adapter?.getGroups()
                                    for (index in groups!!.indices) {
                                        // Marks only the target group as selected.
                                        groups[index].setSelected(index == moveIndex)
                                    }
                                    val movedDevice = adapter?.getChildren()!![groupIndex][childIndex]// 获取缓存的对象（为了移动和高亮显示）
                                    // When the target index is past the last device list, a new
                                    // list holding the device is appended. Otherwise the device
                                    // joins the existing list. Example: with 3 lists and moveIndex
                                    // 3, 3 + 1 > 3 is true, so a fourth list is added.
                                    if (adapter?.getChildren()!!.size < moveIndex + 1) {
                                        ArrayList<BleDevice>()
                                        val childList = ArrayList<BleDevice>()
                                        val localData = PreferenceStore.INSTANCE.getIntMap(activity, "localData")
                                        localData!![movedDevice.address] = moveIndex
                                        PreferenceStore.INSTANCE.putStringIntMap(activity, "localData", localData)
                                        childList.add(movedDevice)
                                        adapter?.getChildren()!!.add(childList)// 增加一个新的分组
                                    } else {
                                        // This map update runs on its own thread and can finish
                                        // after the save and redraw below.
                                        Thread(Runnable {
                                            val localData1 = PreferenceStore.INSTANCE.getIntMap(activity, "localData")
                                            localData1!![movedDevice.address] = moveIndex// 把设备标记为新的分组
                                            PreferenceStore.INSTANCE.putStringIntMap(activity, "localData", localData1)
                                        }).start()
                                        // The device is added before it is removed, because it is
                                        // still read from its old position.
                                        adapter?.getChildren()!![moveIndex].add(adapter?.getChildren()!![groupIndex][childIndex])// 添加到视窗中的设备列表中
                                    }
                                    // Removes the device by its old child index once it sits in
                                    // its target list.
                                    adapter?.getChildren()!![groupIndex].removeAt(childIndex)// 删除该设备的缓存信息
                                    saveAndRefresh()
                                    moveDialog.dismiss()
                                }
                            })
                            moveDialog.show()
                        }

                        override fun onRemove() {
                            Thread(Runnable {
                                val localData = PreferenceStore.INSTANCE.getIntMap(activity, "localData")
                                // Sets the stored group to 0, matching the move into the default
                                // list below.
                                localData!![device.address] = 0// 把设备标记为默认的分组
                                PreferenceStore.INSTANCE.putStringIntMap(activity, "localData", localData)
                            }).start()
                            // Add first, then remove by the old index, so the child index still
                            // points at this device.
                            adapter?.getChildren()!![0].add(adapter?.getChildren()!![groupIndex][childIndex])
                            adapter?.getChildren()!![groupIndex].removeAt(childIndex)
                            saveAndRefresh()
                            dialog.dismiss()
                        }
                    })
                    dialog.show()
                }
            }
        }
        true
    }
    // endregion

    private fun findGroupIndex(groupName: String): Int {
        // Returns the index of the first option whose title equals the name, or -1 when none does.
        val groups = adapter?.getGroups()!!
        for (i in groups.indices) {
            if (groupName == groups[i].title) return i
        }
        return -1
    }

    /**
     * 处理分组列表的切换请求，如果分组背后的设备没有连接，则先连接设备
     * 连接完成后再控制灯光
     */
    fun connectGroup(group: Int) {
        // Reads the group's live device list. An index outside the list throws.
        val devices = adapter?.getChildren()!![group]// 获取到当前组
        AppCache.ScanManager.getInstance().getBleCache()?.getTargetAddresses()!!.clear()
        // 查找当前分组的终端设备是否已连接
        val disconnectDevices = devices.filter {
            // A device counts as disconnected when the name cache has no non-empty entry for its
            // address.
            val connectedDevices = AppCache.ScanManager.getInstance().getBleCache()?.getNameCache()
            val status = connectedDevices!![it.address]// 从缓存中查找连接状态，如果未连接，则连接设备
            TextUtils.isEmpty(status)
        }
        // When every device is connected, or the group is empty, the activity is shown the group's
        // subtitle and devices.
        if (disconnectDevices.isNullOrEmpty()) {
            // 已全部连接
            val title = adapter?.getGroups()!![group].subtitle
            (activity as ColorMainActivity).showDeviceList(title, devices)
            return
        }
        // Only the first unconnected device is passed on, together with the group index.
        val disconnectDevice = disconnectDevices[0]// 取第一个未连接的终端
        (activity as ColorMainActivity).connectDeviceAuto(disconnectDevice, group)
    }

    /**
     * 切换灯光
     *
     * @param lightIndex 某一组设备中，数组下标
     */
    fun toggleLights(group: Int, onOff: Boolean, lightIndex: Int) {
        // The group's device list must exist at this index, because it is forced with !!.
        val devices = adapter?.getChildren()!![group]
        // 获取到当前组
        if (devices.isNullOrEmpty()) {
            return
        }
        // Clears the address cache before the filter reads it.
        AppCache.ScanManager.getInstance().getBleCache()?.getAddressCache()!!.clear()
        // A device needs connecting when it has neither a name-cache entry nor an address-cache
        // entry.
        val disconnectGroupDevices = devices.filter {
            // 从缓存中查找连接状态，如果未连接，则连接设备
            if (TextUtils.isEmpty(AppCache.ScanManager.getInstance().getBleCache()?.getNameCache()!![it.address]) && (AppCache.ScanManager.getInstance().getBleCache()?.getAddressCache()!![it.address] == null)) {
                return@filter true
            }
            false
        }
        // With nothing left to connect, progress is dismissed and the activity gets the on/off
        // flag, the whole group and its subtitle.
        if (disconnectGroupDevices.isNullOrEmpty()) {
            /**所有的设备都已连接，切换灯光 */
            AppCache.ScanManager.getInstance().getBleCache()?.getTargetAddresses()?.clear()
            //已全部连接，则更新分组同时切换灯光
            val lightGroupName = adapter?.getGroups()!![group].subtitle
            (activity as ColorMainActivity).dismissProgress()
            (activity as ColorMainActivity).updateConnectedDevices(onOff, devices, lightGroupName)
            return
        }
        // lightIndex picks which unconnected device to connect next, and an index out of range
        // does nothing. Example: the power switch passes 0, so with 3 unconnected devices the
        // first one goes to connectDeviceManual along with the group and the flag.
        if (lightIndex < disconnectGroupDevices.size) {
            (activity as ColorMainActivity).connectDeviceManual(disconnectGroupDevices[lightIndex], group, onOff)
        }
    }

    fun clearCache() {
        // Does nothing while cache is null.
        cache?.clear()
    }


    // region 静态内部类

    /**
     * 分组对话框取消按钮的监听器
     */
    private class GroupDialogCancelListener internal constructor(private val dialog: ContentDialog?) : View.OnClickListener {
        /**
         * Dismisses the dialog it was built with. A null dialog makes the click do nothing.
         */
        override fun onClick(v: View) {
            dialog?.dismiss()
        }
    }

    /**
     * 设备对话框取消按钮的监听器
     */
    private class DeviceDialogCancelListener internal constructor(private val dialog: ContentDialog?) : View.OnClickListener {
        /**
         * Dismisses the device dialog it was built with. A null dialog makes the click do nothing.
         */
        override fun onClick(v: View) {
            dialog?.dismiss()
        }
    }
    // endregion

    inner class MessageHandler : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only DEVICE_LIST_UPDATE is acted on. Other codes reach only the base handler.
            when (msg.what) {
                DEVICE_LIST_UPDATE -> {
                    // Runs after loadDeviceData's worker has replaced the adapter lists.
                    adapter?.notifyDataSetChanged()
                    expandGroups()//展开分组
                }
            }
        }


    }

    companion object {
        /**
         * The message code that loadDeviceData sends and MessageHandler matches.
         */
        private const val DEVICE_LIST_UPDATE: Int = 291// 设备更新时候的信号
    }
}
