/*
 * Mutable list-item model whose fields all start at defaults, so anything left unset stays zero,
 * an empty string or an empty skills list.
 */
package com.velvarel.network.model

import java.util.ArrayList

class HomeList {
    var addTime:Long =0
    var age =0
    var  attentionNum =""
    var  birthday :Long=0
    var  constellation =""
    var  distance  =0.0
    var id =""
    var isLogin =""
    var nickname =""
    var  sex =0
    var skillIds =""
    var  skills:ArrayList<Skill> =ArrayList()
    var sqlDistance  =0.0
    var uid =0
    var  url =""

    class Skill {
        var  name =""
        var url =""
        var color =""
    }
}
