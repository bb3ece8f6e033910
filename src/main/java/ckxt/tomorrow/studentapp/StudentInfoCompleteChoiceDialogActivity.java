/*
 * Dialog-style list that lets the caller pick one string and returns it as the "data" extra. The
 * caller passes a numeric type code in the string extra "dialogtype" and, for code 0 (grade), the
 * options in the "list" extra. "gradename" goes to the adapter together with the options. onCreate
 * reads the intent first, then binds the views, then fills the list, since setData needs both the
 * type code and the views.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ckxt.tomorrow.studentapp.adapter.StudentInfoCompleteDialogAdapter;

import java.util.ArrayList;

public class StudentInfoCompleteChoiceDialogActivity extends Activity{

    private TextView mDialogType;
    /**
     * Holds -1 only until onCreate parses dialogtype. It is also used as the result code.
     */
    private int mTypeCode=-1;
    private ListView mListView;
    private String mGradeName = null;
    private ArrayList<String> mChoiceList = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_infocompletechoice);
        getStudentInfoCompleteChoiceIntent();
        initView();
        setData();
    }

    private void setData() {
        switch (mTypeCode) {
            // Copies the options into mChoiceList, which item clicks index into; a missing list
            // leaves it empty.
            case 0:// grade
                mDialogType.setText("年级");
                mChoiceList = new ArrayList<>();
                ArrayList<String> list=getIntent().getExtras().getStringArrayList("list");
                if(list!=null){
                    for(int i=0;i<list.size();i++){
                        mChoiceList.add(list.get(i));
                    }
                }
                break;
        }
        // 将list的内容传递给适配器
        StudentInfoCompleteDialogAdapter adapter = new StudentInfoCompleteDialogAdapter(this,
                mChoiceList, mGradeName);
        // 将适配器安插在listView上面
        mListView.setAdapter(adapter);
    }

    private void initView() {
        mDialogType = (TextView) findViewById(R.id.studentinfo_complete_name);
        mListView = (ListView) findViewById(R.id.studentinfo_complete_listview);
        // item的点击监听事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("data", mChoiceList.get(position));
                // The result code is the type code, so a grade pick returns 0. The caller tells
                // results apart by request code.
                StudentInfoCompleteChoiceDialogActivity.this.setResult(mTypeCode, intent);
                StudentInfoCompleteChoiceDialogActivity.this.finish();
            }
        });
    }

    /**
     * 获得意图参数
     *
     **/
    private void getStudentInfoCompleteChoiceIntent() {
        Intent intent = getIntent();
        // parseInt requires dialogtype to be present and numeric.
        mTypeCode = Integer.parseInt(intent.getStringExtra("dialogtype"));
        mGradeName = intent.getStringExtra("gradename");
    }
}
