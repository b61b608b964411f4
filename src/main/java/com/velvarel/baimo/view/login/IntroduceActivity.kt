/*
 * Lets the user edit a personal introduction of up to 150 characters and hands the text back
 * through EventBus. The screen is filled from the "content" intent extra, and a TextWatcher keeps
 * the "n/150" counter in step with the field. The confirm button in the top bar posts an
 * IntroduceModel holding the field's text and then closes the screen, so any subscriber registered
 * for IntroduceModel receives the result.
 */
package com.velvarel.baimo.view.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.IntroduceModel
import kotlinx.android.synthetic.main.activity_introduce.*
import org.greenrobot.eventbus.EventBus

/**
 * 个人信息的个人介绍
 */
class IntroduceActivity : BaseActivity() {

    override fun getContextViewId(): Int {
        return R.layout.activity_introduce
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        top.setTitle("个人介绍")
        top.addLeftBackImageButton().setOnClickListener { finish() }
        // The model is posted before finish(), so it goes out while this activity is still alive.
        top.addRightTextButton("确认",R.id.rightButton).let {
            it.setTextColor(R.color.colorMyApp.asResColor())
            it.setOnClickListener {
                val model = IntroduceModel()
                model.introduce = introduce.getTxt()
                EventBus.getDefault().post(model)
                finish()
            }
        }

        // A missing extra becomes an empty string, so the counter starts at "0/150".
        val content = intent.getStringExtra("content") ?: ""
        introduce.setText(content)
        text_num.setText(content.length.toString()+"/150")

        introduce.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if(s != null) {
                    // At 150 characters or fewer the counter shows the new length, so typing to 42
                    // gives "42/150". Past 150 the counter keeps its last value, and a toast is
                    // shown on each further change.
                    if (s.length <= 150) {
                        text_num.setText("${s.length}/150")
                    } else {
                        "不能在输入了".showToast()
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }


}
