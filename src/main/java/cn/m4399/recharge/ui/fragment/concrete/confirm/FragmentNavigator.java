package cn.m4399.recharge.ui.fragment.concrete.confirm;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * 确认页面的跳转：前往下一个页面或返回到某个页面。
 */
public interface FragmentNavigator {
    /**
     * Each method takes the page and the channel type it is shown for.
     */
    void navigateTo(BaseFragment dst, int type);

    void returnTo(BaseFragment dst, int type);
}
