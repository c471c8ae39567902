/*
 * RecyclerView adapter for a row of followed friends, loading avatars through the Universal Image
 * Loader singleton. Position 0 always shows a fixed add-friend cell, and every other position
 * shows the avatar and nickname of the UserInfo at that index. The item count equals the list
 * size, so element 0 of the list is counted but its data is never displayed.
 */
package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.ui.SleepApplication;

import java.util.List;

public class AttenFriendAdapter extends RecyclerView.Adapter<AttenFriendAdapter.AttenFriViewHolder>{

    private LayoutInflater inflater;
    private List<UserInfo> friends;
    private Context context;
    private ImageLoader imageLoader;

    public AttenFriendAdapter(List<UserInfo> friends, Context context){
        this.friends = friends;
        this.context = context;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items, which also removes the add-friend cell.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public void onBindViewHolder(AttenFriViewHolder viewHolder, int i) {
        // Position 0 never reads the list. It hides the tag icon here, while the other positions
        // do not set ivTag's visibility.
        if (i == 0){
            viewHolder.ivPhoto.setImageResource(R.drawable.iv_add_friend);
            viewHolder.tvName.setText(R.string.attention_friends);
            viewHolder.ivTag.setVisibility(View.GONE);
        }else{
            UserInfo user = friends.get(i);
            // A null or empty picUrl shows the bundled default icon, so a recycled row does not
            // keep another user's photo.
            if (!TextUtils.isEmpty(user.picUrl)){
                imageLoader.displayImage(user.picUrl, viewHolder.ivPhoto,  SleepApplication.getInstance().getImageOption());
            }else{
                viewHolder.ivPhoto.setImageResource(R.drawable.default_icon);
            }
            viewHolder.tvName.setText(user.nickname);
        }
    }

    @Override
    public AttenFriViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.item_atten_friends,null);
        return new AttenFriViewHolder(v);
    }

    public class AttenFriViewHolder extends RecyclerView.ViewHolder{
        private ImageView ivPhoto;
        private ImageView ivTag;
        private TextView tvName;

        public AttenFriViewHolder(View v){
            super(v);
            tvName = (TextView)v.findViewById(R.id.tv_atten_friend_name);
            ivPhoto = (ImageView)v.findViewById(R.id.iv_atten_friend_pic);
            ivTag = (ImageView)v.findViewById(R.id.iv_atten_friend_tag);
        }
    }
}
