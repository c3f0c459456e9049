/*
 * Lets the user drag a picker view over a scene image to sample a colour, and optionally replace
 * the image from the camera or the gallery. initViews reads the incoming image bytes from
 * ByteCache and the pos and currColor extras, sizes the square scene view and the colour swatch,
 * and wires every listener. The picker's touch listener samples a pixel into selectedColor when
 * the finger lifts. Camera and gallery results arrive in onActivityResult, which replaces
 * sceneBitmap and sets sceneChanged. Save writes sceneBitmap back to ByteCache as PNG and returns
 * pos and selectedColor in the result intent.
 */
package com.qc.ailed.widget.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.qc.ailed.R
import com.qc.ailed.util.BitmapUtil
import com.qc.ailed.util.ByteCache
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.widget.dialog.PhotoSourceDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

import kotlin.math.roundToInt

class EditSceneActivity : AppCompatActivity() {


    /**
     * Finger position inside the picker at ACTION_DOWN. Each MOVE adds event position minus this
     * to the picker's current position, which keeps the grab point under the finger.
     */
    private var touchDownX: Float = 0.toFloat()
    private var touchDownY: Float = 0.toFloat()
    /**
     * Picker x at ACTION_DOWN, compared at ACTION_UP to decide the listener's return value.
     */
    private var pickViewStartX: Float = 0.toFloat()
    /**
     * Image that colours are sampled from; camera and gallery results replace it, and Save writes
     * it back to ByteCache.
     */
    private var sceneBitmap: Bitmap? = null
    /**
     * The three request codes tell apart the callbacks in onRequestPermissionsResult and
     * onActivityResult.
     */
    private val cameraPermissionRequestCode = 291
    private val cameraRequestCode = 1000
    private val pickImageRequestCode = 293
    private val cameraDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera"
    /**
     * Set by openCamera and read by the camera branch of onActivityResult, so it must hold the
     * same file between those two calls.
     */
    private var photoFile: File? = null
    /**
     * Stays yellow only when the caller passes pos -1; otherwise the incoming currColor replaces
     * it.
     */
    private var selectedColor = Color.YELLOW
    private var sceneChanged = false

    /**
     * Must run after setContentView, because every findViewById here expects the
     * activity_edit_scene layout.
     */
    private fun initViews() {
        findViewById<ImageButton>(R.id.activity_scene_layout_btnBack).setOnClickListener(View.OnClickListener { finish() })
        if (intent.getStringExtra("title") != null) {
            val view = findViewById<TextView>(R.id.activity_scene_layout_tvTitle)
            view.setText(intent.getStringExtra("title"))
        }

        // Raw screen size in pixels; screenWidth is both the side of the square scene view and the
        // bound used when clamping the picker.
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)

        val screenWidth = outMetrics.widthPixels
        val screenHeight = outMetrics.heightPixels

        // The scene view gets the display width as its height, so a 1080 px wide screen gives a
        // 1080 x 1080 view.
        val height = CommonUtils.getDisplayMetrics(this).widthPixels
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        val view = findViewById<ImageView>(R.id.activity_scene_layout_SceneView1)
        view.setLayoutParams(params)

        // currColor is read as a Long and narrowed with toInt, which keeps its low 32 bits, so the
        // default -1 becomes the int -1.
        val pos = intent.getIntExtra("pos", 0)
        val currColor = intent.getLongExtra("currColor", -0x1)


        if (pos != -1) {
            selectedColor = currColor.toInt()
        }
        // ByteCache must already hold the image bytes; if data is null, the !! throws before any
        // view is filled.
        val msg = ByteCache.INSTANCE.data
        sceneBitmap = BitmapFactory.decodeByteArray(msg, 0, msg!!.size)

        // The swatch takes the height left below the square view minus 60 dp and 55 dp; on a 1080
        // x 1920 screen, with 180 and 165 px for those, it is 1920 - 1080 - 180 - 165 = 495 px.
        val viewPickHeight = screenHeight - screenWidth - CommonUtils.dpToPx(this, 60f) - CommonUtils.dpToPx(this, 55f)
        val pickParams = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewPickHeight)

        val viewPick = findViewById<View>(R.id.viewSelectedColor)
        viewPick.setLayoutParams(pickParams)

        findViewById<ImageView>(R.id.activity_scene_layout_SceneView1).setImageBitmap(sceneBitmap)
        findViewById<Button>(R.id.activity_scene_layout_btnSave).setOnClickListener {
            // Save acts only when the colour differs from the incoming one or a new picture was
            // chosen; otherwise the activity stays open.
            if (selectedColor != currColor.toInt() || sceneChanged) {
                // The caller gets back the pos it sent, so it can match the result to its own
                // item.
                val result = Intent()
                result.putExtra("pos", pos)
                result.putExtra("currColor", selectedColor)

                // PNG is lossless, so the quality value 100 has no effect; if sceneBitmap is null,
                // the bytes are empty.
                val baos = ByteArrayOutputStream()
                sceneBitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val bytes = baos.toByteArray()

                // The edited image returns through ByteCache and not through the intent, so the
                // caller must read it there after RESULT_OK.
                ByteCache.INSTANCE.data = bytes

                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }



        // Returning true on ACTION_DOWN makes the picker receive the later MOVE and UP events of
        // the same gesture.
        findViewById<ImageView>(R.id.ivPickColor).setOnTouchListener(View.OnTouchListener { v, event ->
            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                    pickViewStartX = findViewById<ImageView>(R.id.ivPickColor).x
                    true
                }

                // Each axis is clamped separately. With screenWidth 1080 and a 60 px picker, x
                // 1000 plus xOff 40 gives 1100 > 1080, so x becomes 1020. Past the lower end y
                // becomes screenWidth - width - 20, and any negative result snaps to 0.
                MotionEvent.ACTION_MOVE -> {
                    val xOff = event.x - touchDownX
                    val yOff = event.y - touchDownY
                    val startX = findViewById<ImageView>(R.id.ivPickColor).x
                    val startY = findViewById<ImageView>(R.id.ivPickColor).y
                    val width = findViewById<ImageView>(R.id.ivPickColor).width
                    val height = findViewById<ImageView>(R.id.ivPickColor).height
                    if (startX + xOff + height > screenWidth) {
                        findViewById<ImageView>(R.id.ivPickColor).x = (screenWidth - height).toFloat()
                    } else if (startX + xOff <= 0) {
                        findViewById<ImageView>(R.id.ivPickColor).x = 0f
                    } else {
                        findViewById<ImageView>(R.id.ivPickColor).x = startX + xOff
                    }
                    if (startY + yOff + width > screenWidth) {
                        findViewById<ImageView>(R.id.ivPickColor).y = (screenWidth - width - 20).toFloat()
                    } else if (startY + yOff <= 0) {
                        findViewById<ImageView>(R.id.ivPickColor).y = 0f
                    } else {
                        findViewById<ImageView>(R.id.ivPickColor).y = startY + yOff
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Position after the drag, compared with pickViewStartX below; the colour is
                    // sampled whether or not the picker moved.
                    val startX = findViewById<ImageView>(R.id.ivPickColor).x

                    Log.i("666", "finalX-->" + findViewById<ImageView>(R.id.ivPickColor).x)

                    val viewW = (screenWidth / 2).toFloat()
                    // Map the picker's center from view coordinates to bitmap pixels; the scene view
                    // is a square of screen width that stretches the bitmap over it
                    val xPick = (findViewById<ImageView>(R.id.ivPickColor).x.roundToInt() + findViewById<ImageView>(R.id.ivPickColor).width / 2) * (sceneBitmap?.width ?: 0) / screenWidth
                    // The y term adds 24 before the same scaling; with y = 100, height 60, a
                    // 1080 px screen and a 650 px bitmap, (100 + 30 + 24) * 650 / 1080 = 92.
                    val yPick = (findViewById<ImageView>(R.id.ivPickColor).y.roundToInt() + findViewById<ImageView>(R.id.ivPickColor).height / 2 + 24) * (sceneBitmap?.height ?: 0) / screenWidth


                    // A tap point outside the bitmap makes getPixel throw, as does a null
                    // sceneBitmap through the !!; either way selectedColor keeps its old value.
                    // For x, a picker at x 500 and 60 px wide over a 650 px bitmap on a 1080 px
                    // screen gives (500 + 30) * 650 / 1080 = 318 after integer division.
                    try {
                        Log.i("666", "pickX-->$xPick  ----pickY:$yPick")
                        selectedColor = sceneBitmap!!.getPixel(xPick, yPick)
                        findViewById<View>(R.id.viewSelectedColor).setBackgroundColor(selectedColor)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }



                    // 判断是否已经移动了View
                    if (pickViewStartX != startX) {
                        true
                    } else {
                        false
                    }
                }
                else -> false


            }
        })


        //选择本地照片
        findViewById<ImageButton>(R.id.activity_scene_layout_btnSelPic).setOnClickListener {
            // The dialog calls back onCamera or onAlbum; only those two paths change the scene.
            val builder = PhotoSourceDialog(this@EditSceneActivity)
            builder.setListener(object : PhotoSourceDialog.PhotoSourceListener {
                override fun onCamera() {

                    // Runtime permission exists only from Android M. When it must be asked for,
                    // openCamera runs later from onRequestPermissionsResult, once permission is
                    // granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this@EditSceneActivity, android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {

                            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
                        } else {
                            openCamera()
                        }
                    } else {
                        openCamera()
                    }
                }

                override fun onAlbum() {
                    openGallery()
                }
            })
            builder.show()
        }
    }


    private fun openCamera() {
        // The capture intent is built on this thread's looper 300 ms after the call; a missing
        // external storage only shows a toast.
        Handler().postDelayed({
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                CommonUtils.showToast(this@EditSceneActivity, "SD卡不存在!")
            } else {
                // A millisecond timestamp names the output file inside DCIM/Camera, and mkdirs
                // creates that folder if it is absent.
                photoFile = File(cameraDirectory, System.currentTimeMillis().toString() + ".jpg")
                photoFile?.parentFile?.mkdirs()
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val uri: Uri
                // From Android N a file Uri can't go to another app, so a content Uri from
                // FileProvider is used; its authority must match a provider declared in the
                // manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val authority = packageName + ".fileProvider"
                    uri = FileProvider.getUriForFile(this@EditSceneActivity, authority, photoFile!!)
                } else {
                    uri = Uri.fromFile(photoFile)
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, cameraRequestCode)
            }
        }, 300)
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, pickImageRequestCode)
    }

    /**
     * Results other than RESULT_OK are ignored, leaving the current scene and colour as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == cameraRequestCode) { //拍照
                // A new scene does not reset selectedColor; sceneChanged lets Save return it even
                // with the incoming colour.
                sceneBitmap = BitmapUtil.INSTANCE.decodeFile(photoFile, 650, 650)
                sceneChanged = true

                // The camera photo is decoded with 650 x 650 passed to BitmapUtil, the same size
                // the gallery branch passes to scaleBitmap.
                findViewById<ImageView>(R.id.activity_scene_layout_SceneView1).setImageBitmap(sceneBitmap)

            } else if (requestCode == pickImageRequestCode) { //从相册选择照片
                // Only FileNotFoundException is caught here; the gallery image is read fully
                // through the stream, which use then closes.
                val uri = data?.data
                val resolver = contentResolver
                try {
                    val bitmap = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

                    sceneBitmap = BitmapUtil.INSTANCE.scaleBitmap(bitmap, 650, 650)
                    sceneChanged = true

                    findViewById<ImageView>(R.id.activity_scene_layout_SceneView1).setImageBitmap(sceneBitmap)

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    CommonUtils.showToast(this, "图片无法打开")
                }

            }
        }
    }

    /**
     * The layout must be set before initViews, which looks up every view by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_scene)

        initViews()
    }

    /**
     * Only the first grant result is checked; a denial shows a toast, and the camera stays closed
     * until the user tries again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraPermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                CommonUtils.showToast(this, "请打开相机权限，否则功能无法正常运行")
            }
        }
    }

}
