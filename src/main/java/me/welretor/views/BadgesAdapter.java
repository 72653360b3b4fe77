/*
 * Binds a list of Badge items to badge_single rows. Each row shows the badge's name and
 * description. Picasso loads the normal image for acquired badges and the disabled image
 * otherwise, scaled to fit the image view. The inflated row is wrapped in a ViewCache stored as
 * the view's tag, so a recycled row is found again through getTag instead of being inflated anew.
 */
package me.welretor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.model.Badge;
import me.welretor.util.DDLog;

public class BadgesAdapter extends BaseAdapter {
	private List<Badge> listStickers;
	private Context context;
	private int mDensityBucket;

    public BadgesAdapter(Context context, List<Badge> listStickers) {
        this.context = context;
        this.listStickers = listStickers;
		mDensityBucket = Utils.getDensityBucket(context);
    }

	@Override
	public int getCount() {
		return listStickers.size();
	}

	@Override
	public Object getItem(int position) {
		return listStickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Each position is its own view type, so a row handed back as convertView was last used for
     * this same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * At least 1, because a list widget rejects an adapter reporting fewer than one view type,
     * even when the list is empty.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(getCount(), 1);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Badge sticker = (Badge) getItem(position);
		String stickerId =  sticker.getId();
		ViewCache viewCache = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.badge_single, parent, false);
			viewCache = new ViewCache(convertView, stickerId);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		ImageView image = (ImageView) viewCache.getView().findViewById(R.id.badge_image);
		TextView name = (TextView) viewCache.getView().findViewById(R.id.badge_name);
		TextView description = (TextView) viewCache.getView().findViewById(R.id.badge_description);

		name.setText(sticker.getName());
		description.setText(sticker.getDescription());

		String imageURL;
		if (sticker.isAcquired) {
			imageURL = sticker.getImageUrl();
		} else {
			imageURL = sticker.getDisabledImageUrl();
		}
		
		try {
			Picasso.with(context).load(imageURL).fit().into(image);
		} catch (IllegalArgumentException ex) {
			DDLog.e("Image URL is null", ex);
			image.setImageDrawable(null);
		}
		return convertView;
	}

	public class ViewCache {
		private String stickerId;
		private View view;

		public ViewCache(View view, String stickerId) {
			 this.stickerId = stickerId;
			 this.view = view;
		}

		public View getView() {
			return this.view;
		}

		public String getStickerId() {
			return this.stickerId;
		}

		public void setStickerId(String stickerId) {
			this.stickerId = stickerId;
		}
	}
}
