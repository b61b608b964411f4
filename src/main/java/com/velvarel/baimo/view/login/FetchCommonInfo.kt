/*
 * An Rx function that ignores its input and switches to the DataRetrofit.commonInfo() request; its
 * output type matches SaveCommonInfo's input.
 */
package com.velvarel.baimo.view.login

import com.velvarel.network.model.UserCommonInfoVo
import com.velvarel.network.network.DataRetrofit
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

object FetchCommonInfo: Function<Any, ObservableSource<UserCommonInfoVo>> {

    override fun apply(it: Any): Observable<UserCommonInfoVo> {
        return DataRetrofit.commonInfo()
    }

}
