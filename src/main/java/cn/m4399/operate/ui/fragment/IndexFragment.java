/*
 * Builds the home page of the user center as a fragment. It inflates the layout, reusing the view
 * only after a successful recommendation load, and hands navigation for the nav bar, function
 * grid, video and game grids and link entries to an AccountCenterNavigator. Three asynchronous
 * loads run: user revalidation, the balance inquiry and the recommendation request. Each one sets
 * its own done flag and calls updateProgressBar, which hides the loading bar once all three flags
 * are set. The recommendation JSON fills the video and game lists and indexInfo, and may add two
 * function entries before refreshContent shows or hides each section. As the floating ball's ping
 * listener, it also colours a network-delay badge.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.common.ApiResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.ImpressionRequester;
import cn.m4399.operate.config.LoginNoticeChecker;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.config.StatisticsReporter;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.control.accountcenter.ClientQqPresenter;
import cn.m4399.operate.control.accountcenter.ReValidateController;
import cn.m4399.operate.screenshot.ImageSaver;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.GridView4ScrollView;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.VideoListAdapter;
import cn.m4399.operate.ui.widget.GameListAdapter;
import cn.m4399.operate.ui.widget.IndexItemAdapter;
import cn.m4399.operate.user.Announcement;
import cn.m4399.operate.user.BannerItem;
import cn.m4399.operate.user.GameAssistInfo;
import cn.m4399.operate.user.GameItem;
import cn.m4399.operate.user.NamedPicture;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.util.ActivityGuard;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.support.RechargeEnv;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the floating ball's ping listener. onCreateView registers this fragment as the
 * receiver, onDestroy clears it, and onPingChanged receives each network-delay value.
 */
public class IndexFragment extends Fragment implements AssistView.PingListener {
    /**
     * Created again on each inflation and given this fragment. Every click handler and load
     * callback that navigates, opens a page or shows a network error goes through it.
     */
    private AccountCenterNavigator accountPresenter;

    private View rootView;

    private CommonNavView navBar;
    private ImageView vipArrow;
    private LinearLayout messageView;

    private ImageView messageDot;

    private GridView4ScrollView videoGrid;
    private GridView4ScrollView gameGrid;
    private GridView4ScrollView functionGrid;

    private VideoListAdapter videoAdapter;
    private GameListAdapter gameAdapter;
    private IndexItemAdapter functionAdapter;

    /**
     * Stays null until onCreateView inflates the layout. bindInquiryBar checks for that before it
     * starts a balance fetch.
     */
    private InquiryBar inquiryBar = null;

    /**
     * Replaced in onCreateView by three fixed entries. handleRecommend may append two more. The
     * grid click handler looks an entry up by position but dispatches on its name.
     */
    private List<NamedPicture> functionItems = new ArrayList<NamedPicture>();
    /**
     * Filled only by handleRecommend, capped in portrait mode. The video grid click handler reads
     * the entry at the clicked position.
     */
    private List<BannerItem> videoItems = new ArrayList<BannerItem>();
    /**
     * Filled only by handleRecommend, with at most four entries in portrait mode. The game grid
     * click handler reads the entry at the clicked position.
     */
    private List<GameItem> gameItems = new ArrayList<GameItem>();

    private TextView userNameView;
    private ImageView avatarView;
    private LinearLayout moreVideoButton;
    private LinearLayout moreGameButton;

    private SmoothProgressBar progressBar;
    private RelativeLayout videoArea;
    private RelativeLayout gameArea;

    private LinearLayout pingView;
    private TextView pingValueView;

    private AnimationDrawable vipAnimation;

    private UserInfo userInfo;
    /**
     * Starts as "-1". It is overwritten only after a successful balance inquiry, with ".00"
     * removed from the value.
     */
    private String youbiBalance = "-1";
    private String recommendReason = "";
    private TextView recommendReasonView;
    private LinearLayout clientQqView;
    private TextView websiteView;

    private LoginNoticeChecker dotChecker;

    /**
     * Assigned only in handleRecommend when the response carries JSON. The gift, website,
     * more-video, more-game, game circle and strategy handlers read their URLs from it.
     */
    private GameAssistInfo indexInfo;
    private LinearLayout giftView;
    private RelativeLayout avatarArea;

    private View lineOne;
    private View lineTwo;
    private LinearLayout dynamicView;
    private ImageView shareView;
    /**
     * Set by the recommendation, balance and revalidation callbacks. updateProgressBar finishes
     * the bar only when all three are true, and loadInquiry clears inquiryDone each time it runs.
     */
    private boolean recommendDone;
    private boolean inquiryDone;
    private boolean revalidateDone;
    /**
     * Chosen once per fragment instance. Math.random() is in [0,1), so the value is in 0..49; a
     * draw of 0.47 gives 23. refreshUserInfo resets the bar to this value.
     */
    private int initialProgress = (int) (Math.random() * 50);
    /**
     * Cleared just before each recommendation request and set again only when the result code is
     * 0. While it is false, onCreateView inflates a fresh view and reloads everything instead of
     * returning the cached rootView.
     */
    private boolean canReuseView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the page counts as expired, it falls back to Fragment's default, which creates no
        // view.
        if (!ActivityGuard.checkPageExpired(getActivity())) {
            // A cached view is reused only if the last recommendation request succeeded. Otherwise
            // every view field, adapter and listener is rebound from scratch.
            if (rootView == null || !canReuseView) {
                rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_fragment_personal_index"), container, false);
                vipArrow = (ImageView) rootView.findViewById(ResourceUtils.getId("index_vip_arrow"));
                videoGrid = (GridView4ScrollView) rootView.findViewById(ResourceUtils.getId("index_vedio_gv"));
                gameGrid = (GridView4ScrollView) rootView.findViewById(ResourceUtils.getId("index_game_gv"));
                functionGrid = (GridView4ScrollView) rootView.findViewById(ResourceUtils.getId("index_gv"));
                userNameView = (TextView) rootView.findViewById(ResourceUtils.getId("index_user_name"));
                recommendReasonView = (TextView) rootView.findViewById(ResourceUtils.getId("index_recommend_reason_tv"));
                avatarView = (ImageView) rootView.findViewById(ResourceUtils.getId("index_user_avater"));
                moreVideoButton = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_more_vedio"));
                moreGameButton = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_more_game"));
                videoArea = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("index_vedio_re"));
                gameArea = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("index_game_re"));
                messageView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_msg_view"));
                giftView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_gift"));
                clientQqView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_client_qq"));
                websiteView = (TextView) rootView.findViewById(ResourceUtils.getId("index_site"));
                avatarArea = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("index_head_avater_view"));
                messageDot = (ImageView) rootView.findViewById(ResourceUtils.getId("index_msg_dot"));
                lineOne = rootView.findViewById(ResourceUtils.getId("index_line_one"));
                lineTwo = rootView.findViewById(ResourceUtils.getId("index_line_two"));
                messageDot = (ImageView) rootView.findViewById(ResourceUtils.getId("index_msg_dot"));

                pingView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("ping_view"));
                // The ping badge appears only when the game info reports a ping address.
                // onPingChanged still skips updates while the views are unbound.
                pingView.setVisibility(SdkContext.getInstance().getGameInfo().hasPingAddress() ? View.VISIBLE : View.GONE);
                pingValueView = (TextView) rootView.findViewById(ResourceUtils.getId("ping_value_tv"));

                shareView = (ImageView) rootView.findViewById(ResourceUtils.getId("index_share"));
                dynamicView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_dynamic"));
                // The share button and the dynamic entry both depend on the same share flag, so
                // they are always shown or hidden together.
                shareView.setVisibility(SdkContext.getInstance().getGameInfo().getShareEnabled() ? View.VISIBLE : View.GONE);
                dynamicView.setVisibility(SdkContext.getInstance().getGameInfo().getShareEnabled() ? View.VISIBLE : View.GONE);

                // The listener is never removed, so it fetches the arrow's AnimationDrawable and
                // calls start before every draw pass. Returning true lets each draw go ahead.
                vipArrow.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        vipAnimation = (AnimationDrawable) vipArrow.getDrawable();
                        vipAnimation.start();
                        return true;
                    }
                });

                accountPresenter = new AccountCenterNavigator(this);
                dotChecker = new LoginNoticeChecker();

                inquiryBar = (InquiryBar) rootView.findViewById(ResourceUtils.getId("inquiry_bar"));
                inquiryBar.setTextSize(12);

                progressBar = (SmoothProgressBar) rootView.findViewById(ResourceUtils.getId("smooth_progressbar"));
                // On a fresh view with no load finished, this sets a random start below 50.
                // refreshUserInfo later overwrites it with initialProgress.
                updateProgressBar();

                navBar = (CommonNavView) rootView.findViewById(ResourceUtils.getId("index_nav"));
                navBar.setLeftText(ResourceUtils.getString("m4399_ope_index_title"));
                navBar.setRightText(ResourceUtils.getString("m4399_ope_switch_account"));
                // The left action finishes the host activity when there is one, then shows the
                // floating ball in either case. The right action reports an event, then switches
                // account unless the page has expired.
                navBar.setINavListener(new CommonNavView.NavListener() {

                                           @Override
                                           public void onLeftClick() {
                                               // go back
                                               if (getActivity() != null) {
                                                   getActivity().finish();
                                               }
                                               // show floating ball
                                               SdkContext.getInstance().getFloatingBall().show();
                                           }

                                           @Override
                                           public void onRightClick() {
                                               StatisticsReporter.reportEvent(7);
                                               if (!ActivityGuard.checkPageExpired(getActivity())) {
                                                   accountPresenter.switchAccount();
                                               }
                                           }
                                       }
                );

                // Grid positions follow the order of this list. Optional entries from
                // handleRecommend are appended after these three, at positions 3 and 4.
                functionItems = new ArrayList<NamedPicture>();
                functionItems.add(new NamedPicture("m4399_ope_usercenter_coupon_center", "m4399_ope_coupon"));
                functionItems.add(new NamedPicture("m4399_ope_common_problems", "m4399_ope_problem"));
                functionItems.add(new NamedPicture("m4399_ope_feedback", "m4399_ope_complaint"));

                functionAdapter = new IndexItemAdapter(getActivity(), functionItems);
                functionGrid.setAdapter(functionAdapter);

                // This order matters. refreshUserInfo needs dotChecker, inquiryBar, progressBar
                // and the grid views bound above. initData needs accountPresenter. The listeners
                // are attached last, once every view field is set.
                refreshUserInfo();
                // Initialize banner data.
                initData();
                revalidateUser();
                bindListeners();

                // observe ping changed
                SdkContext.getInstance().getFloatingBall().setPingReceiver(this);
            }
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // On reuse, this returns the cached view with its earlier bindings and data and starts no
        // new loads.
        return rootView;
    }

    /**
     * Both outcomes mark revalidation as done and advance the bar. Only the success path first
     * checks whether the activity is gone.
     */
    private void revalidateUser() {
        new ReValidateController().reValidateUser(getActivity(), true, new ReValidateController.UserInfoCallback() {
            @Override
            public void onSuccess(User user) {
                if (!isActivityGone()) {
                    revalidateDone = true;
                    updateProgressBar();
                    Logger.debug("reValidateUser finished");
                } else {
                    Logger.debug("IndexFragment is finished!");
                }
            }

            @Override
            public void onFailure(int code, String msg, String userId) {
                revalidateDone = true;
                updateProgressBar();
            }
        });
    }

    /**
     * Does nothing once the bar reads exactly 100. With no flag set, it picks a random value in
     * 0..49. With some flags set, it moves part of the way toward 100. With all three set, it
     * jumps to 100 and hides the bar.
     */
    private void updateProgressBar() {
        if (progressBar.getProgress() != 100) {
            progressBar.setVisibility(View.VISIBLE);
            if (recommendDone || inquiryDone || revalidateDone) {
                if (recommendDone && inquiryDone && revalidateDone) {
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Adds a random share of the remaining gap. From 40 the result is 40 +
                    // int(r*60), which is 40..99, so only the all-done branch ever reaches 100.
                    progressBar.setProgress((progressBar.getProgress() + (int) (Math.random() * (100 - progressBar.getProgress()))));
                }
            } else {
                progressBar.setProgress((int) (Math.random() * 50));
            }
            Logger.debug("mSmoothPgb.getProgress()=" + progressBar.getProgress());
        }
    }

    /**
     * Returns 0 before the view is inflated, and the current bar value afterwards.
     */
    public int getLoadingProgress() {
        int progress = 0;
        if (progressBar != null) {
            progress = progressBar.getProgress();
        } else {
            Logger.debug("mSmoothPgb.getSmoothProgress()=" + progress);
        }
        return progress;
    }

    /**
     * Lets outside code set the bar directly, so it skips the done flags. A value of 100 hides the
     * bar and stops later updateProgressBar calls until refreshUserInfo resets it. The call is
     * ignored while the fragment is detached or uninflated.
     */
    public void setLoadingProgress(int progress) {
        if (getActivity() != null && progressBar != null) {

            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each handler reports its statistics event first and only then navigates. Several handlers
     * skip navigation when the page has expired.
     */
    private void bindListeners() {

        clientQqView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                StatisticsReporter.reportEvent(8);

                // After opening the client QQ, it hides the VIP arrow and marks the dot as shown
                // on the shared UserInfo. Because of that mark, later refreshUserInfo calls keep
                // the arrow hidden.
                ClientQqPresenter clientQqPresenter = new ClientQqPresenter();
                clientQqPresenter.openClientQq(getActivity());
                vipArrow.setVisibility(View.GONE);
                UserInfo userInfo = SdkContext.getInstance().getUserInfo();
                userInfo.setPercenterDotShown(true);
            }
        });

        avatarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(6);
                if (!ActivityGuard.checkPageExpired(getActivity())) {
                    accountPresenter.showFragment(new PersonalSettingFragment());
                }
            }
        });

        messageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                StatisticsReporter.reportEvent(9);
                if (!ActivityGuard.checkPageExpired(getActivity())) {
                    // 点击时掩藏小红点
                    messageDot.setVisibility(View.INVISIBLE);
                    // 打开消息面板
                    openMessage();
                }
            }
        });

        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(10);
                // The URL comes from indexInfo, which handleRecommend fills. refreshContent
                // decides whether the gift entry is visible from the same URL.
                accountPresenter.openWebPage(ResourceUtils.getString("m4399_ope_index_gift"), indexInfo.getGift());
            }
        });

        websiteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(11);
                // Opens the website URL from indexInfo. refreshContent hides this entry when that
                // URL is empty.
                accountPresenter.openWebPage(ResourceUtils.getString("m4399_ope_index_website"), indexInfo.getWebsite());
            }
        });

        moreVideoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 视频更多
                StatisticsReporter.reportEvent(18);
                if (!ActivityGuard.checkPageExpired(getActivity())) {
                    accountPresenter.openWebPage(ResourceUtils.getString("m4399_ope_index_more_vedios"), indexInfo.getVideo());
                }
            }
        });

        moreGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 游戏更多
                StatisticsReporter.reportEvent(21);
                if (!ActivityGuard.checkPageExpired(getActivity())) {
                    accountPresenter.openWebPage(ResourceUtils.getString("m4399_ope_index_more_games"), indexInfo.getRecommend());
                }
            }
        });

        // Items are matched by name rather than position, because the list can grow. The last two
        // branches are reachable only after handleRecommend has added those entries.
        functionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NamedPicture item = functionItems.get(position);
                if (item.getName().equals("m4399_ope_usercenter_coupon_center")) {
                    // 直升券中心
                    StatisticsReporter.reportEvent(12);
                    if (!ActivityGuard.checkPageExpired(getActivity())) {
                        accountPresenter.openCouponList();
                    }
                } else if (item.getName().equals("m4399_ope_common_problems")) {
                    // 常见问题
                    StatisticsReporter.reportEvent(15); // 常见问题埋点
                    if (!ActivityGuard.checkPageExpired(getActivity())) {
                        // Common problems and feedback share one link request. The false argument
                        // opens the questions page, and true opens the complaints page.
                        openFeedback(false);
                    }
                } else if (item.getName().equals("m4399_ope_feedback")) {
                    StatisticsReporter.reportEvent(16);
                    if (!ActivityGuard.checkPageExpired(getActivity())) {
                        openFeedback(true);
                    }
                } else if (item.getName().equals("m4399_ope_pop_circle")) {
                    // 游戏圈
                    StatisticsReporter.reportEvent(13);
                    // These two entries are added only after indexInfo is built and has a
                    // non-empty URL of that kind. That makes indexInfo available whenever they are
                    // clicked.
                    accountPresenter.openWebPage(ResourceUtils.getString("m4399_ope_index_game_circle"), indexInfo.getGameCircle());
                } else if (item.getName().equals("m4399_ope_strategy")) {
                    // 攻略
                    StatisticsReporter.reportEvent(14);
                    accountPresenter.openWebPage(ResourceUtils.getString("m4399_ope_index_strategy"), indexInfo.getStrategy());
                }
            }
        });

        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                StatisticsReporter.reportEvent(17);
                // Videos open CustomWebActivity directly, passing the URL and title as intent
                // extras instead of going through the navigator.
                String url = videoItems.get(position).getUrl();
                String title = videoItems.get(position).getName();
                Intent intent = new Intent(getActivity(), CustomWebActivity.class);
                intent.putExtra("custom.web.url", url);
                intent.putExtra("custom.web.title", title);
                startActivity(intent);
            }
        });

        gameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StatisticsReporter.reportEvent(19);
                // Games are handed to the navigator with their detail URL and name, and the
                // navigator decides how to open them.
                String url = gameItems.get(position).getDetailUrl();
                String title = gameItems.get(position).getName();
                accountPresenter.handleUrl(url, title);
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             StatisticsReporter.reportEvent(28);
                                             // reset the saved screenshot path
                                             ImageSaver.setFilePath(null);
                                             // On Lollipop and later, this only sets
                                             // UserCenterActivity's static flag and finishes the
                                             // host activity. On older versions it shows the share
                                             // dialog at once.
                                             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                 UserCenterActivity.screenshotRequested = true;
                                                 getActivity().finish();
                                             } else {
                                                 ShareDialog.show(getActivity(), true);
                                             }
                                         }
                                     }
        );

        dynamicView.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               StatisticsReporter.reportEvent(27);
                                               accountPresenter.openZoneTopic();
                                           }
                                       }
        );
    }

    /**
     * Asks the navigator for the complaint-list link and opens the information center with the
     * primary URL it returns.
     */
    private void openMessage() {
        accountPresenter.requestLink(ApiUrls.gameGetUrl, ApiUrls.complaintListAction, new AccountCenterNavigator.LinkCallback() {
            @Override
            public void onLinkReady(String url, String backup) {
                accountPresenter.openInformationCenter(url);
            }
        });
    }

    /**
     * Both pages come from the complaint-add link. The flag only chooses which page is opened with
     * the returned URL and which title it gets.
     */
    private void openFeedback(final boolean isFeedback) {
        accountPresenter.requestLink(ApiUrls.gameGetUrl, ApiUrls.complaintAddAction,
                new AccountCenterNavigator.LinkCallback() {
                    @Override
                    public void onLinkReady(String url, String backup) {
                        if (isFeedback) {
                            accountPresenter.openComplaints(url, ResourceUtils.getString("m4399_ope_feedback"));
                        } else {
                            accountPresenter.openQuestions(url, ResourceUtils.getString("m4399_ope_common_problems"));
                        }
                    }
                });
    }

    /**
     * True when the fragment is detached or its activity is finishing. Async callbacks check this
     * before they touch views or flags.
     */
    private boolean isActivityGone() {
        return (getActivity() == null || getActivity().isFinishing());
    }

    /**
     * Public so it can be called again later. It rereads the shared UserInfo, restarts the balance
     * inquiry, rechecks the message dot and redraws name, avatar and VIP state. It needs the
     * views, dotChecker and progressBar to be bound.
     */
    public void refreshUserInfo() {
        userInfo = SdkContext.getInstance().getUserInfo();
        loadInquiry();

        dotChecker.loadStateOnly(new LoginNoticeChecker.ResultListener() {

            @Override
            public void onResult(boolean shouldShow, Announcement remindItem) {
                if (!isActivityGone()) {
                    if (shouldShow) {
                        messageDot.setVisibility(View.VISIBLE);
                    } else {
                        messageDot.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Logger.debug("IndexFragment is finished!");
                }
            }
        });

        String name = userInfo.getNick();
        String accountName = userInfo.getName();
        // The nickname wins, and the account name is the fallback. If both are empty, the text
        // view keeps whatever it showed before.
        if (!Convert.isEmpty(name)) {
            userNameView.setText(name);
        } else if (!Convert.isEmpty(accountName)) {
            userNameView.setText(accountName);
        }

        // A corner radius of 360 rounds the avatar fully for views up to twice that size. Empty or
        // failing URLs show the default avatar, and results are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(360))
                .showImageForEmptyUri(ResourceUtils.getDrawableId("m4399_ope_avatar_default"))
                .showImageOnFail(ResourceUtils.getDrawableId("m4399_ope_avatar_default"))
                .cacheInMemory(true).cacheOnDisk(true).build();
        RechargeEnv.getImageLoader().displayImage(userInfo.getAvatar(), avatarView, options);

        // A VIP state of 0 hides the client QQ entry. Otherwise the entry is shown, and its arrow
        // stays visible until the dot has been marked as shown.
        if (userInfo.getVipState() == 0) {
            clientQqView.setVisibility(View.GONE);
        } else {
            clientQqView.setVisibility(View.VISIBLE);
            if (SdkContext.getInstance().getUserInfo().isPercenterDotShown()) {
                vipArrow.setVisibility(View.GONE);
            } else {
                vipArrow.setVisibility(View.VISIBLE);
            }
        }

        // Puts the bar back at this instance's initialProgress. If an earlier round had reached
        // 100, this also makes updateProgressBar active again.
        progressBar.setProgress(initialProgress);

    }

    /**
     * The adapters are attached to the still-empty lists first, so both grids have adapters before
     * any data arrives.
     */
    private void initData() {
        videoAdapter = new VideoListAdapter(getActivity(), videoItems);
        videoGrid.setAdapter(videoAdapter);

        gameAdapter = new GameListAdapter(getActivity(), gameItems);
        gameGrid.setAdapter(gameAdapter);

        // When offline, it shows network error type 1 and sends no request. recommendDone is never
        // set in that case, so the bar does not complete.
        if (!AppUtil.isNetworkAvailable(getActivity())) {
            accountPresenter.showNetworkError(this, 1);
        } else {
            canReuseView = false;
            // Sends the recommendation request with device parameters attached. The callback marks
            // recommendDone before it looks at the result code.
            new ImpressionRequester(getActivity(), ApiUrls.recommendIndexUrl, new ImpressionRequester.Callback() {
                @Override
                public void onResult(ApiResult result) {
                    if (!isActivityGone()) {
                        recommendDone = true;
                        updateProgressBar();
                        // Code 0 allows view reuse and parses the data. Codes 5 and 2 show network
                        // error types 2 and 1. Any other code only advances the bar.
                        if (result.getCode() == 0) {
                            canReuseView = true;
                            handleRecommend(result.getData());
                        } else if (result.getCode() == 5) {
                            accountPresenter.showNetworkError(IndexFragment.this, 2);
                        } else if (result.getCode() == 2) {
                            accountPresenter.showNetworkError(IndexFragment.this, 1);
                        }
                    } else {
                        Logger.debug("IndexFragment is finished!");
                    }
                }
            }).withDeviceParams().execute();
        }
    }

    /**
     * With null data, it only sets the function grid to one column per item (three at this point).
     * refreshContent is not called, so the video and game areas keep their layout defaults.
     */
    private void handleRecommend(JSONObject json) {
        if (json == null) {
            functionGrid.setNumColumns(functionItems.size());
        } else {
            // videos
            JSONArray videosArr = json.optJSONArray("vedio_list");
            if (videosArr != null) {
                for (int i = 0; i < videosArr.length(); i++) {
                    // 横向显示
                    if (isPortraitMode() && i > 1) {
                        break;
                    }
                    // Passes whatever optJSONObject returns for index i to the item constructor.
                    BannerItem item = new BannerItem(videosArr.optJSONObject(i));
                    videoItems.add(item);
                }
            }

            // game list
            JSONArray gamesArr = json.optJSONArray("recommend_list");
            if (gamesArr != null) {
                for (int i = 0; i < gamesArr.length(); i++) {
                    // 横向显示
                    if (isPortraitMode() && i > 3) {
                        break;
                    }
                    GameItem item = new GameItem(gamesArr.optJSONObject(i));
                    gameItems.add(item);
                }
            }

            // With org.json, optString returns an empty string when the key is missing, so the
            // reason text is cleared in that case.
            recommendReason = json.optString("recommend_reason");
            indexInfo = new GameAssistInfo(json);

            // add game circle and strategy
            if (!TextUtils.isEmpty(indexInfo.getGameCircle())) {
                functionItems.add(new NamedPicture("m4399_ope_pop_circle", "m4399_ope_game_circle"));
            }

            if (!TextUtils.isEmpty(indexInfo.getStrategy())) {
                functionItems.add(new NamedPicture("m4399_ope_strategy", "m4399_ope_strategy"));
            }
            refreshContent();
        }
    }

    /**
     * Uses the orientation configured for the SDK, not the device's current rotation. Both fixed
     * portrait and sensor portrait count as portrait.
     */
    private boolean isPortraitMode() {
        return OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * A video or game section is hidden when its list is empty. Otherwise the adapter receives the
     * filled list.
     */
    private void refreshContent() {
        videoArea.setVisibility(videoItems.size() == 0 ? View.GONE : View.VISIBLE);
        videoAdapter.setVideos(videoItems);

        gameArea.setVisibility(gameItems.size() == 0 ? View.GONE : View.VISIBLE);
        gameAdapter.setGames(gameItems);

        // In landscape, the function grid becomes a single row with one column per item, for
        // example five columns when both extras were added. Portrait keeps the layout's column
        // count.
        if (!isPortraitMode()) {
            functionGrid.setNumColumns(functionItems.size());
        }

        functionAdapter.setItems(functionItems);

        recommendReasonView.setText(recommendReason);

        // When both link URLs are empty, the whole lineOne row is hidden. Otherwise the gift and
        // website entries are shown or hidden separately, and lineTwo is hidden together with the
        // website.
        if (TextUtils.isEmpty(indexInfo.getGift()) && TextUtils.isEmpty(indexInfo.getWebsite())) {
            lineOne.setVisibility(View.GONE);
        } else {
            lineOne.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(indexInfo.getGift())) {
                giftView.setVisibility(View.GONE);
            } else {
                giftView.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(indexInfo.getWebsite())) {
                websiteView.setVisibility(View.GONE);
                lineTwo.setVisibility(View.GONE);
            } else {
                websiteView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears inquiryDone before each fetch, so a retry holds back bar completion again. On
     * failure, it installs a refresh action that calls this method again.
     */
    private void loadInquiry() {

        inquiryDone = false;
        bindInquiryBar(userInfo.getUid(), userInfo.getAccessToken(), SdkContext.getInstance().getGameInfo().getGameUnion(), new InquiryBar.BalanceCallback() {

            @Override
            public void onResult(boolean success, String prefix, String balance) {
                if (!isActivityGone()) {
                    inquiryDone = true;
                    updateProgressBar();
                    if (success) {
                        // Removes every ".00" substring, so "120.00" becomes "120" while "12.50"
                        // is left unchanged.
                        youbiBalance = balance.replace(".00", "");
                        setYoubiBalance(youbiBalance);
                    } else {
                        inquiryBar.setRefreshText(new InquiryBar.RefreshListener() {
                            @Override
                            public void onRefresh() {
                                loadInquiry();
                            }
                        });
                    }
                } else {
                    Logger.debug("IndexFragment is finished!");
                }
            }
        });
    }

    /**
     * Applies the balance label prefix and unit suffix, then starts the fetch. While the bar is
     * unbound, nothing happens and the callback is never called.
     */
    public void bindInquiryBar(String uid, String accessToken, String gameUnion, InquiryBar.BalanceCallback callback) {
        if (inquiryBar != null) {
            inquiryBar.setInquiryPrefix(ResourceUtils.getString("m4399_ope_usercenter_youbi_pre_label"));
            inquiryBar.setInquirySuffix(ResourceUtils.getString("m4399_ope_usercenter_youbi_unit"));
            inquiryBar.fetchYoubiBalance(uid, accessToken, gameUnion, callback);
        }
    }

    /**
     * Reapplies the prefix and suffix labels, then shows the given balance text.
     */
    public void setYoubiBalance(String youbiBalance) {
        inquiryBar.setInquiryPrefix(ResourceUtils.getString("m4399_ope_usercenter_youbi_pre_label"));
        inquiryBar.setInquirySuffix(ResourceUtils.getString("m4399_ope_usercenter_youbi_unit"));
        if (inquiryBar != null) {
            inquiryBar.setYoubiBalance(youbiBalance);
        }
    }

    @Override
    public void onDestroy() {
        // The ping receiver is set once per inflated view, which may be reused, so it is released
        // here.
        SdkContext.getInstance().getFloatingBall().setPingReceiver(null);
        super.onDestroy();
    }

    /**
     * Delay values of 0 or below show "no value" on grey. Below the fluent limit is green, below
     * the normal limit is orange, and anything else is red. With limits of 100 and 200, 80 would
     * be green, 150 orange and 250 red.
     */
    @Override
    public void onPingChanged(int networkDelay) {
        // Ping updates can arrive before the views are bound; they are ignored until then.
        if (pingValueView != null && pingView != null) {
            // set value and background
            if (networkDelay <= 0) {
                pingValueView.setText(ResourceUtils.getString("m4399_ope_ping_no_value"));
                pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_gray_bg"));
            } else if (networkDelay < SdkContext.getInstance().getGameInfo().getPingFluentLimit()) {
                pingValueView.setText(String.format(ResourceUtils.getString("m4399_ope_ping_fluent"), networkDelay));
                pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_green_bg"));
            } else if (networkDelay < SdkContext.getInstance().getGameInfo().getPingNormalLimit()) {
                pingValueView.setText(String.format(ResourceUtils.getString("m4399_ope_ping_normal"), networkDelay));
                pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_orange_bg"));
            } else {
                pingValueView.setText(String.format(ResourceUtils.getString("m4399_ope_ping_unsmooth"), networkDelay));
                pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_red_bg"));
            }
        }
    }


}
