/*
 * Shows the alarms stored on a Bluetooth LED device and lets the user delete, edit or add them.
 * The list is fetched by writing a query command to the device. The reply arrives as a
 * getAlarmData broadcast whose hex chunks are joined, trimmed and parsed 28 characters at a time
 * into ProfileInfo entries for the adapter, while the raw records are kept index-aligned in
 * alarmNames and shared with the BLE cache. Deleting rebuilds the whole alarm table from the
 * remaining raw records and writes it back, and a successful return from SetTimerActivity after
 * add or edit triggers a fresh fetch. The dataReceived flag ties delayed retries to the receiver,
 * so a query is repeated only when no reply came.
 */
package com.qc.ailed.widget.activity

import android.R
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.qc.ailed.adapter.AlarmClockAdapter
import com.qc.ailed.alarm.DeviceState
import com.qc.ailed.model.ProfileInfo
import com.qc.ailed.util.AppCache
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.util.DataStore
import com.qc.ailed.widget.dialog.AlarmOptionDialog
import java.io.Serializable

class AlarmClockListActivity : AppCompatActivity() {

    /**
     * Parsed alarms shown by the adapter; each entry is added together with its raw record in
     * alarmNames, so the same position refers to the same alarm in both lists.
     */
    private var alarms: MutableList<ProfileInfo>? = null
    /**
     * Raw 28-character hex records of the listed alarms, used to rebuild the table sent to the
     * device on delete and stored in the BLE cache under deviceAddress.
     */
    private var alarmNames: MutableList<String>? = null
    private var adapter: AlarmClockAdapter? = null
    /**
     * Set by the receiver on any getAlarmData reply; the delayed retries in onCreate and
     * onActivityResult send another query only while it is false.
     */
    private var dataReceived = false
    /**
     * Shared by the add and edit launches, so onActivityResult refreshes after either one.
     */
    private val activityRequestCode = 291
    /**
     * Empty until initViews reads the address extra at the end of onCreate; every write and the
     * cache entry are keyed by it.
     */
    private var deviceAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.qc.ailed.R.layout.activity_timerlist)
        alarms = ArrayList()
        alarmNames = ArrayList()
        adapter = AlarmClockAdapter(this, alarms)
        findViewById<ListView>(com.qc.ailed.R.id.list).setAdapter(adapter)
        // Registered before the first query is scheduled, so the reply cannot arrive unheard;
        // unregistered in onDestroy.
        registerReceiver(receiver, createFilter())

        findViewById<ListView>(com.qc.ailed.R.id.list).setOnItemClickListener { _, view, position, _ ->
            val dialog : AlarmOptionDialog = AlarmOptionDialog(this)
            dialog.setListener(object : AlarmOptionDialog.AlarmOptionListener {
                override fun onDelete() {
                    // The list view position matches the index in alarmNames because both lists
                    // are filled in step.
                    val alarmName = alarmNames?.get(position)
                    alarmName?.let { alarmNames?.remove(it) }
                    Log.i("666", "remove after:" + alarmNames?.size)

                    adapter?.removeAlarm(position)

                    // The delete message is 23, then each remaining raw record, then one filler
                    // record per empty slot up to six, then 0032; with two alarms left it carries
                    // two real and four filler records.
                    val dataSb = StringBuffer()
                    dataSb.append("23")
                    for (i in 0 until alarmNames?.size!!) {
                        dataSb.append(alarmNames?.get(i))
                    }
                    // With six or more records left this is zero or negative and no filler is
                    // added.
                    val remaining = 6 - alarmNames!!.size
                    if (remaining > 0) {
                        for (i in 1..remaining) {
                            dataSb.append("0f00000000000000000000000000")
                        }
                    }
                    dataSb.append("0032")

                    Log.i("666", "最终数据：$dataSb")

                    // The first write goes out now and the repeat 500 ms later; the query that
                    // follows reaches the device about 1.5 s after the tap, and its reply rebuilds
                    // both lists.
                    sendData(dataSb.toString())
                    // 500 毫秒后重发，并重新读取闹钟列表
                    Handler().postDelayed({
                        sendData(dataSb.toString())
                        requestAlarmList()
                    }, 500L)
                }

                override fun onEdit() {
                    val intent = Intent(this@AlarmClockListActivity, SetTimerActivity::class.java)
                    intent.putExtra("index", position)
                    intent.putExtra("address", deviceAddress)
                    // Passes the parsed entry rather than its raw record, along with its list
                    // position as index.
                    intent.putExtra("bean", alarms!![position] as Serializable)
                    startActivityForResult(intent, activityRequestCode)
                }

            })
            dialog.show()
        }
        // Because requestAlarmList adds its own second of delay, the first query goes out about
        // 1.8 s after creation, and it is skipped if a reply has already arrived.
        Handler().postDelayed({
            if (!dataReceived) {
                requestAlarmList()
            }
        }, 800) // 延迟800毫秒重试
        initViews()
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("getAlarmData" == intent.getAction()) {
                dataReceived = true // 标记为已接收数据
                CommonUtils.showToast(this@AlarmClockListActivity, "action")
                // The payload is a list of hex string chunks that are concatenated in order before
                // parsing.
                var data = intent.getSerializableExtra("data") as ArrayList<String>
                if (data != null && data.isNotEmpty()) {
                    findViewById<TextView>(R.id.empty).visibility = View.GONE
                    val sb = StringBuilder()
                    for (i in 0 until data.size) {
                        sb.append(data.get(i))
                    }
                    var dataStr = sb.toString()
                    // Drops two characters from each end of the joined reply, so record parsing
                    // starts at index 0 of what remains.
                    dataStr = dataStr.substring(2, dataStr.length-2 )
                    Log.i("666", "年月日：" + dataStr.substring(2, 8))
                    // Both lists are emptied first, so each reply replaces the previous list
                    // rather than appending to it.
                    alarms?.clear()
                    alarmNames?.clear()
                    parseAlarmData(dataStr)
                } else {
                    findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Consumes one 28-character record and recurses on the rest. Within a record, characters 2–8
     * hold the date, 8–14 the time, 14–16 the weekday bits, 16–18 the mode, 18–24 an RGB colour
     * and 26–28 the on/off flag. Parsing stops, and storeAlarmNames runs once, when fewer than 28
     * characters remain or a record's time is 000000, so any records after such a time are never
     * read.
     */
    private fun parseAlarmData(dataStr: String) {
        // 每条闹钟数据占 28 个字符
        if (dataStr.length >= 28) {
            val timeStr = dataStr.substring(8, 14) // 时分秒
            Log.i("666", "时分秒：$timeStr")
            if (timeStr != "000000") {

                val alarmBean = ProfileInfo()
                // Time fields are hex bytes: 0a1e gives hour 10 and minute 30, and the name
                // becomes the time-period text for 10 followed by 10:30, with no zero padding, so
                // minute 05 shows as 5.
                var hour = timeStr.substring(0,2).toInt(16)
                var minute = timeStr.substring(2,4).toInt(16)
                // An Int's toString has no leading zero, so the takeIf branch yields null and
                // getTimePeriod receives hour itself.
                alarmBean.name = CommonUtils.getTimePeriod(hour.toString().takeIf { it.length > 1 && it.startsWith("0") }?.substring(1, 2)
                    ?.toInt() ?: hour) + "$hour:$minute"

                // 设置日期信息
                val dateStr = dataStr.substring(2, 8)
                // A non-zero date marks a one-time alarm; a zero date falls to the weekday branch
                // below.
                if (dateStr != "000000") {
                    val year = dataStr.substring(2, 8).substring(0, 2).toInt(16)
                    val month = dataStr.substring(2, 8).substring(2, 4).toInt(16)
                    val day = dataStr.substring(2, 8).substring(4, 6).toInt(16)
                    // Fields are hex and unpadded: month 05 and day 0c appear as 5 and 12, and the
                    // year gets a 20 prefix.
                    val formattedDate = "20$year-$month-$day"
                    alarmBean.label = formattedDate
                    // 模式位：41 为 RGB 颜色，00 为无，其余为内置模式
                    val pos = dataStr.substring(16, 18)
                    if (pos == "41") {
                        alarmBean.note  = "RGB: #" + dataStr.substring(18, 24)
                    } else if (pos != "00") {
                        var i = pos.toInt(16)
                        Log.i("666", "当前内置模式：$i")
                        alarmBean.note = CommonUtils.getGradientName(i)
                    } else {
                        alarmBean.note = ""
                    }
                    val result: Int = CommonUtils.compareDates(
                        "$formattedDate $hour:$minute", CommonUtils.getCurrentDateTime()
                    )
                    // 对比闹钟时间和当前设备时间，时间过了则去掉日期
                    if (result == -1) {
                        // An empty label later keeps this record out of both lists, so a past
                        // one-time alarm is neither shown nor resent when another alarm is
                        // deleted.
                        alarmBean.label = ""
                    }
                    Log.i("666", "result:$result")
                } else { // 星期选择
                    val alarmWeek = dataStr.substring(14, 16) // 星期数据
                    Log.i("666", "星期数据：$alarmWeek")
                    // The weekday text becomes the label, so an empty result also keeps the record
                    // out of the list.
                    val weekBinary = CommonUtils.hexToBinary(alarmWeek)!!
                    val weekRes = CommonUtils.weekdayBitsToText(weekBinary)
                    Log.i("666", "转换后的星期数据：$weekRes")
                    alarmBean.label = weekRes
                    val pos = dataStr.substring(16, 18)
                    if (pos != "00") {
                        if (pos == "41") {
                            alarmBean.note = "RGB: #" + dataStr.substring(18, 24)
                        } else {
                            var i = pos.toInt(16)
                            Log.i("666", "当前内置模式：$i")
                            alarmBean.note =  CommonUtils.getGradientName(i)
                        }
                    } else {
                        alarmBean.note = ""
                    }
                }
                // 设置闹钟开关状态
                val b = dataStr.substring(26, 28)
                Log.i("666", "闹钟开关状态：$b")
                // Only 0f and f0 are recognised; any other value leaves code as ProfileInfo's
                // default.
                if (b == "0f") {
                    alarmBean.code = "关"
                } else if (b == "f0") {
                    alarmBean.code = "开"
                }
                // 添加到列表
                if (!TextUtils.isEmpty(alarmBean.label) && alarmBean.note != "未知") {
                    alarms?.add(alarmBean)
                    alarmNames?.add(dataStr.substring(0, 28))
                }
                // Drops the 28 characters just read and continues with the remaining records.
                val nextDataStr = dataStr.substring(28, dataStr.length)
                parseAlarmData(nextDataStr)
            } else {
                storeAlarmNames()
            }
        } else {
            storeAlarmNames()
        }
    }

    // 存储闹钟名称和更新 adapter
    private fun storeAlarmNames() {
        // The cache map receives the alarmNames list object itself, so later clear, add and remove
        // calls here also change what the cache holds for this address.
        val cache = AppCache.ScanManager.getInstance().bleCache
        val alarmMap: MutableMap<String, List<String>> = cache?.alarmRecords!!
        alarmMap[deviceAddress] = alarmNames!!
        adapter?.setAlarms(alarms) // 更新 adapter
    }

    // 发送数据
    private fun sendData(text: String) {
        Log.w("666", "-------sendData text-->$text")
        var mNotifyCharacteristic: BluetoothGattCharacteristic?
        val data = CommonUtils.hexToBytes(text)
        val serviceCharacteristicsMap: MutableMap<String, BluetoothGattCharacteristic> =
            AppCache.ScanManager.getInstance().bleCache?.characteristicCache!!
        // A characteristic cached for this address is used first; otherwise the service is asked
        // for the ffe9 characteristic of the device.
        mNotifyCharacteristic = serviceCharacteristicsMap[deviceAddress]
        if (mNotifyCharacteristic == null) {
            val mBluetoothLeService = DataStore.instance.bluetoothService
            mNotifyCharacteristic = mBluetoothLeService?.findCharacteristic(
                "0000ffe9-0000-1000-8000-00805f9b34fb", deviceAddress
            )
        }
        if (mNotifyCharacteristic != null) {
            val deviceState = DeviceState.getInstance()
            // The connection check is reached only once a characteristic is found, so a missing
            // characteristic logs an error without the disconnect toast.
            if (!deviceState.isConnected) {
                // 断连不可执行
                CommonUtils.showToast(this, getString(com.qc.ailed.R.string.str_Disconnected))
                return
            }
            val mBluetoothLeService = DataStore.instance.bluetoothService
            mBluetoothLeService?.writeData(mNotifyCharacteristic, data, deviceAddress)
        } else {
            Log.e("666", "Not founded characteristic")
        }
    }

    /**
     * Only getAlarmData broadcasts reach the receiver.
     */
    private fun createFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("getAlarmData")
        return intentFilter
    }

    private fun initViews() {
        val btnBack = findViewById<ImageButton>(com.qc.ailed.R.id.activity_timerlist_btnBack)
        val btnAddTimer = findViewById<Button>(com.qc.ailed.R.id.activity_timerlist_btnAddTimer)
        btnBack.setOnClickListener(View.OnClickListener { v: View? -> finish() })
        btnAddTimer.setOnClickListener(View.OnClickListener { v: View? ->
            val intent = Intent(
                this, SetTimerActivity::class.java
            )
            intent.putExtra("address", deviceAddress)
            startActivityForResult(intent, activityRequestCode)
        })
        // The header shows the phone's current date and time plus a time-period label; the hour
        // loses a leading zero, so 08 is passed as 8.
        val dateTime = CommonUtils.getCurrentDateTime()
        val timeStr = dateTime.split(" ")[1]
        var hour = timeStr.substring(0, 2)
        if (hour.startsWith("0")) {
            hour = hour.substring(1, 2)
        }
        findViewById<TextView>(com.qc.ailed.R.id.activity_timerlist_tvDeviceTime).setText("$dateTime ${CommonUtils.getTimePeriod(hour.toInt())}")
        // Read last in onCreate; the delayed first query and all later writes run after this and
        // use this address.
        deviceAddress = intent.getStringExtra("address")
    }

    /**
     * Every query goes out one second after this call, on a Handler bound to the calling thread's
     * looper.
     */
    private fun requestAlarmList() {
        Handler().postDelayed({
            sendData("242A2B42")
        }, 1000)
    }


    /**
     * Refreshes only when the add or edit launch returns RESULT_OK with non-null data; a cancelled
     * or data-less return leaves the list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == activityRequestCode) {
                if (data != null) {
                    // Cleared so the fallback below fires unless this request gets its own reply.
                    dataReceived = false
                    requestAlarmList()
                    // The retry runs 2 s after this call while the first query goes out at 1 s, so
                    // a reply has about a second to arrive before a second query is sent.
                    Handler().postDelayed({
                        if (!dataReceived) {
                            requestAlarmList()
                        }
                    }, 2000) // 延迟2秒重试
                }
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

}
