/*
 * Declares the Retrofit HTTP endpoints for the app's backend: accounts, home feed, profile media,
 * albums, posts, follows, wallet, memberships and paid orders. Each path is relative and resolves
 * against the Retrofit base URL. Each method returns an RxJava Observable of a BaseData envelope
 * around the typed payload. Signed-in calls carry the session value in a "token" header. Paged
 * lists take a cursor (the last id, distance or time from the previous page) plus a page size, not
 * a page number. Order endpoints return an OrderNo, and pay takes an order number with a payType
 * and returns a PayOrder.
 */
package com.velvarel.network.network

import com.velvarel.network.model.Album
import com.velvarel.network.model.AlbumTargetVo
import com.velvarel.network.model.AttentionItem
import com.velvarel.network.model.AttentionList
import com.velvarel.network.model.BaseData
import com.velvarel.network.model.BuyVipPreInfo
import com.velvarel.network.model.HeadPhotoModel
import com.velvarel.network.model.HomeList
import com.velvarel.network.model.IntimityModel
import com.velvarel.network.model.IsAttention
import com.velvarel.network.model.LoginModel
import com.velvarel.network.model.MyAlbumVo
import com.velvarel.network.model.MyInfo
import com.velvarel.network.model.OrderNo
import com.velvarel.network.model.PayOrder
import com.velvarel.network.model.Price
import com.velvarel.network.model.PriceConfig
import com.velvarel.network.model.QnToken
import com.velvarel.network.model.RyToken
import com.velvarel.network.model.ServiceAllListModel
import com.velvarel.network.model.ServiceList
import com.velvarel.network.model.SimpleInfo
import com.velvarel.network.model.SkillInfo
import com.velvarel.network.model.ThirdParty
import com.velvarel.network.model.TouchBalance
import com.velvarel.network.model.TypeModel
import com.velvarel.network.model.UpDynamicModel
import com.velvarel.network.model.UserCommonInfoVo
import com.velvarel.network.model.UserInfo
import com.velvarel.network.model.UserTel
import com.velvarel.network.model.UserTransferVo
import com.velvarel.network.model.VideoCodeVo
import com.velvarel.network.model.VipMeal
import com.velvarel.network.model.VoiceModel
import com.velvarel.network.model.WalletInfo
import com.velvarel.network.model.WatchUserTimes
import com.velvarel.network.model.WorkTypeModel

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation from these annotations. Several names are overloaded:
 * typeList, serviceMembertype, voice, album and userInfo each have two versions. The versions
 * differ in path, verb or parameters, so the argument list a caller passes decides which endpoint
 * is hit.
 */
interface Api {

    /**
     * 详细信息
     */
    @GET("my/userInfo")
    fun getUserInfo(@Header("token") token: String): Observable<BaseData<MyInfo>>

    /**
     * 短信验证码
     */
    @GET("sms/smsCode")
    fun smsCode(@Query("codeType") codeType: String, @Query("userTel") mobile: String): Observable<BaseData<Any>>


    /**
     * 注册
     */
    @POST("user/register")
    @FormUrlEncoded
    fun register(
        @Field("identifyCode") code: String,
        @Field("userTel") mobile: String,
        @Field("userPwd") pass: String,
        @Field("jPushId") jPushId: String
    ):
            Observable<BaseData<LoginModel>>

    /**
     * 忘记密码
     */
    @PUT("user/pwd")
    @FormUrlEncoded
    fun updatePwd(
        @Field("identifyCode") code: String,
        @Field("userTel") mobile: String,
        @Field("userPwd") pass: String,
        @Field("jPushId") jPushId: String
    ):
            Observable<BaseData<LoginModel>>


    /**
     * 密码登录
     */
    @POST("user/pwdLogin")
    @FormUrlEncoded
    fun pwdLogin(
        @Field("userTel") mobile: String,
        @Field("userPwd") pass: String,
        @Field("jPushId") jPushId: String
    ):
            Observable<BaseData<LoginModel>>

    /**
     * 首页
     */
    @GET("home/list")
    fun homeList(
        @Query("lastDistance") lastDistance: Double?, @Query("lastUid") lastUid: Int?,
        @Query("pageSize") size: Int, @Query("skillId") skillId: Int?,
        @Header("token") token: String
    ): Observable<BaseData<List<HomeList>>>

    /**
     * 解锁聊天
     */
    @POST("home/unlockChat")
    @FormUrlEncoded
    fun unlockChat(
        @Field("targetId") targetId: String,
        @Header("token") token: String
    ): Observable<BaseData<Price>>

    /**
     * 查看第三方联系方式
     */
    @POST("home/unlockSocial")
    @FormUrlEncoded
    fun unlockSocial(
        @Field("targetId") targetId: String,
        @Header("token") token: String
    ): Observable<BaseData<Price>>

    /**
     * 融云token
     */
    @GET("token")
    fun token(@Header("token") token: String): Observable<BaseData<RyToken>>

    /**
     * 七牛云
     */
    @GET("qnToken/{typeName}")
    fun qnToken(
        @Path("typeName") typename: String,
        @Header("token") token: String
    ): Observable<BaseData<QnToken>>

    /**
     * 头像
     */
    @PUT("my/headPortrait")
    @FormUrlEncoded
    fun headPortrait(
        @Field("url") url: String,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * 语音介绍
     */
    @PUT("my/voice")
    @FormUrlEncoded
    fun updateVoice(
        @Field("url") url: String,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * 介绍视频
     */
    @PUT("my/video")
    @FormUrlEncoded
    fun video(
        @Field("url") url: String,
        @Header("token") token: String
    ): Observable<BaseData<Any>>


    /**
     * 修改个人信息
     */
    @PUT("my/userInfo")
    fun userInfo(@Body user: RequestBody, @Header("token") token: String): Observable<BaseData<Any>>

    /**
     * 设置性别
     */
    @PUT("user/sex")
    @FormUrlEncoded
    fun choiceSex(
        @Field("sex") sex: Int,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * 头像+语音
     */
    @GET("homePage/headPhoto")
    fun headPhoto(
        @Query("uId") uId: String,
        @Header("token") token: String
    ): Observable<BaseData<HeadPhotoModel>>

    /**
     * 更新位置
     */
    @PUT("user/location")
    fun location(
        @Body location: RequestBody,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * 获取栏目
     */
    @GET("{typeName}/list")
    fun typeList(
        @Path("typeName") typename: String,
        @Header("token") token: String
    ): Observable<BaseData<List<TypeModel>>>

    /**
     * 获取多选列表
     */
    @GET("profession/listMulti")
    fun typeList(
        @Header("token") token: String
    ): Observable<BaseData<List<WorkTypeModel>>>

    /**
     * 更新位置
     */
    @PUT("user/location")
    fun upLocation(@Body location: RequestBody, @Header("token") token: String): Observable<BaseData<Any>>

    /**
     * 初始化个人信息
     */
    @PUT("user/initInfo")
    fun initInfo(@Body info: RequestBody, @Header("token") token: String): Observable<BaseData<Any>>

    /**
     * Needs only the session header and returns the membership services as a list of ServiceList
     * entries.
     */
    @GET("membertype/serviceList")
    fun membertype(
        @Header("token") token: String
    ): Observable<BaseData<List<ServiceList>>>

    /**
     * The Int parameter is non-null, so the id query is always in the URL, and the response lists
     * VipMeal options.
     */
    @GET("membertype/serviceMembertype")
    fun serviceMembertype(
        @Query("id") lastId: Int,
        @Header("token") token: String
    ): Observable<BaseData<List<VipMeal>>>

    /**
     * This overload uses the same path but sends content and picture as queries instead of id, and
     * expects an UpDynamicModel payload. Both strings are non-null, so both always appear in the
     * URL.
     */
    @GET("membertype/serviceMembertype")
    fun serviceMembertype(
        @Query("content") content: String,
        @Query("picture") url: String,
        @Header("token") token: String
    ): Observable<BaseData<UpDynamicModel>>

    /**
     * The POST has no form fields or body, so it is not marked FormUrlEncoded; the token header
     * alone identifies the session.
     */
    @POST("setting/exit")
    fun exit(@Header("token") token: String): Observable<BaseData<Any>>

    /**
     * Takes no parameters beyond the header and returns a VideoCodeVo for the current user.
     */
    @GET("my/videoCode")
    fun videoCode(
        @Header("token") token: String
    ): Observable<BaseData<VideoCodeVo>>

    /**
     * The caller builds the RequestBody, so its media type and encoding come from the caller, not
     * from this interface.
     */
    @POST("certification/upLoadPV")
    fun upLoadPV(@Body info: RequestBody, @Header("token") token: String): Observable<BaseData<Any>>

    /**
     * Lists another user's albums by targetId. It shares the AlbumTargetVo item type with myList,
     * so one adapter can show both.
     */
    @GET("album/targetList")
    fun targetList(
        @Query("targetId") targetId: String,
        @Header("token") token: String
    ): Observable<BaseData<List<AlbumTargetVo>>>

    /**
     * Has no user id; the server picks the owner from the token header.
     */
    @GET("album/myList")
    fun myList(@Header("token") token: String): Observable<BaseData<List<AlbumTargetVo>>>


    //用户详情
    @GET("home/oneUserInfo")
    fun oneUserInfo(
        @Query("id") id: String,
        @Header("token") token: String
    ): Observable<BaseData<UserInfo>>

    //取消关注
    @DELETE("attention/{id}")
    fun attentionCancel(
        @Path("id") id: Int, @Header("token") token: String
    ): Observable<BaseData<Any>>

    //按用户取消关注
    @DELETE("attention/targetId/{targetId}")
    fun attentionCancel1(
        @Path("targetId") targetId: String, @Header("token") token: String
    ): Observable<BaseData<Any>>

    //获取常规信息
    @GET("my/commonInfo")
    fun priceConfig(@Header("token") token: String): Observable<BaseData<UserCommonInfoVo>>

    //删除语音
    @DELETE("my/voice")
    fun voice(
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    //动态发布
    @POST("dynamic/addDynamic")
    @FormUrlEncoded
    fun addDynamic(
        @Field("content") content: String?, @Field("picture") picture: String?,
        @Header("token") token: String
    ): Observable<BaseData<UpDynamicModel>>

    //删除动态
    @DELETE("dynamic/deleteDynamic")
    fun deleteDynamic(@Query("id") id: Int, @Header("token") token: String): Observable<BaseData<Any>>

    //所有动态列表
    @GET("dynamic/serviceAllList")
    fun serviceAllList(
        @Query("lastId") lastId: Int?,
        @Query("size") size: Int,
        @Query("uuid") uuid: String?,
        @Header("token") token: String
    ): Observable<BaseData<List<ServiceAllListModel>>>


    /**
     * Sends dynamicId as a form field. The matching disLike uses the same path with DELETE.
     */
    @FormUrlEncoded
    @POST("dynamicPraise")
    fun doLike(@Field("dynamicId") id: Int, @Header("token") token: String): Observable<BaseData<Any>>

    /**
     * The id goes in the query string, since this DELETE carries no form body; it undoes doLike on
     * the same path.
     */
    @DELETE("dynamicPraise")
    fun disLike(@Query("dynamicId") id: Int, @Header("token") token: String): Observable<BaseData<Any>>

    //钱包首页
    @GET("wallet/indexInfo")
    fun indexInfo(@Header("token") token: String): Observable<BaseData<WalletInfo>>

    // 转账
    @FormUrlEncoded
    @POST("wallet/transfer")
    fun transfer(
        @Field("afterMoney") afterMoney: Double,
        @Field("beforeMoney") beforeMoney: Double,
        @Header("token") token: String
    ): Observable<BaseData<Any>>


    //金币消费明细
    @GET("wallet/listTransfer")
    fun listTransfer(
        @Query("lastAddTime") time: Long?,
        @Query("pageSize") size: Int, @Header("token") token: String
    ): Observable<BaseData<List<UserTransferVo>>>

    //金币明细
    @GET("wallet/listIncome")
    fun listIncome(
        @Query("lastAddTime") time: Long?,
        @Query("pageSize") size: Int, @Header("token") token: String
    ): Observable<BaseData<List<TouchBalance>>>

    //获取价格配置
    @GET("priceConfig/serviceList")
    fun membertypeServiceList(@Header("token") token: String): Observable<BaseData<List<PriceConfig>>>

    //手机号
    @GET("setting/phone")
    fun phone(@Header("token") token: String): Observable<BaseData<UserTel>>

    /**
     * Sends the same identifyCode and userTel fields as register and updatePwd, but with the token
     * header instead of a password.
     */
    @FormUrlEncoded
    @PUT("setting/phone")
    fun settingPhone(
        @Field("identifyCode") code: String,
        @Field("userTel") mobile: String,
        @Header("token") token: String
    ):
            Observable<BaseData<Any>>


    /**
     * 设置密码
     */
    @PUT("setting/password")
    @FormUrlEncoded
    fun password(
        @Field("userPwd") userPwd: String,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * Header-only call returning the BuyVipPreInfo payload.
     */
    @GET("order/buyVipPreInfo")
    fun buyVipPreInfo(@Header("token") token: String): Observable<BaseData<BuyVipPreInfo>>


    //绑定支付宝
    @POST("wallet/bindAli")
    @FormUrlEncoded
    fun bindAli(
        @Field("account") account: String,
        @Field("realName") realName: String,
        @Header("token") token: String
    ): Observable<BaseData<Any>>


    /**
     * lastId is a non-null Int, so it is always sent. Unlike serviceAllList, a first page cannot
     * be requested by leaving the cursor out, so the caller must pick a starting value.
     */
    @GET("homePage/myAlbum")
    fun myAlbum(
        @Query("lastId") lastId: Int,
        @Query("size") size: Int,
        @Header("token") token: String
    ): Observable<BaseData<List<MyAlbumVo>>>

    /**
     * Both values are form fields converted with toString. For example, price 12.5 is sent as
     * "12.5" and 10.0 as "10.0".
     */
    @FormUrlEncoded
    @PUT("album/price")
    fun price(
        @Field("id") id: Int,
        @Field("price") price: Double,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * Creates an album from a caller-built RequestBody. This overload is a POST; the other album
     * overload is a paged GET on unlock/album.
     */
    @POST("album")
    fun album(@Body info: RequestBody, @Header("token") token: String): Observable<BaseData<Any>>


    /**
     * The Int id is put into the path, so id 42 requests album/42 with DELETE.
     */
    @DELETE("album/{id}")
    fun albumDelete(@Path("id") id: Int, @Header("token") token: String): Observable<BaseData<Any>>

    /**
     * The form fields are id, isAuto and totalAmount, bound from parameters named orderNo, payType
     * and content. All are Strings, so the caller formats the amount. The returned OrderNo feeds
     * pay.
     */
    @FormUrlEncoded
    @POST("order/vip")
    fun orderVip(
        @Field("id") orderNo: String,
        @Field("isAuto") payType: String,
        @Field("totalAmount") content: String,
        @Header("token") token: String
    ): Observable<BaseData<OrderNo>>

    /**
     * Sends the media id as imgOrVideoId and the amount as totalAmount, taken from parameters
     * named orderNo and payType.
     */
    @FormUrlEncoded
    @POST("order/imgOrVideo")
    fun orderImgOrVideo(
        @Field("imgOrVideoId") orderNo: String,
        @Field("totalAmount") payType: String,
        @Header("token") token: String
    ): Observable<BaseData<OrderNo>>

    /**
     * The only form field is totalAmount, taken from the parameter named payType. The user is
     * identified by the token.
     */
    @FormUrlEncoded
    @POST("order/dynamic")
    fun orderDynamic(
        @Field("totalAmount") payType: String,
        @Header("token") token: String
    ): Observable<BaseData<OrderNo>>

    /**
     * Sends the seller as sellerId and the amount as totalAmount, taken from parameters named
     * orderNo and payType.
     */
    @FormUrlEncoded
    @POST("order/chat")
    fun orderChat(
        @Field("sellerId") orderNo: String,
        @Field("totalAmount") payType: String,
        @Header("token") token: String
    ): Observable<BaseData<OrderNo>>

    /**
     * Same shape as orderChat on a different path, so the two differ only in the URL.
     */
    @FormUrlEncoded
    @POST("order/social")
    fun orderSocial(
        @Field("sellerId") orderNo: String,
        @Field("totalAmount") payType: String,
        @Header("token") token: String
    ): Observable<BaseData<OrderNo>>

    /**
     * Takes the order number from one of the order endpoints plus a payType string, and returns a
     * PayOrder.
     */
    @FormUrlEncoded
    @POST("pay")
    fun pay(
        @Field("orderNo") orderNo: String,
        @Field("payType") payType: String,
        @Header("token") token: String
    ): Observable<BaseData<PayOrder>>


    /**
     * Follows the user in targetId. It can be reversed by attentionCancel1 with the same targetId,
     * or by attentionCancel with a numeric id.
     */
    @FormUrlEncoded
    @POST("attention")
    fun attentionDetermine(
        @Field("targetId") targetId: String,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * This overload is a GET on homePage/voice for a given uId. The parameterless voice overload
     * instead sends DELETE to my/voice.
     */
    @GET("homePage/voice")
    fun voice(
        @Query("uId") uId: String,
        @Header("token") token: String
    ): Observable<BaseData<VoiceModel>>

    /**
     * The payload is a plain Int count wrapped in BaseData.
     */
    @GET("attention/attentionCount")
    fun attentionCount(
        @Query("uId") uId: String,
        @Header("token") token: String
    ): Observable<BaseData<Int>>

    /**
     * Both lastId and size are non-null Ints, so both are always sent as queries.
     */
    @GET("attention/attentionAll")
    fun attentionAll(
        @Query("lastId") lastId: Int,
        @Query("size") size: Int,
        @Header("token") token: String
    ): Observable<BaseData<List<AttentionItem>>>


    /**
     * Paged GET on unlock/album for a given uId. Retrofit binds each parameter by its annotation,
     * so the header sitting between the queries does not change the URL.
     */
    @GET("unlock/album")
    fun album(
        @Query("lastId") lastId: Int,
        @Query("size") size: Int,
        @Header("token") token: String, @Query("uId") uId: String
    ): Observable<BaseData<List<Album>>>

    /**
     * Sends albumId and uId as form fields, taken from parameters named lastId and size. Both are
     * Strings.
     */
    @POST("unlock/permissions")
    @FormUrlEncoded
    fun permissions(
        @Field("albumId") lastId: String,
        @Field("uId") size: String, @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * The cursor is the last attention id. A null value omits it.
     */
    @GET("attention/pageList")
    fun pageList(
        @Query("lastAttentionId") lastAttentionId: Int?,
        @Query("pageSize") size: Int, @Header("token") token: String
    ): Observable<BaseData<List<AttentionList>>>

    /**
     * Sends the id under the query key uuid and returns HomeList.Skill items, the same nested type
     * used by the home list.
     */
    @GET("home/getSkillList")
    fun getSkillList(
        @Query("uuid") uId: String,
        @Header("token") token: String
    ): Observable<BaseData<List<HomeList.Skill>>>

    /**
     * Returns an IsAttention payload for targetId, which a caller can check before choosing
     * attentionDetermine or a cancel call.
     */
    @GET("home/isAttention")
    fun isAttention(
        @Query("targetId") targetId: String,
        @Header("token") token: String
    ): Observable<BaseData<IsAttention>>

    /**
     * Returns a list of ThirdParty entries for targetId.
     */
    @GET("user/thirdParty")
    fun thirdParty(
        @Query("targetId") targetId: String,
        @Header("token") token: String
    ): Observable<BaseData<List<ThirdParty>>>

    /**
     * Header-only GET returning the IntimityModel settings.
     */
    @GET("intimity/getIntimity")
    fun getIntimity(@Header("token") token: String): Observable<BaseData<IntimityModel>>

    /**
     * This overload puts the id in the path and returns a SimpleInfo, the same type simpleInfo
     * returns for the signed-in user without an id.
     */
    @GET("user/{userId}")
    fun userInfo(
        @Path("userId") userId: String,
        @Header("token") token: String
    ): Observable<BaseData<SimpleInfo>>

    /**
     * Sends the id as the userId query and returns a list of SkillInfo.
     */
    @GET("user/selectSkill")
    fun selectSkill(
        @Query("userId") userId: String,
        @Header("token") token: String
    ): Observable<BaseData<List<SkillInfo>>>

    /**
     * Sends the parameter named time as the targetId query.
     */
    @GET("canWatchUserTimes")
    fun canWatchUserTimes(
        @Query("targetId") time: String,
        @Header("token") token: String
    ): Observable<BaseData<WatchUserTimes>>

    /**
     * Header-only GET returning the signed-in user's SimpleInfo.
     */
    @GET("my/simpleInfo")
    fun simpleInfo(
        @Header("token") token: String
    ): Observable<BaseData<SimpleInfo>>

    /**
     * The Int is sent as a decimal string form field; for example, 2 is sent as dynamicType=2.
     */
    @POST("intimity/updateDynamicType")
    @FormUrlEncoded
    fun updateDynamicType(
        @Field("dynamicType") dynamicType: Int,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

    /**
     * Same pattern as updateDynamicType, with an intimityType form field.
     */
    @POST("intimity/updateIntimity")
    @FormUrlEncoded
    fun updateIntimity(
        @Field("intimityType") intimityType: Int,
        @Header("token") token: String
    ): Observable<BaseData<Any>>

}
