/*
 * Edits one timer record for a light and saves it into that device's alarm list; the record is a
 * 28-character hex string held in timerData. initView loads the address's saved records from the
 * scan cache, then either copies the record at the passed index (edit) or starts a default record
 * stamped with today's date and the current time (new). The time dialog, the week dialog, the
 * on/off checkbox and the mode screen's result each overwrite fixed character ranges of that
 * string: 2–8 date, 8–14 hour and minute, 14–16 weekday bits, 16–24 mode bytes, 26–28 on/off.
 * Saving puts the record back into alarmList, wraps all records in one padded frame, stores it
 * under the address and returns RESULT_OK with that address.
 */
package com.qc.ailed.widget.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import com.qc.ailed.R
import com.qc.ailed.model.ProfileInfo
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.util.DataStore
import com.qc.ailed.util.PropertyLog
import com.qc.ailed.util.AppCache.ScanManager
import com.qc.ailed.widget.dialog.ContentDialog
import java.text.SimpleDateFormat
import java.util.Calendar

class SetTimerActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Last time picked in the dialog; formatTime reads these to build the HH:mm label.
     */
    private var hour: Int = 0
    private var minute: Int = 0
    /**
     * Record being edited, 28 hex characters (14 bytes); every setter in this class replaces a
     * fixed range, so each replacement must keep the same length or later offsets shift.
     */
    private var timerData: StringBuilder? = null
    private var modeNames: ArrayList<String> = arrayListOf()

    /**
     * Eight '0'/'1' characters built by the week dialog, Sunday first and a trailing '0'.
     */
    private var weekBinary: String = ""
    /**
     * Records for this device as loaded from the cache; a new record is appended, an edited one
     * replaces its slot.
     */
    private var alarmList: ArrayList<String> = arrayListOf()
    /**
     * -1 means a new record; any other value is the slot in alarmList being edited.
     */
    private var editIndex: Int = -1
    /**
     * Index 0..6 stands for Monday..Sunday, matching the label parsing in initView and the bit
     * order in showWeekDialog.
     */
    private var weekChecked: BooleanArray = booleanArrayOf(false, false, false, false, false, false, false)
    private val REQUEST_SELECT_MODE = 0x123

    private fun initView() {
        findViewById<ImageButton>(R.id.activity_timerlist_btnBack).setOnClickListener {
            finish()
        }
        modeNames.add("彩色")
        modeNames.add("内置模式")

        val mOpenCheckBox = findViewById<CheckBox>(R.id.mOpenCheckBox)
        // On the edit path this listener fires when the stored state is applied below, before
        // timerData is assigned, so the replace calls do nothing then and only the layout's
        // visibility changes.
        mOpenCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                //定時打開
                timerData = timerData?.replace(26, 28, "f0")
                findViewById<LinearLayout>(R.id.llLastLayout).visibility = View.VISIBLE
            } else {
                //只保留定时开关
                timerData = timerData?.replace(26, 28, "0f")
                // Turning the timer off also clears chars 16–24, the mode byte and the three bytes
                // after it, so a mode chosen earlier is dropped.
                timerData = timerData?.replace(16,24,"00000000".toString())//模式 + 内置模式
                findViewById<LinearLayout>(R.id.llLastLayout).visibility = View.GONE
            }
        }
        findViewById<RelativeLayout>(R.id.id_fl_week_tu).setOnClickListener { view ->
            showWeekDialog()
        }


        val address = intent.getStringExtra("address")
        val bleCache = ScanManager.getInstance().getBleCache()
        val records: Map<String, List<String>>? = bleCache?.getAlarmRecords()
        // Looks up the saved records for this device; a missing or empty list leaves alarmList
        // empty.
        val savedRecords: List<String>? = records!!.get(address)
        if (savedRecords != null && savedRecords.isNotEmpty()) {
            alarmList.addAll(savedRecords)
        }
        if (intent.getSerializableExtra("bean") != null) {
            val profileInfo = intent.getSerializableExtra("bean") as ProfileInfo
            findViewById<TextView>(R.id.id_tv_timing_alarm_on_time).text = profileInfo.name
            if (profileInfo.code == "开") {
                findViewById<CheckBox>(R.id.mOpenCheckBox).isChecked = true
            } else if (profileInfo.code == "关") {
                findViewById<CheckBox>(R.id.mOpenCheckBox).isChecked = false
            }
            findViewById<TextView>(R.id.id_text_week_tu).text = profileInfo.label
            findViewById<TextView>(R.id.tvSelectMode).text = profileInfo.note

            // The index defaults to 0 when absent, so alarmList must already hold at least one
            // record here.
            editIndex = intent.getIntExtra("index", 0)
            timerData = StringBuilder(alarmList[editIndex])
            // The name is expected to be a prefix, a space, then HH:mm; only the second token is
            // parsed. For "08:05", the leading zero is dropped, giving hours 8 and minutes 5.
            var times = profileInfo.name?.split(" ")!!
            var time = times[1].split(":")
            val hours = if (time[0].startsWith("0")) {
                time[0].substring(1, 2).toInt()
            } else {
                time[0].toInt()
            }
            val minutes = if (time[1].startsWith("0")) {
                time[1].substring(1, 2).toInt()
            } else {
                time[1].toInt()
            }
            // Rewrites chars 8–14 as hour byte, minute byte and a zero byte, so the copied record
            // matches the time shown in the label.
            timerData = timerData?.replace(
                8, 14, CommonUtils.formatHexByte(hours)
                        + CommonUtils.formatHexByte(minutes) + "00"
            )

            // Rebuilds weekChecked from the weekday characters in the label so the week dialog
            // opens with the saved days ticked.
            val label = profileInfo.label
            if (label?.contains("一")!!) {
                weekChecked[0] = true
            }
            if (label?.contains("二")!!) {
                weekChecked[1] = true
            }
            if (label?.contains("三")!!) {
                weekChecked[2] = true
            }
            if (label?.contains("四")!!) {
                weekChecked[3] = true
            }
            if (label?.contains("五")!!) {
                weekChecked[4] = true
            }
            if (label?.contains("六")!!) {
                weekChecked[5] = true
            }
            if (label?.contains("日")!!) {
                weekChecked[6] = true
            }
        } else {
            timerData = StringBuilder("f00000000000000000000000000f")//一共14个字节
            // New record: the time label and the time bytes both take the phone's current time,
            // and the date label shows today's date.
            val calendar = Calendar.getInstance()
            val currentTime = CommonUtils.getCurrentTime()
            findViewById<TextView>(R.id.id_tv_timing_alarm_on_time).text =
                CommonUtils.getTimePeriod(calendar.get(Calendar.HOUR_OF_DAY)) + currentTime
            findViewById<TextView>(R.id.id_text_week_tu).text =
                CommonUtils.getCurrentDate()
            var time = currentTime.split(":")
            val hours = if (time[0].startsWith("0")) {
                time[0].substring(1, 2).toInt()
            } else {
                time[0].toInt()
            }
            val minutes = if (time[1].startsWith("0")) {
                time[1].substring(1, 2).toInt()
            } else {
                time[1].toInt()
            }
            timerData = timerData?.replace(
                8, 14, CommonUtils.formatHexByte(hours)
                        + CommonUtils.formatHexByte(minutes)+ "00"
            )

            // A new record starts as a one-off timer, so today's date goes into chars 2–8 and the
            // week byte stays "00".
            fillCurrentDate()
        }

        refresh()
        findViewById<LinearLayout>(R.id.id_ll_time_alarm_on).setOnClickListener(View.OnClickListener {
            showTimeDialog(true)
        })

        findViewById<Button>(R.id.btnSaveTime).setOnClickListener {
            // Spaces are stripped so the stored record is one unbroken hex string.
            if (editIndex != -1) {
                alarmList[editIndex] = timerData.toString().replace(" ", "")
            } else {
                alarmList.add(timerData.toString().replace(" ", ""))
            }

            // Frame layout: "23", then every record, then padding records until there are six,
            // then "0032". With two records, four padding records are added; with six or more,
            // 1..index is an empty range and nothing is added.
            val sb = StringBuffer()
            sb.append("23")
            for (i in alarmList.indices) {
                // Each record is also written to the property log under keys alarm1, alarm2 and so
                // on, in list order.
                PropertyLog.writeProperty("alarm${i + 1}", alarmList[i])
                sb.append(alarmList[i])
            }
            var index = 6 - alarmList.size
            for (i in 1..index) {
                sb.append("f000000000000000000000000000")
            }
            sb.append("0032")
            DataStore.instance.save(address,sb.toString())
            // The frame is stored again after 500 ms, then the result carries the address back to
            // the caller and the screen closes.
            Handler().postDelayed({
                DataStore.instance.save(address,sb.toString())
                var intent = Intent().also {
                    it.putExtra("address", address)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }, 500)


        }

        findViewById<LinearLayout>(R.id.llSelectModeLayout).setOnClickListener {
            // The chosen mode returns through onActivityResult under REQUEST_SELECT_MODE.
            startActivityForResult(Intent(this, SelectModeActivity::class.java), REQUEST_SELECT_MODE)

        }
    }

    private fun fillCurrentDate() {
        // Date bytes use the phone's zone, the one the light's clock is synced in.
        val calendar: Calendar = Calendar.getInstance()
        val datastr = StringBuilder()
        datastr.append(
            CommonUtils.formatHexByte(
                calendar.get(Calendar.YEAR).toString().substring(2, 4).toInt()
            )
        )
        // Calendar.MONTH is zero-based, so January becomes 1 before formatting.
        datastr.append(CommonUtils.formatHexByte(calendar.get(Calendar.MONTH) + 1))
        datastr.append(CommonUtils.formatHexByte(calendar.get(Calendar.DAY_OF_MONTH)))

        // Chars 2–8 become year (last two digits), month and day, each one byte.
        timerData = timerData?.replace(
            2, 8, datastr.toString()
        )
    }

    private fun showTimeDialog(isOn: Boolean) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_select_date, null)
        val mTimePicker = view.findViewById<TimePicker>(R.id.timePicker)
        mTimePicker.setIs24HourView(true)
        // hour and minute follow the picker as it moves; OK reads it again, so a time left as shown
        // is taken too.
        mTimePicker.setOnTimeChangedListener { view, hour, minute ->
            Log.i("666", "时：" + hour + " --> 分：" + minute)
            this.hour = hour
            this.minute = minute
        }
        val dialog = ContentDialog(this@SetTimerActivity, view)
        // Cancel only closes the dialog; hour, minute and timerData keep whatever they held
        // before.
        view.findViewById<View>(R.id.mTvCancel).setOnClickListener(DismissClickListener(dialog))
        view.findViewById<View>(R.id.mTvOK).setOnClickListener {
            // Reading the picker again here covers the case where OK is pressed without moving it,
            // when the change listener never fired.
            hour = mTimePicker.currentHour
            minute = mTimePicker.currentMinute
            val format = formatTime()
            //判断时间,如果定时时间早与当前时间,则将日期加一天
            val instance = Calendar.getInstance()
            val currHour = instance.get(Calendar.HOUR_OF_DAY)
            val currMinute = instance.get(Calendar.MINUTE)
            var mTvWeekTu = findViewById<TextView>(R.id.id_text_week_tu)
            var text = mTvWeekTu.text
            // The date moves on one day only while the label shows a dashed date, as the
            // yyyy-MM-dd text written below does. For example, at 14:30 a pick of 09:15 (hour less
            // than the current hour) moves it to tomorrow.
            if (text.indexOf("-") != -1 && (hour < currHour || (hour == currHour && minute < currMinute))) {
                instance.add(Calendar.DATE, 1)
                var format1 = SimpleDateFormat("yyyy-MM-dd")
                var moveDay = format1.format(instance.time)
                mTvWeekTu.text = moveDay

                val split = moveDay.split("-")
                // The shifted date is written back into chars 2–8 in the same year, month and day
                // byte order as fillCurrentDate.
                timerData = timerData?.replace(2, 8, CommonUtils.formatHexByte(split[0].substring(2, 4).toInt())
                        + CommonUtils.formatHexByte(split[1].toInt()) + CommonUtils.formatHexByte(split[2].toInt()))
            }
            // The time bytes are written whether or not isOn is set; isOn only decides whether the
            // label is updated.
            timerData = timerData?.replace(
                8, 14, CommonUtils.formatHexByte(hour)
                        + CommonUtils.formatHexByte(minute)+ "00"
            )


            if (isOn) {

                findViewById<TextView>(R.id.id_tv_timing_alarm_on_time).text =
                    CommonUtils.getTimePeriod(CommonUtils.parseIntSkipZero(this, format)) + format
            }
            dialog.dismiss()
        }

        dialog.show()

    }

    private fun showWeekDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("选择星期")
        //weekChecked
        builder.setMultiChoiceItems(
            R.array.week_value, weekChecked
        ) { dialogInterface, i, b ->
            getWeekChecked()[i] = b
        }

        builder.setNegativeButton("取消", null)
        builder.setPositiveButton(
            "确定"
        ) { dialog, which ->
            val buffer = StringBuffer()
            // Sunday (index 6) goes first and Monday (index 0) last, then a fixed '0' makes eight
            // bits. For example, Monday plus Sunday gives "10000010".
            for (x in 6 downTo 0) {
                if (getWeekChecked()[x]) {
                    buffer.append(1)
                } else {
                    buffer.append(0)
                }
            }
            buffer.append(0)
            weekBinary = buffer.toString()
            // Any ticked day makes the timer repeat: the date bytes are zeroed and the bits go, as
            // hex, into chars 14–16.
            if (weekBinary != "00000000") {
                findViewById<TextView>(R.id.id_text_week_tu).text =
                    CommonUtils.weekdayBitsToText(weekBinary)
                Log.i("666", "result:" + weekBinary)
                timerData = timerData?.replace(
                    2, 8, "000000"
                )
                timerData = timerData?.replace(
                    14, 16, "${CommonUtils.binaryToHex(weekBinary).trim()}".toString()
                )
                Log.i("666", "result--》二进制转成16进制:${CommonUtils.binaryToHex(weekBinary)}")
            } else {
                //没有选择重复星期
                findViewById<TextView>(R.id.id_text_week_tu).text =
                    CommonUtils.getCurrentDate()
                // With no day ticked the timer is one-off again: the week byte is cleared and
                // today's date is restored in chars 2–8.
                timerData = timerData?.replace(
                    14, 16, "00"
                )
                //星期不重复，显示现在自行发送定时时间
                fillCurrentDate()
                Log.i("666", "暂无选择")
            }
        }
        val dialog = builder.create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(true)
    }

    fun getWeekChecked(): BooleanArray {
        return this.weekChecked
    }


    override fun onResume() {
        super.onResume()
        refresh()

    }

    private fun refresh() {
    }

    private fun formatTime(): String {
        // Pads single digits with a zero, so hour 7 and minute 5 give "07:05".
        var hour = if (this.hour.toString().length == 1) {
            "0" + this.hour.toString()
        } else {
            this.hour
        }
        var minute = if (this.minute.toString().length == 1) {
            "0" + this.minute.toString()
        } else {
            this.minute
        }
        return "$hour:$minute"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which looks up every view by id.
        setContentView(R.layout.activity_timing)
        initView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_SELECT_MODE -> {
                    if (data != null) {
                        // A non-empty modeName means a preset was chosen; otherwise the reply may
                        // carry a colour instead.
                        val modeName = data.getStringExtra("modeName")
                        if (!TextUtils.isEmpty(modeName)) {
                            findViewById<TextView>(R.id.tvSelectMode).text = modeName
                            val currSpeed = data.getStringExtra("currSpeed")
                            findViewById<TextView>(R.id.tvSelectMode).setBackgroundColor(Color.TRANSPARENT)
                            // The preset's code goes in chars 16–18, then currSpeed followed by
                            // "0000" fills chars 18–24.
                            var binary = CommonUtils.getGradientHex(modeName)
                            timerData = timerData?.replace(
                                16, 18, binary.trim()
                            )
                            timerData = timerData?.replace(
                                18, 24, currSpeed + "0000".trim()
                            )
                        } else if (data.hasExtra("select_mode_color")) {
                            val selectColor = data.getIntExtra("select_mode_color", 0)
                            val lightness = data.getIntExtra("select_mode_lightness", 0)
                            // Lightness is only shown in the label; it is not written into
                            // timerData.
                            findViewById<TextView>(R.id.tvSelectMode).text = "$lightness%"
                            findViewById<TextView>(R.id.tvSelectMode).setBackgroundColor(selectColor)

                            timerData = timerData?.replace(
                                16, 18, "41"
                            )
                            // Alpha is dropped and the colour's red, green and blue bytes fill
                            // chars 18–24. For example, 0xFF3366CC gives 0x33, 0x66 and 0xCC.
                            timerData = timerData?.replace(
                                18, 24,
                                "${CommonUtils.formatHexByte((selectColor and 0x00FF0000) shr 16)}" +
                                        //（FF00 >> 8）位
                                        "${CommonUtils.formatHexByte((selectColor and 0x0000FF00) shr 8)}" +
                                        //（FF & 00FF）位
                                        "${CommonUtils.formatHexByte((selectColor and 0x000000FF))}"
                            )
                        }
                    }
                }
            }
        }
    }
}
