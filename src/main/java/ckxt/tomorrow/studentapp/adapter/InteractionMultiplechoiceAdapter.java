/*
 * Fills a list with MyResourceMess rows, each showing the item's id followed by a dot and then its
 * name, with the row at the selected position in a different colour. The list is kept by
 * reference, so the caller must call notifyDataSetChanged after changing it. setSelection moves
 * the highlight and refreshes the list.
 */
package ckxt.tomorrow.studentapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.entity.MyResourceMess;
import ckxt.tomorrow.studentapp.R;

import java.util.List;

/**
 * 答题卡列表：每行题号和答案，当前题目高亮
 */
public class InteractionMultiplechoiceAdapter extends BaseAdapter {

    private List<MyResourceMess> mList;
    private LayoutInflater mInflater;
    /**
     * The position of the highlighted row. A value outside 0..count-1 highlights no row.
     */
    private int mSelected;

    public InteractionMultiplechoiceAdapter(Context context, List<MyResourceMess> list, int selected) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mSelected = selected;
    }

    public void setSelection(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_interaction_multiplechoice, parent, false);
        }
        TextView number = (TextView) convertView.findViewById(R.id.multiplechoice_number_tv);
        TextView answer = (TextView) convertView.findViewById(R.id.multiplechoice_answer_tv);
        MyResourceMess item = mList.get(position);
        number.setText(item.getId() + ".");
        answer.setText(item.getName());
        // Every row gets a background, not only the selected one, so a recycled view that was
        // highlighted does not stay highlighted.
        convertView.setBackgroundResource(position == mSelected
                ? R.color.interaction_b_row_selected : R.color.interaction_b_row);
        return convertView;
    }
}
