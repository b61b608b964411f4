/*
 * Hosts the app's four-tab main screen: a QMUI bottom tab bar bound to a ViewPager of four
 * fragments, with EventBus handlers that switch tabs or update the unread badge on the third tab.
 * onCreate builds the tabs, fetches a RongCloud token and connects with it, and registers for
 * events. It also asks for fine location, which on grant takes one AMap fix and uploads it, checks
 * the push-notification permission, and opens the Unicorn service screen when the launch intent
 * carries its extra. onDestroy releases the location client and the EventBus registration.
 */
package com.velvarel.baimo.view.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.blankj.utilcode.util.PermissionUtils
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.gson
import com.callenia.utils.utils.logE
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.Location
import com.velvarel.baimo.model.MessageNum
import com.velvarel.baimo.view.main.fragment.DynamicFragment
import com.velvarel.baimo.view.main.fragment.MainFragment
import com.velvarel.baimo.view.main.fragment.MineFragment
import com.velvarel.baimo.view.main.fragment.SquareFragment
import com.velvarel.network.network.DataRetrofit
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn
import com.qmuiteam.qmui.widget.QMUITabSegment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.pushperm.ResultCallback
import io.rong.pushperm.RongPushPremissionsCheckHelper
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    /**
     * Both location fields stay null until startLocation runs and are reset to null in onDestroy.
     */
    var mLocationOption: AMapLocationClientOption? = null
    var mLocationClient: AMapLocationClient? = null
    /**
     * Index order matters: the adapter, the tab bar and the notif handler all assume 0 main, 1
     * square, 2 dynamic, 3 mine.
     */
    val list = ArrayList<Fragment>()
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        getRyToken()
        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // repeated onCreate path from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Location is started only on grant; a denial does nothing further.
        PermissionUtils.permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        startLocation()
                    }

                    override fun onDenied() {

                    }
                }).request()
        openPermission()
        kefu()
    }

    private fun kefu() {
        // When the launch intent carries this extra, the service screen opens with a fixed
        // ConsultSource.
        if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")){
            val source = ConsultSource("mineFragment", "个人中心", "保留字段")
            Unicorn.openServiceActivity(this, "客服", source)
            // Replacing the intent removes the extra, so any later read of the activity's intent
            // no longer sees it.
            this.intent = Intent()
        }
    }

    private fun openPermission() {
        RongPushPremissionsCheckHelper.checkPermissionsAndShowDialog(this, object : ResultCallback {
            override fun onBeforeShowDialog(value: String?): Boolean {
                // Returns false only for "notifination"; every other value returns true.
                return value != "notifination"
            }

            override fun onAreadlyOpened(value: String?) {
            }

            override fun onGoToSetting(value: String?) {
            }

            override fun onFailed(value: String?, type: ResultCallback.FailedType?) {
                // The failure toast appears only for that same "notifination" value; other
                // failures are ignored.
                if (value == "notifination") {
                    showToast("通知权限未获取，请手动开启")
                }
            }
        })
    }

    /**
     * super is not called, so Back does not finish this activity; it launches the home screen and
     * leaves the task in the background.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    fun startLocation() {
        // A new option object is built on every call, but it is passed to the client only when the
        // client is first created below.
        mLocationOption = AMapLocationClientOption()
        mLocationOption?.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        //获取一次定位结果
        mLocationOption?.isOnceLocation = true
        //设置是否返回地址信息
        mLocationOption?.isNeedAddress = true
        //设置是否开启缓存
        mLocationOption?.isLocationCacheEnable = true
        if (mLocationClient == null) {
            mLocationClient = AMapLocationClient(applicationContext)
            mLocationClient?.setLocationListener(Listener(disposable))
            mLocationClient?.setLocationOption(mLocationOption)
        }
        // With isOnceLocation set, each call yields a single fix delivered to Listener.
        mLocationClient?.startLocation()
    }

    /**
     * Nested, not inner, so it holds no reference to the activity; the disposable is passed in
     * explicitly so upload subscriptions are collected with the activity's others.
     */
    class Listener(private val disposable: CompositeDisposable) : AMapLocationListener {
        override fun onLocationChanged(aMapLocation: AMapLocation?) {
            // A null fix is skipped; otherwise city code, city name, latitude and longitude are
            // serialised with gson and posted as a JSON body, and both success and error results
            // are ignored.
            if (aMapLocation != null) {
                val location = Location().apply {
                    cityCode = aMapLocation.cityCode
                    cityName = aMapLocation.city
                    lat = aMapLocation.latitude
                    lng = aMapLocation.longitude
                }
                val body = RequestBody.create(MediaType.parse("application/json"), location.gson())
                DataRetrofit.upLocation(body).subscribe({ }, {

                }).addTo(disposable)

            }
        }

    }

    /**
     * 获取融云token 连接
     */
    private fun getRyToken() {
        // A null token result calls getRyToken again, so requests repeat until a non-null token
        // arrives; only then is RongCloud initialised and connected.
        DataRetrofit.token()
                .onResult {
                    if (it == null) {
                        getRyToken()
                    } else {
                        App.app.initRY()
                        connect(it.rcToken)
                    }

                }
    }

    private fun connect(token: String) {
        // Connects only when the current process name equals the package name, that is, in the
        // app's main process.
        if (applicationInfo.packageName == App.getCurProcessName(applicationContext)) {
            RongIM.connect(token, object : RongIMClient.ConnectCallback() {
                override fun onTokenIncorrect() {
                    logE("error", "融云")
                }

                override fun onSuccess(userid: String) {
                    // User info is set only after a successful connection.
                    App.app.setUserInfo()
                    logE("--onSuccess" + userid, "融云")
                }

                override fun onError(errorCode: RongIMClient.ErrorCode) {
                    logE(errorCode.message, "融云")
                    logE(errorCode.value, "融云")
                }
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun messageNum(num: MessageNum) {
        // Any non-zero count shows a badge with that number on tab 2; zero hides it.
        if (num.num != 0) {
            bottom.showSignCountView(this, 2, num.num)
        } else {
            bottom.hideSignCountView(2)
        }
    }

    override fun initView() {
        super.initView()
        // The fragments and the tabs below are added in the same order, so tab index n shows page
        // n.
        list.add(MainFragment.newInstance())
        list.add(SquareFragment.newInstance())
        list.add(DynamicFragment.newInstance())
        list.add(MineFragment.newInstance())
        val homeTab = QMUITabSegment.Tab(
                asResDrawable(R.drawable.unselect_home),
                asResDrawable(R.drawable.home), "首页", false
        )
        val squareTab = QMUITabSegment.Tab(
                asResDrawable(R.drawable.unselect_square),
                asResDrawable(R.drawable.square), "动态", false
        )
        val messageTab = QMUITabSegment.Tab(
                asResDrawable(R.drawable.unselect_message),
                asResDrawable(R.drawable.message), "消息", false
        )
        val mineTab = QMUITabSegment.Tab(
                asResDrawable(R.drawable.unselect_mine),
                asResDrawable(R.drawable.mine), "我的", false
        )
        bottom.addTab(homeTab).addTab(squareTab)
                .addTab(messageTab)
                .addTab(mineTab)
        bottom.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabSelected(index: Int) {
                // Tab 3 gets a white status bar; tabs 0 to 2 get a black one.
                if (index != 3) setStartBarBlack() else setStartBarWhite()
            }

            override fun onTabUnselected(index: Int) {
            }

            override fun onTabReselected(index: Int) {
            }

            override fun onDoubleTap(index: Int) {
            }

        })

        bottom.setDefaultSelectedColor(asResColor(R.color.color_7b5bd6))
        bottom.setDefaultNormalColor(asResColor(R.color.Color_999999))
        bottom.notifyDataChanged()

        // The list must be filled before the adapter is set, since getCount reads its size.
        vp.adapter = FragmentAdapter(supportFragmentManager, list)
        bottom.setupWithViewPager(vp, false)
        vp.run {
            // With four pages, a limit of 3 keeps every page alive, so the fragments in list stay
            // the ones on screen.
            offscreenPageLimit = 3
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Stopping, destroying and detaching the listener before dropping the reference lets a
        // later startLocation build a fresh client.
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
        mLocationClient?.setLocationListener(null)
        mLocationClient = null
        mLocationOption = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun notif(notif: MainActivity.Notif) {
        // Types 1 and 2 both show tab 2; type 0 shows tab 1 and reloads the square page; any other
        // type changes nothing.
        if (notif.type == 1) {
            // The tab bar and the pager are both set so the highlighted tab and the visible page
            // match.
            bottom.selectTab(2)
            vp.currentItem = 2
        } else if (notif.type == 0) {
            bottom.selectTab(1)
            vp.currentItem = 1
            // The check guards the cast in case the list order changes; loadData runs only when
            // the fragment's instance is non-null.
            if (list[1] is SquareFragment) {
                (list[1] as SquareFragment).instance?.loadData()
            }
        } else if (notif.type == 2) {
            bottom.selectTab(2)
            vp.currentItem = 2
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun myMine(num: MainActivity.MyMine) {
        // Any MyMine event jumps to the mine tab, index 3.
        bottom.selectTab(3)
        vp.currentItem = 3
    }

    /**
     * Marker event with no data; its arrival alone triggers myMine.
     */
    class MyMine

    class Notif {
        /**
         * Defaults to 0, so a Notif posted without setting type selects tab 1 and reloads the
         * square page.
         */
        var type: Int = 0
    }

    override fun getContextViewId(): Int {
        return R.layout.activity_main
    }

    class FragmentAdapter(supportFragmentManager: FragmentManager, val list: List<Fragment>) : FragmentPagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
          // Positions map directly onto list indices; the adapter keeps the given list rather than
          // creating fragments itself.
          return list[position]
        }

        override fun getCount(): Int {
            return list.size
        }

    }
}
