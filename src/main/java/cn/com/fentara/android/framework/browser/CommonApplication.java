package cn.com.fentara.android.framework.browser;

import android.app.Application;

/**
 * 应用基类
 */
public class CommonApplication extends Application {

}
