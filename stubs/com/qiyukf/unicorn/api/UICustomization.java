package com.qiyukf.unicorn.api;

/** Stand-in for Qiyu's UICustomization: the user's avatar url in the service chat (not used here). */
public class UICustomization {
    public String rightAvatar;
}
