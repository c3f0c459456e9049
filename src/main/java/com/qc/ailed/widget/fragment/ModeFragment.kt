/*
 * Lets the user pick a lighting mode and a speed, and turns each choice into one command string.
 * The mode names come from a string-array resource shown in a WheelView. The wheel, the previous
 * and next buttons and the speed slider all update shared state (modeIndex, speedCode) and then
 * call sendModeCommand. That method joins a four-character mode code, the speed code and a fixed
 * suffix. It either sends the result through ColorMainActivity or keeps it in modeCommand when the
 * host is SelectModeActivity, and showing the fragment again resends the current frame.
 */
package com.qc.ailed.widget.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.listener.OnWheelSelectedListener
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.widget.WheelView
import com.qc.ailed.widget.activity.ColorMainActivity
import com.qc.ailed.widget.activity.SelectModeActivity

class ModeFragment : Fragment(), SeekBar.OnSeekBarChangeListener {
    private var wheelView: WheelView? = null
    private var modelNameView: TextView? = null
    private var speedValueView: TextView? = null
    // 当前模式
    private var modeIndex = 0
    private var cache: HashMap<Any, Any>? = null
    //100~0
    private var speedCode = "01"
    //模式指令
    private var modeCommand = ""
    //模式名称
    private var modeValue = ""




    /**
     * Must run once for each inflated view, since it reads the mode names afresh and attaches
     * every listener; onCreateView calls it on each new view.
     */
    private fun bindViews(view: View) {
        wheelView = view.findViewById(R.id.myWheelView)
        modelNameView = view.findViewById(R.id.fragment_functions_tvModelName)
        speedValueView = view.findViewById(R.id.fragment_functions_tvSpeedValue)
        val list = ArrayList<String>()
        // listOf wraps the whole array as a single element, so this loop runs once and copies
        // every name into list.
        for (value in listOf(resources.getStringArray(R.array.mode_value))) {
            list.addAll(value)
        }
        wheelView?.setItems(list, 0)

        wheelView?.setWheelViewSelectedListener(object : OnWheelSelectedListener {
            override fun onWheelSelected(myWheelView: WheelView, data: List<String>, index: Int) {
                modelNameView?.text = data[index]
                modeIndex = index
                modeValue = data[index]
                sendModeCommand()
            }
        })
        // Fixed when the views are bound, and both buttons wrap around it: with 20 names, Prev at
        // index 0 jumps to 19 and Next at 19 jumps back to 0.
        val lastIndex = list.size - 1
        view.findViewById<ImageButton>(R.id.fragment_functions_btnPrev).setOnClickListener {
            modeIndex = if (modeIndex == 0) lastIndex else modeIndex - 1
            wheelView?.setSelectedItemIndex(modeIndex)
            sendModeCommand()
        }
        view.findViewById<ImageButton>(R.id.fragment_functions_btnNext).setOnClickListener {
            modeIndex = if (modeIndex == lastIndex) 0 else modeIndex + 1
            wheelView?.setSelectedItemIndex(modeIndex)
            sendModeCommand()
        }

        view.findViewById<SeekBar>(R.id.fragment_functions_seekBarSpeed).setOnSeekBarChangeListener(this@ModeFragment)

    }


    /**
     * Indexes 0 to 19 map to the consecutive codes BB25 to BB38. An index outside that range
     * leaves currentMode empty, so the frame holds only the speed code and suffix. For example,
     * index 10 with speed code "01" gives "BB2F0144".
     */
    private fun sendModeCommand(){
        var currentMode = ""
        when (modeIndex) {
            0 -> {
                currentMode = "BB25"
            }
            1 -> {
                currentMode = "BB26"
            }
            2 -> {
                currentMode = "BB27"
            }
            3 -> {
                currentMode = "BB28"
            }
            4 -> {
                currentMode = "BB29"
            }
            5 -> {
                currentMode = "BB2A"
            }
            6 -> {
                currentMode = "BB2B"
            }
            7 -> {
                currentMode = "BB2C"
            }
            8 -> {
                currentMode = "BB2D"
            }
            9 -> {
                currentMode = "BB2E"
            }
            10 -> {
                currentMode = "BB2F"
            }
            11 -> {
                currentMode = "BB30"
            }
            12 -> {
                currentMode = "BB31"
            }
            13 -> {
                currentMode = "BB32"
            }
            14 -> {
                currentMode = "BB33"
            }
            15 -> {
                currentMode = "BB34"
            }
            16 -> {
                currentMode = "BB35"
            }
            17 -> {
                currentMode = "BB36"
            }
            18 -> {
                currentMode = "BB37"
            }
            19 -> {
                currentMode = "BB38"
            }
        }

        val stringBuffer = StringBuffer()
        stringBuffer.append(currentMode).append(speedCode).append("44")
        // The host decides the outcome: ColorMainActivity sends the frame at once,
        // SelectModeActivity only stores it in modeCommand, and any other host, or none, drops it.
        if(activity is ColorMainActivity){
            (activity as ColorMainActivity).sendCommandToAll(stringBuffer.toString())
        }else if(activity is SelectModeActivity){
            modeCommand = stringBuffer.toString()
        }
    }




    /**
     * Holds "01" until the speed slider is first released.
     */
    fun getSpeedCode(): String {
        return speedCode
    }

    fun getModeValue():String{
        return modeValue
    }

    fun clearCache() {
        if (null != cache) {
            cache!!.clear()
        }

    }


    /**
     * Inflating with a null root means the layout root's own layout parameters are not resolved
     * against container; bindViews then wires up the new view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_internal_mode, null).apply {
            bindViews(this)
        }


    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again resends the current mode and speed, after the 100 ms send gate
        // that the tab bar's own frame has just opened.
        if(!hidden){
            Handler().postDelayed({ sendModeCommand() }, 100)
        }

    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only the label follows the drag; the speed code and the resend wait for
        // onStopTrackingTouch.
        speedValueView?.text = progress.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Inverts the slider, so progress 30 gives temp 70.
        val temp = 100 - seekBar?.progress!!
        Log.i("666","currProgress:"+seekBar?.progress!!)
        Log.i("666","temp:"+temp)
        var speed = (if (temp == 0) 1 else temp) * 31/100  +10

        if(speed>31){
            speed = 31
        }
        Log.i("666","speed:"+speed)
        speed = if (speed == 0) {
            1
        } else {
            temp
        }
        //将数字转成16进制
        speedCode = CommonUtils.formatHexByte(speed)
        // Releasing the slider resends the current mode with the new speed at once, even when the
        // mode itself has not changed.
        sendModeCommand()
    }

}
