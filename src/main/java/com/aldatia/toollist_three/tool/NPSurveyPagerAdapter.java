/*
 * Serves pages to a ViewPager straight from the data list. Each NPSurveyData owns one ImageView,
 * and that view is the page itself and its key. instantiateItem detaches the view from any earlier
 * parent and starts a download only while the view has no drawable. It then wires a tap that goes
 * through the static NPSurveyFragment.clickable gate. The first accepted tap clears that gate, so
 * later taps are ignored until other code sets it true again.
 */
package com.aldatia.toollist_three.tool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.aldatia.toollist_three.data.NPSurveyData;
import com.aldatia.toollist_three.fragment.NPSurveyFragment;
import com.aldatia.toollist_three.main.NPSurveyActivity;

import java.util.List;

/** One page per banner entry: its ImageView with the banner image. A tap, while the fragment
 * takes clicks, hands the entry's LinkType, PreAppID and Url to the listener. */
public class NPSurveyPagerAdapter extends PagerAdapter {
    public interface OnPreEventListener {
        void onProcessDoneEvent(int resultCode, String resultMfg, int BannerType, String PreAppID,
                                String Weburl, long time);
    }

    private final List<NPSurveyData> dataList;
    private final NPBitmapUtils bitmapUtils;
    private OnPreEventListener preEventListener;

    public NPSurveyPagerAdapter(Activity activity, List<NPSurveyData> dataList) {
        this.dataList = dataList;
        // Reuses the activity's shared loader when it exists; otherwise this adapter makes its
        // own.
        this.bitmapUtils = NPSurveyActivity.npBitmapUtils != null
                ? NPSurveyActivity.npBitmapUtils : new NPBitmapUtils(activity);
    }

    public void setPreEventListener(OnPreEventListener listener) {
        preEventListener = listener;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the key, so a page matches only its own
        // view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final NPSurveyData data = dataList.get(position);
        ImageView imageView = data.getImageView();
        // The same ImageView comes back whenever its position is instantiated again, and addView
        // throws IllegalStateException for a view that still has a parent, so it is removed from
        // its old parent first.
        if (imageView.getParent() != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }
        // The download starts only while the view has no drawable, so a view already showing its
        // image is added back as it is.
        if (imageView.getDrawable() == null) {
            bitmapUtils.display(imageView, data.getBannerUrl());
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the global flag and a set listener are needed; if either is missing, the
                // tap does nothing and leaves the flag as it was.
                if (NPSurveyFragment.clickable && preEventListener != null) {
                    NPSurveyFragment.clickable = false;
                    // Code 0 and "ok" mark a banner tap; the timestamp is taken at the moment of
                    // the tap.
                    preEventListener.onProcessDoneEvent(0, "ok", data.getLinkType(),
                            data.getPreAppID(), data.getWebViewUrl(), System.currentTimeMillis());
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView that instantiateItem returned, so removing it frees the view for
        // the next instantiation of that position.
        container.removeView((View) object);
    }
}
