/*
 * Shows a three-page guide in a ViewPager after cancelling the stored student account. The first
 * two pages show the page indicator with their own dot highlighted and hide the button. The last
 * page hides the indicator and shows the button. Pressing it, when the intent asked for login,
 * stores isFirstIn = false and opens WelcomeActivity. In every case the guide then closes.
 */
package ckxt.tomorrow.studentapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import ckxt.tomorrow.publiclibrary.common.hdsm.HDStudentAccountManager;

import java.util.ArrayList;

public class IntroduceActivity extends Activity {

	boolean needLogin;
	ArrayList<View> views;
	Button mGuideBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		getWindow().setBackgroundDrawable(null);

		// Defaults to false, in which case the button only closes the guide.
		needLogin = getIntent().getBooleanExtra("needLogin", false);
		// Runs on every creation, so opening the guide always cancels the current account.
		deleteUserData();
		initPages();
	}

	private void deleteUserData() {
		HDStudentAccountManager.singleton.cancelAccount();
	}

	@SuppressLint("InflateParams")
	void initPages() {
		views = new ArrayList<View>();
		LayoutInflater li = LayoutInflater.from(this);
		View page;

		// Pages are inflated without a parent because the adapter adds them to the pager itself.
		page = li.inflate(R.layout.activity_guide_page, null);
		((ImageView) page.findViewById(R.id.img_bg)).setImageResource(R.mipmap.ic_stguid1);
		page.findViewById(R.id.layout_point).setVisibility(View.VISIBLE);
		((ImageView) page.findViewById(R.id.img_point1)).setImageResource(R.mipmap.ic_st_point_pressed);
		page.findViewById(R.id.btn_guide).setVisibility(View.GONE);
		views.add(page);

		page = li.inflate(R.layout.activity_guide_page, null);
		((ImageView) page.findViewById(R.id.img_bg)).setImageResource(R.mipmap.ic_stduid2);
		page.findViewById(R.id.layout_point).setVisibility(View.VISIBLE);
		((ImageView) page.findViewById(R.id.img_point2)).setImageResource(R.mipmap.ic_st_point_pressed);
		page.findViewById(R.id.btn_guide).setVisibility(View.GONE);
		views.add(page);

		page = li.inflate(R.layout.activity_guide_page, null);
		((ImageView) page.findViewById(R.id.img_bg)).setImageResource(R.mipmap.ic_stguid3);
		page.findViewById(R.id.layout_point).setVisibility(View.GONE);
		mGuideBtn = (Button) page.findViewById(R.id.btn_guide);
		mGuideBtn.setVisibility(View.VISIBLE);
		mGuideBtn.setOnClickListener(onClick);
		views.add(page);

		ViewPager vp = (ViewPager) findViewById(R.id.welcome_viewpager);
		vp.setAdapter(vpAdapter);
		vp.setCurrentItem(0);
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (needLogin) {
				SharedPreferences sp = getSharedPreferences("ckxt_student_app_data", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("isFirstIn", false);
				// apply() writes in the background, so the flag may not be on disk yet when
				// WelcomeActivity starts.
				ed.apply();

				Intent intent = new Intent(IntroduceActivity.this, WelcomeActivity.class);
				startActivity(intent);
			}
			// Runs whether or not login is needed.
			finish();
		}
	};
	PagerAdapter vpAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own key object, because instantiateItem returns the View itself.
			return view == object;
		}

		@Override
		public int getCount() {
			// Reports zero pages while views is still null.
			return views != null ? views.size() : 0;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// Keeps the default answer that positions never change, which holds because the page
			// list is fixed after initPages.
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the stored view for the position; the same View instances are reused each time
			// a page is shown again.
			container.addView(views.get(position), 0);
			return views.get(position);
		}

	};
}
