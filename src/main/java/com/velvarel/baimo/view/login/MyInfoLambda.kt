/*
 * Fills the edit-info screen from a loaded MyInfo and copies the same data into activity.info, the
 * object the screen edits. It hides the loading tip dialog first, so the dialog closes even when
 * info is null, and in that case nothing else changes. The first block sets the views, adds the
 * list selections to the activity's selection collections, and loads the head image and voice clip
 * from reviews. The second block copies the scalar fields and turns each list into an id string
 * through ids(). Selections are added with addAll and are not cleared first, so a second call on
 * the same activity adds them again.
 */
package com.velvarel.baimo.view.login

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.velvarel.baimo.R
import com.velvarel.baimo.common.AudioManager
import com.velvarel.baimo.common.MediaPlayerManager
import com.velvarel.baimo.listener_interface.MediaPlayerListener
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.ids
import com.velvarel.network.model.MyInfo
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

class MyInfoLambda (val activity : EditInfoActivity) : (MyInfo?) -> Unit  {
    override fun invoke(info: MyInfo?) {
        activity.hideTipDialog()
        info?.let {

            activity.findViewById<EditText>(R.id.nick_name).setText(it.nickname)
            activity.findViewById<TextView>(R.id.appointment_address).text = it.datingCity
            // birthday is epoch milliseconds, shown as a date such as 2000-01-31.
            activity.findViewById<TextView>(R.id.birthday).text =
                TimeUtils.millis2String(it.birthday, "yyyy-MM-dd")

            activity.findViewById<TextView>(R.id.work).text = it.professionName

            it.datingPrograms?.let { programs ->
                activity. datingProgramSelect.addAll(programs)
                // Only the first name is shown. Two names A and B show as "A..等", a single entry
                // shows just "A", and an empty list leaves the earlier text in place.
                when {
                    programs.size > 1 -> activity.findViewById<TextView>(R.id.appointment_theme).text =
                        "${programs[0].name}..等"

                    programs.size > 0 -> activity.findViewById<TextView>(R.id.appointment_theme).text =
                        programs[0].name

                }
            }

            it.expectedTypes?.let { types ->
                activity. objectProgramSelect.addAll(types)
                // The same display rule as for the dating themes, applied to the expected types.
                when {
                    types.size > 1 -> activity.findViewById<TextView>(R.id.expect_object).text =
                        "${types[0].name}..等"

                    types.size > 0 -> activity.findViewById<TextView>(R.id.expect_object).text =
                        types[0].name

                }
            }
            // Reviews are told apart by type: 1 is the head image and 2 is the voice clip, and any
            // other type is skipped. If several reviews have type 1, the last one sets headImg,
            // and each review of type 2 starts its own playback.
            it.reviews?.let { reviews ->
                reviews.forEach { review ->
                    if (review.type == 1) {
                        activity.findViewById<TextView>(R.id.add_head_img).visibility = View.GONE
                        activity.findViewById<QMUIRadiusImageView>(R.id.head_img).visibility =
                            View.VISIBLE
                        // headImg keeps the full URL, while glide1 is given the bare review.url.
                        activity.headImg = "http://image.example/" + review.url
                        activity.findViewById<QMUIRadiusImageView>(R.id.head_img).glide1(review.url)
                    } else if (review.type == 2) {
                        // 音频评论
                        activity.findViewById<QMUIRoundButton>(R.id.voice_btn).visibility =
                            View.GONE
                        activity.findViewById<QMUILinearLayout>(R.id.lis_btn).visibility =
                            View.VISIBLE
                        activity.findViewById<ImageView>(R.id.audio_delete).visibility =
                            View.VISIBLE
                        // The path is stored on AudioManager before playback, so later code that
                        // reads currentFilePath finds this clip. The callback shows duration /
                        // 1000 followed by a closing quote mark as the clip length.
                        AudioManager.currentFilePath = "http://video.example/" + review.url
                        MediaPlayerManager.playSound(
                            AudioManager.currentFilePath!!,
                            MediaPlayerListener(activity.animationDrawable),
                            { duration ->
                                activity.findViewById<QMUIRoundButton>(R.id.voice).text =
                                    "${duration / 1000}”"
                            },
                        )
                    }
                }
            }

            it.thirdPartyAccounts?.let { accounts ->
                accounts.forEach { account ->
                    if (account.type == 1) {
                        activity.findViewById<EditText>(R.id.qq).setText(account.account)
                    } else if (account.type == 2) {
                        activity.findViewById<EditText>(R.id.wx).setText(account.account)
                    }
                }
            }
            // Height and weight are shown with their units appended, so a height of 170 shows as
            // 170cm.
            activity.findViewById<TextView>(R.id.height).text = "${info.height}cm"
            activity.findViewById<TextView>(R.id.weight).text = "${info.weight}kg"
            activity.findViewById<TextView>(R.id.introduction_herself).text = info.presentation

            info.skills?.let {
                activity.skillProgramSelect.addAll(it)
                when {
                    it.size > 1 -> activity.findViewById<TextView>(R.id.skill).text =
                        "${it[0].name}..等"

                    it.size > 0 -> activity.findViewById<TextView>(R.id.skill).text =
                        it[0].name

                }
            }


        }

        // Copies the loaded values into activity.info, so values the user leaves unchanged are
        // still present there.
        info?.let {
            activity. info.height = it.height  //身高
            activity.info.weight = it.weight  //体重
            activity.info.nickname = it.nickname  //昵称
            activity.info.datingCity = it.datingCity  //地址
            activity.info.birthday = it.birthday  //生日日期
            activity.info.professionIds = it.professionIds
            activity.info.thirdPartyAccounts = it.thirdPartyAccounts  //第三方微信号或者QQ卡
            // A missing list becomes an empty string rather than null.
            activity.info.datingProgramIds = it.datingPrograms?.ids() ?: ""  //赴约主题多个以逗号分隔id
            activity.info.expectedTypeIds = it.expectedTypes?.ids() ?: ""    //期望对象多个以逗号分隔id
            activity.info.skillIds = it.skills?.ids() ?: ""
            //专业技能多个以逗号分隔id
            activity.info.presentation = it.presentation
        }
    }
}
