/*
 * Adapter that shows a list of interaction servers, each item with a picture loaded through
 * ImageAsyncHelper, the name, subject, IP, member count and a join button. Item views are reused,
 * with a ViewHolder kept in each view's tag. Join clicks are passed, together with that item's
 * server, to the listener set through setOnJoinClickListener.
 */
package ckxt.tomorrow.studentapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.ImageAsyncHelper;
import ckxt.tomorrow.publiclibrary.entity.InteractEntity;
import ckxt.tomorrow.studentapp.R;

import java.util.List;

public class InteractServerSelectAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; count and items are read from it on every call.
     */
    private List<InteractEntity> mServers;
    private Context mContext;
    private ImageAsyncHelper mImageAsyncHelper;
    private OnSelectedListener mListener;

    public InteractServerSelectAdapter(Context context, List<InteractEntity> servers) {
        mContext = context;
        mServers = servers;
        mImageAsyncHelper = new ImageAsyncHelper(mContext);
    }

    public int getCount() {
        return mServers.size();
    }

    public Object getItem(int position) {
        return mServers.get(position);
    }

    /**
     * The id is just the position, so it is not stable across changes to the list.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Can be set at any time, since it is read at click time; while it is null, join clicks do
     * nothing.
     */
    public void setOnJoinClickListener(OnSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated only when there is none to recycle; recycled views reuse the holder
        // stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.interaction_join_grideview_item, null);
            holder.ivPicture = (ImageView) convertView.findViewById(R.id.interactPic);
            holder.tvName = (TextView) convertView.findViewById(R.id.interactName);
            holder.tvSubject = (TextView) convertView.findViewById(R.id.interactSubject);
            holder.tvIp = (TextView) convertView.findViewById(R.id.interactIp);
            holder.tvMemberCount = (TextView) convertView.findViewById(R.id.interactMember);
            holder.btnJoin = (Button) convertView.findViewById(R.id.interactJoin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final InteractEntity server = mServers.get(position);
        mImageAsyncHelper.display(holder.ivPicture, server.pic);
        holder.tvName.setText(server.name);
        holder.tvSubject.setText(server.subject);
        holder.tvIp.setText("IP:" + server.ip);
        holder.tvMemberCount.setText("已有" + server.member + "人参与");
        // The group id is put on the button so a listener can read it from v.getTag().
        holder.btnJoin.setTag(server.groupId);
        // A fresh listener is set on every bind, so a recycled button always reports the server of
        // its current position.
        holder.btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(server, v);
                }
            }
        });

        return convertView;
    }

    public class ViewHolder {

        public ImageView ivPicture;
        public TextView tvName;
        public TextView tvSubject;
        public TextView tvIp, tvMemberCount;
        public Button btnJoin;
    }

    public interface OnSelectedListener {
        void onResult(InteractEntity server, View v);
    }
}
