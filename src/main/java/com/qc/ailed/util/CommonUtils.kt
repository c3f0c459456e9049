/*
 * Groups stateless helpers with one piece of shared state, lastSendTime, which isSendTooFrequent
 * both reads and updates to throttle outgoing commands. The other helpers format the current time
 * and compare dates, scale and convert sizes, and convert between hex, binary and byte forms. They
 * also turn weekday bit strings and light-mode codes into display text and back. UI helpers show a
 * toast or a permission dialog, and getConnectType reads a stored connection type with a fallback.
 */
package com.qc.ailed.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import com.qc.ailed.widget.ToastHelper
import java.text.SimpleDateFormat
import java.util.Date

object CommonUtils {
    private const val HEX_DIGITS = "0123456789ABCDEF"
    /**
     * Zero means no send has been recorded yet; the value changes only when a call is allowed
     * through.
     */
    private var lastSendTime: Long = 0
    private var scale: Float = 1.5f
    private const val minSendIntervalMs: Long = 100

    /**
     * 权限对话框监听
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * 是否发送太频繁
     */
    fun isSendTooFrequent(): Boolean {
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - lastSendTime

        // With sends at 0 ms, 40 ms and 120 ms, the first returns false and records its time, and
        // the second returns true without moving the mark. The third is 120 ms after the mark, so
        // it returns false, because blocked calls never extend the window.
        return if (lastSendTime > 0 && timeDiff < minSendIntervalMs) {
            Log.v("isFastSendData", "短时间内触发多次发指令")
            true
        } else {
            // 更新最后发送时间
            lastSendTime = currentTime
            false
        }
    }

    /**
     * 按比例转换
     */
    fun applyScale(dimension: Float): Float {
        // Scale is fixed at 1.5 here, so 10f becomes 15f.
        return dimension * scale
    }
    /**
     * 获取手机分辨率
     */
    fun getDisplayMetrics(context: Context?): DisplayMetrics {
        val dm = DisplayMetrics()
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(dm)
        return dm
    }

    /**
     * dp转换像素
     * @param context
     * @param dpValue
     * @return int
     */
    fun dpToPx(context: Context?, dpValue: Float): Int {
        val scale = context?.resources?.displayMetrics?.density ?: throw NullPointerException()
        // Adding 0.5 before truncating rounds to the nearest pixel; 10 dp at density 2.75 gives
        // 27.5 + 0.5, which is 28.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 获取当前时间
     */
    fun getCurrentTime(): String {
        // A new formatter is built on each call and uses the default locale and time zone, as do
        // the two date formatters below.
        val formatter =  SimpleDateFormat("HH:mm")
        return formatter.format(Date())
    }

    /**
     * 获取当前时间，精确到分
     */
    fun getCurrentDateTime(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return formatter.format(Date())
    }

    /**
     * 获取当前时间
     */
    fun getCurrentDate(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        return formatter.format(Date())
    }

    /**
     * 根据时间判断所处时段，24小时制
     */
    fun getTimePeriod(time: Int): String {
        // Hours 0 to 24 map to day-part labels with a trailing space, for example 12 gives "中午 "
        // and 24 counts as evening; any other value yields an empty string.
        return when(time) {
            in 0..6 -> { "凌晨 " }
            in 7..11 -> { "上午 " }
            in 12..13 -> { "中午 " }
            in 14..18 -> { "下午 " }
            in 19..24 -> { "晚上 " }
            else -> { "" }
        }
    }

    /**
     * 比较日期
     */
    fun compareDates(DATE1: String, DATE2: String): Int {
        // Returns 1 when DATE1 is later, -1 when it is earlier, and stays 0 when the two are equal
        // or when parsing throws.
        var result = 0
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            val date1 = sdf.parse(DATE1)
            val date2 = sdf.parse(DATE2)
            if (date1.time > date2.time) {
                result = 1
                Log.i("666", "dt1 在dt2前")
            } else if (date1.time < date2.time) {
                result = -1
                Log.i("666", "dt1在dt2后")
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return result
    }

    /**
     * Hex字符串转byte数组
     *
     * @param str hex
     * @return byte[]
     */
    fun hexToBytes(str: String): ByteArray {
        // Reads the string as two-character pairs, and an odd trailing character is dropped.
        // "0AFF" gives 0x0A and then 0xFF, which toByte wraps to -1.
        val len = str.length / 2
        val result = ByteArray(len)
        for (i in 0 until len) {
            // 转16进制 注意z最高位
            result[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).toByte()
        }
        return result
    }

    /**
     * hex字符串转二进制字符串
     *
     * @param hexStr hex
     * @return bin
     */
    fun hexToBinary(hexStr: String?): String? {
        return if (hexStr == null || hexStr.length % 2 != 0) {
            null
        } else {
            var value = ""
            // Each hex digit becomes exactly four bits: prepending "0000" and cutting off as many
            // characters as the raw binary has left-pads it. For "3", "000011".substring(2) gives
            // "0011", so "3A" yields "00111010".
            for (everyHex in hexStr.indices) {
                value += ("0000" + Integer.toBinaryString(hexStr.substring(everyHex, everyHex + 1).toInt(16))).substring(
                    Integer.toBinaryString(hexStr.substring(everyHex, everyHex + 1).toInt(16)).length
                )
            }
            value
        }
    }

    /**
     * 二进制转16进制
     */
    fun binaryToHex(bin: String): String {
        // Parses the bits as a Long and prints uppercase hex of at least two digits, so "00111010"
        // gives "3A".
        return java.lang.String.format("%02X", java.lang.Long.parseLong(bin, 2))
    }

    /**
     * 二进制星期日期转显示文字
     */
    fun weekdayBitsToText(data: String): String {
        // Needs at least seven characters. Index 6 is Monday and index 0 is Sunday, so "1000001"
        // gives "一 日".
        val text = StringBuilder()
        if (data.substring(6, 7) == "1") {
            text.append("一 ")
        }
        if (data.substring(5, 6) == "1") {
            text.append("二 ")
        }
        if (data.substring(4, 5) == "1") {
            text.append("三 ")
        }
        if (data.substring(3, 4) == "1") {
            text.append("四 ")
        }
        if (data.substring(2, 3) == "1") {
            text.append("五 ")
        }
        if (data.substring(1, 2) == "1") {
            text.append("六 ")
        }
        if (data.substring(0, 1) == "1") {
            text.append("日")
        }
        return text.toString()
    }

    /**
     * 格式化16进制byte
     */
    fun formatHexByte(data: Int): String {
        // Produces lowercase hex padded to two digits, so 5 gives "05". A negative value gives
        // eight digits, for example -1 gives "ffffffff".
        var textValue = Integer.toHexString(data)
        if (!TextUtils.isEmpty(textValue)) {
            if (textValue.length == 1) { //不足两位补0
                textValue = "0$textValue"
            }
        }
        return textValue
    }

    /**
     * 获取渐变名称
     */
    fun getGradientName(curLightMode: Int): String {
        // Maps light-mode codes 0x25 to 0x38 to their names, and any other code gives "未知".
        return when(curLightMode) {
            0x25 -> "七彩渐变"
            0x26 -> "红色渐变"
            0x27 -> "绿色渐变"
            0x28 -> "蓝色渐变"
            0x29 -> "黄色渐变"
            0x2A -> "青色渐变"
            0x2B -> "紫色渐变"
            0x2C -> "白色渐变"
            0x2D -> "红绿渐变"
            0x2E -> "红蓝渐变"
            0x2F -> "绿蓝渐变"
            0x30 -> "七彩频闪"
            0x31 -> "红色频闪"
            0x32 -> "绿色频闪"
            0x33 -> "蓝色频闪"
            0x34 -> "黄色频闪"
            0x35 -> "青色频闪"
            0x36 -> "紫色频闪"
            0x37 -> "白色频闪"
            0x38 -> "七彩跳变"
            else -> "未知"
        }
    }

    /**
     * 获取渐变hex
     */
    fun getGradientHex(data: String): String {
        // Reverses getGradientName and returns the lowercase two-digit code, so "红色渐变" gives "26".
        // An unrecognised name falls back to 0x25, giving "25".
        return formatHexByte(
            when(data) {
                "红色渐变" -> 0x26
                "绿色渐变" -> 0x27
                "蓝色渐变" -> 0x28
                "黄色渐变" -> 0x29
                "青色渐变" -> 0x2A
                "紫色渐变" -> 0x2B
                "白色渐变" -> 0x2C
                "红绿渐变" -> 0x2D
                "红蓝渐变" -> 0x2E
                "绿蓝渐变" -> 0x2F
                "七彩频闪" -> 0x30
                "红色频闪" -> 0x31
                "绿色频闪" -> 0x32
                "蓝色频闪" -> 0x33
                "黄色频闪" -> 0x34
                "青色频闪" -> 0x35
                "紫色频闪" -> 0x36
                "白色频闪" -> 0x37
                "七彩跳变" -> 0x38
                "七彩渐变" -> 0x25
                else -> 0x25
            }
        )
    }

    /**
     * Toast
     */
    fun showToast(context: Context?, msg: String?) {
        // The template turns a null message into the text "null".
        ToastHelper.companion.show(context, "$msg", Toast.LENGTH_SHORT)
    }

    /**
     * 弹出权限对话框
     */
    fun showPermissionDialog(activity: Activity?) {
        // The dialog cannot be cancelled by back or an outside tap, so only the confirm button,
        // through DismissListener, closes it.
        AlertDialog.Builder(activity)
            .setTitle("警告！")
            .setMessage("请前往设置->应用->权限管理->权限中打开相关权限，否则功能无法正常运行！")
            .setCancelable(false)
            .setPositiveButton(
                "确定",
                DismissListener
            )
            .show()
    }

    /**
     * 获取连接类型
     */
    fun getConnectType(context: Context?): Int {
        val type = PreferenceStore.INSTANCE.getInt(context, "list_connect_type")
        // A stored value of -1 is replaced by connection type 3.
        return if (type == -1) 3
            else type
    }

    /**
     * 解析前两位整数，跳过前导0
     */
    fun parseIntSkipZero(context: Context?, value: String): Int {
        // An empty value returns -1. Otherwise the first two characters are read after one leading
        // zero is dropped, so "07" gives 7 and "45%" gives 45; a one-character value throws.
        var index = -1
        if (!TextUtils.isEmpty(value)) {
            var percent = value.substring(0, 2)
            if (percent.startsWith("0")) {
                percent = percent.substring(1)
            }
            index = Integer.parseInt(percent)
        }
        return index
    }

}
