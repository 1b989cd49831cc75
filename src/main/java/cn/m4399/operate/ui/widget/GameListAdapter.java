/*
 * Fills a grid or list with game tiles, each showing a name, a picture loaded through ImageLoader
 * and a download button. setGames replaces the list and redraws, and a null list gives zero rows.
 * Tapping download reports statistics event 20 and then starts DownloadHelper on the item's
 * download link.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.config.StatisticsReporter;
import cn.m4399.operate.user.GameItem;
import cn.m4399.operate.util.DownloadHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class GameListAdapter extends BaseAdapter {
	// 提交过来的数据
	private List<GameItem> games;
	protected Context mContext;

	public GameListAdapter(Context context, List<GameItem> games) {
		mContext = context;
		this.games = games;
	}

	public void setGames(List<GameItem> games) {
		this.games = games;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return games == null ? 0 : games.size();
	}

	@Override
	public Object getItem(int position) {
		// No game object is returned here, and getItemId is always 0, so callers must look up
		// games in their own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position is assumed to be in range of the list that getCount reported.
		final GameItem gameItem = games.get(position);
		View gameView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_index_game_gv_item"), null);
		ImageView imgPic = (ImageView) gameView.findViewById(ResourceUtils.getViewId("index_game_pic"));
		final TextView tvName = (TextView) gameView.findViewById(ResourceUtils.getViewId("index_game_name"));
		TextView tvDownload = (TextView) gameView.findViewById(ResourceUtils.getViewId("index_download"));
		tvName.setText(gameItem.getName());
		// Both an empty URL and a failed load show the default image, and loaded images are cached
		// in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(ResourceUtils.getDrawableId("m4399_ope_img_default"))
				.showImageOnFail(ResourceUtils.getDrawableId("m4399_ope_img_default")).cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(gameItem.getPictureUrl(), imgPic, options);
		tvDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The event is reported before the download starts.
				StatisticsReporter.reportEvent(20);
				DownloadHelper.download(mContext, gameItem.getDownloadLink());
			}
		});
		return gameView;
	}
}
