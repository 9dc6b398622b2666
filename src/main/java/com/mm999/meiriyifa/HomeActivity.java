/*
 * Shows a home screen with the user's name, a count of trained days, six shortcut buttons and a
 * paged wall of record pictures, and keeps them current. Record data is read on a worker thread
 * and handed to the UI thread through pHandler, where it replaces mPicList and refreshes the
 * labels and the flow view. The flow view is given its paging adapter only after it has a height,
 * because each page splits that height into three rows of five cells. Each cell maps to one
 * record, to an "add" slot right after the last record, or to nothing. Broadcasts about record or
 * profile changes trigger a new load or a label refresh.
 */
package com.mm999.meiriyifa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mm999.meiriyifa.bean.Record;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.ui.FlowIndicator;
import com.mm999.meiriyifa.ui.FlowView;

import java.util.ArrayList;

public class HomeActivity extends HeaderActivty
{
    private TextView mNameTV;
    private TextView mDurationTV;
    private LayoutInflater mInflater;
    private ImageView mFuncButton1;
    private ImageView mFuncButton2;
    private ImageView mFuncButton3;
    private ImageView mFuncButton4;
    private ImageView mFuncButton5;
    private ImageView mFuncButton6;
    private FlowView mFlowView;
    private FlowIndicator mFlowIndicator;
    /**
     * Records of the latest term, replaced as a whole on the UI thread; the position of a record
     * in this list is the cell index it is drawn in across all pages.
     */
    private ArrayList<Record> mPicList;
    /**
     * Caption texts for five fixed cells of every page, so the array needs at least five entries.
     */
    private String[] mWallTexts;
    private Resources mResources;
    /**
     * Stays 0, and the label shows 0, until the first data load assigns it on the worker thread.
     */
    private int mTrainedDay = 0;
    /**
     * Record whose picture cell was last tapped; onActivityResult writes the picked image into it.
     */
    private Record mCurrentRecord = null;
    /**
     * Makes the grid setup in onResume run only once, on the first resume.
     */
    private boolean mFirstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        super.initHeaderView();
        super.initShareButton();
        super.showLeftButton2(R.drawable.about);

        mResources = getResources();
        // Must run after setContentView, since addAdmobBanner looks up the banner container in the
        // inflated layout and throws if it is absent.
        addAdmobBanner(this, "YOUR_ADMOB_PUBLISHER_ID");
        initCustomView();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_RECORD_CHANGED");
        filter.addAction("ACTION_PROFILE_CHANGED");
        filter.addAction("ACTION_CLEAR_RECOR_SUCCESS");
        // Unregistered in onDestroy, so the receiver lives for the whole activity lifetime.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        RI.unregistReceiverSafety(this, mReceiver);
    }

    private void initCustomView()
    {
        mPicList = new ArrayList<Record>();
        mInflater = LayoutInflater.from(this);
        mWallTexts = getResources().getStringArray(R.array.picture_wall);
        mFlowView = (FlowView) findViewById(R.id.main_pictures_flowview);
        mFlowIndicator = (FlowIndicator) findViewById(R.id.main_flow_indicator);

        mNameTV = (TextView) findViewById(R.id.main_nameTV);
        mDurationTV = (TextView) findViewById(R.id.main_durationTV);
        mNameTV.setOnClickListener(this);
        // Runs before any data has loaded, so the duration label first shows 0 days.
        resetDurationLabelText();

        mFuncButton1 = (ImageView) findViewById(R.id.main_button1);
        mFuncButton2 = (ImageView) findViewById(R.id.main_button2);
        mFuncButton3 = (ImageView) findViewById(R.id.main_button3);
        mFuncButton4 = (ImageView) findViewById(R.id.main_button4);
        mFuncButton5 = (ImageView) findViewById(R.id.main_button5);
        mFuncButton6 = (ImageView) findViewById(R.id.main_button6);
        mFuncButton1.setOnClickListener(this);
        mFuncButton2.setOnClickListener(this);
        mFuncButton3.setOnClickListener(this);
        mFuncButton4.setOnClickListener(this);
        mFuncButton5.setOnClickListener(this);
        mFuncButton6.setOnClickListener(this);

        // Loads records and the trained-day count off the UI thread; results are applied through
        // pHandler.
        new Thread(mReloadDataRunnable).start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mFirstResume)
        {
            mFirstResume = false;
            // The paging adapter is attached only once; later data changes reuse it through
            // reloadFlowAdapter.
            new Thread(mReloadGridRunnable).start();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Views are matched by identity; anything not handled here, such as header buttons other
        // than the about button, goes to super.onClick.
        if (v == mFuncButton1)
        {
            startActivity(new Intent(this, TrainListActivity.class));
        }
        else if (v == mFuncButton2)
        {
            startActivity(new Intent(this, TrainRecordActivity.class));
        }
        else if (v == mFuncButton3)
        {
            startActivity(new Intent(this, SchemaActivity.class));
        }
        else if (v == mFuncButton5)
        {
            // Buttons 4, 5 and 6 each open the same web view activity and differ only in the URL
            // passed in the EXTRA_WEB_URL extra.
            Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
            intent.putExtra("EXTRA_WEB_URL",
                    "http://www.app-maker.example/app/gou/mrmf.htm");
            startActivity(intent);
        }
        else if (v == mFuncButton6)
        {
            // forum here
            Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
            intent.putExtra("EXTRA_WEB_URL",
                    "http://www.app-maker.example/bbs/");
            startActivity(intent);
        }
        else if (v == mFuncButton4)
        {
            // app pub here
            Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
            intent.putExtra("EXTRA_WEB_URL",
                    "http://www.app-maker.example/app/applink/app-android.htm?id=meiriyimeifa");
            startActivity(intent);
        }
        else if (v == header_left_button2)
        {
            // about here
            startActivity(new Intent(this, SettingActivity.class));
        }
        else if (v == mNameTV)
        {
            showProfileDialog();
        }
        else
        {
            super.onClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        RI.log("newConfig changed");
    }

    private void resetDurationLabelText()
    {
        String uname = RI.loadOptionString(this, "user_name", "");
        mNameTV.setText(RI.buildString("亲爱的: ", uname));
        // The day count is wrapped by RI.makeColorText, and the result is passed through
        // Html.fromHtml so that any markup it produces is rendered rather than shown as text.
        String text = RI.makeColorText(String.valueOf(mTrainedDay), "#cc0000");
        text = RI.buildString("学习美发: ", text, " 天");
        mDurationTV.setText(Html.fromHtml(text));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Only a RESULT_OK answer for REQUEST_CODE_PHOTO is handled. Every result still reaches
        // super.
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK)
        {
            // Any failure, such as a null mCurrentRecord or unusable picker data, is printed and
            // swallowed, leaving the record unchanged in the database.
            try
            {
                final Context ctx = getBaseContext();
                final Uri imgUri = checkImagePickerData(data);
                final Record rec = mCurrentRecord;
                // The in-memory record is updated first so the redraw shows the new picture at
                // once; the database row is then updated by recId.
                rec.picture = imgUri.toString();
                mFlowView.reloadAllAdapterView();
                RecordDB.updatePicture(ctx, imgUri.toString(), rec.recId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Supplies one page per 15 plans, each page being a five-column grid filled by a
     * PictureGridAdapter.
     */
    private class FlowAdapter extends BaseAdapter
    {
        private Context mContext;

        public FlowAdapter()
        {
            mContext = HomeActivity.this;
        }

        @Override
        public int getCount()
        {
            int count = RI.getPlanCount();
            // Pages are rounded up, e.g. 31 plans give ceil(31 / 15.0) = 3 pages; zero plans still
            // give one page so the wall is never empty.
            count = (int) Math.ceil(count / 15d);
            if (count <= 0)
                count = 1;
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, RI.dip2px(mContext, 44f));
                View footerView = new View(mContext);
                footerView.setLayoutParams(footerParams);

                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                GridView gridView = new GridView(mContext);
                gridView.setVerticalScrollBarEnabled(false);
                gridView.setBackgroundColor(Color.TRANSPARENT);
                gridView.setCacheColorHint(0);
                gridView.setSelector(R.drawable.transparent);
                gridView.setLayoutParams(params);
                gridView.setPadding(0, 0, 0, 0);
                gridView.setNumColumns(5);
                convertView = gridView;
            }

            GridView gridview = (GridView) convertView;
            PictureGridAdapter adapter = new PictureGridAdapter(position);
            // The page number is stored on the grid, so PictureGridAdapter.getView can read it
            // from its parent and compute the overall cell index.
            gridview.setTag(Integer.valueOf(position));
            // A fresh adapter is made on every call, so a recycled grid always shows the page for
            // its current position.
            gridview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            return convertView;
        }

    }

    /**
     * Fills one 15-cell page; cell index within the page plus page times 15 gives the position in
     * mPicList.
     */
    private class PictureGridAdapter extends BaseAdapter implements View.OnClickListener
    {
        private ContentResolver res = null;
        private int mIndex = 0;

        public PictureGridAdapter(int index)
        {
            res = getContentResolver();
            mIndex = index;
        }

        @Override
        public int getCount()
        {
            // Fixed at 15 so every page has three full rows of five, whatever the number of
            // records.
            return 15;
        }

        @Override
        public Object getItem(int position)
        {
            // E.g. page 1, cell 2 gives 1 * 15 + 2 = 17; positions past the end of the list return
            // null.
            int realPos = mIndex * 15 + position;
            return (realPos < mPicList.size() ? mPicList.get(realPos) : null);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.home_grid_item, null);
                int flowHeight = mFlowView.getHeight();

                if (convertView.getLayoutParams() == null)
                {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, flowHeight / 3));
                }
                // Each cell takes a third of the flow view height so the three rows fill one page;
                // this is why the adapter is attached only after the flow view has a height.
                convertView.getLayoutParams().height = flowHeight / 3;
            }
            // The tag is set by FlowAdapter.getView before this adapter is attached, so it is
            // always an Integer here.
            int page = (Integer) parent.getTag();
            int realIndex = page * 15 + index;

            TextView textTV = (TextView) convertView.findViewById(R.id.home_grid_text);
            textTV.setTextColor(Color.parseColor("#55ffffff"));
            textTV.setVisibility(View.GONE);
            switch (index)
            {
            case 0:
            case 4:
            case 6:
            case 8:
            case 12:
                // Maps cells 0, 4, 6, 8 and 12 to captions 0 to 4: 0/4 = 0, 4/4 = 1, then 6/4+1 =
                // 2, 8/4+1 = 3 and 12/4+1 = 4; the index within the page is used, so every page
                // shows the same captions.
                int wallIndex = index < 5 ? index / 4 : index / 4 + 1;
                textTV.setVisibility(View.VISIBLE);
                textTV.setText(mWallTexts[wallIndex]);
                break;
            }

            ImageView picImgView = (ImageView) convertView.findViewById(R.id.home_grid_image);
            // Views are reused across slots, so the previous image and picture are cleared first.
            picImgView.setImageDrawable(null);
            picImgView.setBackgroundDrawable(null);
            picImgView.setOnClickListener(this);
            picImgView.setTag(Integer.valueOf(realIndex));
            // Three cases follow: a record cell (index below the list size), the single slot right
            // after the last record, and blank cells beyond it. E.g. with 3 records, cells 0 to 2
            // show pictures, cell 3 may show the add image, and cells 4 to 14 stay empty.
            if (mPicList.size() >= realIndex)
            {
                // With no records only overall cell 0 passes the check above, so it alone shows
                // the add image.
                if (mPicList.size() == 0)
                {
                    picImgView.setImageResource(R.drawable.image_new);
                }
                else if (mPicList.size() == realIndex)
                {
                    // the slot right after the last record
                    Record rec = mPicList.get(mPicList.size() - 1);
                    // The add image is hidden once the last record is dated today, so at most one
                    // record per day is offered.
                    if (rec.date == RecordDB.getFormatToday())
                    {
                        // this is today, has add
                        picImgView.setImageDrawable(null);
                    }
                    else
                    {
                        // today is not add, show add img
                        picImgView.setImageResource(R.drawable.image_new);
                    }
                }
                else
                {
                    Record rec = mPicList.get(realIndex);
                    try
                    {
                        Uri uri = Uri.parse(rec.picture);
                        // The picture is decoded at a bounded size of 200 by 200 and set as the
                        // background; a null bitmap or any parse or load error shows the red
                        // placeholder instead.
                        Bitmap bm = RI.getBitmapFromUri(res, uri, 200, 200);
                        if (bm == null)
                        {
                            picImgView.setImageResource(R.drawable.image_new_red);
                        }
                        else
                        {
                            Drawable drawable = new BitmapDrawable(mResources, bm);
                            picImgView.setBackgroundDrawable(drawable);
                        }
                    }
                    catch (Exception e)
                    {
                        picImgView.setImageResource(R.drawable.image_new_red);
                    }
                }
            }
            else
            {
                picImgView.setImageDrawable(null);
            }
            return convertView;
        }

        @Override
        public void onClick(View v)
        {
            // The tag holds the overall cell index set in getView, so clicks follow the same three
            // cases as the drawing code.
            int recPos = 0;
            if (v.getTag() != null && (v.getTag() instanceof Integer))
            {
                recPos = (Integer) v.getTag();
                int count = mPicList.size();
                if (recPos <= count)
                {
                    if (count == 0)
                    {
                        // first not exist in records, add new
                        Intent intent = new Intent(getBaseContext(), TrainListActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        if (recPos == count)
                        {
                            // Tapping the add slot opens the train list only when the last record
                            // is not from today; otherwise the tap does nothing.
                            Record rec = mPicList.get(count - 1);
                            if (rec.date == RecordDB.getFormatToday())
                            {
                                // conform today is add to records
                            }
                            else
                            {
                                Intent intent = new Intent(getBaseContext(), TrainListActivity.class);
                                startActivity(intent);
                            }
                        }
                        else
                        {
                            /***
                             * add or select a photo
                             */
                            mCurrentRecord = mPicList.get(recPos);
                            // A record without a picture opens the image picker; one with a
                            // picture is opened in an external viewer by its URI as an image.
                            if (TextUtils.isEmpty(mCurrentRecord.picture))
                            {
                                showPickerImageDialog();
                            }
                            else
                            {
                                Uri uri = Uri.parse(mCurrentRecord.picture);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "image/*");
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls every 100 ms on a background thread until the flow view has been laid out, then
     * attaches the adapter and indicator on the UI thread; if the view never gets a height the
     * thread keeps polling.
     */
    Runnable mReloadGridRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // wait until the flow view has been laid out
            while (mFlowView.getHeight() <= 0)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            pHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    mFlowView.setAdapter(new FlowAdapter());
                    mFlowView.setFlowIndicator(mFlowIndicator);
                }
            });
        }
    };

    /**
     * Started from initCustomView and on record-change broadcasts, so several loads may run; each
     * posts its own result and the last one posted wins.
     */
    private Runnable mReloadDataRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            final ArrayList<Record> picArray = RecordDB.listLatestTermRecord();
            // Assigned on the worker thread before the post, so the label refresh below reads the
            // new count.
            mTrainedDay = RecordDB.queryTrainedDay();
            pHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    // The list is swapped only on the UI thread, so adapters never see it change
                    // halfway through a layout pass.
                    mPicList = picArray;
                    resetDurationLabelText();
                    mFlowView.reloadFlowAdapter();
                }
            });
        };
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A profile change only refreshes the labels from saved options; record changes and a
            // cleared record list reload everything from RecordDB.
            if ("ACTION_PROFILE_CHANGED".equals(action))
            {
                resetDurationLabelText();
            }
            else if ("ACTION_RECORD_CHANGED".equals(action)//
                    || "ACTION_CLEAR_RECOR_SUCCESS".equals(action))
            {
                RI.log("reload data");
                new Thread(mReloadDataRunnable).start();
            }
        }
    };

    /**
     * Create a new AdView and add it to the specified layout.
     * 
     * @param activity
     *            the activity
     * @param publishID
     *            your AdMob publisher ID
     * @return the AdView
     */
    public static final AdView addAdmobBanner(Activity activity, String publishID)
    {
        // Throws instead of returning null when the layout has no admobView container, so callers
        // need not check the result.
        ViewGroup vg = (ViewGroup) activity.findViewById(R.id.admobView);
        if (vg == null)
            throw new NullPointerException("admobView");

        // An empty publisher ID is turned into null before it is passed to the AdView constructor.
        if (TextUtils.isEmpty(publishID))
            publishID = null;

        AdView adView = new AdView(activity, AdSize.BANNER, publishID);
        vg.addView(adView);
        // The banner is added to the layout before its first ad request is sent.
        adView.loadAd(new AdRequest());
        return adView;
    }

}
