/*
 * Shows a grid of scenes, each a picture with a color, and sends a scene's color to every light
 * when it is tapped. A background thread reads the scene list from PreferenceStore under
 * sceneListData, and the list goes to the adapter on the UI thread. When nothing is stored, the
 * list is first seeded with three asset scenes and a blank last entry. Tapping that last cell adds
 * a scene from the camera or the album: the picture is scaled, handed through ByteCache to
 * EditSceneActivity, and the editor's result either updates an existing scene or adds a new one.
 * Renames and edits write the whole list back to PreferenceStore.
 */
package com.qc.ailed.widget.fragment

import android.Manifest
import android.app.Activity.RESULT_OK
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
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import ui.scene.menu.action.dialog.SceneActionDialog
import com.qc.ailed.R
import com.qc.ailed.adapter.SceneListAdapter
import com.qc.ailed.model.Scene
import com.qc.ailed.util.BitmapUtil
import com.qc.ailed.util.ByteCache
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.util.PreferenceStore
import com.qc.ailed.widget.activity.ColorMainActivity
import com.qc.ailed.widget.activity.EditSceneActivity
import com.qc.ailed.widget.dialog.ContentDialog
import com.qc.ailed.widget.dialog.PhotoSourceDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import kotlin.properties.Delegates

class SceneFragment : Fragment() {
    private val permissionRequestCode = 291
    /**
     * Set by launchCamera before the capture intent starts and read again when its result returns,
     * so the camera writes to the same path the decoder later reads.
     */
    private var photoFile: File? = null
    /**
     * Captured photos go to the shared DCIM/Camera folder, one timestamped file per shot.
     */
    private val cameraDirectory: String = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}/Camera"
    /**
     * Null until setupGrid runs, and its scenes stay empty until loadScenes posts the stored list.
     */
    private var adapter: SceneListAdapter? = null

    /**
     * The host must be a ColorMainActivity, or the cast throws ClassCastException. The alpha byte
     * is masked off: for 0xFF3366CC, red is 0x33 (51), green is 0x66 (102) and blue is 0xCC (204).
     * Each channel goes through CommonUtils.formatHexByte and is placed between the fixed leading
     * and trailing text.
     */
    private fun applyColor(color: Int) {
        // split the color into its red, green and blue bytes
        val red = (0xff0000 and color) shr 16
        val green = (0xff00 and color) shr 8
        val blue = color and 0xff
        (activity as ColorMainActivity).sendCommandToAll("56${CommonUtils.formatHexByte(red)}${CommonUtils.formatHexByte(green)}${CommonUtils.formatHexByte(blue)}00F0AA")
    }

    /**
     * Changes the name of the scene at position in place. An empty entry shows a toast and keeps
     * the dialog open. Otherwise the whole list is saved and the grid redrawn before the dialog
     * closes.
     */
    private fun showRenameDialog(position: Int, name: String) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_rename_scene, null)
        var et: EditText by Delegates.notNull()
        et = view.findViewById(R.id.etSceneName)
        et.setText(name)

        val dialog = ContentDialog(activity, view)

        val cancel = view.findViewById<TextView>(R.id.mTvCancel)
        cancel.setOnClickListener { dialog.dismiss() }

        val ok = view.findViewById<TextView>(R.id.mTvOK)
        ok.setOnClickListener {
            val nameVal = et.text.toString()
            if (TextUtils.isEmpty(nameVal)) {
                CommonUtils.showToast(activity, "请输入情景名称")
                return@setOnClickListener
            } else {
                adapter?.scenes!![position]!!.sceneName = nameVal
                PreferenceStore.INSTANCE.putEntries(activity, "sceneListData", adapter?.scenes)
                adapter?.notifyDataSetChanged()
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    private fun openSceneEditor(bitmap: Bitmap?) {
        // A result that gave no picture, or one that is no image, opens no editor.
        if (bitmap == null) {
            return
        }
        val baos = ByteArrayOutputStream()
        // The image is fitted within 650 by 650 and then encoded as PNG, which ignores the quality
        // value. This is the same bound used when decoding camera photos.
        val resized = BitmapUtil.INSTANCE.scaleBitmap(bitmap, 650, 650)
        resized.compress(Bitmap.CompressFormat.PNG, 100, baos)

        val data = baos.toByteArray()
        val intent = Intent(activity, EditSceneActivity::class.java)
        // A pos of -1 is what the 0x188 result branch reads as a new scene rather than an edit of
        // an existing index.
        intent.putExtra("pos", -1)
        intent.putExtra("currColor", -1)
        // The PNG bytes travel through the ByteCache singleton rather than the intent extras, and
        // the result branch reads them back from the same field.
        ByteCache.INSTANCE.data = data
        // Started on the host activity with the request code that onActivityResult checks for the
        // editor's result.
        activity?.startActivityForResult(intent, 0x188)
    }

    private fun setupGrid(view: View) {
        adapter = SceneListAdapter(activity, mutableListOf<Scene>())
        view.findViewById<GridView>(R.id.gvScene).adapter = adapter
        // The last cell is the blank placeholder added in loadScenes, so a tap there starts adding
        // a scene. Any other tap sends that scene's stored color, held in mode.
        view.findViewById<GridView>(R.id.gvScene).setOnItemClickListener { parent, v, position, id ->
            if (position == adapter?.scenes!!.size - 1) {
                // 添加情景
                val dialog = PhotoSourceDialog(activity)
                dialog.setListener(object : PhotoSourceDialog.PhotoSourceListener {
                    override fun onCamera() {
                        // 打开相机
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
                            } else {
                                launchCamera()
                            }
                        } else {
                            launchCamera()
                        }
                    }

                    override fun onAlbum() {
                        pickImage()
                    }
                })
                dialog.show()
            } else {
                val scene = adapter?.scenes!![position]!!
                applyColor(scene.mode)
            }
        }
        // A long press offers rename or remove for the scene. Returning true consumes the event,
        // so the item click does not also fire.
        view.findViewById<GridView>(R.id.gvScene).setOnItemLongClickListener { parent, v, position, id ->
            val scene = adapter?.scenes!![position]
            var dialog = SceneActionDialog(activity, position, scene)
            if (scene != null) {
                dialog.setListener(object : SceneActionDialog.Listener {
                    override fun onRename() {
                        showRenameDialog(position, scene.sceneName)
                    }

                    override fun onRemove(position: Int) {
                        adapter?.removeScene(position)
                    }
                })
                dialog.show()
            }

            true
        }
    }

    private fun loadScenes() {
        // Runs off the UI thread, since the first run also reads three asset images and saves the
        // list.
        Thread(Runnable {
            var list = PreferenceStore.INSTANCE.getEntries(activity, "sceneListData")
            // Null means nothing has been stored yet. The built-in scenes and the blank
            // placeholder are created and saved here, so later launches load them instead.
            if (list == null) {
                list = mutableListOf<Scene>()

                list?.add(Scene(getString(R.string.string_sky), BitmapUtil.INSTANCE.readAssetAsPng(activity, "scene1.png"), Color.BLUE))
                list?.add(Scene(getString(R.string.string_peak), BitmapUtil.INSTANCE.readAssetAsPng(activity, "scene2.png"), Color.YELLOW))
                list?.add(Scene(getString(R.string.string_night_scene), BitmapUtil.INSTANCE.readAssetAsPng(activity, "scene3.png"), Color.GREEN))
                // 添加空白的自定义情景
                list?.add(Scene("", null, 0))

                PreferenceStore.INSTANCE.putEntries(activity, "sceneListData", list)
            }

            // The adapter is only touched on the UI thread. If the fragment is no longer attached,
            // activity is null and the loaded list is dropped.
            activity?.runOnUiThread {
                adapter?.scenes = list
            }
        }).start()
    }

    // 打开摄像机，拍摄场景图片
    private fun launchCamera() {
        // The capture intent starts 300 ms after the choice. Without mounted external storage,
        // only a toast is shown.
        Handler().postDelayed({
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                CommonUtils.showToast(activity, "SD卡不存在!")
                return@postDelayed
            }
            var intent: Intent by Delegates.notNull()
            intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The current time in milliseconds gives each shot its own file name, and missing
            // parent folders are created.
            photoFile = File(cameraDirectory, "${System.currentTimeMillis()}.png")
            photoFile?.let {
                it.parentFile?.mkdirs()
                var uri: Uri by Delegates.notNull()
                // From Android 7.0, passing a file URI to another app throws
                // FileUriExposedException, so the file is shared through a FileProvider with the
                // authority packageName.fileProvider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity!!, "${activity?.packageName}.fileProvider", it)
                } else {
                    uri = Uri.fromFile(it)
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

                activity?.startActivityForResult(intent, 0x3E8)
            }
        }, 300)
    }

    // 从相册选择图片
    private fun pickImage() {
        var intent: Intent by Delegates.notNull()
        // Lets the user choose one picture from the external images collection; its content URI
        // comes back as the result's data.
        intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")

        activity?.startActivityForResult(intent, 0x7B)
    }

    /**
     * Results are told apart by request code, and any result other than RESULT_OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 0x3E8) {
                // 拍照
                val bitmap = BitmapUtil.INSTANCE.decodeFile(photoFile, 650, 650)

                openSceneEditor(bitmap)
            } else if (requestCode == 0x7B) {
                val cr = activity?.contentResolver
                try {
                    // The stream is closed once decoded.
                    val bitmap = data?.data?.let { uri -> cr?.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }

                    openSceneEditor(bitmap)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            } else if (requestCode == 0x188) {
                // 添加场景完成
                val index = data!!.getIntExtra("pos", -1)
                val pngArr = ByteCache.INSTANCE.data
                // Yellow is used when the result carries no currColor.
                val color = data.getIntExtra("currColor", Color.YELLOW)

                // A pos of -1 adds a new scene, and any other value is taken as the index of an
                // existing scene to update and save.
                if (index != -1) {
                    // 修改场景
                    adapter?.scenes!![index]?.data = pngArr
                    adapter?.scenes!![index]?.mode = color
                    PreferenceStore.INSTANCE.putEntries(activity, "sceneListData", adapter?.scenes ?: null)
                    adapter?.notifyDataSetChanged()
                } else {
                    // 添加场景
                    val s = Scene("未命名", pngArr, color)
                    adapter?.addScene(s)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = inflater.inflate(R.layout.fragment_scene, null)

        // The grid is set up before loadScenes, so the adapter already exists when the background
        // thread posts the list.
        setupGrid(parent)
        loadScenes()
        return parent
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
