package cn.com.fentara.pcauto.tvmagazine.module.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.com.fentara.pcauto.tvmagazine.R;

import com.velrelin.android.basic.Mofang;

/**
 * <p/>
 * 启动页
 * 延时进入主页
 */
public class LoadingActivity extends Activity {

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_loading_layout);
        //打开错误自动上传
        Mofang.enableCrashCollector(this);
        // The main screen opens 1000 ms after this one is created, and replaces it. The
        // no-argument Handler is bound to the UI thread's looper, so run() executes on the UI
        // thread. Leaving before then cancels it in onDestroy.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Mofang.onResume(this, "启动页面");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Mofang.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
