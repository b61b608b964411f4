/*
 * Retrofit service for streamed GET downloads from an absolute URL, optionally with a RANGE header
 * that asks for part of a file.
 */
package com.velvarel.network.downfile

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DataInterface {

    @Streaming
    @GET
    fun download(@Url url: String): Observable<ResponseBody>


    @Streaming
    @GET
    fun download(@Header("RANGE") start: String, @Url url: String): Observable<ResponseBody>
}
