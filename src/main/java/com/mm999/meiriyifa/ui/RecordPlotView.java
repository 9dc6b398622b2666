/*
 * Shows one term's training time per plan type as a pie, bar or line chart, with a button that
 * switches between terms. Construction reads the plan and type counts and the list of terms,
 * builds one category per type, inflates the layout and gives that category list to all three
 * charts. Data arrives through reloadTrainArray, which the scroll view's size change triggers: it
 * loads the term's per-day maps off the UI thread, then on the UI thread swaps mTrainArray and
 * draws the line chart. The bar and line charts read mTrainArray, while the pie chart queries the
 * database directly for the current term.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mm999.meiriyifa.R;
import com.mm999.meiriyifa.RecordDB;
import com.mm999.meiriyifa.chart.PCBarChart;
import com.mm999.meiriyifa.chart.PCCategory;
import com.mm999.meiriyifa.chart.PCLineChartView;
import com.mm999.meiriyifa.chart.PCPieChart;
import com.mm999.meiriyifa.frame.RI;

import java.util.ArrayList;
import java.util.Map;

public class RecordPlotView extends FrameLayout implements View.OnClickListener {

	/**
	 * Numeral table indexed by digit minus one; formatTermTitle reads it only for digits 1 to 9.
	 */
	private final String[] CHN_NUMS = {"一","二","三","四","五","六","七","八","九"};
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	private View mContentView;
	private NotifyChangedScrollView mScrollView;
	private PCBarChart mBarChart;
	private PCPieChart mPieChart;
	private PCLineChartView mLineChart;
	
	private Button mPieButton;
	private Button mBarButton;
	private Button mLineButton;
	private Button mTermSelectorButton;
	
	/**
	 * Term shown by the charts; it starts at the latest term in the database and changes only
	 * through the term dialog.
	 */
	private int mCurrentTerm;
	/**
	 * Number of days along the x axis of the bar and line charts.
	 */
	private int numberOfPlan;
	/**
	 * Number of series, one per plan type, and the size of mTypeArray.
	 */
	private int numOfPlanType;
	
	private ArrayList<Integer> mAllTerms;
	/**
	 * Each element is a map, <String, Integer>,  String refers to PlanType, integer refers to timeCost.
	 */
	private ArrayList<Map> mTrainArray;
	/**
	 * One category per plan type, in type order, handed by reference to all three charts, so it
	 * must be filled before they receive it.
	 */
	private ArrayList<PCCategory> mTypeArray;
	

	public RecordPlotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPlotView();
	}

	public RecordPlotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPlotView();
	}

	public RecordPlotView(Context context) {
		super(context);
		initPlotView();
	}

	private void initPlotView(){
		
		mContext = getContext();
		numberOfPlan = RI.getPlanCount();
		mTrainArray = new ArrayList<Map>();
		
		numOfPlanType = RI.getPlanTypeCount();
		mTypeArray = new ArrayList<PCCategory>();
		mInflater = LayoutInflater.from(getContext());
		
		mAllTerms = RecordDB.listAllTerms();
		mCurrentTerm = RecordDB.queryLatestTerm();
		
		// With no stored terms, the latest term is listed alone so the selector dialog still
		// offers one choice.
		if (mAllTerms.size() == 0) {
			mAllTerms.add(mCurrentTerm);
		}
		
		// Must run before setCategoryArray below, which passes mTypeArray to the charts.
		initPCCategory();
		
		// Inflated without a parent and added as this frame's child, so the findViewById calls
		// below find its views.
		mContentView = mInflater.inflate(R.layout.record_plot_view, null);
		addView(mContentView);

		//term selector
		mTermSelectorButton = (Button) findViewById(R.id.record_term_selector);
		mTermSelectorButton.setText(formatTermTitle(mCurrentTerm));
		mTermSelectorButton.setOnClickListener(this);
		
		//show chart type button
		mPieButton = (Button) findViewById(R.id.record_pie_button);
		mBarButton = (Button) findViewById(R.id.record_bar_button);
		mLineButton = (Button) findViewById(R.id.record_line_button);
		mPieButton.setOnClickListener(this);
		mBarButton.setOnClickListener(this);
		mLineButton.setOnClickListener(this);

		//charts
		mBarChart = (PCBarChart) findViewById(R.id.record_barchart);
		mPieChart = (PCPieChart) findViewById(R.id.record_piechart);
		mLineChart = (PCLineChartView) findViewById(R.id.record_linechart);
		
		mBarChart.setCategoryArray(mTypeArray);
		mPieChart.setCategoryArray(mTypeArray);
		mLineChart.setCategoryArray(mTypeArray);

		//To adjust chart width
		mScrollView = (NotifyChangedScrollView) findViewById(R.id.record_scrollview);
		// The first data load waits for the scroll view's size change; each later size change
		// reloads the data and redraws the line chart.
		mScrollView.setOnSizeChangedListener(new NotifyChangedScrollView.onSizeChangedListener() {
			
			@Override
			public void onSizeChanged(View v, int w, int h, int oldw, int oldh) {
				
				reloadTrainArray();
			}
		});

	}
	
	private void initPCCategory(){
		// init PCCategory
		Map<String, Object> planInfo = RI.getPlanInfo(mContext);
		// Colours come from choseColour by type index, so category i matches the colour of series
		// i in the bar, line and pie components.
		for (int i = 0; i < numOfPlanType; i++) {
			PCCategory comp = new PCCategory();
			
			Object obj = planInfo.get("name");
			if (obj != null) {
				comp.title = obj.toString();
			}
			
			// Falls back to a fixed title when the plan info has no name or an empty one.
			if (TextUtils.isEmpty(comp.title)) {
				comp.title = "未知";
			}
			comp.color = choseColour(i);
			mTypeArray.add(comp);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Each chart button hides the other two charts and redraws from the current data.
		if (v == mPieButton) {
			
			drawPieChart();
			
		}else if(v == mBarButton){
			
			drawBarChart();

		}else if(v == mLineButton){
			
			drawLineChart();

		}else if(v == mTermSelectorButton){
			
			// Titles follow mAllTerms order, so a dialog position maps straight back to a term
			// through mAllTerms.get.
			String[] allTerms = new String[mAllTerms.size()];
			for (int i = 0, c = mAllTerms.size(); i < c; i++) {
				allTerms[i] = formatTermTitle(mAllTerms.get(i));
			}
			
			final CustomDialog dialog = new CustomDialog(this);
			dialog.setTitle("Stage")
			.setNegativeButton(R.string.cancel, null);
			
			//setSingleChoiceItems click will dismiss the dialog
			dialog.setSingleChoiceItems(allTerms, 0, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					
					int new_term = mAllTerms.get(position);

					// Picking the term already shown does nothing; otherwise the data reloads and
					// the line chart is redrawn.
					if (new_term != mCurrentTerm) {
						mCurrentTerm = new_term;
						reloadTrainArray();
					}
				}

			}).setCancelable(true)
					.show();
		}
		
	}

	/**
	 * mTrainArray must be initiated first.
	 */
	private void drawBarChart(){
		mPieChart.setVisibility(View.GONE);
		mBarChart.setVisibility(View.VISIBLE);
		mLineChart.setVisibility(View.GONE);
		
		// Each day gets 26dp per type but at least 52dp, times the number of days; e.g. 3 types
		// and 7 days give max(52, 78) × 7 = 546dp.
		int barWidth = numOfPlanType * RI.dip2px(mContext, 26);
		barWidth = Math.max(RI.dip2px(mContext, 52), barWidth) * numberOfPlan;
		mBarChart.getLayoutParams().width = barWidth;
		mBarChart.sameColorLabel = true;
		// Clears bars from an earlier draw so switching charts does not stack groups.
		mBarChart.clearAllComponents();
		
		for (int i = 0; i < numberOfPlan; i++) {
			
			ArrayList<PCBarChart.PCBarComponent> array = new ArrayList<PCBarChart.PCBarComponent>();
			
			//build bar title
			String title = RI.buildString("", i+1, "days");
			
			//build bar components, totally number are equals to numOfPlanType
			for (int j = 0, c = numOfPlanType; j < c; j++) {
				
				int value = 0;
				// Days past the loaded list and types missing from a day's map plot as zero; map
				// keys are type numbers as strings, starting at "1".
				if (i < mTrainArray.size()) {
					String key = String.valueOf(j+1);
					Object obj = mTrainArray.get(i).get(key);
					if (obj != null) {
						value = (Integer) obj;
					}
				}
				
				PCBarChart.PCBarComponent component = new PCBarChart.PCBarComponent(title, value);
				component.color = choseColour(j);
				array.add(component);
			}
			
			//add to chart
			mBarChart.addTitleAndBars(title, array);
		}
	}
	
	private void drawLineChart(){
		mPieChart.setVisibility(View.GONE);
		mBarChart.setVisibility(View.GONE);
		mLineChart.setVisibility(View.VISIBLE);
		
		//build x label
		ArrayList<String> x_label_array = new ArrayList<String>(numberOfPlan);
		for (int i = 0; i < numberOfPlan; i++) {
			x_label_array.add(
					RI.buildString("", (i+1), "days"));
		}
		// Each day gets one point margin, so the chart grows horizontally inside the scroll view.
		mLineChart.getLayoutParams().width = numberOfPlan * mLineChart.getPointsMargin();

		//number of line depends on number of train categories
		int maxValue = 0;
		ArrayList<PCLineChartView.PCLineChartComponent> components = new ArrayList<PCLineChartView.PCLineChartComponent>();
		// One line per plan type with one point per day, read with the same keys and zero defaults
		// as the bar chart.
		for (int i = 0, c = numOfPlanType; i < c; i++) {
			
			ArrayList<Float> points = new ArrayList<Float>(numberOfPlan);
			for (int j = 0; j < numberOfPlan; j++) {
				
				int value = 0;
				if (j < mTrainArray.size()) {
				
					String key = String.valueOf(i+1);
					Object obj = mTrainArray.get(j).get(key);
					if (obj != null) {
						value = (Integer) obj;
					}
				}
				
				points.add(Float.valueOf(value));
				maxValue = Math.max(maxValue, value);
			}
			
			PCLineChartView.PCLineChartComponent comp = new PCLineChartView.PCLineChartComponent();
			comp.color = choseColour(i);
			comp.shouldLabelValues = false;
			comp.points = points;
			components.add(comp);
		}

		//set max, interval
		if (maxValue <= 0) {
			maxValue = 10;
		}
		
		mLineChart.minValue = 0;
		mLineChart.xLabels = x_label_array;
		mLineChart.maxValue = maxValue;
		// The interval is the max rounded down to a multiple of 6, split into six steps, at least
		// 1. For example, max 20 gives (20 - 2) / 6 = 3.
		mLineChart.interval = Math.max(1, (maxValue - maxValue % 6) / 6);
		mLineChart.setComponents(components);
	}
	
	
	private void drawPieChart(){
		mPieChart.setVisibility(View.VISIBLE);
		mBarChart.setVisibility(View.GONE);
		mLineChart.setVisibility(View.GONE);
		
		ViewGroup.LayoutParams lp = mPieChart.getLayoutParams();
		lp.width = getWidth() - RI.dip2px(mContext, 6);
		mPieChart.sameColorLabel = true;
		
		//build components
		ArrayList<PCPieChart.PCPieComponent> components = new ArrayList<PCPieChart.PCPieComponent>();
		for (int i = 0; i < numOfPlanType; i++) {
			
			// Slices come from the database per type for the current term, not from mTrainArray,
			// and these queries run on the UI thread.
			int value = RecordDB.countTimeByType(i+1, mCurrentTerm);
			PCPieChart.PCPieComponent comp = new PCPieChart.PCPieComponent(value);
			comp.color = choseColour(i);
			components.add(comp);
			
		}
		
		mPieChart.setComponents(components);
	}
	
	/**
	 * Each call starts its own thread for the query; post hands the list back to the UI thread,
	 * where mTrainArray is replaced and the line chart drawn as the default view.
	 */
	public void reloadTrainArray(){
		//get train array in background
		new Thread(){
			@Override
			public void run() {
				final ArrayList<Map> list = RecordDB.listTrainDurationByTerm(mCurrentTerm);
				
				post(new Runnable() {
					
					@Override
					public void run() {
						mTrainArray = list;
						
						//default 
						onClick(mLineButton);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Indices 0 to 4 get distinct colours; every later index shares the default colour.
	 */
	private int choseColour(int index){
		switch (index) {
		case 0:
			return PCBarChart.PCColorYellow;
		case 1:
			return PCBarChart.PCColorGreen;
		case 2:
			return PCBarChart.PCColorOrange;
		case 3:
			return PCBarChart.PCColorRed;
		case 4:
			return PCBarChart.PCColorBlue;
		default:
			return PCBarChart.PCColorDefault;
		}
	}
	
	/**
	 * Terms 1 to 9 use one numeral; 11 to 99 use the tens numeral, the ten character and the units
	 * numeral unless the units digit is zero, e.g. 23 gives CHN_NUMS[1], the ten character,
	 * CHN_NUMS[2]; all other terms, 10 included, print as digits. Every title ends with the day
	 * count in parentheses.
	 */
	private String formatTermTitle(int term){
		String days = RI.buildString("(", numberOfPlan, "day)") ;

		if (term > 0 && term < 10) {
			return RI.buildString("", CHN_NUMS[term - 1], "stage", days);
		}else if (term > 10 && term < 100) {
			
			String prefix = CHN_NUMS[(term / 10) -1 ];
			
			return RI.buildString("", prefix, "十", (term % 10 == 0) ? "" : CHN_NUMS[(term % 10) - 1], "stage", days);
		}else{
			
			return RI.buildString("", String.valueOf(term), "stage", days);
		}
	}
	
}
