/*
 * Fills a grid or list with video tiles, each showing a name and a picture loaded through
 * ImageLoader. setVideos replaces the list and redraws, and a null list gives zero rows. getItem
 * returns null and getItemId returns 0, so callers must read videos from their own list.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.user.BannerItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

	// 提交过来的数据
	private List<BannerItem> videos;
	protected Context mContext;

	public VideoListAdapter(Context context, List<BannerItem> videos) {
		mContext = context;
		this.videos = videos;
	}

	public void setVideos(List<BannerItem> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return videos == null ? 0 : videos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position is assumed to be in range of the list that getCount reported.
		final BannerItem video = videos.get(position);
		// A new tile is inflated with no parent on each call.
		View videoView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_index_vedio_gv_item"), null);
		ImageView imgPic = (ImageView) videoView.findViewById(ResourceUtils.getViewId("index_vedio_pic"));
		TextView tvName = (TextView) videoView.findViewById(ResourceUtils.getViewId("index_vedio_name"));
		tvName.setText(video.getName());
		// Both an empty URL and a failed load show the default video image, and loaded images are
		// cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ResourceUtils.getDrawableId("m4399_ope_default_img_vedio")).showImageOnFail(ResourceUtils.getDrawableId("m4399_ope_default_img_vedio"))
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(video.getPictureUrl(), imgPic, options);
		return videoView;
	}
}
