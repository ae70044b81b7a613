/*
 * Plain stand-in for Baidu Mobstat (com.baidu.mobstat), an analytics service no registry serves:
 * nothing is recorded or sent.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START
}
