package io.rong.imkit.plugin.location;

import io.rong.imlib.model.UserInfo;

/** Stand-in for RongCloud's IUserInfoProvider: only its callback, told a user's info once it is known. */
public interface IUserInfoProvider {
    interface UserInfoCallback {
        void onGotUserInfo(UserInfo userInfo);
    }
}
