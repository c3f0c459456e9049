/*
 * Lets the user pick a color on an HSV wheel, dim it with a brightness bar and keep up to five
 * colors in slots stored through PreferenceStore. onCreateView calls bindViews, which wires the
 * wheel, the bar and the slots. Wheel changes and slot clicks go through updateColor, and bar
 * moves go through onProgressChanged. Both scale the stored red, green and blue by progress/100,
 * show the result in the labels and build a command, which is sent to
 * ColorMainActivity.sendCommandToAll when that is the host and otherwise kept in command.
 * selectedColor, progress and the channel fields are the state these paths share, so a slot long
 * press saves whatever color was applied last.
 */
package com.qc.ailed.widget.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.util.PreferenceStore
import com.qc.ailed.widget.HSVColorWheel
import com.qc.ailed.widget.activity.ColorMainActivity
import com.qc.ailed.widget.activity.SelectModeActivity

/**
 * Registers itself as the brightness bar's listener in bindViews, so the three SeekBar callbacks
 * below all belong to that one bar.
 */
class MultiColorFragment : Fragment(), SeekBar.OnSeekBarChangeListener {
    private var lightText: TextView? = null
    private var redText: TextView? = null
    private var greenText: TextView? = null
    private var blueText: TextView? = null
    private var colorResultView: View? = null
    /**
     * Last color given to updateColor, in full ARGB. It starts at 0, so a slot long-pressed before
     * any color is chosen saves 0 and its background becomes transparent.
     */
    var selectedColor = 0
        private set
    /**
     * Brightness in percent from the bar; 100 leaves the channels unchanged. It is kept here so
     * that updateColor scales a newly picked color by the bar's current position.
     */
    var progress = 100
        private set
    /**
     * Unscaled channels of selectedColor, 0 to 255 once a color is picked. Until then they are -1,
     * so moving the bar shows R -1 at 100 and R 0 below it, because -0.5 truncates to 0.
     */
    private var red = -1
    private var green = -1
    private var blue = -1
    /**
     * Last command built when the host is not ColorMainActivity, and by every delayed bar update.
     * It is written from the worker thread in updateColor as well as from the main thread.
     */
    private var command: String = ""

    private fun bindViews(view: View) {
        // Held in a local so the slot click listeners below can move the wheel to a stored color.
        val colorWheel = view.findViewById<HSVColorWheel>(R.id.color_picker_view)
        // 颜色改变
        colorWheel.setListener(object : HSVColorWheel.ColorChangeListener {
            override fun onColorChanged(color: Int) {
                updateColor(color)
            }
        })
        lightText = view.findViewById<TextView>(R.id.tvLight)
        redText = view.findViewById<TextView>(R.id.tvRed)
        greenText = view.findViewById<TextView>(R.id.tvGreen)
        blueText = view.findViewById<TextView>(R.id.tvBlue)
        colorResultView = view.findViewById<View>(R.id.viewColorResult)

        // 亮度条改变
        view.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(this)

        // 获取保存的颜色,并根据保存的紧接着调整颜色页面
        val firstColor = PreferenceStore.INSTANCE.getInt(activity, "firstColor")
        Log.i("999", "firstColor：$firstColor")
        val secondColor = PreferenceStore.INSTANCE.getInt(activity, "secondColor")
        Log.i("999", "secondColor：$secondColor")
        val thirdColor = PreferenceStore.INSTANCE.getInt(activity, "thirdColor")
        Log.i("999", "thirdColor：$thirdColor")
        val fourthColor = PreferenceStore.INSTANCE.getInt(activity, "fourthColor")
        Log.i("999", "fourthColor：$fourthColor")
        val fifthColor = PreferenceStore.INSTANCE.getInt(activity, "fifthColor")
        Log.i("999", "fifthColor：$fifthColor")
        // A slot with no saved color keeps its layout background. getInt gives -1 for a missing
        // key, which is also opaque white, so the key itself is looked for.
        if (PreferenceStore.INSTANCE.getPreferences(activity).contains("firstColor")) {
            view.findViewById<View>(R.id.viewFirstColor).setBackgroundColor(firstColor)
        }
        if (PreferenceStore.INSTANCE.getPreferences(activity).contains("secondColor")) {
            view.findViewById<View>(R.id.viewSecondColor).setBackgroundColor(secondColor)
        }
        if (PreferenceStore.INSTANCE.getPreferences(activity).contains("thirdColor")) {
            view.findViewById<View>(R.id.viewThirdColor).setBackgroundColor(thirdColor)
        }
        if (PreferenceStore.INSTANCE.getPreferences(activity).contains("fourthColor")) {
            view.findViewById<View>(R.id.viewFourthColor).setBackgroundColor(fourthColor)
        }
        if (PreferenceStore.INSTANCE.getPreferences(activity).contains("fifthColor")) {
            view.findViewById<View>(R.id.viewFifthColor).setBackgroundColor(fifthColor)
        }
        // 第一个设置保存颜色和调整颜色
        view.findViewById<RelativeLayout>(R.id.flFirstDIYLayout).setOnLongClickListener(View.OnLongClickListener {
            Log.i("999", "111111 setOnLongClickListener")
            // Stores the unscaled color that updateColor last received, not the brightness-scaled
            // values shown in the labels.
            PreferenceStore.INSTANCE.putInt(activity, "firstColor", selectedColor)
            view.findViewById<View>(R.id.viewFirstColor).setBackgroundColor(selectedColor)
            // Returning true consumes the long press, so the click listener on the same layout
            // does not also fire and load the slot's color straight back.
            return@OnLongClickListener true
        })
        view.findViewById<RelativeLayout>(R.id.flFirstDIYLayout).setOnClickListener(View.OnClickListener {
            Log.i("999", "111111 setOnClickListener")
            // Click loads the slot into the wheel and into the rest of the page. An empty slot
            // does nothing.
            if (PreferenceStore.INSTANCE.getPreferences(activity).contains("firstColor")){
                val colorInt = PreferenceStore.INSTANCE.getInt(activity, "firstColor")
                // updateColor is called as well, so the labels, the preview and the device follow
                // the slot and not only the wheel.
                colorWheel.setColor(colorInt)
                updateColor(colorInt)
            }
        })
        // 第2个设置保存颜色和调整颜色
        view.findViewById<FrameLayout>(R.id.flSecondDIYLayout).setOnLongClickListener(View.OnLongClickListener {
            Log.i("999", "222222 setOnLongClickListener")
            PreferenceStore.INSTANCE.putInt(activity, "secondColor", selectedColor)
            view.findViewById<View>(R.id.viewSecondColor).setBackgroundColor(selectedColor)
            return@OnLongClickListener true
        })
        view.findViewById<FrameLayout>(R.id.flSecondDIYLayout).setOnClickListener(View.OnClickListener {
            Log.i("999", "222222 setOnClickListener")
            if (PreferenceStore.INSTANCE.getPreferences(activity).contains("secondColor")){
                val colorInt = PreferenceStore.INSTANCE.getInt(activity, "secondColor")
                colorWheel.setColor(colorInt)
                updateColor(colorInt)
            }

        })
        // 第3个设置保存颜色和调整颜色
        view.findViewById<FrameLayout>(R.id.flThirdDIYLayout).setOnLongClickListener(View.OnLongClickListener {
            Log.i("999", "333333 setOnLongClickListener")
            PreferenceStore.INSTANCE.putInt(activity, "thirdColor", selectedColor)
            view.findViewById<View>(R.id.viewThirdColor).setBackgroundColor(selectedColor)
            return@OnLongClickListener true
        })
        view.findViewById<FrameLayout>(R.id.flThirdDIYLayout).setOnClickListener(View.OnClickListener {
            Log.i("999", "333333 setOnClickListener")
            if (PreferenceStore.INSTANCE.getPreferences(activity).contains("thirdColor")){
                val colorInt = PreferenceStore.INSTANCE.getInt(activity, "thirdColor")
                colorWheel.setColor(colorInt)
                updateColor(colorInt)
            }

        })
        // 第4个设置保存颜色和调整颜色
        view.findViewById<FrameLayout>(R.id.flFourthDIYLayout).setOnLongClickListener(View.OnLongClickListener {
            Log.i("999", "4444444 setOnLongClickListener")
            PreferenceStore.INSTANCE.putInt(activity, "fourthColor", selectedColor)
            view.findViewById<View>(R.id.viewFourthColor).setBackgroundColor(selectedColor)
            return@OnLongClickListener true
        })
        view.findViewById<FrameLayout>(R.id.flFourthDIYLayout).setOnClickListener(View.OnClickListener {
            Log.i("999", "4444444 setOnClickListener")
            if (PreferenceStore.INSTANCE.getPreferences(activity).contains("fourthColor")){
                val colorInt = PreferenceStore.INSTANCE.getInt(activity, "fourthColor")
                colorWheel.setColor(colorInt)
                updateColor(colorInt)
            }

        })
        // 第5个设置保存颜色和调整颜色
        view.findViewById<FrameLayout>(R.id.flFifthDIYLayout).setOnLongClickListener(View.OnLongClickListener {
            Log.i("999", "555555 setOnLongClickListener")
            PreferenceStore.INSTANCE.putInt(activity, "fifthColor", selectedColor)
            view.findViewById<View>(R.id.viewFifthColor).setBackgroundColor(selectedColor)
            return@OnLongClickListener true
        })
        view.findViewById<FrameLayout>(R.id.flFifthDIYLayout).setOnClickListener(View.OnClickListener {
            Log.i("999", "555555 setOnClickListener")
            if (PreferenceStore.INSTANCE.getPreferences(activity).contains("fifthColor")){
                val colorInt = PreferenceStore.INSTANCE.getInt(activity, "fifthColor")
                colorWheel.setColor(colorInt)
                updateColor(colorInt)
            }

        })
    }

    /**
     * The color and its channel values are stored on the calling thread, where the brightness bar
     * and the slots read them. The command is built and sent on a new thread from the values
     * scaled by the current brightness, which the labels below show as well.
     */
    private fun updateColor(color: Int) {
        selectedColor = color
        // Masks and shifts out each 8-bit channel, dropping alpha. For example, 0xFF3366CC gives
        // red 51, green 102 and blue 204.
        red = (color and 0x00ff0000) shr 16
        green = (color and 0x0000ff00) shr 8
        blue = color and 0x000000ff
        // Truncating scale by brightness: at progress 50 the example above becomes 25, 51 and 102.
        val newRed = (red * (progress / 100.0f)).toInt()
        val newGreen = (green * (progress / 100.0f)).toInt()
        val newBlue = (blue * (progress / 100.0f)).toInt()
        // The scaled values are computed before the thread starts, so the thread uses this call's
        // brightness even if the bar moves meanwhile. A new thread is started for every color
        // change.
        Thread {
                // Copying getActivity() into a local lets the is-check smart-cast it. When the
                // fragment has no activity, the check fails and the command is only stored.
                val activity = activity
                if (activity is ColorMainActivity) {
                    // The command is 56, then the three scaled channels each passed through
                    // formatHexByte, then 00F0AA. onProgressChanged builds the same layout.
                    val cmd =
                            "56" + CommonUtils.formatHexByte(newRed) + CommonUtils
                                    .formatHexByte(newGreen) + CommonUtils.formatHexByte(newBlue) + "00F0AA"
                    activity.sendCommandToAll(cmd)
                } else {
                    command =
                            "56" + CommonUtils.formatHexByte(newRed) + CommonUtils
                                    .formatHexByte(newGreen) + CommonUtils.formatHexByte(newBlue) + "00F0AA"
                }
        }.start()


        // The labels show the scaled channels, while the preview below shows the unscaled color,
        // so the preview does not dim with the bar.
        redText?.setText("R " + newRed)
        greenText?.setText("G " + newGreen)
        blueText?.setText("B " + newBlue)
        colorResultView?.setBackgroundColor(color)
    }

    /**
     * Runs after onCreateView, so view is already set. Under SelectModeActivity the slot row is
     * hidden whenever the first slot layout is found in the view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);
        if (activity is SelectModeActivity){
            val flFirstDIYLayout = view?.findViewById<RelativeLayout>(R.id.flFirstDIYLayout)
            if (flFirstDIYLayout != null) {
                // view cannot be null here, because flFirstDIYLayout was just found in it.
                val llDIYLayout = view!!.findViewById<LinearLayout>(R.id.llDiyLayout)
                llDIYLayout.visibility = View.GONE
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        // Inflated with a null parent, so layout_ attributes on the XML root are not applied.
        // bindViews runs before the view is returned, so every listener exists once the page is
        // shown.
        val view = inflater.inflate(R.layout.fragment_multicolor, null)
        bindViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs for user drags and programmatic changes alike, since fromUser is not checked. The
     * labels update at once, and the command follows 100 ms later.
     */
    override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
        progress = value
        lightText?.setText(value.toString())

        val newRed = (red * (value / 100.0f)).toInt()
        val newGreen = (green * (value / 100.0f)).toInt()
        val newBlue = (blue * (value / 100.0f)).toInt()
        redText?.text = "R $newRed"
        greenText?.text = "G $newGreen"
        blueText?.text = "B $newBlue"
        // Handler() binds to the calling thread's looper, which is the main thread for SeekBar
        // callbacks. No earlier post is cancelled, so a drag through several values sends one
        // command per value, each 100 ms after that value was reached.
        Handler().postDelayed({
            val activity = activity
            if (activity is ColorMainActivity) {
                val cmd =
                        "56" + CommonUtils.formatHexByte(newRed) + CommonUtils
                                .formatHexByte(newGreen) + CommonUtils.formatHexByte(newBlue) + "00F0AA"
                activity.sendCommandToAll(cmd)
            }
            // Unlike updateColor, this stores the command whatever the host is, including after it
            // has been sent.
            command =
                    "56" + CommonUtils.formatHexByte(newRed) + CommonUtils
                            .formatHexByte(newGreen) + CommonUtils.formatHexByte(newBlue) + "00F0AA"
        }, 100)

    }

    /**
     * Touch start and stop only log; all sending is driven by onProgressChanged.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        Log.i("666", "start touch")
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        Log.i("666", "stop touch")
    }
}
