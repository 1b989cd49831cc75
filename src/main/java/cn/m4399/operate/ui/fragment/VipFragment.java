/*
 * Shows a VIP contact screen filled from the current user held in SdkContext. fillTexts formats
 * the getVipQqName and getVipQq values into string templates and builds a styled HTML prompt, and
 * bindClickListeners wires four taps. Contacting customer service and the no-prompt request go
 * through one VipController, the perfect-info row starts PerfectInfoLauncher, and cancel finishes
 * the activity. A successful no-prompt request finishes the activity; a failed one shows the
 * returned message as a toast. Whenever the fragment is destroyed it sets the SDK force-exit flag
 * and recreates the floating ball.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.PerfectInfoLauncher;
import cn.m4399.operate.control.accountcenter.VipController;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class VipFragment extends Fragment {
    private TextView qqNameView;
    private TextView qqView;
    private TextView infoContentView;
    private TextView cancelView;
    private TextView perfectPromptView;
    private Button noPromptButton;

    private LinearLayout contactClientLayout;
    private LinearLayout perfectInfoLayout;

    /**
     * Created fresh in each onCreateView and shared by the contact and disable-prompt actions.
     */
    private VipController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_vip_fragment"), container, false);

        contactClientLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("vip_contact_client"));
        perfectInfoLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("vip_perfect_info"));
        cancelView = (TextView) rootView.findViewById(ResourceUtils.getId("vip_cancel"));
        infoContentView = (TextView) rootView.findViewById(ResourceUtils.getId("vip_info_content"));
        qqNameView = (TextView) rootView.findViewById(ResourceUtils.getId("vip_qq_name"));
        qqView = (TextView) rootView.findViewById(ResourceUtils.getId("vip_qq"));
        perfectPromptView = (TextView) rootView.findViewById(ResourceUtils.getId("vip_pefect_prompt"));
        noPromptButton = (Button) rootView.findViewById(ResourceUtils.getId("vip_no_prompt"));

        controller = new VipController();
        fillTexts();
        bindClickListeners();

        return rootView;
    }

    private void fillTexts() {
        // Needs SdkContext to already hold a user. Each template is a String.format pattern filled
        // with one value, and the name value is used twice, in the name line and in the info
        // content.
        UserInfo userInfo = SdkContext.getInstance().getUserInfo();
        qqNameView.setText(String.format(ResourceUtils.getString("m4399_ope_vip_qq_name"), userInfo.getVipQqName()));
        qqView.setText(String.format(ResourceUtils.getString("m4399_ope_vip_qq"), userInfo.getVipQq()));
        infoContentView.setText(String.format(ResourceUtils.getString("m4399_ope_vip_info_content"), userInfo.getVipQqName()));

        String goPerfectContentHtml = ResourceUtils.getString("m4399_ope_vip_go_perfect_content_html");
        String goPerfectContentHtmlEnd = ResourceUtils.getString("m4399_ope_vip_go_perfect_content_html_end");
        // The two outer pieces are wrapped in colored font tags around the middle text, and
        // Html.fromHtml turns the markup into styled text; the resource strings are inserted as
        // they are, so markup inside them is rendered as well.
        String goPerfectStr = "<font color='#ff9515'>" + goPerfectContentHtml + "</font>" +
                ResourceUtils.getString("m4399_ope_vip_go_perfect_info_content") +
                "<font color='#ff9515'>" + goPerfectContentHtmlEnd + "</font>";
        perfectPromptView.setText(Html.fromHtml(goPerfectStr));
    }

    private void bindClickListeners() {
        contactClientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller receives the host activity and carries out the contact action
                // with it.
                controller.contactCustomerService(getActivity());
            }
        });

        perfectInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the perfect-info flow from this activity; this fragment does not finish
                // its activity here.
                PerfectInfoLauncher.launch(getActivity());
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        noPromptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disablePrompt();
            }
        });
    }

    private void disablePrompt() {
        // On success the activity is finished only while the fragment is still attached; on
        // failure the controller's message is toasted and the screen stays open.
        controller.disablePrompt(new VipController.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                if (isSuccess) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    ToastUtil.show(getActivity(), message);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Runs after super.onDestroy, whichever tap or system teardown ended the screen: force
        // exit is marked in SdkContext and the floating ball is recreated through its create call.
        super.onDestroy();
        SdkContext.getInstance().setForceExit(true);
        SdkContext.getInstance().getFloatingBall().create();
    }
}
