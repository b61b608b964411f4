/*
 * Wraps a Retrofit service in one singleton that screens call for server data. Each public method
 * passes its arguments, and usually the stored token, to the matching Api call. BaseFun then
 * unwraps the response envelope, and switch runs the request on an IO thread and delivers results
 * on the Android main thread. The OkHttp client is built once, on first use. It logs each call and
 * passes it through Retry, which resends failed non-POST requests and turns a 401 into Base401.
 * Callers must set token before calling an authenticated method, because its value is read when
 * the method runs.
 */
package com.velvarel.network.network

import com.velvarel.network.model.Base401
import com.velvarel.network.model.BaseData
import com.velvarel.network.model.BaseError
import com.velvarel.network.model.LoginModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object DataRetrofit {
    const val imgHead = "http://image.datingapp.example/"
    const val videoHead = "http://video.datingapp.example/"

    /**
     * Empty until a caller assigns it. Each wrapper copies the current value into its Api call
     * when the wrapper is invoked, not when the Observable is subscribed, so an Observable built
     * before login keeps sending the old value.
     */
    var token = ""

    /**
     * Built on first access by lazy, whose default mode synchronizes, so concurrent first calls
     * share one instance. The base URL is read from the system property at that moment, and
     * setting the property later has no effect. Logging is added before Retry, so this application
     * interceptor sees one request and only the final response, not each resend.
     */
    private val create by lazy {
        Retrofit.Builder()
                .client(
                        OkHttpClient().newBuilder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(20, TimeUnit.SECONDS)
                                .writeTimeout(20, TimeUnit.SECONDS)
                                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                                .addInterceptor(Retry(2))
                                .build()
                )
                .baseUrl(System.getProperty("baimo.server") ?: "https://api.datingapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api::class.java)
    }

    /**
     * smsCode, pwdLogin, register and updatePwd take no token argument, unlike most wrappers
     * below.
     */
    fun smsCode(type: String, userTel: String) = create.smsCode(type, userTel).map(BaseFun("验证码")).switch()

    fun pwdLogin(userTel: String, userPwd: String, jPushId: String) =
            create.pwdLogin(userTel, userPwd, jPushId).map(BaseFun("密码登录")).switch()

    /**
     * The only wrapper with a declared return type. The others infer an Observable of their
     * payload type from BaseFun and switch.
     */
    fun register(identifyCode: String, userTel: String, userPwd: String, jPushId: String): Observable<LoginModel?> {
        return create.register(identifyCode, userTel, userPwd, jPushId).map(BaseFun("注册")).switch()
    }

    fun initInfo(body: RequestBody) = create.initInfo(body, token).map(BaseFun("注册")).switch()

    fun userInfo(body: RequestBody) = create.userInfo(body, token).map(BaseFun("修改资料")).switch()

    fun getUserInfo() = create.getUserInfo(token).map(BaseFun("个人资料")).switch()

    fun token() = create.token(token).map(BaseFun("融云")).switch()

    fun membertype() = create.membertype(token).map(BaseFun("会员套餐")).switch()

    fun membertypeServiceList() = create.membertypeServiceList(token).map(BaseFun("查看次数")).switch()

    fun commonInfo() = create.priceConfig(token).map(BaseFun("权限状态")).switch()

    fun updatePwd(identifyCode: String, userTel: String, userPwd: String, jPushId: String) =
            create.updatePwd(identifyCode, userTel, userPwd, jPushId).map(BaseFun("忘记密码")).switch()

    fun choiceSex(sex: Int) = create.choiceSex(sex, token).map(BaseFun("选择性别")).switch()

    /**
     * The type string also serves as the BaseFun label. The overload below sends only the token.
     */
    fun typeList(type: String) = create.typeList(type, token).map(BaseFun(type)).switch()

    fun typeList() = create.typeList(token).map(BaseFun("职业")).switch()

    fun qnToken(type: String) = create.qnToken(type, token).map(BaseFun("七牛云")).switch()

    fun headPortrait(path: String) = create.headPortrait(path, token).map(BaseFun("上传头像")).switch()

    fun video(path: String) = create.video(path, token).map(BaseFun("上传认证视频")).switch()

    fun location(body: RequestBody) = create.location(body, token).map(BaseFun("上传位置")).switch()

    fun updateVoice(path: String) = create.updateVoice(path, token).map(BaseFun("修改语音")).switch()

    fun attentionCancel(id: Int) = create.attentionCancel(id, token).map(BaseFun("取消关注")).switch()

    fun attentionCancelHome(targetId: String) = create.attentionCancel1(targetId, token).map(BaseFun("取消关注")).switch()

    fun attentionDetermine(targetId: String) = create.attentionDetermine(targetId, token).map(BaseFun("关注")).switch()

    fun attentionCount(uId: String) = create.attentionCount(uId, token).map(BaseFun("关注总人数")).switch()

    fun attentionAll(lastId: Int, size: Int) = create.attentionAll(lastId, size, token).map(BaseFun("关注列表")).switch()

    fun serviceMembertype(id: Int) = create.serviceMembertype(id, token).map(BaseFun("vip套餐")).switch()

    fun doLike(dynamicId: Int) = create.doLike(dynamicId, token).map(BaseFun("点赞")).switch()

    fun disLike(dynamicId: Int) = create.disLike(dynamicId, token).map(BaseFun("取消点赞")).switch()

    fun voice(uId: String) = create.voice(uId, token).map(BaseFun("语音")).switch()

    /**
     * This no-argument overload of voice sends only the token, while the one above also sends a
     * user id.
     */
    fun voice() = create.voice(token).map(BaseFun("删除语音")).switch()

    fun getSkillList(uuid: String) = create.getSkillList(uuid,token).map(BaseFun("语音")).switch()

    fun unlockSocial(uId:String) = create.unlockSocial(uId,token).map(BaseFun("解锁社交资料")).switch()

    fun thirdParty(uId: String) = create.thirdParty(uId,token).map(BaseFun("微信qq")).switch()

    fun headPhoto(uId: String) = create.headPhoto(uId,token).map(BaseFun("头部图片或视频")).switch()

    fun myAlbum(lastId: Int, size: Int) = create.myAlbum(lastId,size,token).map(BaseFun("我的相册")).switch()

    fun selectSkill(userId: String) = create.selectSkill(userId,token).map(BaseFun("我的相册")).switch()

    fun upLoadPV(body: RequestBody) = create.upLoadPV(body,token).map(BaseFun("关注列表")).switch()

    fun simpleInfo() = create.simpleInfo(token).map(BaseFun("个人信息")).switch()

    fun userInfo(userId: String) = create.userInfo(userId,token).map(BaseFun("个人信息")).switch()

    fun homeList(lastDistance: Double?, lastUid: Int?, pageSize: Int, skillId: Int?) = create.homeList(lastDistance,lastUid,pageSize,skillId,token).map(BaseFun("首页列表")).switch()

    fun oneUserInfo(id: String) = create.oneUserInfo(id,token).map(BaseFun("用户个人信息")).switch()

    fun isAttention(id: String) = create.isAttention(id,token).map(BaseFun("用户个人信息")).switch()

    fun targetList(id: String) = create.targetList(id,token).map(BaseFun("相册")).switch()

    fun unlockChat(id: String) = create.unlockChat(id,token).map(BaseFun("解锁聊天")).switch()

    fun getIntimity() = create.getIntimity(token).map(BaseFun("查看设置")).switch()

    fun updateIntimity(intimityType: Int) = create.updateIntimity(intimityType,token).map(BaseFun("私聊推送设置")).switch()

    fun updateDynamicType(dynamicType: Int) = create.updateDynamicType(dynamicType,token).map(BaseFun("动态推送设置")).switch()

    /**
     * Arguments are passed in a different order from the parameters: size goes before uuid in the
     * Api call.
     */
    fun serviceAllList(lastId: Int?, uuid: String?,size: Int) = create.serviceAllList(lastId, size,uuid,token).map(BaseFun("动态")).switch()

    fun deleteDynamic(id: Int) = create.deleteDynamic(id,token).map(BaseFun("删除动态")).switch()

    fun addDynamic(content: String?, picture: String?) = create.addDynamic(content,picture,token).map(BaseFun("上传动态")).switch()

    fun myList() = create.myList(token).map(BaseFun("我的相册")).switch()

    fun price(id: Int, price: Double) = create.price(id,price,token).map(BaseFun("设置价格")).switch()

    fun album(body: RequestBody) = create.album(body,token).map(BaseFun("上传相册")).switch()

    fun videoCode() = create.videoCode(token).map(BaseFun("上传相册")).switch()

    fun albumDelete(id: Int) = create.albumDelete(id,token).map(BaseFun("删除图片")).switch()

    fun indexInfo() = create.indexInfo(token).map(BaseFun("钱包信息")).switch()

    fun bindAli(account: String, realName: String) = create.bindAli(account,realName,token).map(BaseFun("绑定支付宝")).switch()

    fun transfer(afterMoney: Double, beforeMoney: Double) = create.transfer(afterMoney,beforeMoney,token).map(BaseFun("提现")).switch()

    fun listIncome(time: Long?,size:Int) = create.listIncome(time,size,token).map(BaseFun("收入记录")).switch()

    fun listTransfer(time: Long?,size:Int) = create.listTransfer(time,size,token).map(BaseFun("提现记录")).switch()

    fun pageList(lastAttentionId: Int?, size: Int) = create.pageList(lastAttentionId,size,token).map(BaseFun("关注列表")).switch()

    fun phone() = create.phone(token).map(BaseFun("手机号")).switch()

    fun exit() = create.exit(token).map(BaseFun("手机号")).switch()

    fun settingPhone(identifyCode: String, phone: String) = create.settingPhone(identifyCode,phone,token).map(BaseFun("修改手机号")).switch()

    fun password(pwd: String) = create.password(pwd,token).map(BaseFun("修改密码")).switch()

    fun pay(orderNo: String, payType: String) = create.pay(orderNo,payType,token).map(BaseFun("支付")).switch()

    /**
     * isAuto defaults to "0". Because it is not the last parameter, callers omit it by naming
     * totalAmount.
     */
    fun orderVip(orderNo: String, isAuto: String = "0",totalAmount:String) = create.orderVip(orderNo, isAuto,totalAmount,token).map(BaseFun("vip订单")).switch()

    fun orderChat(sellerId: String,totalAmount:String) = create.orderChat(sellerId,totalAmount,token).map(BaseFun("解锁聊天")).switch()

    fun orderSocial(sellerId: String,totalAmount:String) = create.orderSocial(sellerId,totalAmount,token).map(BaseFun("解锁社交资料")).switch()

    fun orderImgOrVideo(imgOrVideoId:String,totalAmount:String) = create.orderImgOrVideo(imgOrVideoId,totalAmount,token).map(BaseFun("解锁照片资料")).switch()

    fun orderDynamic(totalAmount:String) = create.orderDynamic(totalAmount,token).map(BaseFun("发布动态")).switch()

    fun upLocation(body: RequestBody) = create.upLocation(body,token).map(BaseFun("上传位置信息")).switch()

    fun buyVipPreInfo() = create.buyVipPreInfo(token).map(BaseFun("会员信息")).switch()

    fun canWatchUserTimes(uuid:String) = create.canWatchUserTimes(uuid,token).map(BaseFun("用户查看次数")).switch()

    /**
     * Declared inside the object, so it is visible only here or where DataRetrofit is the
     * receiver. subscribeOn(Schedulers.io()) keeps the blocking HTTP call off the main thread.
     * observeOn then delivers BaseFun's result, or its BaseError, to the main thread, where views
     * can be touched.
     */
    fun <T> Observable<T>.switch(): Observable<T> {
        return this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // Unwraps the response envelope; non-200 codes become a BaseError, a null payload becomes "".
    private class BaseFun<T>(val method:String): Function<BaseData<T>, T?> {
        override fun apply(t: BaseData<T>): T? {
            when (t.code) {
                // A 405 whose payload deserialized as LoginModel becomes a BaseError carrying the
                // closed time and reason. A 405 with any other payload type falls through, and its
                // data is returned like a success.
                405 -> {
                    if (t.data is LoginModel) {
                        throw BaseError().apply{
                            this.code = t.code
                            closedTime = (t.data as LoginModel).closedTime
                            closeReason = (t.data as LoginModel).closedReason
                        }
                    }
                }
                // A 200 passes without checks, so its payload is returned as is.
                200 -> {
                }
                else -> {
                    // Every other code, for example 500 with a msg, is thrown as a BaseError
                    // carrying that code and msg. RxJava routes the throw to the subscriber's
                    // onError.
                    throw BaseError().apply {
                        code = t.code
                        msg = t.msg
                    }
                }
            }
            // RxJava 2 rejects a null returned from map with a NullPointerException, so a missing
            // payload must become a value rather than null.
            return t.data ?: "" as T
        }
    }

    // Retries unsuccessful responses, except to POSTs, up to maxRetry times; a 401 aborts with Base401.
    class Retry(var maxRetry: Int) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Counts only resends; the first attempt is not counted.
            var retryNum = 0
            val request = chain.request()
            // An IOException from proceed is not caught here, so timeouts and connection failures
            // are not retried by this interceptor.
            var response = chain.proceed(request)
            // Only exactly 200 returns at once. Another 2xx, such as 204, reaches the loop, whose
            // isSuccessful check ends it immediately and returns that response.
            when (response.code()) {
                200 -> return response
                401 -> {
                    // Closing releases the body and connection before the exception leaves the
                    // chain.
                    response.close()
                    throw Base401()
                }
            }
            // With Retry(2), a request that keeps failing is sent at most three times: once above
            // and twice here. A POST (an order, payment or transfer) may have acted on the server
            // already, so it is sent once. The last response is returned whatever its code.
            while (!response.isSuccessful && retryNum < maxRetry && request.method() != "POST") {
                // The previous response is closed before the next attempt so its connection is
                // freed.
                retryNum++
                response.close()
                response = chain.proceed(request)
                // With maxRetry 2 and a GET answered 500 and then 401, the second send throws
                // Base401 instead of returning the 401.
                if (response.code() == 401) {
                    response.close()
                    throw Base401()
                }
            }
            // Any response that leaves the loop, successful or not, is handed back to Retrofit for
            // conversion.
            return response
        }
    }
}
