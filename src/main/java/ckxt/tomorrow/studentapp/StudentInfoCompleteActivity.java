/*
 * Form shown after a first login, where a student sets a head photo, name, grade and summary
 * before reaching InteractionMainActivity. onCreate binds the views, builds a grade name-to-id map
 * from the cached base data, then fills the form from the cached account. This order matters
 * because setData writes into the views that initView binds. Grades are picked in
 * StudentInfoCompleteChoiceDialogActivity and come back by name, which sendUserInfo maps to an id.
 * A new photo is accepted only if face detection finds a face. On submit it is uploaded first,
 * while an unchanged photo takes its id from the existing URL.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.common.FaceDetectHelper;
import ckxt.tomorrow.publiclibrary.common.ImageAsyncHelper;
import ckxt.tomorrow.publiclibrary.common.ImageInputHelper;
import ckxt.tomorrow.publiclibrary.common.KeyValueList;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.publiclibrary.entity.BaseDataEntity;
import ckxt.tomorrow.publiclibrary.entity.FileUrlEntity;
import ckxt.tomorrow.publiclibrary.webInterface.AccountInterface;
import ckxt.tomorrow.publiclibrary.webInterface.BaseInfoInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;

public class StudentInfoCompleteActivity extends Activity implements View.OnClickListener{
    private TextView gradeTextView;
    private EditText mUserName;
    private EditText mSummary;
    private ImageView userHeadImg;
    /**
     * Set in getBaseInfo and used for the confirm dialog and the web callbacks.
     */
    private Context mContext;
    /**
     * Holds either the account's existing picture URL or, after a new photo passes face detection,
     * that photo's local file path.
     */
    private String userHeadImgUrl = null;
    /**
     * Grade id as a string. setData leaves the grade label unchanged when this parses to 0.
     */
    private String mGradeId = null;
    private KeyValueList mGrades;
    private ImageInputHelper imageInputHelper;
    /**
     * Becomes true only after a picked photo passes face detection. It decides whether submit
     * uploads a file.
     */
    private boolean mChangeHeadImg = false;
    AccountEntity mAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studentinfocomplete);
        initView();
        getBaseInfo();
        setData();
    }


    //获取基础信息
    private void getBaseInfo() {
        mContext = this;
        // Flattens the grades of every period into one map keyed by grade name. The chooser then
        // shows names only, and sendUserInfo can look the id back up.
        BaseDataEntity baseData = (BaseDataEntity)DataDictionary.singleton.getData("BaseInfo");
        mGrades=new KeyValueList();
        for(int i=0;i<baseData.periodList.size();i++){
            BaseDataEntity.Period period = baseData.periodList.get(i);
            if(!period.gradeList.isEmpty()){
                for(int j=0;j<period.gradeList.size();j++){
                    mGrades.put(period.gradeList.get(j).name,period.gradeList.get(j).id);
                }
            }
        }
    }

    private void setData() {
        //图片显示对象
        imageInputHelper=new ImageInputHelper(this);
        ImageAsyncHelper imageAsyncHelper=new ImageAsyncHelper(this);
        mAccount= DataDictionary.singleton.getAccount();
        imageAsyncHelper.display(userHeadImg, mAccount.headpic);
        // An empty headpic leaves userHeadImgUrl null, so isHead fails on submit and a photo is
        // requested unless one has been picked.
        if(mAccount.headpic.length()!=0){
            userHeadImgUrl=mAccount.headpic;
        }
        mUserName.setText(mAccount.username);
        mSummary.setText(mAccount.summary);
        mGradeId=mAccount.gradeid;
        // parseInt needs gradeid to be numeric. For 0 the label keeps its layout text.
        if(Integer.parseInt(mGradeId)!=0){
            gradeTextView.setText(mAccount.gradename);
        }
    }

    //初始化UI控件
    private void initView() {
        mUserName= (EditText) findViewById(R.id.username_tv_id);
        mSummary= (EditText) findViewById(R.id.usersummary_tv_id);
        userHeadImg=(ImageView) findViewById(R.id.headpic_id);
        userHeadImg.setOnClickListener(this);
        gradeTextView=(TextView) findViewById(R.id.tv_grade);
        gradeTextView.setOnClickListener(this);
        Button completeBtn=(Button) findViewById(R.id.completebtn);
        completeBtn.setOnClickListener(this);
    }

    /**
     * Request code for the grade chooser; onActivityResult sends every other request code to
     * imageInputHelper.
     */
    private final static int CHOICE_CODE_GRADE = 0;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_grade:
                Intent intent1 = new Intent();
                Bundle bundle = new Bundle();
                intent1.setClass(this, StudentInfoCompleteChoiceDialogActivity.class);
                // The type code is passed as a string. The chooser parses it and fills its list
                // only for "0". The current grade name is sent along as well.
                intent1.putExtra("dialogtype", "0");
                intent1.putExtra("gradename", gradeTextView.getText().toString());
                bundle.putStringArrayList("list", mGrades.getKeys());
                intent1.putExtras(bundle);
                startActivityForResult(intent1, CHOICE_CODE_GRADE);
                break;

            case R.id.headpic_id:
                setImageInput();
                break;

            case R.id.completebtn:
                // 头像未更换时先确认
                if (mChangeHeadImg){
                    sendUserInfo(mChangeHeadImg);
                }
                else {
                    new AlertDialog.Builder(mContext)
                            .setTitle("温馨提示")
                            .setMessage("亲 你的照片设置正确了吗？")
                            .setPositiveButton("正确", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendUserInfo(mChangeHeadImg);
                                }
                            }) .setNegativeButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setImageInput();
                        }
                    })
                            .show();
                }
                break;
            default:
                break;
        }
    }
    // 判断是否有面像
    public static boolean isHead(String headpic) {
        return headpic!=null&&headpic.length() !=0;
    }

    private void sendUserInfo(boolean changeHeadImg) {
        final String username = mUserName.getText().toString();
        String gradename = gradeTextView.getText().toString();
        final String summary = mSummary.getText().toString();
        // 点击选择 is the grade label text that counts as not chosen. All three fields must be filled.
        if (username.length() == 0 || gradename.equals("点击选择") || summary.length() == 0) {
            ToastMsg.show("请填写所有信息");
        } else {
            //通过逆映射获取Id
            String gradeText=gradeTextView.getText().toString();
            // Looks the id up by the chosen grade's display name in the map built by getBaseInfo.
            mGradeId = mGrades.get(gradeText);
            if(changeHeadImg) {
                // The local file is uploaded first. Only when that succeeds is the profile sent,
                // using the text before the first "_" of the returned name as the picture id; for
                // example, abc_1 gives abc.
                BaseInfoInterface.uploadImage(userHeadImgUrl, new WebInterfaceGetResult(mContext){
                    protected void onSuccess(WebInterfaceResult result) {
                        FileUrlEntity fileUrlEntity = result.ResultObject(FileUrlEntity.class);
                        String[] parts = fileUrlEntity.name.split("_");
                        final String headpic = parts[0];
                        AccountInterface.completeStudentInfo(username, mGradeId, summary,headpic , new WebInterfaceGetResult(mContext){
                            protected void onSuccess(WebInterfaceResult result) {
                                ToastMsg.show("信息已设置成功");
                                Intent intent=new Intent();
                                intent.setClass(mContext, InteractionMainActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            protected void onFailure(int code, String errInfo) {
                                ToastMsg.show(errInfo);
                            }
                        });
                    }
                    protected void onFailure(int code, String errInfo) {
                        ToastMsg.show(errInfo);
                    }
                });
            }
            else{
                if (!isHead(userHeadImgUrl)){
                    ToastMsg.show("请设置头像");
                }else{
                    // Derives the id from the existing URL: take the last path segment, then the
                    // text before the first "_", then the text before the first dot. Example:
                    // .../abc_1.jpg gives abc_1.jpg, then abc.jpg... no: it gives abc; .../abc.jpg
                    // gives abc.jpg, then abc.
                    String[] segments=userHeadImgUrl.split("/");
                    String fileName =segments[segments.length-1];
                    String[] parts =fileName.split("_");
                    String headpic=parts[0].split("\\.")[0];
                    AccountInterface.completeStudentInfo(username, mGradeId, summary,headpic , new WebInterfaceGetResult(mContext){
                        protected void onSuccess(WebInterfaceResult result) {
                            ToastMsg.show("信息已设置成功");
                            Intent intent=new Intent();
                            intent.setClass(mContext, InteractionMainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        protected void onFailure(int code, String errInfo) {
                            ToastMsg.show(errInfo);
                        }
                    });
                }

            }
        }

    }


    // 图片选择摄像头
    private void setImageInput() {
        // Cropping is configured before the picker opens. onActivityResult forwards non-grade
        // results to this helper.
        imageInputHelper.setCrop(180);
        imageInputHelper.show(new ImageInputHelper.OnResultListener() {
            @Override
            public void onResult(String path) {
                FaceDetectHelper faceDetect = new FaceDetectHelper();
                // A photo without a detected face is rejected, leaving the previous image and
                // mChangeHeadImg unchanged.
                if (!faceDetect.detectFace(path))
                    ToastMsg.show("照片未检测到人脸，请重新拍照");
                else {
                    userHeadImgUrl = path;
                    userHeadImg.setImageBitmap(BitmapFactory.decodeFile(path));
                    mChangeHeadImg= true;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only whether data is non-null decides if the grade label changes. When the chooser
        // closes without a pick, the label stays as it was.
        String dataStr = null;
        if(data!=null){
            dataStr = data.getStringExtra("data");
        }
        switch (requestCode) {
            //年级
            case CHOICE_CODE_GRADE:
                if (data != null) {
                    gradeTextView.setText(dataStr);
                }
                break;
            //图片获取 摄像头
            default:
                imageInputHelper.onActivityResult(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super.onKeyDown; for back it also shows a
        // reminder to complete the profile.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            ToastMsg.show("请完善你的身份信息");
        }
        return false;
    }

}
