package io.rong.push;

/** Stand-in for RongCloud's PushType: the channel a push came through (no push channel exists here). */
public enum PushType {
}
