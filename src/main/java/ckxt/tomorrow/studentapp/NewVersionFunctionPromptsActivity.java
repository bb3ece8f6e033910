/*
 * Shows a release-notes screen built from the "title" and "info" intent extras, and closes when
 * the close area is tapped. The info text uses "[br]" as a line marker: one trailing marker is
 * removed, and each remaining one becomes a blank line. Opening the screen also writes false for
 * isFirstInTipNewVersion in the ckxt_student_app_data preferences.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.CircleView;

public class NewVersionFunctionPromptsActivity extends Activity {

    private TextView mTitleTv,mInfoTv;
    private RelativeLayout mClose;
    private CircleView mCircleView;
    private String mLineBreak = "[br]";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_version_tip);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String info = intent.getStringExtra("info");

        mClose = (RelativeLayout) findViewById(R.id.close);
        mTitleTv = (TextView) findViewById(R.id.version_title);
        mInfoTv = (TextView) findViewById(R.id.version_info);
        mCircleView = (CircleView) findViewById(R.id.close_tv);
        mCircleView.setBackgroundColor(Color.parseColor("#999999"));
        String titleStr = "互动课堂(学生端)" + title + "版本更新内容";
        mTitleTv.setText(titleStr);
        // 去掉[br]
        if (info.length() > mLineBreak.length()) {
            String tail = info.substring(info.length() - mLineBreak.length(), info.length());
            if (tail.equals(mLineBreak)) {
                info = info.substring(0, info.length() - mLineBreak.length());
            }
        }
        String infoStr = info.replace(mLineBreak,"\n\n");
        mInfoTv.setText(infoStr);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Written on every creation. apply() saves to disk asynchronously.
        SharedPreferences preferences = getSharedPreferences("ckxt_student_app_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstInTipNewVersion", false);
        editor.apply();
    }

}
