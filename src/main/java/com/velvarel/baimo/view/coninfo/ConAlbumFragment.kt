/*
 * Shows the album items for the id given in the arguments as a three-column grid, with loading
 * done by loadData and the list handed over through loadService and replaceView. Tapping an item
 * with no url opens a red-packet dialog showing its price; its button opens a payment sheet,
 * creates an order, requests payment data and starts an Alipay PayTask on a new thread. The
 * payment result comes back through myHandler, which shows a pass or fail dialog and reloads the
 * list on success. Tapping an item that has a url opens a preview of every item that has a url.
 * The album field links these steps: the tap sets it, and the dialog and the order read it.
 */
package com.velvarel.baimo.view.coninfo

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.isFastDoubleClick
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.common.MyDialog
import com.velvarel.baimo.model.Album
import com.velvarel.baimo.utils.createSheet
import com.velvarel.baimo.utils.gPreview
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.toPx
import com.velvarel.network.model.AlbumTargetVo
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import kotlinx.android.synthetic.main.fragment_con_album.*

class ConAlbumFragment : BaseFragment() {

    // Created in initView, and initListener and lazyLoad read it, so neither may run before
    // initView.
    private lateinit var adapter: Adapter
    var tipDialog: QMUITipDialog? =null
    private var dialogRedBag: MyDialog? = null
    // The locked item last tapped; showRedBag shows its price and showPay orders it by its id and
    // price.
    var album:AlbumTargetVo?=null
    // Bound once when the red-packet dialog is built and rewritten on each showing.
    private var money:TextView?=null
    // Taken from the arguments in onCreate, empty when none was given, and sent to targetList.
    private var id:String=""
    private val lookList=ArrayList<Album>()
    companion object {
        fun newInstance(id:String?):ConAlbumFragment{
            val newInstance = ConAlbumFragment()
            newInstance.arguments= Bundle().apply {
                putString("id",id)
            }
            return newInstance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id=arguments?.getString("id")?:""
    }

    override fun getLayoutId(): Int = R.layout.fragment_con_album

    override fun initView() {
        super.initView()
        // Spacing goes by column, which is the adapter position mod 3: position 4 gives 1, the
        // middle column, with 4 on each side, while the outer columns get 20 on their outer edge
        // and 3 on the inner one.
        rv.layoutManager= GridLayoutManager(act,3)
        adapter=Adapter()
        rv.adapter=adapter
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val childAdapterPosition = parent.getChildAdapterPosition(view)
                if (childAdapterPosition %3==0){
                    outRect.left=20.toPx(act)
                    outRect.right=3.toPx(act)
                }else if (childAdapterPosition %3==1){
                    outRect.left=4.toPx(act)
                    outRect.right=4.toPx(act)
                }else{
                    outRect.left=3.toPx(act)
                    outRect.right=20.toPx(act)
                }
                outRect.top=9.toPx(act)
            }
        })
        // The first lambda loads and the second gets the list; an empty list shows the empty
        // layout and does not replace the data.
        rv.replaceView<List<AlbumTargetVo>>({loadData()},{
            if (it.isEmpty())adapter.setEmptyView(R.layout.layout_dynamic_empty,rv)else adapter.setNewData(it)
        })
    }


    override fun initListener() {
        super.initListener()
        // p is the tapped position; a null url marks an item still locked.
        adapter.isFastDoubleClick { _, _, p ->
            if (adapter.data[p].url==null){
                album=adapter.data[p]
                showRedBag()
            }else {
                lookList.clear()
                // index of the clicked item among the items that have a url
                var i = -1
                // beforeClicked stays true until the first item whose url equals the clicked one, so only
                // url items before it add to i. For urls [null, a, b, c] with c clicked, a gives
                // 0, b gives 1 and c gives 2, which is c's slot in lookList.
                var beforeClicked = true
                adapter.data.forEach {
                    if (it.url!=null){
                        if (adapter.data[p].url == it.url) {
                            i++
                            beforeClicked = false
                        } else {
                            if (beforeClicked) i++
                        }
                        // Type 1 becomes an image entry; any other type becomes a video entry that
                        // passes the same URL twice.
                        if (it.type==1)lookList.add(Album("http://image.photos.example/${it.url}"))else lookList.add(Album("http://video.photos.example/${it.url}","http://video.photos.example/${it.url}"))
                    }
                }
                gPreview(i, lookList)
            }
        }
    }

    private fun showRedBag() {
        // The dialog is built once and reused; onDestroy clears it, so the next call builds it
        // again.
        if (dialogRedBag == null) {
            dialogRedBag = MyDialog(this.act)
            val view = LayoutInflater.from(act).inflate(R.layout.layout_red_bags, null
                    , false)
            // The red-packet dialog closes first, so the payment sheet opens on its own.
            view.findViewById<Button>(R.id.hand_out_red_bags).setOnClickListener { dialogRedBag!!.dismiss();showPay() }
            money = view.findViewById(R.id.money_num)
            dialogRedBag!!.setContentView(view, 257)
            dialogRedBag!!.setCancelable(true)
            // Back closes the dialog, but a touch outside it does not.
            dialogRedBag!!.setCanceledOnTouchOutside(false)


        }
        money!!.text="${album?.price?.toInt()}"
        dialogRedBag!!.show()
    }

    fun showPayState(state:Boolean){
        // Built once; each call sets the icon and text for the given state and closes the dialog
        // itself 1500 ms later.
        if (tipDialog==null){
            tipDialog=QMUITipDialog.CustomBuilder(act).setContent(R.layout.dialot_pay_state).create()
        }
        tipDialog!!.findViewById<ImageView>(R.id.pay_state_img)!!.glide(if (state) R.drawable.pay_success else R.drawable.pay_fail)
        tipDialog!!.findViewById<TextView>(R.id.pay_text)!!.text = if (state) "支付成功" else "支付失败"
        tipDialog!!.show()
        rv.postDelayed({
            // The dialog may already be closed by then, so it is dismissed only if still showing.
            if (tipDialog!!.isShowing){tipDialog!!.dismiss()}
        },1500)
    }

    private fun showPay() {
        // The sheet returns the chosen pay type; the order call's orderNo feeds the pay call, and
        // a null result ends the flow after the tip is hidden.
        act.createSheet(album?.price,"购买照片") { type ->
            act.showTipDialog()
            DataRetrofit.orderImgOrVideo(album?.id.toString(),album?.price.toString())
                .flatMap{
                    DataRetrofit.pay(it.orderNo,type)
                }
                    .onResult {
                        act.hideTipDialog()
                        it?:return@onResult
                        wakezfb(it.payOrder)
                    }
        }.show()
    }


    // 200: payment succeeded, 401: payment failed
    @SuppressLint("HandlerLeak")
    private val myHandler=object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The payment may end after the user left: nothing is shown on a fragment without a view.
            if (view == null) return
            when (msg.what) {
                200 -> {showPayState(true);loadData()}
                401 -> showPayState(false)
            }
        }
    }
    // payV2 runs on a new thread, and its result reaches the UI only as a message to myHandler,
    // whose no-argument Handler is bound to the looper of the thread that created the fragment.
    fun wakezfb(orderno:String){
        val runnable=Runnable {
            val alipay=PayTask(act)
            val result=alipay.payV2(orderno,true)
            // Only "9000" counts as success; any other status, or a missing one, is sent as 401.
            when (result["resultStatus"]) {
                "9000"-> myHandler.sendEmptyMessage(200)
                else-> myHandler.sendEmptyMessage(401)
            }

        }
        val thread=Thread(runnable)
        thread.start()
    }

    override fun lazyLoad() {
        // Fetches only while the list is empty, so coming back to a filled tab does not reload it.
        if (adapter.data.isEmpty()) loadData()
    }

    private fun loadData() {
        DataRetrofit.targetList(id).onResult {
            loadService.showWithConvertor(it)
        }
    }

    // Each cell has three states: no url shows the unlock placeholder, type 1 loads the image
    // through glide1, and any other type shows the video marker, a placeholder, and then a bitmap
    // from the video URL.
    class Adapter : BaseQuickAdapter<AlbumTargetVo, BaseViewHolder>(R.layout.layout_item_img){
        override fun convert(helper: BaseViewHolder?, item: AlbumTargetVo?) {
            item?.let {
                val img = helper!!.getView<ImageView>(R.id.img)
                val vImg = helper.getView<ImageView>(R.id.v_img)
                if (item.url==null){
                    img.glide(R.drawable.red_unlock_img)
                    vImg.visibility=View.GONE
                } else if (it.type==1){
                    img.glide1(it.url!!,1)
                    vImg.visibility=View.GONE
                }else {
                    vImg.visibility=View.VISIBLE
                    img.glide(R.drawable.default_img)
                    // asBitmap turns the video URL into a still frame for the cell.
                    Glide.with(img).asBitmap().load("http://video.photos.example/${it.url}").into(img)
                }}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed and dropped so it does not outlive the fragment.
        dialogRedBag?.dismiss()
        dialogRedBag=null
    }
}
