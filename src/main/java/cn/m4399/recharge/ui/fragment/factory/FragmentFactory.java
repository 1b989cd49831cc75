/*
 * Maps payment types to fragment creators and builds the page for a type. The static block
 * registers a creator for each supported type, reusing the same creator classes across several
 * types. createFragment returns null when OrderManager has no order for the type; otherwise it
 * passes the orientation and the order's pay info for the current sum to the registered creator. A
 * type with an order but no creator shows a toast and yields null, as does a creator or pay-info
 * call that throws ModelErrors.Failure.
 */
package cn.m4399.recharge.ui.fragment.factory;

import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

import cn.m4399.recharge.Recharge;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.core.PayTypes;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.ModelErrors;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 按支付方式类型创建对应的支付 Fragment
 */
public class FragmentFactory {
    /**
     * 支付方式类型到 Fragment 创建器的映射
     */
    public static SparseArray<FragmentCreator> fragmentMap = new SparseArray<>();

    static {
        // Keys are payment type ids; a type missing here is reported as unavailable by
        // createFragment. SparseArray.put replaces an existing key, so if a named constant below
        // equals one of these numbers, the later entry wins.
        fragmentMap.put(72, new SdkFragmentCreator());
        fragmentMap.put(73, new WebFragmentCreator());
        fragmentMap.put(74, new WebFragmentCreator());
        fragmentMap.put(75, new WebFragmentCreator());
        fragmentMap.put(79, new CardFragmentCreator());
        fragmentMap.put(PayTypes.SMS_CONFIRM_ID, new CardFragmentCreator());
        fragmentMap.put(PayImplFactory.WO_SDK_ID, new CardFragmentCreator());
        fragmentMap.put(116, new CardFragmentCreator());
        fragmentMap.put(117, new CardFragmentCreator());
        fragmentMap.put(118, new CardFragmentCreator());
        fragmentMap.put(PayTypes.DEFAULT_TYPE, new CardFragmentCreator());
        fragmentMap.put(PayTypes.HIGHLIGHTED_SDK_ID, new SdkFragmentCreator());
    }

    public static TypeFragment createFragment(int type, Context context) {
        TypeFragment fragment = null;
        // Checked before the map, so a type with no order returns null silently, without the
        // toast.
        RechargeOrder channel = OrderManager.getOrder(type);
        if (channel == null) {
            return null;
        }

        boolean isLandscape = Recharge.getInstance().isLandscape();

        Logger.log(type + ", unregister type: " + PayTypes.DEFAULT_TYPE);

        // 将数据计算后传递给fragment
        String sum = AccountManager.getInstance().getSum();
        // SparseArray.get returns null for an unregistered type, which selects the toast branch
        // below.
        FragmentCreator creator = fragmentMap.get(type);

        Logger.log("Create fragment: [%S, %s]", sum, type);

        try {
            if (creator != null) {
                // A ModelErrors.Failure from getPayInfo or create is caught below, before fragment
                // is assigned, so the method returns null.
                fragment = creator.create(isLandscape, channel.getPayInfo(sum));
            } else {
                // 未注册的支付方式，提示不可用
                Toast.makeText(context, ResourceUtils
                        .getString("m4399_rec_pay_channel_unavailable"), Toast.LENGTH_LONG).show();
            }
        } catch (ModelErrors.Failure ex) {
            ex.printStackTrace();
        }
        return fragment;
    }
}
