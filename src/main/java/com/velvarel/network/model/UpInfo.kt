/*
 * Mutable profile holder whose strings start empty and birthday at 0, so unset fields still carry
 * a value rather than null.
 */
package com.velvarel.network.model

import java.util.ArrayList

class UpInfo {
    var nickname = ""
    var weight = ""
    var height = ""
    var skillIds = ""
    var datingProgramIds = ""
    var datingCity = ""
    var expectedTypeIds = ""
    var professionIds = ""
    var birthday = 0L
    var presentation: String? = null
    /**
     * Both lists stay null, not empty, until assigned, so readers must handle null.
     */
    var reviews: ArrayList<Reviews>? = null
    var thirdPartyAccounts: ArrayList<ThirdPartyAccounts>? = null

    class ThirdPartyAccounts {
        var type = 0
        var account = ""
    }

    class Reviews {
        var type = 0
        var url = ""
    }
}
