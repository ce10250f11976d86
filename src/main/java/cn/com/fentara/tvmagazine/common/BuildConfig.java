package cn.com.fentara.tvmagazine.common;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
