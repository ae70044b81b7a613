/*
 * Binds diary posts from a search result list to recycled rows and turns taps on those rows into
 * menus, screens and server requests. bindView fills one row from a MamaQuanDetail, building the
 * praise line and each comment line as ClickableSpan text and choosing between a photo grid and a
 * single image. Per-row listeners, created anew on every bind, send actions to the hosting
 * SearchMumCircleResultActivity, to two popup menus, or to HttpUtil with task objects that receive
 * this adapter. Server replies come back through updatePraise and addComment, which edit the
 * MamaQuanDetail objects in the list in place and call notifyDataSetChanged so every visible row
 * is bound again.
 */
package com.zennelio.miya.adapter;

import android.content.ClipboardManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mama.LinkMovementClickMethod;
import com.zennelio.miya.activity.mama.MamaClickableSpan;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.PersonageStateActivity;
import com.zennelio.miya.activity.mama.SearchMumCircleResultActivity;
import com.zennelio.miya.activity.report.Report;
import com.zennelio.miya.adapter.MamaQuanAdapter3.ViewHolder;
import com.zennelio.miya.bean.ArgueUser;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.myview.BaseReasonDialog;
import com.zennelio.miya.myview.CommentMenu;
import com.zennelio.miya.myview.DetailPopupMenu;
import com.zennelio.miya.myview.ItemMenu;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.FeatureFlags;
import com.zennelio.miya.uitls.ImageOptions;
import com.zennelio.miya.uitls.emoji.EmojiUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for the search results page. It reuses MamaQuanAdapter3's ViewHolder and findViews,
 * so the row layout must hold every view those set up.
 */
public final class MamaQuanAdapter2 extends BaseViewHolderAdapter implements DiaryListOwner {

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    List<MamaQuanDetail> details;
    Context context;
    /**
     * Praise count views keyed by row position. While a position has an entry, tapping that row's
     * praise count sends no new praise request.
     */
    HashMap<Integer, TextView> favourViews = new HashMap<Integer, TextView>();
    /**
     * Null until the first comment long press; each long press replaces it with a new CommentMenu,
     * hence the null checks before hiding it.
     */
    CommentMenu commentMenu;
    /**
     * Created on the first tap of any row's report button, then only rebound with the tapped post
     * on later taps.
     */
    DetailPopupMenu mamaMenu;
    SearchMumCircleResultActivity activity;
    ItemMenu itemMenu;
    private Drawable praiseIcon;
    /**
     * Time of the last click accepted by acceptClick, shared by every caller of that method.
     * ItemClickListener and GroupClickListener keep their own separate times.
     */
    long lastClickTime = 0;
    private Report report;
    /**
     * Load callback handed to the bitmap loader when a row shows a single photo.
     */
    public BitmapLoadCallBack<ImageView> thumbCallback;

    /**
     * The activity's listView must already exist, because the long-press ItemMenu for post text is
     * built on it with ItemMenuHandler as its callback. The application object must be an
     * ApplicationUtil for the image loader cast to succeed.
     */
    public MamaQuanAdapter2(SearchMumCircleResultActivity activity, Context context, List<MamaQuanDetail> details) {
        this.context = context;
        this.activity = activity;
        this.details = details;
        inflater = LayoutInflater.from(context);
        itemMenu = new ItemMenu(this.activity.listView, new ItemMenuHandler(), activity);
        report = new Report(this.context, this.activity);
        imageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
    }

    /**
     * The DiaryListOwner accessors let the task and dialog classes that receive this adapter reach
     * the activity, context, post list and current user id.
     */
    @Override
    public Activity getOwnerActivity() {
        return activity;
    }

    @Override
    public Context getOwnerContext() {
        return context;
    }

    @Override
    public List<MamaQuanDetail> getDetails() {
        return details;
    }

    @Override
    public String getMiyaid() {
        return activity.miyaid;
    }

    /**
     * Same "search" tag that bindView passes to DensityUtil.bindContent.
     */
    @Override
    public String getDetailType() {
        return "search";
    }

    /**
     * Debounces to at most one accepted click per 1000 ms. The time is stored only when a click is
     * accepted, so taps at 0, 900 and 1800 ms give true, false, true, since 1800 minus 0 is over
     * 1000.
     */
    @Override
    public boolean acceptClick() {
        if (System.currentTimeMillis() - lastClickTime <= 1000) {
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public void hideMenus() {
        // itemMenu is built in the constructor, so only the two lazily created menus need null
        // checks.
        itemMenu.hidden();
        if (commentMenu != null) {
            commentMenu.hidden();
        }
        if (mamaMenu != null) {
            mamaMenu.hidden();
        }
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows rather than failing.
        return details != null ? details.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot, not a post, and changes when the
        // list changes.
        return position;
    }

    /**
     * Opens the full-screen image pager on a fixed photo list, starting at the first image.
     */
    final class PhotoClickListener implements OnClickListener {
        ArrayList<String> photos = new ArrayList<String>();

        public PhotoClickListener(ArrayList<String> photos) {
            this.photos = photos;
        }

        @Override
        public void onClick(View v) {
            // Clears the activity's refresh flag before the pager opens.
            activity.refresh = false;
            ImagePagerActivity.show(activity, activity.utils.getBitmapUtils(activity), 3, photos, 0);
        }

    }

    /**
     * Fills every view of a recycled row, so each optional view is set to VISIBLE or GONE on every
     * call; a branch that skips that would leave the previous post's state showing.
     */
    @Override
    protected void bindView(Object holder, int position) {
        MamaQuanDetail detail = details.get(position);
        ViewHolder h = (ViewHolder) holder;

        // A repost gets the referenced author's nickname in front of its own text: ref nickname
        // "Ann" and content "hi" give "Ann: hi".
        StringBuffer strbuff = new StringBuffer();
        if (detail.ref != null) {
            h.refId.setVisibility(View.VISIBLE);
            strbuff.append(detail.ref.nickname).append(": ");
        } else {
            h.refId.setVisibility(View.GONE);
        }

        h.username.setText(detail.nickname);
        if (!TextUtils.isEmpty(detail.birth)) {
            h.birth.setVisibility(View.VISIBLE);
            Resources r = context.getResources();

            // Text that starts with "宝宝" gets the baby badge, except the exact "宝宝今天出生", which
            // falls to the pregnancy badge with everything else. Both branches drop the first two
            // characters, so "宝宝3个月" shows as "3个月".
            if (!detail.birth.equals("宝宝今天出生") && detail.birth.startsWith("宝宝")) {
                Drawable bbdra = r.getDrawable(R.drawable.baby_sign);
                // setCompoundDrawables draws only inside the drawable's own bounds, so the bounds
                // are set to its intrinsic minimum size first.
                bbdra.setBounds(0, 0, bbdra.getMinimumWidth(), bbdra.getMinimumHeight());
                h.birth.setCompoundDrawables(bbdra, null, null, null);
                h.birth.setBackgroundResource(R.drawable.gestation_bg);
                h.birth.setText(detail.birth.substring(2, detail.birth.length()));
            } else { //怀孕
                Drawable bbdra = r.getDrawable(R.drawable.gestaion_sign);
                bbdra.setBounds(0, 0, bbdra.getMinimumWidth(), bbdra.getMinimumHeight());
                h.birth.setCompoundDrawables(bbdra, null, null, null);
                h.birth.setBackgroundResource(R.drawable.baby_circlebg);
                h.birth.setText(detail.birth.substring(2, detail.birth.length()));
            }
        } else {
            h.birth.setVisibility(View.GONE);
        }

        strbuff.append(detail.content);

        // Renders the combined repost prefix and content into the content view, tagged with the
        // post and position.
        DensityUtil.bindContent((ApplicationUtil) activity.getApplication(),
                activity.loader, h.commentContent, strbuff.toString(), activity,
                detail, position, "search");

        h.time.setText(detail.publishTime);

        h.favourNum.setText(detail.praiseNumber + "");

        // The icon shows whether the current user has praised this post; the field is reloaded on
        // every bind, so it holds only the last row's icon.
        if (detail.praised) {
            praiseIcon = activity.getResources().getDrawable(
                    R.drawable.state_p);
            praiseIcon.setBounds(0, 0, praiseIcon.getMinimumWidth(),
                    praiseIcon.getMinimumHeight());
            h.favourNum.setCompoundDrawables(praiseIcon, null, null, null);
        } else {
            praiseIcon = activity.getResources().getDrawable(
                    R.drawable.state_praise);
            praiseIcon.setBounds(0, 0, praiseIcon.getMinimumWidth(),
                    praiseIcon.getMinimumHeight());
            h.favourNum.setCompoundDrawables(praiseIcon, null, null, null);

        }
        // The tag carries the position back to ItemClickListener, which parses it as the key into
        // favourViews.
        h.favourNum.setTag(position);
        // ItemClickListener chooses its action by the clicked view's id, so one class serves the
        // praise count, comment count and avatar. The TextView passed in is the praise count that
        // a praise request updates.
        h.favourNum.setOnClickListener(new ItemClickListener(position,
                h.favourNum));
        h.favourNum.setText("" + detail.praiseNumber);

        h.commentNum.setText(detail.commentNumber + "");
        h.commentNum.setOnClickListener(new ItemClickListener(position,
                h.favourNum));

        // Rows are recycled, so the previous post's comment lines are removed; bindComments shows
        // the layout again only when there are comments.
        h.commentLayout.removeAllViews();
        h.commentLayout.setVisibility(View.GONE);
        // The separator appears when the post has at least one praise or at least one comment.
        if ((detail.praises != null && detail.praises.length > 0)
                || (detail.comments != null && detail.comments.length > 0))
            h.lineSep.setVisibility(View.VISIBLE);
        else
            h.lineSep.setVisibility(View.GONE);

        bindPraises(detail, h);

        bindComments(h, detail, position);

        activity.bitmapUtils.display(h.userpic, detail.userpic,
                activity.roundCallback);

        h.userpic.setOnClickListener(new ItemClickListener(position,
                h.favourNum));

        // photos is a comma-separated URL list. Two or more URLs go to a three-column
        // PhotoGridAdapter; exactly one is shown as a single image.
        if (!TextUtils.isEmpty(detail.photos)) {

            GridView photoGridView = h.photoGrid;
            ImageView photoImage = h.photoImg;
            String photoUrls[] = detail.photos.split(",");

            if (photoUrls.length > 1) {
                photoGridView.setVisibility(View.VISIBLE);
                photoImage.setVisibility(View.GONE);
                PhotoGridAdapter photototoGridAdapter = new PhotoGridAdapter(
                        activity, context, photoUrls, activity.utils, 3);
                photoGridView.setAdapter(photototoGridAdapter);
            } else if (photoUrls.length == 1) {
                photoImage.setVisibility(View.VISIBLE);
                photoGridView.setVisibility(View.GONE);
                //图片截取

                int sIdx = photoUrls[0].lastIndexOf('.');
                // Requests the "_b" variant by inserting the suffix before the last dot, so
                // ".../a.jpg" loads ".../a_b.jpg", while the click handler below opens the
                // unchanged URL.
                String imageAddress = photoUrls[0].substring(0, sIdx)+"_b"+photoUrls[0].substring(sIdx);
                // The view's tag records which URL was requested for it.
                photoImage.setTag(imageAddress);
                activity.utils.getBitmapUtils(activity).display(photoImage,
                        imageAddress, null,thumbCallback);
                thumbCallback = new DiaryImageLoadCallback(this);
                ArrayList<String> list = new ArrayList<String>();
                list.add(photoUrls[0]);
                photoImage.setOnClickListener(new PhotoClickListener(list));

            }

        } else {
            h.photoImg.setVisibility(View.GONE);
            h.photoGrid.setVisibility(View.GONE);
        }

        // The report button opens the post's popup menu through DetailClickListener.
        h.report.setOnClickListener(new DetailClickListener(detail, position));
        // The position tag and the shared itemMenu long-press handler tie the content text to this
        // row's copy menu.
        h.commentContent.textView.setTag(position);
        h.commentContent.textView.setOnClickListener(new MamaQuanDetailClickListener(this, detail, position));
        h.commentContent.textView.setOnLongClickListener(itemMenu);
        // Only the first row shows the top line and divider.
        if (position == 0) {
            h.topLine.setVisibility(View.VISIBLE);
            h.divider.setVisibility(View.VISIBLE);
        } else {
            h.topLine.setVisibility(View.GONE);
            h.divider.setVisibility(View.GONE);
        }

        // The grade view shows titles.chat whenever the post has titles.
        if (detail.titles != null) {
            h.grade.setVisibility(View.VISIBLE);
            h.grade.setText("" + detail.titles.chat);
        } else {
            h.grade.setVisibility(View.GONE);
        }

        // A post that created a group shows the group picture and name; tapping the block opens
        // that group.
        if (detail.createGroup != null) {
            h.groupLayout.setVisibility(View.VISIBLE);
            GroupUsers user = detail.createGroup;
            imageLoader.displayImage(user.getPic(), h.groupImage, ImageOptions.withDefaultImage(R.drawable.img_default));

            h.groupName.setText(user.getGroupname());

            h.groupLayout.setOnClickListener(new GroupClickListener(detail));
        } else {
            h.groupLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Reuses MamaQuanAdapter3's ViewHolder and findViews, so both adapters share one set of view
     * ids.
     */
    @Override
    protected Object createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        MamaQuanAdapter3.findViews(holder, view);
        return holder;
    }

    @Override
    protected View newView(ViewGroup parent) {
        // Inflated against the parent for its layout params but not attached, since the list
        // attaches row views itself.
        return inflater.inflate(R.layout.mamaquan_item, parent, false);
    }

    /**
     * Shows at most two praising nicknames, each as a tappable span, followed by the total praise
     * count.
     */
    private void bindPraises(MamaQuanDetail detail, ViewHolder h) {
        if (detail.praises != null && detail.praises.length > 0) {
            h.praiseLayout.setVisibility(View.VISIBLE);
            StringBuilder praiseUser = new StringBuilder();
            StringBuilder praiseTxt = new StringBuilder();
            int i, length = detail.praises.length;
            // Index of the last name shown, so no comma follows it: one praiser gives 0 ("Ann"),
            // two or more give 1 ("Ann, Bob").
            int s_length = length > 2 ? 1 : (length - 1);
            for (i = 0; i < length && i < 2; i++) {
                praiseUser.append(detail.praises[i].nickname);
                if (i != s_length)
                    praiseUser.append(", ");
            }

            // The count in the text is praiseNumber from the post, not the length of the praises
            // array, so "Ann, Bob 等7人觉得很赞" can name two of seven.
            praiseUser.append(" 等" + detail.praiseNumber + "人觉得很赞");

            SpannableString spstr = new SpannableString(praiseUser);

            // praiseTxt is rebuilt with the same text to find each span's end: for "Ann, Bob" the
            // first span covers 0 to 5 ("Ann, ") and the second 0 to 8.
            for (i = 0; i < length && i < 2; i++) {
                praiseTxt.append(detail.praises[i].nickname);
                if (i != s_length)
                    praiseTxt.append(", ");
                spstr.setSpan(
                        new MamaClickableSpan(activity,
                                detail.praises[i].miyaid,
                                detail.praises[i].nickname, activity.miyaid,
                                MamaQuanActivity.class.getName()), 0,
                        praiseTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            // A TextView passes taps to ClickableSpans through its movement method, so the custom
            // method is set before the text.
            h.favourUsers.setMovementMethod(LinkMovementClickMethod
                    .getInstance());
            h.favourUsers.setText(spstr);

            h.favourNum.setText(detail.praiseNumber + "");
        } else {
            h.praiseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one inflated sub-view per comment: a tappable author name, for replies a tappable
     * target name, and a tappable body that starts a reply.
     */
    private void bindComments(ViewHolder holder, MamaQuanDetail detail, int position) {
        int grayColor = context.getResources().getColor(R.color.light_gray4);
        if (detail.comments != null && detail.comments.length > 0) {
            holder.commentLayout.setVisibility(View.VISIBLE);
            int i, length = detail.comments.length;
            for (i = 0; i < length; i++) {
                int is_huifu = 0;
                View view = inflater.inflate(R.layout.argue_sub_comment, null);
                TextView subName = ((TextView) view.findViewById(R.id.sub_name));
                String nickName = detail.comments[i].nickname;
                String colon = ": ";
                // A comment counts as a reply only when toNickname is set and differs from the
                // author's nickname; otherwise the line is "name: text".
                if (detail.comments[i].toNickname == null || detail.comments[i].toNickname.equals(nickName)) {
                    colon = ": ";
                } else {
                    is_huifu = 1;
                    colon = " 回复 " + detail.comments[i].toNickname + ": ";
                }

                String conment = "";
                if (detail.comments[i].content != null) {
                    conment = EmojiUtil.parse(detail.comments[i].content);
                }

                // Span offsets are computed on this plain string, so they only line up if
                // DensityUtil.toSpannable returns text of the same length.
                String comment = nickName + colon + conment;
                MamaQuanComment mamaQuanComments = detail.comments[i];
                SpannableString spName = DensityUtil.toSpannable(
                        (ApplicationUtil) activity.getApplication(),
                        activity.loader, comment);
                int namelength = nickName.length();
                int toname = detail.comments[i].toNickname == null ? 0 : detail.comments[i].toNickname.length();
                spName.setSpan(
                        new MamaClickableSpan(activity,
                                detail.comments[i].miyaid,
                                detail.comments[i].nickname, activity.miyaid,
                                MamaQuanActivity.class.getName()), 0,
                        namelength,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // For "Ann 回复 Bob: hi" the target span starts after " 回复 " (4 characters) at index
                // 7 and ends at 3+3+5 = 11, covering "Bob:", and the reply span covers 11 to 14.
                if (is_huifu == 1) {
                    spName.setSpan(new MamaClickableSpan(activity,
                                    detail.comments[i].toId,
                                    detail.comments[i].toNickname,
                                    activity.miyaid,
                                    MamaQuanActivity.class
                                            .getName()), 4 + namelength,
                            namelength + toname + 5,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spName.setSpan(new CommentClickSpan(position,
                                    detail.id, mamaQuanComments),
                            namelength + toname + 5,
                            comment.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else {
                    // For "Ann: hi" the reply span starts at 2+3 = 5, past ": ", and runs to the
                    // end, covering "hi".
                    spName.setSpan(new CommentClickSpan(position, detail.id, mamaQuanComments), 2 + namelength, comment.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                subName.setTextColor(grayColor);
                subName.setText(spName);
                subName.setMovementMethod(LinkMovementClickMethod.getInstance());
                subName.setTag(position);
                // A long press on the line opens the comment menu, given the post author's id so
                // the post owner can delete any comment.
                subName.setOnLongClickListener(new CommentLongClickListener(detail.comments[i], position, detail.miyaid));

                holder.commentLayout.addView(view);
            }

            // When the post holds fewer comments than its total, a last line shows the total; this
            // line gets no listener.
            if (detail.comments.length < detail.commentNumber) {
                View view = inflater.inflate(R.layout.argue_sub_comment, null);
                ((TextView) view.findViewById(R.id.sub_name)).setText("查看更多评论(" + detail.commentNumber + ")");
                holder.commentLayout.addView(view);
            }
        }
    }

    /**
     * Sends the delete request; DeleteDiaryTask receives this adapter, the post and its position.
     */
    final void deleteDiary(MamaQuanDetail detail, int position) {
        HttpUtil.doRequest("http://web.service.example/front/diary/delete.htm",
                new DeleteDiaryTask(this, context, detail, position), false);
    }

    /**
     * Sends the praise request; PraiseDiaryTask receives the row position and its praise count
     * view.
     */
    public final void praise(String id, int position, TextView favourNum) {
        HttpUtil.doRequest("http://web.service.example/front/diary/praise.htm",
                new PraiseDiaryTask(this, context, position, favourNum, id), false);
    }

    /**
     * Sends the comment delete request with the row position and the diary type value.
     */
    public final void deleteComment(MamaQuanComment comment, int position, int diaryType) {
        HttpUtil.doRequest("http://web.service.example/front/diary/deletecomm.htm", new DeleteCommentTask(this, context, position, comment, diaryType), false);
    }


    /**
     * Applies a praise reply to the post at index. Status "1" appends the current user to praises
     * and adds one to the count, status "2" removes every praise with the current user's id and
     * subtracts one without going below zero, and status "0" shows the server's reason; any other
     * status changes nothing.
     */
    final void updatePraise(String data, int index) {
        MamaQuanDetail bean = details.get(index);
        ArgueUser me = new ArgueUser();
        me.miyaid = activity.miyaid;
        me.nickname = activity.mynickname;
        ArgueUser praises[] = bean.praises;
        ResponseStatus status = JsonUtil.fromJson(data, ResponseStatus.class);
        if ("1".equals(status.getStatus())) {
            // Example: praises [A, B] with count 5 becomes [A, B, me] with count 6.
            ArgueUser[] sortPraises = new ArgueUser[praises.length + 1];
            details.get(index).praiseNumber++;
            for (int i = 0; i < praises.length; i++) {
                sortPraises[i] = praises[i];
            }
            sortPraises[praises.length] = me;
            details.get(index).praises = sortPraises;
            details.get(index).praised = true;
            notifyDataSetChanged();
        } else if ("2".equals(status.getStatus())) {
            if (details.get(index).praiseNumber > 0)
                details.get(index).praiseNumber--;
            // Example: praises [A, me] with count 2 becomes [A] with count 1.
            List<ArgueUser> list = new ArrayList<ArgueUser>();
            for (int i = 0; i < praises.length; i++) {
                if (!praises[i].miyaid.equals(activity.miyaid)) {
                    list.add(praises[i]);
                }
            }
            ArgueUser sortPraises[] = new ArgueUser[list.size()];
            for (int i = 0; i < list.size(); i++) {
                sortPraises[i] = list.get(i);
            }
            details.get(index).praises = sortPraises;
            details.get(index).praised = false;
            notifyDataSetChanged();
        } else if ("0".equals(status.getStatus())) {
            Toast.makeText(context, status.getReason(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the long-press menu on post text; its only item copies the post content.
     */
    final class ItemMenuHandler implements ItemMenu.ItemMenuCallback {

        @Override
        public void onItemClick(int which, int index) {

            String strContent = details.get(index).content;
            switch (which) {
                case 0:
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(strContent);
                    itemMenu.hidden();
                    if (commentMenu != null)
                        commentMenu.hidden();
                    break;
            }

        }

        @Override
        public String[] getMenuItems(int index) {
            // With copying disabled the menu gets no items.
            return FeatureFlags.copyEnabled ? new String[]{"复制"} : new String[]{};
        }
    }

    /**
     * Case numbers match the labels DetailClickListener builds: own post [收藏, 删除, 转发], another's
     * post when the user may delete posts [收藏, 删除, 转发, 举报], otherwise [收藏, 举报, 转发].
     */
    final class DetailMenuHandler implements DetailPopupMenu.MamaQuanMenuListener {

        @Override
        public void onMenuClick(int which, int index, MamaQuanDetail detail) {
            switch (which) {
                case 0:
                    HttpUtil.doRequest("http://web.service.example/front/diary/favorite.htm", new FavoriteDiaryTask(MamaQuanAdapter2.this, context, detail.id), false);
                    mamaMenu.hidden();
                    break;
                case 1:
                    // Position 1 is 删除 or 举报 depending on the list, so the branch is chosen again
                    // here: own post asks for confirmation, a user with delete rights picks a
                    // reason, anyone else reports.
                    if (detail.miyaid.equals(activity.miyaid)) {
                        BaseDialog mcDialog = new DeleteDiaryDialog(MamaQuanAdapter2.this, activity, detail);
                        mcDialog.setTitle("消息提示");
                        mcDialog.setContent("确定要删除这条动态吗？");
                        mcDialog.showDialog();
                    } else {
                        if (activity.isDeleteDiary) {
                            BaseReasonDialog baseReasonDialog = new DeleteOptionDialog(MamaQuanAdapter2.this, activity, 1, detail, null, 0);
                            baseReasonDialog.getDeleteType();
                            baseReasonDialog.showDialog();
                        } else {
                            // 举报动态
                            if (!detail.miyaid.equals(activity.miyaid)) {
                                report.reportUser(activity.miyaid, 3, detail.miyaid, null, null, detail.id, 0);
                            }

                        }
                    }

                    mamaMenu.hidden();
                    break;
                case 2:
                    // Guest accounts are recognised by "游客" in the nickname and cannot repost.
                    if (activity.mynickname.indexOf("游客") >= 0) {
                        DialogUtil
                                .showTip(activity, MamaQuanActivity.class.getName(), "游客不能转发哦~");
                    } else {
                        loadDetail(String.valueOf(detail.id), detail);
                    }
                    break;
                // Only present after 转发 in the four-item list for users with delete rights.
                case 3:
                    // 举报动态
                    if (!detail.miyaid.equals(activity.miyaid)) {
                        report.reportUser(activity.miyaid, 3, detail.miyaid, null, null, detail.id, 0);
                    }
                    mamaMenu.hidden();
                    break;
            }
        }
    }

    /**
     * Appends the new comment locally only while the post shows fewer than two comments or already
     * shows all of them. Otherwise only the count rises, and the "查看更多评论" line shows the new
     * total: 2 shown of 5 gives 6 with nothing appended, 1 shown is appended.
     */
    public final void addComment(HashMap<String, Object> data, MamaQuanDetail detail, Integer id) {
        if (detail.comments.length < 2 || detail.commentNumber <= detail.comments.length) {
            MamaQuanComment comment = new MamaQuanComment();
            comment.miyaid = activity.miyaid;
            comment.nickname = activity.mynickname;
            // The data map carries "content" and, for replies, "toId" and "toNickname".
            if (data.get("toId") != null) {
                comment.toId = (String) data.get("toId");
                comment.toNickname = (String) data.get("toNickname");
            }
            comment.content = (String) data.get("content");
            comment.id = id;
            Log.i("--刷新-评论--id->", "***********" + comment.id);
            MamaQuanComment newComments[] = new MamaQuanComment[detail.comments.length + 1];
            for (int i = 0; i < detail.comments.length; i++) {
                newComments[i] = detail.comments[i];
            }
            newComments[detail.comments.length] = comment;
            detail.comments = newComments;
        }
        detail.commentNumber++;
        notifyDataSetChanged();

    }

    /**
     * Requests the full post before reposting; ShareDiaryTask gets the URL with the id appended as
     * well as the plain URL.
     */
    public final void loadDetail(String id, MamaQuanDetail detail) {
        String url = "http://web.service.example/front/diary/listone.htm";
        HttpUtil.doRequest(url, new ShareDiaryTask(MamaQuanAdapter2.this, context, url + id, detail, id), true);
    }

    /**
     * Builds the post's popup menu list; the order here must stay in step with the case numbers in
     * DetailMenuHandler.
     */
    final class DetailClickListener implements OnClickListener {

        MamaQuanDetail detail;
        int position;

        public DetailClickListener(MamaQuanDetail detail, int position) {
            this.detail = detail;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            List<String> menus = new ArrayList<String>();
            menus.add("收藏");
            if (mamaMenu == null)
                mamaMenu = new DetailPopupMenu(v, activity);
            // The shared menu is rebound with this row's post and position before its items are
            // shown.
            mamaMenu.bind(detail, new DetailMenuHandler(), position);

            if (detail.miyaid.equals(activity.miyaid) || activity.isDeleteDiary) {
                menus.add("删除");
            } else {
                if (!detail.miyaid.equals(activity.miyaid)) {
                    menus.add("举报");
                }
            }

            menus.add("转发");
            if (!menus.contains("举报")) {
                if (!detail.miyaid.equals(activity.miyaid)) {
                    menus.add("举报");
                }
            }
            mamaMenu.showItems(menus);
        }

    }

    /**
     * Case numbers follow the list CommentLongClickListener builds: [复制, 删除, 举报] with entries left
     * out per user. When 删除 is absent, 举报 sits at position 1, so case 1 decides between deleting
     * and reporting from the same rules that built the list.
     */
    final class CommentMenuHandler implements CommentMenu.CommentMenuListener {

        @Override
        public void onMenuClick(int which, int index, MamaQuanComment comment,
                                String diaryMiyaid) {
            // Without the 复制 entry the labels sit one below the case numbers.
            if (!FeatureFlags.copyEnabled)
                which++;
            String content = comment.content;
            switch (which) {
                case 0:
                    Log.i("复制评论", which + "****" + index + "***" + content);
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(content);
                    itemMenu.hidden();
                    if (commentMenu != null)
                        commentMenu.hidden();
                    break;

                case 1:
                    if (comment.miyaid.equals(activity.miyaid) || diaryMiyaid.equals(activity.miyaid) || activity.isDeleteDiary) {
                        Log.i("删除评论", which + "****" + index);
                        // Deletes directly, without a confirmation dialog, when the user wrote the
                        // comment, owns the post or may delete posts.
                        deleteComment(comment, index, 0);
                    } else {
                        if (activity.isDeleteDiary) {
                            BaseReasonDialog baseReasonDialog = new DeleteOptionDialog(MamaQuanAdapter2.this, activity, 2, null, comment, index);
                            baseReasonDialog.getDeleteType();
                            baseReasonDialog.showDialog();
                        } else {
                            // 举报动态回复
                            if (!comment.miyaid.equals(activity.miyaid)) {
                                report.reportUser(activity.miyaid, 3, comment.miyaid, null, null, comment.id, 1);
                            }
                        }
                    }

                    if (commentMenu != null)
                        commentMenu.hidden();
                    break;
                case 2:
                    // 举报动态回复
                    if (!comment.miyaid.equals(activity.miyaid)) {
                        report.reportUser(activity.miyaid, 3, comment.miyaid, null, null, comment.id, 1);
                    }
                    if (commentMenu != null)
                        commentMenu.hidden();
                    break;
            }

        }

    }

    /**
     * Shows the comment menu with 复制 when copying is enabled, 删除 when the user may delete, and 举报
     * when the comment is someone else's.
     */
    final class CommentLongClickListener implements OnLongClickListener {
        MamaQuanComment comment;
        int position;
        String ownerId;

        public CommentLongClickListener(MamaQuanComment mamaQuanComments, int position, String diaryMiyaid) {
            comment = mamaQuanComments;
            this.position = position;
            this.ownerId = diaryMiyaid;
        }

        @Override
        public boolean onLongClick(View v) {
            List<String> menus = new ArrayList<String>();
            if (FeatureFlags.copyEnabled) {
                menus.add("复制");
            }
            // A new menu is built for every long press and stored in the field so other handlers
            // can hide it.
            commentMenu = new CommentMenu(v, position, comment,
                    new CommentMenuHandler(), activity, ownerId);

            if (comment.miyaid.equals(activity.miyaid)
                    || ownerId.equals(activity.miyaid)
                    || activity.isDeleteDiary) {
                menus.add("删除");
            }
            // This label is added before showItems receives the list.
            if (!comment.miyaid.equals(activity.miyaid)) {
                menus.add("举报");
            }
            commentMenu.showItems(menus);
            // Returning true consumes the long press, so the same touch does not also trigger a
            // click.
            return true;
        }

    }

    /**
     * Holds its own click time, and a new listener is made on every bind, so the one-second guard
     * starts fresh after each rebind.
     */
    final class ItemClickListener implements OnClickListener {
        int position;
        TextView view;
        long lastClickTime = 0;

        public ItemClickListener(int position, TextView view) {
            super();
            this.position = position;
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            MamaQuanDetail detail = details.get(position);

            switch (v.getId()) {
                case R.id.userpic:
                    // Opens the author's profile at most once per second, marking whether it is
                    // the current user's own.
                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                        lastClickTime = System.currentTimeMillis();
                        Intent intent = new Intent(activity, PersonageStateActivity.class);
                        intent.putExtra("miyaid", detail.miyaid);
                        intent.putExtra("nickname", detail.nickname);
                        intent.putExtra("pic", detail.userpic);
                        if (detail.miyaid.equals(activity.miyaid))
                            intent.putExtra("self", true);
                        else
                            intent.putExtra("self", false);
                        intent.putExtra("exceptedStr", detail.birth);
                        ActivityAnimUtil
                                .setTransition(R.anim.push_right_in, R.anim.push_left_out);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.push_right_in,
                                R.anim.push_left_out);
                    }
                    break;
                case R.id.argue_favour_num:
                    Log.i("resend", "--------praise");
                    if (activity.mynickname.indexOf("游客") >= 0) {
                        DialogUtil.showTip(activity, MamaQuanActivity.class.getName(), "游客不能点赞哦~");
                    } else {
                        // Uses the position stored in the praise view's tag as the favourViews
                        // key, so a row with a request already recorded sends no second one.
                        int index = Integer.parseInt(view.getTag().toString());
                        if (favourViews.get(index) == null) {
                            favourViews.put(index, view);
                            praise(detail.id + "", position, view);
                        }
                    }
                    break;
                case R.id.argue_comment_num:
                    if (activity.mynickname.indexOf("游客") >= 0) {
                        DialogUtil
                                .showTip(activity, MamaQuanActivity.class.getName(), "游客不能评论哦~");
                    } else {
                        // Opens the comment bar for a top-level comment: null reply target id and
                        // nickname.
                        activity.bottomlin.setVisibility(View.VISIBLE);
                        activity.mamaquancomment_editText.setHint("");
                        activity.mamaquancomment_editText.requestFocus();
                        activity.inputManager.showSoftInput(
                                activity.mamaquancomment_editText, 0);
                        activity.setinfosub(detail.id, activity.miyaid, null, null);
                    }
                    break;
            }
        }

    }

    /**
     * Opens the group a post created, at most once per second per listener.
     */
    final class GroupClickListener implements OnClickListener {

        long lastClickTime = 0;
        private MamaQuanDetail detail;

        public GroupClickListener(MamaQuanDetail detail) {
            super();
            this.detail = detail;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_layout:
                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                        lastClickTime = System.currentTimeMillis();
                        Intent intent = new Intent(activity, OpenQun.class);
                        intent.putExtra("flag", "qunzu");
                        // OpenQun receives the group id, the "qunzu" flag and this activity's
                        // class name.
                        intent.putExtra("Groupsid", detail.createGroup.getGroupids());
                        intent.putExtra("targetClassName", SearchMumCircleResultActivity.class.getName());
                        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                    }
                    break;
            }
        }

    }

    /**
     * Span over a comment's body text; tapping it starts a reply to that comment's author.
     */
    public final class CommentClickSpan extends ClickableSpan {
        MamaQuanComment comment;
        int position, detailId;

        public CommentClickSpan(int position, int detailId,
                                MamaQuanComment mamaQuanComments) {
            super();

            this.detailId = detailId;
            this.position = position;
            this.comment = mamaQuanComments;
        }

        @Override
        public void onClick(View widget) {
            if (activity.mynickname.indexOf("游客") >= 0) {
                DialogUtil.showTip(activity, MamaQuanActivity.class.getName(), "游客不能回复哦~");
            } else {
                activity.bottomlin.setVisibility(View.VISIBLE);
                String nickname = comment.nickname;
                String toId = comment.miyaid;
                activity.mamaquancomment_editText.setHint("回复给" + nickname);
                // The reply target is the comment's author, passed with the post id to the
                // activity's comment input.
                activity.setinfosub(detailId, activity.miyaid, toId, nickname);
                activity.mamaquancomment_editText.requestFocus();
                activity.inputManager.showSoftInput(activity.mamaquancomment_editText, 0);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(context.getResources()
                    .getColor(R.color.light_gray4));
            ds.setUnderlineText(false);
        }
    }
}
