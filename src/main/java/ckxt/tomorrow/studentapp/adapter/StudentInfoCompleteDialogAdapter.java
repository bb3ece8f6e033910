/*
 * Adapter for the choice list in the student info completion dialog, one text row per string. The
 * entry equal to mGradeName is highlighted with white text and the pressed background; every other
 * row gets the default choice colour and background.
 */
package ckxt.tomorrow.studentapp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ckxt.tomorrow.studentapp.R;

import java.util.ArrayList;

public class StudentInfoCompleteDialogAdapter extends BaseAdapter{

    private ArrayList<String> mChoiceList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Current selection, compared with each choice through equals; a null value matches no row.
     */
    private String mGradeName;

    public StudentInfoCompleteDialogAdapter(Context context,ArrayList<String> choiceList,String gradeName) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mChoiceList = choiceList;
        mGradeName = gradeName;
    }

    @Override
    public int getCount() {
        return mChoiceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChoiceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when there is no view to recycle; the holder is kept in the
        // view's tag.
        AdapterHolder adapterHolder = null;
        if (convertView == null) {
            adapterHolder = new AdapterHolder();
            convertView = mInflater.inflate(R.layout.adapter_studentinfocomplete_choice, null);
            adapterHolder.tvName=(TextView)convertView.findViewById(R.id.tvName);
            convertView.setTag(adapterHolder);
        }else{
            adapterHolder =(AdapterHolder)convertView.getTag();
        }

        //设置dialog内容
        adapterHolder.tvName.setText(mChoiceList.get(position));
        //设置dialog内容的样式
        Resources resource=mContext.getResources();
        // Both branches set colour and background, so a recycled row that was highlighted earlier
        // is reset when it shows an unselected choice.
        if(mChoiceList.get(position).equals(mGradeName)){
            ColorStateList csl=resource.getColorStateList(R.color.white);
            adapterHolder.tvName.setTextColor(csl);
            convertView.setBackgroundResource(R.drawable.student_choice_dialog_pressed);
        }
        else{
            ColorStateList studentColor=resource.getColorStateList(R.color.studentinfocompletechoicedialogfontcolor);
            adapterHolder.tvName.setTextColor(studentColor);
            convertView.setBackgroundResource(R.drawable.student_group_button_font_style);
        }

        return convertView;
    }

    private class AdapterHolder {
        public TextView tvName;
    }
}
