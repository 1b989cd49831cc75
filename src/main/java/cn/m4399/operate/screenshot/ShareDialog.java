/*
 * Dialog that previews the last saved screenshot and offers share targets in a grid: an in-app
 * store entry always, plus each of three external apps only when its package is installed. Picking
 * a target builds a send intent carrying the file path from ImageSaver, or for the store entry an
 * action intent with account and game details, falling back to a download prompt. Static fields
 * hold the latest instance and whether one is showing. With the warning flag, the preview is
 * masked and tapping it opens the gallery; loadImage then swaps in the chosen picture and path.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.PictureDialogs;
import cn.m4399.operate.user.NamedPicture;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    /**
     * Most recently created dialog, replaced on every show call even when that new one is not
     * displayed.
     */
    public static ShareDialog instance;
    /**
     * Cleared only in dismiss; while it is true, show still builds an instance but does not
     * display it.
     */
    public static boolean showing = false;

    private Activity mActivity;
    private AccountCenterNavigator actionResolver;

    private RelativeLayout closeView;

    private List<NamedPicture> shareItems = new ArrayList<>();
    private ShareAdapter adapter;
    private GridView channelGrid;
    private ImageView shareImage;

    private TextView warnText;
    /**
     * Static so show can set it before the constructor, which reads it, runs.
     */
    private static boolean showWarn = false;

    private View rootView, maskView;

    public ShareDialog(Context context) {
        super(context, ResourceUtils.getStyleId("m4399ActivityTheme"));
        mActivity = (Activity) context;
        setCanceledOnTouchOutside(false);
        rootView =
                LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_share_dialog"), null, false);
        actionResolver = new AccountCenterNavigator((Activity) context);
        setContentView(rootView);
        channelGrid = (GridView) rootView.findViewById(ResourceUtils.getId("share_channel_gv"));
        shareImage = (ImageView) rootView.findViewById(ResourceUtils.getId("share_img"));
        closeView = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("share_close"));
        warnText = (TextView) rootView.findViewById(ResourceUtils.getId("share_warn"));

        // The preview is set only when a path exists; before any save or pick the image view keeps
        // its layout default.
        if (!TextUtils.isEmpty(ImageSaver.getFilePath())) {
            shareImage.setImageURI(Uri.fromFile(new File(ImageSaver.getFilePath())));
        }
        if (showWarn) {
            warnText.setVisibility(View.VISIBLE);
            // Overlay 75dp tall, aligned to the bottom of share_la with a 15dp bottom margin;
            // being clickable, it takes the taps on the area it covers.
            RelativeLayout.LayoutParams shareImageParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ResourceUtils.dipToPx(75));
            shareImageParams.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceUtils.getId("share_la"));
            shareImageParams.setMargins(0, 0, 0, ResourceUtils.dipToPx(15));
            maskView = new View(mActivity);
            maskView.setLayoutParams(shareImageParams);
            maskView.setBackgroundColor(getContext().getResources().getColor(
                    ResourceUtils.getColorId("m4399_ope_mask_white")));
            maskView.setClickable(true);
            ((ViewGroup) rootView).addView(maskView);
            // The gallery result goes to the host activity under request code 8888, not to this
            // dialog.
            shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    mActivity.startActivityForResult(intent, 8888);
                }
            });
        } else {
            warnText.setVisibility(View.GONE);
        }

        // The store entry is always first; its name string is also the key matched in the click
        // handler and the adapter.
        shareItems.add(new NamedPicture("m4399_ope_game_store",
                "m4399_ope_share_gamebox_icon"));

        if (AppUtil.isAppInstalled(mActivity, "com.tencent.mobileqq")) {
            shareItems.add(new NamedPicture("m4399_ope_share_qq",
                    "m4399_ope_share_qq_icon"));
        }

        if (AppUtil.isAppInstalled(mActivity, "com.sina.weibo")) {
            shareItems.add(new NamedPicture("m4399_ope_share_weibo",
                    "m4399_ope_share_weibo_icon"));
        }

        if (AppUtil.isAppInstalled(mActivity, "com.tencent.mm")) {
            shareItems.add(new NamedPicture("m4399_ope_share_wechat",
                    "m4399_ope_share_weixin"));
        }

        // One column per item, so the grid is a single row of one to four cells.
        channelGrid.setNumColumns(shareItems.size());
        adapter = new ShareAdapter();
        channelGrid.setAdapter(adapter);

        setListeners();
    }

    /**
     * The static flag is set first because the constructor reads it.
     */
    public static void show(Context context, boolean showWarn) {
        ShareDialog.showWarn = showWarn;
        instance = new ShareDialog(context);
        // A new instance is built even when one is already showing; it is kept in instance but
        // never displayed.
        if (!showing) {
            instance.show();
            showing = true;
        }
    }

    private void setListeners() {
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch is by resource name, so these names must match those added in the
                // constructor; a name with no branch does nothing.
                NamedPicture shareItem = shareItems.get(position);
                if (shareItem.getName().equals("m4399_ope_game_store")) {
                    shareToGameBox();
                } else if (shareItem.getName().equals("m4399_ope_share_qq")) {
                    try {
                        Intent share = createShareIntent();
                        // An explicit component targets one screen of that package; if it cannot
                        // be found, startActivity throws ActivityNotFoundException and a toast is
                        // shown instead.
                        share.setComponent(new ComponentName("com.tencent.mobileqq",
                                "com.tencent.mobileqq.activity.JumpActivity"));
                        mActivity.startActivity(share);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.show(mActivity,
                                ResourceUtils.getString("m4399_ope_install_qq_worn"));
                        Logger.e("Share gamebox share exception:" + e);
                    }
                } else if (shareItem.getName().equals("m4399_ope_share_weibo")) {
                    try {
                        Intent share = createShareIntent();
                        // Only the package is fixed here, so the system chooses the matching send
                        // activity inside it.
                        share.setPackage("com.sina.weibo");
                        mActivity.startActivity(share);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.show(mActivity,
                                ResourceUtils.getString("m4399_ope_install_sina_worn"));
                        Logger.e("Share sina share exception:" + e);
                    }
                } else if (shareItem.getName().equals("m4399_ope_share_wechat")) {
                    try {
                        Intent share = createShareIntent();
                        share.setComponent(new ComponentName("com.tencent.mm",
                                "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                        mActivity.startActivity(share);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.show(mActivity,
                                ResourceUtils.getString("m4399_ope_install_wechat_worn"));
                        Logger.e("Share wechat circle share exception:" + e);
                    }
                }
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        showing = false;
        if (mActivity != null && mActivity instanceof AuthActivity) {
            mActivity.finish();
        }
    }

    /**
     * Builds a fresh view for every position without reusing convertView; the click handler reads
     * shareItems directly, not getItem or getItemId.
     */
    private class ShareAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shareItems.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NamedPicture item = shareItems.get(position);
            View shareItemView = LayoutInflater.from(getContext()).inflate(
                    ResourceUtils.getLayoutId("m4399_ope_share_item"), null);
            TextView txtView = (TextView) shareItemView.findViewById(ResourceUtils.getId("share_txt"));
            TextView labelView = (TextView) shareItemView.findViewById(ResourceUtils.getId("share_label"));
            ImageView iconView = (ImageView) shareItemView.findViewById(ResourceUtils.getId("share_icon"));
            txtView.setText(ResourceUtils.getString(item.getName()));
            iconView.setImageResource(ResourceUtils.getDrawableId(item.getPictureUrl()));
            // The extra label appears only on the store entry.
            if (item.getName().equals("m4399_ope_game_store")) {
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.GONE);
            }
            return shareItemView;
        }
    }

    /**
     * Wraps the current ImageSaver path as a file URI with a generic image MIME type.
     */
    private Intent createShareIntent() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ImageSaver.getFilePath())));
        return share;
    }

    private void shareToGameBox() {
        // canResolveAction decides between launching the store's publish screen and offering a
        // download page.
        if (actionResolver.canResolveAction("com.m4399.gamecenter.action.ZONE_PUBLISH")) {
            Intent intent = new Intent("com.m4399.gamecenter.action.ZONE_PUBLISH");
            SdkContext context = SdkContext.getInstance();
            intent.putExtra("uid", context.getUserInfo().getUid());
            intent.putExtra("game_id", Convert.toInt(context.getGameInfo().getGameBoxId(), 0));
            intent.putExtra("client_id", context.getGameInfo().getClientId());
            intent.putExtra("uid", context.getUserInfo().getUid());
            intent.putExtra("access_token", context.getUserInfo().getAccessToken());
            intent.putExtra("device_id", SdkContext.getInstance().getDeviceInfo().getId());
            // The receiver gets the path as a plain string, the same path the send intents wrap in
            // a URI.
            intent.putExtra("share_img_path", ImageSaver.getFilePath());
            getContext().startActivity(intent);
        } else {
            showDownloadDialog();
        }
    }

    /**
     * Confirming opens the store URL in CustomWebActivity; cancelling or dismissing does nothing.
     */
    private void showDownloadDialog() {
        PictureDialogs.showPictureDialogWithTitle(mActivity,
                ResourceUtils.getString("m4399_ope_pop_title_download_gbox"),
                true,
                ResourceUtils.getDrawableId("m4399_ope_dialog_without_gamebox"),
                ResourceUtils.getString("m4399_ope_pop_quit_without_gamebox_msg"),
                ResourceUtils.getString("m4399_ope_to_download"),
                ResourceUtils.getString("m4399_ope_cancel"),
                new PictureDialogs.ConfirmListener() {
                    @Override
                    public void onChoice(boolean yes) {
                        if (yes) {
                            Intent intent = new Intent(getContext(), CustomWebActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("custom.web.url", SdkContext.getInstance().getStoreUrl());
                            mActivity.startActivity(intent);
                        }
                    }
                }, new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
    }

    /**
     * 从相册获取图片后的操作回调
     *
     * @param uri 被选中图片的uri
     */
    public void loadImage(Uri uri) {
        InputStream is = null;
        try {
            //先读取原图的大小
            is = mActivity.getContentResolver().openInputStream(uri);
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, ops);

            //计算出合理的缩放比例
            int imageWidth = ops.outWidth;
            int width = SdkContext.getInstance().getDeviceInfo().getWidth();
            // ratio is the integer quotient of image width over device width, at least 1, and the
            // sample size is four times it: a 4000px image on a 1080px screen gives ratio 3 and
            // inSampleSize 12, which the decoder rounds down to the power of two 8.
            int ratio = imageWidth > width ? imageWidth / width : 1;
            // A fresh options object turns the bounds-only flag off for the real decode.
            ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = false;
            ops.inSampleSize = ratio * 4;

            //真正解码
            is.close();
            is = mActivity.getContentResolver().openInputStream(uri);
            // A second stream is opened for the real decode because the bounds pass already read
            // through the first.
            Bitmap photo = BitmapFactory.decodeStream(is, null, ops);
            shareImage.setImageBitmap(photo);
            // The media store path replaces ImageSaver's path, so later shares use the picked
            // picture, and the mask overlay is then removed; the path is null when the query finds
            // no row.
            ImageSaver.setFilePath(queryImagePath(uri, null));
            ((ViewGroup) rootView).removeView(maskView);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 取得图片的绝对路径
     *
     * @param uri       被选中图片的uri
     * @param selection 筛选条件
     *
     * @return 图片的绝对路径
     */
    private String queryImagePath(Uri uri, String selection) {
        String imagePath = null;
        Cursor cursor = mActivity.getContentResolver().query(uri,
                null, selection, null, null);
        if (cursor != null) {
            // Only the first row is read; with a null cursor or no rows the result stays null.
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return imagePath;
    }
}
