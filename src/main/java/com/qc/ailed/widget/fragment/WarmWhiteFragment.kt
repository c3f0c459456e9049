/*
 * Drives the warm-white level of every light from a brightness wheel and two buttons. Each control
 * calls ColorMainActivity.sendCommandToAll with a frame of fixed bytes around one level byte. The
 * black button puts 00 in that place and the warm button puts ff. The wheel angle is shifted half
 * a turn and scaled to a byte before sending. Both buttons, and showing the fragment again, reset
 * the wheel to 180.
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
import com.qc.ailed.R
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.widget.HSVBrightnessWheel
import com.qc.ailed.widget.activity.ColorMainActivity

class WarmWhiteFragment : Fragment() {
    private var blackButton: ImageButton? = null

    private var warmButton: ImageButton? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_warm_white, null)

        blackButton = view.findViewById(R.id.fragment_warmwhite_imgbtnBlack)
        warmButton = view.findViewById(R.id.fragment_warmwhite_imgbtnWarm)

        view.findViewById<HSVBrightnessWheel>(R.id.fragment_coolwhite_hSVCoolColor).setAngle(180)
        blackButton?.setOnClickListener {
            view.findViewById<HSVBrightnessWheel>(R.id.fragment_coolwhite_hSVCoolColor).setAngle(180)
            (activity as ColorMainActivity).sendCommandToAll("56000000000FAA")
        }
        warmButton?.setOnClickListener {
            view.findViewById<HSVBrightnessWheel>(R.id.fragment_coolwhite_hSVCoolColor).setAngle(180)
            (activity as ColorMainActivity).sendCommandToAll("56000000ff0FAA")
        }
        view.findViewById<HSVBrightnessWheel>(R.id.fragment_coolwhite_hSVCoolColor).setListener(object : HSVBrightnessWheel.AngleListener {
            override fun onAngleChanged(angle: Int) {
                // Shifts the angle so that the wheel's reset position of 180 maps to 0. For
                // example, 200 becomes 20, 90 becomes 270, and anything outside 0..360 becomes 0.
                val angleInt = if (180 <= angle && angle <= 360) {
                    angle - 180
                } else if (0 <= angle && 180 >= angle) {
                    angle + 180
                } else {
                    0
                }
                // Scales to a byte with truncation: 270 gives 270 / 360 * 255 = 191.25, so 191.
                // The largest input, 359 from angle 179, gives 254.
                val rcolor = (angleInt.toFloat()  / 360 * 255).toInt()
                Log.i("666","color->$rcolor")
                (activity as ColorMainActivity).sendCommandToAll("56000000${CommonUtils.formatHexByte(rcolor)}0FAA")
            }

        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden){
            if (view!=null)
                // The fragment's view is null before onCreateView, so the wheel is reset only once
                // it exists.
                view!!.findViewById<HSVBrightnessWheel>(R.id.fragment_coolwhite_hSVCoolColor)?.setAngle(180)
            // The tab bar has just sent its own frame, so this one waits out the 100 ms send gate.
            Handler().postDelayed({ (activity as ColorMainActivity).sendCommandToAll("56000000ff0FAA") }, 100)
        }
    }
}
