/*
 * Drives the lights from microphone loudness. Once audio and storage permissions are granted,
 * startRecording runs a MediaRecorder into a file on external storage. It also starts a thread
 * whose run loop posts a message every 80 ms to VolumeHandler on the fragment's looper thread.
 * Each message reads the peak amplitude, converts it to decibels, updates the VoiceLineView and
 * scales one of seven colours by that level into a colour frame sent through ColorMainActivity.
 * The volatile running flag and pollThread are shared between the two threads; hiding clears the
 * flag, stops the recorder and sends a fixed frame, and showing starts again.
 */
package com.qc.ailed.widget.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.qc.ailed.R
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.widget.VoiceLineView
import com.qc.ailed.widget.activity.ColorMainActivity
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Random

class VoiceDiscoFragment : Fragment(), SeekBar.OnSeekBarChangeListener, Runnable {

    private var voiceLine: VoiceLineView? = null
    private var sensibilitySeekBar: SeekBar? = null


    /**
     * Created with the fragment, so its messages are handled on the looper of the thread that
     * built the fragment, where the views may be touched.
     */
    private val volumeHandler = VolumeHandler()
    private var recorder: MediaRecorder? = null

    private var logFile: File? = null
    private var tickCount = 0
    private var colorIndex = 0
    private val colorList = ArrayList<Int>()
    private var cache: HashMap<Any, Any>? = null
    @Volatile
    private var running = true
    /**
     * The newest polling thread. An older one still asleep when the tab is shown again ends on
     * waking instead of polling along with it.
     */
    @Volatile
    private var pollThread: Thread? = null
    private var sensibility = 4


    private inner class VolumeHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A tick queued before the tab was hidden finds the recorder stopped, and reading its
            // amplitude then would throw.
            if (recorder == null || !running) {
                return
            }

            // maxAmplitude gives the peak since the previous call, so each tick measures only its
            // own interval. An amplitude of 10000 gives ratio 100 and 40 dB; anything up to 100
            // gives 0 dB.
            val ratio = recorder?.maxAmplitude!!.toDouble() / 100

            Log.i("666", "ratio:$ratio")

            var db: Double //分贝

            if (ratio > 1) {
                db = 20 * Math.log10(ratio)
            } else {
                db = 0.0
            }

            Log.i("666", "db:$db")

            voiceLine?.setVolume(db.toInt())

            // At 80 ms per tick a new colour is drawn about every 2.4 seconds, plus handling time;
            // nextInt(7) picks among the first seven entries of colorList.
            tickCount++
            if (tickCount == 30) {
                colorIndex = Random().nextInt(7)
                tickCount = 0
            }

            // Above 35 dB the level is db/45, capped at 1 and rounded up. For example, 40 dB gives
            // 0.888…, rounded to 0.89, so magenta (255, 0, 255) becomes (226, 0, 226).
            if (db.toInt() > 35) {
                //最大值45分贝
                var lightLevel = db.toFloat() / 45
                if (lightLevel > 1) {
                    lightLevel = 1f
                }
                val brightness = roundUp(lightLevel.toDouble())
                // 得到一个颜色整数
                val base16Color = colorList[colorIndex]

                // 将颜色整数分割为RGB三个分量
                var red = (base16Color and 0x00FF0000) shr 16
                // Each mask keeps one byte of the colour, dropping the alpha byte that Color.rgb
                // puts in the top eight bits.
                var green = (base16Color and 0x0000FF00) shr 8
                var blue = (base16Color and 0x000000FF)
                // 计算调整亮度后的RGB分量
                red = (red * brightness).toInt()
                green = (green * brightness).toInt()
                blue = (blue * brightness).toInt()

                val commandStr = buildColorCommand(red, green, blue)

                //发送颜色指令
                (activity as ColorMainActivity).sendCommandToAll(commandStr)
            } else if (6 <= db.toInt() && 35 >= db.toInt()) {
                // From 6 to 35 dB the brightness is db/50, so at most 0.7; 20 dB turns blue (0, 0,
                // 255) into (0, 0, 102).
                val base16Color = colorList[colorIndex]
                // 将颜色整数分割为RGB三个分量
                var red = (base16Color and 0x00FF0000) shr 16
                var green = (base16Color and 0x0000FF00) shr 8
                var blue = (base16Color and 0x000000FF)
                val brightness = db / 50
                red = (red * brightness).toInt()
                green = (green * brightness).toInt()
                blue = (blue * brightness).toInt()
                //发送颜色指令
                val tempCommand =
                    buildColorCommand(red, green, blue)
                (activity as ColorMainActivity).sendCommandToAll(tempCommand)
            } else {
                (activity as ColorMainActivity).sendCommandToAll("7800000000F0EE")
            }

        }
    }

    /**
     * Each component is 0 to 255 after the scaling above. The frame is "78", then the three
     * components in hex, then the fixed tail "00F0EE".
     */
    private fun buildColorCommand(red: Int, green: Int, blue: Int): String {
        Log.i("666", "red-->$red")
        Log.i("666", "green-->$green")
        Log.i("666", "blue-->$blue")
        return ("78" + CommonUtils.formatHexByte(red)
                + CommonUtils.formatHexByte(green)
                + CommonUtils.formatHexByte(blue) + "00F0EE")
    }


    private fun bindViews(view: View) {
        voiceLine = view.findViewById(R.id.voicLine)
        sensibilitySeekBar = view.findViewById(R.id.seekBarSensibility)
        sensibilitySeekBar?.setOnSeekBarChangeListener(this)
        //2、初始化并开启线程提交录音数据
        setupRecording()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        sensibility = seekBar?.progress!!
        Log.i("666", "sensibility-->$sensibility")
    }

    /**
     * Each call appends the seven colours again, so after the view is rebuilt colorList grows,
     * while the random pick still uses only the first seven. The recorder is created only when
     * none exists.
     */
    private fun setupRecording() {
        colorList.add(Color.rgb(255, 0, 255))
        colorList.add(Color.rgb(0, 0, 255))
        colorList.add(Color.rgb(0, 255, 255))
        colorList.add(Color.rgb(0, 255, 0))
        colorList.add(Color.rgb(255, 255, 0))
        colorList.add(Color.rgb(255, 0, 0))
        colorList.add(Color.rgb(128, 0, 128))

        if (recorder == null) {
            recorder = MediaRecorder()
        }


        // The output goes to hello.log at the external storage root, created here if absent.
        val mFileName = Environment.getExternalStorageDirectory().path

        logFile = File(mFileName, "hello.log")
        if (logFile != null && !logFile!!.exists()) {
            try {
                logFile!!.createNewFile()
            } catch (e: IOException) {
                // Without storage permission the file cannot be made yet; the permissions are
                // asked for below.
                e.printStackTrace()
            }
        }

        //4、 检查录音权限和写文件的权限
        val audioPermission = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.RECORD_AUDIO)
        //已有权限，开启线程提交录音数据
        if (audioPermission == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            //申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both permissions go in one request with code 1001, and
                // onRequestPermissionsResult reads the grants in this order. Below Android M
                // nothing is requested and recording is not started here.
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
            }
            //startRecording()方法会在申请成功之后，才开启线程做录音操作
        }
    }

    /**
     * 开始录制音频文件
     */
    private fun startRecording() {
        //1、指定音频来源
        recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        //2、指定音频输出文件的格式
        recorder?.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
        //3、指定音频文件的编码
        recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
        //4、指定音频文件保存路径
        recorder?.setOutputFile(logFile?.absolutePath)
        // 600000 ms caps one recording at ten minutes.
        recorder?.setMaxDuration(600000)
        try {
            recorder?.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
            // An unprepared recorder cannot start, so nothing is recorded or polled.
            return
        }

        //启动录音
        recorder?.start()
        // The polling thread starts only after start() has run, so a failed prepare leaves nothing
        // polling.
        pollThread = Thread(this)
        pollThread?.start()
    }


    /**
     * BigDecimal(d) takes the exact binary value, so rounding up to two places can overshoot. The
     * float 0.1, widened to double, lies slightly above 0.1 and becomes 0.11, while 0.5 stays 0.5.
     */
    fun roundUp(d: Double): Double {
        val bd = BigDecimal(d)
        val bd1 = bd.setScale(2, RoundingMode.UP)
        return bd1.toDouble()
    }

    fun clearCache() {
        if (null != cache) {
            cache!!.clear()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_disco, null).apply {
            bindViews(this)
        }


    override fun onDestroy() {
        // Clearing running first ends the poll loop at its next check, and nulling the released
        // recorder makes queued handler messages return early.
        running = false
        recorder?.release()
        recorder = null
        super.onDestroy()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            running = false
            if (null != recorder) {
                try {
                    // stop() throws IllegalStateException when recording never started. That path
                    // releases the recorder and replaces it with a fresh instance, so reshowing can
                    // configure it again.
                    recorder?.stop()
                } catch (e: IllegalStateException) {
                    recorder?.release()
                    recorder = null
                    recorder = MediaRecorder()
                }

            }
            // The tab bar has just sent its own frame, so this one waits out the 100 ms send gate.
            Handler().postDelayed({ (activity as ColorMainActivity).sendCommandToAll("5600000000F0AA") }, 100)

        } else {
            // Set before startRecording so the new thread's loop condition holds. After stop() the
            // recorder is back in its initial state and is configured again, starting from the
            // audio source.
            running = true
            if (null != recorder) {
                startRecording()
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // grantResults follows the request order, with index 0 for audio and index 1 for storage;
        // any refusal shows the permission dialog instead of recording.
        if (requestCode == 1001) {
            //申请成功之后，短暂延迟并且再次尝试做录音操作
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                Handler().postDelayed({
                    startRecording()
                }, (1500).toLong())

            } else {
                CommonUtils.showPermissionDialog(activity)
            }
        }
    }

    override fun run() {
        // Stops when running is cleared or when a newer start has replaced pollThread. Since each
        // sleep is 80 ms, it sends about 12 messages a second. An interrupt only cuts a sleep
        // short, and the loop goes on.
        while (running && pollThread == Thread.currentThread()) {
            volumeHandler.sendEmptyMessage(0)
            //这里根据需求自行调整，阈值应该设大一些，否则该界面会不断刷新，显得很闪烁。
            try {
                Thread.sleep(80)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
