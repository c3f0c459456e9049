/*
 * Plays a chosen song and, while it plays, drives every connected light from the song's loudness.
 * play builds and starts a MediaPlayer, attaches a Visualizer to its audio session and schedules
 * run. run reads a waveform, turns its peak into decibels and then brightness, scales the current
 * colour, sends one command and reschedules itself every 100 ms. stopMusic tears all of this down;
 * it runs before each new song, on completion, and when the fragment is hidden, paused or loses
 * its view, so nothing plays or sends in the background.
 */
package com.qc.ailed.widget.fragment

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.widget.activity.ColorMainActivity
import com.qc.ailed.widget.dialog.MusicListDialog
import java.io.File
import java.io.IOException
import java.util.Random

/**
 * 音乐页: 选歌播放, 灯光按音乐的响度变化, 与律动页按麦克风音量变化的方式相同。
 */
class MusicFragment : Fragment(), Runnable {

    /**
     * Code for the RECORD_AUDIO request made here; onRequestPermissionsResult ignores every other
     * code.
     */
    private val audioRequestCode = 1002
    private var songText: TextView? = null
    private var player: MediaPlayer? = null
    // Visualizer reads the waveform of the player's audio session; it needs RECORD_AUDIO.
    private var visualizer: Visualizer? = null
    /**
     * play uses this size as the Visualizer capture size, so each getWaveForm fills the whole
     * array.
     */
    private val waveForm = ByteArray(256)
    /**
     * Created with the fragment, so run is posted on the looper of the thread that created the
     * fragment.
     */
    private val handler = Handler()
    /**
     * stopMusic resets neither counter, so the colour cycle carries over from one song to the
     * next.
     */
    private var tickCount = 0
    private var colorIndex = 0
    // 与律动页相同的七种颜色
    private val colorList = intArrayOf(
        Color.rgb(255, 0, 255), Color.rgb(0, 0, 255), Color.rgb(0, 255, 255), Color.rgb(0, 255, 0),
        Color.rgb(255, 255, 0), Color.rgb(255, 0, 0), Color.rgb(128, 0, 128)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_music, null)
        songText = view.findViewById(R.id.tvSongName)
        view.findViewById<View>(R.id.btnSelectMusic).setOnClickListener {
            // 先取得录音权限: 灯光跟随音乐用的 Visualizer 需要它
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                showMusicList()
            } else {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), audioRequestCode)
            }
        }
        return view
    }

    private fun showMusicList() {
        val dialog = MusicListDialog(activity)
        // The dialog reads its listener when it builds the list, so it is set before show().
        dialog.setListener(object : MusicListDialog.OnMusicSelectListener {
            override fun onSelected(path: String) {
                dialog.dismiss()
                play(File(path).name) { setDataSource(path) }
            }
        })
        dialog.show()
    }

    /**
     * 播放歌曲: source sets the data source of the new player. The previous song is stopped first.
     */
    private fun play(title: String?, source: MediaPlayer.() -> Unit) {
        // Stopping first leaves at most one player and one visualizer alive; if the new song then
        // fails to prepare, nothing plays.
        stopMusic()
        val player = MediaPlayer()
        try {
            // prepare is synchronous, so a bad path or uri raises its IOException here rather than
            // later.
            player.source()
            player.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
            player.release()
            return
        }
        // 播放结束后停止灯光跟随
        player.setOnCompletionListener { stopMusic() }
        player.start()
        this.player = player
        songText?.text = title
        // Without RECORD_AUDIO (a uri from onActivityResult) the song plays and the light stays.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            visualizer = Visualizer(player.audioSessionId).apply {
                captureSize = waveForm.size
                enabled = true
            }
            // The first tick comes 100 ms after the song starts. It is only posted when a
            // visualizer exists, which is why run can use visualizer!!.
            handler.postDelayed(this, 100)
        }
    }

    /**
     * One tick every 100 ms, the shortest gap that CommonUtils.isSendTooFrequent lets through.
     */
    override fun run() {
        visualizer!!.getWaveForm(waveForm)
        // 波形是无符号 8 位采样, 128 为静音。峰值乘 256 换成 16 位振幅, 再按律动页的方法算分贝:
        // 振幅/100 取 20*log10, 满幅约 50 分贝。
        var peak = 0
        for (b in waveForm) {
            // Distance of each unsigned sample from 128; a byte of 0 gives 128, the largest peak.
            peak = Math.max(peak, Math.abs((b.toInt() and 0xff) - 128))
        }
        val ratio = peak * 256 / 100.0
        // Worked numbers: peak 10 gives ratio 25.6, about 28 dB; peak 1 gives 2.56, about 8 dB. A
        // silent buffer gives ratio 0 and is held at 0 dB, so log10 is never taken of 0.
        val db = if (ratio > 1) 20 * Math.log10(ratio) else 0.0

        // 30 ticks, about 3 s, between colour changes
        tickCount++
        if (tickCount == 30) {
            // The new pick may equal the current colour.
            colorIndex = Random().nextInt(colorList.size)
            tickCount = 0
        }
        // 分段同律动页: 35 分贝以上按 db/45 (最大 1), 6..35 按 db/50, 更低则熄灭 ("7800000000F0EE")
        val brightness = when {
            db.toInt() > 35 -> Math.min(db / 45, 1.0)
            // Examples: 28 dB gives 0.56, 37.7 dB gives 0.84, and 45 dB or more gives 1. Crossing
            // from 35 to 36 dB jumps the level from 0.7 to 0.8.
            db.toInt() >= 6 -> db / 50
            else -> 0.0
        }
        val color = colorList[colorIndex]
        // Each channel is scaled, then truncated: red 255 at brightness 0.56 becomes 142. The host
        // must be ColorMainActivity for the cast below.
        val command = ("78" + CommonUtils.formatHexByte((Color.red(color) * brightness).toInt())
                + CommonUtils.formatHexByte((Color.green(color) * brightness).toInt())
                + CommonUtils.formatHexByte((Color.blue(color) * brightness).toInt()) + "00F0EE")
        (activity as ColorMainActivity).sendCommandToAll(command)
        handler.postDelayed(this, 100)
    }

    private fun stopMusic() {
        // Callbacks are removed before the visualizer is released, so no pending tick can read it
        // afterwards.
        handler.removeCallbacks(this)
        visualizer?.release()
        visualizer = null
        player?.release()
        // With nothing playing every step does nothing, which lets all the lifecycle hooks below
        // call it.
        player = null
    }

    /**
     * ColorMainActivity hands on request code 0 results: a picked audio uri is played.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode == 0 && resultCode == RESULT_OK && uri != null) {
            // The uri's last path segment becomes the shown title.
            play(uri.lastPathSegment) { setDataSource(activity, uri) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == audioRequestCode) {
            // Fragment.requestPermissions routes the result here; a denial shows the permission
            // dialog instead of the list.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showMusicList()
            } else {
                CommonUtils.showPermissionDialog(activity)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding a fragment does not pause it, so hiding has to stop the music as well.
        if (hidden) {
            stopMusic()
        }
    }

    override fun onPause() {
        super.onPause()
        stopMusic()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopMusic()
    }
}
