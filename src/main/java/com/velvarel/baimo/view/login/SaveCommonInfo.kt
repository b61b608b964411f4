/*
 * Stores each emitted UserCommonInfoVo in Cache.commonInfoVo as a side effect, then switches the
 * chain to the DataRetrofit.simpleInfo() request, so the cache is filled before that request is
 * returned.
 */
package com.velvarel.baimo.view.login

import com.velvarel.baimo.model.Cache
import com.velvarel.network.model.SimpleInfo
import com.velvarel.network.model.UserCommonInfoVo
import com.velvarel.network.network.DataRetrofit
import io.reactivex.Observable
import io.reactivex.functions.Function

object SaveCommonInfo : Function<UserCommonInfoVo,Observable<SimpleInfo>>{

    override fun apply(it: UserCommonInfoVo): Observable<SimpleInfo> {
        Cache.commonInfoVo = it
        return DataRetrofit.simpleInfo()
    }

}
