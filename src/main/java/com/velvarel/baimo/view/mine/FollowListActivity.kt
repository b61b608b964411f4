/*
 * Shows a paged, pull-to-refresh list of the users being followed, lets a row be tapped to open
 * that user's detail screen, and lets the icon on each row follow or unfollow. The
 * SmartRefreshLayout listeners call loadData, which fetches pages of 10 keyed by the attentionId
 * of the last row received and passes them to adapter.refResh. Adapter then binds each
 * AttentionList to a row. Cache.ids records users already allowed to be opened, so a later tap on
 * them skips the network check.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.put
import com.callenia.utils.utils.refResh
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.newVipDialog
import com.velvarel.baimo.view.coninfo.ConInfoActivity
import com.velvarel.network.model.AttentionList
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_follow_list.*

class FollowListActivity:BaseActivity(){
    // Paging cursor: null asks for the first page, otherwise it holds the attentionId of the last
    // row loaded.
    private var arrentionId:Int ?= null
    // Assigned in onCreate before autoRefresh, whose refresh callback reaches loadData and this
    // adapter.
    private lateinit var adapter:Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top.setTitle("关注")
        top.addLeftBackImageButton().setOnClickListener ( { finish() })
        rv.layoutManager = LinearLayoutManager(this)
        adapter = Adapter()
        rv.adapter = adapter
        srl.setOnLoadMoreListener { loadData(false) }
        srl.setOnRefreshListener { loadData(true) }
        // Fires the refresh listener, so the first page loads through loadData(true); the
        // listeners must be set above it.
        srl.autoRefresh()
        adapter.setOnItemClickListener({ _, view, position ->
            val id = adapter.data[position].id
            // Ids already in Cache.ids open the detail screen at once, with no canWatchUserTimes
            // call.
            if(Cache.ids.isNotEmpty()&&Cache.ids.contains(id)){
                startActivity(ConInfoActivity::class.java){it.put("id",id)}
                return@setOnItemClickListener
            }
            // The row stays unclickable until the callback runs, so repeated taps cannot send
            // overlapping requests.
            view.isClickable = false
            DataRetrofit.canWatchUserTimes(id).onResult {
                view.isClickable = true
                it?.run {
                    // -2 opens the detail screen and caches the id; -1 shows the dialog without
                    // caching; 0 or more shows the dialog and caches the id, so the next tap opens
                    // directly; values below -2 do nothing.
                    if(this.times ==-2){
                        startActivity(ConInfoActivity::class.java){Cache.ids.add(id);it.put("id",id)}
                    }
                   else if(this.times ==-1){
                        lookUserInfo(this.permission ,id ,this.times)
                    }else if(this.times > -1){
                        lookUserInfo(this.permission ,id ,this.times)
                        Cache.ids.add(id)
                    }

                }

            }

        })
        adapter.setOnItemChildClickListener({_,view,position ->
            when(view.id){
                R.id.img->{
                    // Both go by user id: a row followed again here keeps its old attentionId.
                    val observable = if(adapter.data[position].isattention){
                        DataRetrofit.attentionCancelHome(adapter.data[position].id)
                    } else{
                        DataRetrofit.attentionDetermine(adapter.data[position].id)
                    }
                    // The icon is disabled until the follow or unfollow call answers.
                    view.isClickable = false
                    observable.onResult{
                        view.isClickable = true
                       it?.run {
                           // The local flag flips only on a non-null result, and then every row is
                           // redrawn.
                           adapter.data[position].isattention = !adapter.data[position].isattention
                           adapter.notifyDataSetChanged()
                       }

                    }
                }
            }


        })


    }
    // Builds the dialog from the permission string; when it is null, nothing is shown.
    fun lookUserInfo(userInfo: String?,uuid: String,times:Int){
        userInfo?.newVipDialog( this,times,uuid)?.show()
    }

    override fun getContextViewId(): Int  = R.layout.activity_follow_list

    private fun loadData(isRefresh:Boolean){
        // A refresh drops the cursor so the first page is requested again.
        if(isRefresh) arrentionId = null
        DataRetrofit.pageList(arrentionId , 10).onResult {
            adapter.refResh(it,isRefresh,srl,rv,R.layout.layout_dynamic_empty)
            // The cursor moves to the last row of this page; an empty or null page leaves it null.
            arrentionId = it?.lastOrNull()?.attentionId
        }
    }


    // Binds item_follow rows; only R.id.img is registered for child clicks, which feeds the
    // listener in onCreate.
    class Adapter: BaseQuickAdapter<AttentionList, BaseViewHolder>(R.layout.item_follow){
        override fun convert(helper: BaseViewHolder?, item: AttentionList?) {
            // Null items leave the row unbound.
            item?:return
            helper!!.setText(R.id.name,item.nickName)
                .setText(R.id.age,item.age.toString())
                .setText(R.id.city,item.constellation)
                .setText(R.id.distance,if(item.distance <= 1) "1km以内" else "${item.distance.toInt()}km")
                .setText(R.id.city_name,item.cityName?:"上海")
                .addOnClickListener(R.id.img)
            helper.getView<ImageView>(R.id.lin6).glide1(item.url)
            // sex 1 picks the man backgrounds and icons; any other value picks the woman ones.
            helper.getView<LinearLayout>(R.id.linearLayout).background = if(item.sex == 1) R.drawable.man_bg.asResDrawable() else R.drawable.woman_bg.asResDrawable()
            helper.getView<View>(R.id.real).visibility = if(item.isVideoCert == 1) View.VISIBLE else View.GONE
            helper.getView<ImageView>(R.id.img).glide(if(item.isattention) R.drawable.follow else R.drawable.unfollow)
            helper.getView<View>(R.id.vip).visibility = if(item.isVip==1) View.VISIBLE else View.GONE
            // The online icon requires isLogin == 1; any other value shows the offline icon for
            // that sex.
            helper.getView<ImageView>(R.id.lin5).glide(
                    if(item.isLogin==1){
                        if(item.sex ==1) R.drawable.online_man_img else R.drawable.online_woman_img
                    }else{
                        if(item.sex ==1) R.drawable.offline_man_img else R.drawable.offline_woman_img
                    }
            )
            helper.getView<TextView>(R.id.age).setCompoundDrawablesWithIntrinsicBounds(
                    if(item.sex==1) R.drawable.man.asResDrawable() else R.drawable.woman.asResDrawable() ,
                    null,null,null)
        }
    }
}
