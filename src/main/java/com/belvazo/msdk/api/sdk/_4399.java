/*
 * Adapts an OperateCenter-based game SDK to the Platform contract, routing init, login, account
 * switching, payment, logout and role reporting to it and reporting results through
 * SQResultListener callbacks. initPlatform assigns mOpeCenter and must run before the SDK calls in
 * the other methods, which use that field without a null check. A successful login from
 * loginPlatform, changeAccount or the SDK-driven switch callback ends in loginTo37. That method
 * verifies the user's token through MRequestManager before any listener hears success. onDestroy
 * and a confirmed logout both destroy the OperateCenter.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.recharge.RechargeManager;

import com.belvazo.msdk.BaseBelvaZoCore;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class _4399 extends Platform
{
  /**
   * Assigned in initPlatform and set back to null by onDestroy. changeAccount, logout,
   * payPlatform, loginPlatform and submitRoleInfo dereference it directly.
   */
  private OperateCenter mOpeCenter;
  private OperateCenterConfig mOpeConfig;
  /**
   * Read only by the switch callback registered in initPlatform, and assigned only through
   * setSwitchAccountListener.
   */
  public SQResultListener platformSwitchAccountListener;
  /**
   * Overwritten with the User from every init, login and switch callback, including a null User
   * when one fails.
   */
  private User userInfo_4399;

  public _4399(Context context, InitBean initBean, SQResultListener sqResultListener)
  {
    super(context, initBean, sqResultListener);
  }

  @Override
  public void changeAccount(Context context, final SQResultListener changeAccountListener)
  {
    super.changeAccount(context, changeAccountListener);
    // On a successful switch the final result comes later, from the server response inside
    // loginTo37, not from this callback.
    this.mOpeCenter.switchAccount(context, new OperateCenter.OnLoginFinishedListener()
    {
      @Override
      public void onLoginFinished(boolean success, int resultCode, User userInfo)
      {
        BaseBelvaZoCore.sendLog("4399 --> changeAccount --> onLoginFinished --> \n success --> " + success + "\n userInfo --> " + userInfo);
        _4399.this.userInfo_4399 = userInfo;
        if ((success) && (userInfo != null))
        {
          _4399.this.loginTo37(changeAccountListener, userInfo);
          return;
        }
        // An unsuccessful switch, or a success that carries no User, is reported as code 203.
        changeAccountListener.onFailture(203, "切换账号失败");
      }
    });
  }

  @Override
  public void logout(Context context, final SQResultListener logoutListener)
  {
    super.logout(context, logoutListener);
    // Only a confirmed quit destroys the OperateCenter and reports success; a declined quit
    // reports failure 203. Unlike onDestroy, this path leaves mOpeCenter non-null.
    this.mOpeCenter.shouldQuitGame(context, new OperateCenter.OnQuitGameListener()
    {
      @Override
      public void onQuitGame(boolean shouldQuit)
      {
        if (shouldQuit)
        {
          _4399.this.mOpeCenter.destroy();
          logoutListener.onSuccess(new Bundle());
          return;
        }
        logoutListener.onFailture(203, "取消退出");
      }
    });
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // The check makes a repeat call, or a call before initPlatform, do nothing here.
    if (this.mOpeCenter != null)
    {
      this.mOpeCenter.destroy();
      this.mOpeCenter = null;
    }
  }

  @Override
  protected void payPlatform(Context context, String doid, String dpt, String dcn, String dsid, String dsname, String dext, String drid, String drname, int drlevel, float dmoney, int dradio, String moid, String data, final SQResultListener payListener)
  {
    // Of all the order ids, only moid is passed to the SDK, as the recharge mark.
    String mark = moid;
    String productName = "";
    try
    {
      // If data is not JSON or lacks productName, either catch leaves the name empty and the
      // recharge still goes ahead.
      productName = new JSONObject(data).getString("productName");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The amount is truncated to an int, so 6.99 becomes 6.
    this.mOpeCenter.recharge(context, (int)dmoney, mark, productName, new OperateCenter.OnRechargeFinishedListener()
    {
      @Override
      public void onRechargeFinished(boolean success, int resultCode, String msg)
      {
        BaseBelvaZoCore.sendLog("4399 --> recharge --> onRechargeFinished --> \nsuccess --> " + success + "\nresultCode --> " + resultCode + "\nmsg --> " + msg);
        if (success)
        {
          payListener.onSuccess(new Bundle());
          return;
        }
        // Failure codes are mapped as follows: 6001 becomes 205, RechargeManager.CODE_NOT_LOGIN
        // becomes 201, and any other code becomes 203.
        if (resultCode == 6001)
        {
          payListener.onFailture(205, "用户取消充值");
          return;
        }
        if (resultCode == RechargeManager.CODE_NOT_LOGIN)
        {
          payListener.onFailture(201, "未登陆，请先登陆");
          return;
        }
        payListener.onFailture(203, "充值失败");
      }
    });
  }

  @Override
  protected void initPlatform()
  {
    String appid = this.init.getAppid();
    String appkey = this.init.getAppkey();
    String gameName;
    // Re-encode the game name as UTF-8; fall back to an empty name on failure
    try
    {
      // The bytes are first decoded with the platform default charset. If getGameName returns
      // null, the NullPointerException falls into the catch and the name becomes empty.
      byte[] utfBytes = new String(this.init.getGameName().getBytes(), Charset.defaultCharset().toString()).getBytes("UTF-8");
      gameName = new String(utfBytes, "UTF-8");
    }
    catch (Exception e)
    {
      gameName = "";
      e.printStackTrace();
    }
    int orientation;
    // A getLandScape value of 1 gives orientation 0; any other value, including 0, gives 1.
    if (this.init.getLandScape() == 1)
      orientation = 0;
    else
      orientation = 1;
    BaseBelvaZoCore.sendLog("4399 --> \nappid --> " + appid + "\nappkey --> " + appkey + "\ngameName --> " + gameName + "\norientation --> " + orientation);
    this.mOpeCenter = OperateCenter.getInstance();
    OperateCenterConfig.Builder builder = new OperateCenterConfig.Builder(this.context);
    // Debug is enabled for any nonzero getDebug value. appkey becomes the game key, while appid is
    // only logged.
    this.mOpeConfig = builder.setDebugEnabled(this.init.getDebug() != 0).setOrientation(orientation).setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_TWO).setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT).setSupportExcess(true).setGameKey(appkey).build();
    BelvaZoCore.sendLog("当前4399sdk的verison=" + OperateCenter.getVersion());
    this.mOpeCenter.setConfig(this.mOpeConfig);
    this.mOpeCenter.init(this.context, new OperateCenter.OnInitGloabListener()
    {
      @Override
      public void onInitFinished(boolean isLogin, User userInfo)
      {
        BaseBelvaZoCore.sendLog("4399 --> onInitFinish --> \nisLogin --> " + isLogin + "\nuserInfo --> " + userInfo);
        _4399.this.userInfo_4399 = userInfo;
        // Success is reported whether or not isLogin is true. With no init listener set, the
        // result is only printed to stderr.
        if (Platform.initListener != null)
          Platform.initListener.onSuccess(new Bundle());
        else
          System.err.println("SQ initListener is NULL!");
        BelvaZoCore.sendLog("初始化完成");
      }

      @Override
      public void onSwitchUserAccountFinished(boolean success, User userInfo)
      {
        BaseBelvaZoCore.sendLog("4399 --> onSwitchUserAccountFinished --> \n uerInfo --> " + userInfo);
        _4399.this.userInfo_4399 = userInfo;
        // This uses whatever listener was last set through setSwitchAccountListener.
        if ((success) && (userInfo != null))
        {
          _4399.this.loginTo37(_4399.this.platformSwitchAccountListener, userInfo);
          return;
        }
        // Any failed switch, or a success with no User, is reported as failure 203.
        _4399.this.platformSwitchAccountListener.onFailture(203, "切换账号失败");
      }

      @Override
      public void onUserAccountLogout(boolean fromUserCenter, int resultCode)
      {
        BaseBelvaZoCore.sendLog("4399 --> onUserAccountLogout --> \nfromUserCenter --> " + fromUserCenter + "\nresultCode --> " + resultCode);
        // Only a logout flagged fromUserCenter reaches back2GameListener; any other logout is only
        // logged.
        if (fromUserCenter)
          Platform.back2GameListener.onSuccess(new Bundle());
      }
    });
  }

  /**
   * This assumes userInfo is non-null; every path checks that first. The state field is sent as
   * the token, and the name and uid are sent as JSON pdata.
   */
  private void loginTo37(final SQResultListener loginListener, User userInfo)
  {
    String ptoken = userInfo.getState();
    String puname = userInfo.getName();
    String puid = userInfo.getUid();
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("puname", puname);
    map.put("puid", puid);
    String pdata = mapToJson(map);
    // A new MRequestManager is created for each call. Both outcomes clear Platform.upingData25g
    // before reporting, and on success the server response goes to loginSuccessCallBack, which
    // produces the listener result.
    MRequestManager requestManager = new MRequestManager(this.context);
    requestManager.verifyTokenRequst(pdata, ptoken, new MRequestCallBack()
    {
      @Override
      public void onRequestSuccess(String content)
      {
        Platform.upingData25g = false;
        _4399.this.loginSuccessCallBack(content, loginListener);
      }

      @Override
      public void onRequestError(String errorMsg)
      {
        Platform.upingData25g = false;
        loginListener.onFailture(203, errorMsg);
      }
    }, true);
  }

  @Override
  protected void loginPlatform(final SQResultListener loginListner)
  {
    // Success reaches loginListner through loginTo37, but cancel and failure are reported on
    // Platform.listener instead.
    this.mOpeCenter.login(this.context, new OperateCenter.OnLoginFinishedListener()
    {
      @Override
      public void onLoginFinished(boolean success, int resultCode, User userInfo)
      {
        BaseBelvaZoCore.sendLog("4399 --> loginPlatform --> onLoginFinished --> \nsuccess --> " + success + "\nresultCode --> " + resultCode + "\nuserInfo --> " + userInfo);
        // The flag is cleared on every login result, and cleared again by loginTo37's request
        // callback after a success.
        Platform.upingData25g = false;
        _4399.this.userInfo_4399 = userInfo;
        if ((success) && (userInfo != null))
        {
          _4399.this.loginTo37(loginListner, userInfo);
          return;
        }
        // resultCode 18 gives failure 205; any other unsuccessful result gives 203.
        if (resultCode == 18)
        {
          Platform.listener.onFailture(205, "用户取消登陆");
          BaseBelvaZoCore.sendLog("用户取消登陆");
          return;
        }
        Platform.listener.onFailture(203, "登陆失败");
        BaseBelvaZoCore.sendLog("登陆失败");
      }
    });
  }

  @Override
  public void setSwitchAccountListener(SQResultListener switchAccountListener)
  {
    super.setSwitchAccountListener(switchAccountListener);
    // Keeping a local copy as well as calling super lets the switch callback from initPlatform
    // reach this listener.
    this.platformSwitchAccountListener = switchAccountListener;
  }

  @Override
  public void showExitDailog(Context context, SQResultListener exitListener)
  {
    super.showExitDailog(context, exitListener);
    // Exit reuses logout, so exitListener receives the result of the quit confirmation.
    logout(context, exitListener);
  }

  @Override
  public void submitRoleInfo(HashMap<String, String> userInfo)
  {
    super.submitRoleInfo(userInfo);
    // Only serverId is forwarded to the SDK; if the key is absent, setServer receives null.
    String serverId = userInfo.get("serverId");
    this.mOpeCenter.setServer(serverId);
  }
}
