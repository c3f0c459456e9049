/*
 * Shows the camera preview and turns the colour at the frame centre into a light command on every
 * frame. openCamera needs two things: the preview surface must exist (surfaceHolder, set by
 * surfaceCreated) and CAMERA must be granted. surfaceCreated, onResume and the permission result
 * each try to open it, and its guards make extra calls do nothing. Each frame goes through
 * onPreviewFrame to centerColor, the on-screen swatch and sendCommandToAll. releaseCamera runs on
 * every path that loses the surface or the screen, and stores the last colour in ColorStore so
 * onCreateView can show it next time.
 */
package com.qc.ailed.widget.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.alarm.ColorStore
import com.qc.ailed.util.CameraUtil
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.widget.activity.ColorMainActivity

/**
 * 取色页: 相机预览, 取画面中心 (CircleView 标出) 的颜色发给灯。
 */
class PickColorFragment : Fragment(), SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Code for the CAMERA request; onRequestPermissionsResult ignores every other code.
     */
    private val cameraRequestCode = 1003
    private var previewLayout: View? = null
    private var surfaceView: SurfaceView? = null
    private var colorView: View? = null
    private var colorText: TextView? = null
    // Set while the preview surface exists; the camera can only show on a created surface.
    private var surfaceHolder: SurfaceHolder? = null
    private var camera: Camera? = null
    /**
     * Updated by every preview frame; it is -1 until a colour is known or restored.
     */
    private var pickedColor = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pick_color, null)
        previewLayout = view.findViewById(R.id.flPreview)
        surfaceView = view.findViewById(R.id.svPreview)
        // Registering here is what lets surfaceCreated and surfaceDestroyed below drive the
        // camera.
        surfaceView?.holder?.addCallback(this)
        colorView = view.findViewById(R.id.viewPickedColor)
        colorText = view.findViewById(R.id.tvPickedColor)
        // 显示上次取到的颜色, -1 表示没有
        pickedColor = ColorStore.getLastPickedColor(activity)
        if (pickedColor != -1) {
            showColor(pickedColor)
        }
        return view
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            // The result comes to onRequestPermissionsResult below, which opens the camera when
            // permission is granted.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
        }
    }

    /**
     * Nothing to do here: openCamera has already chosen the preview size and sized the
     * SurfaceView.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Cleared first so that an onResume before the next surfaceCreated does not open the
        // camera onto a destroyed surface.
        surfaceHolder = null
        releaseCamera()
    }

    /**
     * Opens the camera when the surface exists, the permission is held and none is open yet.
     * The preview size is the best match for the preview area; the SurfaceView is then sized to
     * cover that area at the preview's ratio, centred, so the frame centre stays under the
     * CircleView.
     */
    private fun openCamera() {
        if (camera != null || surfaceHolder == null
            || ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Camera.open() opens the first back-facing camera. The parameters are applied before
        // startPreview, because the preview size has to be fixed before the preview runs.
        val camera = Camera.open()
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val width = previewLayout!!.width
        val height = previewLayout!!.height
        val parameters = camera.parameters
        val size = CameraUtil.getOptimalPreviewSize(parameters.supportedPreviewSizes, width, height, isPortrait)
        parameters.setPreviewSize(size.width, size.height)
        camera.parameters = parameters
        CameraUtil.setCameraDisplayOrientation(activity, camera)
        // fit holds the width and then the height, as the lines below use it.
        val fit = CameraUtil.fitAspectRatio(size, width, height, isPortrait)
        val params = surfaceView!!.layoutParams
        params.width = fit[0]
        params.height = fit[1]
        surfaceView!!.layoutParams = params
        camera.setPreviewDisplay(surfaceHolder)
        // Registered before startPreview, so the very first frame reaches onPreviewFrame.
        camera.setPreviewCallback(this)
        camera.startPreview()
        // Stored only at the end, so a non-null camera means the preview is running.
        this.camera = camera
    }

    /**
     * The last colour is kept in ColorStore when the camera closes, not on every frame.
     */
    private fun releaseCamera() {
        val camera = camera ?: return
        // The callback is removed before stopPreview and release, so no frame reaches
        // onPreviewFrame from a released camera.
        camera.setPreviewCallback(null)
        camera.stopPreview()
        camera.release()
        this.camera = null
        // Reached only when a camera was open, so repeated calls store the colour once.
        ColorStore.setLastPickedColor(activity, pickedColor)
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        // The preview format is never set here, so frames arrive in the Camera default NV21 layout
        // that centerColor expects.
        pickedColor = centerColor(data, size.width, size.height)
        showColor(pickedColor)
        // 与颜色页相同的指令 "56RRGGBB00F0AA"; sendCommandToAll drops sends closer than 100 ms
        (activity as ColorMainActivity).sendCommandToAll("56" + CommonUtils.formatHexByte(Color.red(pickedColor))
                + CommonUtils.formatHexByte(Color.green(pickedColor)) + CommonUtils.formatHexByte(Color.blue(pickedColor)) + "00F0AA")
    }

    private fun showColor(color: Int) {
        colorView?.setBackgroundColor(color)
        // Alpha is masked off: opaque orange 0xFFFF8000 shows as #FF8000.
        colorText?.text = String.format("#%06X", color and 0xffffff)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == cameraRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                CommonUtils.showPermissionDialog(activity)
            }
        }
    }

    /**
     * A pause that keeps the surface (e.g. a dialog activity on top) gets the camera back here;
     * otherwise surfaceCreated opens it.
     */
    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        super.onPause()
        // Together with onResume, this keeps the camera running only while the fragment is
        // resumed.
        releaseCamera()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding does not pause a fragment, so a hidden page releases the camera here.
        if (hidden) {
            releaseCamera()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseCamera()
    }

    companion object {
        /**
         * Colour of the centre pixel of an NV21 frame: width*height luma bytes, then one V,U
         * pair per 2x2 block, rows of width bytes. BT.601 full range: 128 is zero chroma.
         */
        @JvmStatic
        fun centerColor(data: ByteArray, width: Int, height: Int): Int {
            val x = width / 2
            val y = height / 2
            val luma = data[y * width + x].toInt() and 0xff
            // Example: for 640 x 480, x is 320 and y is 240. The luma byte is at 240 * 640 + 320 =
            // 153920 and the chroma pair at 307200 + 120 * 640 + 320 = 384320. Clearing bit 0 of x
            // keeps an odd x on the V byte of its pair.
            val uvIndex = width * height + (y / 2) * width + (x and 1.inv())
            val v = (data[uvIndex].toInt() and 0xff) - 128
            val u = (data[uvIndex + 1].toInt() and 0xff) - 128
            // A grey pixel (luma 128, both chroma bytes 128) gives rgb(128, 128, 128). coerceIn
            // clamps overshoot: luma 200 with v 100 gives red 340, stored as 255.
            val red = (luma + 1.402f * v).toInt().coerceIn(0, 255)
            val green = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
            val blue = (luma + 1.772f * u).toInt().coerceIn(0, 255)
            return Color.rgb(red, green, blue)
        }
    }
}
