/*
 * Finishes the VPN permission flow and applies status-bar styling whenever a layout is set. When
 * the request sent with Constants.RequestCode returns, approval starts the V2Ray service, and
 * refusal is sent as a broadcast with key 32 on the action that BridgeAbility's receiver listens
 * for.
 */
package com.jallaza.base;

import android.app.Activity;
import android.content.Intent;

import com.jallaza.tool.Constants;
import com.jallaza.tool.StatusBarUtil;
import com.belvetec.ang.service.V2RayServiceManager;

/**
 * 描述：Activity基础类
 */
public class BaseActivity extends Activity {

    protected BaseActivity context;

    /**
     * 启动VPN请求回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.RequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                V2RayServiceManager.startV2Ray(context);
            } else {
                Intent intent = new Intent("com.belvetec.ang.action.activity");
                intent.putExtra("key", 32);//用户拒绝授权
                intent.putExtra("content","用户拒绝打开权限");
                context.sendBroadcast(intent);
            }
            return;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Styling runs after the layout is inflated, so a subclass gets it just by calling
        // setContentView.
        setStatusBar(this);
    }

    /**
     * 设置状态栏沉浸
     */
    private void setStatusBar(Activity activity) {
        StatusBarUtil.setRootView(activity);
        StatusBarUtil.enableEdgeToEdge(activity);
        StatusBarUtil.setLightMode(activity);
    }
}
