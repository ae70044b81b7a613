/*
 * Binds the list of AtMyState, each row showing its diary's author, time, emoji-parsed text and
 * comment count. Avatars come through the activity's loader. addComment appends a reply built on
 * the device to a state's diary and raises its count, so the row updates without a new fetch. The
 * adapter relies on the activity's miyaid, mynickname and loader fields.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.AtMineStateActivity;
import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.AtMyState;

import java.util.ArrayList;
import java.util.HashMap;

/** The posts the user was mentioned in: author, time, text and number of comments. */
public class AtMineStateAdapter extends BaseAdapter {
    private final Context context;
    private final AtMineStateActivity activity;
    private final ArrayList<AtMyState> states;
    /**
     * One EmojiLoader per adapter, reused for every row.
     */
    private final EmojiLoader emoji;

    public AtMineStateAdapter(Context context, AtMineStateActivity activity, ArrayList<AtMyState> states) {
        this.context = context;
        this.activity = activity;
        this.states = states;
        this.emoji = new EmojiLoader(context);
    }

    /** Adds the reply just sent (its "content", "toId" and "toNickname" in map) to the post of state. */
    public void addComment(HashMap<String, Object> map, AtMyState state) {
        // A state without a diary has nowhere to hold the reply, so it is ignored.
        if (state == null || state.diary == null) {
            return;
        }
        MamaQuanDetail diary = state.diary;
        MamaQuanComment comment = new MamaQuanComment();
        comment.content = (String) map.get("content");
        // The reply is credited to the current user, taken from the activity.
        comment.miyaid = activity.miyaid;
        comment.nickname = activity.mynickname;
        comment.toId = (String) map.get("toId");
        comment.toNickname = (String) map.get("toNickname");
        comment.createTime = System.currentTimeMillis();
        int count = diary.comments == null ? 0 : diary.comments.length;
        // Arrays cannot grow, so the comments are copied into one a slot longer. For example, 3
        // comments give a 4-slot array with the new one at index 3; a null array gives a single
        // slot.
        MamaQuanComment[] comments = new MamaQuanComment[count + 1];
        for (int i = 0; i < count; i++) {
            comments[i] = diary.comments[i];
        }
        comments[count] = comment;
        diary.comments = comments;
        // The row shows commentNumber, not the array length, so it is raised separately from the
        // array.
        diary.commentNumber++;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return states.size();
    }

    @Override
    public Object getItem(int position) {
        return states.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.atminestate_item, parent, false);
            holder = new ViewHolder();
            holder.userpic = (ImageView) convertView.findViewById(R.id.userpic);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.commentNum = (TextView) convertView.findViewById(R.id.argue_comment_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A state without a diary gets a blanked row, so a reused view does not keep showing
        // another post.
        MamaQuanDetail diary = states.get(position).diary;
        if (diary != null) {
            holder.username.setText(diary.nickname);
            holder.time.setText(diary.publishTime);
            holder.content.setText(emoji.parse(diary.content));
            holder.commentNum.setText(String.valueOf(diary.commentNumber));
            // The loader tags the view with the url, so a reused row never receives an older row's
            // picture.
            activity.loader.load(holder.userpic, diary.userpic, R.drawable.user_pic);
        } else {
            holder.username.setText("");
            holder.time.setText("");
            holder.content.setText("");
            holder.commentNum.setText("");
            // Passing null still retags the view, which stops any pending picture and shows the
            // default one.
            activity.loader.load(holder.userpic, null, R.drawable.user_pic);
        }
        return convertView;
    }

    /**
     * Kept in the row's tag so that each view is looked up only once per inflated row.
     */
    private static final class ViewHolder {
        ImageView userpic;
        TextView username;
        TextView time;
        TextView content;
        TextView commentNum;
    }
}
