/*
 * Binds a list of MamaQuanDetail posts into rows of the personal-state screen's ListView, reusing
 * the row holder and view lookup from MamaQuanAdapter3. Each row shows the author, a pregnancy or
 * baby badge, the content, photos, praise names, inline comments and a linked group. Listeners are
 * created on every bind, capture the row position and call back into the adapter. Praise toggles
 * and new comments change the details list in place and then call notifyDataSetChanged, while
 * HttpUtil requests carry callback objects that hold this adapter. The popup callbacks switch on
 * item indices, so the item lists built in the click listeners must keep matching order.
 */
package com.zennelio.miya.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.zennelio.miya.activity.report.Report;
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
import com.zennelio.miya.uitls.ImageOptions;
import com.zennelio.miya.uitls.emoji.EmojiUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName MamaQuanAdapter
 * @Description 辩论适配器BaseAdapter
 * 
 */
public final class MamaQuanAdapter extends BaseAdapter{
    /**
     * Reloaded on every bind as either the praised or the unpraised icon; each row gets the
     * freshly loaded instance through setCompoundDrawables.
     */
    private Drawable praiseDrawable;
    /**
     * Backing rows, read and changed by list position; every change path here ends with
     * notifyDataSetChanged so the ListView rebinds.
     */
    ArrayList<MamaQuanDetail> details;
    Context context;
    PersonageStateActivity activity;
    ItemMenu menuPopup;//内容长按菜单（复制、收藏）
    /**
     * Created lazily on the first "more" click, anchored to that view, then reused and re-bound
     * for later rows.
     */
    DetailPopupMenu detailPopup;//更多菜单（收藏、删除、转发、举报）
    /**
     * Stays null until the first comment long press; each long press replaces it with a new menu.
     */
    CommentMenu commentPopup;//评论长按菜单
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private Report reporter;
    /**
     * Keyed by the position stored in the praise button's tag; an entry means a praise click for
     * that row is treated as in progress.
     */
    HashMap<Integer, TextView> pendingPraises = new HashMap<Integer, TextView>();//点赞提交中的记录
    long lastClickTime = 0;
    /**
     * Overwritten with a new callback each time a single-photo row is bound.
     */
    public BitmapLoadCallBack<ImageView> imageCallback;
    
    /**
     * Reads activity.listView, so the activity must have its list view set before this adapter is
     * built; the content menu and reporter are created once and shared by all rows.
     */
    public MamaQuanAdapter(PersonageStateActivity activity, Context context,
            ArrayList<MamaQuanDetail> details) {
        super();
        this.context = context;
        this.activity = activity;
        this.details = details;
        inflater = LayoutInflater.from(this.context);
        imageLoader = ((ApplicationUtil)ApplicationUtil.getInstance()).getImageLoader();
        menuPopup = new ItemMenu(activity.listView, new DetailMenuCallback(), activity);
        reporter = new Report(context, activity);
    }
    
    @Override
    public int getCount() {
        // A null list is treated as empty, so the ListView shows no rows instead of failing.
        return details != null ? details.size() : 0;
    }
    
    @Override
    public Object getItem(int arg0) {
        return details != null ? details.get(arg0) : null;
    }

    @Override
    public long getItemId(int arg0) {
        // Uses the position as the id, so ids are not stable when rows are inserted or removed.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Uses the holder class and field lookup from MamaQuanAdapter3, so this row layout must
        // provide every view that holder expects.
        final MamaQuanAdapter3.ViewHolder holder;
        final MamaQuanDetail detail = details.get(position);
        // A recycled convertView carries its holder in the tag, and every field below is reset on
        // each bind so no state leaks from the previous row.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.mamaquan_item, parent, false);
            holder = new MamaQuanAdapter3.ViewHolder();
            MamaQuanAdapter3.findViews(holder, convertView);
            convertView.setTag(holder);
        }else{
            holder = (MamaQuanAdapter3.ViewHolder) convertView.getTag();
        }
        
        // A quoted post puts "nickname: " before the content at the append below, e.g. a ref
        // nickname of Lily and content "hi" bind as "Lily: hi".
        StringBuffer ref_names = new StringBuffer();
        if(detail.ref == null){
        	holder.refId.setVisibility(View.GONE);
        }else{
        	holder.refId.setVisibility(View.VISIBLE);
        	ref_names.append(detail.ref.nickname);
        	ref_names.append(": ");
        }
        
        //昵称显示
        holder.username.setText(detail.nickname);
        
        if(!TextUtils.isEmpty(detail.birth)){//判断是否为空
            holder.birth.setVisibility(View.VISIBLE);
            Resources resources = context.getResources();            
            // "宝宝今天出生", or any text not starting with 宝宝, gets the gestation icon on
            // baby_circlebg; other 宝宝 texts get the baby icon on gestation_bg. Both branches drop
            // the first two characters for display.
            if(detail.birth.equals("宝宝今天出生") || !detail.birth.startsWith("宝宝")){
            	//如果孕期的话
                Drawable drawable = resources.getDrawable(R.drawable.gestaion_sign);
                // setCompoundDrawables draws with the drawable's existing bounds, so the bounds
                // are set to the intrinsic minimum size first; without this the icon would not
                // appear.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.birth.setCompoundDrawables(drawable, null, null, null);
                holder.birth.setBackgroundResource(R.drawable.baby_circlebg);
                holder.birth.setText(detail.birth.substring(2, detail.birth.length()));
            }else {
            	//如果是宝宝期的话
                Drawable drawable = resources.getDrawable(R.drawable.baby_sign);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.birth.setCompoundDrawables(drawable, null, null, null);
                holder.birth.setBackgroundResource(R.drawable.gestation_bg);
                holder.birth.setText(detail.birth.substring(2, detail.birth.length()));
            }
        }else{
            holder.birth.setVisibility(View.GONE);
        }
        
		// append changes ref_names itself, so the quoted prefix and the content end up in one
		// buffer.
		StringBuffer content_StringBuffer = ref_names.append(detail.content);
        DensityUtil.bindContent(
    			(ApplicationUtil)activity.getApplication(),
    			activity.loader, 
    			holder.commentContent,
    			content_StringBuffer.toString(), 
    			activity, 
    			detail,
    			position,
    			"person"
    			);
        
        //设置发布时间
        holder.time.setText(detail.publishTime);
        
        //点赞按钮图标设置
        if(detail.praised){
            // Icon follows detail.praised, which updatePraiseState flips locally before the server
            // replies.
            praiseDrawable = activity.getResources().getDrawable(R.drawable.state_p);
            praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
            holder.favourNum.setCompoundDrawables(praiseDrawable, null, null, null);
        }else{
            praiseDrawable = activity.getResources().getDrawable(R.drawable.state_praise);
            praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
            holder.favourNum.setCompoundDrawables(praiseDrawable, null, null, null);
        }
        
        //点赞监听
        holder.favourNum.setTag(position);//放入状态，用于取消点赞时获知
        holder.favourNum.setOnClickListener(new ActionClickListener(position, holder.favourNum));//处理点赞和评论事件
        holder.favourNum.setText(detail.praiseNumber + "");
        holder.commentNum.setText(detail.commentNumber + "");//设置评论数量的显示
        // Receives favourNum as its TextView, but onClick dispatches on the clicked view's id, so
        // the comment branch never reads that TextView.
        holder.commentNum.setOnClickListener(new ActionClickListener(position, holder.favourNum));
        
        boolean isSelf  = activity.self;//查看是否是自己
        //清空layout中一切的childview
        holder.commentLayout.removeAllViews();
        holder.commentLayout.setVisibility(View.GONE);
        
        //点过赞评过论显示底部横线
        if((detail.praises != null && detail.praises.length > 0) || (detail.comments != null && detail.comments.length > 0)){
            holder.lineSep.setVisibility(View.VISIBLE);
        }else{
            holder.lineSep.setVisibility(View.GONE);
        }
        //点赞人显示
        bindPraises(detail, holder);
        //评论显示
        bindComments(holder, detail, position);
        // 发表者图片
        activity.bitmapUtils.display(holder.userpic, detail.userpic,
                activity.roundCallback);
        // The avatar shares the listener class; its action depends only on which view id the
        // switch matches.
        holder.userpic.setOnClickListener(new ActionClickListener(position, holder.favourNum));
        //一张图片或者多张图片
        if(!TextUtils.isEmpty(detail.photos)){
            GridView gridView = holder.photoGrid;
            ImageView imageView = holder.photoImg;
            // The photos field is comma-separated: "a.jpg,b.jpg" gives 2 entries and the grid,
            // while "a.jpg" gives 1 entry and the single image view.
            String[] photos_array = detail.photos.split(",");
            if(photos_array.length > 1){
                gridView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                gridView.setAdapter(new PhotoGridAdapter(activity, context, photos_array, activity.utils, 3));
            }else if(photos_array.length == 1){
                imageView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                photos_array[0].lastIndexOf('.');
                // The URL in the tag ties the loaded bitmap to this view, which matters once the
                // view is recycled for another row.
                imageView.setTag(photos_array[0]);//用于主线程赋图
                imageCallback = new DetailBitmapLoadCallback(this);
                activity.utils.getBitmapUtils(activity).display(imageView, photos_array[0], null, imageCallback);
                ArrayList<String> imgUrls = new ArrayList<String>();
                imgUrls.add(photos_array[0]);
                // The pager gets a one-element list and opens at index 0.
                imageView.setOnClickListener(new ImageClickListener(imgUrls));
            }
        }else{
            holder.photoImg.setVisibility(View.GONE);
            holder.photoGrid.setVisibility(View.GONE);
        }
        
        //TextView的tag需要放入位置标记
        holder.commentContent.textView.setTag(position);
        //内容文本的点击监听
        holder.commentContent.textView.setOnClickListener(new MamaQuanItemClickListener(this, detail, position));
        //内容文本长按弹出复制、收藏菜单
        holder.commentContent.textView.setOnLongClickListener(menuPopup);
        //举报或其他按钮的点击监听
        holder.report.setOnClickListener(new DetailMoreClickListener(detail, position));
        
        // Only position 0 shows the top line and divider; every other row hides both, so recycled
        // views never keep them.
        if(position == 0){//第一条显示顶线
            holder.topLine.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
        }else{//其他隐藏顶线
            holder.topLine.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
        //等级显示
        if(detail.titles != null){
            holder.grade.setVisibility(View.VISIBLE);
            // Shows the chat field of titles; a null titles object hides the grade view.
            holder.grade.setText(detail.titles.chat + "");
        }else{
            holder.grade.setVisibility(View.GONE);
        }
        //群组——状态
        if(null!=detail.createGroup)
        {holder.groupLayout.setVisibility(View.VISIBLE);//show
        // 头像
        GroupUsers group=detail.createGroup;
        imageLoader.displayImage(
        		group.getPic(), holder.groupImage,
				ImageOptions.withDefaultImage(R.drawable.img_default) );
        // 圈名称
        holder.groupName.setText(group.getGroupname());
        //群组监听
		holder.groupLayout.setOnClickListener(new GroupClickListener(detail));
		}else{//隐藏
			holder.groupLayout.setVisibility(View.GONE);
		}
				
        return convertView;
    }
    
    /**
     * 
     * 绑定点赞信息
     * 
     * @param detail：日记对象， holder:视图索引集合
     * 绑定逻辑：取前2个点赞人的昵称显示在layout上，昵称可点击
     */
    private void bindPraises(MamaQuanDetail detail, MamaQuanAdapter3.ViewHolder holder) {
        // Builds "name1, name2" plus a count suffix from at most the first two praisers, then
        // makes each shown name open that user's page.
        if(detail.praises != null && detail.praises.length > 0){
            holder.praiseLayout.setVisibility(View.VISIBLE);
            StringBuilder nicknames = new StringBuilder();
            StringBuilder ofs = new StringBuilder();
            int len = detail.praises.length;
            // maxlen is the index of the last name shown, which gets no trailing separator: 1
            // praiser gives 0, so "A"; 2 praisers give 1, so "A, B"; 5 praisers still give 1, so
            // again "A, B".
            int maxlen = len > 2 ? 1 : len - 1;//防止数组越界，只允许放入前两个对象
            for (int i = 0; i < len && i < 2; i++) {
                nicknames.append(detail.praises[i].nickname);//获取昵称数组
                if (i != maxlen) {
                    nicknames.append(", ");
                }
            }
            // The suffix counts praiseNumber, not the array length, so it can report more people
            // than the names listed.
            nicknames.append(" \u7B49" + detail.praiseNumber + "人觉得很赞");//等拼装后再设置监听
            SpannableString praiseStr = new SpannableString(nicknames);
            // ofs rebuilds the same prefix so that each span ends after the i-th name; every span
            // starts at 0, e.g. for "A, B" the first span covers "A, " and the second covers "A,
            // B".
            for (int i = 0; i < len && i < 2; i++) {
                ofs.append(detail.praises[i].nickname);
                if (i != maxlen) {
                    ofs.append(", ");
                }
                praiseStr.setSpan(new MamaClickableSpan(activity, detail.praises[i].miyaid, detail.praises[i].nickname, activity.config.getUsername(), PersonageStateActivity.class.getName()),
                        0, ofs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置点赞前两名标示
            }
              
            //最后显示层设置
                holder.favourUsers.setMovementMethod(LinkMovementClickMethod.getInstance());//TextView点击事件
                holder.favourUsers.setText(praiseStr);
                // Re-sets the count on favourNum, which getView has already set to the same value.
                holder.favourNum.setText(detail.praiseNumber + "");
        } else{//没有点过赞即视图Layout隐藏
            holder.praiseLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * 
     * 绑定评论内容
     * 
     * @param holder:前views, detail:日记对象, position：ListView项位置
     */
    private void bindComments(MamaQuanAdapter3.ViewHolder holder, MamaQuanDetail detail, int position) {
        Resources res = context.getResources();
        int clr = res.getColor(R.color.light_gray4);//字体颜色读取
        // One inflated line per comment in the array; rows without comments leave the layout
        // hidden as getView set it.
        if(detail.comments != null && detail.comments.length > 0){
            holder.commentLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < detail.comments.length ; i++) {
                // Inflated with no parent, and each view is added to commentLayout below.
                View view = inflater.inflate(R.layout.argue_sub_comment, null);
                TextView tv = (TextView) view.findViewById(R.id.sub_name);
                String nickname = detail.comments[i].nickname;
                boolean hasReply = false;//是否有回复动作，别人对别人
                StringBuilder strB = new StringBuilder();
                strB.append(nickname);
                // The reply form is used only when toNickname is present and differs from the
                // author; replying to oneself shows as a plain comment.
                if(detail.comments[i].toNickname != null && !detail.comments[i].toNickname.equals(detail.comments[i].nickname)){//这里做了空处理
                    hasReply = true;
                    strB.append(" 回复 ").append(detail.comments[i].toNickname).append(": ");
                } else{
                    strB.append(": ");
                }
                //内容转换
                String content  = detail.comments[i].content != null ? EmojiUtil.parse(detail.comments[i].content) : "";
                strB.append(content);
                String clic = strB.toString();
                MamaQuanComment comment = detail.comments[i];
                SpannableString clickStr = DensityUtil.toSpannable(
        				(ApplicationUtil)activity.getApplication(),
        				activity.loader,
        				clic
        				);
                // Offsets are computed on the assembled text. For author Ann and target Bo the
                // text is "Ann 回复 Bo: text", so the name span is 0..3, the reply span 7..10
                // covering "Bo:", and the content span runs from 10 to the end.
                int leng1 = nickname.length();
                int leng2 = detail.comments[i].toNickname == null ? 0 : detail.comments[i].toNickname.length();
                clickStr.setSpan(new ForegroundColorSpan(clr), 0, leng1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//NickName字体颜色设置
                // The author's name opens that user's page and is colored light_gray4 by the span
                // just before it.
                clickStr.setSpan(new MamaClickableSpan(activity, detail.comments[i].miyaid, detail.comments[i].nickname, activity.config.getUsername(), 
                		PersonageStateActivity.class.getName()), 0, leng1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置人名跳转用户主页
                if (hasReply) {
                    // leng1 + 4 skips the author's name, the space, the two-character reply word
                    // and the second space, landing on the first character of toNickname.
                    clickStr.setSpan(new ForegroundColorSpan(clr), leng1 + 4, leng1 + leng2 + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//Reply's字体颜色设置
                    clickStr.setSpan(new MamaClickableSpan(activity, detail.comments[i].toId, detail.comments[i].toNickname, activity.config.getUsername(), 
                    		MamaQuanActivity.class.getName()), leng1 + 4, leng1 + leng2 + 5,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置回复人跳到用户主页 nickname
                    // Clicking the content opens a reply to this comment's author through
                    // CommentReplySpan.
                    clickStr.setSpan(new CommentReplySpan(position, detail.id, comment), leng1 +  leng2 + 5, clic.length(), 
                    		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//内容点击
                } else {
                    // Without a reply part the content begins after "name: ", i.e. at leng1 + 2,
                    // e.g. "Ann: hi" starts the span at 5.
                    clickStr.setSpan(new CommentReplySpan(position, detail.id, comment), leng1 + 2,  clic.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//内容点击
                }
                tv.setText(clickStr);
                tv.setMovementMethod(LinkMovementClickMethod.getInstance());//评论设置点击事件
                tv.setTag(position);
                // Long press is set on both the TextView and its row view, so either one opens the
                // comment menu for this comment.
                tv.setOnLongClickListener(new CommentLongClickListener(detail.comments[i], position, detail.miyaid));
                holder.commentLayout.addView(view);
                view.setOnLongClickListener(new CommentLongClickListener(detail.comments[i], position, detail.miyaid));
            }
            // When fewer comments are loaded than commentNumber, a "more comments" line shows the
            // total, e.g. 2 loaded out of 5 shows (5); this line gets no listener here.
            if(detail.comments.length < detail.commentNumber){
                View view = inflater.inflate(R.layout.argue_sub_comment, null);
                TextView tv = (TextView) view.findViewById(R.id.sub_name);
                tv.setText("查看更多评论" + "(" + detail.commentNumber + ")");
                holder.commentLayout.addView(view);
            }
        }
    }

    /**
     * 
     * 点赞请求
     * 
     * @param diaryId:日记id  position：列表位置  text：点赞按钮
     */
    public void praiseDiary(String diaryId, int position, TextView text) {
        // Sends the praise toggle for this diary id; PraiseDiaryRequest receives the position and
        // button so it can report back for that row.
        HttpUtil.doRequest("http://api.example/front/diary/praise.htm",
                new PraiseDiaryRequest(this, context, position, text, diaryId), false);
    }
    
    /**
     * 删除日记请求
     */
    void deleteDiary(MamaQuanDetail detail, int position) {
        // DeleteDiaryCallback gets the detail and position so the result can be applied to that
        // row.
        HttpUtil.doRequest("http://api.example/front/diary/delete.htm",
                new DeleteDiaryCallback(this, context, detail, position), false);
    }
    
    /**
     * Handles the comment, delete and praise buttons of a row, choosing the action by the clicked
     * view's id and reading the row from details by its captured position.
     */
    final class ActionClickListener implements View.OnClickListener{
        TextView tv;
        int position;//position of List
        public ActionClickListener(int position, TextView tv){
            this.tv = tv;
            this.position = position;
        }
        
        public void onClick(View v) {
            MamaQuanDetail detail = details.get(position);
            switch (v.getId()) {//评论
                case R.id.argue_comment_num:
                    // Users whose configured name contains 游客 are stopped with a tip instead of
                    // commenting; the same check guards praising, forwarding and replying.
                    if(activity.getMyApplication().getConfig().getName().indexOf("游客") >=0){//防游客
                        DialogUtil.showTip(activity,PersonageStateActivity .class.getName(), "游客不能评论哦~");
                    } else {
                        activity.bottomlin.setVisibility(View.VISIBLE);
                        activity.mamaquancomment_editText.setHint("");
                        activity.mamaquancomment_editText.requestFocus();
                        activity.inputManager.showSoftInput(activity.mamaquancomment_editText, 0);
                        // Null target id and nickname mark a comment on the post itself rather
                        // than a reply; CommentReplySpan passes a real target.
                        activity.setinfosub(detail.id, activity.config.getUsername(), null, null);
                    }
                    break;
                case R.id.delete:
                    // The delete dialog receives the adapter and the detail so the confirm action
                    // can remove this row.
                    BaseDialog dialog = new DeleteDetailDialog(MamaQuanAdapter.this, activity, detail);
                    dialog.setTitle("消息提示");
                    dialog.setContent("确定要删除这条动态吗？");
                    dialog.showDialog();
                    break;
                case R.id.argue_favour_num://点赞
                    if(activity.getMyApplication().getConfig().getName().indexOf("游客") >=0){//防游客
                        DialogUtil.showTip(activity,PersonageStateActivity .class.getName(), "游客不能点赞哦~");
                    } else {
                        // A row already present in pendingPraises returns early so a second tap
                        // does not send another toggle.
                        int favour_tag = Integer.parseInt(tv.getTag().toString());
                        if(pendingPraises.get(favour_tag) != null){//重入状态的判别处理
                            return;
                        }
                        pendingPraises.put(favour_tag, tv);//如果没有执行点赞或取消赞，避免重复执行
                        // The list is updated before the request is sent; passing the current
                        // praised flag makes true remove the user's praise and false add it.
                        updatePraiseState(detail.praised, position, tv);
                        praiseDiary(String.valueOf(detail.id), position, tv);
                    }
                    break;
            }
        }
        
    }
    
    final class DetailPopupCallback implements DetailPopupMenu.MamaQuanMenuListener{
        
        //取出select的项目
        public void onMenuClick(int itemIndex, int position, MamaQuanDetail detail) {
            switch(itemIndex){//收藏、删除/举报、转发、举报
            case 0:
                // Favorites the post by its id through FavoriteRequest.
                HttpUtil.doRequest("http://api.example/front/diary/favorite.htm", new FavoriteRequest(MamaQuanAdapter.this, context, detail.id), false);
                break;
            case 1:
                // The owner gets a plain confirm dialog; otherwise a user with isDeleteDiary gets
                // a reason dialog of type 1 for this detail, and anyone else files a report.
                if(activity.self){
                    BaseDialog dialog = new DeleteDetailDialog(MamaQuanAdapter.this, activity, detail);
                    dialog.setTitle("消息提示");
                    dialog.setContent("确定要删除这条动态吗？");
                    dialog.showDialog();
                }else{
                    if(activity.isDeleteDiary){
                        BaseReasonDialog baseReasonDialog = new DeleteConfirmDialog(MamaQuanAdapter.this, activity, 1, detail,null, 0);
                        baseReasonDialog.getDeleteType();
                        baseReasonDialog.showDialog();
                    }else if(!activity.self){
                        // Files the report with type 3, the author's miyaid and the diary id; the
                        // final 0 is the value also used in case 3 for diary reports.
                        reporter.reportUser(activity.config.getUsername(), 3, detail.miyaid, null, null, detail.id,0);
                    }
                }
                if(detailPopup != null){
                    detailPopup.hidden();
                }
                break;
            case 2:
                if(activity.getMyApplication().getConfig().getName().indexOf("游客") >=0){//防游客
                    DialogUtil.showTip(activity,PersonageStateActivity.class.getName(), "游客不能转发哦~");
                } else {
                	// Forwarding goes through refreshDiary, which first loads this one diary from
                	// the server.
                	refreshDiary(String.valueOf(detail.id),detail);
                }
                break;
            case 3:
                // Only another user's post can be reported; the popup is hidden in every case.
                if(!activity.self){
                    reporter.reportUser(activity.config.getUsername(), 3, detail.miyaid, null, null, detail.id,0);
                }
                if(detailPopup != null){
                    detailPopup.hidden();
                }
                break;
            }
        }

    }
    
    //点击更多
    final class DetailMoreClickListener implements View.OnClickListener{
        MamaQuanDetail detail;
        int position;
        public DetailMoreClickListener(MamaQuanDetail detail, int position){
            this.detail = detail;
            this.position = position;
        }
        /**
         * Builds the menu items each time it is clicked. With self or isDeleteDiary the list is
         * favorite, delete, forward, plus report at index 3 only when not self; otherwise it is
         * favorite, report, forward.
         */
        public void onClick(View v) {
            List<String> items = new ArrayList<String>();//设置展开的更多项目
            items.add("收藏");
            if(detailPopup == null){
                detailPopup = new DetailPopupMenu(v, activity);
            }
            // Rebinding gives the shared popup this row's detail and position before the items are
            // shown.
            detailPopup.bind(detail, new DetailPopupCallback(), position);
            if(activity.isDeleteDiary || activity.self){
                items.add("删除");
            }else if(!activity.self){
                items.add("举报");
            }
            items.add("转发");
            // Adds report last only when the earlier branch did not, which happens for a moderator
            // viewing someone else's page.
            if(!items.contains("举报") && !activity.self){
                items.add("举报");
            }
            detailPopup.showItems(items);
        }
    }
    
    /**
     * @ClassName CommentReplySpan
     * @Description 评论回复点击文本事件处理
     * 
     */
    public final class CommentReplySpan extends ClickableSpan{
        /**
         * Position of the row that owns the comment.
         */
        int position;//View列表位置
        int detailId;//具体日记id
        MamaQuanComment comment;//评论回复的隐含内容
        public CommentReplySpan(int position, int detailId, MamaQuanComment comment){
            super();
            this.detailId = detailId;
            this.position = position;
            this.comment = comment;
        }

        @Override
        public void onClick(View widget) {
            // Opens the bottom input as a reply to the comment's author, passing its id and
            // nickname to setinfosub so the sent comment targets that user.
            if(activity.getMyApplication().getConfig().getName().indexOf("游客") >=0){//防游客
                DialogUtil.showTip(activity,PersonageStateActivity.class.getName(), "游客不能回复哦~");
            } else {    
                activity.bottomlin.setVisibility(View.VISIBLE);
                String toNickname = comment.nickname;
                String toId = comment.miyaid;
                activity.mamaquancomment_editText.setHint("回复给"+toNickname);
                activity.setinfosub(detailId, activity.config.getUsername(),toId , toNickname);
                activity.mamaquancomment_editText.requestFocus();
                activity.inputManager.showSoftInput(activity.mamaquancomment_editText, 0);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the default link styling but forces the light_gray4 color and removes the
            // underline, so comment content does not look like a link.
            super.updateDrawState(ds);
            ds.setColor(context.getResources().getColor(R.color.light_gray4));
            ds.setUnderlineText(false);
        }
    }
    
    /**
     * itemIndex follows the list built in CommentLongClickListener: 0 copy, then delete when it
     * was offered, then report, so index 1 may be either delete or report.
     */
    final class CommentMenuCallback implements CommentMenu.CommentMenuListener {
        
        //取出select的项目
        public void onMenuClick(int itemIndex, int position,
                MamaQuanComment comment,//评论位置、详情
                String detailMiyaid) {
            String msg = comment.content;
            switch(itemIndex){
            case 0:
                Log.i("复制评论", itemIndex+"****"+position +"***"+msg);
                // Copies the raw comment content to the clipboard and hides both the content menu
                // and the comment menu.
                ClipboardManager c=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); 
                c.setText(msg);
                menuPopup.hidden();
                if(commentPopup != null){
                    commentPopup.hidden();
                }
                break;
            case 1:
                // The comment author or the diary owner deletes at once with type 0; a moderator
                // gets a reason dialog of type 2; anyone else on a foreign comment files a report,
                // which matches index 1 being report when delete was not offered.
                if(comment.miyaid.equals(activity.config.getUsername()) || detailMiyaid.equals(activity.config.getUsername())){
                    Log.i("删除评论", itemIndex+"****"+position);
                    deleteComment(comment, position, 0);
                }else if(activity.isDeleteDiary){
                    BaseReasonDialog baseReasonDialog = new DeleteConfirmDialog(MamaQuanAdapter.this, activity, 2, null ,comment, position);
                    baseReasonDialog.getDeleteType();
                    baseReasonDialog.showDialog();
                }else if(!comment.miyaid.equals(activity.config.getUsername())){
                    // The last argument 1 is the value used for comment reports, and 0 is used for
                    // diaries.
                    reporter.reportUser(activity.config.getUsername(), 3, comment.miyaid, null, null, comment.id, 1);
                }
                if(commentPopup != null){
                    commentPopup.hidden();
                }
                break;
            case 2:
                // Index 2 exists only when both delete and report were offered.
                reporter.reportUser(activity.config.getUsername(), 3, comment.miyaid, null, null, comment.id, 1);
                if(commentPopup != null){
                    commentPopup.hidden();
                }
                break;
            }
        }
        
    }
    
    /**
     * Builds the comment menu on long press and returns true so the press is consumed and no click
     * follows.
     */
    final class CommentLongClickListener implements View.OnLongClickListener{
        MamaQuanComment comment;
        int position;
        String detailMiyaid;
        public CommentLongClickListener(MamaQuanComment comment, int position, String detailMiyaid){
            this.comment = comment;
            this.position = position; 
            this.detailMiyaid = detailMiyaid;
        }

        @Override
        public boolean onLongClick(View v) {
            List<String> items = new ArrayList<String>();
            items.add("复制");
            // A new menu is created on each long press and stored in commentPopup so other menus
            // can hide it.
            commentPopup = new CommentMenu(v, position, comment, new CommentMenuCallback(), activity, detailMiyaid);
            // Delete is offered to the comment author, the diary owner, or a user with
            // isDeleteDiary; report is offered for any comment not written by the current user.
            if(comment.miyaid.equals(activity.config.getUsername()) || detailMiyaid.equals(activity.config.getUsername())){
                items.add("删除");
            }else if(activity.isDeleteDiary){
                items.add("删除");
            }
            if(!comment.miyaid.equals(activity.config.getUsername())){
                items.add("举报");
            }
            commentPopup.showItems(items);
            return true;
        }
        
    }
    
    /**
     * Opens the image pager for its URL list.
     */
    final class ImageClickListener implements View.OnClickListener{
        ArrayList<String> imageUrls = new ArrayList<String>();

        public ImageClickListener(ArrayList<String> showUrls) {
            super();
            this.imageUrls = showUrls;
        }

        @Override
        public void onClick(View v) {
            // Starts at index 0 of the list; the single-photo path passes a one-element list.
            ImagePagerActivity.show(activity, activity.utils.getBitmapUtils(activity), 3, imageUrls, 0);
        }
        
    }
    final class GroupClickListener implements View.OnClickListener {
    	/**
    	 * Per-listener timestamp; clicks within 1000 ms of the last accepted one are ignored.
    	 */
    	long lastClickTime = 0;
        private MamaQuanDetail detail;
        public GroupClickListener(MamaQuanDetail detail){
            this.detail = detail;
        }
        @Override
        public void onClick(View v) {
        	switch(v.getId()){
        	case R.id.group_layout:
            	// Example: a tap at t and another at t + 500 ms opens the group once; a tap at t +
            	// 1500 ms opens it again.
            	if(System.currentTimeMillis() - lastClickTime >1000) {
                	lastClickTime = System.currentTimeMillis();
                    Intent intent = new Intent(activity,OpenQun.class);
                    intent.putExtra("flag", "qunzu");
                    // The group ids, a flag and this screen's class name go to OpenQun as extras.
                    intent.putExtra("Groupsid", detail.createGroup.getGroupids());
                    intent.putExtra("targetClassName", PersonageStateActivity.class.getName());
                    ActivityAnimUtil.setTransition(R.anim.push_right_in,R.anim.push_left_out);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
                }
        		break;
        	}
        }
    }
    
    /**
     * Menu for long pressing the post text, with fixed items copy and favorite, whatever the
     * position.
     */
    final class DetailMenuCallback implements ItemMenu.ItemMenuCallback{
        
        @Override
        public String[] getMenuItems(int position) {
            return new  String[]{"复制", "收藏"};
        }

        @Override
        public void onItemClick(int itemIndex, int position) {
            // The position comes from the menu, and the content is read from details at that index
            // when the item is chosen.
            String msg = details.get(position).content;
            switch(itemIndex){
            case 0:
                ClipboardManager c=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); 
                c.setText(msg);
                menuPopup.hidden();
                if(commentPopup != null){
                    commentPopup.hidden();
                }
                break;
            case 1:
                // Favorites the post at that position by its id, the same request used by the more
                // menu.
                HttpUtil.doRequest("http://api.example/front/diary/favorite.htm", new FavoriteRequest(MamaQuanAdapter.this, context, details.get(position).id), false);
                break;
            }
        }
        
    }
    
    /**
     * Applies a praise toggle locally before the server answers: unchecked is the current praised
     * flag, so false adds the user and true removes the user.
     */
    void updatePraiseState(boolean unchecked, int position, TextView favourView){
        // Clears the pending entry for this row's tag, using the same key that ActionClickListener
        // set.
        int favour_tag = Integer.parseInt(favourView.getTag().toString());
        if(pendingPraises.get(favour_tag) != null){
            pendingPraises.remove(favour_tag);
        }
        MamaQuanDetail detail = details.get(position);
        ArgueUser[] praises = detail.praises;
        ArgueUser praise = new ArgueUser();
        praise.miyaid = activity.config.getUsername();
        praise.nickname = activity.config.getName();
        // Copies the praises into a new array one longer with the current user last, raises
        // praiseNumber and marks the row as praised.
        if(!unchecked){//点赞，加入点赞人
            ArgueUser[] smallPraises = new ArgueUser[praises.length + 1];
            details.get(position).praiseNumber++;
            for (int i = 0; i < praises.length; i++) {
                smallPraises[i] = praises[i];
            }
            smallPraises[praises.length] = praise;
            details.get(position).praises = smallPraises;
            details.get(position).praised = true;
            notifyDataSetChanged();
        }else{//取消赞，移除自己
        	// The count never goes below zero, e.g. 0 stays 0, 3 becomes 2.
        	if(details.get(position).praiseNumber>0){
        		details.get(position).praiseNumber--;
        	}       
            // Removes every entry whose miyaid matches the current user, so duplicates of the user
            // are removed as well.
            List<ArgueUser> temp = new ArrayList<ArgueUser>();
            for (int i = 0; i < praises.length; i++) {
                if(!praises[i].miyaid.equals(activity.config.getUsername())){
                        temp.add(praises[i]);
                }
            }
            ArgueUser[] smallPraises = new ArgueUser[temp.size()];
            for (int i = 0; i < temp.size(); i++) {
                smallPraises[i] = temp.get(i);
            }
            details.get(position).praises = smallPraises;
            details.get(position).praised = false;
            notifyDataSetChanged();
        }
    } 
    
    /**
     * The reason is shown only for status "0"; "1", "2" and any other status stay silent.
     */
    void handlePraiseResponse(String data, int position){
        // Only shows a toast; the local change made by updatePraiseState is left as it is.
        MamaQuanDetail detail = details.get(position);
        ResponseStatus response = JsonUtil.fromJson(data, ResponseStatus.class);
        if(!"1".equals(response.getStatus()) && !"2".equals(response.getStatus()) && "0".equals(response.getStatus())){
            Toast.makeText(context, response.getReason(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 
     * 删除评论请求
     * 
     * @param comment:评论对象，position：ListView位置 目的是更新数据
     */
    public void deleteComment(MamaQuanComment comment, int position, int type) {
        // DeleteCommentRequest gets the position, comment and type so the result can update that
        // row.
        HttpUtil.doRequest("http://api.example/front/diary/deletecomm.htm",
                new DeleteCommentRequest(this, context, position, comment, type), false);
    }
    
    /**
     * Adds a comment sent from the bottom input to the row locally, using the server's comment id
     * cid.
     */
    public void appendComment(HashMap<String,Object> params, MamaQuanDetail detail, Integer cid) {
        // A comment is added to the shown array only when fewer than 2 are shown or all are
        // already shown; e.g. 2 shown out of 5 adds nothing to the array but still raises the
        // count to 6 for the "more" line.
        if(detail.comments.length < 2 || detail.commentNumber <= detail.comments.length){//评论较少或已全部显示时才追加
            MamaQuanComment newComment = new  MamaQuanComment();
            newComment.miyaid = activity.config.getUsername();
            newComment.nickname = activity.config.getName();
            // A toId in params marks a reply, and toNickname is copied with it so bindComments can
            // render the reply form.
            if(params.get("toId") != null){
                newComment.toId = (String) params.get("toId");
                newComment.toNickname = (String) params.get("toNickname");
            }
            newComment.content = (String) params.get("content");
            newComment.id = cid;
            Log.i("--刷新-评论---id->", "***********"+newComment.id);
            MamaQuanComment[] temp = new MamaQuanComment[detail.comments.length + 1];
            for(int i = 0; i < detail.comments.length; i++){
                temp[i] = detail.comments[i];
            }
            temp[detail.comments.length] = newComment;
            detail.comments = temp;
        }
        // The count rises whether or not the comment was added to the array.
        detail.commentNumber ++;
        this.notifyDataSetChanged();
    }
    
        /**
         * Loads this one diary with the id appended to the request URL; ForwardDiaryRequest
         * receives the detail and id to carry out the forward.
         */
        public void refreshDiary(String id, MamaQuanDetail detail) {
            HttpUtil.doRequest("http://api.example/front/diary/listone.htm",
                    new ForwardDiaryRequest(MamaQuanAdapter.this, context, "http://api.example/front/diary/listone.htm" + id, detail, id), true);
            
        }
        
}
