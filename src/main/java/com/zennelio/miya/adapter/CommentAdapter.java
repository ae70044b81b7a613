/*
 * Binds the comments under a help question for HelpDetailsActivity. Each row shows the nickname,
 * with the owner mark when the comment's miyaid equals ownerMiyaid. It also shows the publish time
 * and the emoji-parsed text, with a reply prefix when the comment has a target. Avatars load
 * through Universal Image Loader.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.help.HelpDetailsActivity;
import com.zennelio.miya.bean.MamaQuanComment;

import java.util.ArrayList;

/**
 * Comments under a help question: commenter, time and text ("回复 X:" before replies); the
 * question's author is marked 楼主.
 */
public class CommentAdapter extends BaseAdapter {
    private final HelpDetailsActivity activity;
    private final Context context;
    private final ArrayList<MamaQuanComment> comments;
    private final String ownerMiyaid;
    private final EmojiLoader emoji;
    /**
     * The same placeholder is used while loading and on failure. Memory and disk caching spare a
     * reload when rows scroll back.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.user_pic).showImageOnFail(R.drawable.user_pic)
            .cacheInMemory(true).cacheOnDisk(true).build();

    public CommentAdapter(HelpDetailsActivity activity, Context context, ArrayList<MamaQuanComment> comments,
            String ownerMiyaid, String birth) {
        this.activity = activity;
        this.context = context;
        this.comments = comments;
        this.ownerMiyaid = ownerMiyaid;
        this.emoji = new EmojiLoader(context);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mum_comment_item, parent, false);
            holder = new ViewHolder();
            holder.userpic = (ImageView) convertView.findViewById(R.id.pic);
            holder.username = (TextView) convertView.findViewById(R.id.nickname);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.comment_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MamaQuanComment comment = comments.get(position);
        // A null nickname shows as empty rather than as the text null.
        String name = comment.nickname == null ? "" : comment.nickname;
        // The mark needs a non-null ownerMiyaid equal to the commenter's id, so without an owner
        // id no one is marked.
        if (ownerMiyaid != null && ownerMiyaid.equals(comment.miyaid)) {
            name += " 楼主";
        }
        holder.username.setText(name);
        holder.time.setText(comment.publishTime);
        String text = comment.content == null ? "" : comment.content;
        // The prefix is added only for a non-empty toNickname. For example, toNickname "Ann" and
        // content "ok" give "回复 Ann:ok".
        if (!TextUtils.isEmpty(comment.toNickname)) {
            text = "回复 " + comment.toNickname + ":" + text;
        }
        // The prefix is parsed together with the text, so emoji in either one are rendered.
        holder.content.setText(emoji.parse(text));
        // Universal Image Loader ties the load to the view, so a reused row does not get a
        // previous row's avatar.
        ImageLoader.getInstance().displayImage(comment.pic, holder.userpic, options);
        return convertView;
    }

    private static final class ViewHolder {
        ImageView userpic;
        TextView username;
        TextView time;
        TextView content;
    }
}
