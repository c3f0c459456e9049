/*
 * Hosts the LED controller's main screen, tying a bound BluetoothLeService, a ConnectionManager
 * scan observer, a GATT broadcast receiver and a set of tabbed fragments into one flow. onCreate
 * binds the service, builds the views, then runs the location, permission and adapter checks; only
 * after these pass does setupConnectionManager start scanning and subscribe update() for device
 * lists. Choosing a device goes through connectToDevice, and gattUpdateReceiver reacts to connect
 * and disconnect events using the isConnectingDevice, autoReconnect and pendingGroup flags set by
 * the public connect methods. Outgoing hex commands are queued on one single-thread executor,
 * either to the current deviceAddress or to every address in the shared targetAddresses cache.
 */
package com.qc.ailed.widget.activity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.alarm.DeviceState
import com.qc.ailed.bleCommunication.BluetoothLeService
import com.qc.ailed.filter.ConnectionManager
import com.qc.ailed.client.EmptyBase
import com.qc.ailed.client.ClientProvider
import com.qc.ailed.model.BleDevice
import com.qc.ailed.model.GroupData
import com.qc.ailed.model.Option
import com.qc.ailed.model.Scene
import com.qc.ailed.util.AppCache
import com.qc.ailed.util.BitmapUtil
import com.qc.ailed.util.DataStore
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.util.PreferenceStore
import com.qc.ailed.widget.dialog.ContentDialog
import com.qc.ailed.widget.fragment.HomeLeftFragment
import com.qc.ailed.widget.fragment.ModeFragment
import com.qc.ailed.widget.fragment.ModeListFragment
import com.qc.ailed.widget.fragment.MultiColorFragment
import com.qc.ailed.widget.fragment.MusicFragment
import com.qc.ailed.widget.fragment.PickColorFragment
import com.qc.ailed.widget.fragment.SceneFragment
import com.qc.ailed.widget.fragment.VoiceDiscoFragment
import com.qc.ailed.widget.fragment.WarmWhiteFragment
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Observable
import java.util.Observer
import java.util.concurrent.Executors

/**
 * Also acts as a java.util.Observer so ConnectionManager can push scan results into update().
 */
class ColorMainActivity : BaseActivity(), Observer {

    private var handler: Handler? = null
    /**
     * Set when a connection is requested before the service is bound; onServiceConnected checks it
     * and runs the deferred connect to deviceAddress.
     */
    private var bindPending: Boolean = false
    private var bindCount: Int = 0
    private var bindRequested: Boolean = false
    private var bluetoothService: BluetoothLeService? = null
    private var deviceAddress: String = ""
    private var deviceName: String = ""
    /**
     * True only for connectDeviceManual; it makes connect and disconnect events schedule
     * toggleLights through sendReconnectRequest instead of dismissing the progress dialog.
     */
    private var isConnectingDevice: Boolean = false
    /**
     * True only for connectDeviceAuto; on connect the receiver then calls
     * connectGroup(pendingGroup) after two seconds.
     */
    private var autoReconnect: Boolean = false
    private var pendingGroup: Int = 0
    private var pendingPowerOn: Boolean = false
    /**
     * Passed to toggleLights and incremented after each call; it is reset to 0 on every
     * manual-mode connect but not on disconnect, so the count keeps growing across disconnects.
     */
    private var sendRetryCount: Int = 0
    /**
     * Because there is one worker thread, hex writes run in the order they were submitted, even
     * when they target different addresses.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val self: ColorMainActivity = this
    private val multiColorTag = "multiCorlor"
    private val warmWhiteTag = "warmWhite"
    private val internalModeTag = "internalMode"
    private val discoTag = "disco"
    private val customModeTag = "customMode"
    private val musicTag = "music"
    private val pickColorTag = "pickCorlor"
    private val sceneTag = "scene"
    private val connectTimeout: Long = 50000
    private val REQUEST_CODE_ENABLE_BLUETOOTH = 10000
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var currentFragment: Fragment? = null
    private var multiColorFragment: MultiColorFragment? = null
    private var warmWhiteFragment: WarmWhiteFragment? = null
    private var modeFragment: ModeFragment? = null
    private var sceneFragment: SceneFragment? = null
    private var musicFragment: MusicFragment? = null
    /**
     * Eight tab labels indexed 0 to 7 in the same order as the currentTab values set in
     * onTabClicked: multi-colour, warm white, internal mode, disco, custom mode, music, pick
     * colour, scene.
     */
    private var tabViews: Array<TextView?>? = null
    /**
     * currentTab and previousTab index tabViews, so only one label carries the selected state at a
     * time.
     */
    private var currentTab: Int = 0
    private var previousTab: Int = 0
    private var leftMenuFragment: HomeLeftFragment? = null
    /**
     * Becomes true on the first update() from ConnectionManager and never goes back to false here.
     */
    var isListLoaded: Boolean = false
        private set
    /**
     * Exposes the companion request codes so other classes can match permission and settings
     * results.
     */
    val locationPermissionRequestCode: Int = REQUEST_CODE_LOCATION_PERMISSION
    val locationSettingsRequestCode: Int = REQUEST_CODE_LOCATION_SETTINGS

    /**
     * Creates and starts the current ConnectionManager, then posts the observer registration to
     * the main looper with zero delay. The registration therefore runs after the current message,
     * and it is skipped if the activity has begun finishing by then.
     */
    private fun setupConnectionManager(adapter: BluetoothAdapter?) {
        ConnectionManager.create(adapter, getActivity())
        ConnectionManager.getCurrent()!!.start()
        Handler().postDelayed({
            if (!self.isFinishing) {
                ConnectionManager.getCurrent()?.addObserver(this)
            }
        }, 0)
    }

    /**
     * Wires the header buttons, hides the warm-white tab when CommonUtils.getConnectType returns
     * 1, locks the drawer closed and adds HomeLeftFragment to the drawer. It then fills tabViews
     * and creates the long-lived tab fragments before showInitialFragment uses them.
     */
    private fun initViews(bundle: Bundle?) {
        (findCachedView(R.id.view_led_head_btnMenu) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        (findCachedView(R.id.view_led_head_btnClock) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                syncTime()
                val personalIntent = Intent(this@ColorMainActivity, AlarmClockListActivity::class.java)
                personalIntent.putExtra("address", deviceAddress)
                startActivity(personalIntent)
            }
        })
        (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setOnClickListener(object : View.OnClickListener {
            // Toggles power from the per-device flag stored under deviceAddress + "_isOpened":
            // with the flag false it sends the first string, shows icon_power and stores true;
            // with it true it sends the second string, shows icon_poweroff and stores false.
            override fun onClick(v: View?) {
                if (!PreferenceStore.INSTANCE.getBoolean(this@ColorMainActivity, deviceAddress + "_isOpened")) {
                    sendCommandToAll("CC2333")
                    (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setImageResource(R.drawable.icon_power)
                    PreferenceStore.INSTANCE.putBoolean(this@ColorMainActivity, deviceAddress + "_isOpened", true)
                } else {
                    sendCommandToAll("CC2433")
                    (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setImageResource(R.drawable.icon_poweroff)
                    PreferenceStore.INSTANCE.putBoolean(this@ColorMainActivity, deviceAddress + "_isOpened", false)
                }
            }
        })
        // The value 1 is the same type that the light-type dialog treats as having no warm-white
        // tab.
        if (CommonUtils.getConnectType(self) == 1) {
            (findCachedView(R.id.tvWarmWhite) as TextView).visibility = View.GONE
        } else {
            (findCachedView(R.id.tvWarmWhite) as TextView).visibility = View.VISIBLE
        }
        (findCachedView(R.id.mDrawerLayout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        leftMenuFragment = HomeLeftFragment()
        transaction.addToBackStack(null)
        transaction.add(R.id.mLeftLayout, leftMenuFragment as Fragment)
        transaction.commitAllowingStateLoss()
        (findCachedView(R.id.view_led_head_btnMenu) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (findCachedView(R.id.mDrawerLayout) as DrawerLayout).openDrawer(Gravity.LEFT)
            }
        })
        handler = Handler()
        tabViews = arrayOfNulls<TextView>(8)
        val textView1 = findViewById<TextView>(R.id.tvMultiColor)
        tabViews!!.set(0, textView1)
        val textView2 = findCachedView(R.id.tvWarmWhite) as TextView
        tabViews!!.set(1, textView2)
        val textView3 = findCachedView(R.id.tvInternalMode) as TextView
        tabViews!!.set(2, textView3)
        val textView4 = findCachedView(R.id.tvDisco) as TextView
        tabViews!!.set(3, textView4)
        val textView5 = findCachedView(R.id.tvCustomMode) as TextView
        tabViews!!.set(4, textView5)
        val textView6 = findCachedView(R.id.tvMusic) as TextView
        tabViews!!.set(5, textView6)
        val textView7 = findCachedView(R.id.tvPickColor) as TextView
        tabViews!!.set(6, textView7)
        val textView8 = findCachedView(R.id.tvScene) as TextView
        tabViews!!.set(7, textView8)
        // The multi-colour tab starts selected, matching previousTab = 0 and the fragment chosen
        // in showInitialFragment.
        tabViews!![0]!!.setSelected(true)
        multiColorFragment = MultiColorFragment()
        warmWhiteFragment = WarmWhiteFragment()
        modeFragment = ModeFragment()
        sceneFragment = SceneFragment()
        musicFragment = MusicFragment()
        showInitialFragment(bundle)
    }

    /**
     * On a fresh start, adds the multi-colour fragment under its tag. After a restore it looks
     * that fragment up by tag instead of adding a second copy. If the tag is not found,
     * currentFragment stays null and onTabClicked will not switch fragments.
     */
    private fun showInitialFragment(bundle: Bundle?) {
        if (bundle == null) {
            currentFragment = multiColorFragment!!
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, currentFragment as Fragment,
                    multiColorTag).commitAllowingStateLoss()
            return
        }
        // The manager brings back the tabs' fragments; the colour tab is the one marked again
        val manager = supportFragmentManager
        currentFragment = manager.findFragmentByTag(multiColorTag)
        if (currentFragment != null) {
            val transaction = manager.beginTransaction()
            transaction.show(currentFragment as Fragment)
            for (fragment in manager.fragments) {
                // Only fragments in the tab container are hidden; the drawer's HomeLeftFragment
                // lives in mLeftLayout and is left alone.
                if (fragment != currentFragment && fragment.id == R.id.fragment_container) {
                    transaction.hide(fragment)
                }
            }
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Records the target device, saves it to DeviceState and resets the client state before
     * connecting. The progress message is skipped when isConnectingDevice is true, because
     * connectDeviceManual has already shown it.
     */
    private fun connectToDevice(bleDeviceInfo: BleDevice) {
        if (!isConnectingDevice) {
            showProgress("连接中,请稍候")
        }
        deviceName = bleDeviceInfo.name
        deviceAddress = bleDeviceInfo.address
        DeviceState.getInstance().saveDevice(bleDeviceInfo)
        ClientProvider.getClient().setState(EmptyBase())
        // With the service bound, connect runs on a fresh thread after a 500 ms delay, and the
        // null check inside the delayed runnable guards against an unbind during that delay.
        if (bluetoothService != null) {
            Handler().postDelayed(Runnable {
                Thread(Runnable {
                    if (bluetoothService != null) {
                        bluetoothService?.connect(deviceAddress)
                    }
                }).start()
            }, 500)
        } else {
            // With no service yet, the connect is left to onServiceConnected, which reads this
            // flag.
            bindPending = true
            Thread(Runnable {
                bluetoothService?.connect(deviceAddress)
            }).start()
        }
        val deviceState = DeviceState.getInstance()

        Log.i("666", "connect address-->" + deviceState.deviceAddress)
    }

    /**
     * Converts the hex string with CommonUtils.hexToBytes on the executor thread and writes it
     * only to the current deviceAddress. If the service is not bound, the command is dropped.
     */
    private fun sendData(text: String) {
        Log.w("666", "-------sendData text-->" + text)
        executor.execute(Runnable {
            val bytes = CommonUtils.hexToBytes(text)
            if (bluetoothService != null) {
                bluetoothService?.writeData(null, bytes, deviceAddress)
            }
        })
    }

    private fun forwardData(str: String) {
        sendData(str)
    }

    /**
     * Maps a tab tag to its fragment. Disco, custom mode and pick colour get a new instance on
     * every call, while the other tabs reuse the instances created in initViews. An unknown tag
     * falls back to the multi-colour fragment.
     */
    private fun getFragmentForTag(s: String): Fragment {
        if (s == multiColorTag) {
            return multiColorFragment!!
        }
        if (s == warmWhiteTag) {
            return warmWhiteFragment!!
        }
        if (s == internalModeTag) {
            return modeFragment!!
        }
        if (s == discoTag) {
            return VoiceDiscoFragment()
        }
        if (s == customModeTag) {
            return ModeListFragment()
        }
        if (s == musicTag) {
            return musicFragment!!
        }
        if (s == pickColorTag) {
            return PickColorFragment()
        }
        if (s == sceneTag) {
            return sceneFragment!!
        }
        return multiColorFragment!!
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed, and the ServiceConnection callbacks fill
     * bluetoothService. The binding is released in onDestroy.
     */
    private fun bindBleService() {
        bindRequested = true
        bindPending = false
        bindService(Intent(this, BluetoothLeService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        bindCount += 1
    }

    /**
     * Below Android M, or when coarse location is already granted, this goes straight to the
     * adapter setup. Otherwise it requests the permission, showing the rationale dialog first when
     * the system asks for one. The result arrives in onRequestPermissionsResult.
     */
    private fun requestLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(self, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initBluetoothAdapter()
            return
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showConfirmDialog("", getString(R.string.need_permission), object : BaseActivity.ResultListener {
                // The permission is requested whatever value result carries.
                override fun onResult(result: Boolean) {
                    ActivityCompat.requestPermissions(this@ColorMainActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), locationPermissionRequestCode)
                }
            })
        } else {
            ActivityCompat.requestPermissions(self, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE_LOCATION_PERMISSION)
        }
    }

    /**
     * Stops with a toast if the device lacks BLE, and closes the activity after a dialog if there
     * is no adapter. The ConnectionManager is created and observed before the enable check. When
     * Bluetooth is off, the enable prompt's result continues in onActivityResult; otherwise
     * scanning starts at once.
     */
    private fun initBluetoothAdapter() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            CommonUtils.showToast(this, getString(R.string.device_not_support))
            return
        }
        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.bluetoothAdapter = bluetoothManager!!.getAdapter()
        if (this.bluetoothAdapter == null) {
            showConfirmDialog("", getString(R.string.device_not_support), object : BaseActivity.ResultListener {
                override fun onResult(result: Boolean) {
                    finish()
                }
            })
            return
        }
        ConnectionManager.create(this.bluetoothAdapter!!, getActivity())?.addObserver(this)
        if (!this.bluetoothAdapter!!.isEnabled) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BLUETOOTH)
            return
        }
        setupConnectionManager(this.bluetoothAdapter)
    }

    /**
     * Waits two seconds, then asks the drawer fragment to toggle lights for pendingGroup using
     * pendingPowerOn and the current retry count, which is then incremented.
     */
    private fun sendReconnectRequest() {
        if (leftMenuFragment != null) {
            Handler().postDelayed(Runnable {
                if (leftMenuFragment != null) {
                    leftMenuFragment!!.toggleLights(pendingGroup, pendingPowerOn, sendRetryCount++)
                }
            }, 2000)
        }
    }

    /**
     * Before Android M this always reports true. From M on, either the network or the GPS provider
     * being enabled is enough.
     */
    private fun isLocationEnabled(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * When location is off, the dialog opens system location settings, and the return is handled
     * by the REQUEST_CODE_LOCATION_SETTINGS branch of onActivityResult.
     */
    private fun checkLocationAndPermission() {
        if (isLocationEnabled()) {
            requestLocationPermission()
        } else {
            showConfirmDialog("", getString(R.string.open_location), object : BaseActivity.ResultListener {
                override fun onResult(result: Boolean) {
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationSettingsRequestCode)
                }
            })
        }
    }

    /**
     * These plain action strings must match the ones broadcast by the service and other screens.
     * Anything not listed here never reaches gattUpdateReceiver.
     */
    private fun createGattIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("ACTION_GATT_SERVICES_DISCOVERED")
        filter.addAction("ACTION_GATT_CONNECTED")
        filter.addAction("ACTION_GATT_DISCONNECTED")
        filter.addAction("ACTION_UPDATE_SWITCH_STATU")
        filter.addAction("ACTION_SHOW_LIGHT_TYPE")
        filter.addAction("test")
        filter.addAction("getAlarmClockData")
        return filter
    }

    /**
     * Builds one time-sync command: the four-digit year split into its first two and last two
     * digits, then month (Calendar months start at 0, hence + 1), day, hour, minute, second and
     * weekday, each through CommonUtils.formatHexByte. The payload is wrapped as "10" + fields +
     * "0001" and sent to every target. It is bracketed by two fixed strings that go only to the
     * current device.
     */
    private fun syncTime() {
        sendData("121A1B21")
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val sb = StringBuilder()
        sb.append(CommonUtils.formatHexByte(year.toString().substring(0, 2).toInt()))
        sb.append(CommonUtils.formatHexByte(year.toString().substring(2, 4).toInt()))
        sb.append(CommonUtils.formatHexByte(calendar.get(Calendar.MONTH) + 1))
        sb.append(CommonUtils.formatHexByte(calendar.get(Calendar.DAY_OF_MONTH)))
        sb.append(CommonUtils.formatHexByte(calendar.get(Calendar.HOUR_OF_DAY)))
        sb.append(CommonUtils.formatHexByte(calendar.get(Calendar.MINUTE)))
        sb.append(CommonUtils.formatHexByte(calendar.get(Calendar.SECOND)))
        // Calendar counts Sunday as 1; the device expects Monday = 1 ... Sunday = 7
        var dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        if (dayOfWeek == 1) {
            dayOfWeek = 7
        } else {
            dayOfWeek -= 1
        }
        Log.i("666", "当前星期：$dayOfWeek")
        sb.append(CommonUtils.formatHexByte(dayOfWeek))
        val sb2 = StringBuilder()
        sb2.append("10")
        sb2.append(sb.toString())
        sb2.append("0001")
        sendCommandToAll(sb2.toString())
        sendData("242A2B42")
    }

    /**
     * Seeds the scene list once: if "sceneListData" is already stored, nothing happens. Otherwise
     * a background thread reads three PNG assets into scenes and stores them with a trailing entry
     * that has an empty name, no image and colour 0.
     */
    private fun loadSceneList() {
        if (PreferenceStore.INSTANCE.getEntries(this, "sceneListData") == null) {
            Thread(Runnable {
                val list = ArrayList<Scene>()
                list.add(Scene(getString(R.string.string_sky), BitmapUtil.INSTANCE.readAssetAsPng(this@ColorMainActivity, "scene1.png"), Color.BLUE))
                list.add(Scene(getString(R.string.string_peak), BitmapUtil.INSTANCE.readAssetAsPng(this@ColorMainActivity, "scene2.png"), Color.YELLOW))
                list.add(Scene(getString(R.string.string_night_scene), BitmapUtil.INSTANCE.readAssetAsPng(this@ColorMainActivity, "scene3.png"), Color.GREEN))
                list.add(Scene("", null, 0))
                PreferenceStore.INSTANCE.putEntries(this@ColorMainActivity, "sceneListData", list)
            }).start()
        }
    }

    /**
     * Chooses between two fixed command strings by connect type; for type 1 it sends the same
     * string that onTabClicked sends for the warm-white tab.
     */
    private fun sendLightCommand() {
        if (CommonUtils.getConnectType(self) == 1) {
            sendCommandToAll("560000000fff0aa")
        } else {
            sendCommandToAll("560000000ff0faa")
        }
    }

    /**
     * Receives the bound service, shares it through DataStore.instance and replays any connect
     * that was requested before binding finished.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            bluetoothService = (iBinder as BluetoothLeService.LocalBinder).getService()
            // A failed initialize only shows a toast; the service is still stored and used.
            if (!bluetoothService!!.initialize()) {
                CommonUtils.showToast(this@ColorMainActivity, "No bluetooth devices found")
            }
            val serviceHolder = DataStore.instance
            serviceHolder.bluetoothService = bluetoothService!!
            if (bindPending) {
                // a device was chosen before the service was bound
                bindPending = false
                Thread(Runnable {
                    bluetoothService?.connect(deviceAddress)
                }).start()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            bluetoothService = null
        }
    }
    /**
     * Handles the service's broadcasts. Connect and disconnect events update the header and the
     * caches and then branch on the autoReconnect and isConnectingDevice flags set by the public
     * connect methods.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.i("666", "action:$action")
            if ("ACTION_GATT_CONNECTED" == action) {
                (findCachedView(R.id.view_led_head_btnClock) as ImageButton).visibility = View.VISIBLE
                (findCachedView(R.id.view_led_head_layoutPower) as RelativeLayout).visibility = View.VISIBLE
                DeviceState.getInstance().isConnected = true
                // An empty stored name under the address marks a device seen for the first time.
                // Its name is saved and the light-type dialog opens with -1, which preselects type
                // 3.
                if (TextUtils.isEmpty(PreferenceStore.INSTANCE.getString(this@ColorMainActivity, deviceAddress))) {
                    PreferenceStore.INSTANCE.putString(this@ColorMainActivity, deviceAddress, deviceName)
                    showLightTypeDialog(-1)
                }
                (findCachedView(R.id.view_led_head_tvTitle) as TextView).text = deviceName
                val bleCache = AppCache.ScanManager.getInstance().bleCache
                // nameCache holds the connected devices; disconnectAllDevices and onBackPressed
                // walk it to disconnect each GATT.
                bleCache!!.nameCache!![deviceAddress] = deviceName
                if (leftMenuFragment != null && leftMenuFragment != null && leftMenuFragment!!.isAdded) {
                    leftMenuFragment!!.loadDeviceData()
                }
                if (autoReconnect) {
                    if (leftMenuFragment != null) {
                        Handler().postDelayed(Runnable {
                            if (leftMenuFragment != null) {
                                leftMenuFragment!!.connectGroup(pendingGroup)
                            }
                        }, 2000)
                    }
                } else if (!isConnectingDevice) {
                    dismissProgress()
                } else {
                    sendRetryCount = 0
                    sendReconnectRequest()
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED" == action) {
                // Waits one second after service discovery before writing the first fixed command.
                Handler().postDelayed({ sendData("EF0177") }, 1000)
            } else if ("ACTION_GATT_DISCONNECTED" == action) {
                val bleCache2 = AppCache.ScanManager.getInstance().bleCache
                // On disconnect the address is recorded in addressCache, keyed and valued by
                // itself.
                bleCache2!!.addressCache!![deviceAddress] = deviceAddress
                if (autoReconnect) {
                    dismissProgress()
                } else if (!isConnectingDevice) {
                    dismissProgress()
                } else {
                    sendReconnectRequest()
                }
                // The failure dialog appears only outside manual mode and only when the service
                // reports a reconnectCount of exactly 3.
                if (!isConnectingDevice && intent.hasExtra("reconnectCount")) {
                    Log.i("666", "------reCount-->" + intent.getIntExtra("reconnectCount", 0))
                    if (intent.getIntExtra("reconnectCount", 0) == 3) {
                        showConfirmDialog(getString(R.string.LIST_Connecting_failed),
                                getString(R.string.LIST_Connecting_failed_Note), object : BaseActivity.ResultListener {
                            override fun onResult(result: Boolean) {
                            }
                        })
                    }
                }
            } else if ("ACTION_UPDATE_SWITCH_STATU" == action) {
                val statu = intent.getBooleanExtra("statu", false)
                (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setImageResource(if (statu) R.drawable.icon_power else R.drawable.icon_poweroff)
            } else if ("ACTION_SHOW_LIGHT_TYPE" == action) {
                // Reads the single character at index 3 of the "lightType" extra as the type; for
                // example "abc2ef" gives 2. An extra shorter than four characters, or a non-digit
                // there, throws.
                showLightTypeDialog(
                        Integer.parseInt(intent.getStringExtra("lightType")!!.substring(3, 4)))
            } else if ("test" == action) {
                // Sends a fixed command now, then after 1.5 s forwards the intent's "data" extra
                // as raw hex to the current device.
                sendData("121A1B21")
                Handler().postDelayed({
                    val str = intent.getStringExtra("data")
                    forwardData(str!!)
                }, 1500)
                CommonUtils.showToast(this@ColorMainActivity, "------test-------")
            } else if ("getAlarmClockData" == action) {
                CommonUtils.showToast(this@ColorMainActivity, "getAlarmClockData")
                syncTime()
            }
        }
    }
    /**
     * Filled lazily by findCachedView so repeated lookups of the header and tab views skip
     * findViewById.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Returns the cached view for an id, filling the cache on first use. A null result is stored
     * too, so an id that is missing from the layout is looked up again on every call.
     */
    override fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    /**
     * Disconnects every GATT listed in nameCache, clears all six shared caches, and after one
     * second creates and starts a new ConnectionManager so scanning begins again.
     */
    fun disconnectAllDevices() {
        val bleCache = AppCache.ScanManager.getInstance().bleCache
        for (entry in bleCache!!.nameCache!!.entries) {
            bluetoothService?.disconnectGatt(entry.key)
        }
        bleCache.nameCache!!.clear()
        bleCache.addressCache!!.clear()
        bleCache.characteristicCache!!.clear()
        bleCache.serviceCache!!.clear()
        bleCache.targetAddresses!!.clear()
        bleCache.alarmRecords!!.clear()
        Handler().postDelayed({ setupConnectionManager(bluetoothAdapter) }, 1000)
    }

    /**
     * Plain connect: both mode flags are cleared, so a successful connect only dismisses the
     * progress dialog.
     */
    fun connectDevice(bleDeviceInfo: BleDevice) {
        isConnectingDevice = false
        autoReconnect = false
        connectToDevice(bleDeviceInfo)
    }

    /**
     * isConnectingDevice is left as it was; autoReconnect is checked first in the receiver, so it
     * takes precedence either way.
     */
    fun connectDeviceAuto(bleDeviceInfo: BleDevice, group: Int) {
        autoReconnect = true
        pendingGroup = group
        showProgress("连接中,请稍候")
        connectToDevice(bleDeviceInfo)
    }

    /**
     * On connect, and again on each disconnect, the drawer's toggleLights is called with this
     * group and power state.
     */
    fun connectDeviceManual(bleDeviceInfo: BleDevice, group: Int, powerOn: Boolean) {
        isConnectingDevice = true
        autoReconnect = false
        pendingGroup = group
        pendingPowerOn = powerOn
        showProgress("连接中,请稍候")
        connectToDevice(bleDeviceInfo)
    }

    /**
     * Replaces targetAddresses with the given list so later sendCommandToAll calls reach exactly
     * these devices. An empty list changes only the title and dismisses progress; the old targets
     * stay and the drawer stays open.
     */
    fun showDeviceList(title: String?, list: List<BleDevice>) {
        dismissProgress()
        (findCachedView(R.id.view_led_head_tvTitle) as TextView).text = title
        if (!list.isEmpty()) {
            var bleCache = AppCache.ScanManager.getInstance().bleCache
            if (bleCache != null) {
                bleCache.targetAddresses?.clear()
            }
            for (i in list.indices) {
                bleCache = AppCache.ScanManager.getInstance().bleCache
                if (bleCache != null) {
                    val bleDeviceInfo = list[i]
                    bleCache.targetAddresses?.add(bleDeviceInfo.address)
                }
            }
            (findCachedView(R.id.mDrawerLayout) as DrawerLayout).closeDrawer(Gravity.LEFT)
        }
    }

    /**
     * Adds each device to targetAddresses without clearing it first, and queues the power string
     * chosen by powerOn directly to that address. This path skips the isSendTooFrequent check used
     * by sendCommandToAll.
     */
    fun updateConnectedDevices(powerOn: Boolean, list: List<BleDevice>, title: String?) {
        if (!list.isEmpty()) {
            (findCachedView(R.id.view_led_head_tvTitle) as TextView).text = title
            for (i in list.indices) {
                val address = list[i].address
                val cache = AppCache.ScanManager.getInstance()
                val bleCache = cache.bleCache
                val bleDeviceInfo = list[i]
                bleCache?.targetAddresses?.add(bleDeviceInfo.address)
                if (powerOn) {
                    (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setImageResource(R.drawable.icon_power)
                } else {
                    (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setImageResource(R.drawable.icon_poweroff)
                }
                executor.execute(Runnable {
                    val bytes = CommonUtils.hexToBytes(if (powerOn) "CC2333" else "CC2433")
                    if (bluetoothService != null) {
                        bluetoothService?.writeData(null, bytes, address)
                    }
                })
            }
        }
    }

    /**
     * Shows the light-type picker with type preselected (-1 becomes 3; values outside 1 to 3 check
     * nothing). Confirm stores the choice as "list_connect_type", sends "22010" + type + "11"
     * (type 2 gives "22010211") to all targets, and hides the warm-white tab for type 1.
     */
    fun showLightTypeDialog(type: Int) {
        var lightType = type
        val inflate = LayoutInflater.from(this).inflate(R.layout.dialog_select_light_type, null as ViewGroup?)
        val contentDialog = ContentDialog(this, inflate)
        val radioGroup = inflate.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_radioGroupDeviceType) as RadioGroup
        if (lightType == -1) {
            lightType = 3
        }
        when (lightType) {
            1 -> (inflate.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType1) as RadioButton).setChecked(true)
            2 -> (inflate.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType2) as RadioButton).setChecked(true)
            3 -> (inflate.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType3) as RadioButton).setChecked(true)
            else -> {
            }
        }
        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
                when (checkedId) {
                    R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType1 -> lightType = 1
                    R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType2 -> lightType = 2
                    R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType3 -> lightType = 3
                }
            }
        })
        val button = inflate.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_btnCancel) as Button
        val button2 = inflate.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_btnConfirm) as Button
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                contentDialog.dismiss()
            }
        })
        button2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PreferenceStore.INSTANCE.putInt(this@ColorMainActivity, "list_connect_type", lightType)
                val stringBuilder = StringBuilder()
                stringBuilder.append("22010")
                stringBuilder.append(lightType)
                stringBuilder.append("11")
                sendCommandToAll(stringBuilder.toString())
                if (lightType == 1) {
                    (findCachedView(R.id.tvWarmWhite) as TextView).visibility = View.GONE
                } else {
                    (findCachedView(R.id.tvWarmWhite) as TextView).visibility = View.VISIBLE
                }
                contentDialog.dismiss()
            }
        })
        contentDialog.show()
    }

    /**
     * Switches the current address and header without connecting. The power icon comes from the
     * stored "_isOpened" flag for that address. The drawer closes even when the device is null.
     */
    fun onDeviceSelected(bleDeviceInfo: BleDevice?) {
        if (bleDeviceInfo != null) {
            deviceAddress = bleDeviceInfo.address
            (findCachedView(R.id.view_led_head_tvTitle) as TextView).text = bleDeviceInfo.name
            if (PreferenceStore.INSTANCE.getBoolean(self, deviceAddress + "_isOpened")) {
                (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setImageResource(R.drawable.icon_power)
            } else {
                (findCachedView(R.id.view_led_head_btnPowerOff) as ImageButton).setImageResource(R.drawable.icon_poweroff)
            }
        }
        (findCachedView(R.id.mDrawerLayout) as DrawerLayout).closeDrawer(Gravity.LEFT)
    }

    /**
     * Does nothing when CommonUtils.isSendTooFrequent() returns true. With no targets it falls
     * back to sendData for the current device; otherwise it queues one write per target address on
     * the shared executor.
     */
    fun sendCommandToAll(command: String) {
        if (!CommonUtils.isSendTooFrequent()) {
            val manager = AppCache.ScanManager.getInstance()
            val list = manager.bleCache?.targetAddresses
            if (list!!.isEmpty()) {
                sendData(command)
                return
            }
            for (i in list.indices) {
                val address = list[i]
                executor.execute(Runnable {
                    val bytes = CommonUtils.hexToBytes(command)
                    if (bluetoothService != null) {
                        bluetoothService?.writeData(null, bytes, address)
                    }
                })
            }
        }
    }

    /**
     * The Bluetooth-enable result is handled whatever its result code. Other codes are forwarded
     * to the music or scene fragment only with RESULT_OK, so the location-settings branch runs
     * only when the result code is not RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            if (bluetoothAdapter!!.isEnabled) {
                setupConnectionManager(bluetoothAdapter)
            } else {
                finish()
            }
        } else if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> if (musicFragment != null) {
                    (musicFragment as MusicFragment).onActivityResult(requestCode, resultCode, data)
                }
                123, 392, 1000 -> if (sceneFragment != null) {
                    (sceneFragment as SceneFragment).onActivityResult(requestCode, resultCode, data)
                }
            }
        } else if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (isLocationEnabled()) {
                requestLocationPermission()
            } else {
                finish()
            }
        }
    }

    /**
     * Disconnects every GATT in nameCache, then kills the app's own process instead of leaving it
     * in the back stack.
     */
    override fun onBackPressed() {
        val bleCache = AppCache.ScanManager.getInstance().bleCache
        val hashMap = bleCache!!.nameCache
        if (hashMap != null && hashMap.size > 0) {
            for (entry in hashMap.entries) {
                bluetoothService?.disconnectGatt(entry.key)
            }
        }
        Process.killProcess(Process.myPid())
        System.exit(0)
        finish()
    }

    /**
     * The service is bound before the views exist so that a connection requested early can be
     * replayed in onServiceConnected. The receiver is registered only after initViews, because its
     * handlers use the cached header views.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        bindBleService()
        initViews(bundle)
        checkLocationAndPermission()
        ClientProvider.getClient().register(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // only broadcasts from this app are delivered
            registerReceiver(gattUpdateReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gattUpdateReceiver, createGattIntentFilter())
        }
        loadSceneList()
    }

    /**
     * Undoes onCreate's registrations: the observer, the receiver and the service binding.
     */
    override fun onDestroy() {
        ConnectionManager.getCurrent()?.deleteObserver(this)
        unregisterReceiver(gattUpdateReceiver)
        unbindService(serviceConnection)
        super.onDestroy()
    }

    /**
     * A denied or cancelled request (an empty grantResults) closes the activity, because scanning
     * needs the location permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initBluetoothAdapter()
            } else {
                finish()
            }
        }
    }

    /**
     * Maps the tapped label to a tab index and tag; an unknown id keeps the previous currentTab
     * and the multi-colour tag. It sends the tab's light command, then hides the current fragment
     * and shows the tagged one, creating and adding it the first time. Finally it moves the
     * selected state from previousTab to currentTab.
     */
    fun onTabClicked(view: View) {
        var str = multiColorTag
        when (view.id) {
            R.id.tvCustomMode -> {
                currentTab = 4
                str = customModeTag
            }
            R.id.tvDisco -> {
                currentTab = 3
                str = discoTag
            }
            R.id.tvInternalMode -> {
                currentTab = 2
                str = internalModeTag
            }
            R.id.tvMultiColor -> {
                currentTab = 0
                str = multiColorTag
            }
            R.id.tvMusic -> {
                currentTab = 5
                str = musicTag
            }
            R.id.tvPickColor -> {
                currentTab = 6
                str = pickColorTag
            }
            R.id.tvScene -> {
                currentTab = 7
                str = sceneTag
            }
            R.id.tvWarmWhite -> {
                currentTab = 1
                str = warmWhiteTag
            }
        }
        // This only warns with a toast; the command and the tab switch still go ahead.
        if (TextUtils.isEmpty(PreferenceStore.INSTANCE.getString(self, deviceAddress))) {
            CommonUtils.showToast(self, "未连接设备哦")
        }
        if (currentTab == 1) {
            sendCommandToAll("560000000fff0aa")
        } else {
            sendLightCommand()
        }
        if (currentFragment != null) {
            if (currentFragment?.tag != str) {
                val beginTransaction = supportFragmentManager.beginTransaction()
                var findFragmentByTag = supportFragmentManager.findFragmentByTag(str)
                if (findFragmentByTag == null) {
                    findFragmentByTag = getFragmentForTag(str)
                    beginTransaction.hide(currentFragment as Fragment).add(R.id.fragment_container, findFragmentByTag, str).commitAllowingStateLoss()
                } else {
                    beginTransaction.hide(currentFragment as Fragment).show(findFragmentByTag).commitAllowingStateLoss()
                }
                currentFragment = findFragmentByTag
            }
        }
        tabViews!![previousTab]!!.isSelected = false
        tabViews!![currentTab]!!.isSelected = true
        previousTab = currentTab
    }

    /**
     * Called by ConnectionManager after a scan. It rebuilds the stored groups so each group index
     * in GroupData.items holds the devices whose localData entry equals that index. For example,
     * localData {A:0, B:1} with two items gives groups [[A], [B]]. With no saved GroupData it
     * creates a single selected group holding every device mapped to 0.
     */
    override fun update(observable: Observable?, obj: Any?) {
        Log.i("666", "-----------------------update-------------------------")
        if (ConnectionManager.getCurrent()!!.devices != null) {
            Log.i("666", "-----------------------update size----->" + ConnectionManager.getCurrent()!!.devices!!.size)
        }
        val devices = ConnectionManager.getCurrent()!!.devices
        isListLoaded = true
        if (devices != null) {
            val localData = PreferenceStore.INSTANCE.getIntMap(self, "localData")
            for (i in devices.indices) {
                // New devices start in group 0, but only when a localData map already exists.
                if (localData != null && !localData.containsKey(devices[i].address)) {
                    localData[devices[i].address] = 0
                }
            }
            val groupData = PreferenceStore.INSTANCE.getGroupData(self)
            if (groupData != null) {
                val groupDevices = ArrayList<List<BleDevice>>()
                val items = groupData.items
                for (group in items.indices) {
                    val devicesOfGroup = ArrayList<BleDevice>()
                    for (j in devices.indices) {
                        val bleDeviceInfo = devices[j]
                        // A saved name under the device's address replaces the scanned name before
                        // grouping.
                        if (!TextUtils.isEmpty(PreferenceStore.INSTANCE.getString(self, bleDeviceInfo.address))) {
                            bleDeviceInfo.name = PreferenceStore.INSTANCE.getString(self, bleDeviceInfo.address)
                        }
                        if (localData != null) {
                            val savedGroup = localData[bleDeviceInfo.address]
                            if (savedGroup != null && savedGroup == group) {
                                devicesOfGroup.add(bleDeviceInfo)
                            }
                        }
                    }
                    groupDevices.add(devicesOfGroup)
                }
                groupData.items = items
                groupData.groups = groupDevices
                PreferenceStore.INSTANCE.saveGroupData(self, groupData)
                Log.i("666", "-----------------------list-------------------------$groupDevices")
                if (leftMenuFragment != null) {
                    Log.i("666", "-----------------------update data-------------------------")
                    leftMenuFragment!!.loadDeviceData()
                }
                // The first-run branch below is reached only when no GroupData has been saved.
                return
            }
            val newGroupData = GroupData()
            val option = Option("188", "我的设备")
            val groupOptions = ArrayList<Option>()
            val newGroupDevices = ArrayList<List<BleDevice>>()
            val allDevices = ArrayList<BleDevice>()
            val newLocalData = HashMap<String, Int>()
            for (i in devices.indices) {
                newLocalData[devices[i].address] = 0
                allDevices.add(devices[i])
            }
            PreferenceStore.INSTANCE.putStringIntMap(self, "localData", newLocalData)
            newGroupDevices.add(allDevices)
            option.setSelected(true)
            groupOptions.add(option)
            newGroupData.items = groupOptions
            newGroupData.groups = newGroupDevices
            PreferenceStore.INSTANCE.saveGroupData(self, newGroupData)
            if (leftMenuFragment != null) {
                leftMenuFragment?.loadDeviceData()
            }
        }
    }

    /**
     * The request codes for the location permission prompt and the location settings screen,
     * matched in onRequestPermissionsResult and onActivityResult.
     */
    companion object {
        private val REQUEST_CODE_LOCATION_PERMISSION = 11
        private val REQUEST_CODE_LOCATION_SETTINGS = 12
    }
}
